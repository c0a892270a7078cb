/*
 * Declares calls to analyze an activity's Bundle and refresh an activity's info.
 */
package vivo.contentcatcher;

import android.app.Activity;
import android.os.Bundle;

public interface IViewAnalyzer {

    public void analyzeActivity(Bundle bundle);

    public void refreshInfo(Activity activity, int flag);

}
