/*
 * Runs the login screen. It fills the phone and password fields from stored preferences and logs
 * in automatically at start when the stored remember flag is "1". denglu checks the input and the
 * network, shows a progress dialog and posts the credentials through netConnect, which answers on
 * mHandler. On an "ok" reply, mHandler copies the user details into PmiApp, saves the phone,
 * password and flag, and opens MainActivity. If the app version is known, it also asks for the
 * server version, whose answer arrives on mFVHandler. The static login_click flag blocks the
 * buttons while a request is pending.
 */
package com.synovo.pmi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.synovo.database.idtDatabaseHelper;
import com.synovo.net.netConnect;
import com.synovo.pmi.v.R;
import com.synovo.ui.chart.ProgersssDialog;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

	private Button login;
	private Button login_reset_pw;
	private Button login_register;
	private EditText phone;
	private EditText password;

	private CheckBox rememberpw;

	private Context mContext;

	private static final int FAIL_MSG = 99;

	/**
	 * Remember-password state, static so it outlives this instance; onCreate sets it from the
	 * stored flag and uses it to decide on auto-login.
	 */
	private static boolean pw_checked = false;

	/**
	 * Progress dialog for a pending login; denglu creates it lazily, and each branch of mHandler
	 * and onDestroy dismiss and null it, so a later attempt builds a fresh one.
	 */
	private static ProgersssDialog downloaddig = null;

	/**
	 * Phone number last loaded or saved; savephone compares against it to notice a change of user.
	 */
	private static String oldphone = "";
	/**
	 * True from just before a request is sent until its reply is handled; while true, all three
	 * buttons ignore taps.
	 */
	private static boolean login_click = false;

	private idtDatabaseHelper recordhelper = new idtDatabaseHelper(this,
			"HRecordDatabase", null, 1);

	@Override
	public void onBackPressed() {
		// Backing out of login ends the app: exit finishes the registered activities and stops the
		// process.
		this.finish();
		PmiApp.getInstance().exit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		PmiApp.getInstance().addActivity(LoginActivity.this);
		login = findViewById(R.id.login);
		login_reset_pw = findViewById(R.id.login_reset_pw);
		login_register = findViewById(R.id.login_register);
		phone = findViewById(R.id.phone);
		password = findViewById(R.id.password);
		rememberpw = findViewById(R.id.rememberpw);

		phone.setText(getphone());
		password.setText(getpw());

		// getAutomatic yields "1" only after a successful login saved with the box ticked, and ""
		// otherwise, including on first run.
		if (getAutomatic().equals("1")) {
			rememberpw.setChecked(true);
			pw_checked = true;
		} else {
			rememberpw.setChecked(false);
			pw_checked = false;
		}

		rememberpw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Changes made while the password field is empty are ignored, so pw_checked keeps
				// its earlier value.
				if (!password.getText().toString().equals("")) {
					if (isChecked) {
						pw_checked = true;
					} else {
						pw_checked = false;
					}
				}
			}
		});

		mContext = this;
		if (getResources().getConfiguration().locale.getLanguage().equals("zh")) {
			PmiApp.language_zh = true;
		} else {
			PmiApp.language_zh = false;
		}

		HandlerThread ht = new HandlerThread("handler thread");
		ht.start();
		Handler handler = new Handler(ht.getLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {

			}
		});
		ht.quitSafely();

		login.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (login_click == false) {
					denglu();
				}
			}
		});

		login_reset_pw.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (login_click == false) {
					Intent intent = new Intent(LoginActivity.this,
							ResetPasswordActivity.class);
					startActivity(intent);
				}
			}
		});

		login_register.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (login_click == false) {
					Intent intent = new Intent(LoginActivity.this,
							RegisteredActivity.class);
					startActivity(intent);
				}
			}
		});

		// Picks the working folder: pmi under external storage when it is mounted, else pmi under
		// the app's private files directory; it is created if missing and stored in PmiApp.sDir.
		if (sdcard_exist()) {
			PmiApp.sDir = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/pmi/";
			File destDir = new File(PmiApp.sDir);
			if (!destDir.exists()) {
				destDir.mkdirs();
			}
		} else {
			String packagepath = getApplicationContext().getFilesDir()
					.getAbsolutePath();
			PmiApp.sDir = packagepath + "/pmi/";
			File destDir = new File(PmiApp.sDir);
			if (!destDir.exists()) {
				destDir.mkdirs();
			}
		}

		// Auto-login runs last, after the listeners and sDir are set up; if either field is empty,
		// denglu only shows a toast.
		if (pw_checked) {
			denglu();
		}
	}

	/**
	 * Receives the login reply: FAIL_MSG for a failed request, or HttpStatus.SC_OK with the
	 * response text in msg.obj. Both dismiss the dialog and clear login_click so the buttons work
	 * again.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FAIL_MSG:
				Toast.makeText(
						PmiApp.cx,
						PmiApp.cx.getResources().getString(
								R.string.network_anomalies), Toast.LENGTH_LONG)
						.show();
				if (downloaddig != null) {
					downloaddig.dismiss();
					downloaddig = null;
				}
				login_click = false;
				break;
			case HttpStatus.SC_OK: {
				JSONObject jsonObject = null;
				// If the text is not JSON or lacks result, result stays "" and the reply takes the
				// failure branch below.
				String json = msg.obj.toString();
				String result = "";
				try {
					jsonObject = new JSONObject(json);
					result = jsonObject.getString("result");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				int len = json.length();
				if (result.equals("ok")) {
					PmiApp.phone_number = phone.getText().toString();
					getUserInfo(json);

					if (downloaddig != null) {
						downloaddig.dismiss();
						downloaddig = null;
					}
					login_click = false;
					// PmiApp.version stays empty when the package version could not be read, and
					// the server check is then skipped.
					if (!PmiApp.version.equals("")) {
						FV();
					}
					savephone(PmiApp.phone_number);
					// the box as it is now: its listener skips changes made while the password is empty
					pw_checked = rememberpw.isChecked();
					// the password is kept only for remember-password auto-login
					savepw(pw_checked ? password.getText().toString() : "");
					if (pw_checked) {
						saveAutomatic("1");
					} else {
						saveAutomatic("");
					}
					Intent intent = new Intent(LoginActivity.this,
							MainActivity.class);
					startActivity(intent);
				} else {
					// any other answer, an unreadable one too, ends the attempt like an error
					if (result.equals("error") && len > 26) {
						Toast.makeText(PmiApp.cx, PmiApp.cx.getResources().getString(R.string.wi),
								Toast.LENGTH_LONG).show();
					}
					if (downloaddig != null) {
						downloaddig.dismiss();
						downloaddig = null;
					}
					login_click = false;
				}
			}
				break;
			}
		};
	};

	/**
	 * Checks run in order: both fields filled, phone at least 6 characters, a connected network.
	 * For example, phone "12345" stops at the length check with a toast and sends nothing.
	 */
	private void denglu() {
		String s_phone = phone.getText().toString();
		String pw = password.getText().toString();
		if (s_phone.equals("") || pw.equals("")) {
			Toast.makeText(
					LoginActivity.this,
					PmiApp.cx.getResources().getString(
							R.string.nopne),
					Toast.LENGTH_LONG).show();
		} else {
			if (s_phone.length() < 6) {
				Toast.makeText(
						LoginActivity.this,
						PmiApp.cx.getResources().getString(
								R.string.mltd),
						Toast.LENGTH_LONG).show();
			} else {
				// Set before the network check so taps are blocked at once, and reset right away
				// when no network is found.
				login_click = true;
				if (!isNetworkAvailable(mContext)) {
					Toast.makeText(
							LoginActivity.this,
							PmiApp.cx
									.getResources()
									.getString(R.string.ncns),
							Toast.LENGTH_LONG).show();
					login_click = false;
				} else {
					if (downloaddig == null) {
						downloaddig = new ProgersssDialog(LoginActivity.this, "\u6b63\u5728\u767b\u5f55...");
					}
					// Builds a form body phone=...&password=..., with each value passed through
					// netConnect.getUTF8XMLString.
					String params = "phone=" + netConnect.getUTF8XMLString(s_phone) + "&password="
							+ netConnect.getUTF8XMLString(pw);
					try {
						netConnect.getResultForHttpPost("login", params, mHandler);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * True only in the MEDIA_MOUNTED state; a read-only or removed card counts as absent.
	 */
	private boolean sdcard_exist() {
		return (Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED));
	}

	/**
	 * The three settings live in separate private preference files: PmiPW, PmiAutomatic and
	 * PmiPhone. commit writes before returning.
	 */
	private void savepw(String pw) {
		SharedPreferences sharedPreferences = getSharedPreferences("PmiPW",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("pw", pw);
		editor.commit();
	}

	private String getpw() {
		SharedPreferences sharedPreferences = getSharedPreferences("PmiPW",
				Context.MODE_PRIVATE);
		return sharedPreferences.getString("pw", "");
	}

	private void saveAutomatic(String is_check) {
		SharedPreferences sharedPreferences = getSharedPreferences(
				"PmiAutomatic", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("isCheck", is_check);
		editor.commit();
	}

	private String getAutomatic() {
		SharedPreferences sharedPreferences = getSharedPreferences(
				"PmiAutomatic", Context.MODE_PRIVATE);
		return sharedPreferences.getString("isCheck", "");
	}

	/**
	 * When the number differs from oldphone, all rows of HRecordTable are deleted and
	 * PmiApp.deletSTime is raised. For example, loading "123456" and then logging in as "654321"
	 * clears the table; a second login as "654321" does not.
	 */
	private void savephone(String phone) {
		SharedPreferences sharedPreferences = getSharedPreferences("PmiPhone",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("phone", phone);
		editor.commit();
		if (!oldphone.equals(phone)) {
			deletTable();
			PmiApp.deletSTime = true;
			oldphone = phone;
		}
	}

	/**
	 * Returns "" when nothing is stored, and makes that value the baseline that savephone compares
	 * against.
	 */
	private String getphone() {
		SharedPreferences sharedPreferences = getSharedPreferences("PmiPhone",
				Context.MODE_PRIVATE);
		String phone = sharedPreferences.getString("phone", "");
		oldphone = phone;
		return phone;
	}

	/**
	 * 检测网络是否连接
	 */
	private boolean isNetworkAvailable(Context context) {
		// Returns true at the first network reported CONNECTED; it returns false when the service
		// or the list is missing or none is connected.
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
	 * The data field holds a JSON object as a string. head_portrait, createTime and nickname are
	 * read in that order, and a missing field stops reading there, leaving the earlier ones set.
	 */
	private void getUserInfo(String json) {
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(json);
			String data = jsonObject.getString("data");
			JSONObject fi = null;
			try {
				fi = new JSONObject(data);
				PmiApp.head_portrait = fi.getString("head_portrait");
				PmiApp.createTimeLast = fi.getString("createTime");
				try {
					// The nickname is URL-decoded, so "a%20b" becomes "a b".
					PmiApp.nickname = URLDecoder.decode(fi.getString("nickname"), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Empties HRecordTable, then resets its sqlite_sequence entry so new AUTOINCREMENT ids start
	 * again from 1.
	 */
	private void deletTable() {
		SQLiteDatabase db = recordhelper.getWritableDatabase();
		String sql = "delete from HRecordTable";
		String sql1 = "update sqlite_sequence SET seq = 0 where name = 'HRecordTable'";
		db.execSQL(sql);
		db.execSQL(sql1);
		db.close();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending replies are dropped so no handler touches this destroyed screen; the static flag
		// and dialog are reset because they outlive the instance.
		mHandler.removeCallbacksAndMessages(null);
		mFVHandler.removeCallbacksAndMessages(null);
		login_click = false;
		if (downloaddig != null) {
			downloaddig.dismiss();
			downloaddig = null;
		}
	}

	/**
	 * With result "ok", a server version that differs from PmiApp.version shows a centred toast.
	 * If data has no version, new_v stays ""; because FV runs only with a non-empty
	 * PmiApp.version, the toast then still shows.
	 */
	private Handler mFVHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HttpStatus.SC_OK: {
				String json = msg.obj.toString();
				JSONObject jsonObject = null;
				String result = "";
				try {
					jsonObject = new JSONObject(json);
					result = jsonObject.getString("result");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String new_v = "";
				if (result.equals("ok")) {
					try {
						String data = jsonObject.getString("data");
						JSONObject version = new JSONObject(data);
						new_v = version.getString("version");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (!new_v.equals(PmiApp.version)) {
						Toast ftoast = Toast.makeText(
								PmiApp.cx,
								PmiApp.cx.getResources().getString(
										R.string.new_fv_prompt),
								Toast.LENGTH_LONG);
						ftoast.setGravity(Gravity.CENTER, 0, 0);
						ftoast.show();
					}
				}
			}
				break;
			}
		};
	};

	/**
	 * Requests the server version; the reply goes to mFVHandler.
	 */
	private void FV() {
		String uri = "getVersion?dataType=1";
		try {
			netConnect.getResultForHttpGet(uri, mFVHandler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
