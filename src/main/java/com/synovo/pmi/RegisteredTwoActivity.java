/*
 * Second registration step: takes a name and a birth time, then posts the whole registration to
 * the server. onCreate reads phone, nickname and password from the extras set by
 * RegisteredActivity. Tapping the age field opens a BornDialog, and the register button requires a
 * non-empty name and a non-empty PmiApp.born_time. The request goes through
 * netConnect.getResultForHttpPost with mHandler, whose SC_OK branch moves to the login screen when
 * the reply holds ok. Messages still queued on mHandler are cleared in onDestroy.
 */
package com.synovo.pmi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.synovo.net.netConnect;
import com.synovo.pmi.v.R;

import org.apache.http.HttpStatus;

public class RegisteredTwoActivity extends Activity{
private Button register_ok,register_cancel;
private EditText name;
private ImageView back;
private TextView age;
private BornDialog born ;
/**
 * Message code that mHandler treats as a network failure; it is kept apart from the HTTP status
 * code also switched on there.
 */
private static final int FAIL_MSG=99;
/**
 * The defaults are replaced in onCreate, and getStringExtra returns null for a missing extra, so
 * these can become null.
 */
private String s_phone = "",s_nickname = "",s_password = "";
@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_registered_two);
	PmiApp.getInstance().addActivity(this);
	register_ok=findViewById(R.id.register_ok);
	register_cancel=findViewById(R.id.register_cancel);
	name=findViewById(R.id.registeredtwo_name);
	age=findViewById(R.id.registeredtwo_age);
    Intent intent=getIntent();
    
	s_phone=intent.getStringExtra("s_phone");
	s_nickname=intent.getStringExtra("s_nickname");
	s_password=intent.getStringExtra("s_password");
    age.setOnClickListener(new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The keyboard is hidden first, then a new BornDialog is built on every tap and shown
			// at the bottom centre of the root layout.
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
			imm.hideSoftInputFromWindow(age.getWindowToken(),0);
			born=new BornDialog(RegisteredTwoActivity.this,age);
			born.setBackgroundDrawable(getResources().getDrawable(R.drawable.share_bg_0));
			born.showBornWindow();
			born.showAtLocation((View) findViewById(R.id.activty_register_two),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
	});
    back=findViewById(R.id.registertwo_back);
	back.setOnClickListener(new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent=new Intent(RegisteredTwoActivity.this,RegisteredActivity.class);
			startActivity(intent);
			finish();

		}
	});
	    register_ok.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				String s_name=name.getText().toString();
				// The birth time is checked through the shared PmiApp.born_time, not the age text
				// view, so whatever value was last stored there is what counts.
				if(!s_name.equals("") && !PmiApp.born_time.equals(""))
				{
				    // Form-style body: every user value goes through netConnect.getUTF8XMLString
				    // except key2, which is appended from born_time as it is.
				    String params ="phone="+netConnect.getUTF8XMLString(s_phone)+"&password="+netConnect.getUTF8XMLString(s_password)+"&nickname="+netConnect.getUTF8XMLString(s_nickname)+"&key1="+netConnect.getUTF8XMLString(s_name)+"&key2="+PmiApp.born_time;
					try {
						Log.i("onClicdk: ", "http://api.example:8080/skeleton/PMI/register");
						// The reply comes back later through mHandler; an exception here is only
						// printed, so the user sees no toast for it.
						netConnect.getResultForHttpPost("register", params, mHandler);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				else
				{
					Toast.makeText(RegisteredTwoActivity.this, PmiApp.cx.getResources().getString(R.string.nopne), Toast.LENGTH_LONG).show();
				}
		        
		}
	});
	
	register_cancel.setOnClickListener(new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent=new Intent(RegisteredTwoActivity.this,LoginActivity.class);
			startActivity(intent);
			finish();
		}
	});
}
private Handler mHandler = new Handler() {
	@Override
	public void handleMessage(Message msg) {
		// Cases are keyed on msg.what: HttpStatus.SC_OK (200) carries the reply text in msg.obj,
		// and FAIL_MSG shows the network toast.
		switch(msg.what)
    	{
		case HttpStatus.SC_OK:
			{
				String result=msg.obj.toString();
				Log.i("onClicdk:1: ", result);
				int len = result.length();
                // The reply must be longer than 13 characters before characters 11 and 12 are
                // compared with "ok". A 20-character reply without ok there shows nothing, while
                // one of 27 or more shows the wi toast.
                if(len > 13) {
    				if (result.substring(11, 13).equals("ok")) {
    					Log.i("onClicdk:2: ", result.substring(11, 13));
    					Intent intent = new Intent(RegisteredTwoActivity.this,
    							LoginActivity.class);
    					startActivity(intent);
    					finish();
    				}else if(len > 26) {
    					Log.i("onClicdk:3: ", "iiii");
    					Toast.makeText(PmiApp.cx, PmiApp.cx.getResources().getString(R.string.wi), 
    													Toast.LENGTH_LONG).show();
    				}
                }
			}
			break;
		case FAIL_MSG:
			  Toast.makeText(PmiApp.cx, PmiApp.cx.getResources().getString(R.string.network_anomalies), Toast.LENGTH_LONG).show();
			break;
		}
	}
};
@Override
protected void onDestroy() {
	super.onDestroy();
	// Drops messages still queued on mHandler when the activity is destroyed, so they are not
	// handled for a finished screen.
	mHandler.removeCallbacksAndMessages(null);
}
}
