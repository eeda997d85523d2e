/*
 * Builds menus of installed apps that can open or stream a file, one OpenDocumentItem per app,
 * each holding a label, an icon and an explicit intent. Each method resolves a MIME type from the
 * file name, first through URLConnection's FileNameMap and then through FileManager.getFileType.
 * It then asks PackageManager for ACTION_VIEW activities, sorts them by label and keeps one entry
 * per label. The document menus match on type alone. The streaming menus also attach a data Uri,
 * either a local file or a Nimbus URL, so the match also depends on the Uri scheme. The static
 * mContext field is overwritten by each call and read later in that same call.
 */
package com.valtalix.scotti.filemanager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import com.valtalix.scotti.construct.FileItem;
import com.valtalix.scotti.construct.OpenDocumentItem;
import com.valtalix.scotti.construct.VideoItem;
import com.valtalix.scotti.protocol.NimbusAPI;
import com.valtalix.scotti.util.StringUtil;

import java.io.File;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OpenDocumentUtil {

   private final static String TAG = OpenDocumentUtil.class.getSimpleName();
    /**
     * Holds whichever context was passed most recently. It is used only to reach the
     * PackageManager.
     */
    private static Context mContext;

    /**
     * Resolves apps from the file name at the end of the item's path. The intents built here carry
     * an action and a type but no data Uri.
     */
    public static ArrayList<OpenDocumentItem> getOpenDocumentMenu(Context context, FileItem item) {
        mContext = context;
        ArrayList<OpenDocumentItem> mOpenDocumentMenu = new ArrayList<OpenDocumentItem>();

        Intent openIntent = new Intent();

        String name = FileManager.getFileNameFromPath(item.getPath());
        // getContentTypeFor returns null for an unknown extension, and that null triggers the
        // fallback below.
        FileNameMap fileNameMap = URLConnection.getFileNameMap();
        String type = "";

        try {
            type = fileNameMap.getContentTypeFor(name);
        } catch (Exception e) {
            Log.e(TAG, "getContentType :: FileName --> " + name);
        }

        // An empty result is treated the same as null, so the app's own extension table gets a
        // try.
        if (type == null || type.equals("")) {
            type = FileManager.getFileType(name);
        }

        if (type == null) {
            // none associated application
        } else {
            openIntent.setAction(Intent.ACTION_VIEW);
            // setType clears any data on the intent, so resolution here depends on the MIME type
            // alone.
            openIntent.setType(type);

            PackageManager pm = mContext.getPackageManager();
            List<ResolveInfo> list = pm.queryIntentActivities(openIntent, 0);
            // Sorting by display label puts apps with the same label next to each other, and the
            // first one in sorted order is the one kept.
            Collections.sort(list, new ResolveInfo.DisplayNameComparator(pm));
            for (ResolveInfo res : list) {
                OpenDocumentItem openOption = new OpenDocumentItem();
                openOption.mTitle = res.loadLabel(pm).toString();

                openOption.mIcon = res.loadIcon(pm);

                // Copies the shared intent, so each menu entry gets its own component and does not
                // change the others.
                openOption.mAppIntent = new Intent(openIntent);

                String app_Name = res.activityInfo.name;
                String app_PackageName = res.activityInfo.packageName;

                // Makes the intent explicit, so launching it opens this exact activity and does
                // not show a chooser.
                openOption.mAppIntent.setComponent(
                        new ComponentName(app_PackageName, app_Name));

                // Adds the entry only if no earlier entry has an equal title. For example, with
                // menu [A, B] a new "B" matches at i = 1 and is dropped, while a new "C" reaches
                // the last index without a match and is appended.
                if (mOpenDocumentMenu.size() > 0) {
                    int i = 0;
                    for (; i < mOpenDocumentMenu.size(); i++) {
                        if (mOpenDocumentMenu.get(i).mTitle.equals(openOption.mTitle)) break;
                        // The append happens only on the last pass with no match found, so the
                        // check runs once per existing entry.
                        if (i == (mOpenDocumentMenu.size() - 1)) {
                            mOpenDocumentMenu.add(openOption);
                            break;
                        }
                    }
                } else {
                    mOpenDocumentMenu.add(openOption);
                }
            }
        }

        return mOpenDocumentMenu;
    }

    /**
     * Same lookup as the FileItem version, but it takes a bare file name. The name is used as
     * given, and no path is stripped.
     */
    public static ArrayList<OpenDocumentItem> getOpenDocumentMenu(Context context, String fileName) {
        mContext = context;
        ArrayList<OpenDocumentItem> mOpenDocumentMenu = new ArrayList<OpenDocumentItem>();

        Intent openIntent = new Intent();

        FileNameMap fileNameMap = URLConnection.getFileNameMap();
        String type = "";

        try {
            type = fileNameMap.getContentTypeFor(fileName);
        } catch (Exception e) {
            Log.e(TAG, "getContentType :: FileName --> " + fileName);
        }

        if (type == null || type.equals("")) {
            // If both lookups give null, the menu is returned empty.
            type = FileManager.getFileType(fileName);
        }

        if (type == null) {
            // none associated application
        } else {
            openIntent.setAction(Intent.ACTION_VIEW);
            openIntent.setType(type);

            PackageManager pm = mContext.getPackageManager();
            List<ResolveInfo> list = pm.queryIntentActivities(openIntent, 0);
            Collections.sort(list, new ResolveInfo.DisplayNameComparator(pm));
            for (ResolveInfo res : list) {
                OpenDocumentItem openOption = new OpenDocumentItem();
                openOption.mTitle = res.loadLabel(pm).toString();

                openOption.mIcon = res.loadIcon(pm);

                openOption.mAppIntent = new Intent(openIntent);

                String app_Name = res.activityInfo.name;
                String app_PackageName = res.activityInfo.packageName;

                openOption.mAppIntent.setComponent(
                        new ComponentName(app_PackageName, app_Name));

                if (mOpenDocumentMenu.size() > 0) {
                    int i = 0;
                    for (; i < mOpenDocumentMenu.size(); i++) {
                        if (mOpenDocumentMenu.get(i).mTitle.equals(openOption.mTitle)) break;
                        if (i == (mOpenDocumentMenu.size() - 1)) {
                            mOpenDocumentMenu.add(openOption);
                            break;
                        }
                    }
                } else {
                    mOpenDocumentMenu.add(openOption);
                }
            }
        }

        return mOpenDocumentMenu;
    }

    /**
     * Uses the item's name, not its path, for the type lookup. The path is used only to build the
     * data Uri.
     */
    public static ArrayList<OpenDocumentItem> getOpenStreamingMenu(Context context, FileItem item) {
        mContext = context;
        ArrayList<OpenDocumentItem> mOpenDocumentMenu = new ArrayList<OpenDocumentItem>();

        Intent openIntent = new Intent();

        // A name without a known extension falls through to FileManager's table.
        String name = item.getName();
        FileNameMap fileNameMap = URLConnection.getFileNameMap();
        String type = "";

        try {
            type = fileNameMap.getContentTypeFor(name);
        } catch (Exception e) {
            Log.e(TAG, "getContentType :: FileName --> " + name);
        }

        if (type == null || type.equals("")) {
            type = FileManager.getFileType(name);
        }

        if (type == null) {
            // none associated application
        } else {
            openIntent.setAction(Intent.ACTION_VIEW);
            if (item.getLocation().equals("2") || item.getLocation().equals("3")) {
                openIntent.setDataAndType(Uri.fromFile(new File(item.getPath())), type);
            } else {
                openIntent.setDataAndType(Uri.parse(NimbusAPI.getNimbusUrl() + StringUtil.urlEncode(item.getPath())), type);
            }

            PackageManager pm = mContext.getPackageManager();
            // Because the intent now carries both data and type, only activities whose filters
            // accept this scheme and type are returned.
            List<ResolveInfo> list = pm.queryIntentActivities(openIntent, 0);
            Collections.sort(list, new ResolveInfo.DisplayNameComparator(pm));
            for (ResolveInfo res : list) {
                OpenDocumentItem openOption = new OpenDocumentItem();
                openOption.mTitle = res.loadLabel(pm).toString();

                openOption.mIcon = res.loadIcon(pm);

                openOption.mAppIntent = new Intent(openIntent);

                String app_Name = res.activityInfo.name;
                String app_PackageName = res.activityInfo.packageName;

                openOption.mAppIntent.setComponent(
                        new ComponentName(app_PackageName, app_Name));

                if (mOpenDocumentMenu.size() > 0) {
                    int i = 0;
                    for (; i < mOpenDocumentMenu.size(); i++) {
                        if (mOpenDocumentMenu.get(i).mTitle.equals(openOption.mTitle)) break;
                        if (i == (mOpenDocumentMenu.size() - 1)) {
                            mOpenDocumentMenu.add(openOption);
                            break;
                        }
                    }
                } else {
                    mOpenDocumentMenu.add(openOption);
                }
            }
        }

        return mOpenDocumentMenu;
    }

    /**
     * Same as the FileItem streaming menu, but it reads name, path and location from a VideoItem.
     */
    public static ArrayList<OpenDocumentItem> getOpenStreamingMenu(Context context, VideoItem item) {
        mContext = context;
        ArrayList<OpenDocumentItem> mOpenDocumentMenu = new ArrayList<OpenDocumentItem>();

        Intent openIntent = new Intent();

        // The MIME type comes from the video's name alone.
        String name = item.getName();
        FileNameMap fileNameMap = URLConnection.getFileNameMap();
        String type = "";

        try {
            type = fileNameMap.getContentTypeFor(name);
        } catch (Exception e) {
            Log.e(TAG, "getContentType :: FileName --> " + name);
        }

        if (type == null || type.equals("")) {
            type = FileManager.getFileType(name);
        }

        if (type == null) {
            // none associated application
        } else {
            openIntent.setAction(Intent.ACTION_VIEW);
            // Uses the same location test as the FileItem variant to choose between a local file
            // Uri and a Nimbus stream URL.
            if (item.getLocation().equals("2") || item.getLocation().equals("3")) {
                openIntent.setDataAndType(Uri.fromFile(new File(item.getPath())), type);
            } else {
                openIntent.setDataAndType(Uri.parse(NimbusAPI.getNimbusUrl() + StringUtil.urlEncode(item.getPath())), type);
            }

            PackageManager pm = mContext.getPackageManager();
            List<ResolveInfo> list = pm.queryIntentActivities(openIntent, 0);
            Collections.sort(list, new ResolveInfo.DisplayNameComparator(pm));
            for (ResolveInfo res : list) {
                OpenDocumentItem openOption = new OpenDocumentItem();
                openOption.mTitle = res.loadLabel(pm).toString();

                openOption.mIcon = res.loadIcon(pm);

                openOption.mAppIntent = new Intent(openIntent);

                String app_Name = res.activityInfo.name;
                String app_PackageName = res.activityInfo.packageName;

                openOption.mAppIntent.setComponent(
                        new ComponentName(app_PackageName, app_Name));

                if (mOpenDocumentMenu.size() > 0) {
                    int i = 0;
                    for (; i < mOpenDocumentMenu.size(); i++) {
                        if (mOpenDocumentMenu.get(i).mTitle.equals(openOption.mTitle)) break;
                        if (i == (mOpenDocumentMenu.size() - 1)) {
                            mOpenDocumentMenu.add(openOption);
                            break;
                        }
                    }
                } else {
                    mOpenDocumentMenu.add(openOption);
                }
            }
        }

        // Empty when no type was found or no activity matched. Otherwise titles are unique and in
        // label order.
        return mOpenDocumentMenu;
    }
}
