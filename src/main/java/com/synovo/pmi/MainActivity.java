/*
 * Shows live air-quality readings (PM1.0, PM2.5, PM10, VOC, temperature and humidity) from a BLE
 * sensor, decoded from 19-byte frames that the bound BluetoothLeService delivers through mHandler.
 * It also runs the link: it loads a saved device address, scans for it, connects, and on the ready
 * message enables notifications and writes time-sync and data-request commands. History the
 * service downloads is posted to a server, and failed posts go into a local SQLite table that
 * SendFailHistoryData resends later. At start it also fetches server history newer than the local
 * store, the user's and friends' avatars and the friend list, and the location. Static flags and
 * PmiApp globals carry the state shared by the main thread, background threads and other screens.
 */
package com.synovo.pmi;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.synovo.ble.BluetoothLeService;
import com.synovo.ble.DeviceListActivity;
import com.synovo.database.Utilities;
import com.synovo.database.friendInfo;
import com.synovo.database.idtDatabaseHelper;
import com.synovo.database.idtFailHistoryDatabaseHelper;
import com.synovo.database.pmInfo;
import com.synovo.net.netConnect;
import com.synovo.pmi.v.R;
import com.synovo.ui.CircleProgressBar;
import com.synovo.ui.SpringProgressView;
import com.synovo.ui.chart.ProgersssDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

	private static final String TAG = "MainActivity";

	private static final int REQUEST_SELECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;
	/**
	 * Failure codes the network helper delivers to the handlers below; each handler switches on
	 * one of them beside HttpStatus.SC_OK.
	 */
	private static final int FAIL_MSG = 99;
	private static final int GET_HISTORY_ERRO = 92;
	private static final int REFESH_DATA =2;
	private static final int HISTORY_DATA =3;
	private static final int SET_DEFAUL_TEXT_MSG =95;
	private static final int SYNC_TIME= 1;

	protected static final int BLE_SERVICE_DISCOVERED = 22;
	/**
	 * The two values mState takes: it starts disconnected, becomes STATE_READY on a ready or value
	 * message, and goes back on a disconnect message.
	 */
	private static final  int STATE_READY= 11;
	private static final  int BLE_PROFILE_DISCONNECTED=21;


	/**
	 * Full-scale values given to the ring gauge (PM2.5) and the three bar gauges in onCreate.
	 */
	private static final int pm1_0_max = 150;
	private static final int pm2_5_max = 225;
	private static final int pm10_max = 150;
	private static final int voc_max = 100;

	/**
	 * Thresholds for compareData, which receives 1000 times the displayed VOC value, so 50 and 80
	 * match displayed values of 0.05 and 0.08.
	 */
	private static final int VOC_LOW = 50;
	private static final int VOC_MID = 80;

	/**
	 * get_bmp_num counts ADD_FRIEND replies and is compared with bmp_num; send_fail_history_num is
	 * the next free index in FailHistoryJsonArray.
	 */
	private   static volatile int get_bmp_num =0 ;
	private   static volatile int send_fail_history_num =0 ;
	/**
	 * True while placeholders are shown; reconnect_blutooth posts SET_DEFAUL_TEXT_MSG only when
	 * real values are on screen.
	 */
	private   static 	boolean pm_kong = true;



	PullToRefreshScrollView mPullRefreshScrollView;
	ScrollView mScrollView;
	private Context mContext;

	private LinearLayout mainLayout;
	private ImageView voc_quality;
	private CircleProgressBar air_quality;
	private SpringProgressView pm1_0_view;
	private SpringProgressView pm10_view;
	private SpringProgressView voc_view;

	private TextView pm1_0;
	private TextView pm10;
	private TextView voc_level;
	private TextView temperature;
    private TextView humidity;

	private ImageView record;
	private ImageView map;

	private TextView city;
	private TextView district;
	private TextView current_day;



	/**
	 * Number of friend avatar requests issued by getFriendImage; images count as finished when
	 * get_bmp_num reaches it.
	 */
	private static volatile int bmp_num =0 ;
	/**
	 * Static, so at most one of each dialog exists. downloaddig is shown while the service
	 * downloads history, and connect_ble while a connection is pending; the first frame or a
	 * successful connect dismisses connect_ble.
	 */
	private static ProgersssDialog downloaddig = null;
	private static ProgersssDialog connect_ble = null;

	
	/**
	 * Volatile because the scan callback and delayed runnables read it, not only the handler that
	 * writes it.
	 */
	private volatile  int mState =BLE_PROFILE_DISCONNECTED;
	/**
	 * Set first in onDestroy so the delayed rescan in the scan callback stops once the activity is
	 * gone.
	 */
	private volatile   boolean destoryState =false;

	/**
	 * True from the start of a scan or any scan result until a ready, value or disconnect message.
	 * The 211 ms delayed reconnects in onResume and openScanDevice check it so they do not start a
	 * second scan.
	 */
	private volatile   boolean reconnect_blutooth_ing =false;

	/**
	 * Both helpers are built during field initialisation with the activity as context;
	 * FAILHISTORYDATARecordTable lives in failHistoryhelper's database.
	 */
	idtDatabaseHelper recordhelper = new idtDatabaseHelper(this, "HRecordDatabase",
			null, 1);
	idtFailHistoryDatabaseHelper failHistoryhelper = new idtFailHistoryDatabaseHelper(this, "FailHistoryDatabaseHelper",
			null, 1);
    
    private BluetoothLeService mService = null;
    private BluetoothDevice    mDevice = null;
    private BluetoothAdapter   mBtAdapter = null;
    Utilities utilitis = new Utilities();

	private ImageView addr_tu;
	/**
	 * Static monitor for the fail-history table, so that inserts and the read-then-delete in
	 * SendFailHistoryData never interleave.
	 */
	private 	static  String Lock = "mdblock" ;
	/**
	 * Start date for the server history query; compareTime overwrites it with the local last
	 * record's day as yyyy-MM-dd.
	 */
	private 	static  String sqlLastTime = "2016-01-01";
	/**
	 * gettingRefreshDataNum counts the 100 ms polls in GetDataTask. getNetHistoryDataNum counts
	 * taps turned away while server history downloads: taps one to eight get a toast, and the
	 * ninth goes through.
	 */
	private static  volatile int gettingRefreshDataNum=0;
	private static volatile int getNetHistoryDataNum =0;
	/**
	 * Holds the 1200 ms connect attempt scheduled by service_init so onStop can cancel it.
	 */
	private Handler delaydlaH;



     /**
      * Becomes true when the user avatar arrives (ADD_USER_IMAGE) or when there is none; a map tap
      * waits for it for at most three taps.
      */
     private static volatile boolean adduserimagefinish =false;
     private static final int ADD_USER_IMAGE = 89;
	 private static final int ADD_FRIEND = 90;
	 private static volatile int add_user_image_num =0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
		PmiApp.getInstance().addActivity(this);
		Log.d(TAG, "onCreate");
		// Both threads start before the views are looked up. The handlers they report to are
		// fields created with the activity on the main thread, so their replies are handled there.
		new Thread(new Runnable() {
			public void run() {
				SendFailHistoryData();
			}
		}).start();
		new Thread(new Runnable() {
			public void run() {
				getUserImage();
			}
		}).start();

		mainLayout = findViewById(R.id.mainLayout);
		voc_quality =findViewById(R.id.voc_quality);
        air_quality =findViewById(R.id.air_quality);
        pm1_0_view =findViewById(R.id.pm1_0_view);
		pm10_view =findViewById(R.id.pm10_view);
		voc_view =findViewById(R.id.voc_view);
		// The ring's maximum is the PM2.5 scale, because getCurrentData feeds PM2.5 into it.
		air_quality.setMax(pm2_5_max);
		pm1_0_view.setBgcolor(Color.parseColor("#404a52"));
		pm1_0_view.setMaxCount(pm1_0_max);
		pm10_view.setBgcolor(Color.parseColor("#364048"));
		pm10_view.setMaxCount(pm10_max);
		voc_view.setBgcolor(Color.parseColor("#323a42"));
		voc_view.setMaxCount(voc_max);


		
		pm1_0 =findViewById(R.id.pm1_0);
		pm10 =findViewById(R.id.pm10);
		voc_level =findViewById(R.id.voc_level);
		temperature =findViewById(R.id.temperature);
        humidity =findViewById(R.id.humidity);
		
		record = findViewById(R.id.record);
		map = findViewById(R.id.map);

		city = findViewById(R.id.city);
		district = findViewById(R.id.district);
		current_day = findViewById(R.id.current_day);
		// Today's date as yyyy-MM-dd, set once at creation.
		current_day.setText(getCurrentTime());
		addr_tu = findViewById(R.id.addr_tu);
		addr_tu.setVisibility(View.INVISIBLE);

        // Initialize pull view
        mContext = this;
		mPullRefreshScrollView = findViewById(R.id.pull_refresh_scrollview);
		// When ready, pulling writes data request 2 and sets gettingRefreshData, which
		// getCurrentDataSet clears when the next frame arrives. When disconnected it shows a toast
		// and tries to scan or pick a device. In either case GetDataTask closes the indicator.
		mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				if(STATE_READY == mState){
					mService.writeData(utilitis.synTimeData((byte) 2));
					PmiApp.gettingRefreshData = true;
				}else if(BLE_PROFILE_DISCONNECTED == mState){
					Toast htoast =Toast.makeText(PmiApp.cx,PmiApp.cx.getResources().getString(R.string.bcns),Toast.LENGTH_LONG);
					htoast.setGravity(Gravity.CENTER,0,0);
					htoast.show();

					openScanDevice();
				}

				new GetDataTask().execute();
			}
		});
		mScrollView = mPullRefreshScrollView.getRefreshableView();

		
		record.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// While server history is still downloading, the first eight taps only show a
				// toast; the ninth resets the counter and opens the records screen.
				if(getNetHistoryData && getNetHistoryDataNum<8){
					Toast.makeText(MainActivity.this, PmiApp.cx.getResources().getString(R.string.download_history), Toast.LENGTH_LONG).show();
					getNetHistoryDataNum++;
				}else{
					getNetHistoryDataNum=0;
					Intent intent = new Intent(MainActivity.this, RecordActivity.class);
					 startActivity(intent);
				}
			}
		});

		map.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(getNetHistoryData && getNetHistoryDataNum<8){
					Toast.makeText(MainActivity.this, PmiApp.cx.getResources().getString(R.string.download_history), Toast.LENGTH_LONG).show();
					getNetHistoryDataNum++;
				}else if(!adduserimagefinish && add_user_image_num <3){
					Toast.makeText(MainActivity.this, PmiApp.cx.getResources().getString(R.string.download_image), Toast.LENGTH_LONG).show();
					add_user_image_num++;
				}else{
					ScreenShot(v);
					adduserimagefinish =true;
					add_user_image_num =0;
					getNetHistoryData =false;
					getNetHistoryDataNum=0;
					Intent intent = new Intent(MainActivity.this, UserInfoActivity.class);
					 startActivity(intent);
				}
			}
		});
		
		// Placeholders are shown before service_init binds the service and schedules a connect.
		// The cached location is shown, and Baidu locating runs only for Chinese and while no
		// district is known.
		defaultText();
		service_init();
		getAdress();
		if(PmiApp.language_zh&&PmiApp.district.equals("")){
			getAdress_baidu();
		}
	}

	/**
	 * compareTime sets sqlLastTime as a side effect, so it must run before the query uses it.
	 * Called from onServiceConnected, after the service has loaded or cleared its last time; the
	 * flag makes the record and map taps wait.
	 */
	private void   geth(){
		if(compareTime(PmiApp.createTimeLast,PmiApp.sqlTimeLast)){
			getNetHistoryData =true;
			new Thread(new Runnable() {
				public void run() {
					getHistoryDate(sqlLastTime,Utilities.getCurrentTime());
				}
			}).start();
		}
	}

	private void getAdress_baidu(){
        // GPS on, bd09ll coordinates, a fix every 10 * 1000 ms and the full address; each result
        // goes to myListener, which fills PmiApp's location fields and the labels.
        mLocClient = new LocationClient(this);

        mLocClient.registerLocationListener( myListener );    //注册监听函数

        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setCoorType("bd09ll");
        option.setScanSpan(10 * 1000);
        option.setAddrType("all");
        mLocClient.setLocOption(option);
        mLocClient.start();
    }
    private void getAdress(){
		// An empty cached city hides the location icon and blanks the district; otherwise both
		// labels show PmiApp's values.
		if(PmiApp.city.equals("")){
			addr_tu.setVisibility(View.INVISIBLE);
			district.setText("");
		}else{
			addr_tu.setVisibility(View.VISIBLE);
			city.setText(PmiApp.city);
			district.setText(PmiApp.district);
		}
	}
    @Override
   	protected void onStop() {
   		 Log.d(TAG, "onStop");
		super.onStop();
		// Cancels a pending 1200 ms connect attempt. The static dialog field is nulled so the next
		// DOWNLOAD_HISTORY_MSG builds a fresh dialog.
		if(delaydlaH!=null){
			delaydlaH.removeCallbacksAndMessages(null);
		}
		if (downloaddig != null) {
			downloaddig.dismiss();
			downloaddig = null;
		}

	}
    
    @Override
    public void onResume() {
        super.onResume(); 
        Log.d(TAG, "onResume");

		// A request to forget the device: saving an empty address sets zhudong_disconect, so
		// openScanDevice then opens the device list when disconnected, or disconnects the current
		// link.
		if(PmiApp.en_clear_device){
			saveBDAddress("");
			openScanDevice();
			PmiApp.en_clear_device=false;
		}
		// Clearing the flag and waiting 211 ms lets a scan callback that arrives in the meantime
		// set it again and cancel this retry.
		if(BLE_PROFILE_DISCONNECTED == mState ){

			reconnect_blutooth_ing=false;
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if(!reconnect_blutooth_ing)
						reconnect_blutooth();
				}
			}, 211);
		}
    }
    
    @Override
	protected void onDestroy() {
    	// Set before anything else so pending scan runnables see it.
    	destoryState =true;

		if (downloaddig != null) {
			downloaddig.dismiss();
			downloaddig = null;
		}
		if (connect_ble != null) {
			connect_ble.dismiss();
			connect_ble = null;
		}

         Log.d(TAG, "onDestroy()");
        // service_init binds only once it has an adapter
        if (mBtAdapter != null)
            unbindService(mServiceConnection);
        stopService(new Intent(this, BluetoothLeService.class));
		// Drops pending messages from every handler so no reply touches views after destruction.
		mHandler.removeCallbacksAndMessages(null);
		getHistoryHandler.removeCallbacksAndMessages(null);
		getImageHandler.removeCallbacksAndMessages(null);
		mSendHistoryHandler.removeCallbacksAndMessages(null);
		mSendFailHistoryHandler.removeCallbacksAndMessages(null);
		sendDefaulImageHandler.removeCallbacksAndMessages(null);
		mHVHandler.removeCallbacksAndMessages(null);
		super.onDestroy();

		PmiApp.getInstance().exit();
    }


		@Override
		public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}
    
    
    private void showMessage(String msg) {
    	
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
    
    
    
    /**
     * The service gets mHandler, so all BLE events arrive there. deletSTime makes it clear its
     * stored last-record time instead of loading it. Either branch runs before geth, which
     * compares PmiApp.sqlTimeLast with the server time.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            mService = ((BluetoothLeService.LocalBinder) rawBinder).getService();
            mService.setActivityHandler(mHandler);
			if(PmiApp.deletSTime){
				PmiApp.deletSTime=false;
				mService.saveTimeLast("");
			}else {
				mService.getTimeLast();
			}
			geth();
        }

        public void onServiceDisconnected(ComponentName classname) {
        		mService.disconnect();
        		mService = null;
        }
    };
    
    private void service_init() {
    	
    	// A missing BLE feature only shows a toast; set-up carries on.
    	if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
    		Toast.makeText(this, PmiApp.cx.getResources().getString(R.string.ble_not_supported), Toast.LENGTH_SHORT).show();
    	}

		PmiApp.mBluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
		PmiApp.mBluetoothAdapter = PmiApp.mBluetoothManager.getAdapter();
    	// Without an adapter it returns before binding, which is why onDestroy unbinds only when
    	// mBtAdapter is set.
    	if (PmiApp.mBluetoothAdapter == null) {
    		Toast.makeText(this, mContext.getResources().getString(R.string.no_blutooth), Toast.LENGTH_LONG).show();
    		return;
    	}   
    	
    	mBtAdapter = PmiApp.mBluetoothAdapter;
    	
    	// When Bluetooth is off, the user is asked to enable it, but the service is still started
    	// and bound; onActivityResult continues the connection.
    	if (!mBtAdapter.isEnabled()) {
            Log.i(TAG, "onClick - BT not enabled yet");
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        }
    	Intent bindIntent = new Intent(this, BluetoothLeService.class);
		this.startService(bindIntent);
        bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		// Only with Bluetooth on: it loads the saved address, shows the connecting dialog unless
		// the user disconnected on purpose, and after 1200 ms tries to reconnect. If there is no
		// saved address and the link is still down, it opens the device list.
		if(mBtAdapter.isEnabled()) {
			getBultoothAddr();
			if(!PmiApp.zhudong_disconect && connect_ble == null) {
				connect_ble = new ProgersssDialog(MainActivity.this, "正在连接蓝牙...");
			}
			delaydlaH = new Handler();
			delaydlaH.postDelayed(new Runnable() {
				public void run() {
					reconnect_blutooth();
					if (PmiApp.mBluetoothDeviceAddress.equals("") && BLE_PROFILE_DISCONNECTED==mState) {
						Intent newIntent = new Intent(MainActivity.this,DeviceListActivity.class);
						startActivityForResult(newIntent, REQUEST_SELECT_DEVICE);
					}
				}
			},1200);
		}
     }
   

   
   /**
    * The argument is 1000 times the displayed VOC. For example 0.05 gives 50 and voc_1, 0.06 gives
    * 60 and voc_2, and 0.12 gives 120 and voc_3.
    */
   private  void   compareData(int vocValue){
	   if(vocValue<=VOC_LOW){
		   voc_quality.setImageResource(R.drawable.voc_1);
	   }else if(vocValue>VOC_LOW&&vocValue<=VOC_MID){
		   voc_quality.setImageResource(R.drawable.voc_2);
	   }else{
		   voc_quality.setImageResource(R.drawable.voc_3);
	   }
   }
   
   private void getCurrentData(byte[] data){
		// Any frame, valid or not, ends the connecting dialog.
		if (connect_ble != null) {
			connect_ble.dismiss();
			connect_ble = null;
		}
		// Only frames that start with 0x50 and are exactly 19 bytes long are decoded; others leave
		// the screen unchanged.
		if((0x50 == data[0])&&(19 == data.length)) {

			int[] c_data=new int[19];
			for(int i=0; i<data.length; i++){
				// Masking makes each byte unsigned (0 to 255) before the 16-bit fields are built
				// high byte first.
				c_data[i]=data[i]&0xff;
			}
			voc_quality.setVisibility(View.VISIBLE);
			// Bytes 6-7, 8-9 and 10-11 are PM1.0, PM2.5 and PM10. For example 0x01,0x2C at 8-9
			// gives 1*256+44 = 300.
			PmiApp.pm1_0=c_data[6]*256+c_data[7];
			PmiApp.pm2_5=c_data[8]*256+c_data[9];
			PmiApp.pm10=c_data[10]*256+c_data[11];
			
			// Bytes 12-13 are VOC in thousandths; 0x00,0x4B gives 75/1000 = 0.075.
			PmiApp.voc_level =(c_data[12]*256+c_data[13])/1000.00f;
			// Humidity is in hundredths, cut to a whole number by integer division.
			PmiApp.humidity=(c_data[14]*256+c_data[15])/100;
			// The cast to short makes the temperature signed before the division: 0xFF,0x38 is
			// 65336, which becomes -200 as a short and -2 after dividing by 100.
			PmiApp.temperature=(short) (c_data[16]*256+c_data[17])/100;
					
					
					
			if(PmiApp.humidity>99){
				PmiApp.humidity=99;
			}
			// A PM2.5 above 999 counts as invalid and puts the placeholders back instead of the
			// values.
			if(PmiApp.pm2_5>999){
				defaultText();

			}else{
				pm1_0.setText(PmiApp.pm1_0+"");
				pm10.setText(PmiApp.pm10+"");
				// VOC is rounded to two decimals, for example 0.123 becomes 12.3, then 12, then
				// 0.12. A reading that rounds to 0.00 is shown as 0.01.
				float voc_level_value =Math.round((PmiApp.voc_level*100))/100.00f;
				if(0.00f == voc_level_value){
					voc_level_value =0.01f;
				}
				PmiApp.voc_level = voc_level_value;
				voc_level.setText(voc_level_value+"");
                humidity.setText(PmiApp.humidity + "");
				temperature.setText(PmiApp.temperature+"");
				air_quality.setPm(PmiApp.pm2_5);
				air_quality.setProgress(PmiApp.pm2_5);

				pm1_0_view.setCurrentCount(PmiApp.pm1_0);
				pm10_view.setCurrentCount(PmiApp.pm10);
				// The bar and the icon both use the rounded value times 1000, so they match the
				// number on screen.
				voc_view.setCurrentCount(1000*voc_level_value);

				compareData((int)(1000*voc_level_value));

				pm_kong = false;

				getCurrentDataSet();

			}
		}  
   }
   


	private void  getCurrentDataSet(){
		// Reaching here means a valid frame arrived, which ends the pull-to-refresh wait in
		// GetDataTask.
		PmiApp.bluetooth_connect=true;
		PmiApp.gettingRefreshData=false;
		// With the firmware version unknown, a read is forced on the device; 100 ms later HV runs
		// only if a version has been filled in by then.
		if(PmiApp.ShebeiFV.equals("") &&PmiApp.mBluetoothDevice!=null){
			mService.DummyReadForSecLevelCheck(PmiApp.mBluetoothDevice);
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if(!PmiApp.ShebeiFV.equals("")){
						HV();
					}
				}
			}, 100);
		}

		// en_getHistoryData is set by the ready sequence, so the history request (command 3)
		// follows only the first frame after a connect, one second later.
		if(PmiApp.en_getHistoryData){
			new Handler().postDelayed(new Runnable() {
				public void run() {
					mService.writeData(utilitis.synTimeData((byte)3));
					PmiApp.en_getHistoryData =false;
				}
			}, 1000);
		}
	}

   private  void  defaultText(){
		// Marks the screen as showing no data, so reconnect_blutooth won't post another disconnect
		// toast.
		pm_kong = true;
	    pm1_0.setText("--");
		pm10.setText("--");
		voc_level.setText("--");
        humidity.setText("--");
		temperature.setText("--");
	   voc_quality.setVisibility(View.INVISIBLE);
		air_quality.setPm(0);
		air_quality.setProgress(0);
	   pm1_0_view.setCurrentCount(0);
	   pm10_view.setCurrentCount(0);
	   voc_view.setCurrentCount(0);

   }
    
    
	/**
	 * An empty address means the user chose to forget the device, which sets zhudong_disconect and
	 * stops automatic reconnection. commit writes to storage before returning.
	 */
	private void  saveBDAddress(String Addr){
		if("".equals(Addr)){
			PmiApp.zhudong_disconect=true;
		}else{
			PmiApp.zhudong_disconect=false;
		}

		SharedPreferences sharedPreferences = getSharedPreferences("BDeviceAddress", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sharedPreferences.edit();
		edit.putString("BDAddress", Addr);
		edit.commit();
	}
	/**
	 * Mirror of saveBDAddress: it reloads the address into PmiApp and derives zhudong_disconect
	 * from whether it is empty.
	 */
	private void  getBultoothAddr(){

		SharedPreferences sharedPreferences = getSharedPreferences("BDeviceAddress", Context.MODE_PRIVATE);
		PmiApp.mBluetoothDeviceAddress = sharedPreferences.getString("BDAddress", "");
		if(PmiApp.mBluetoothDeviceAddress.equals("")){
			PmiApp.zhudong_disconect=true;
		}else{
			PmiApp.zhudong_disconect=false;
		}
	}
   
	
	/**********************处理扫描结果的回调方法**********************/
	
    private BluetoothAdapter.LeScanCallback mLEScanCallback = new BluetoothAdapter.LeScanCallback() {
         public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
         	// Any result, even from another device, counts as a reconnect under way.
         	reconnect_blutooth_ing =true;

         	// Only the saved device ends the scan. It connects only if the link is down, the
         	// service is bound and an address is known.
         	if ( (null!=device) && (device.getAddress().equals(PmiApp.mBluetoothDeviceAddress))) {
         		stopScan();
         		if(BLE_PROFILE_DISCONNECTED == mState&& mService != null && (!PmiApp.mBluetoothDeviceAddress.equals("")) ){
					mService.connect(PmiApp.mBluetoothDeviceAddress);
         		}
				// After 11100 ms, if the link is still down the scan restarts, which makes a retry
				// loop that stops only on connection or destruction. If connected, the connecting
				// dialog is closed.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						if(!destoryState) {

							if(BLE_PROFILE_DISCONNECTED == mState){
								startScan();
							}else if(connect_ble != null){
								connect_ble.dismiss();
								connect_ble = null;
							}
						}
					}
				},11100);
         	}
         }
    };


	private void startScan(){
		// The flag is set before scanning so the delayed reconnects do not start a second scan.
		reconnect_blutooth_ing =true;
	    PmiApp.mBluetoothAdapter.startLeScan(mLEScanCallback);
	}

	private void stopScan() {
		PmiApp.mBluetoothAdapter.stopLeScan(mLEScanCallback);
	}

    private void reconnect_blutooth()
    {
		// If live values are showing, SET_DEFAUL_TEXT_MSG shows the disconnect toast and the
		// placeholders.
		if(!pm_kong) {
			Message msg = new Message();
			msg.what = SET_DEFAUL_TEXT_MSG;
			mHandler.sendMessage(msg);
		}
    	
        if (PmiApp.mBluetoothAdapter != null ) {
            
            if (PmiApp.mBluetoothAdapter.isEnabled()) {
            	
				// The address is reloaded from preferences each time, so a forget or a new choice
				// takes effect.
				getBultoothAddr();

				if(!PmiApp.mBluetoothDeviceAddress.equals("")){
					mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PmiApp.mBluetoothDeviceAddress);
					PmiApp.mBluetoothDevice =mDevice;
					// Scanning needs a bound service, because the scan callback connects through
					// mService.
					if (mService != null) {
						startScan();
					}
				}

            }else
            {
				Toast ftoast = Toast.makeText(PmiApp.cx, PmiApp.cx.getResources().getString(R.string.bcns),Toast.LENGTH_LONG);
				ftoast.setGravity(Gravity.CENTER,0,0);
				ftoast.show();
            }
            
        }
    }
    
    private void openScanDevice()
    {
		// Cases in order: no adapter gives a toast; Bluetooth off asks to enable it; a deliberate
		// disconnect opens the picker when the link is down, or drops the current link when up;
		// otherwise a delayed reconnect runs unless a scan is already under way.
		if(PmiApp.mBluetoothAdapter==null){
			Toast.makeText(this, mContext.getResources().getString(R.string.no_blutooth), Toast.LENGTH_LONG).show();
		}else if (!PmiApp.mBluetoothAdapter.isEnabled()) {
			Log.i(TAG, "onClick - BT not enabled yet");
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		}else if(PmiApp.zhudong_disconect){   	//如果是主动断开的不自动搜索重连
			if(BLE_PROFILE_DISCONNECTED == mState){
				Intent newIntent = new Intent(MainActivity.this,DeviceListActivity.class);
				startActivityForResult(newIntent, REQUEST_SELECT_DEVICE);
			}else{
				if(PmiApp.mBluetoothDevice!=null && mService != null){
					mService.disconnect();
				}
			}
		}else if(! reconnect_blutooth_ing){
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if(!reconnect_blutooth_ing)
						reconnect_blutooth();
				}
			}, 211);
		}


	}

	
	private void HV() {
		// Asks the server for the latest version of data type 3; mHVHandler compares the reply
		// with the device firmware in PmiApp.ShebeiFV.
		String uri = "getVersion?dataType=3" ;
	    try {
			 netConnect.getResultForHttpGet(uri,mHVHandler);
		 } catch (Exception e) { 
			 e.printStackTrace(); 
		 }
	}
    private Handler mHVHandler = new Handler() {
   		@Override
   		public void handleMessage(Message msg) {
   		 
   			switch (msg.what) {
   			
						// Only an HTTP 200 reply is handled. A body that does not parse leaves
						// result empty, so nothing more happens.
						case HttpStatus.SC_OK:
							String data_s = msg.obj.toString();
							
							JSONObject  jsonObject=null;
							String result ="";   
							try {
								jsonObject = new JSONObject(data_s);
								result = jsonObject.getString("result");
							} catch (JSONException e1) {
								e1.printStackTrace();
							}							
							String new_v ="";	   
							
							// On "ok" it reads data.version and data.name (kept as
							// PmiApp.ShebeiHEXName); a version different from the device's shows
							// an update prompt.
							if(result.equals("ok")){
									try {
										String data =jsonObject.getString("data"); 
										JSONObject  dataObject = new JSONObject(data);
										new_v = dataObject.getString("version");
										PmiApp.ShebeiHEXName = dataObject.getString("name");

									} catch (JSONException e) {
										e.printStackTrace();
									} 	
									if(!new_v.equals(PmiApp.ShebeiFV)){
										Toast ftoast = Toast.makeText(PmiApp.cx, PmiApp.cx.getResources().getString(R.string.new_hv_prompt),Toast.LENGTH_LONG);
										ftoast.setGravity(Gravity.CENTER,0,0);
										ftoast.show();
									}
							}
						

   							
   		    		 break;
   		    		 
   	    			}
   			}
    	};



    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
				case REQUEST_SELECT_DEVICE:
        		//When the DeviceListActivity return, with the selected device address
            if (resultCode == Activity.RESULT_OK && data != null) {
                String deviceAddress = data.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
                mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);
				PmiApp.mBluetoothDevice =mDevice;
				PmiApp.mBluetoothDeviceAddress =deviceAddress;
                mService.connect(deviceAddress);
				saveBDAddress(PmiApp.mBluetoothDeviceAddress);//保存蓝牙地址
            }
            break;
        case REQUEST_ENABLE_BT:
        	// When the request to enable Bluetooth returns
        	getBultoothAddr();
            if(PmiApp.zhudong_disconect || !PmiApp.mBluetoothAdapter.isEnabled()) {
	            if (resultCode == Activity.RESULT_OK) {
	            	Intent newIntent = new Intent(MainActivity.this,DeviceListActivity.class);
					startActivityForResult(newIntent, REQUEST_SELECT_DEVICE);
	            	
	            } else {
	                // User did not enable Bluetooth or an error occurred
	                Log.d(TAG, "BT not enabled");
	            }
            }else{
				reconnect_blutooth();
			}
            break;
        default:
            Log.e(TAG, "wrong request code");
            break;
        }
    }


	private void sendDefaulImage(){
		// Used when the user has no avatar: the bundled friend_image is written as a PNG in the
		// app's files directory and posted with the phone number and encoded nickname; replies go
		// to a handler that ignores them.
		BitmapDrawable drawable = (BitmapDrawable) this.getResources().getDrawable(R.drawable.friend_image);
		Bitmap img =drawable.getBitmap();
		String fileName = "idt_defaul_image.png";
		String path = this.getFilesDir() +File.separator +fileName;
		try {
			OutputStream os = new FileOutputStream(path);
			img.compress(Bitmap.CompressFormat.PNG, 100, os);
			os.close();
			File file = new File(path);
			if (file.exists()) {
				netConnect.postFile(path,PmiApp.phone_number,netConnect.getUTF8XMLString(PmiApp.nickname),sendDefaulImageHandler);
			}
		} catch (Exception e) {
			Log.e("TAG", "", e);
		}
	}


	//----------处理网络的时间和结果---------------
	private JSONArray HistoryJsonArray = new JSONArray();
	private static volatile  int  send_history_num =0 ;
	/**
	 * Handles the reply to posting the records that sendDateTime gathered into HistoryJsonArray.
	 */
	private Handler mSendHistoryHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

				// On failure each record is queued in the fail table. Its createTime is turned
				// back into the dash key; for example month 03, day 05 and hour 09 become
				// year-3-5-9-. Records whose createTime has 12 characters or fewer are dropped,
				// and a resend is scheduled 30 seconds later.
				case GET_HISTORY_ERRO:

					send_history_num =0;
					int len2 = HistoryJsonArray.length();
					String str2 ="";

					for(int i=0;i<len2;i++){
						try {
							str2 =HistoryJsonArray.getString(i);
							JSONObject  dataJson = new JSONObject(str2);
							String  phone = dataJson.getString("phone");
							String temp = dataJson.getString("temp");
							String humidity = dataJson.getString("humidity");
							String pm1 =	dataJson.getString("pm1");
							String pm2_5 =	dataJson.getString("pm2_5");
							String pm10 =	dataJson.getString("pm10");
							String voc =  dataJson.getString("voc");
							String update_time = dataJson.getString("createTime");
							String province = dataJson.getString("province");
							String city = dataJson.getString("city");
							String district = dataJson.getString("district");

							if(update_time.length()>12){
								int year = Integer.parseInt(update_time.substring(0, 4));
								int month = Integer.parseInt(update_time.substring(5, 7));
								int day = Integer.parseInt(update_time.substring(8, 10));
								int hour = Integer.parseInt(update_time.substring(11, 13));
								String s_day  = year+"-"+month+"-"+day +"-"+hour+"-";
								insertFailHistoryData(phone,s_day,pm1,pm2_5,pm10,voc,humidity,temp,province, city, district);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// Removing index 0 once per record empties the array, so the next batch starts
					// at index 0 like send_history_num.
					for(int i=0;i<len2;i++){
						HistoryJsonArray.remove(0);
					}
					new Handler().postDelayed(new Runnable() {
						public void run() {
							new Thread(new Runnable() {
								public void run() {
									SendFailHistoryData();
								}
							}).start();
						}
					}, 30000);
					break;

				// On success the array is emptied and any earlier failures are resent at once.
				case HttpStatus.SC_OK:
					send_history_num =0;
					int len = HistoryJsonArray.length();
					for(int i=0;i<len;i++){
						HistoryJsonArray.remove(0);
					}

					new Thread(new Runnable() {
						public void run() {
							SendFailHistoryData();
						}
					}).start();
					break;
			}
		}
	};

	private JSONArray FailHistoryJsonArray = new JSONArray();
	/**
	 * Reply to the resend in SendFailHistoryData. It works like mSendHistoryHandler, but success
	 * only empties the array; that empty array is what lets the next resend start.
	 */
	private Handler mSendFailHistoryHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

				case GET_HISTORY_ERRO:
					send_fail_history_num =0;
					int len2 = FailHistoryJsonArray.length();
					String str2 ="";

					for(int i=0;i<len2;i++){
						try {
							str2 =FailHistoryJsonArray.getString(i);
							JSONObject  dataJson = new JSONObject(str2);
							String  phone = dataJson.getString("phone");
							String temp = dataJson.getString("temp");
							String humidity = dataJson.getString("humidity");
							String pm1 =	dataJson.getString("pm1");
							String pm2_5 =	dataJson.getString("pm2_5");
							String pm10 =	dataJson.getString("pm10");
							String voc =  dataJson.getString("voc");
							String update_time = dataJson.getString("createTime");
							String province = dataJson.getString("province");
							String city = dataJson.getString("city");
							String district = dataJson.getString("district");

							if(update_time.length()>12){
								int year = Integer.parseInt(update_time.substring(0, 4));
								int month = Integer.parseInt(update_time.substring(5, 7));
								int day = Integer.parseInt(update_time.substring(8, 10));
								int hour = Integer.parseInt(update_time.substring(11, 13));
								String s_day  = year+"-"+month+"-"+day +"-"+hour+"-";
								insertFailHistoryData(phone,s_day,pm1,pm2_5,pm10,voc,humidity,temp,province, city, district);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					for(int i=0;i<len2;i++){
						FailHistoryJsonArray.remove(0);
					}
					new Handler().postDelayed(new Runnable() {
						public void run() {
							new Thread(new Runnable() {
								public void run() {
									SendFailHistoryData();
								}
							}).start();
						}
					}, 30000);
					break;

				case HttpStatus.SC_OK:
					send_fail_history_num =0;
					int len = FailHistoryJsonArray.length();
					for(int i=0;i<len;i++){
						FailHistoryJsonArray.remove(0);
					}
					break;
			}
		}
	};


	private Handler mHandler = new Handler() {
		@Override
		//Handler events that received from the BLE service
		public void handleMessage(Message msg) {
			// The bundle is read once, and the runnables below capture it.
			Bundle data = msg.getData();
			switch (msg.what) {
				
				// The toast is shown only for the device this screen selected.
				case BluetoothLeService.BLE_CONNECT_MSG:{
					runOnUiThread(new Runnable() {
						public void run() {
							if(mDevice!=null && mDevice.getAddress().equals(data.getString(BluetoothDevice.EXTRA_DEVICE))){
								Log.d(TAG, "BLE_CONNECT_MSG");
								Toast.makeText(PmiApp.cx, PmiApp.mBluetoothDevice.getName() + PmiApp.cx.getResources().getString(R.string.connectting), Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
		            break;
		            
				// It closes the service and marks the link down. An automatic reconnect follows only
				// when the disconnect was not deliberate and the message refers to the current device.
				case BluetoothLeService.BLE_DISCONNECT_MSG:{


					if (mService != null) {
						mService.close();
					}
					mState =BLE_PROFILE_DISCONNECTED;
					reconnect_blutooth_ing =false;
					if(!PmiApp.zhudong_disconect && mDevice!=null && mDevice.getAddress().equals(data.getString(BluetoothDevice.EXTRA_DEVICE))) {
						reconnect_blutooth();
					}
					runOnUiThread(new Runnable() {
						public void run() {
							Log.d(TAG, "BLE_DISCONNECT_MSG");
							if(PmiApp.zhudong_disconect) {
								Toast.makeText(PmiApp.cx, PmiApp.cx.getResources().getString(R.string.disconnect), Toast.LENGTH_LONG).show();
								defaultText();

								openScanDevice();
							}

						}
					});
				}
					break;

				case BluetoothLeService.BLE_READY_MSG:{
					Log.d(TAG, "BLE_READY_MSG");
					// Once ready, scanning stops, the state becomes ready and the
					// deliberate-disconnect flag clears. The timed sequence is: at 100 ms
					// notifications are enabled on the data characteristic, at 1000 ms command 1
					// syncs the time, and at 1200 ms command 2 asks for current data and sets the
					// flags that make the first frame request history.
					stopScan();
					mState =STATE_READY;
					PmiApp.zhudong_disconect = false;
					reconnect_blutooth_ing =false;
					new Handler().postDelayed(new Runnable() {
						public void run() {
							BluetoothLeService.enableNotification(true, PmiApp.mBluetoothGatt.getService(BluetoothLeService.DATA_SERVICE).getCharacteristic(BluetoothLeService.DATA_CHARATERISTIC_GET));
						}
					}, 100);
					new Handler().postDelayed(new Runnable() {
						public void run() {
							mService.writeData(utilitis.synTimeData((byte)1));
						}
					}, 1000);
					new Handler().postDelayed(new Runnable() {
						public void run() {
							mService.writeData(utilitis.synTimeData((byte)2));
							PmiApp.gettingRefreshData = true;
							PmiApp.en_getHistoryData =true;
           				}
					}, 1200);

					// Makes the connected service reachable from other screens.
					PmiApp.mService = mService;
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(PmiApp.cx, PmiApp.mBluetoothDevice.getName() + PmiApp.cx.getResources().getString(R.string.connected), Toast.LENGTH_LONG).show();
						}
					});

				}
					break;


				// Any incoming value also implies the link is ready, so scanning stops. Decoding runs
				// on the UI thread, and a bad frame is only logged.
				case BluetoothLeService.BLE_VALUE_MSG:{
					Log.d(TAG, "BLE_VALUE_MSG");
					stopScan();
		         	mState =STATE_READY;
		         	reconnect_blutooth_ing =false;
					final byte[] value= data.getByteArray(BluetoothLeService.EXTRA_VALUE);

					runOnUiThread(new Runnable() {
						public void run() {
							try {
								getCurrentData(value);
							} catch (Exception e) 
							{
								Log.e(TAG, e.toString());
							}
						}
					});
				}
		            break;

				// Posted by reconnect_blutooth while live values are showing.
				case SET_DEFAUL_TEXT_MSG:

					runOnUiThread(new Runnable() {
						public void run() {

							Toast.makeText(PmiApp.cx, PmiApp.cx.getResources().getString(R.string.disconnect), Toast.LENGTH_LONG).show();
							defaultText();
						}
					});
					break;



				case BluetoothLeService.DOWNLOAD_HISTORY_MSG:
					// Only one download dialog is created however many progress messages arrive.
					if(downloaddig==null){
						downloaddig = new ProgersssDialog(MainActivity.this, "正在下载历史数据...");
					}
					break;


				case BluetoothLeService.DOWNLOAD_FINISH_MSG:

					if (downloaddig != null) {
						downloaddig.dismiss();
						downloaddig = null;
					}

					// Once the service finishes, the downloaded records are posted to the server.
					sendDateTime();
					break;


				default:
		        		super.handleMessage(msg);
			}
		}
	};
	
	
	  /**
	   * 把历史数据手动同步到服务器
	   */
	   private void   putHistoryJsonArray(pmInfo info) {
		String year ="";
		String month ="";
		String day ="";
		String h ="";

		int[] temp = new int[4];  
		int j=0;  
		String s_day  = info.createTime;
		// The time key has the form year-month-day-hour- and must contain exactly four dashes;
		// their positions are stored in temp. For example Y-3-5-9- becomes Y-03-05 09:00:00.
		for (int i = 0; i < s_day.length(); i++) {  
			if(s_day.charAt(i)=='-'){  
				temp[j]=i; 
				j++;
			}   
		}
		year = s_day.substring(0, temp[0]);
		month = s_day.substring(temp[0]+1, temp[1]);
		if(1==month.length()){
			month = "0"+month;
		}
		day = s_day.substring(temp[1]+1, temp[2]);
		if(1==day.length()){
			day = "0"+day;
		}
		h = s_day.substring(temp[2]+1, temp[3]);
		if(1==h.length()){
			h = "0"+h;
		}

		String createTime = year+"-"+month+"-"+day+" "+h+":00:00";

		JSONObject  dataJson = new JSONObject();
		try {
			// Location fields come from PmiApp's current location, not from the record.
			dataJson.put("phone", PmiApp.phone_number);
			dataJson.put("province",PmiApp.province);
			dataJson.put("city",PmiApp.city);
			dataJson.put("district",PmiApp.district);
			dataJson.put("temp", info.temp);
			dataJson.put("humidity",info.humidity);
			dataJson.put("pm1",info.pm1);
			dataJson.put("pm2_5",info.pm2_5);
			dataJson.put("pm10",info.pm10);
			dataJson.put("voc",info.voc);
			dataJson.put("createTime",createTime);

			// The record goes in at the next index, so the array fills in order from 0.
			HistoryJsonArray.put(send_history_num, dataJson);
			send_history_num++;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	   }

	   private  void sendDateTime(){
	   	// Runs on a worker thread. It moves every record out of the service's data_time into
	   	// HistoryJsonArray, removing each one as it goes, and posts only when at least one was
	   	// added.
	   	new Thread(new Runnable() {
			public void run() {
				send_history_num =0;
				Iterator<pmInfo> it = BluetoothLeService.data_time.iterator();
				while(it.hasNext()){
					pmInfo pi = it.next();
					putHistoryJsonArray(pi);
					it.remove();
				}
				BluetoothLeService.data_time.clear();
				if(send_history_num > 0){
				    netConnect.SendHistoryPost(HistoryJsonArray,mSendHistoryHandler);
				}
			}
		}).start();
	   }

		private  void  insertFailHistoryData( String phone, String s_day,String pm_1_0,String pm_2_5,String pm_10,String voc,String humidity,String temperature,String province, String city, String district){
			// Holding Lock keeps this insert from landing between SendFailHistoryData's read and
			// its delete.
			synchronized (Lock){
				SQLiteDatabase record = failHistoryhelper.getWritableDatabase();
				// Write-ahead logging is switched on before each insert; the database is closed
				// again right after.
				record.enableWriteAheadLogging();
				ContentValues values = new ContentValues();
				values.put("phone_number", phone);
				values.put("h_date", s_day);
				values.put("pm_1_0", pm_1_0);
				values.put("pm_2_5", pm_2_5);
				values.put("pm_10", pm_10);
				values.put("voc", voc);
				values.put("humidity", humidity);
				values.put("temperature", temperature);
				values.put("province", province);
				values.put("city",city);
				values.put("district", district);
				record.insert("FAILHISTORYDATARecordTable", null, values);
				record.close();
			}
		}


		private void   putFailHistoryJsonArray(String phone, String s_day,String pm1,String pm2_5,String pm10,String voc,String humidity,String temp,String province, String city, String district) {
			String year ="";
			String month ="";
			String day ="";
			String h ="";

			int[] temp_i = new int[4];
			int j=0;
			// Same conversion as putHistoryJsonArray: the four dash positions split the key, and
			// each part of one digit gets a leading zero, but the location comes from the stored
			// row.
			for (int i = 0; i < s_day.length(); i++) {
				if(s_day.charAt(i)=='-'){
					temp_i[j]=i;
					j++;
				}
			}
			year = s_day.substring(0, temp_i[0]);
			month = s_day.substring(temp_i[0]+1, temp_i[1]);
			if(1==month.length()){
				month = "0"+month;
			}
			day = s_day.substring(temp_i[1]+1, temp_i[2]);
			if(1==day.length()){
				day = "0"+day;
			}
			h = s_day.substring(temp_i[2]+1, temp_i[3]);
			if(1==h.length()){
				h = "0"+h;
			}

			String createTime = year+"-"+month+"-"+day+" "+h+":00:00";

			JSONObject  dataJson = new JSONObject();
			try {
				dataJson.put("phone",phone);
				dataJson.put("province",province);
				dataJson.put("city",city);
				dataJson.put("district",district);
				dataJson.put("temp", temp);
				dataJson.put("humidity",humidity);
				dataJson.put("pm1",pm1);
				dataJson.put("pm2_5",pm2_5);
				dataJson.put("pm10",pm10);
				dataJson.put("voc",voc);
				dataJson.put("createTime",createTime);

				FailHistoryJsonArray.put(send_fail_history_num, dataJson);
				send_fail_history_num++;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	/**
	 * Reads every queued row into FailHistoryJsonArray, then empties the table and resets its
	 * autoincrement counter before posting. From this point the rows exist only in memory. If the
	 * post fails, mSendFailHistoryHandler writes them back into the table. The read and the delete
	 * hold Lock, as inserts do, so no row queued in between is deleted unsent; while the array
	 * still holds a resend under way, no other one starts.
	 */
	private void SendFailHistoryData(){
		synchronized (Lock){
			if (FailHistoryJsonArray.length() > 0)
				return;
			SQLiteDatabase db = failHistoryhelper.getReadableDatabase();
			Cursor c  = db.rawQuery("select * from FAILHISTORYDATARecordTable", null);
			// The index restarts at 0 so the rows fill the emptied array from the start.
			send_fail_history_num =0;
			while (c.moveToNext()) {
				String  phone = c.getString(c.getColumnIndex("phone_number"));
				String temp = c.getString(c.getColumnIndex("temperature"));
				String humidity = c.getString(c.getColumnIndex("humidity"));
				String pm1 =	c.getString(c.getColumnIndex("pm_1_0"));
				String pm2_5 =	c.getString(c.getColumnIndex("pm_2_5"));
				String pm10 =	c.getString(c.getColumnIndex("pm_10"));
				String voc =  c.getString(c.getColumnIndex("voc"));
				String s_day =  c.getString(c.getColumnIndex("h_date"));
				String province = c.getString(c.getColumnIndex("province"));
				String city = c.getString(c.getColumnIndex("city"));
				String district = c.getString(c.getColumnIndex("district"));

				putFailHistoryJsonArray(phone,s_day,pm1,pm2_5,pm10,voc,humidity,temp,province, city, district);
			}
			c.close();
			db.close();

			if(send_fail_history_num > 0){
				SQLiteDatabase rdb =failHistoryhelper.getWritableDatabase();
				String sqlDelete = "delete from FAILHISTORYDATARecordTable";
				// Resetting sqlite_sequence makes row ids restart at 1 after the table is emptied.
				String sqlReset = "update sqlite_sequence SET seq = 0 where name = 'FAILHISTORYDATARecordTable'";
				rdb.execSQL(sqlDelete);
				rdb.execSQL(sqlReset);
				rdb.close();
				netConnect.SendHistoryPost(FailHistoryJsonArray,mSendFailHistoryHandler);
			}
		}
	}

	private boolean  compareTime(String netTime,String sqlTime){
		// An empty server time never triggers a download; an empty local time with a server time
		// always does, and sqlLastTime then keeps its initial value.
		if(netTime.equals(""))
			return false;
		if(sqlTime.equals(""))
			return true;
		if(netTime.length()>12){
			int year = Integer.parseInt(netTime.substring(0, 4));
			int month = Integer.parseInt(netTime.substring(5, 7));
			int day = Integer.parseInt(netTime.substring(8, 10));
			int hour = Integer.parseInt(netTime.substring(11, 13));
			// Both times are packed as year*1000000 + month*10000 + day*100 + hour. For example
			// month 3, day 5 and hour 9 add 30509, so a later time always gives a larger number.
			long netValue =1000000*year +10000*month +100*day+hour;

			int[] temp_i = new int[4];
			int j=0;
			// The local time uses the dash key (year-month-day-hour-), and its day also becomes
			// sqlLastTime, padded to yyyy-MM-dd.
			for (int i = 0; i < sqlTime.length(); i++) {
				if(sqlTime.charAt(i)=='-'){
					temp_i[j]=i;
					j++;
				}
			}
			year = Integer.parseInt(sqlTime.substring(0, temp_i[0]));
			month = Integer.parseInt(sqlTime.substring(temp_i[0]+1, temp_i[1]));
			day = Integer.parseInt(sqlTime.substring(temp_i[1]+1, temp_i[2]));
			hour = Integer.parseInt(sqlTime.substring(temp_i[2]+1, temp_i[3]));
			String m =month+"";
			if(month<10){
				 m="0"+month;
			}
			String d =day+"";
			if(day<10){
				 d="0"+day;
			}
			sqlLastTime  = year+"-"+m +"-"+d ;
			long sqlValue =1000000*year +10000*month +100*day+hour;

			// Only a strictly later server time returns true; an equal time returns false.
			if(netValue>sqlValue)
				return true;
		}
		return false;
	}

	 /**
	  * Turns "yyyy-MM-dd HH..." into the unpadded dash key; for example month 03, day 05 and hour
	  * 09 become year-3-5-9-. Input of 12 characters or fewer gives "".
	  */
	 private  String netTtosql(String netTime){
		 String sqlTime ="";
		 if(netTime.length()>12){
			 int year = Integer.parseInt(netTime.substring(0, 4));
			 int month = Integer.parseInt(netTime.substring(5, 7));
			 int day = Integer.parseInt(netTime.substring(8, 10));
			 int hour = Integer.parseInt(netTime.substring(11, 13));
			 sqlTime  = year+"-"+month +"-"+day +"-"+hour+"-";
		 }
		 return sqlTime;
	 }

	private  void getHistoryInfo(final String json){
		// Parsing and inserts run on a worker thread. Each server record is stored through the
		// service under its dash key, and the key of the last record processed is saved as the
		// local last time; an empty array saves "".
		new Thread() {
				public void run() {
					try {
						 JSONObject  objData = new JSONObject(json);

						 JSONArray jsonArray = objData.getJSONArray("data");
						String s_day ="";
						 for (int i = 0; i < jsonArray.length(); i++)
						 {
								String str= jsonArray.getString(i);

								JSONObject  pmInfo = new JSONObject(str);

								String   Spm1=pmInfo.getString("pm1");
								String   Shumidity=pmInfo.getString("humidity");
								String   update_time=pmInfo.getString("createTime");
								String   temperature=pmInfo.getString("temp");

								String   pm10=pmInfo.getString("pm10");
								String   voc=pmInfo.getString("voc");
								String   pm2_5=pmInfo.getString("pm2_5");

								if (mService != null) {
									s_day = netTtosql(update_time);
									mService.insertRecord(s_day,Spm1, pm2_5, pm10, voc, Shumidity, temperature);
								}
	 					 }
						if (mService != null) {
							mService.saveTimeLast(s_day);
						}
						// Clearing the flag on both success and a parse error lets the record and
						// map taps through.
						getNetHistoryData =false;
					} catch (JSONException e) {
						e.printStackTrace();
						getNetHistoryData =false;
					}
			}
		}.start();
	}




	private String  getCurrentTime(){
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		Date curDate  = new Date(System.currentTimeMillis());
		return formatter.format(curDate);
	}

	/**
	 * True while server history downloads; it gates the record and map taps, and getHistoryInfo or
	 * getHistoryHandler clears it.
	 */
	private volatile boolean getNetHistoryData =false;
	/**
	 * 获取历史数据
	 * @param date_begin
	 * @param date_end
	 */
	private void getHistoryDate(String date_begin,String date_end) {
		// The start date is sqlLastTime as set by compareTime, and the end date is the current
		// time from Utilities.
		String uri = "getHistoryPMIData?phone=" + PmiApp.phone_number+"&date_begin="+date_begin+"&date_end="+date_end;
		try {
			netConnect.getResultForHttpGet(uri, getHistoryHandler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	private Handler getHistoryHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

				case HttpStatus.SC_OK:
					String data_s = msg.obj.toString();
					JSONObject  jsonObject=null;
					String result ="";
					try {
						jsonObject = new JSONObject(data_s);
						result = jsonObject.getString("result");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					int len =data_s.length();

					// "ok" hands parsing to getHistoryInfo, which clears the flag when it
					// finishes. "error" shows a toast only when the body is longer than 26
					// characters, and any result other than "ok" clears the flag at once.
					if(result.equals("ok")){
						getHistoryInfo(data_s);
					}else if(result.equals("error") && len >26){
						Toast.makeText(PmiApp.cx, PmiApp.cx.getResources().getString(R.string.wi), Toast.LENGTH_LONG).show();
					}
					if(!result.equals("ok"))
						getNetHistoryData =false;
					break;

				// A network failure shows a toast and clears the flag so taps are no longer held.
				case FAIL_MSG:{
					Toast.makeText(PmiApp.cx, PmiApp.cx.getResources().getString(R.string.network_anomalies), Toast.LENGTH_LONG).show();
					getNetHistoryData =false;
				}

			}
		}
	};



	///-------------------以下是获取好友列表和头像-----------------------

	private Handler sendDefaulImageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};

	private void  getUserImage(){

		// The literal string "null" means the user has no avatar: the default image is uploaded
		// and the avatar counts as finished. Otherwise ADD_USER_IMAGE marks it finished later.
		if(!PmiApp.head_portrait.equals("null")){
			adduserimagefinish =false;
			try {
				netConnect.getUHPBitmap(PmiApp.head_portrait, getImageHandler);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			adduserimagefinish =true;
			sendDefaulImage();
		}
		// The friend list is always requested, and image completion is reset until its avatars
		// arrive.
		PmiApp.getImageFinish =false;
		getFriendListInfo();

	}

	private Handler getImageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

				case HttpStatus.SC_OK:
					String data_s = msg.obj.toString();
					JSONObject  jsonObject=null;
					String result ="";
					try {
						jsonObject = new JSONObject(data_s);
						result = jsonObject.getString("result");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					// Only the friend list reply is parsed as JSON with result and data.
					if(result.equals("ok")){
						getFriendList(data_s);
					}
					break;

				case FAIL_MSG:
					Toast.makeText(PmiApp.cx, PmiApp.cx.getResources().getString(R.string.network_anomalies), Toast.LENGTH_LONG).show();
					break;

				case ADD_FRIEND:
					// Each friend avatar reply counts one. When the count equals the number of
					// requests, PmiApp.getImageFinish is set.
					get_bmp_num++;
					if(get_bmp_num==bmp_num){
						PmiApp.getImageFinish =true;

					}
					break;

				case ADD_USER_IMAGE:
					adduserimagefinish =true;
					break;

			}
		}

	};

	private void getFriendListInfo() {
		String getFriendListUri = "getFriendsList?phone=" + PmiApp.phone_number;
		try {
			netConnect.getResultForHttpGet2(getFriendListUri, getImageHandler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Replaces PmiApp.mFriendList. Nicknames arrive URL-encoded as UTF-8 and are kept so (the
	 * friend list and friend screens decode them). An empty list marks
	 * images finished at once, because no ADD_FRIEND messages will follow.
	 */
	private void  getFriendList(String data_s) {

		try {
			PmiApp.mFriendList.clear();

			JSONObject objData = new JSONObject(data_s);
			JSONArray jsonArray = objData.getJSONArray("data");
			int i = 0;
			for (i = 0; i < jsonArray.length(); i++) {
				String str = jsonArray.getString(i);
				JSONObject userInfo = new JSONObject(str);
				friendInfo friendI = new friendInfo();
				friendI.phone = userInfo.getString("phone");
				friendI.head_portrait = userInfo.getString("head_portrait");
				friendI.nickname = userInfo.getString("nickname");
				friendI.head_portrait_bitmap = null;
				PmiApp.mFriendList.add(friendI);
			}
			if (i > 0) {
				getFriendImage();
			} else {
				PmiApp.getImageFinish = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}




	private void getFriendImage() {

		Iterator<friendInfo> it = PmiApp.mFriendList.iterator();
		while (it.hasNext()) {
			friendInfo friendI = it.next();
			// Only friends whose avatar is not the string "null" are requested and counted in
			// bmp_num.
			if (!friendI.head_portrait.equals("null")) {
				bmp_num++;
				try {
					netConnect.getfriendInfoBitmap(friendI, getImageHandler);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
    
   
	////  截屏
    private void ScreenShot(View v) {
        PmiApp.ScreenShotImage =PmiApp.sDir + "pmi.jpeg";
    	
    // The whole window is captured through the root view's drawing cache. Any earlier file is
    // deleted, and the bitmap is written as PNG on a worker thread. g_ScreenShotImage is set only
    // when compress reports success.
    View view = v.getRootView();
    view.setDrawingCacheEnabled(true);
	view.buildDrawingCache();
	final Bitmap bitmap =view.getDrawingCache();
    if (bitmap != null) {
        final String photoUrl = PmiApp.ScreenShotImage;
        final File file = new File(photoUrl);
        if (file.exists()) {
            file.delete();
        }
        
        new Thread(){
        	public void run(){
        		try {
        			
        			FileOutputStream out = new FileOutputStream(file);
        			boolean bitMapOk  = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        			out.close();
        			if(bitMapOk)
        			{
        				PmiApp.g_ScreenShotImage =true;
        			}
        			
        		} catch (IOException e) { 
        			e.printStackTrace();
        		}
        		
        		
        	}
        }.start();
        
				
    }
    
   }

	/**
	 * Keeps the pull-to-refresh indicator open until a frame arrives or about a second passes.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {

		@Override
		protected String[] doInBackground(Void... params) {
			try {
				// Polls every 100 ms while gettingRefreshData is set, at most 10 times, so the
				// wait lasts about a second at most; the counter is reset for the next pull.
				while(PmiApp.gettingRefreshData && gettingRefreshDataNum<10){
					Thread.sleep(100);
					gettingRefreshDataNum++;
				}
				gettingRefreshDataNum=0;
			} catch (InterruptedException e) {}
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			// onPostExecute runs on the main thread, where closing the indicator is done.
			mPullRefreshScrollView.onRefreshComplete();
			
			super.onPostExecute(result);
		}
	}

	LocationClient mLocClient;
	public MyLocationListenner myListener = new MyLocationListenner();

	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// Latitude and longitude are stored for every fix. Province, city and district are
			// updated only when the fix carries an address string; an empty city hides the
			// location icon and blanks the district.
			if (location == null)
				return;
			//Receive Location
				PmiApp.latitude =location.getLatitude();
				PmiApp.longitude =location.getLongitude();
			if (location.getAddrStr() != null) {

				PmiApp.province =location.getProvince();
				PmiApp.city =location.getCity(); 
				PmiApp.district =location.getDistrict();
				city.setText(PmiApp.city);
				district.setText(PmiApp.district);
				if(PmiApp.city.equals("")){
					addr_tu.setVisibility(View.INVISIBLE);
					district.setText("");
				}else{
					addr_tu.setVisibility(View.VISIBLE);
				}
			}
		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

}
