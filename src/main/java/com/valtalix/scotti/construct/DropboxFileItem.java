/*
 * Record of one file entry with a check flag, section, name, path, type, and size and date
 * strings. Unlike the other file records, it stores no derived values: getDateDouble and
 * getSizeDouble parse the strings on every call, so they reflect setter changes at once.
 */
package com.valtalix.scotti.construct;

public class DropboxFileItem {

    private String mCheck;
    private String mSection;
    private String mFileName;
    private String mFilePath;
    private String mFileType;
    private String mFileSize;
    private String mFileDate;

    /**
     * Nothing is parsed here, so malformed size or date strings are accepted and fail only when
     * the Double getters run.
     */
    public DropboxFileItem(String check, String section, String filename,
            String filepath, String filetype, String filesize, String filedate) {

        this.mCheck = check;
        this.mSection = section;
        this.mFileName = filename;
        this.mFilePath = filepath;
        this.mFileType = filetype;
        this.mFileSize = filesize;
        this.mFileDate = filedate;
    }

    public String getCheck() {

        return mCheck;
    }

    public String getSection() {

        return mSection;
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

    /**
     * Throws NumberFormatException if the date string is not numeric and NullPointerException if
     * it is null; for example, "1500" gives 1500.0.
     */
    public Double getDateDouble() {

        return Double.valueOf(mFileDate);
    }

    /**
     * Parses the same way as the date; a size of "2048" yields 2048.0, and a value set through
     * setFileSize shows here right away.
     */
    public Double getSizeDouble() {

        return Double.valueOf(mFileSize);
    }

    public void setCheck(String check) {

        this.mCheck = check;
    }

    public void setSection(String section) {

        this.mSection = section;
    }

    public void setFileName(String fileName) {

        this.mFileName = fileName;
    }

    public void setFilePath(String filePath) {

        this.mFilePath = filePath;
    }

    public void setFileType(String fileType) {

        this.mFileType = fileType;
    }

    public void setFileSize(String fileSize) {

        this.mFileSize = fileSize;
    }

    public void setFileDate(String fileDate) {

        this.mFileDate = fileDate;
    }
}
