/*
 * Carries a calendar category's display name and section name between screens as a Parcelable, and
 * CREATOR rebuilds it through the private Parcel constructor.
 */
package com.lee.news.config;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A calendar category as screens pass it around: its display name and the section name its events
 * are filed under.
 */
public class CalendarCategory implements Parcelable {

    private final String name;
    private final String sectionName;

    public CalendarCategory(String name, String sectionName) {
        this.name = name;
        this.sectionName = sectionName;
    }

    /**
     * Reads in the order writeToParcel writes, name and then section name; changing one side
     * without the other would swap the two fields.
     */
    private CalendarCategory(Parcel parcel) {
        name = parcel.readString();
        sectionName = parcel.readString();
    }

    public String getName() {
        return name;
    }

    public String getSectionName() {
        return sectionName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(name);
        parcel.writeString(sectionName);
    }

    /**
     * Parcelable needs a static field with exactly this name, because the framework looks it up to
     * rebuild instances.
     */
    public static final Parcelable.Creator<CalendarCategory> CREATOR = new Parcelable.Creator<CalendarCategory>() {
        @Override
        public CalendarCategory createFromParcel(Parcel parcel) {
            return new CalendarCategory(parcel);
        }

        @Override
        public CalendarCategory[] newArray(int size) {
            return new CalendarCategory[size];
        }
    };
}
