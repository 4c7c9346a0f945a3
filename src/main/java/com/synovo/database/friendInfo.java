/*
 * Holds a friend's phone, nickname and avatar as text and Bitmap.
 */
package com.synovo.database;

import android.graphics.Bitmap;

public class friendInfo {
    public String phone ;
    public   String nickname;
    public  String  head_portrait;
    public  Bitmap  head_portrait_bitmap;
}
