/*
 * Lets the user pick the device's display mode and night option, sending each change as a command
 * built by Utilities.synTimeData to PmiApp.mService when that exists. onCreate presets both
 * controls from the intent extras while getopen is true, so the preset itself sends nothing.
 * Leaving, by the back control or the back key, opens UserInfoActivity and finishes this screen.
 */
package com.synovo.pmi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.ToggleButton;

import com.synovo.database.Utilities;
import com.synovo.pmi.v.R;

public class ModelSelectPopupWindow extends Activity {

	private ImageView model_select_cancel;
	private RadioGroup radio_group_modle;
	private ToggleButton toggle_modle;
	/**
	 * True only while onCreate applies the preset; both listeners send nothing during that window.
	 */
	private static boolean getopen = false;

	Utilities utilitis = new Utilities();

	@Override
	public void onBackPressed() {
		Intent newIntent = new Intent(ModelSelectPopupWindow.this, UserInfoActivity.class);
		startActivity(newIntent);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_model_select);
		PmiApp.getInstance().addActivity(ModelSelectPopupWindow.this);
		model_select_cancel = findViewById(R.id.model_select_back);
		radio_group_modle = findViewById(R.id.model_select_group);
		toggle_modle = findViewById(R.id.model_night);

		model_select_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		radio_group_modle.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (!getopen) {
					if (R.id.model_select_normal == checkedId) {
						// With no service, the selection still changes but no command is sent.
						if (PmiApp.mService != null)
							PmiApp.mService.writeData(utilitis.synTimeData((byte)0));
					} else if (R.id.model_select_simple == checkedId) {
						if (PmiApp.mService != null)
							PmiApp.mService.writeData(utilitis.synTimeData((byte)48));
					}
				}
			}
		});

		toggle_modle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!getopen) {
					if (isChecked) {
						if (PmiApp.mService != null)
							PmiApp.mService.writeData(utilitis.synTimeData((byte) 5));
					} else {
						if (PmiApp.mService != null)
							PmiApp.mService.writeData(utilitis.synTimeData((byte) 6));
					}
				}
			}
		});

		getopen = true;
		Intent intent = getIntent();
		// Value 1, also the default, selects normal and 2 selects simple; any other value leaves
		// the group unchecked.
		int radio_num = intent.getIntExtra("radio_group_modle", 1);
		boolean toggle_b = intent.getBooleanExtra("toggle_modle", false);

		if (1 == radio_num) {
			radio_group_modle.check(R.id.model_select_normal);
		} else if (2 == radio_num) {
			radio_group_modle.check(R.id.model_select_simple);
		}

		toggle_modle.setChecked(toggle_b);
		getopen = false;
	}
}
