/*
 * Shows one friend's latest air readings (PM1.0, PM2.5, PM10, VOC), with location and time. It is
 * opened with "friend_phone" and a URL-encoded "friend_nickname" in the Intent. onCreate shows the
 * decoded nickname, then sends an HTTP GET for getPersonPMI through netConnect, which reports back
 * to mHandler. On an "ok" reply the "data" string is passed to getFriendInfo, which fills the text
 * views.
 */
package com.synovo.pmi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.synovo.net.netConnect;
import com.synovo.pmi.v.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendInfoActivity extends Activity {
    /**
     * netConnect reports a network failure with this code; a successful reply arrives with what =
     * HTTP 200.
     */
    private static final int FAIL_MSG = 99;
    private TextView friendinfo_name;
    private TextView friendinfo_address;
    private TextView friendinfo_pm1_0;
    private TextView friendinfo_pm2_5;
    private TextView friendinfo_pm10;
    private TextView friendinfo_voc;
    private TextView friendinfo_createTime;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_friend_info);
        PmiApp.getInstance().addActivity(this);

        friendinfo_createTime = findViewById(R.id.friend_info_createTime);
        friendinfo_name = findViewById(R.id.friend_info_name);
        friendinfo_address = findViewById(R.id.friend_info_address);
        friendinfo_pm1_0 = findViewById(R.id.friend_info_pm1_0);
        friendinfo_pm2_5 = findViewById(R.id.friend_info_pm2_5);
        friendinfo_pm10 = findViewById(R.id.friend_info_pm10);
        friendinfo_voc = findViewById(R.id.friend_info_voc);
        Intent intent = getIntent();
        String s_phone = intent.getStringExtra("friend_phone");
        String s_nickname = intent.getStringExtra("friend_nickname");
        String nn = "";
        try {
            // URLDecoder turns '+' into a space and decodes %XX sequences as UTF-8. If decoding
            // throws, nn stays "" and the name shows empty.
            nn = URLDecoder.decode(s_nickname,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        friendinfo_name.setText(nn);
        // No request is sent for an empty phone, so only the name is filled in.
        if (!s_phone.equals("")){
            // The phone number goes into the query as is, without URL encoding.
            String uri = "getPersonPMI?phone="+s_phone;
            try {
                netConnect.getResultForHttpGet(uri,mHandler);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    private Handler mHandler =new Handler(){

        //处理子线程给我们发送的消息。
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HttpStatus.SC_OK:
                    String json = msg.obj.toString();
                    JSONObject jsonObject = null;
                    // result starts as "", so a reply that is not valid JSON matches neither
                    // branch below and shows nothing.
                    String result = "";
                    try {
                        jsonObject=new JSONObject(json);
                        result=jsonObject.getString("result");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The length of the raw reply text decides below whether an error reply shows
                    // a toast.
                    int len = json.length();
                    if(result.equals("ok")){//正确信息
                        try {
                            String data = jsonObject.getString("data");
                            // On a JSON null, org.json's getString returns the text "null", so
                            // this catches "data": null as well as the literal string.
                            if(data.equals("null")){
                                Toast toast = Toast.makeText(PmiApp.cx,PmiApp.cx.getResources().getString(R.string.fhnd),Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER,0,0);
                                toast.show();
                            }else {
                                getFriendInfo(data);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }else if(result.equals("error")&&(len>26)){
                        Toast.makeText(PmiApp.cx,PmiApp.cx.getResources().getString(R.string.wi),Toast.LENGTH_LONG).show();
                    }
                    break;
                case FAIL_MSG:
                    Toast.makeText(PmiApp.cx,PmiApp.cx.getResources().getString(R.string.network_anomalies),Toast.LENGTH_LONG).show();
                    break;
                default:
            }
        };
    };
    /**
     * Every field is read before any view is set, so a missing key throws at once and no view
     * changes. The address joins province, city and district with no separator between them.
     */
    private void getFriendInfo(String data) {
        try {
            JSONObject fi = new JSONObject(data);
            String address = fi.getString("province")+fi.getString("city")+fi.getString("district");
            String createTime = fi.getString("createTime");
            String pm1_0 = fi.getString("pm1");
            String pm2_5 = fi.getString("pm2_5");
            String pm10 = fi.getString("pm10");
            String voc = fi.getString("voc");
            friendinfo_createTime.setText(createTime);
            friendinfo_address.setText(address);
            friendinfo_pm1_0.setText(pm1_0);
            friendinfo_pm2_5.setText(pm2_5);
            friendinfo_pm10.setText(pm10);
            friendinfo_voc.setText(voc);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing queued messages keeps a reply that arrives late from updating views of a
        // destroyed activity.
        mHandler.removeCallbacksAndMessages(null);//清除handler数据
    }

}
