/*
 * Offers an app update by showing the current version (PmiApp.version) next to the new one passed
 * in the Intent. On OK it downloads the APK named by the "f_name" extra through
 * netConnect.getfile, which reports back to mFVHandler. A success message dismisses the progress
 * dialog and calls installApk. installApk hands the file to the system installer only if its
 * signing certificates match this app's own, and otherwise deletes it. The progress dialog is a
 * static field shared by the download start, the handler and onDestroy.
 */
package com.synovo.pmi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.synovo.net.netConnect;
import com.synovo.pmi.v.R;
import com.synovo.ui.chart.ProgersssDialog;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

public class FVDialog extends Activity {

    /**
     * These are the message codes mFVHandler expects from netConnect: DOWNLOAD_HEX for a finished
     * download and FAIL_MSG for a failure. They must match the values netConnect sends.
     */
    private static final int DOWNLOAD_HEX = 0x5b;
    private static final int FAIL_MSG = 99;
    /**
     * Static, so it outlives this activity instance. It is created once per download and cleared
     * when the download succeeds or fails, or when this activity is destroyed.
     */
    private static ProgersssDialog readVPD = null;
    private Context mContext;
    private Button fv_cancel;
    private Button fv_ok;
    private TextView fv_v;
    private TextView fv_new_v;
    private String new_v = "";
    /**
     * Name of the APK file, used both to download it and to find it locally in PmiApp.sDir.
     */
    private String f_name = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_fv_update);
        PmiApp.getInstance().addActivity(this);

        Intent intent = getIntent();
        new_v = intent.getStringExtra("new_v");
        f_name = intent.getStringExtra("f_name");
        // A missing extra becomes "", so the check on OK shows a toast instead of throwing.
        if (f_name == null) f_name = "";

        fv_v = this.findViewById(R.id.fv_v);
        fv_new_v = this.findViewById(R.id.fv_new_v);
        fv_cancel = this.findViewById(R.id.fv_cancel);
        fv_ok = this.findViewById(R.id.fv_ok);
        mContext = this;
        fv_new_v.setText(new_v);
        fv_v.setText(PmiApp.version);
        fv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        fv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(f_name.equals("")){
                    Toast.makeText(PmiApp.cx, PmiApp.cx.getResources().getString(R.string.ngsf), Toast.LENGTH_LONG).show();
                }else {
                    downlaodh(f_name);
                }
            }
        });
    }

    private void downlaodh(String apk_name) {
        // A progress dialog is created only if none exists, so repeated OK taps reuse the same
        // one.
        if(readVPD == null)
        {
            readVPD=new ProgersssDialog(FVDialog.this, "正从服务器下载apk...");
        }
        // PmiApp.sDir is joined to the name directly. It must end with a path separator, or this
        // path will not match the File(sDir, f_name) that installApk opens.
        String newFilename = PmiApp.sDir+apk_name;
        netConnect.getfile(newFilename,apk_name,mFVHandler);//连接服务器更新
    }

    /**
     * Returns without any message if the downloaded file is missing.
     */
    private void installApk() {
        File apkfile = new File(PmiApp.sDir,f_name);
        if (!apkfile.exists()){
            return;
        }
        if (!hasSameSigner(apkfile)){
            // An APK signed by different certificates is deleted and never offered for install.
            apkfile.delete();
            return;
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){//判读版本是否在7.0以上
            Uri apkUri = FileProvider.getUriForFile(PmiApp.getContext(), "com.synovo.pmi.v.fileprovider", apkfile);//在AndroidManifest中的android:authorities值
            i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.setDataAndType(apkUri, "application/vnd.android.package-archive");
        }else {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
        }
        mContext.startActivity(i);
        // The app exits right after the installer is started.
        PmiApp.getInstance().exit();
    }

    /**
     * Returns false if the archive cannot be parsed, if either side has no signatures, or if this
     * package is not found. Signatures are compared as sets, so order does not matter: {A,B}
     * equals {B,A}, but {A} does not equal {A,B}.
     */
    private boolean hasSameSigner(File apkfile) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkfile.getPath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (own.signatures == null || own.signatures.length == 0) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(own.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    /**
     * The handler is created with the activity, so its messages run on the main thread, where
     * dialogs and toasts can be touched.
     */
    private Handler mFVHandler=new Handler(){

        //处理子线程给我们发送的消息。
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWNLOAD_HEX:
                    if (readVPD != null) {
                        readVPD.dismiss();
                        readVPD = null;
                    }
                    // The progress dialog is dismissed before the install, since installApk may
                    // end by exiting the app.
                    installApk();
                    break;
                case FAIL_MSG:
                    Toast.makeText(PmiApp.cx,PmiApp.cx.getResources().getString(R.string.network_anomalies),Toast.LENGTH_LONG).show();
                    if (readVPD != null) {
                        readVPD.dismiss();
                        readVPD = null;
                    }
                    break;
                default:
            }
        };
    };
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropping queued messages keeps a download that finishes late from calling installApk on
        // a destroyed activity.
        mFVHandler.removeCallbacksAndMessages(null);//清除handler数据
        if (readVPD != null) {
            readVPD.dismiss();
            readVPD = null;
        }
    }
}
