/*
 * Record of one file in a listing: string fields from the constructor, plus values derived from
 * them once. The derived values are a display date, the date and size as numbers, a thumbnail id
 * from ThumbnailUtil.getResourceID(name + path), and a hash string from StringUtil.getMD5 over
 * location, size and path. Only the check value and the name can change later, and setName leaves
 * the thumbnail id that was built from the old name.
 */
package com.valtalix.scotti.construct;

import com.valtalix.scotti.util.StringUtil;
import com.valtalix.scotti.util.ThumbnailUtil;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

public class FileItem {

    private String mCheck = "";
    private String mLocation = "";
    private String mSection = "";
    private String mFolderPrivate = "";
    private String mName = "";
    private String mPath = "";
    private String mType = "";
    private String mSize = "";
    private String mDate = "";
    private String mPrivate = "";
    private String mMD5 = "";
    private String mDateString = "";
    private Double mDateDouble = 0.0;
    private int mThumbGenID = 0;
    private Double mSizeDouble = 0.0;

    /**
     * Leaves every string empty, both numbers at 0.0 and the id at 0; nothing is derived.
     */
    public FileItem() {

    }

    public FileItem(String check, String location, String section,
            String folder, String filename, String filepath, String filetype, String filesize,
            String filedate, String _private) {

        this.mCheck = check;
        this.mLocation = location;
        this.mSection = section;
        this.mFolderPrivate = folder;
        this.mName = filename;
        this.mPath = filepath;
        this.mType = filetype;
        this.mSize = filesize;
        this.mDate = filedate;
        this.mPrivate = _private;
        // A date of "0" shows as "--". Other values are epoch milliseconds formatted as a long
        // date and a short time; for example, "0" would not reach here, but "60000" gives 00:01 on
        // January 1, 1970.
        if (mDate.equals("0")) {
            mDateString = "--";            
        } else {            
            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG,
                    DateFormat.SHORT);
            // A fixed UTC zone keeps the shown time the same on every device.
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            mDateString = df.format(new Date(Long.valueOf(mDate)));     
        }        
        // The date and size must be numeric strings: Double.valueOf throws NumberFormatException
        // otherwise, and NullPointerException on null.
        this.mDateDouble = Double.valueOf(mDate);
        this.mThumbGenID = ThumbnailUtil.getResourceID(mName + mPath);
        this.mSizeDouble = Double.valueOf(mSize);
        // The hash input is location, size and path joined by commas, for example
        // "L,2048,/pics/a.jpg". Name, type and date are left out, so entries that share the
        // location, size and path also share the hash.
        mMD5 = StringUtil.getMD5(mLocation + "," + mSize + "," + mPath);
    }

    public String getCheck() {

        return mCheck;
    }

    public String getLocation() {

        return mLocation;
    }

    public String getSection() {

        return mSection;
    }

    public String getFolderPrivate() {

        return mFolderPrivate;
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

    public String getPrivate() {

        return mPrivate;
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

        this.mCheck = check;
    }

    public void setName(String filename) {

        this.mName = filename;
    }
}
