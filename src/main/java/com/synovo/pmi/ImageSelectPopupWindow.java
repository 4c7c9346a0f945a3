/*
 * Shows a bottom popup offering three choices. The pick and camera choices send a Message to the
 * Handler given by the caller and then dismiss the popup, while cancel only dismisses it. The
 * constructor only stores the context and handler, and showImageSelectWindow must run before the
 * window is displayed, because it inflates the layout and sets the content view, size, focus and
 * animation.
 */
package com.synovo.pmi;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.synovo.pmi.v.R;

public class ImageSelectPopupWindow extends PopupWindow{
	
	private Context context;	
	private Handler mHandler;
	
    private TextView  image_select_cancel;
    private TextView  image_select_pick;
    private TextView  image_select_media;
    
    /**
     * These values become msg.what, so the receiving handler's cases must use the same numbers: 48
     * for picking an image and 47 for the camera.
     */
    private static final int CAPTURE_CAMEIA = 47;
    private static final int PICK_IMAGE = 48;

    
    public ImageSelectPopupWindow(Context cx, Handler mHandler) {

        this.context = cx;
        this.mHandler = mHandler;
        
    }
    
    public void showImageSelectWindow(){
    	 // The view and its listeners are built again on every call, so each call replaces the
    	 // previous content view.
    	 View view = LayoutInflater.from(context).inflate(R.layout.dialog_image_select, null);
    	 image_select_cancel = view.findViewById(R.id.image_select_cancel);
    	 image_select_pick = view.findViewById(R.id.image_select_pick);
    	 image_select_media = view.findViewById(R.id.image_select_media);
    	 image_select_cancel.setOnClickListener(new View.OnClickListener(){
    		 public void onClick(View v) {
    			 dismiss();
    		 }
    	 });
    	 
    	 image_select_pick.setOnClickListener(new View.OnClickListener(){
    		 public void onClick(View v){
    			 // The message is sent before dismiss, so the handler receives it even though the
    			 // popup closes immediately afterwards.
    			 Message msg = new Message();
    			 msg.what = PICK_IMAGE;
    			 mHandler.sendMessage(msg);
    			 dismiss();
    		 }
    	 });
    	 
    	 image_select_media.setOnClickListener(new View.OnClickListener(){
    		 public void onClick(View v) {
    			 Message msg = new Message();
    			 msg.what = CAPTURE_CAMEIA;
    			 mHandler.sendMessage(msg);
    			 dismiss();
    		 }
    	 });
    	        
         //设置弹出窗体的View
         this.setContentView(view);
         //设置弹出窗体的宽
         this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
         //设置弹出窗体的高
         this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
         //设置弹出窗体可获得焦点
         this.setFocusable(true);
         //设置弹出窗体动画效果
         this.setAnimationStyle(R.style.AnimBottom);               
    }
}
