/*
 * Describes a filter over stored calendar events and gives it an MD5 key, so the query log can
 * record when it was last fetched. Builder collects the fields and the private constructor copies
 * them. The Parcel form writes the fields in a fixed order, with missing dates as -1 and the flag
 * as 0 or 1, and CREATOR rebuilds the query through Builder.
 */
package com.lee.news.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Charsets;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;

import java.util.Date;

/**
 * What CalendarEventsDataSource.search filters stored events by: happening now, or an end time
 * range; the sections they are filed under; words in their title or body. Built with Builder.
 */
public class CalendarEventsQuery extends BloxDBQuery implements Parcelable {
    private final boolean happeningNow;
    private final Date startDate;
    private final Date endDate;
    private final String[] sections;
    private final String term;

    private CalendarEventsQuery(Builder builder) {
        this.happeningNow = builder.happeningNow;
        this.startDate = builder.startDate;
        this.endDate = builder.endDate;
        this.sections = builder.sections;
        this.term = builder.term;
    }

    public boolean getHappeningNow() {
        return happeningNow;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String[] getSections() {
        return sections;
    }

    public String getTerm() {
        return term;
    }

    /**
     * Equal queries give equal hashes, so a query's fetch time is found again in query_log.
     */
    @Override
    protected String getLogHash() {
        // Feeds a fixed prefix, the flag and both times into MD5, writing -1 for a missing date,
        // so a query with no dates hashes differently from one that starts at the epoch (0).
        Hasher hasher = Hashing.md5().newHasher()
                .putString("calendar", Charsets.UTF_8)
                .putBoolean(happeningNow)
                .putLong(startDate != null ? startDate.getTime() : -1L)
                .putLong(endDate != null ? endDate.getTime() : -1L);
        // Sections are hashed in array order, so the same sections in a different order give a
        // different hash.
        if (sections != null) {
            for (String section : sections) {
                // The labels keep the two parts apart, so a term "a" and a section "a" hash
                // differently.
                hasher.putString("|section:" + section, Charsets.UTF_8);
            }
        }
        if (term != null) {
            hasher.putString("|term:" + term, Charsets.UTF_8);
        }
        // The hex text of the 16-byte digest, 32 characters long.
        return hasher.hash().toString();
    }

    public static class Builder {
        private boolean happeningNow = false;
        private Date startDate;
        private Date endDate;
        private String[] sections;
        private String term;

        /**
         * The array is kept as passed. A null array adds nothing to the hash and travels through
         * the parcel as null.
         */
        public Builder inSections(String[] sections) {
            this.sections = sections;
            return this;
        }

        /**
         * Events running now or starting later today; the start and end times are then ignored.
         */
        public Builder happeningNow() {
            this.happeningNow = true;
            return this;
        }

        /**
         * Events ending at or after this time.
         */
        public Builder startTime(Date startDate) {
            this.startDate = startDate;
            return this;
        }

        /**
         * Words that the title or body must hold, as one phrase.
         */
        public Builder withTerm(String term) {
            this.term = term;
            return this;
        }

        public CalendarEventsQuery build() {
            return new CalendarEventsQuery(this);
        }
    }

    /* ======================== Parcelable ======================== */

    public static final Parcelable.Creator<CalendarEventsQuery> CREATOR = new Parcelable.Creator<CalendarEventsQuery>() {
        public CalendarEventsQuery createFromParcel(Parcel parcel) {
            Builder builder = new Builder();
            if (parcel.readInt() == 1) {
                builder.happeningNow();
            }
            long start = parcel.readLong();
            // -1 is the marker writeToParcel uses for a missing date, so any other value becomes a
            // Date.
            if (start != -1L) {
                builder.startTime(new Date(start));
            }
            long end = parcel.readLong();
            if (end != -1L) {
                // Builder has no method for the end time, so it is set on the field directly,
                // which the enclosing class is allowed to reach.
                builder.endDate = new Date(end);
            }
            builder.inSections(parcel.createStringArray());
            builder.withTerm(parcel.readString());
            return builder.build();
        }

        public CalendarEventsQuery[] newArray(int size) {
            return new CalendarEventsQuery[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Missing dates are written as -1; CREATOR reads the fields back in this order.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The flag is written as an int, 1 or 0, and CREATOR treats only 1 as true.
        parcel.writeInt(happeningNow ? 1 : 0);
        parcel.writeLong(startDate != null ? startDate.getTime() : -1L);
        parcel.writeLong(endDate != null ? endDate.getTime() : -1L);
        parcel.writeStringArray(sections);
        parcel.writeString(term);
    }
}
