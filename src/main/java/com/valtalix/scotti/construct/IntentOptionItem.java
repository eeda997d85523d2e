/*
 * Pairs a title and icon with an Intent. The fields are public, so callers can read or replace
 * them directly as well as through the accessors. The empty constructor leaves all three null.
 */
package com.valtalix.scotti.construct;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class IntentOptionItem {
    public CharSequence mTitle;
    public Drawable mIcon;
    public Intent mAppIntent;

    public IntentOptionItem(CharSequence title, Drawable icon, Intent appIntent) {
        mTitle = title;
        mIcon = icon;
        mAppIntent = appIntent;
    }

    public IntentOptionItem() {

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
