/*
 * Holds one gallery entry as strings and, in the full constructor, derives a display date, numeric
 * copies of date and size, a thumbnail id and a key string from them once. Only the check flag and
 * thumbnail path can change afterwards, and changing them leaves the derived values as they were.
 * writeToParcel writes all fourteen fields in a fixed order, and CREATOR reads them back in that
 * order into an instance from the empty constructor, so derived values are copied rather than
 * recomputed.
 */
package com.valtalix.scotti.construct;

import android.os.Parcel;
import android.os.Parcelable;

import com.valtalix.scotti.util.StringUtil;
import com.valtalix.scotti.util.ThumbnailUtil;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

public class GalleryItem implements Parcelable {
    private String mLocation = "";
    private String mBucket = "";
    private String mName = "";
    private String mPath = "";
    private String mType = "";
    private String mSize = "";
    private String mDate = "";
    private String mCheck = "";
    private String mThumbPath = "";
    private String mMD5 = "";
    private String mDateString = "";
    /**
     * Numeric copies of mDate and mSize, parsed once in the full constructor; they stay 0.0 for an
     * item from the empty constructor.
     */
    private Double mDateDouble = 0.0;
    private int mThumbGenID = 0;
    private Double mSizeDouble = 0.0;
    
    public GalleryItem() {
        
    }
    
    /**
     * Precondition: date and size must be numeric strings, with date in milliseconds since the
     * epoch; a null date throws NullPointerException at the first check, and a non-numeric date or
     * size throws NumberFormatException.
     */
    public GalleryItem(String location, String bucket, String name, String path, String type, String size, String date, String check, String thumbpath) {
        mLocation = location;
        mBucket = bucket;
        mName = name;
        mPath = path;
        mType = type;
        mSize = size;
        mDate = date;
        mCheck = check;
        mThumbPath = thumbpath;
        
        // A date of "0" shows as "--" and skips formatting, though the numeric copy below is still
        // set, to 0.0.
        if (mDate.equals("0")) {
            mDateString = "--";
        }
        else if (mLocation.equals("3")) {
            mDateString = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).format(new Date(Long.valueOf(mDate)));
        }
        else {
            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
            // With the zone set to UTC, the millisecond value shows as UTC wall-clock time instead
            // of being shifted into the device zone.
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            mDateString = df.format(new Date(Long.valueOf(mDate)));
        }
        
        mDateDouble = Double.valueOf(mDate);
        // Name and path are joined with no separator, so the pair ("ab", "c") gives the same input
        // as ("a", "bc").
        mThumbGenID = ThumbnailUtil.getResourceID(mName+mPath);
        mSizeDouble = Double.valueOf(mSize);
        // Name, bucket and date are left out of the key, so two items that match on location, size
        // and path get the same key.
        mMD5 = StringUtil.getMD5(mLocation + "," + mSize + "," + mPath);
    }
    
    public String getLocation() {
        return mLocation;
    }
    
    public String getBucket() {
        return mBucket;
    }
    
    public String getName() {
        return mName;
    }
    
    public String getPath() {
        return mPath;
    }
    
    public String getType() {
        return mType;
    }
    
    public String getSize() {
        return mSize;
    }
    
    public String getDate() {
        return mDate;
    }
    
    public String getCheck() {
        return mCheck;
    }

    public String getThumbnailPath() {
        return mThumbPath;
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
    
    public void setThumbnailPath(String path) {
        mThumbPath = path;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order must match createFromParcel exactly, because the parcel is read by position; a new
     * field goes at the same place in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mLocation);
        dest.writeString(mBucket);
        dest.writeString(mName);
        dest.writeString(mPath);
        dest.writeString(mType);
        dest.writeString(mSize);
        dest.writeString(mDate);
        dest.writeString(mCheck);
        dest.writeString(mThumbPath);
        dest.writeString(mDateString);
        dest.writeDouble(mDateDouble);
        dest.writeInt(mThumbGenID);
        dest.writeDouble(mSizeDouble);
        dest.writeString(mMD5);
    }
    
    public static final Parcelable.Creator<GalleryItem> CREATOR = new Parcelable.Creator<GalleryItem>() {
        @Override
        public GalleryItem createFromParcel(Parcel source) {
            GalleryItem item = new GalleryItem();
            item.mLocation = source.readString();
            item.mBucket = source.readString();
            item.mName = source.readString();
            item.mPath = source.readString();
            item.mType = source.readString();
            item.mSize = source.readString();
            item.mDate = source.readString();
            item.mCheck = source.readString();
            item.mThumbPath = source.readString();
            item.mDateString = source.readString();
            item.mDateDouble = source.readDouble();
            item.mThumbGenID = source.readInt();
            item.mSizeDouble = source.readDouble();
            item.mMD5 = source.readString();
            return item;
        }

        @Override
        public GalleryItem[] newArray(int size) {
            return new GalleryItem[size];
        }
    };
}
