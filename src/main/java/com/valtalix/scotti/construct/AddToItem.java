/*
 * Mutable holder for a target folder, with its name, its path and a flag, read through
 * isNimbusFile, that marks it as a Nimbus folder. Every field is set by the constructor and can be
 * replaced by its setter.
 */
package com.valtalix.scotti.construct;

public class AddToItem {

    private boolean mIsNimbus;
    private String mFolderName;
    private String mFolderPath;

    public AddToItem(boolean isNimbus, String folderName, String folderPath) {

        this.mIsNimbus = isNimbus;
        this.mFolderName = folderName;
        this.mFolderPath = folderPath;
    }

    public boolean isNimbusFile() {

        return mIsNimbus;
    }

    public String getFolderName() {

        return this.mFolderName;
    }

    public String getFolderPath() {

        return this.mFolderPath;
    }

    public void setIsNimbus(boolean isNimbus) {

        this.mIsNimbus = isNimbus;
    }

    /**
     * The parameter is named fileName, but it replaces the folder name.
     */
    public void setFolderName(String fileName) {

        this.mFolderName = fileName;
    }

    public void setFolderPath(String filePath) {

        this.mFolderPath = filePath;
    }
}
