/*
 * Collects phone, nickname and a password typed twice as the first registration step. When all
 * fields are filled and the passwords match, it forwards the values to RegisteredTwoActivity as
 * extras and closes itself; otherwise it shows a toast and stays.
 */
package com.synovo.pmi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.synovo.pmi.v.R;

public class RegisteredActivity extends Activity{
private Button register_next;
private ImageView back;
private EditText phone,nickname,password_1,password_2;
@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_registered);
	PmiApp.getInstance().addActivity(this);
	register_next=findViewById(R.id.register_next);
	back=findViewById(R.id.register_back);
	phone=findViewById(R.id.registered_phone);
	nickname=findViewById(R.id.registered_nickname);
	password_1=findViewById(R.id.registered_pw_1);
	password_2=findViewById(R.id.registered_pw_2);
	// Back leaves registration for the login screen and finishes this screen so it is not left on
	// the stack.
	back.setOnClickListener(new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent=new Intent(RegisteredActivity.this,LoginActivity.class);
			startActivity(intent);
			finish();
		}
	});
     
      register_next.setOnClickListener(new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			String s_phone=phone.getText().toString();
			String s_nickname=nickname.getText().toString();
			String s_password_1=password_1.getText().toString();
			String s_password_2=password_2.getText().toString();
			
			// Only the empty string counts as missing, so a field of spaces passes. An empty field
			// shows nopne, and a mismatch such as "abc" against "abd" shows tpns.
			if(!s_phone.equals("")&&!s_nickname.equals("")&&!s_password_1.equals("")
					&&!s_password_2.equals(""))
			{
				if(!s_password_1.equals(s_password_2))
				{
					Toast.makeText(RegisteredActivity.this, PmiApp.cx.getResources().getString(R.string.tpns), Toast.LENGTH_LONG).show();
				}
				else
				{
					Intent intent=new Intent(RegisteredActivity.this,RegisteredTwoActivity.class);
					// These keys must match the names RegisteredTwoActivity reads with
					// getStringExtra; only the first password is sent, since it equals the second
					// here.
					intent.putExtra("s_phone", s_phone);
					intent.putExtra("s_nickname",s_nickname);
					intent.putExtra("s_password",s_password_1);
					startActivity(intent);
					finish();
				}
			}
			
			else
			{
				Toast.makeText(RegisteredActivity.this, PmiApp.cx.getResources().getString(R.string.nopne), Toast.LENGTH_LONG).show();
			}
		}
	});
}
}
