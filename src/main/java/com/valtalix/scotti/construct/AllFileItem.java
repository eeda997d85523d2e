/*
 * Record of one file in a combined list, built from string fields. The constructor derives a
 * display date, the date and size as numbers, and a thumbnail id from
 * ThumbnailUtil.getResourceID(name + path). Afterwards only the check value can change, through
 * setCheck.
 */
package com.valtalix.scotti.construct;

import com.valtalix.scotti.util.ThumbnailUtil;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

public class AllFileItem {

    private String mCheck = "";
    private String mLocation = "";
    private String mSection = "";
    private String mFolderPrivate = "";
    private String mFileName = "";
    private String mFilePath = "";
    private String mFileType = "";
    private String mFileSize = "";
    private String mFileDate = "";
    private String mPrivate = "";
    private String mDateString = "";
    /**
     * Numeric forms of the date and size strings, filled once by the full constructor; the no-arg
     * constructor leaves them at 0.0 and the id at 0.
     */
    private Double mDateDouble = 0.0;
    private int mThumbGenID = 0;
    private Double mSizeDouble = 0.0;

    public AllFileItem() {

    }

    public AllFileItem(String check, String location, String section,
            String folder, String filename, String filepath, String filetype, String filesize,
            String filedate, String _private) {

        this.mCheck = check;
        this.mLocation = location;
        this.mSection = section;
        this.mFolderPrivate = folder;
        this.mFileName = filename;
        this.mFilePath = filepath;
        this.mFileType = filetype;
        this.mFileSize = filesize;
        this.mFileDate = filedate;
        this.mPrivate = _private;
        // A date of "0" shows as "--". Any other value is read as epoch milliseconds and formatted
        // in UTC with a long date and a short time; for example, "86400000" gives January 2, 1970
        // 00:00, worded by the default locale.
        if (mFileDate.equals("0")) {
            mDateString = "--";            
        } else {            
            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG,
                    DateFormat.SHORT);
            // UTC is fixed, so the shown time does not follow the device's time zone.
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            mDateString = df.format(new Date(Long.valueOf(mFileDate)));     
        }        
        // The date and size must be numeric strings: Double.valueOf throws NumberFormatException
        // otherwise, and NullPointerException on null. A date other than "0" must also parse as a
        // long for the formatting above.
        this.mDateDouble = Double.valueOf(mFileDate);
        this.mThumbGenID = ThumbnailUtil.getResourceID(mFileName + mFilePath);
        this.mSizeDouble = Double.valueOf(mFileSize);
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

    public String getFileName() {

        return mFileName;
    }

    public String getFilePath() {

        return mFilePath;
    }

    public String getFileType() {

        return mFileType;
    }

    public String getFileSize() {

        return mFileSize;
    }

    public String getFileDate() {

        return mFileDate;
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

    public void setCheck(String check) {

        this.mCheck = check;
    }
}
