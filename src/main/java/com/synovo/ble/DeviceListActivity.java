/*
 * Binds to BluetoothLeService and gives it this screen's Handler before starting a scan. Each
 * GATT_DEVICE_FOUND_MSG then adds a device once, to both deviceList and the on-screen adapter, in
 * the same order. A tap uses the tapped position to pick the device from deviceList. onDestroy
 * stops the scan, drops queued messages and unbinds.
 */
package com.synovo.ble;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.synovo.pmi.v.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the meters that BluetoothLeService finds while scanning. A tap stops the scan and returns
 * the device address as a String under BluetoothDevice.EXTRA_DEVICE; backing out returns no result.
 */
public class DeviceListActivity extends Activity {
	private BluetoothLeService mService = null;
	/**
	 * Kept index for index with deviceAdapter, because a tap reads the address from here by list
	 * position; both lists only grow, and only in the handler.
	 */
	private List<BluetoothDevice> deviceList = new ArrayList<BluetoothDevice>();
	private ArrayAdapter<String> deviceAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		deviceAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView newDevicesListView = findViewById(R.id.new_devices);
		newDevicesListView.setAdapter(deviceAdapter);
		newDevicesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				stopScan();
				Intent result = new Intent();
				result.putExtra(BluetoothDevice.EXTRA_DEVICE, deviceList.get(position).getAddress());
				setResult(Activity.RESULT_OK, result);
				finish();
			}
		});
		bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			mService = ((BluetoothLeService.LocalBinder) rawBinder).getService();
			// Set before scanning begins, so the scan's results can reach this screen's handler;
			// the scan starts only if initialize succeeds.
			mService.setDeviceListHandler(mHandler);
			if (mService.initialize()) {
				mService.scanLeDevice(true);
			}
		}

		public void onServiceDisconnected(ComponentName classname) {
			mService = null;
		}
	};

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == BluetoothLeService.GATT_DEVICE_FOUND_MSG) {
				BluetoothDevice device = msg.getData().getParcelable(BluetoothDevice.EXTRA_DEVICE);
				// contains relies on BluetoothDevice equality, which compares addresses, so a
				// meter heard twice gets one row.
				if (device != null && !deviceList.contains(device)) {
					deviceList.add(device);
					String name = device.getName();
					// A null name shows the address alone; otherwise the row is the name, a
					// newline, then the address.
					deviceAdapter.add((name == null ? "" : name + "\n") + device.getAddress());
				}
			}
		}
	};

	private void stopScan() {
		if (mService != null) {
			mService.scanLeDevice(false);
		}
	}

	@Override
	protected void onDestroy() {
		stopScan();
		// Drops found messages still queued, so the handler adds no rows after the screen is gone.
		mHandler.removeCallbacksAndMessages(null);
		unbindService(mServiceConnection);
		super.onDestroy();
	}
}
