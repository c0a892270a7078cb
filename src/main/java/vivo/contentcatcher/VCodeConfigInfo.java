/*
 * Carries one configuration record as eight strings and passes it through a Parcel: its type,
 * name, memo and version, the app name, activity and version it targets, and the content.
 * writeToParcel and the Parcel constructor use the same field order, and that order is the only
 * thing tying the two together. CREATOR builds instances through that constructor, and toString
 * prints every field.
 */
package vivo.contentcatcher;

import android.os.Parcel;
import android.os.Parcelable;

public class VCodeConfigInfo implements Parcelable {
    public String mType;
    public String mConfigName;
    public String mConfigMemo;
    public String mConfigVersion;
    public String mAppName;
    public String mAppActivity;
    public String mAppVersion;
    public String mConfigContent;

    public VCodeConfigInfo() {
    }

    @Override
    public String toString() {
        return "VCodeConfigInfo{" +
                "mType='" + mType + '\'' +
                ", mConfigName='" + mConfigName + '\'' +
                ", mConfigMemo='" + mConfigMemo + '\'' +
                ", mConfigVersion='" + mConfigVersion + '\'' +
                ", mAppName='" + mAppName + '\'' +
                ", mAppActivity='" + mAppActivity + '\'' +
                ", mAppVersion='" + mAppVersion + '\'' +
                ", mConfigContent='" + mConfigContent + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any field may be null; writeString and readString carry null through unchanged.
        dest.writeString(mType);
        dest.writeString(mConfigName);
        dest.writeString(mConfigMemo);
        dest.writeString(mConfigVersion);
        dest.writeString(mAppName);
        dest.writeString(mAppActivity);
        dest.writeString(mAppVersion);
        dest.writeString(mConfigContent);
    }

    public static final Creator<VCodeConfigInfo> CREATOR = new Creator<VCodeConfigInfo>() {
        @Override
        public VCodeConfigInfo createFromParcel(Parcel in) {
            return new VCodeConfigInfo(in);
        }

        @Override
        public VCodeConfigInfo[] newArray(int size) {
            return new VCodeConfigInfo[size];
        }
    };

    /**
     * Reads in exactly the write order, so a new field must be added at the same position in both
     * methods.
     */
    protected VCodeConfigInfo(Parcel in) {
        mType = in.readString();
        mConfigName = in.readString();
        mConfigMemo = in.readString();
        mConfigVersion = in.readString();
        mAppName = in.readString();
        mAppActivity = in.readString();
        mAppVersion = in.readString();
        mConfigContent = in.readString();
    }
}
