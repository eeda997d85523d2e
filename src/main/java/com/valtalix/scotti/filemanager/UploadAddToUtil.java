/*
 * Builds the list of upload destinations for an "add to" menu from static availability flags.
 * menuInitialize refreshes FileManager's storage state and turns every flag on. checkLocation then
 * turns one flag off, and getAddToMenu turns more off inside checkAddToFolder, so the calls must
 * come in that order. checkAddToFolder creates each reachable destination folder, on the device
 * through NimbusAPI and on phone storage through FileManager. getAddToMenu then turns the flags
 * that remain on into AddToItem entries.
 */
package com.valtalix.scotti.filemanager;

import android.content.Context;
import android.os.Build;

import com.valtalix.scotti.R;
import com.valtalix.scotti.construct.AddToItem;
import com.valtalix.scotti.protocol.NimbusAPI;

import java.io.File;
import java.util.ArrayList;

public class UploadAddToUtil {
    
    private static boolean bPersonal = false;
    private static boolean bScotti = false;
    private static boolean bScottiCard = false;
    private static boolean bMobile = false;
    private static boolean bMobileCard = false;
    private static Context mContext;
    
    /**
     * Only this method turns the flags back on, so it must run before each menu build; otherwise
     * destinations cleared for an earlier menu stay hidden.
     */
    public static void menuInitialize()
    {
        FileManager.checkMobileExternalStorage();
        FileManager.getAndroidStoragePath();

        bPersonal = true;
        bScotti = true;
        bScottiCard = true;
        bMobile = true;
        bMobileCard = true;
    }
    
    /**
     * Maps "0" to the device, "1" to the device card and "2" to phone storage; any other string,
     * such as "3", clears the phone card. A null location throws from equals.
     */
    public static void checkLocation(String location)
    {
        if (location.equals("0")) {
            bScotti = false;
        } else if (location.equals("1")) {
            bScottiCard = false;
        } else if (location.equals("2")) {
            bMobile = false;
        } else {
            bMobileCard = false;
        }
    }

    /**
     * Creates the upload folder for each destination whose storage is reachable and clears the
     * flag where it is not. It reads mContext, so getAddToMenu sets that first.
     */
    private static void checkAddToFolder()
    {
        //Scotti
        if(NimbusAPI.mNimbusConnectFlag) {
            NimbusAPI.createFolder(mContext, "/storage/Media Drive Upload");
        } else {
            bScotti = false;
        }

        //Scotti card
        if(NimbusAPI.mNimbusConnectFlag && NimbusAPI.sdcardExist) {
            NimbusAPI.createFolder(mContext, "/sdcard/Media Drive Card Upload");
        } else {
            bScottiCard = false;
        }        
        
        if (FileManager.mExternalStorageWriteable){
            // A path of "/" means no internal storage path was found, so the phone destination is
            // dropped.
            if (!FileManager.ANDROID_INTERNAL_PATH.equals("/")) {
                FileManager.createFolder(new File(FileManager.ANDROID_INTERNAL_PATH+
                        "/Gallery"));
            } else {
                bMobile = false;
            }
            // Card folders are created only below API level 19; on newer systems the phone card
            // destination is cleared even when a card is present.
            if (FileManager.mExternalSDCardAvailable && Build.VERSION.SDK_INT < 19) {
                FileManager.createFolder(new File(FileManager.ANDROID_EXTERNAL_PATH+
                        "/Gallery"));
                // The second external path is optional and is "/" when absent.
                if (!FileManager.ANDROID_EXTERNAL_PATH2.equals("/")) {
                    FileManager.createFolder(new File(FileManager.ANDROID_EXTERNAL_PATH2+
                            "/Gallery"));
                }
            } else {
                bMobileCard = false;
            }
        } else {
            bMobile = false;
            bMobileCard = false;
        }
    }       
    
    /**
     * Items are added in a fixed order: device, device card, phone, phone card, second phone card.
     * Phone entries appear only when location is 0 or -1; for example, location 1 yields device
     * entries alone.
     */
    public static ArrayList<AddToItem> getAddToMenu(Context context, int location)
    {
        mContext=context;

        ArrayList<AddToItem> menu=new ArrayList<AddToItem>();
        
        checkAddToFolder();
        
        if(bScotti) {
            menu.add(new AddToItem(true, mContext.getString(R.string.upload_addto_menu_scottireceived), "/storage/Media Drive Upload"));
        }
        
        if(bScottiCard) {
            menu.add(new AddToItem(true, mContext.getString(R.string.upload_addto_menu_scotticardreceived), "/sdcard/Media Drive Card Upload"));
        }
        
        if(bMobile) {
            if (location == 0 || location == -1) {
                menu.add(new AddToItem(false, mContext.getString(R.string.upload_addto_menu_mobilereceived), FileManager.ANDROID_INTERNAL_PATH+"/Gallery"));
            }
        }        
        
        if(bMobileCard) {
            if (location == 0 || location == -1) {
                menu.add(new AddToItem(false, mContext.getString(R.string.upload_addto_menu_mobilecardreceived), FileManager.ANDROID_EXTERNAL_PATH+"/Gallery"));
                if (!FileManager.ANDROID_EXTERNAL_PATH2.equals("/")) {
                    menu.add(new AddToItem(false, mContext.getString(R.string.upload_addto_menu_mobilecardreceived2), FileManager.ANDROID_EXTERNAL_PATH2+"/Gallery"));
                }
            }
        }        
        
        return menu;
    }
}
