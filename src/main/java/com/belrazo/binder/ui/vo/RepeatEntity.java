package com.belrazo.binder.ui.vo;

import android.os.Parcelable;

import org.parceler.Parcel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * How a meeting repeats, as the repeat screens edit it and ICalFactory turns it into an RRULE.
 * freqType: 0 never, 1 daily, 2 weekly, 3 monthly. interval: every N days/weeks. selectDays: the
 * weekdays (weekly, as "Monday") or days of the month (monthly, as "15") it falls on. endType: 4
 * never ends, 5 ends on endDate. It travels between the schedule screen and the repeat screens
 * through ParcelUtils.wrap, which passes a Parcelable as it is.
 */
@Parcel
public class RepeatEntity implements Serializable, Parcelable {
    public static final int FREQ_NEVER = 0;
    public static final int FREQ_DAILY = 1;
    public static final int FREQ_WEEKLY = 2;
    public static final int FREQ_MONTHLY = 3;
    public static final int END_NEVER = 4;
    public static final int END_ON_DATE = 5;

    int freqType;
    int interval = 1;
    List<String> selectDays = new ArrayList<>();
    int endType = END_NEVER;
    Date endDate;

    public RepeatEntity() {
    }

    public RepeatEntity(int freqType, int endType) {
        this.freqType = freqType;
        this.endType = endType;
    }

    public int getFreqType() {
        return freqType;
    }

    public void setFreqType(int freqType) {
        this.freqType = freqType;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public List<String> getSelectDays() {
        return selectDays;
    }

    public void setSelectDays(List<String> selectDays) {
        this.selectDays = selectDays != null ? selectDays : new ArrayList<String>();
    }

    public int getEndType() {
        return endType;
    }

    public void setEndType(int endType) {
        this.endType = endType;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    protected RepeatEntity(android.os.Parcel in) {
        freqType = in.readInt();
        interval = in.readInt();
        selectDays = new ArrayList<>();
        in.readStringList(selectDays);
        endType = in.readInt();
        long end = in.readLong();
        endDate = end == Long.MIN_VALUE ? null : new Date(end);
    }

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        dest.writeInt(freqType);
        dest.writeInt(interval);
        dest.writeStringList(selectDays);
        dest.writeInt(endType);
        dest.writeLong(endDate == null ? Long.MIN_VALUE : endDate.getTime());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RepeatEntity> CREATOR = new Creator<RepeatEntity>() {
        @Override
        public RepeatEntity createFromParcel(android.os.Parcel in) {
            return new RepeatEntity(in);
        }

        @Override
        public RepeatEntity[] newArray(int size) {
            return new RepeatEntity[size];
        }
    };
}
