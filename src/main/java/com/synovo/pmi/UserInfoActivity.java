/*
 * Runs the user profile screen. It edits the nickname and portrait, shows app and device version
 * labels, and offers friend list, sharing, logout, mode selection and version checks. To pick a
 * portrait, the popup posts to mHandler, which starts the album or camera. onActivityResult then
 * passes the image to getImageView, which writes a PNG on a worker thread and stores its path in
 * user_image_file. The save button uploads that file through netConnect.postFile, whose reply
 * returns to the same mHandler. FV and HV send GET requests whose replies go to mFVHandler and
 * mHVHandler. A broadcast receiver, registered in onCreate and removed in onDestroy, copies device
 * mode and version bytes into static fields shared with PmiApp.
 */
package com.synovo.pmi;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.synovo.ble.BluetoothLeService;
import com.synovo.database.Utilities;
import com.synovo.net.netConnect;
import com.synovo.pmi.v.R;
import com.synovo.ui.chart.ProgersssDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoActivity extends Activity {
	
	private TextView userinfo_friend_list;
	private TextView userinfo_share;
	private TextView userinfo_exit;
	private TextView userinfo_save;
	
	private EditText userinfo_name;
	/**
	 * Path of the last PNG written by getImageView, or "" when none is ready. It is static, so it
	 * outlives this activity instance. getImageView resets it to "" and sets it again only after a
	 * successful compress.
	 */
	public static String user_image_file = "";
	private ImageView userinfo_image;
	private ImageSelectPopupWindow imageSelect;
	private TextView userinfo_hv_t;
	private TextView userinfo_fv_t;
	private TextView userinfo_hv;
	private TextView userinfo_fv;
	private TextView userinfo_model;
	private ImageView back;
	
	private final static int STATE_READY = 11;       //头像已准备就绪
	/**
	 * Message code that all three handlers treat as a failed network request.
	 */
	private final static int FAIL_MSG = 99;          //读取失败
	/**
	 * Counts friend-list taps made while PmiApp.getImageFinish is false. It is reset in onCreate
	 * and whenever the list opens.
	 */
	private static int getImageNum = 0;
	/**
	 * Each progress dialog is non-null only while its request is pending. It is created only when
	 * null, so at most one exists per kind, and it is dismissed and nulled by its handler.
	 */
	private static ProgersssDialog saveinfoPD = null;
	private static ProgersssDialog readFVPD = null;
	private static ProgersssDialog readHVPD = null;
	/**
	 * Last device mode reported by ACTION_MODLE_ACTION, with 1 as the default. Both values are
	 * passed to ModelSelectPopupWindow.
	 */
	private static int radio_group_modle = 1;
	private static boolean toggle_modle = false;
	
	private static volatile boolean save_click = false;

    Utilities utilitis = new Utilities();
    
    private String city = netConnect.getUTF8XMLString(PmiApp.city);
	private String district = netConnect.getUTF8XMLString(PmiApp.district);
	private String text = "";
	private String imageurl = "http://assets.example:8080/skeleton/images/ic_launcher.png";
	private String title = "示例品牌 空气质量分享";
	/**
	 * Built once, when the activity instance is constructed, so it carries the PmiApp readings of
	 * that moment rather than of share time.
	 */
	private String url = "http://share.example:8080/skeleton/PMI/pmiShare?city=" + 
            city + "&district=" + district + "&temp=" + PmiApp.temperature + "&humidity=" + PmiApp.humidity + "&pm1=" + PmiApp.pm1_0 + 
            "&pm2_5=" + PmiApp.pm2_5 + "&pm10=" + PmiApp.pm10 + "&voc=" + PmiApp.voc_level;
	
	 /**
	  * super is not called, so this activity is not finished. MainActivity is started on top of
	  * it.
	  */
	 @Override  
	    public void onBackPressed() { 
		 Intent intent = new Intent(this, MainActivity.class);
		 startActivity(intent);

	 }
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userinfo);
		// Hands this activity to PmiApp.addActivity, the same application object whose exit() ends
		// both logout paths.
		PmiApp.getInstance().addActivity(this);
		back = findViewById(R.id.userinfo_back);
		userinfo_friend_list = findViewById(R.id.userinfo_friend_list);
		userinfo_share = findViewById(R.id.userinfo_share);
		userinfo_exit = findViewById(R.id.userinfo_exit);
		userinfo_save = findViewById(R.id.userinfo_save);
		userinfo_name = findViewById(R.id.userinfo_name);
		userinfo_image = findViewById(R.id.userinfo_image);
		userinfo_hv_t = findViewById(R.id.userinfo_hv_t);
		userinfo_fv_t = findViewById(R.id.userinfo_fv_t);
		userinfo_hv = findViewById(R.id.userinfo_hv);
		userinfo_fv = findViewById(R.id.userinfo_fv);
		userinfo_model = findViewById(R.id.userinfo_model);
		
		
		userinfo_fv_t.setText(PmiApp.version);
		userinfo_name.setText(PmiApp.nickname);
		// Shows the portrait cached by an earlier pick or save. Without one, the layout's default
		// image stays.
		if (PmiApp.user_head_portrait_bmp != null) userinfo_image.setImageBitmap(PmiApp.user_head_portrait_bmp);
		
		getImageNum = 0;                
		//注册广播接收消息
		IntentFilter filter = new IntentFilter();   
		filter.addAction(BluetoothLeService.ACTION_VISION_ACTION);
		filter.addAction(BluetoothLeService.ACTION_MODLE_ACTION);
		// Must stay paired with the unregisterReceiver call in onDestroy.
		registerReceiver(mBroadcastReceiver, filter);
		
		if (PmiApp.mService != null && PmiApp.bluetooth_connect) {
			// Sends synTimeData(10) only while ShebeiFV is still empty. ShebeiFV is filled by the
			// ACTION_VISION_ACTION branch of the receiver.
			if (PmiApp.ShebeiFV.equals("")) {
				PmiApp.mService.writeData(utilitis.synTimeData((byte)10)); 
			}
		}
		
		
		back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		userinfo_image.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Hides the keyboard before showing the popup. The popup gets mHandler, which
				// handles PICK_IMAGE and CAPTURE_CAMEIA by opening the album or camera.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
    			imm.hideSoftInputFromWindow(userinfo_image.getWindowToken(), 0); 
    			imageSelect = new ImageSelectPopupWindow(UserInfoActivity.this, mHandler);
    			imageSelect.showImageSelectWindow();
    			imageSelect.showAtLocation((View) findViewById(R.id.activity_userinfo_id),
    					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			 }
		});
		
		
		userinfo_model.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The toast is only a warning. The selector still opens with the last known mode
				// values.
				if (!PmiApp.bluetooth_connect) {
					Toast.makeText(UserInfoActivity.this,
							PmiApp.cx.getResources().getString(R.string.bcns), Toast.LENGTH_LONG).show();
				}
				Intent intent = new Intent(UserInfoActivity.this,ModelSelectPopupWindow.class);
				intent.putExtra("radio_group_modle", radio_group_modle);
				intent.putExtra("toggle_modle", toggle_modle);
				
				startActivity(intent);
			 }
		});
		
		
		userinfo_friend_list.setOnClickListener(new OnClickListener() {
			
			
			@Override
			public void onClick(View v) {
				if (!PmiApp.getImageFinish) {
					// While images are still loading, taps one to five only show a toast and raise
					// getImageNum to 5. The sixth tap sees 5, forces getImageFinish to true and
					// opens the list anyway.
					if (getImageNum < 5) {
						getImageNum ++;
						Toast.makeText(UserInfoActivity.this,
								PmiApp.cx.getResources().getString(R.string.download_image), Toast.LENGTH_LONG).show();
					} else {
						getImageNum = 0;
						PmiApp.getImageFinish = true;
				        Intent intent = new Intent(UserInfoActivity.this,FriendListActivity.class);
				        startActivity( intent );
					}
								
				} else {
					getImageNum = 0;
					PmiApp.getImageFinish = true;
			        Intent intent = new Intent(UserInfoActivity.this,FriendListActivity.class);
			        startActivity( intent );
				}
			}
		});
		
		
		userinfo_share.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only warns; sharing does not depend on the Bluetooth connection.
				if (!PmiApp.bluetooth_connect) {

					
					Toast.makeText(UserInfoActivity.this, PmiApp.cx.getResources().getString(R.string.bcns),
							Toast.LENGTH_LONG).show();
				}
				
				if (PmiApp.g_ScreenShotImage) {					
					File file = new File(PmiApp.ScreenShotImage); 
					if (!file.exists()) {
						Toast.makeText(UserInfoActivity.this, PmiApp.cx.getResources().getString(R.string.shf), Toast.LENGTH_LONG).show();
					} else {
						Intent shareIntent = new Intent();    
						shareIntent .setAction(Intent.ACTION_SEND);    
						shareIntent.putExtra(Intent.EXTRA_STREAM,Uri.fromFile(file));    
						shareIntent .setType("image/*");    
						startActivity(Intent.createChooser(shareIntent,UserInfoActivity.this.getResources().getText(R.string.app_name)));        
					}	
				} else Toast.makeText(UserInfoActivity.this, PmiApp.cx.getResources().getString(R.string.shf), Toast.LENGTH_LONG).show();						
				
			}
		});
		
		

		userinfo_exit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Writes empty strings over the stored isCheck flag and BDAddress. It then
				// restarts through the launcher intent when any network is connected, or through
				// an AlarmManager restart otherwise.
				saveAutomatic("");
				saveBDAddress("");
				if (isNetworkAvailable(UserInfoActivity.this)) {

					restartApp2();
				} else {

					restartApp();
				}
			}
		});
		
		
		userinfo_save.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Blocks a second save while one is running. It is cleared on an empty nickname,
				// when the portrait file is not written in time, and in the FAIL_MSG and 200
				// branches of mHandler.
				if (save_click) { 
				} else {
					// Locks first and disables the name field, so the text cannot change while a
					// save is in flight.
					save_click = true;
					userinfo_name.setEnabled(false);
					// The upload gets the nickname in netConnect.getUTF8XMLString form, while
					// PmiApp.nickname keeps its URL-decoded form.
					final String nickname = netConnect.getUTF8XMLString(userinfo_name.getText().toString());
					if (nickname.equals("")) {
						Toast.makeText(UserInfoActivity.this, PmiApp.cx.getResources().getString(R.string.nopne), Toast.LENGTH_LONG).show();
						save_click = false;
						userinfo_name.setEnabled(true);
					} else {
						try {
							PmiApp.nickname = URLDecoder.decode(nickname, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						// With no PNG yet, the current ImageView is rendered to a file before
						// uploading. The progress dialog is created only in this branch.
						if (user_image_file.equals("")) {
							if (saveinfoPD == null) saveinfoPD = new ProgersssDialog(UserInfoActivity.this, "正向服务器保存信息..."); 
							getImageView();
							// The upload starts only if the background PNG write has set
							// user_image_file within 500 ms. Otherwise this click ends as a failed
							// save, and the next one sends the file written by then.
							new Handler().postDelayed(new Runnable() {
							    public void run() {
							    	if (!user_image_file.equals("")) {
										sendUserInfo(nickname);
									} else {
										if (saveinfoPD != null) {
											saveinfoPD.dismiss();
											saveinfoPD = null;
										}
										Toast.makeText(UserInfoActivity.this, PmiApp.cx.getResources().getString(R.string.saveerro), Toast.LENGTH_LONG).show();
										save_click = false;
										userinfo_name.setEnabled(true);
									}
							    }
							}, 500);
							 
						} else {
							// Reuses the PNG already written by an earlier pick or save.
							sendUserInfo(nickname);
						}
					}
			      }
			}		
		});
		
		userinfo_fv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FV();
			}
		});
		userinfo_hv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!PmiApp.ShebeiFV.equals("") &&
					PmiApp.mBluetoothDevice != null) {
					HV();
				} else {
					Toast.makeText(UserInfoActivity.this, PmiApp.cx.getResources().getString(R.string.nhf),
							Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// On resume, the same byte-10 request is sent twice, 50 ms apart, while ShebeiFV is empty.
		// The delayed copy checks mService again because it may be cleared meanwhile.
		if (PmiApp.mService != null && PmiApp.bluetooth_connect) {
			if (PmiApp.ShebeiFV.equals("")) {
				PmiApp.mService.writeData(utilitis.synTimeData((byte)10));
				new Handler().postDelayed(new Runnable(){ 
					@Override 
				    public void run() { 
						if (PmiApp.mService != null) PmiApp.mService.writeData(utilitis.synTimeData((byte)10)); 
					} 
				}, 50);
			}
		}
		// Closes the picture popup when returning from the album or camera.
		if (imageSelect != null) {
			imageSelect.dismiss();
		}
		// Shows ShebeiFV as it stands, which may still be "" until the receiver fills it.
		userinfo_hv_t.setText(PmiApp.ShebeiFV);

		// Sends synTimeData(11) 200 ms after resume, so it follows the byte-10 requests above.
		if (PmiApp.bluetooth_connect) {
			//延时;
			new Handler().postDelayed(new Runnable(){ 
				@Override 
			    public void run() { 
					if (PmiApp.mService != null) {
						PmiApp.mService.writeData(utilitis.synTimeData((byte)11)); 
					}
					
			    } 
			}, 200);
		}
	}

	 /** 判断网络是否连接 */
    private boolean isNetworkAvailable(Context context) {
        // Returns true as soon as any network reports CONNECTED. It returns false when the service
        // or its array is null.
        ConnectivityManager cm = (ConnectivityManager) context  
                .getSystemService(Context.CONNECTIVITY_SERVICE);  
        if (cm != null) {
            NetworkInfo[] info = cm.getAllNetworkInfo();  
            if (info != null) {  
                for (int i = 0; i < info.length; i++) {  
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {  
                        return true;  
                    }  
                }  
            }  
        }  
        return false;
    }	
	
	/**
	 * Disconnects Bluetooth, stores logout "1", and schedules WelcomeActivity 10 ms ahead before
	 * exit(), so the alarm starts it after the app closes. FLAG_CANCEL_CURRENT replaces any
	 * earlier PendingIntent with the same request code.
	 */
	private void restartApp() {
		if (PmiApp.mService != null) {
			PmiApp.mService.disconnect();  
        }
		savelogout("1");
		//Restart proper way
		  Intent mStartActivity = new Intent(this, WelcomeActivity.class);
		  int mPendingIntentId = 113465; 
		  PendingIntent mPendingIntent = PendingIntent.getActivity(this, mPendingIntentId,    
		                           mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);  
		  AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);  
		  mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 10, mPendingIntent);   
		  //kill the application
		  PmiApp.getInstance().exit();
	}
	
	
	/**
	 * Same teardown as restartApp, but it starts the package's launch activity directly with
	 * FLAG_ACTIVITY_CLEAR_TOP instead of using an alarm.
	 */
	private void restartApp2() {
		if (PmiApp.mService != null) {
			PmiApp.mService.disconnect();  
        }
		savelogout("1");
		Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i); 	
		//kill the application
		  PmiApp.getInstance().exit();
	}
	
	/**
	 * commit() writes synchronously, so the value is stored before the caller goes on to exit().
	 */
	private void savelogout(String lo) {
		SharedPreferences sharedPreferences = getSharedPreferences("PmiLogOut", Activity.MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();
		//存入数据  
		editor.putString("logout", lo);
		
		//提交修改 
		editor.commit();	
	}
	
	/**
	 * Same pattern as savelogout, with key isCheck in the PmiAutomatic preferences.
	 */
	private void saveAutomatic(String is_check) {
		SharedPreferences sharedPreferences = getSharedPreferences("PmiAutomatic", Activity.MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();
		//存入数据  
		editor.putString("isCheck", is_check);
		
		//提交修改 
		editor.commit();	
	}
	
	
	/**
	 * Same pattern, with key BDAddress in the BDeviceAddress preferences.
	 */
	private void saveBDAddress(String addr) {
		SharedPreferences sharedPreferences = getSharedPreferences("BDeviceAddress", Activity.MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();
		//存入数据  
		editor.putString("BDAddress", addr);
		
		//提交修改 
		editor.commit();	
	}
	
	
	
	/**
	 * Uploads the portrait at user_image_file with the phone number and nickname, and the reply
	 * arrives in mHandler. Exceptions are only printed. The name field is re-enabled in every
	 * case.
	 */
	private void sendUserInfo(String nickname) {
		 try {
			netConnect.postFile(user_image_file, PmiApp.phone_number, nickname, mHandler);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		 userinfo_name.setEnabled(true);
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A null Intent covers a cancelled pick or capture.
		if (data == null) {
			//用户没有选择图片
			return;
		}
		// An album image is loaded from its content Uri, shown, and rendered to PNG. A result with
		// no Uri falls back to the camera.
		if (requestCode == REQUEST_CODE_PICK_IMAGE) {
			//从相册获取图片
			Uri uri = data.getData();
			if(uri != null){
				try {
					Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
					if(bitmap != null){
						userinfo_image.setImageBitmap(bitmap);
						getImageView();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}else{
				getImageFromCamera();
			}
		} else if(requestCode == REQUEST_CODE_CAPTURE_CAMEIA){
			//从相机获取图片
			Bundle bundle = data.getExtras();
			if(bundle != null){
				Bitmap bitmap = (Bitmap) bundle.get("data");
				if(bitmap != null){
					userinfo_image.setImageBitmap(bitmap);
					getImageView();
				}
			}
		}
	}
	/**
	 * REQUEST_CODE_* values identify activity results. PICK_IMAGE and CAPTURE_CAMEIA are message
	 * codes read by mHandler.
	 */
	private static final int REQUEST_CODE_PICK_IMAGE = 0X32;
	private static final int PICK_IMAGE = 0X30;
	private static final int CAPTURE_CAMEIA = 0X2F;
	private static final int REQUEST_CODE_CAPTURE_CAMEIA = 0X31;
	
	/**
	 * 获取系统相册的图片
	 */
	protected void getImageFromAlbum() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
	}
	
	/**
	 * 调用系统相机获取图片
	 */
	protected void getImageFromCamera() {
		// The camera is started only when external storage is mounted. Otherwise a toast is shown.
		String state = Environment.getExternalStorageState();
		if(state.equals(Environment.MEDIA_MOUNTED)){
			Intent getImageByCamera = new Intent("android.media.action.IMAGE_CAPTURE");
			startActivityForResult(getImageByCamera, REQUEST_CODE_CAPTURE_CAMEIA);
		}else{
			Toast.makeText(UserInfoActivity.this,
					PmiApp.cx.getResources().getString(R.string.pmsisca),
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Snapshots the portrait view as it is currently drawn. The view must already be laid out,
	 * because createBitmap rejects a zero width or height.
	 */
	private void getImageView() {
		View view = findViewById(R.id.userinfo_image);
		final Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        view.draw(canvas);
        // Cleared first, so the 500 ms save check sees "" until this new file is fully written.
        user_image_file = "";
        // The default name is phone number plus ".png". When head_portrait is longer than 52
        // characters, its tail from index 48 is used instead: a length of 60 gives substring(48,
        // 60), 12 characters.
        String image_path = PmiApp.phone_number + ".png";
		int len = PmiApp.head_portrait.length();
		if (len > 52) {
			image_path = PmiApp.head_portrait.substring(48, len);
		}

		File destDir = new File(PmiApp.sDir);
		if (!destDir.exists()) destDir.mkdirs();
		final String photoUrl = PmiApp.sDir + image_path;
		final File file = new File(photoUrl);
		// Removes any old file, so no earlier image stays at this path if the new write fails.
		if (file.exists()) file.delete();
		// The write runs off the main thread. The path and cached bitmap are published only when
		// compress returns true, and an IOException leaves user_image_file at "".
		new Thread() {
	            @Override
	            public void run() {
	            	try {
						FileOutputStream out = new FileOutputStream(file);
						boolean bitMapOk = bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
						out.close();
						if (bitMapOk) {
							PmiApp.user_head_portrait_bmp = bmp;
							user_image_file = photoUrl;
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					
	            }
	     }.start();    
	}
	
	// 从服务器读取固件版本号
	private void FV() {
		// Asks the server for dataType=1; the reply goes to mFVHandler.
		String uri = "getVersion?dataType=1";
		if (readFVPD == null) readFVPD = new ProgersssDialog(this, "正从服务器读取版本号...");
		try {
			netConnect.getResultForHttpGet(uri, mFVHandler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// 从服务器读取设备版本号
	private void HV() {
		// Asks the server for dataType=3; the reply goes to mHVHandler.
		String uri = "getVersion?dataType=3";
		if (readHVPD == null) readHVPD = new ProgersssDialog(this, "正从服务器读取版本号...");
		try {
			netConnect.getResultForHttpGet(uri, mHVHandler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

		/**
		 * Both outcomes close the dialog. On "ok", data.version is compared with PmiApp.version: a
		 * match shows a centred toast, while a difference opens FVDialog with the new version and
		 * file name. An unparsable reply leaves result "" and shows nothing. An "error" reply
		 * shows a toast only when it is longer than 26 characters.
		 */
		private Handler mFVHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case FAIL_MSG:
						Toast.makeText(PmiApp.cx,
								PmiApp.cx.getResources().getString(R.string.network_anomalies), Toast.LENGTH_LONG).show();
						if (readFVPD != null) {
							readFVPD.dismiss();
							readFVPD = null;
						}
						break;
					case HttpStatus.SC_OK:				
						if (readFVPD != null) {
							readFVPD.dismiss();
							readFVPD = null;
						}
						String json = msg.obj.toString();
						JSONObject jsonObject = null;
						String result = "";
						 try {
							jsonObject = new JSONObject(json);
							result = jsonObject.getString("result");
						 } catch (JSONException e) {
							e.printStackTrace();
						 }
						int len = json.length();
						String new_v = "";
						String f_name = "";
						if (result.equals("ok")) {
							 try {
									String data = jsonObject.getString("data");
									JSONObject dataObject = new JSONObject(data);
									new_v = dataObject.getString("version");
									f_name = dataObject.getString("name");	
							 } catch (JSONException e) {
									e.printStackTrace();
							 }
							if (new_v.equals(PmiApp.version)) {
								Toast ftoast = Toast.makeText(PmiApp.cx,
										PmiApp.cx.getResources().getString(R.string.cvilv), Toast.LENGTH_LONG);
								//可以控制toast显示的位置
								ftoast.setGravity(Gravity.CENTER, 0, 0);
								ftoast.show();
								
								return;
							}
							Intent intent = new Intent(UserInfoActivity.this, FVDialog.class);
							intent.putExtra("new_v", new_v);
							intent.putExtra("f_name", f_name);
							startActivity(intent);
						} else if (result.equals("error")) {
							 if (len > 26) {
								Toast.makeText(PmiApp.cx,
										PmiApp.cx.getResources().getString(R.string.wi), Toast.LENGTH_LONG).show();
							 }
						}
						break;

					default:
						break;
				}
			}
		};
		
		
		/**
		 * Mirrors mFVHandler but compares against ShebeiFV and opens HVDialog. It stores the
		 * returned name in PmiApp.ShebeiHEXName even when the versions match.
		 */
		private Handler mHVHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case FAIL_MSG:
						Toast.makeText(PmiApp.cx,
								PmiApp.cx.getResources().getString(R.string.network_anomalies), Toast.LENGTH_LONG).show();
						if (readHVPD != null) {
							readHVPD.dismiss();
							readHVPD = null;
						}
						
						break;
					case HttpStatus.SC_OK:				
						if (readHVPD != null) {
							readHVPD.dismiss();
							readHVPD = null;
						}
						String json = msg.obj.toString();
						JSONObject jsonObject = null;
						String result = "";
						 try {
							jsonObject = new JSONObject(json);
							result = jsonObject.getString("result");
						 } catch (JSONException e) {
							e.printStackTrace();
						 }
						int len = json.length();
						String new_v = "";
						String h_name = "";
						if (result.equals("ok")) {
							 try {
									String data = jsonObject.getString("data");
									JSONObject dataObject = new JSONObject(data);
									new_v = dataObject.getString("version");
									h_name = dataObject.getString("name");
									PmiApp.ShebeiHEXName = h_name;
							 } catch (JSONException e) {
									e.printStackTrace();
							 }
							if (new_v.equals(PmiApp.ShebeiFV)) {
								Toast htoast = Toast.makeText(PmiApp.cx,
										PmiApp.cx.getResources().getString(R.string.cvilv), Toast.LENGTH_LONG);
								//可以控制toast显示的位置
								htoast.setGravity(Gravity.CENTER, 0, 0);
								htoast.show();
								return;
							}
							Intent intent = new Intent(UserInfoActivity.this, HVDialog.class);
							intent.putExtra("new_v", new_v);
							intent.putExtra("h_name", h_name);
							startActivity(intent);
						} else if (result.equals("error")) {
							 if (len > 26) {
								Toast.makeText(PmiApp.cx,
										PmiApp.cx.getResources().getString(R.string.wi), Toast.LENGTH_LONG).show();
							 }
						}
						break;

					default:
						break;
				}
			}
		};
		
		
		/**
		 * Serves both the popup's album and camera choices and the replies to the postFile upload.
		 */
		private Handler mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) { 
				 case PICK_IMAGE:
					 getImageFromAlbum();
					 break;
				 case CAPTURE_CAMEIA:
					 getImageFromCamera();
					 break;
				 case FAIL_MSG:
					 Toast.makeText(PmiApp.cx,
								PmiApp.cx.getResources().getString(R.string.network_anomalies), Toast.LENGTH_LONG).show();
					 	if (saveinfoPD != null) {
							saveinfoPD.dismiss();
							saveinfoPD = null;
						}	
					 	save_click = false;
					 break;
				 case HttpStatus.SC_OK: {     // 上传成功
					 String result = msg.obj.toString();
					 int len = result.length(); 
						// The result is not parsed as JSON; only the characters at index 11
						// and 12 are compared. For a body that begins {"result":"ok", index 0 is
						// the brace, 2 to 7 spell result and 10 is the opening quote of the value,
						// so 11 and 12 hold o and k. Any whitespace before the value shifts these
						// indices. A shorter reply counts as an error.
						if (len > 13 && result.substring(11, 13).equals("ok")) {
							
							// The saved portrait's address replaces "null", so the main screen no
							// longer uploads the default image over it.
							try {
								PmiApp.head_portrait = new JSONObject(result).getJSONObject("data").getString("head_portrait");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							if (saveinfoPD != null) {
								saveinfoPD.dismiss();
								saveinfoPD = null;
							}	
							
							
							Toast toast = Toast.makeText(UserInfoActivity.this,
									PmiApp.cx.getResources().getString(R.string.saveok), Toast.LENGTH_SHORT);
							//可以控制toast显示的位置
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
							save_click = false;
						} else {
							// Error replies of 26 characters or fewer produce no toast, but the
							// dialog is closed and the save lock released.
							if (saveinfoPD != null) {
								saveinfoPD.dismiss();
								saveinfoPD = null;
							}
							if (len > 26) {
								Toast.makeText(UserInfoActivity.this,
										PmiApp.cx.getResources().getString(R.string.saveerro), Toast.LENGTH_LONG).show();
							}
							save_click = false;
						}
					 break;
				 
				 	}
				 default:
					 break;
				}
			}
		};
		
		
		/**
		 * ACTION_MODLE_ACTION needs at least 4 bytes. value[2] of 0 gives mode 1 and 0x30 gives
		 * mode 2; value[3] of 0 or 1 sets the toggle; any other byte leaves its field unchanged.
		 */
		private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				if(BluetoothLeService.ACTION_MODLE_ACTION.equals(action)) {
					byte[] value = intent.getByteArrayExtra(BluetoothLeService.EXTRA_VALUE);
					if (value == null || value.length < 4) return;
					if (value[2] == 0) radio_group_modle = 1;
					else if (0x30 == value[2]) radio_group_modle = 2;
					if (value[3] == 0) toggle_modle = false;
					else if (0x01 == value[3]) toggle_modle = true;
				} else if(BluetoothLeService.ACTION_VISION_ACTION.equals(action)) {
					byte[] value = intent.getByteArrayExtra(BluetoothLeService.EXTRA_VALUE);
					// ACTION_VISION_ACTION needs at least 17 bytes. ASCII decoding maps one byte
					// to one char, so substring(12, 17) takes bytes 12 to 16 as the 5-character
					// version.
					if (value == null || value.length < 17) return;
					try {
						PmiApp.ShebeiFV	= new String(value, "ascii").substring(12, 17);
						userinfo_hv_t.setText(PmiApp.ShebeiFV);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}	
				}
			}
		};

		@Override 
		protected void onDestroy() {
			super.onDestroy();
			
			// Removes the receiver registered in onCreate.
			if(mBroadcastReceiver != null){
	        	unregisterReceiver(mBroadcastReceiver);
	        }
			
		}
	
	}
