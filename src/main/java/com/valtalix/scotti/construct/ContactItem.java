/*
 * Holder for one contact entry: a check value, an id and a name, all strings that default to empty
 * with the no-arg constructor.
 */
package com.valtalix.scotti.construct;

public class ContactItem {

    private String mCheck = "";
    private String mID = "";
    private String mName = "";

    public ContactItem() {

    }

    /**
     * Arguments are stored as given, so passing null replaces the empty defaults.
     */
    public ContactItem(String check, String id, String name) {

        this.mCheck = check;
        this.mID = id;
        this.mName = name;
    }

    public String getCheck() {

        return mCheck;
    }

    public String getID() {

        return mID;
    }

    public String getName() {

        return mName;
    }

    public void setCheck(String check) {

        this.mCheck = check;
    }

    public void setID(String id) {

        this.mID = id;
    }

    public void setName(String name) {

        this.mName = name;
    }
}
