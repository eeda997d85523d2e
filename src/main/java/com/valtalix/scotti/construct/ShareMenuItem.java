/*
 * Pairs a title and icon with an Intent through public fields that callers may also set directly.
 * The empty constructor gives an empty title and null icon and intent. The full constructor stores
 * its arguments as given, null included.
 */
package com.valtalix.scotti.construct;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class ShareMenuItem {
    public CharSequence mTitle = "";
    public Drawable mIcon = null;
    public Intent mAppIntent = null;

    public ShareMenuItem(CharSequence title, Drawable icon, Intent appIntent) {
        mTitle = title;
        mIcon = icon;
        mAppIntent = appIntent;
    }

    public ShareMenuItem() {

    }

    public CharSequence getTitle() {
        return mTitle;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public Intent getAppIntent() {
        return mAppIntent;
    }

    public void setTitle(CharSequence title) {
        mTitle = title;
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
    }

    public void setAppIntent(Intent appIntent) {
        mAppIntent = appIntent;
    }
}
