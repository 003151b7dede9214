/*
 * A single search criterion, a code plus up to two values, sent inside LeadImportInput and passed
 * between components as a Parcelable.
 */
package com.belnera.retrofit;

import android.os.Parcel;
import android.os.Parcelable;

public class LeadSearchParam implements Parcelable {
    public String code;
    /**
     * For choice criteria, CriterionInfo.prettyText reads this as a comma-separated list of
     * selected keys.
     */
    public String value1;
    public String value2;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as code, value1, value2, the same order the Parcel constructor reads them; null
        // strings survive the round trip.
        dest.writeString(this.code);
        dest.writeString(this.value1);
        dest.writeString(this.value2);
    }

    public LeadSearchParam() {
    }

    protected LeadSearchParam(Parcel in) {
        this.code = in.readString();
        this.value1 = in.readString();
        this.value2 = in.readString();
    }

    public static final Parcelable.Creator<LeadSearchParam> CREATOR = new Parcelable.Creator<LeadSearchParam>() {
        @Override
        public LeadSearchParam createFromParcel(Parcel source) {
            return new LeadSearchParam(source);
        }

        @Override
        public LeadSearchParam[] newArray(int size) {
            return new LeadSearchParam[size];
        }
    };
}
