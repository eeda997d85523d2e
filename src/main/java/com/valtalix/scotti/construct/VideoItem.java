/*
 * Holds one video's metadata as strings and, in the full constructor, derives a display date,
 * numeric copies of date and size, a thumbnail id and a key string from them once. After
 * construction only the check flag can change, and it feeds no derived value. writeToParcel writes
 * all fifteen fields in a fixed order, and CREATOR reads them back in that order into an instance
 * from the empty constructor, so derived values travel as they are instead of being rebuilt.
 */
package com.valtalix.scotti.construct;

import android.os.Parcel;
import android.os.Parcelable;

import com.valtalix.scotti.util.StringUtil;
import com.valtalix.scotti.util.ThumbnailUtil;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

public class VideoItem implements Parcelable {
    private String mLocation = "";
    private String mName = "";
    private String mPath = "";
    private String mSize = "";
    private String mDate = "";
    private String mTitle = "";
    private String mDescription = "";
    /**
     * Duration is stored as given and, unlike date and size, is never parsed.
     */
    private String mDuration = "";
    private String mThumbPath = "";
    private String mCheck = "";
    private String mMD5 = "";
    private String mDateString = "";
    private Double mDateDouble = 0.0;
    private int mThumbGenID = 0;
    private Double mSizeDouble = 0.0;
    
    public VideoItem() {
        
    }
    
    /**
     * Precondition: date and size must be numeric strings, with date in milliseconds since the
     * epoch; a null date throws NullPointerException at the first check, and a non-numeric date or
     * size throws NumberFormatException.
     */
    public VideoItem(String location, String name, String path, String size, String date, String title, String desc, String duration, String thumbpath, String check) {
        mLocation = location;
        mName = name;
        mPath = path;
        mSize = size;
        mDate = date;
        mTitle = title;
        mDescription = desc;
        mDuration = duration;
        mThumbPath = thumbpath;
        mCheck = check;
        
        // A date of "0" shows as "--" and skips formatting, but the numeric copy below is still
        // set, to 0.0.
        if (mDate.equals("0")) {
            mDateString = "--";
        }
        else {
            // Every non-zero date is shown in UTC whatever the location, using the locale's long
            // date style and short time style.
            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            mDateString = df.format(new Date(Long.valueOf(mDate)));
        }
        
        mDateDouble = Double.valueOf(mDate);
        // Name and path are joined with no separator before the thumbnail lookup, so ("ab", "c")
        // and ("a", "bc") give the same input.
        mThumbGenID = ThumbnailUtil.getResourceID(mName+mPath);
        mSizeDouble = Double.valueOf(mSize);
        // Name, title and date are left out of the key, so videos that match on location, size and
        // path share it.
        mMD5 = StringUtil.getMD5(mLocation + "," + mSize + "," + mPath);
    }
    
    public String getLocation() {
        return mLocation;
    }
    
    public String getName() {
        return mName;
    }
    
    public String getPath() {
        return mPath;
    }
    
    public String getSize() {
        return mSize;
    }
    
    public String getDate() {
        return mDate;
    }
    
    public String getTitle() {
        return mTitle;
    }
    
    public String getDescription() {
        return mDescription;
    }
    
    public String getDuration() {
        return mDuration;
    }
    
    public String getThumbnailPath() {
        return mThumbPath;
    }
    
    public String getCheck() {
        return mCheck;
    }

    public String getDateString() {
        return mDateString;
    }
    
    public Double getDateDouble() {
        return mDateDouble;
    }
    
    public int getThumbGenID() {
        return mThumbGenID;
    }
    
    public Double getSizeDouble() {
        return mSizeDouble;
    }
    
    public String getMD5() {
        return mMD5;
    }
    
    public void setCheck(String check) {
        mCheck = check;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order must match createFromParcel exactly, because values are read back by position; a
     * new field goes at the same place in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mLocation);
        dest.writeString(mName);
        dest.writeString(mPath);
        dest.writeString(mSize);
        dest.writeString(mDate);
        dest.writeString(mTitle);
        dest.writeString(mDescription);
        dest.writeString(mDuration);
        dest.writeString(mThumbPath);
        dest.writeString(mCheck);
        dest.writeString(mDateString);
        dest.writeDouble(mDateDouble);
        dest.writeInt(mThumbGenID);
        dest.writeDouble(mSizeDouble);
        dest.writeString(mMD5);
    }
    
    public static final Parcelable.Creator<VideoItem> CREATOR = new Parcelable.Creator<VideoItem>() {
        @Override
        public VideoItem createFromParcel(Parcel source) {
            VideoItem item = new VideoItem();
            item.mLocation = source.readString();
            item.mName = source.readString();
            item.mPath = source.readString();
            item.mSize = source.readString();
            item.mDate = source.readString();
            item.mTitle = source.readString();
            item.mDescription = source.readString();
            item.mDuration = source.readString();
            item.mThumbPath = source.readString();
            item.mCheck = source.readString();
            item.mDateString = source.readString();
            item.mDateDouble = source.readDouble();
            item.mThumbGenID = source.readInt();
            item.mSizeDouble = source.readDouble();
            item.mMD5 = source.readString();
            return item;
        }

        @Override
        public VideoItem[] newArray(int size) {
            return new VideoItem[size];
        }
    };

}
