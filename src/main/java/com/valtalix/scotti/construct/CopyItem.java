/*
 * Holder for one item to copy: its path, whether it is a directory and whether it is a Nimbus
 * file. Nothing ties the two flags to the path, so callers set all three.
 */
package com.valtalix.scotti.construct;

public class CopyItem {

    private boolean mIsDIR;
    private boolean mIsNimbus;
    private String mFilePath;

    /**
     * There is no no-arg constructor, so every instance gets all three values here.
     */
    public CopyItem(boolean boolIsDir, boolean isNimbus, String filePath) {

        this.mIsDIR = boolIsDir;
        this.mIsNimbus = isNimbus;
        this.mFilePath = filePath;
    }    

    public boolean isDIR() {

        return mIsDIR;
    }

    public boolean isNimbusFile() {

        return mIsNimbus;
    }

    public String getFilePath() {

        return this.mFilePath;
    }
    
    public void setIsDIR(boolean isDir) {

        this.mIsDIR = isDir;
    }

    public void setIsNimbus(boolean isNimbus) {

        this.mIsNimbus = isNimbus;
    }

    public void setFilePath(String filePath) {

        this.mFilePath = filePath;
    }
}
