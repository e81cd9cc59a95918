/*
 * Runs the setup screen, which checks that this app has notification listener access and opens the
 * system settings on first creation if it doesn't. It starts NotificationListener and saves the
 * three text fields and an "isWorked" flag in the "ServiceStatus" preferences when the switch is
 * turned on. NotificationListener and QSService read the same preferences. Three check panels are
 * hidden after delays as status broadcasts arrive from the listener. Once none of them is VISIBLE,
 * ChangeInfo shows a welcome text and icon and hides the text 5 s later.
 */
package zaki.specialfocusassistant;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

public class MainActivity extends AppCompatActivity {

    /**
     * Shared "ServiceStatus" preferences holding the keys QQID, QQNUM, WCID and isWorked, which
     * the listener and tile services also read.
     */
    private SharedPreferences mSharedPreferences;
    private Switch SW;
    private SharedPreferences.Editor mEditor;
    private EditText QQID;
    private EditText QQNUM;
    private EditText WCID;
    private LinearLayout serviceCheckView;
    private LinearLayout permissionCheckView;
    private LinearLayout connectionCheckView;
    /**
     * Registered in onCreate and unregistered in onDestroy, so status broadcasts only update the
     * panels while this activity exists.
     */
    private broadcastreceiver mbroadcastreceiver;
    private ImageView imageView;
    private TextView infoText;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        //保存信息，读取
        mSharedPreferences = getSharedPreferences("ServiceStatus", Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();

        //所有控件
        SW = findViewById(R.id.StartService);
        QQID = findViewById(R.id.QQID);
        QQNUM = findViewById(R.id.QQNUM);
        WCID = findViewById(R.id.WCID);
        serviceCheckView = findViewById(R.id.serviceCheck);
        permissionCheckView = findViewById(R.id.permissionCheck);
        connectionCheckView = findViewById(R.id.connectionCheck);
        infoText = findViewById(R.id.infoText);
        imageView = findViewById(R.id.iconImage);


        // Passing true opens the notification access settings when access is missing. onResume
        // passes false so that returning from those settings does not reopen them.
        ServiceStar(true);

        // Runs before the switch listener is attached, so restoring the checked state here cannot
        // trigger a write back to the preferences.
        UpdateUi();
        SW.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Turning on locks the fields and saves their text. Turning off only unlocks them
                // and leaves the saved values in place.
                if (b == true){
                    QQID.setEnabled(false);
                    QQNUM.setEnabled(false);
                    WCID.setEnabled(false);
                    //修改服务状态
                    mEditor.putString("QQID",QQID.getText().toString());
                    mEditor.putString("QQNUM",QQNUM.getText().toString());
                    mEditor.putString("WCID",WCID.getText().toString());

                }else {
                    QQID.setEnabled(true);
                    QQNUM.setEnabled(true);
                    WCID.setEnabled(true);
                }
                // Both branches share this one apply, so the flag and the field texts are
                // committed together.
                mEditor.putBoolean("isWorked",b);
                mEditor.apply();

            }
        });

        IntentFilter filter = new IntentFilter("zaki.specialfocusassistant.noti");
        filter.setPriority(Integer.MAX_VALUE);
        mbroadcastreceiver =new broadcastreceiver();
        // NotificationListener sends intents with this action and a "KEY" extra, each delivered 3
        // s after it is requested.
        registerReceiver(mbroadcastreceiver,filter);


    }

    @Override
    protected void onResume() {
        super.onResume();
        ServiceStar(false);
        // If the tile changed isWorked while the activity was away, setChecked fires the switch
        // listener, which stores the flag again and, when turning on, saves the current field
        // text.
        UpdateUi();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mbroadcastreceiver);
    }

    //检测服务是否开启
    public void ServiceStar(boolean check){

        //如果还没有开启通知使用权
        if (!isEnabled()) {
            if (check == true) {
                Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                startActivity(intent);
            }

        }else {
            // The permission panel disappears after 1 s, and ChangeInfo runs 600 ms after that.
            RemoveView(permissionCheckView,View.GONE);


            // The hide above is still pending, so on a first pass this call finds the permission
            // panel visible and does nothing. The delayed call at 1.6 s is the one that can
            // complete initialisation.
            ChangeInfo();

            //启动服务
            Intent intent = new Intent(this,NotificationListener.class);
            // Each start makes NotificationListener rebind and re-announce its status, which
            // drives the remaining panels.
            startService(intent);

        }
    }


    //判断是否开启通知权限
    private boolean isEnabled() {
        String pkgName = getPackageName();
        final String flat = Settings.Secure.getString(getContentResolver(),
                "enabled_notification_listeners");
        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");
            for (int i = 0; i < names.length; i++) {
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * Absent keys come back as "NULL", and in that case the field is left as it is.
     */
    private void UpdateUi(){
        SW.setChecked(mSharedPreferences.getBoolean("isWorked",false));
        String StringQQID = mSharedPreferences.getString("QQID","NULL");
        String StringQQNUM = mSharedPreferences.getString("QQNUM","NULL");
        String StringWCID =mSharedPreferences.getString("WCID","NULL");

        if (!StringQQID.equals("NULL")){
            QQID.setText(StringQQID);
        }
        if (!StringQQNUM.equals("NULL")){
            QQNUM.setText(StringQQNUM);
        }
        if (!StringWCID.equals("NULL")){
            WCID.setText(StringWCID);
        }
        // Fields are only locked here. Unlocking happens only through the switch listener.
        if (mSharedPreferences.getBoolean("isWorked",false)){
            QQID.setEnabled(false);
            QQNUM.setEnabled(false);
            WCID.setEnabled(false);
        }
    }

    public void ChangeInfo(){
        // GONE and INVISIBLE both count as hidden. Each passing call posts another 5 s hide of the
        // text.
        if (connectionCheckView.getVisibility()!=View.VISIBLE && serviceCheckView.getVisibility() !=View.VISIBLE && permissionCheckView.getVisibility() !=View.VISIBLE){

            infoText.setText("初始化完成，欢迎使用");
            imageView.setVisibility(View.VISIBLE);
            // Created on the calling thread's looper. Every caller here runs on the main thread,
            // so the hide runs there too.
            Handler handler2 =new Handler();

            Runnable runnable2 =new Runnable() {
                @Override
                public void run() {
                    infoText.setVisibility(View.GONE);
                }
            };
            handler2.postDelayed(runnable2,5000);
        }
    }

    /**
     * Sets the view's visibility after 1000 ms, then calls ChangeInfo 600 ms later, so the
     * completion check happens 1.6 s after the request.
     */
    public void RemoveView(final View view, final int type){
        //实例化一个Handler
        Handler handler =new Handler();

        //创建一个Runnable线程
        Runnable runnable =new Runnable() {
            @Override
            public void run() {
                view.setVisibility(type);

                Handler handler2 =new Handler();

                Runnable runnable2 =new Runnable() {
                    @Override
                    public void run() {
                        ChangeInfo();
                    }
                };
                handler2.postDelayed(runnable2,600);


            }
        };
        //使用postDelayed（）实现延时
        handler.postDelayed(runnable,1000);
    }

    /**
     * "serviceStart" removes the service panel and "connected" hides the connection panel. Any
     * other key, such as "disconnected", changes nothing. Repeated keys just schedule the same
     * hide again.
     */
    public class broadcastreceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getStringExtra("KEY")){
                case "serviceStart":
                    RemoveView(serviceCheckView,View.GONE);
                    break;
                case "connected":
                    // INVISIBLE keeps the panel's layout space, unlike the GONE used for the other
                    // panels.
                    RemoveView(connectionCheckView,View.INVISIBLE);

                    break;
                default:
                    break;
            }
            // Runs immediately, before the delayed hide above, so it only succeeds if every panel
            // was already hidden.
            ChangeInfo();
        }
    }

}
