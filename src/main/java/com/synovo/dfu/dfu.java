/*
 * Finds a Bluetooth LE device that advertises a supported DFU service UUID, downloads a firmware
 * hex file and hands both to DfuService for flashing. onCreate initializes the adapter and starts
 * a 10-second scan. The scan callback stores the first matching device's address and name and
 * calls doUploadFirmware, which starts a download thread (gethex) and a polling thread that waits
 * on the volatile getting_file and file_failed flags before starting the service. Service
 * broadcasts reach mDfuUpdateReceiver, which is registered only between onResume and onPause. The
 * receiver drives the progress dialog and finishes the activity on completion.
 */
package com.synovo.dfu;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.synovo.net.netConnect;
import com.synovo.pmi.PmiApp;
import com.synovo.pmi.v.R;
import com.synovo.ui.chart.ProgersssDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class dfu extends Activity {
	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private String mDeviceAddress;
	private String mDeviceName;
	/**
	 * Static, so the download dialog is shared across instances; the receiver, the polling thread
	 * and onDestroy each dismiss it and set it to null.
	 */
	private static ProgersssDialog downloaddig=null;
	private ProgressDialog mFirmwareUpdateProgressDialog;
	/**
	 * In milliseconds; a scan stops itself after 10 seconds if no match stopped it first.
	 */
	private static final long SCAN_DURATION=10000;
	/**
	 * Counts 100 ms polling ticks in doUploadFirmware; once it passes 3000 the wait gives up.
	 */
	private int sleep_num=0;
	/**
	 * Set true before each download and cleared by the download thread only on success; volatile
	 * because that thread writes it while the polling thread reads it.
	 */
	private volatile boolean getting_file=true;
	/**
	 * Set by the download thread when any exception ends the download, so the poller stops at once
	 * instead of waiting for the timeout.
	 */
	private volatile boolean file_failed=false;
	private boolean mIsScanning = false;
	private Handler mHandler = new Handler();
	private static ArrayList<String> supportedDfuUUID;
	/**
	 * Guards against starting a second update; reset on completion, on error, on download failure
	 * or timeout, and in onDestroy.
	 */
	private volatile boolean start_dfu=false;


	private BluetoothAdapter.LeScanCallback mLEScanCallback =
			new BluetoothAdapter.LeScanCallback() {

				@Override
				public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
					if (device != null) {
						// Device is found
						final String deviceUUID = getUUIDfromScanRecord(scanRecord);
						Log.d("test","dfu deviceUUID: "+deviceUUID);
						// Only an exact string match counts; a record whose parse returns null
						// never matches.
						if (supportedDfuUUID.contains(deviceUUID)) {
							stopScan();

							// Scan results can still arrive after stopScan, so this flag lets only
							// the first matching device start an update.
							if(start_dfu==false) {
								mDeviceAddress = device.getAddress();
								mDeviceName = device.getName();
								start_dfu = true;
								startdfu();
							}
						}
					}
				}
			};

	private Handler retryFirmwareUpdateHandler = new Handler();
	/**
	 * Recreates the dialog if it is missing, resets it to 0 and reruns the whole
	 * download-and-flash sequence; pending runs are removed in onDestroy.
	 */
	private Runnable retryFirmwareUpdateRunnable = new Runnable() {

		@Override
		public void run() {
			Log.d("test", "retry firmware upgrade");
			// Reinitialize the progress bar
			if (mFirmwareUpdateProgressDialog == null) {
				mFirmwareUpdateProgressDialog = getNewProgressDialog();
			}
			mFirmwareUpdateProgressDialog.show();
			mFirmwareUpdateProgressDialog.setProgress(0);
			// Start the update process
			doUploadFirmware();
		}
	};

	private final BroadcastReceiver mDfuUpdateReceiver = new BroadcastReceiver() {
		// True once a positive percentage has been seen since the last CONNECTING broadcast, so a
		// disconnect before any data transfer hides the dialog.
		boolean hasStarted = false;

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// Any service broadcast means the download phase is over, so the download dialog is
			// closed first.
			if(downloaddig!=null) {
				downloaddig.dismiss();
				downloaddig=null;
			}
			// The progress dialog is created lazily on the first broadcast that finds none.
			if (mFirmwareUpdateProgressDialog == null){
				mFirmwareUpdateProgressDialog = getNewProgressDialog();
				mFirmwareUpdateProgressDialog.show();
				mFirmwareUpdateProgressDialog.setProgress(0);
			}
			if (DfuService.BROADCAST_PROGRESS.equals(action)) {
				final int progress = intent.getIntExtra(DfuService.EXTRA_DATA, 0);

				// Small constants from DfuService mark phases; any other positive value is treated
				// as a percentage in the default branch.
				switch (progress) {
					case DfuService.PROGRESS_CONNECTING:
						hasStarted = false;
						break;
					case DfuService.PROGRESS_STARTING:
						break;
					case DfuService.PROGRESS_VALIDATING:
						break;
					case DfuService.PROGRESS_DISCONNECTING:
						if(!hasStarted){
							mFirmwareUpdateProgressDialog.hide();
						}
						break;
					case DfuService.PROGRESS_COMPLETED:
						mFirmwareUpdateProgressDialog.setProgress(100);
						enableAutoReconnect(true);
						start_dfu=false;
						Toast.makeText(dfu.this, PmiApp.cx.getResources().getString(R.string.upgrade_over), Toast.LENGTH_LONG).show();
						PmiApp.ShebeiFV="";
						mFirmwareUpdateProgressDialog.dismiss();

						// Restart Bluetooth after the update
						PmiApp.mBluetoothAdapter.disable();
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						PmiApp.mBluetoothAdapter.enable();
						dfu.this.finish();
						break;
					default:
						if (progress > 0) {
							mFirmwareUpdateProgressDialog.setProgress(progress);
							hasStarted = true;
						}

						break;
				}
			} else if (DfuService.BROADCAST_ERROR.equals(action)) {
				enableAutoReconnect(true);
				start_dfu=false;
				// Cancel the DFU notification after a short delay
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						final NotificationManager manager = (NotificationManager) dfu.this.getSystemService(Context.NOTIFICATION_SERVICE);
						manager.cancel(DfuService.NOTIFICATION_ID);
					}
				}, 200);
				mFirmwareUpdateProgressDialog.hide();
			}
		}
	};

	private void startScan() {
		Log.d("test","startScan");
		mBluetoothAdapter.startLeScan(mLEScanCallback);
		mIsScanning = true;
		// The delayed stop checks mIsScanning, so a scan already stopped by a match is not stopped
		// again.
		mHandler.postDelayed(new Runnable() {
			@Override public void run() {
				if (mIsScanning) {
					stopScan();
				}
			}
		}, SCAN_DURATION);
	}

	private void stopScan() {
		Log.d("test","stopScan");
		if (mIsScanning) {
			mBluetoothAdapter.stopLeScan(mLEScanCallback);
			mIsScanning = false;
		}
	}

	// Reads the 128-bit service UUID from the first field of type 0x06 in the scan record
	private String getUUIDfromScanRecord(byte[] data) {
		StringBuilder buffer = new StringBuilder();
		int length;
		// Each advertising field is a length byte, then a type byte, then length-1 data bytes; the
		// length counts the type byte.
		for (int j = 0; j < data.length; ) {
			length = data[j++];
			// A zero length marks the end of significant data, and null is returned.
			if (length == 0) return null;
			byte type = data[j];
			switch (type) {
				case 0x06:
					// Bytes are read from last to first, reversing the stored order; hyphens after
					// the 4th, 6th, 8th and 10th bytes give 8-4-4-4-12 hex groups. For length 17,
					// i=0 reads data[j+16] and i=15 reads data[j+1].
					for (int i = 0; i < length - 1; i++) {
						buffer.append(String.format("%02x", data[j + length - 1 - i]));
						if (i==3 || i==5 || i==7 || i==9) {
							buffer.append("-");
						}
					}

					return buffer.toString();
				default:
					// j points at the type byte, so adding length lands on the next length byte: a
					// length of 2 at index 0 moves j from 1 to 3.
					j += length;
					break;
			}
		}
		// Reached without finding a 0x06 field, which returns an empty string.
		return buffer.toString();
	}

	private boolean initialize() {

		supportedDfuUUID = new ArrayList<String>();
		// The only UUID the scan callback accepts.
		supportedDfuUUID.add("00001530-1212-efde-1523-785feabcd123");

		// For API level 18 and above, get a reference to BluetoothAdapter through
		// BluetoothManager.
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				return false;
			}
		}

		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			return false;
		}


		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initialize must run first, because the scan uses mBluetoothAdapter and the callback
		// reads supportedDfuUUID.
		initialize();
		startScan();
	}

	private void startdfu() {
		doUploadFirmware();
	}

	@Override
	protected void onResume() {
		super.onResume();
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
		// Broadcasts sent while the activity is paused are not received.
		manager.registerReceiver(mDfuUpdateReceiver, makeDfuUpdateIntentFilter());
	}

	@Override
	protected void onPause() {
		super.onPause();
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
		manager.unregisterReceiver(mDfuUpdateReceiver);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(downloaddig!=null) {
			downloaddig.dismiss();
			downloaddig=null;
		}
		retryFirmwareUpdateHandler.removeCallbacks(retryFirmwareUpdateRunnable);
		// Clears the application-wide DFU flag and the start guard so a later launch can start
		// again.
		PmiApp.en_dfu_ble=false;
		start_dfu = false;
	}

	private ProgressDialog getNewProgressDialog() {
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMax(100);
		dialog.setProgress(0);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// A non-cancelable horizontal bar from 0 to 100.
		dialog.setCancelable(false);
		return dialog;
	}


	public void gethex(final String newFilename,final String urlStr) {

		new Thread(){
			@Override
			public void run() {
				try {
					URL url=new URL(urlStr);
					URLConnection con=url.openConnection();
					// Copies the stream in 1 KB chunks; try-with-resources closes the file before
					// getting_file is cleared, so the poller only sees a complete file.
					try (InputStream is=con.getInputStream(); OutputStream os=new FileOutputStream(newFilename)) {
						byte[] bs=new byte[1024];
						int len;
						while((len=is.read(bs))!=-1){
							os.write(bs,0,len);
						}
					}
					getting_file = false;
				}catch(Exception e) {
					e.printStackTrace();
					file_failed = true;
				}

			}
		}.start();
	}


	/**
	 * Deletes any old firmware file, shows the download dialog, resets both flags and only then
	 * starts the download, so the poller never reads flags left over from an earlier attempt.
	 */
	public void doUploadFirmware() {
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("", true).apply();
		final String filePath = getFirmwareFileName();
		if (filePath != null) {
			final File destfile = new File(filePath);
			if(destfile.exists()) {
				destfile.delete();
			}

			if(downloaddig==null) {
				downloaddig=new ProgersssDialog(dfu.this,"正在下载文件...");
			}
			String downlaod=netConnect.server("http://dev.firmware.example:8080/skeleton/AppDownload/")+PmiApp.ShebeiHEXName;


			getting_file=true;
			file_failed=false;
			gethex(filePath,downlaod);
			// Wait for the download off the main thread, giving up when it fails or after about 300
			// seconds
			new Thread(){
				@Override
				public void run() {
					// Each pass sleeps 100 ms, so 3000 passes is about 300 seconds.
					while(true) {
						if(!getting_file) {
							if(downloaddig!=null) {
								downloaddig.dismiss();
								downloaddig=null;
							}

							final File newFile = new File(filePath);
							// The service receives a content URI from FileProvider instead of a
							// file path.
							final Uri fileUri = FileProvider.getUriForFile(dfu.this, "com.synovo.pmi.v.fileprovider", newFile);

							final Intent service = new Intent(dfu.this, DfuService.class);
							service.putExtra(DfuService.EXTRA_FILE_URI, fileUri);
							service.putExtra(DfuService.EXTRA_FILE_TYPE, DfuService.TYPE_APPLICATION);
							service.putExtra(DfuService.EXTRA_DEVICE_ADDRESS, mDeviceAddress);
							service.putExtra(DfuService.EXTRA_DEVICE_NAME, mDeviceName);
							service.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							service.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
							startService(service);
							return;
						}
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						sleep_num++;
						if(sleep_num>3000 || file_failed) {
							sleep_num=0;
							if (downloaddig != null) {
								downloaddig.dismiss();
								downloaddig=null;
							}
							start_dfu=false;
							// Toasts must be shown on the UI thread, not on this background
							// thread.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(dfu.this, PmiApp.cx.getResources().getString(R.string.network_anomalies), Toast.LENGTH_LONG).show();
								}
							});
							return;
						}
					}
				}
			}.start();
		}
	}

	/**
	 * Has no effect in this class; it is called on completion and on error.
	 */
	protected void enableAutoReconnect(boolean enable) {
	}

	public String getFirmwareFileName(){

			final File mPath = new File(PmiApp.sDir);
			if(!mPath.exists()){
				mPath.mkdirs();
			}
			// Concatenates without a separator, so PmiApp.sDir must end in one; for sDir "/x/"
			// this gives "/x/pmi.hex". It never returns null.
			return String.format("%s.hex", PmiApp.sDir + "pmi");

	}

	private static IntentFilter makeDfuUpdateIntentFilter(){
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(DfuService.BROADCAST_PROGRESS);
		intentFilter.addAction(DfuService.BROADCAST_ERROR);
		// LOG broadcasts also reach the receiver, which matches neither branch for them and only
		// handles the dialogs.
		intentFilter.addAction(DfuService.BROADCAST_LOG);
		return intentFilter;
	}

}
