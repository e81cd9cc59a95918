/*
 * Acts as the notification listener. While "isWorked" is true, it compares each posted
 * notification's title and package with the stored names. A match in one package opens a chat link
 * built from the stored number, and a match in the other launches the posting app. Lifecycle
 * status is reported to MainActivity by delayed broadcasts whose "KEY" is "serviceStart",
 * "connected" or "disconnected". connectedFlag carries the binding state from the connect and
 * disconnect callbacks to onStartCommand, which re-reports it.
 */
package zaki.specialfocusassistant;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class NotificationListener extends NotificationListenerService {


    private SharedPreferences mSP;
    /**
     * Set to false on create and on disconnect, and to true on connect. onStartCommand uses it to
     * choose which status to broadcast.
     */
    private boolean connectedFlag;


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mSP = getSharedPreferences("ServiceStatus", Context.MODE_PRIVATE);

        // Runs on every start command, so each startService from MainActivity forces a rebind
        // attempt.
        toggleNotificationListenerService(NotificationListener.this);
        broadcast("serviceStart");
        //服务启动后判断通知权限的状态，要稍微延迟一点时间
        if (connectedFlag == true){
            broadcast("connected");
        }else {
            //如果还没有开启通知使用权
            broadcast("disconnected");
        }

        //debug
        Log.i("----------------","onStartCommand");

        return START_STICKY;
    }

    @Override
    public void onCreate() {
        connectedFlag = false;

        mSP = getSharedPreferences("ServiceStatus", Context.MODE_PRIVATE);

        // onStartCommand also sends "serviceStart", so the activity can receive it twice. The
        // receiver tolerates repeats.
        broadcast("serviceStart");

        //debug
        Log.i("----------------","onCreate");
    }

    @Override
    public void onDestroy() {
        Toast.makeText(this, "监听器失效", Toast.LENGTH_SHORT).show();

        // Asks to be started again when destroyed.
        Intent localIntent = new Intent();
        localIntent.setClass(this, NotificationListener.class);
        startService(localIntent);

    }

    @Override
    public void onListenerConnected() {
        broadcast("connected");
        connectedFlag = true;
    }

    @Override
    public void onListenerDisconnected() {
        broadcast("disconnected");

        Toast.makeText(this, "监听器失效", Toast.LENGTH_SHORT).show();
        connectedFlag = false;
    }



    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // The flag is read per notification, so the switch or the tile takes effect without
        // restarting the service.
        if (mSP.getBoolean("isWorked",false) ) {
            super.onNotificationPosted(sbn);

            Bundle extras = sbn.getNotification().extras;


            //取公共的通知类型
            String notificationPkg = sbn.getPackageName(); //get the package.
            String notificationTitle = extras.getString(Notification.EXTRA_TITLE);
            String notificationText = extras.getString(Notification.EXTRA_TEXT);

            //QQ
            if (SearchText(notificationTitle,mSP.getString("QQID","NULL")) &&SearchText(notificationPkg,"mobileqq")) {

                // A missing QQNUM falls back to the lowercase text "null" in the link.
                String url = "mqqwpa://im/chat?chat_type=wpa&uin="+mSP.getString("QQNUM","null");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

            }
            //微信

            if (SearchText(notificationTitle,mSP.getString("WCID","NULL")) && SearchText(notificationPkg,"tencent.mm")){

                // Launches the posting app's launcher activity, not a specific conversation.
                startActivityForPackage(NotificationListener.this,notificationPkg);
            }
        }

    }

    public static boolean SearchText(String text1, String text2){
        // A null title, or a notification with no title, never matches; nor does an empty name.
        if (text1 != null && !text2.isEmpty() && text1.contains(text2)) return true;
        else return false;
    }


    public static void startActivityForPackage(Context context, String packName) {

        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packName);
        // NEW_TASK is required because the context is a service, not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

    }



    /**
     * 先禁用再启用监听服务组件，让系统重新绑定通知监听服务。
     **/

    public static void toggleNotificationListenerService(Context context) {
        Log.e("=============","toggleNLS");
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(new ComponentName(context, NotificationListener.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);

        pm.setComponentEnabledSetting(new ComponentName(context, NotificationListener.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    //发送延时广播
    public void broadcast(String string) {

        // The action and "KEY" extra match MainActivity's filter and switch.
        final Intent intent = new Intent();//创建Intent对象
        intent.setAction("zaki.specialfocusassistant.noti");//要发送的内容
        intent.putExtra("KEY",string);

        // Each call creates its own Timer and sends the broadcast 3000 ms later from that timer's
        // thread, then stops the timer so its thread ends.
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                sendBroadcast(intent); //发送广播
                timer.cancel();
            }
        };
        timer.schedule(task, 3000);
    }
}
