/*
 * Carries one favorite monitor rule across a process boundary as a Parcelable. A sender fills a
 * new instance through the setters and the poster writes it with writeToParcel. The receiving side
 * rebuilds it through CREATOR, which calls the Parcel constructor. The two sides share no state.
 * Their only contract is that the constructor reads the fields in exactly the order writeToParcel
 * writes them.
 */
package com.vivo.contentcatcher.common.bridge;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * The favorite monitor rule matched for an activity (persistent/config/favorite), sent with
 * favorite sync posters (1, 11). activityType is 1 for resume and 2 for pause.
 */
public class BridgeFavorite implements Parcelable {

    private List<String> activityNameList;
    private List<String> contentDescription;
    private String eventType;
    private String iconName;
    private String toastCancelText;
    private String toastConfirmText;
    private String type;
    private String typeHint;
    private String viewText;
    private int activityType;

    public BridgeFavorite() {
    }

    /**
     * Reads fields in the same order writeToParcel writes them: two string lists, seven strings,
     * then the int. Adding, removing or reordering a field on one side without the other shifts
     * every later read and yields wrong values.
     */
    protected BridgeFavorite(Parcel in) {
        // createStringArrayList returns null when the writer wrote a null list, so both lists may
        // be null after unparceling.
        activityNameList = in.createStringArrayList();
        contentDescription = in.createStringArrayList();
        eventType = in.readString();
        iconName = in.readString();
        toastCancelText = in.readString();
        toastConfirmText = in.readString();
        type = in.readString();
        typeHint = in.readString();
        viewText = in.readString();
        activityType = in.readInt();
    }

    public void setActivityNameList(List<String> activityNameList) {
        this.activityNameList = activityNameList;
    }

    public void setContentDescription(List<String> contentDescription) {
        this.contentDescription = contentDescription;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public void setToastCancelText(String toastCancelText) {
        this.toastCancelText = toastCancelText;
    }

    public void setToastConfirmText(String toastConfirmText) {
        this.toastConfirmText = toastConfirmText;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTypeHint(String typeHint) {
        this.typeHint = typeHint;
    }

    public void setViewText(String viewText) {
        this.viewText = viewText;
    }

    public void setActivityType(int activityType) {
        this.activityType = activityType;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any new field must be written here and read in the Parcel constructor at the same
        // position.
        dest.writeStringList(activityNameList);
        dest.writeStringList(contentDescription);
        dest.writeString(eventType);
        dest.writeString(iconName);
        dest.writeString(toastCancelText);
        dest.writeString(toastConfirmText);
        dest.writeString(type);
        dest.writeString(typeHint);
        dest.writeString(viewText);
        dest.writeInt(activityType);
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Prints only type, eventType, activityType and the activity names, so the texts, icon name
     * and content descriptions stay out of logs.
     */
    @Override
    public String toString() {
        return "BridgeFavorite{type=" + type + ", eventType=" + eventType + ", activityType="
                + activityType + ", activityNameList=" + activityNameList + "}";
    }

    public static final Creator<BridgeFavorite> CREATOR = new Creator<BridgeFavorite>() {
        @Override
        public BridgeFavorite createFromParcel(Parcel in) {
            return new BridgeFavorite(in);
        }

        @Override
        public BridgeFavorite[] newArray(int size) {
            return new BridgeFavorite[size];
        }
    };
}
