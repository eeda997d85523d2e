/*
 * Holder for three strings about one user: a name, a login value and a copy value, each set by the
 * constructor and replaceable by its setter.
 */
package com.valtalix.scotti.construct;

public class AllUserState {

    private String mUserName;
    private String mUserLogin;
    private String mUserCopy;

    /**
     * No value is checked or parsed, and null is stored as given.
     */
    public AllUserState(String UserName, String UserLogin, String UserCopy) {

        this.mUserName = UserName;
        this.mUserLogin = UserLogin;
        this.mUserCopy = UserCopy;
    }

    public String getUserName() {

        return mUserName;
    }

    public String getUserLogin() {

        return mUserLogin;
    }

    public String getUserCopy() {

        return mUserCopy;
    }

    public void setUserName(String UserName) {

        this.mUserName = UserName;
    }

    public void setUserLogin(String UserLogin) {

        this.mUserLogin = UserLogin;
    }

    public void setUserCopy(String UserCopy) {

        this.mUserCopy = UserCopy;
    }
}
