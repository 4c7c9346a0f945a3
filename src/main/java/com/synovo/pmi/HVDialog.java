/*
 * Asks the user to confirm a device firmware update, showing the current version from
 * PmiApp.ShebeiFV next to the new_v extra. Confirming with a non-empty h_name, while
 * PmiApp.mService is present, sets PmiApp.en_dfu_ble, writes a command to the device and opens the
 * dfu screen. The dialog then closes; an empty h_name only shows a toast and keeps it open.
 */
package com.synovo.pmi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.synovo.database.Utilities;
import com.synovo.dfu.dfu;
import com.synovo.pmi.v.R;

public class HVDialog extends Activity {

	private TextView hv_v;
	private TextView hv_new_v;
	private Button hv_cancel;
	private Button hv_ok;
	
	private String new_v = "";
	private String h_name = "";
	
	Utilities utilitis = new Utilities(); 
	
	@Override					 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_hv_update);
		PmiApp.getInstance().addActivity(this);
		
		hv_v = findViewById(R.id.hv_v);
		hv_new_v = findViewById(R.id.hv_new_v);
		hv_cancel = findViewById(R.id.hv_cancel);
		hv_ok = findViewById(R.id.hv_ok);
		
		Intent intent = getIntent();
		new_v = intent.getStringExtra("new_v");
		h_name = intent.getStringExtra("h_name");
		
		hv_v.setText(PmiApp.ShebeiFV);
		hv_new_v.setText(new_v);
		
		hv_cancel.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				finish();
			}
		});
		
		hv_ok.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				if (h_name.equals("")){
					Toast.makeText(PmiApp.cx, PmiApp.cx.getResources().getString(R.string.nhf), Toast.LENGTH_LONG).show();
				}else{
					if (PmiApp.mService != null){
						PmiApp.en_dfu_ble = true;
						// The flag is set before the command is written and before dfu starts.
						PmiApp.mService.writeData(utilitis.synTimeData((byte)4));  //设置设备进入ota
						Intent intent = new Intent(HVDialog.this, dfu.class);
						startActivity(intent);
					}
					// The dialog closes even when no service exists, in which case nothing is
					// sent.
					finish();
				}		
			}
		});		
	}
	
}
