/*
 * Builds a share menu for the selected files. getSelectUri flattens files and folders into file
 * URIs. getShareToMenu counts mShareToUris plus FileManager's pending downloads to choose single
 * or multiple send, and takes a MIME type from the first file name. It then lists matching
 * activities sorted by label, drops this app's SaveAttachment activity and repeated labels, and
 * appends a copy entry.
 */
package com.valtalix.scotti.filemanager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import com.valtalix.scotti.R;
import com.valtalix.scotti.construct.CopyItem;
import com.valtalix.scotti.construct.ShareMenuItem;

import java.io.File;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UploadShareToUtil {
    
    private static final String TAG = UploadShareToUtil.class.getSimpleName();
    private static Context mContext;
    
    /**
     * Filled by callers; read here only for the item count and the first file name.
     */
    public static ArrayList<Uri> mShareToUris=new ArrayList<Uri>();
    
    /**
     * Recurses depth-first in listFiles order. Empty or unreadable folders add nothing; for
     * example, a folder with a.jpg and sub/b.jpg yields two URIs.
     */
    public static ArrayList<Uri> getSelectUri(File file)
    {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        
        if (file.isDirectory())
        {
            File[] sChildren = file.listFiles();
            for (int i = 0; sChildren != null && i < sChildren.length; i++) {
                uris.addAll(getSelectUri(sChildren[i]));
            } 
        } else {
            uris.add(Uri.fromFile(file));
        }
        
        return uris;
    }    
    
    public static ArrayList<ShareMenuItem> getShareToMenu(Context context)
    {
        mContext=context;

        ArrayList<ShareMenuItem> mShareToMenu=new ArrayList<ShareMenuItem>();
        
        Intent shareIntent = new Intent();
        // For example, one URI plus one pending download totals 2, which selects
        // ACTION_SEND_MULTIPLE.
        if (mShareToUris.size()+FileManager.getTotalDownloadCount() > 1)
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        else
            shareIntent.setAction(Intent.ACTION_SEND);

        String name = "AnyFile";
        if (mShareToUris.size() > 0) {
            name = FileManager.getFileNameFromPath(mShareToUris.get(0).toString());
        }
        else {
            // With no URIs, the download list must hold at least one item, or get(0) throws.
            CopyItem firstItem = FileManager.getDownloadList().get(0);
            
            // A folder leaves the name as "AnyFile", so the type comes from the fallbacks below.
            if (firstItem.isDIR()) {
                
            }
            else {
                name = FileManager.getFileNameFromPath(firstItem.getFilePath());
                if (name.equals("")) name = "AnyFile";
            }
        }
        // The type is tried in order: the JDK file name map, then FileManager.getFileType, then
        // application/octet-stream.
        FileNameMap fileNameMap = URLConnection.getFileNameMap();
        String type = "";
        try {
            type = fileNameMap.getContentTypeFor(name);
        }
        catch (Exception e) {
            Log.e(TAG, "getContentType :: FileName --> "+name);
        }
        if (type == null||type.equals("")) {
            type = FileManager.getFileType(name);
            if (type.equals(""))
                type = "application/octet-stream";
        }
        shareIntent.setType(type);
        
        PackageManager pm=mContext.getPackageManager();
        List<ResolveInfo> list=pm.queryIntentActivities(shareIntent, 0);
        Collections.sort(list, new ResolveInfo.DisplayNameComparator(pm));
        
        for(final ResolveInfo res: list) {
            ShareMenuItem shareOption = new ShareMenuItem();
            shareOption.mTitle=res.loadLabel(pm).toString();
            shareOption.mIcon=res.loadIcon(pm);
            shareOption.mAppIntent=new Intent(shareIntent);
            
            String app_Name=res.activityInfo.name;
            String app_PackageName=res.activityInfo.packageName;
            
            if (app_Name.equals("com.valtalix.scotti.intent.SaveAttachment") && 
                    app_PackageName.equals("com.valtalix.scotti")) { 
                continue;
            }
            
            shareOption.mAppIntent.setComponent(new ComponentName(app_PackageName, app_Name));
            
            // An option is added only when no earlier entry has the same title. Because the list
            // is sorted, the first activity with a given label wins.
            if (mShareToMenu.size() > 0) {
                for (int i = 0; i < mShareToMenu.size(); i++) {
                    
                    if (mShareToMenu.get(i).mTitle.equals(shareOption.mTitle)) break;
                    
                    if (i == mShareToMenu.size() - 1) {
                        mShareToMenu.add(shareOption);
                    }
                }
            }
            else {
                mShareToMenu.add(shareOption);
            }
        }
        
        // The copy entry is always last and has no component set, unlike the app entries.
        ShareMenuItem shareCopy = new ShareMenuItem();
        shareCopy.mTitle=context.getString(R.string.upload_share_menu_copy);
        shareCopy.mIcon=context.getResources().getDrawable(R.drawable.sandisk_copy);
        shareCopy.mAppIntent=new Intent(shareIntent);
        mShareToMenu.add(shareCopy);
        
        return mShareToMenu;
    }
}
