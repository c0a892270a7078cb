/*
 * Counts dex-related events per version and per day in a JSON array kept in preferences, and hands
 * that data to an external report service when more than a day has passed since the last stamp.
 * addEvent and doReportIfNeeded move their work onto the HeavyWorkerThread, so the
 * read-modify-write of the stored JSON happens off the caller's thread. The service intent itself
 * is sent from the main looper. init must run before doReportIfNeeded, because the setting lookup
 * and the service start both use mContext.
 */
package com.vivo.contentcatcher.proxy;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import com.vivo.contentcatcher.proxy.util.CommonUtils;
import com.vivo.contentcatcher.proxy.util.HeavyWorkerThread;
import com.vivo.contentcatcher.proxy.util.Log;
import com.vivo.contentcatcher.proxy.util.PrefsUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AnalysisManager可以累积事件，在一天合适的时机，将事件打包交给上报服务进行上报
 */
public class AnalysisManager {

    private static final String TAG = "AnalysisManager";

    public static final String INTENT_REPORT_SERVICE = "com.vivo.evvevel.main.service.report";
    public static final String SETTING_SWITCH = "evvevel_switch";
    public static final int SETTING_SWITCH_OPEN = 1;
    public static final int SETTING_SWITCH_CLOSE = -1;

    /**
     * Event ids accepted by addEvent; onRecordEvent maps each to one counter key below, and any
     * other id falls through the switch and records nothing.
     */
    static final int EVENT_DEX_OPT = 0;
    static final int EVENT_DEX_OPT_FAIL = 1;
    static final int EVNENT_DEX_LOADER = 2;
    static final int EVNENT_DEX_LOADER_FAIL = 3;
    static final int EVNENT_FREQUENTACC_FAIL = 4;

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private static final String KEY_DEX_OPT = "dexOpt";
    private static final String KEY_DEX_OPT_FAIL = "dexOptFail";
    private static final String KEY_DEX_LOADER = "dexLoad";
    private static final String KEY_DEX_LOADER_FAIL = "dexLoadFail";
    private static final String KEY_FREQUENTACC_FAIL = "frequentAcc";

    /**
     * Preference keys: the time of the last stamped report, and the JSON array of per-version,
     * per-date counters.
     */
    private static final String KEY_LAST_REPORT_TIME = "key_last_report_time";
    private static final String KEY_EVENT_ANALYSIS = "key_event_analysis";

    /**
     * 事件格式
     * {
     * timestamp : 123456,
     * startTime : 123456, //第一条日志的产生时间
     * period : 123,       //本次事件上报统计的周期内事件日志的生成周期
     * report :[
     * {
     * version : '1.0',
     * event:[
     * {
     * date : '2017-07-01',
     * dexOpt : 2,
     * dexOptFail : 1,
     * }
     * ]
     * },
     * {
     * version : '1.1',
     * event:[
     * {
     * date : '2017-07-02',
     * dexOpt : 3,
     * dexOptFail : 2
     * }
     * ]
     * }
     * ];
     * }
     */
    private static final String TIMESTAMP = "timestamp";
    private static final String START_TIME = "startTime";
    private static final String PERRIOD = "period";
    private static final String REPORT = "report";
    private static final String VERSION = "version";
    private static final String EVENT = "event";
    private static final String DATE = "date";

    private static volatile AnalysisManager sInstance;
    private Context mContext;
    /**
     * Bound to the main looper, so startAnalysisService sends the service intent from the main
     * thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public static AnalysisManager getInstance() {
        if (sInstance == null) {
            synchronized (ProxyManager.class) {
                if (sInstance == null) {
                    sInstance = new AnalysisManager();
                }
            }
        }
        return sInstance;
    }

    private AnalysisManager() {
    }

    public void init(Context context) {
        mContext = context;
    }

    private Handler getHandler() {
        return mHandler;
    }

    /**
     * Returns at once; the counter update runs later on the worker thread, so callers get no
     * result and see no error.
     */
    public void addEvent(final int eventId) {
        HeavyWorkerThread.getInstance().runThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "addEvent eventID:" + eventId);
                onRecordEvent(eventId);
            }
        });
    }

    private void onRecordEvent(int eventId) {
        switch (eventId) {
            case EVENT_DEX_OPT:
                updateEventCount(KEY_DEX_OPT);
                break;
            case EVENT_DEX_OPT_FAIL:
                updateEventCount(KEY_DEX_OPT_FAIL);
                break;
            case EVNENT_DEX_LOADER:
                updateEventCount(KEY_DEX_LOADER);
                break;
            case EVNENT_DEX_LOADER_FAIL:
                updateEventCount(KEY_DEX_LOADER_FAIL);
                break;
            case EVNENT_FREQUENTACC_FAIL:
                updateEventCount(KEY_FREQUENTACC_FAIL);
                break;
        }
    }

    /**
     * 插入一条新版本的事件
     *
     * @param report    累积的上报数据
     * @param version   当前版本
     * @param date      当前日期，事件的发生时间
     * @param eventName 事件名
     * @throws JSONException
     */
    private void insertVersionEvent(JSONArray report, String version, String date, String eventName) throws JSONException {
        // Builds {version, event:[{date, eventName:1}]} and appends it to the end of report
        // without checking for an existing entry of that version.
        JSONObject reportEvent = new JSONObject();
        reportEvent.put(VERSION, version);

        JSONArray eventArray = new JSONArray();
        JSONObject eventItem = new JSONObject();

        eventItem.put(DATE, date);
        eventItem.put(eventName, 1);
        eventArray.put(eventItem);

        reportEvent.put(EVENT, eventArray);
        report.put(reportEvent);
    }

    /**
     * 插入一个新日期的事件
     *
     * @param events
     * @param date
     * @param eventName
     * @throws JSONException
     */
    private void insertDateEvent(JSONArray events, String date, String eventName) throws JSONException {
        JSONObject eventItem = new JSONObject();

        eventItem.put(DATE, date);
        eventItem.put(eventName, 1);

        events.put(eventItem);
    }

    /**
     * Finds the first entry whose version matches, creates its event array if absent, and lets
     * forEachEvent update it. A new version entry is appended only when no entry matches.
     */
    private void forEachVersion(JSONArray report, String version, String date, String eventName) throws JSONException {
        JSONObject versionEvent;
        JSONArray events;
        boolean notExist = true;
        for (int i = 0; i < report.length(); i++) {
            versionEvent = report.getJSONObject(i);
            if (TextUtils.equals(version, versionEvent.optString(VERSION))) {
                events = versionEvent.optJSONArray(EVENT);
                if (events == null) {
                    events = new JSONArray();
                    versionEvent.put(EVENT, events);
                }

                forEachEvent(events, date, eventName);
                notExist = false;
                break;
            }
        }

        if (notExist) {
            insertVersionEvent(report, version, date, eventName);
        }
    }

    /**
     * 遍历日期的事件
     *
     * @param events
     * @param date
     * @param eventName
     * @throws JSONException
     */
    private void forEachEvent(JSONArray events, String date, String eventName) throws JSONException {
        JSONObject eventItem;
        boolean notExist = true;
        // An empty array needs no search; the first date entry is appended directly.
        if (events.length() == 0) {
            insertDateEvent(events, date, eventName);
            return;
        }

        for (int j = 0; j < events.length(); j++) {
            eventItem = events.getJSONObject(j);
            if (TextUtils.equals(eventItem.optString(DATE), date)) {
                // optInt yields 0 for a name not yet set on this date, so the first event of that
                // kind becomes 1. For example, {date:D, dexOpt:2} becomes dexOpt:3 after one more
                // dexOpt on D.
                eventItem.put(eventName, eventItem.optInt(eventName) + 1);
                notExist = false;
                break;
            }
        }

        // With no entry for this date, a new one starting at 1 is appended, so dates stay in the
        // order they were first seen.
        if (notExist) {
            insertDateEvent(events, date, eventName);
        }
    }

    /**
     * An empty stored string means no records yet. The method adds one to today's counter under
     * the version string passed below, then writes the whole array back. Any parse or JSON error
     * is only logged, and because the write comes last, the stored value stays as it was.
     */
    private void updateEventCount(String eventName) {
        try {
            String currentDate = CommonUtils.getCurrentDate();
            JSONArray records;
            String recordJson = PrefsUtils.getString(KEY_EVENT_ANALYSIS, "");
            if (!TextUtils.isEmpty(recordJson)) {
                records = new JSONArray(recordJson);
            } else {
                records = new JSONArray();
            }

            if (records.length() == 0) {
                insertVersionEvent(records, "6.9.6.0", currentDate, eventName);
            } else {
                forEachVersion(records, "6.9.6.0", currentDate, eventName);
            }

            PrefsUtils.putString(KEY_EVENT_ANALYSIS, records.toString());
        } catch (Exception e) {
            Log.w(TAG, "updateEventCount:", e);
        }
    }

    /**
     * Posts to the main looper and returns. The intent is addressed to one package, with the
     * report JSON under the report_data extra. A failure to start the service is only logged, and
     * the caller clears the stored events without waiting for this to run.
     */
    private void startAnalysisService(final String reportData) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "startAnalysisService report:" + reportData);
                    Intent intent = new Intent(INTENT_REPORT_SERVICE);
                    intent.setPackage("com.vivo.evvevel");
                    intent.putExtra("report_data", reportData);
                    mContext.startService(intent);
                } catch (Exception err) {
                    Log.d(TAG, "start report service failed");
                }
            }
        });
    }

    /**
     * 距上次上报超过24小时且设置开关打开时，上报累积的事件
     */
    public void doReportIfNeeded() {
        HeavyWorkerThread.getInstance().runThread(new Runnable() {
            @Override
            public void run() {
                long lastReportTime = PrefsUtils.getLong(KEY_LAST_REPORT_TIME, 0L);
                long reportTime = System.currentTimeMillis();
                // More than 24 hours must have passed since the last stamp. For example, a stamp
                // at 1,000 ms and now at 86,401,001 ms give a gap of 86,400,001, which passes.
                if (reportTime - lastReportTime > DAY_MILLIS) {
                    if (isSettingOpen()) {
                        // On the first run (stamp 0), short-circuiting skips reportEvent and only
                        // starts the clock. Otherwise the stamp moves only when reportEvent
                        // returns true, so an empty store leaves the time unchanged and the next
                        // call tries again.
                        if (lastReportTime == 0 || reportEvent(reportTime, lastReportTime)) {
                            PrefsUtils.putLong(KEY_LAST_REPORT_TIME, reportTime);
                        }
                    } else {
                        // With the switch off, the stamp still advances, so no report is tried
                        // until another day has passed; the stored events are kept.
                        PrefsUtils.putLong(KEY_LAST_REPORT_TIME, reportTime);
                    }
                }
            }
        });
    }

    private boolean isSettingOpen() {
        // Only a stored value of 1 counts as open; a missing setting reads as -1.
        return Settings.System.getInt(mContext.getContentResolver(), SETTING_SWITCH, SETTING_SWITCH_CLOSE) == SETTING_SWITCH_OPEN;
    }

    /**
     * Wraps the stored array as the report field, together with timestamp, startTime (the previous
     * stamp) and period = reportTime - lastReportTime. For example, stamps 1,000 and 90,000,000
     * give period 89,999,000. Returns false with no side effects when nothing is stored.
     */
    private boolean reportEvent(long reportTime, long lastReportTime) {
        try {
            String eventsStr = PrefsUtils.getString(KEY_EVENT_ANALYSIS, "");
            if (!TextUtils.isEmpty(eventsStr)) {
                JSONArray report = new JSONArray(eventsStr);
                JSONObject reportObj = new JSONObject();
                reportObj.put(TIMESTAMP, reportTime);
                reportObj.put(START_TIME, lastReportTime);
                reportObj.put(PERRIOD, reportTime - lastReportTime);
                reportObj.put(REPORT, report);
                startAnalysisService(reportObj.toString());

                PrefsUtils.putString(KEY_EVENT_ANALYSIS, "");
                return true;
            }
        } catch (Exception err) {
            // Stored data that fails to parse is discarded so later calls do not fail on it again;
            // the report time is not stamped.
            PrefsUtils.putString(KEY_EVENT_ANALYSIS, "");
            Log.d(TAG, "dexOpt report failed err" + err.getLocalizedMessage());
        }
        return false;
    }
}
