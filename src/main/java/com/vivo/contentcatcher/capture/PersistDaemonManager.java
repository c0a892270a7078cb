/*
 * Keeps the list of packages that want the persistent process kept alive, and reports whether that
 * list is empty to the daemon service. initialize seeds the list on a worker thread from global
 * settings and package metadata. judgeNeedProcessAlive adds or removes one package per intent.
 * Both then call startDaemonService, which sends isNeedPersistProcessAlive as true only while the
 * list is non-empty. The list is a CopyOnWriteArrayList because it is changed from the worker
 * thread and from intent handling.
 */
package com.vivo.contentcatcher.capture;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PersistDaemonManager {
    private Context context;
    //记录需要contentcatcher进程保活的应用包名，列表为空时不再需要保活
    private List<String> statusList = new CopyOnWriteArrayList<>();

    public PersistDaemonManager(Context context){
        this.context = context.getApplicationContext();
    }

    /**
     * Each call returns a new Messenger binder over a Handler on the calling thread's Looper; that
     * Handler has no callback. If the thread has no Looper, the Handler constructor throws, the
     * exception is logged and null is returned.
     */
    public IBinder getIBinder(Intent intent) {
        try {
            LogUtils.debug("PersistDaemonManager", "[getIBinder], bind contentcatcher persist process succeed,"
                    + "action:" + intent.getAction() + ",requestPackageName:"
                    + intent.getStringExtra("requestPackageName"));
            final Handler handler = new Handler();
            final Messenger messenger = new Messenger(handler);
            return messenger.getBinder();
        } catch (Exception e) {
            LogUtils.error("PersistDaemonManager", "[getIBinder],Exception:" + e.getMessage());
        }
        return null;
    }

    public void initialize(){
        // Settings and package metadata are read on the heavy worker thread.
        WorkerThreads.getInstance().postToHeavy(new Runnable() {
            @Override
            public void run() {
                //统计com.vivo.evvevel.persist && com.vivo.favorite.persist 拉活状态
                String evveVelAlive = Settings.Global.getString(context.getContentResolver(), "com.vivo.evvevel.persist");
                String vFavoriteAlive = Settings.Global.getString(context.getContentResolver(), "com.vivo.favorite.persist");
                LogUtils.debug("PersistDaemonManager", "[initialize]:evveVelAlive:"+evveVelAlive+",vFavoriteAlive:"+vFavoriteAlive);
                boolean evveVelSupportAliveControl = SystemUtils.getMetaDataBoolean(context,
                        "com.vivo.evvevel","vivo.evvevel.support.keep.alive.control");
                boolean vFavoriteSupportAliveControl = SystemUtils.getMetaDataBoolean(context,
                        "com.vivo.favorite","vivo.favorite.support.keep.alive.control");
                LogUtils.debug("PersistDaemonManager", "[initialize]:evveVelSupportAliveControl:"+evveVelSupportAliveControl+
                        ",vFavoriteSupportAliveControl:"+vFavoriteSupportAliveControl);
                // A package not yet listed is added when its setting is "1", or when the setting
                // is absent and its metadata declares keep-alive control.
                if((TextUtils.equals(evveVelAlive,"1")
                        || (evveVelAlive == null && evveVelSupportAliveControl))
                        && !statusList.contains("com.vivo.evvevel")){
                    statusList.add("com.vivo.evvevel");
                }

                if((TextUtils.equals(vFavoriteAlive,"1")
                        || (vFavoriteAlive == null && vFavoriteSupportAliveControl))
                        && !statusList.contains("com.vivo.favorite")){
                    statusList.add("com.vivo.favorite");
                }

                // This runs even when neither package is added, so the daemon is told false at
                // startup.
                startDaemonService();
            }
        });
    }

    /**
     * A status of "1" adds the package once and "0" removes it; any other value, including null,
     * leaves the list as it is but still reports to the daemon.
     */
    public void judgeNeedProcessAlive(Intent intent){
        String packageName = intent.getStringExtra("packageName");
        String isStart = intent.getStringExtra("startPersistServiceStatus");
        LogUtils.debug("PersistDaemonManager", "[judgeNeedProcessAlive],packageName:"+packageName+",status:"+isStart);

        if(TextUtils.equals(isStart,"1")){
            if(!statusList.contains(packageName)){
                statusList.add(packageName);
            }
        }else if(TextUtils.equals(isStart,"0")){
            statusList.remove(packageName);
        }

        LogUtils.debug("PersistDaemonManager", "[judgeNeedProcessAlive],mStatusList size is:"+statusList.size());
        for(String item : statusList){
            LogUtils.debug("PersistDaemonManager", "[judgeNeedProcessAlive],mStatusList:"+statusList+ "item:"+item);
        }
        LogUtils.debug("PersistDaemonManager", "[judgeNeedProcessAlive],"+((statusList.size() == 0)?
                "need the contentcatcher process dead":"need the contentcatcher process alive"));

        startDaemonService();
    }

    /**
     * Clearing does not notify the daemon; the next startDaemonService call sends false.
     */
    public void clearStatusList(){
        statusList.clear();
    }

    public void startDaemonService(){
        try {
            Boolean isNeedProcessAlive = statusList.size()==0?false:true;
            Intent intent = new Intent();
            intent.setPackage("com.vivo.daemonService");
            intent.setAction("com.vivo.daemonService.action.contentcatcher.start");
            intent.putExtra("isNeedPersistProcessAlive", isNeedProcessAlive);
            // startService returns null when no matching service is found, which is only logged.
            // Thrown exceptions are reported with their stack trace and logged.
            ComponentName componentName = context.startService(intent);
            LogUtils.debug("PersistDaemonManager", "[startDaemonService],componentName:" + (componentName == null?
                    "start contentcatcher daemonService failed":componentName.toShortString()) +
                    ",intent:"+intent+",isNeedProcessAlive:"+isNeedProcessAlive);
        } catch (Exception e) {
            PersistentCatcherReporter.getInstance().reportDaemonService(StringUtils.stackTraceToString(e));
            LogUtils.error("PersistDaemonManager", "[startDaemonService],Exception:" + e.getMessage());
        }
    }
}
