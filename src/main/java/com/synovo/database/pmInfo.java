/*
 * Holds one air-quality reading with every value kept as a String.
 */
package com.synovo.database;

public class pmInfo {
    public String voc ;
    public   String pm2_5;
    public  String  pm10;
    public  String  pm1;
    public  String  humidity;
    public  String  temp;
    public  String createTime;

}
