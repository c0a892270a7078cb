/*
 * Turns recognition text into a result bundle and hands it to the node callback. Two smaller
 * helpers send a single int through the catch event path and prefix a page id by activity name.
 * dispatchRecogResult first trims the text through createDyPageBean and stops if that yields null.
 * Otherwise it wraps the content, in time and out time in a one-item list under a success bundle
 * typed "dy".
 */
package com.vivo.contentcatcher.capture;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;

public class DyRecogResultDispatcher {

    private static PageRecord createDyPageBean(String content, long inTime, long outTime) {
        // 截取 "_DU__|_@" 或 "_|_@" 中从 "@" 开始的部分
        if (TextUtils.isEmpty(content) || !content.contains("@")) {
            return null;
        }
        if (content.contains("_DU__|_@")) {
            content = content.substring(content.indexOf("_DU__|_@") + 8 - 1);
        } else if(content.contains("_|_@")){
            content = content.substring(content.indexOf("_|_@") + 4 - 1);
        }

        if(TextUtils.isEmpty(content)){
            return null;
        }

        final PageRecord dyPageBean = new PageRecord();
        dyPageBean.setContent(content);
        dyPageBean.setInTime(inTime);
        dyPageBean.setOutTime(outTime);
        LogUtils.remoteDebug("DyRecogResultDispatcher", "[createDyPageBean] dyPageBean: = " + dyPageBean.toString());
        return dyPageBean;
    }

    // 发送远程vcode类型
    public static void sendRemoteVcodeType(IParseProcessResult processResult, int remoteCollect, int attachId) {
        // Only the int under remote_vcode_type goes in the bundle; the attach id travels as a
        // separate argument of the dispatch call.
        Bundle recogResult = new Bundle();
        recogResult.putInt("remote_vcode_type", remoteCollect);
        CatchEventDispatcher.dispatchCatchEvent(processResult, recogResult, attachId);
    }

    public static void dispatchRecogResult(IParseProcessResult processResult, String recogContent, int attachId, long inTime, long outTime){
        PageRecord dyPageBean = createDyPageBean(recogContent, inTime, outTime);

        if (dyPageBean == null) {
            LogUtils.warn("DyRecogResultDispatcher", "[dispatchRecogResult] dyPageBean is null, so return!");
            return;
        }

        // The list holds exactly one item, since each call builds one page record.
        ArrayList<Bundle> dataList = new ArrayList<>();
        // 将PageRecord里的内容，全部transfer为bundle
        Bundle processItem = new Bundle();
        processItem.putString("recogContent", dyPageBean.getContent());
        processItem.putLong("inTime", dyPageBean.getInTime());
        processItem.putLong("outTime", dyPageBean.getOutTime());
        dataList.add(processItem);

        Bundle processContent = new Bundle();
        processContent.putBoolean("succeed", true); // 代表识别成功
        processContent.putString("type", "dy"); // 代表类型为"dy"
        processContent.putParcelableArrayList("recogResult", dataList); // 返回数据

        LogUtils.remoteDebug("DyRecogResultDispatcher", "[dispatchRecogResult] onNodeCallback, dyPageBean = " + dyPageBean);
        NodeCallbackDispatcher.onSuccess(processResult, processContent, attachId);
    }

    /**
     * Only two exact activity names are recognised: the first maps to "1-" plus the page id and
     * the second to "2-", so "abc" becomes "1-abc". Any other name, including null, yields null,
     * so callers must check the result.
     */
    public static String buildPageId(String pageId, String activityName) {
        if (TextUtils.equals(activityName, "com.ss.android.ugc.aweme.main.MainActivity")) {
            return "1".concat("-").concat(pageId);
        } else if (TextUtils.equals(activityName, "com.ss.android.ugc.aweme.detail.ui.DetailActivity")) {
            return "2".concat("-").concat(pageId);
        }
        return null;
    }
}
