/*
 * Resets a password by sending the name, the age text, the phone number and a new password typed
 * twice to the server's updatePassword request. The age field opens a BornDialog, and the ok
 * button checks every field and that both passwords match before posting. mHandler reads the
 * reply: an ok at characters 11 and 12 returns to login, and other long replies show an error
 * toast. The back and cancel buttons both go to the login screen and finish this one.
 */
package com.synovo.pmi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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


public class ResetPasswordActivity extends Activity{
private TextView age;
private ImageView back;
private BornDialog born ;
private EditText name,phone,password_1,password_2;
private Button reset_pw_ok,reset_pw_cancel;
/**
 * Same failure code as in RegisteredTwoActivity; only mHandler here reads it.
 */
private static final int FAIL_MSG=99;

@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_reset_password);
	PmiApp.getInstance().addActivity(this);
	reset_pw_cancel=findViewById(R.id.reset_pw_cancel);
	reset_pw_ok=findViewById(R.id.reset_pw_ok);
	back=findViewById(R.id.reset_pw_back);
	name=findViewById(R.id.resetpw_name);
	age=findViewById(R.id.resetpw_age);
	phone=findViewById(R.id.resetpw_phone);
	password_1=findViewById(R.id.resetpw_pw_1);
	password_2=findViewById(R.id.resetpw_pw_2);
    age.setOnClickListener(new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The keyboard is hidden before a fresh BornDialog is shown at the bottom centre of
			// the root layout.
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
			imm.hideSoftInputFromWindow(age.getWindowToken(),0);
			born=new BornDialog(ResetPasswordActivity.this,age);
			born.setBackgroundDrawable(getResources().getDrawable(R.drawable.share_bg_0));
			born.showBornWindow();
			born.showAtLocation((View) findViewById(R.id.activity_resetpw),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
	});
    back.setOnClickListener(new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent=new Intent(ResetPasswordActivity.this,LoginActivity.class);
			startActivity(intent);
			finish();

		}
	});
   
	reset_pw_cancel.setOnClickListener(new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent=new Intent(ResetPasswordActivity.this,LoginActivity.class);
			startActivity(intent);
			finish();
		}
	});
	reset_pw_ok.setOnClickListener(new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			String s_name=name.getText().toString();
			// Here the age value is taken from the text view itself rather than PmiApp.born_time,
			// so the view must show text for the request to go out.
			String s_age=age.getText().toString();
			String s_phone=phone.getText().toString();
			String s_password_1=password_1.getText().toString();
			String s_password_2=password_2.getText().toString();
			
			// All five fields must be non-empty strings before the passwords are compared; a
			// missing field shows nopne, and a mismatch shows tpns.
			if(!s_name.equals("")&&!s_age.equals("")&&!s_phone.equals("")&&!s_password_1.equals("")
					&&!s_password_2.equals(""))
			{
				if(!s_password_1.equals(s_password_2))
				{
					Toast.makeText(ResetPasswordActivity.this, PmiApp.cx.getResources().getString(R.string.tpns), Toast.LENGTH_LONG).show();
				}
				else
				{
					    // Every value, the age text included, passes through
					    // netConnect.getUTF8XMLString; only password_1 is sent, since it equals
					    // password_2 at this point.
					    String params ="phone="+netConnect.getUTF8XMLString(s_phone)+"&password="+netConnect.getUTF8XMLString(s_password_1)+"&key1="+netConnect.getUTF8XMLString(s_name)+"&key2="+netConnect.getUTF8XMLString(s_age);
						try {
						
							// The result is delivered to mHandler; a thrown exception is only
							// printed.
							netConnect.getResultForHttpPost("updatePassword", params, mHandler);
						} catch (Exception e) {
							e.printStackTrace();
						}
				}
			}
			
			else
			{
				Toast.makeText(ResetPasswordActivity.this, PmiApp.cx.getResources().getString(R.string.nopne), Toast.LENGTH_LONG).show();
			}
			
		}


		
	});
	
}
private Handler mHandler = new Handler() {
	@Override
	public void handleMessage(Message msg) {
		switch(msg.what)
    	
		{case HttpStatus.SC_OK:
			{
				String result=msg.obj.toString();
                // Same reply check as registration: for a 15-character reply, characters 11 and 12
                // are compared to "ok", and if they differ no toast appears, because the reply is
                // not longer than 26.
                if(result.length()>13)
                {
				if(result.substring(11, 13).equals("ok"))
				{
				    Intent intent=new Intent(ResetPasswordActivity.this,LoginActivity.class);
				    startActivity(intent);
				    finish();
				}

				else if(result.length()>26)
				{
					Toast.makeText(PmiApp.cx, PmiApp.cx.getResources().getString(R.string.wi), Toast.LENGTH_LONG).show();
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
	// Clears messages still queued on mHandler so none is handled after this activity is
	// destroyed.
	mHandler.removeCallbacksAndMessages(null);
}

}
