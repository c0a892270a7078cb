/*
 * Packs one cross-process message into a Parcel. The group and event are fixed at construction,
 * and an optional intent, component name, activity type and nested BridgeFavorite are set
 * afterwards. writeToParcel and the Parcel constructor must agree on field order, and CREATOR is
 * how the receiving process rebuilds the poster. Only the intent can be read back through a
 * getter.
 */
package com.vivo.contentcatcher.common.bridge;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One message from the persistent side to the main side over the traffic bus. group tells the
 * sender (1 favorite, 2 evvevel, 4 shop url, 5 tips, 50 FFPM, 51 VCode) and event the message.
 * It crosses a process, so it is Parcelable.
 */
public class BridgePoster implements Parcelable {

    /**
     * group and event are final, so a poster keeps its sender and message identity once built;
     * only the payload fields can change.
     */
    private final int group;
    private final int event;
    private Intent intent;
    private ComponentName componentName;
    private int activityType;
    private BridgeFavorite bridgeFavorite;

    public BridgePoster(int group, int event) {
        this.group = group;
        this.event = event;
    }

    /**
     * The event is 0 for posters that only forward an intent.
     */
    public BridgePoster(int group, Intent intent) {
        this(group, 0);
        this.intent = intent;
    }

    /**
     * Reads in write order: group, event, intent, component name, activity type, then the
     * favorite, each parcelable with its own class's loader.
     */
    protected BridgePoster(Parcel in) {
        group = in.readInt();
        event = in.readInt();
        // writeParcelable accepts null, so any of the three parcelable fields comes back null when
        // the sender never set it.
        intent = in.readParcelable(Intent.class.getClassLoader());
        componentName = in.readParcelable(ComponentName.class.getClassLoader());
        activityType = in.readInt();
        bridgeFavorite = in.readParcelable(BridgeFavorite.class.getClassLoader());
    }

    public Intent getIntent() {
        return intent;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    public void setComponentName(ComponentName componentName) {
        this.componentName = componentName;
    }

    public void setActivityType(int activityType) {
        this.activityType = activityType;
    }

    public void setBridgeFavorite(BridgeFavorite bridgeFavorite) {
        this.bridgeFavorite = bridgeFavorite;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(group);
        dest.writeInt(event);
        // Passes the caller's flags on to each nested parcelable.
        dest.writeParcelable(intent, flags);
        dest.writeParcelable(componentName, flags);
        dest.writeInt(activityType);
        dest.writeParcelable(bridgeFavorite, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "BridgePoster{group=" + group + ", event=" + event + ", intent=" + intent
                + ", componentName=" + componentName + ", activityType=" + activityType
                + ", bridgeFavorite=" + bridgeFavorite + "}";
    }

    public static final Creator<BridgePoster> CREATOR = new Creator<BridgePoster>() {
        @Override
        public BridgePoster createFromParcel(Parcel in) {
            return new BridgePoster(in);
        }

        @Override
        public BridgePoster[] newArray(int size) {
            return new BridgePoster[size];
        }
    };
}
