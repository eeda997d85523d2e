/*
 * Converts XML replies whose root element is <nimbus> into values for the app: booleans, strings,
 * lists of construct items, and writes to static fields on NimbusAPI and LocalyticsConstants.
 * Every public method uses the same frame. getXPath selects /nimbus and its errcode attribute is
 * parsed, with 999 kept when that fails. On errcode 0 the method calls closeMSCMode and then reads
 * its child elements. On 116 it shows DialogAlert.showMSCToast, and any other code returns the
 * method's starting defaults. Several methods call back into NimbusAPI for each entry, such as the
 * subdirectory calls in getSearchXML and getFolderCountXML, so their results depend on those calls
 * as well as on this reply.
 */
package com.valtalix.scotti.protocol;

import android.content.Context;
import android.util.Log;

import com.valtalix.scotti.alertdialog.DialogAlert;
import com.valtalix.scotti.construct.AddToItem;
import com.valtalix.scotti.construct.AlbumItem;
import com.valtalix.scotti.construct.AllApDevices;
import com.valtalix.scotti.construct.AllFileItem;
import com.valtalix.scotti.construct.AllUserState;
import com.valtalix.scotti.construct.ArtistItem;
import com.valtalix.scotti.construct.ContactFile;
import com.valtalix.scotti.construct.CopyItem;
import com.valtalix.scotti.construct.FileItem;
import com.valtalix.scotti.construct.GalleryAlbum;
import com.valtalix.scotti.construct.GalleryItem;
import com.valtalix.scotti.construct.GalleryList;
import com.valtalix.scotti.construct.GenreItem;
import com.valtalix.scotti.construct.HomeAlbum;
import com.valtalix.scotti.construct.MusicItem;
import com.valtalix.scotti.construct.VideoItem;
import com.valtalix.scotti.filemanager.Dimension;
import com.valtalix.scotti.filemanager.FileManager;
import com.valtalix.scotti.localytics.LocalyticsConstants;
import com.valtalix.scotti.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class NimbusXmlParser {
    private static final String TAG = NimbusXmlParser.class.getSimpleName();

    /**
     * Evaluates an XPath expression against the whole document and returns the matching nodes. A
     * new XPath is built on every call, so no XPath instance is shared between calls. If the root
     * element is not named nimbus, "/nimbus" matches nothing, item(0) is null, and the caller's
     * getAttribute throws inside its try block.
     */
    private static NodeList getXPath(Document doc, String str) throws XPathExpressionException {
        XPath xPath = XPathFactory.newInstance().newXPath();
        return (NodeList) xPath.evaluate(str, doc, XPathConstants.NODESET);
    }

    /**
     * Reads the first <event> element of a successful reply into a two-slot array: slot 0 is its
     * name attribute and slot 1 is the value of its first child node. For example, <event
     * name="copy">done</event> gives {"copy", "done"}. Both slots stay "" on any non-zero errcode
     * or when no event is present.
     */
    public static String[] waitNotify(Document doc) {
        String[] evtNameAry = {"", ""};
        Element info = null;

        // 999 is only a starting value. A missing root, a missing errcode attribute (getAttribute
        // gives "") or non-numeric text all throw inside the try block, and the exception is
        // logged. The code then stays 999, which matches neither branch below, so the empty-string
        // defaults are returned.
        int errCode = 999;
        try {
            NodeList nList = getXPath(doc, "/nimbus");
            info = (Element)nList.item(0);
            errCode = Integer.valueOf(info.getAttribute("errcode"));

        } catch (Exception e) {

            Log.e(TAG, e.getMessage(), e);
        }

        // closeMSCMode runs before anything is read, so a reply with errcode 0 switches the mode
        // off even when it carries no event.
        if (errCode == 0) {
            closeMSCMode();
            // success
            NodeList evtNameNode = info.getElementsByTagName("event");
            // The element must have a first child node before either slot is filled. <event
            // name="x"/> with no text therefore leaves both slots "", even though the name
            // attribute exists.
            if(evtNameNode != null && evtNameNode.item(0) != null && evtNameNode.item(0).getFirstChild() != null) {
                evtNameAry[0] = ((Element)evtNameNode.item(0)).getAttribute("name");
                evtNameAry[1] = evtNameNode.item(0).getFirstChild().getNodeValue();
            }
        }else if(errCode == 116){

            DialogAlert.showMSCToast();
        }
        return evtNameAry;
    }
    /**
     * Returns true only for errcode 0. The reply body is not read, so a successful reply with any
     * content counts as success.
     */
    public static boolean setTimeToNimbus(Document doc) {
        boolean mSuccess = false;
        Element info = null;

        int errCode = 999;
        try {
            NodeList nList = getXPath(doc, "/nimbus");
            info = (Element)nList.item(0);
            errCode = Integer.valueOf(info.getAttribute("errcode"));

        } catch (Exception e) {

            Log.e(TAG, e.getMessage(), e);
        }

        if (errCode == 0) {
            closeMSCMode();
            mSuccess = true;

        }else if(errCode == 116){

            DialogAlert.showMSCToast();
        }
        return mSuccess;
    }

    /**
     * Handles the device-info reply. On success it logs name, serial and versions, stores the
     * firmware version in NimbusAPI.mCurrentVersion, copies it into the analytics dimensions, and
     * walks every storage item. From those items it sets the SD-card flag and the byte sizes of
     * internal storage and the SD card. The return value is true for errcode 0 and false
     * otherwise, whatever the storage content.
     */
    public static boolean getNimbusInfoXML(Document doc){
        boolean mSuccess = false;
        Element info = null;

        int errCode = 999;
        try {
            NodeList nList = getXPath(doc, "/nimbus");
            info = (Element)nList.item(0);
            errCode = Integer.valueOf(info.getAttribute("errcode"));

        } catch (Exception e) {

            Log.e(TAG, e.getMessage(), e);
        }

        if (errCode == 0) {
            closeMSCMode();
            mSuccess = true;

            String name = "";
            // getElementsByTagName searches all descendants, not only direct children, so this
            // takes the first <name> found anywhere under the root in document order.
            NodeList nameElement = info.getElementsByTagName("name");
            if(nameElement != null && nameElement.item(0) != null && nameElement.item(0).getFirstChild() != null)
                name = nameElement.item(0).getFirstChild().getNodeValue();

            String serial = "";
            NodeList serialElement = info.getElementsByTagName("serial");
            if(serialElement != null && serialElement.item(0) != null && serialElement.item(0).getFirstChild() != null)
                serial = serialElement.item(0).getFirstChild().getNodeValue();

            String fwver = "";
            NodeList fwverElement = info.getElementsByTagName("fwver");
            if(fwverElement != null && fwverElement.item(0) != null && fwverElement.item(0).getFirstChild() != null)
                fwver = fwverElement.item(0).getFirstChild().getNodeValue();

            String servicever = "";
            NodeList serviceverElement = info.getElementsByTagName("servicever");
            if(serviceverElement != null && serviceverElement.item(0) != null && serviceverElement.item(0).getFirstChild() != null)
                servicever = serviceverElement.item(0).getFirstChild().getNodeValue();

            // This assignment happens even when <fwver> is absent. A reply without it overwrites
            // any earlier version with "".
            NimbusAPI.mCurrentVersion = fwver;
            // Index 0 of the dimension list is replaced only when the list exists, has at least
            // one slot and the version text is non-empty. An empty version leaves the previous
            // dimension value in place.
            if(LocalyticsConstants.custom_dimensions != null && LocalyticsConstants.custom_dimensions.size() > 0)
            {
                if(!NimbusAPI.mCurrentVersion.equals(""))
                    LocalyticsConstants.custom_dimensions.set(0, NimbusAPI.mCurrentVersion);
            }

            Log.i(TAG+"_getNimbusInfo","name : "+name);
            Log.i(TAG+"_getNimbusInfo","serial : "+serial);
            Log.i(TAG+"_getNimbusInfo","FW Version : "+fwver);
            Log.i(TAG+"_getNimbusInfo","Service Version : "+servicever);

            // Every <storages> element is visited, and every <storageitem> beneath each one. Items
            // are matched purely by their mountpoint text, so their order does not matter.
            NodeList storagesParent = info.getElementsByTagName("storages");
            NimbusAPI.sdcardExist = false;
            for(int j = 0; j < storagesParent.getLength(); j++){
                Element storagesInfo =  (Element) storagesParent.item(j);
                NodeList storageitemInfo = storagesInfo.getElementsByTagName("storageitem");
                for(int i = 0; i < storageitemInfo.getLength(); i++){

                    Element storageitemValue =  (Element) storageitemInfo.item(i);

                    String mountPoint = "";
                    NodeList mountPointElement = storageitemValue.getElementsByTagName("mountpoint");
                    // sdcardExist is cleared before the walk and set when any storage item's
                    // mountpoint is the SD card, whatever the order of the items.
                    // Items without a mountpoint leave it unchanged.
                    if(mountPointElement != null && mountPointElement.item(0) != null && mountPointElement.item(0).getFirstChild() != null){
                        mountPoint = mountPointElement.item(0).getFirstChild().getNodeValue();
                        if(mountPoint.equals("/mnt/sdcard")) {
                            NimbusAPI.sdcardExist = true;
                        }
                    }
                    Log.i("getNimbusInfoXML","mountpoint : "+mountPoint);
                    Log.i("getNimbusInfoXML","sdcardExist : "+NimbusAPI.sdcardExist);

                    String mount = "";
                    NodeList mountElement = storageitemValue.getElementsByTagName("mount");
                    if(mountElement != null && mountElement.item(0) != null && mountElement.item(0).getFirstChild() != null)
                        mount = mountElement.item(0).getFirstChild().getNodeValue();
                    Log.i("getNimbusInfoXML","mount : "+mount);

                    String total = "";
                    NodeList totalElement = storageitemValue.getElementsByTagName("total");
                    if(totalElement != null && totalElement.item(0) != null && totalElement.item(0).getFirstChild() != null)
                        total = totalElement.item(0).getFirstChild().getNodeValue();
                    Log.i("getNimbusInfoXML","total : "+total);

                    String free = "";
                    NodeList freeElement = storageitemValue.getElementsByTagName("free");
                    if(freeElement != null && freeElement.item(0) != null && freeElement.item(0).getFirstChild() != null)
                        free = freeElement.item(0).getFirstChild().getNodeValue();
                    Log.i("getNimbusInfoXML","free : "+free);

                    String fstype = "";
                    NodeList fstypeElement = storageitemValue.getElementsByTagName("fs");
                    if(fstypeElement != null && fstypeElement.item(0) != null && fstypeElement.item(0).getFirstChild() != null)
                        fstype = fstypeElement.item(0).getFirstChild().getNodeValue();
                    Log.i("getNimbusInfoXML","fs : "+fstype);

                    // Only the exact strings "/mnt/storage" and "/mnt/sdcard" select a branch. Any
                    // other mountpoint, including "", is logged but changes no size field.
                    if(mountPoint.equals("/mnt/storage")) {
                        long mlTotalSize = 0, mlFreeSize = 0;
                        try {
                            // Integer.valueOf throws NumberFormatException for "", non-digits or
                            // values above Integer.MAX_VALUE, such as "2147483648". The empty
                            // catch then leaves the count at 0, so the stored size becomes 0
                            // bytes.
                            mlTotalSize = Integer.valueOf(total);
                        } catch (NumberFormatException e) {
                        }
                        // sizes are reported in 4096-byte blocks
                        NimbusAPI.mlStorageTotalSize = 4096L * mlTotalSize;
                        try {
                            mlFreeSize = Integer.valueOf(free);
                        } catch (NumberFormatException e) {
                        }
                        // Same scaling as the total: a free count of "2500" gives 4096L * 2500 =
                        // 10,240,000 bytes. The long literal keeps the product from overflowing
                        // int arithmetic.
                        NimbusAPI.mlStorageFreeSize = 4096L * mlFreeSize;
                        long capacity = 250000;
                        long remain_capacity = mlTotalSize - mlFreeSize;
                        int remain_capacity_percentage = mlTotalSize > 0 ? (int) (100 * remain_capacity/mlTotalSize) : 0;
                        int remain_capacity_int = 0;
                        String remain_capacity_str = "";

                        for(int ni=0;ni<64;ni++)
                        {
                            if(remain_capacity > capacity*(ni+1))
                            {
                            }
                            else
                            {
                                if(remain_capacity == capacity*(ni+1))
                                    remain_capacity_str = String.valueOf(ni+1);
                                else
                                    remain_capacity_str = String.valueOf(ni);

                                if(remain_capacity_str.length()==1)
                                {
                                    remain_capacity_str = "0"+remain_capacity_str;
                                }
                                remain_capacity_str = remain_capacity_str+" GB";
                                break;
                            }
                        }

                        remain_capacity_int = (int) (remain_capacity * 0.004);

                    }else if(mountPoint.equals("/mnt/sdcard")) {
                        // The SD-card branch parses both counts with the same empty catches as the
                        // internal branch, so an unparsable field stores 0 bytes.
                        long mlTotalSize = 0, mlFreeSize = 0;
                        try {
                            mlTotalSize = Integer.valueOf(total);
                        } catch (NumberFormatException e) {
                        }
                        try {
                            mlFreeSize = Integer.valueOf(free);
                        } catch (NumberFormatException e) {
                        }
                        // These fields are written only when an SD-card item is present. A reply
                        // without one leaves the previous SD sizes in NimbusAPI even though
                        // sdcardExist has been cleared.
                        NimbusAPI.mlSDCardFreeSize = 4096L * mlFreeSize;
                        NimbusAPI.mlSDCardTotalSize = 4096L * mlTotalSize;
                    }

                }
            }
        }else if(errCode == 116){

            DialogAlert.showMSCToast();
        }
        return mSuccess;
    }


    /**
     * True only on errcode 0. Nothing else in the reply is inspected, so the caller learns success
     * or failure and nothing more.
     */
    public static boolean getCopyXML(Document doc) {
        boolean mSuccess = false;
        Element info = null;

        int errCode = 999;
        try {
            NodeList nList = getXPath(doc, "/nimbus");
            info = (Element)nList.item(0);
            errCode = Integer.valueOf(info.getAttribute("errcode"));

        } catch (Exception e) {

            Log.e(TAG, e.getMessage(), e);
        }

        if (errCode == 0) {
            closeMSCMode();
            mSuccess = true;
        }else if(errCode == 116){

            DialogAlert.showMSCToast();
        }
        return mSuccess;
    }

    /**
     * Reports success exactly when errcode is 0. A missing or non-numeric errcode falls back to
     * 999 and yields false without a toast.
     */
    public static boolean getDeleteXML(Document doc) {
        boolean mSuccess = false;
        Element info = null;

        int errCode = 999;
        try {
            NodeList nList = getXPath(doc, "/nimbus");
            info = (Element)nList.item(0);
            errCode = Integer.valueOf(info.getAttribute("errcode"));

        } catch (Exception e) {

            Log.e(TAG, e.getMessage(), e);
        }

        if (errCode == 0) {
            closeMSCMode();
            mSuccess = true;

        }else if(errCode == 116){
            DialogAlert.showMSCToast();
        }
        return mSuccess;
    }

    /**
     * Like the copy and delete handlers, this method checks only the status code. Despite the
     * name, no file details are extracted from the reply.
     */
    public static boolean getFileInfo(Document doc) {
        boolean mSuccess = false;
        Element info = null;

        int errCode = 999;
        try {
            NodeList nList = getXPath(doc, "/nimbus");
            info = (Element)nList.item(0);
            errCode = Integer.valueOf(info.getAttribute("errcode"));

        } catch (Exception e) {

            Log.e(TAG, e.getMessage(), e);
        }

        if (errCode == 0) {
            closeMSCMode();
            mSuccess = true;
        }  else if(errCode == 116){
            DialogAlert.showMSCToast();
        }
        return mSuccess;
    }

    /**
     * Returns the value of the first <bytes> element inside the first <entry> of a successful
     * reply, or 0 when the code is not 0 or <bytes> has no text.
     */
    public static long getFileSize(Document doc) {
        long lSize = 0;
        Element info = null;

        int errCode = 999;
        try {
            NodeList nList = getXPath(doc, "/nimbus");
            info = (Element) nList.item(0);
            errCode = Integer.valueOf(info.getAttribute("errcode"));

        } catch (Exception e) {

            Log.e(TAG, e.getMessage(), e);
        }

        if (errCode == 0) {
            closeMSCMode();
            // A successful reply must contain at least one <entry>. Otherwise item(0) is null and
            // the getElementsByTagName call on the next-but-one line throws outside the try block.
            NodeList itemList = info.getElementsByTagName("entry");
            info = (Element)itemList.item(0);
            NodeList entryList = info.getElementsByTagName("bytes");

            // Long.parseLong is not wrapped here, so non-numeric <bytes> text propagates
            // NumberFormatException to the caller instead of returning 0.
            if (entryList != null && entryList.item(0) != null && entryList.item(0).getFirstChild() != null)
                lSize = Long.parseLong(entryList.item(0).getFirstChild().getNodeValue());
        }  else if(errCode == 116){
            DialogAlert.showMSCToast();
        }
        return lSize;
    }


    /**
     * Returns free space in bytes for one volume. With bIsSDcard true it looks for the
     * "/mnt/sdcard" item, and with false for "/mnt/storage". The result is 0 when no item matches,
     * the code is not 0, or the matching item has no <free> text.
     */
    public static long getFreeSpace(Document doc, boolean bIsSDcard) {
        long lSize = 0;
        Element info = null;

        int errCode = 999;
        try {
            NodeList nList = getXPath(doc, "/nimbus");
            info = (Element) nList.item(0);
            errCode = Integer.valueOf(info.getAttribute("errcode"));

        } catch (Exception e) {

            Log.e(TAG, e.getMessage(), e);
        }

        if (errCode == 0) {
            closeMSCMode();
            // Only the first <storages> element is searched, unlike getNimbusInfoXML, which walks
            // all of them. A successful reply with no <storages> makes info null and the next
            // lookup throws.
            NodeList itemList = info.getElementsByTagName("storages");
            info = (Element)itemList.item(0);

            NodeList storageitemInfo = info.getElementsByTagName("storageitem");
            for(int i=0; i < storageitemInfo.getLength(); i++){

                Element storageitemValue =  (Element) storageitemInfo.item(i);

                String mountPoint = "";
                NodeList mountPointElement = storageitemValue.getElementsByTagName("mountpoint");
                if(mountPointElement != null && mountPointElement.item(0) != null && mountPointElement.item(0).getFirstChild() != null)
                    mountPoint = mountPointElement.item(0).getFirstChild().getNodeValue();

                long free = 0;
                NodeList freeElement = storageitemValue.getElementsByTagName("free");
                if(freeElement != null && freeElement.item(0) != null && freeElement.item(0).getFirstChild() != null)
                    free = Long.parseLong(freeElement.item(0).getFirstChild().getNodeValue());


                // && binds tighter than ||, so this reads as (SD requested and SD item) or
                // (internal requested and internal item).
                if(bIsSDcard && mountPoint.equals("/mnt/sdcard")
                        || !bIsSDcard && mountPoint.equals("/mnt/storage")) {
                    // The first matching item wins because of the break. Its block count is scaled
                    // by 4096, for example free 300 gives 1,228,800 bytes.
                    lSize = 4096L * free;
                    break;
                }
            }
        } else if(errCode == 116){
            DialogAlert.showMSCToast();
        }
        return lSize;
    }

    /**
     * Builds one AllFileItem per <entry> of a directory listing under path, skipping names that
     * start with a dot. Each item carries a location flag from getLocation, a type "1" or "2" from
     * getSection, the raw byte count as text and the modification value scaled by 1000. A non-zero
     * errcode gives an empty list.
     */
    public static ArrayList<AllFileItem> getDirXML(Document doc, String path) {
        ArrayList<AllFileItem> arrResult = new ArrayList<AllFileItem>();
        Element info = null;

        int errCode = 999;
        try {
            NodeList nList = getXPath(doc, "/nimbus");
            info = (Element)nList.item(0);
            errCode = Integer.valueOf(info.getAttribute("errcode"));

        } catch (Exception e) {

            Log.e(TAG, e.getMessage(), e);
        }

        if (errCode == 0) {
            closeMSCMode();
            // The reply must contain an <items> element when errcode is 0. Otherwise info becomes
            // null and the following getElementsByTagName throws.
            NodeList itemList = info.getElementsByTagName("items");
            info = (Element)itemList.item(0);

            NodeList entryInfo = info.getElementsByTagName("entry");
            for(int i=0; i < entryInfo.getLength(); i++){
                Element entryValue =  (Element) entryInfo.item(i);

                // Boolean.valueOf is true only for "true" in any letter case. A missing attribute
                // ("") or any other text such as "1" counts as a file.
                boolean isDir = Boolean.valueOf(entryValue.getAttribute("is_dir"));

                String fileNodeName = "";
                NodeList fileNodeElement = entryValue.getElementsByTagName("path");
                if(fileNodeElement != null && fileNodeElement.item(0) != null && fileNodeElement.item(0).getFirstChild() != null)
                    fileNodeName = fileNodeElement.item(0).getFirstChild().getNodeValue();

                long fileSize = 0;
                NodeList sizeElement = entryValue.getElementsByTagName("bytes");
                if(sizeElement != null && sizeElement.item(0) != null && sizeElement.item(0).getFirstChild() != null)
                    fileSize = Long.parseLong(sizeElement.item(0).getFirstChild().getNodeValue());

                long fileDate = 0;
                NodeList DateElement = entryValue.getElementsByTagName("modified");
                if(DateElement != null && DateElement.item(0) != null && DateElement.item(0).getFirstChild() != null)
                    fileDate = Long.parseLong(DateElement.item(0).getFirstChild().getNodeValue());



                // The raw <path> text is used as the name without trimming, so this method relies
                // on the reply giving bare entry names that are joined onto path below.
                String fileName = fileNodeName;
                // The <modified> number is multiplied by 1000 and turned into text, for example
                // 1500 becomes "1500000". A missing value gives "0".
                String lastModified = String.valueOf(fileDate * 1000);
                String extern = FileManager.getFileType(fileName, isDir);
                String size = String.valueOf(fileSize);
                // getPrivate returns "0" for any input, so fileLocation and folder_private are
                // both "0" here.
                String fileLocation = getPrivate(path +File.separator + fileNodeName);
                // getPath joins the entry name onto the requested directory without doubling the
                // slash at the root, for example ("/", "a.txt") gives "/a.txt".
                String section = getPath(path, fileNodeName);
                String internal = getLocation(section);
                String section_type = getSection(isDir);
                String folder_private = getPrivate(path +File.separator + fileNodeName);

                // indexOf(".") is 0 only when the name starts with a dot. ".thumbs" is skipped,
                // while "a.txt" (index 1) and "" (index -1) are kept.
                if(fileName.indexOf(".") !=0){
                    arrResult.add(new AllFileItem("0",internal,section_type,fileLocation,fileName,section,extern,size,lastModified,folder_private));
                }
            }
        }else if(errCode == 116){
            DialogAlert.showMSCToast();
        }
        return arrResult;
    }

    /**
     * Same parsing as getDirXML, step for step, but produces FileItem objects. A change to the
     * field mapping in one of the two should be mirrored in the other.
     */
    public static ArrayList<FileItem> getDirPageXML(Document doc, String path) {
        ArrayList<FileItem> arrResult = new ArrayList<FileItem>();
        Element info = null;

        int errCode = 999;
        try {
            NodeList nList = getXPath(doc, "/nimbus");
            info = (Element)nList.item(0);
            errCode = Integer.valueOf(info.getAttribute("errcode"));

        } catch (Exception e) {

            Log.e(TAG, e.getMessage(), e);
        }

        if (errCode == 0) {
            closeMSCMode();
            NodeList itemList = info.getElementsByTagName("items");
            info = (Element)itemList.item(0);

            NodeList entryInfo = info.getElementsByTagName("entry");
            for(int i=0; i < entryInfo.getLength(); i++){
                Element entryValue =  (Element) entryInfo.item(i);

                boolean isDir = Boolean.valueOf(entryValue.getAttribute("is_dir"));

                String fileNodeName = "";
                NodeList fileNodeElement = entryValue.getElementsByTagName("path");
                if(fileNodeElement != null && fileNodeElement.item(0) != null && fileNodeElement.item(0).getFirstChild() != null)
                    fileNodeName = fileNodeElement.item(0).getFirstChild().getNodeValue();

                long fileSize = 0;
                NodeList sizeElement = entryValue.getElementsByTagName("bytes");
                if(sizeElement != null && sizeElement.item(0) != null && sizeElement.item(0).getFirstChild() != null)
                    fileSize = Long.parseLong(sizeElement.item(0).getFirstChild().getNodeValue());

                long fileDate = 0;
                NodeList DateElement = entryValue.getElementsByTagName("modified");
                if(DateElement != null && DateElement.item(0) != null && DateElement.item(0).getFirstChild() != null)
                    fileDate = Long.parseLong(DateElement.item(0).getFirstChild().getNodeValue());



                String fileName = fileNodeName;
                String lastModified = String.valueOf(fileDate * 1000);
                String extern = FileManager.getFileType(fileName, isDir);
                String size = String.valueOf(fileSize);
                String fileLocation = getPrivate(path +File.separator + fileNodeName);
                String section = getPath(path, fileNodeName);
                String internal = getLocation(section);
                String section_type = getSection(isDir);
                String folder_private = getPrivate(path +File.separator + fileNodeName);

                if(fileName.indexOf(".") !=0){
                    arrResult.add(new FileItem("0",internal,section_type,fileLocation,fileName,section,extern,size,lastModified,folder_private));
                }
            }
        }else if(errCode == 116){
            DialogAlert.showMSCToast();
        }
        return arrResult;
    }

    /**
     * Lists contact files in a directory. Each non-hidden entry whose name ends in ".vcf", in any
     * case, becomes a ContactFile holding the name and its full path. Directories are not told
     * apart here, so a directory named like "x.vcf" would pass the same test.
     */
    public static ArrayList<ContactFile> getDirContactPageXML(Document doc, String path) {
        ArrayList<ContactFile> arrResult = new ArrayList<ContactFile>();
        Element info = null;

        int errCode = 999;
        try {
            NodeList nList = getXPath(doc, "/nimbus");
            info = (Element)nList.item(0);
            errCode = Integer.valueOf(info.getAttribute("errcode"));

        } catch (Exception e) {

            Log.e(TAG, e.getMessage(), e);
        }

        if (errCode == 0) {
            closeMSCMode();
            NodeList itemList = info.getElementsByTagName("items");
            info = (Element)itemList.item(0);

            NodeList entryInfo = info.getElementsByTagName("entry");
            for(int i=0; i < entryInfo.getLength(); i++){
                Element entryValue =  (Element) entryInfo.item(i);

                String fileNodeName = "";
                NodeList fileNodeElement = entryValue.getElementsByTagName("path");
                if(fileNodeElement != null && fileNodeElement.item(0) != null && fileNodeElement.item(0).getFirstChild() != null)
                    fileNodeName = fileNodeElement.item(0).getFirstChild().getNodeValue();

                String fileName = fileNodeName;
                // The location is built with getPath, so entries under "/" come out as "/name"
                // rather than "//name".
                String fileLocation = getPath(path, fileNodeName);

                // The hidden-name test runs first, so ".vcf" and ".old.vcf" are both rejected
                // before checkVCFFile is consulted.
                if(fileName.indexOf(".") !=0 && checkVCFFile(fileName)){
                    arrResult.add(new ContactFile(fileName, fileLocation));
                }
            }
        }else if(errCode == 116){
            DialogAlert.showMSCToast();
        }
        return arrResult;
    }

    /**
     * Collects files and directories whose names contain key, case-insensitively, and then
     * descends into every non-hidden directory through NimbusAPI.getSearchList. Results for a
     * directory are appended right after that directory's own entry, if it matched, so one call
     * can return matches from many levels.
     */
    public static ArrayList<AllFileItem> getSearchXML(Context context, Document doc, String path, String key) {
        ArrayList<AllFileItem> arrResult = new ArrayList<AllFileItem>();
        Element info = null;

        int errCode = 999;
        try {
            NodeList nList = getXPath(doc, "/nimbus");
            info = (Element)nList.item(0);
            errCode = Integer.valueOf(info.getAttribute("errcode"));

        } catch (Exception e) {

            Log.e(TAG, e.getMessage(), e);
        }

        if (errCode == 0) {
            closeMSCMode();
            NodeList itemList = info.getElementsByTagName("items");
            info = (Element)itemList.item(0);

            NodeList entryInfo = info.getElementsByTagName("entry");
            for(int i=0; i < entryInfo.getLength(); i++){
                Element entryValue =  (Element) entryInfo.item(i);

                boolean isDir = Boolean.valueOf(entryValue.getAttribute("is_dir"));

                String fileNodeName = "";
                NodeList fileNodeElement = entryValue.getElementsByTagName("path");
                if(fileNodeElement != null && fileNodeElement.item(0) != null && fileNodeElement.item(0).getFirstChild() != null)
                    fileNodeName = fileNodeElement.item(0).getFirstChild().getNodeValue();

                long fileSize = 0;
                NodeList sizeElement = entryValue.getElementsByTagName("bytes");
                if(sizeElement != null && sizeElement.item(0) != null && sizeElement.item(0).getFirstChild() != null)
                    fileSize = Long.parseLong(sizeElement.item(0).getFirstChild().getNodeValue());

                long fileDate = 0;
                NodeList DateElement = entryValue.getElementsByTagName("modified");
                if(DateElement != null && DateElement.item(0) != null && DateElement.item(0).getFirstChild() != null)
                    fileDate = Long.parseLong(DateElement.item(0).getFirstChild().getNodeValue());



                String fileName = fileNodeName;
                String lastModified = String.valueOf(fileDate * 1000);
                String extern = FileManager.getFileType(fileName, isDir);
                // Unlike getDirXML, the size is passed through Dimension.SizeFormat, so this list
                // carries formatted size text rather than a raw byte count.
                String size = Dimension.SizeFormat(fileSize);
                String fileLocation = getPrivate(path +File.separator + fileNodeName);
                String section = getPath(path, fileNodeName);
                String internal = getLocation(section);
                String section_type = getSection(isDir);
                String folder_private =getPrivate(path +File.separator + fileNodeName);

                if(fileName.indexOf(".") !=0){
                    // Both sides are lower-cased with Locale.US so the match does not change with
                    // the device language. For example key "Doc" matches "mydocs.txt", and an
                    // empty key matches every non-hidden entry.
                    if(fileName.toLowerCase(Locale.US).contains(key.toLowerCase(Locale.US)))
                        arrResult.add(new AllFileItem("0",internal,section_type,fileLocation,fileName,section,extern,size,lastModified,folder_private));

                    // The descent happens whether or not the directory's own name matched. Hidden
                    // directories are never searched, because this test sits inside the dot check.
                    if(isDir){
                        ArrayList<AllFileItem> arr = NimbusAPI.getSearchList(context, section, key);
                        arrResult.addAll(arr);
                    }

                }
            }
        }else if(errCode == 116){
            DialogAlert.showMSCToast();
        }

        return arrResult;
    }

    /**
     * Builds CopyItem entries for every non-hidden entry in a listing, each marked checked and
     * carrying its directory flag and full path. The result feeds copy selection with everything
     * pre-selected.
     */
    public static ArrayList<CopyItem> getFolderListXML(Document doc, String path) {
        ArrayList<CopyItem> arrResult = new ArrayList<CopyItem>();
        Element info = null;

        int errCode = 999;
        try {
            NodeList nList = getXPath(doc, "/nimbus");
            info = (Element)nList.item(0);
            errCode = Integer.valueOf(info.getAttribute("errcode"));

        } catch (Exception e) {

            Log.e(TAG, e.getMessage(), e);
        }

        if (errCode == 0) {
            closeMSCMode();
            NodeList itemList = info.getElementsByTagName("items");
            info = (Element)itemList.item(0);

            NodeList entryInfo = info.getElementsByTagName("entry");
            for(int i=0; i < entryInfo.getLength(); i++){
                Element entryValue =  (Element) entryInfo.item(i);

                boolean isDir = Boolean.valueOf(entryValue.getAttribute("is_dir"));

                String fileNodeName = "";
                NodeList fileNodeElement = entryValue.getElementsByTagName("path");
                if(fileNodeElement != null && fileNodeElement.item(0) != null && fileNodeElement.item(0).getFirstChild() != null)
                    fileNodeName = fileNodeElement.item(0).getFirstChild().getNodeValue();

                String file_name = fileNodeName;
                // This join does not use getPath, so a path of "/" produces "//name" here, unlike
                // in the listing methods that call getPath.
                String section = path + File.separator + fileNodeName;
                boolean checked = true;

                if(file_name.indexOf(".") !=0){
                    arrResult.add(new CopyItem(isDir,checked,section));
                }
            }
        }else if(errCode == 116){
            DialogAlert.showMSCToast();
        }
        return arrResult;
    }

    /**
     * Counts files beneath path. Each non-directory entry adds 1, and each directory adds whatever
     * NimbusAPI.getFolderCount returns for it, so directories themselves are not counted. Hidden
     * entries are counted too, since no dot test is applied. For example, two files plus one
     * directory for which getFolderCount returns 3 gives 5.
     */
    public static int getFolderCountXML(Context context, Document doc, String path) {
        int folderCount = 0;
        Element info = null;

        int errCode = 999;
        try {
            NodeList nList = getXPath(doc, "/nimbus");
            info = (Element)nList.item(0);
            errCode = Integer.valueOf(info.getAttribute("errcode"));

        } catch (Exception e) {

            Log.e(TAG, e.getMessage(), e);
        }

        if (errCode == 0) {
            closeMSCMode();
            NodeList itemList = info.getElementsByTagName("items");
            info = (Element)itemList.item(0);

            NodeList entryInfo = info.getElementsByTagName("entry");
            for(int i=0; i < entryInfo.getLength(); i++){
                Element entryValue =  (Element) entryInfo.item(i);

                boolean isDir = Boolean.valueOf(entryValue.getAttribute("is_dir"));
                if(isDir){
                    String fileNodeName = "";
                    NodeList fileNodeElement = entryValue.getElementsByTagName("path");
                    if(fileNodeElement != null && fileNodeElement.item(0) != null && fileNodeElement.item(0).getFirstChild() != null)
                        fileNodeName = fileNodeElement.item(0).getFirstChild().getNodeValue();

                    String section = path + File.separator + fileNodeName;
                    // Each directory triggers a nested count through NimbusAPI before the loop
                    // moves on, so the total for a deep tree is built up one directory at a time.
                    int subFolderCount = NimbusAPI.getFolderCount(context, section);
                    folderCount += subFolderCount;
                }else{
                    folderCount += 1;
                }
            }
        }else if(errCode == 116){
            DialogAlert.showMSCToast();
        }
        return folderCount;
    }

    /**
     * Returns true when the folder-creation reply has errcode 0 or 17. Both codes run
     * closeMSCMode, so a caller cannot tell them apart from the return value.
     */
    public static boolean getCreateFolderXML(Document doc) {
        boolean mSuccess = false;
        Element info = null;

        int errCode = 999;
        try {
            NodeList nList = getXPath(doc, "/nimbus");
            info = (Element)nList.item(0);
            errCode = Integer.valueOf(info.getAttribute("errcode"));

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        if (errCode == 0 || errCode == 17) {
            closeMSCMode();
            mSuccess = true;
        }else if(errCode == 116){
            DialogAlert.showMSCToast();
        }
        return mSuccess;
    }

    /**
     * Returns the <thumbnail> text of the last entry that has one. Entries without a thumbnail do
     * not clear an earlier value, and a reply with no thumbnails returns "".
     */
    public static String getThumbnailPathXML(Document doc) {
        String thumbnail = "";
        Element info = null;

        int errCode = 999;
        try {
            NodeList nList = getXPath(doc, "/nimbus");
            info = (Element)nList.item(0);
            errCode = Integer.valueOf(info.getAttribute("errcode"));

        } catch (Exception e) {

            Log.e(TAG, e.getMessage(), e);
        }

        if (errCode == 0) {
            closeMSCMode();
            NodeList itemList = info.getElementsByTagName("items");
            info = (Element)itemList.item(0);

            NodeList entryInfo = info.getElementsByTagName("entry");
            for(int i=0; i < entryInfo.getLength(); i++){
                Element entryValue =  (Element) entryInfo.item(i);

                NodeList section_node_element = entryValue.getElementsByTagName("thumbnail");
                if(section_node_element != null && section_node_element.item(0) != null && section_node_element.item(0).getFirstChild() != null)
                    thumbnail = section_node_element.item(0).getFirstChild().getNodeValue();
            }
        }else if(errCode == 116){
            DialogAlert.showMSCToast();
        }
        return thumbnail;
    }

    /**
     * Builds the album choices for an "add to" list. For each entry it reads the <album> name,
     * asks NimbusAPI.getAlbumPath for that album's path, and keeps only the part before the final
     * slash. Every item is created with the flag true.
     */
    public static ArrayList<AddToItem> getAddToAlbumXML(Context context, Document doc) {
        ArrayList<AddToItem> arrResult = new ArrayList<AddToItem>();
        Element info = null;

        int errCode = 999;
        try {
            NodeList nList = getXPath(doc, "/nimbus");
            info = (Element)nList.item(0);
            errCode = Integer.valueOf(info.getAttribute("errcode"));

        } catch (Exception e) {

            Log.e(TAG, e.getMessage(), e);
        }

        if (errCode == 0) {
            closeMSCMode();
            NodeList itemList = info.getElementsByTagName("items");
            info = (Element)itemList.item(0);

            NodeList entryInfo = info.getElementsByTagName("entry");
            for(int i=0; i < entryInfo.getLength(); i++){
                Element entryValue =  (Element) entryInfo.item(i);

                boolean section_type = true;
                String section = "";
                String path = "";
                NodeList album_node_element = entryValue.getElementsByTagName("album");
                if(album_node_element != null && album_node_element.item(0) != null && album_node_element.item(0).getFirstChild() != null)
                    section = album_node_element.item(0).getFirstChild().getNodeValue();

                // One NimbusAPI call is made per entry, in entry order, so the cost of this method
                // grows with the number of albums.
                path = NimbusAPI.getAlbumPath(context, section);

                // Everything from the last slash on is removed, for example
                // "/mnt/storage/Photos/a.jpg" becomes "/mnt/storage/Photos". A path with no slash
                // is kept whole, and "/a.jpg" becomes "".
                if (path.lastIndexOf("/") >= 0)
                    path = path.substring(0, path.lastIndexOf("/"));

                arrResult.add(new AddToItem(section_type,section,path));
            }
        }else if(errCode == 116){
            DialogAlert.showMSCToast();
        }
        return arrResult;
    }

    /**
     * Returns the <path> of the last entry in a successful reply. The local is reset to "" for
     * each entry and copied unconditionally, so a final entry without <path> returns "" even if
     * earlier entries had one.
     */
    public static String getAlbumPathXML(Document doc) {
        String path = "";
        Element info = null;

        int errCode = 999;
        try {
            NodeList nList = getXPath(doc, "/nimbus");
            info = (Element)nList.item(0);
            errCode = Integer.valueOf(info.getAttribute("errcode"));

        } catch (Exception e) {

            Log.e(TAG, e.getMessage(), e);
        }

        if (errCode == 0) {
            closeMSCMode();
            NodeList itemList = info.getElementsByTagName("items");
            info = (Element)itemList.item(0);

            NodeList entryInfo = info.getElementsByTagName("entry");
            for(int i=0; i < entryInfo.getLength(); i++){
                Element entryValue =  (Element) entryInfo.item(i);

                String section = "";
                NodeList section_node_element = entryValue.getElementsByTagName("path");
                if(section_node_element != null && section_node_element.item(0) != null && section_node_element.item(0).getFirstChild() != null)
                    section = section_node_element.item(0).getFirstChild().getNodeValue();

                path = section;
            }
        }else if(errCode == 116){
            DialogAlert.showMSCToast();
        }
        return path;
    }


    /**
     * Builds a GalleryAlbum for each album entry with its name, id, parent directory, item count
     * text and a thumbnail array fetched through NimbusAPI.getPhotoAlbumThumbnailPath. The album
     * id is read before that call because it is the argument.
     */
    public static ArrayList<GalleryAlbum> getPhotoAlbumXML(Context context, Document doc) {
        ArrayList<GalleryAlbum> arrResult = new ArrayList<GalleryAlbum>();
        Element info = null;

        int errCode = 999;
        try {
            NodeList nList = getXPath(doc, "/nimbus");
            info = (Element)nList.item(0);
            errCode = Integer.valueOf(info.getAttribute("errcode"));

        } catch (Exception e) {

            Log.e(TAG, e.getMessage(), e);
        }

        if (errCode == 0) {
            closeMSCMode();
            NodeList itemList = info.getElementsByTagName("items");
            info = (Element)itemList.item(0);

            NodeList entryInfo = info.getElementsByTagName("entry");

            for(int i=0; i < entryInfo.getLength(); i++){
                Element entryValue =  (Element) entryInfo.item(i);

                String size = "";
                // The count attribute is kept as text, and String.valueOf of a String returns that
                // same string. A missing attribute gives "" instead of "0".
                size = String.valueOf(entryValue.getAttribute("count"));

                String name = "";
                NodeList name_node_element = entryValue.getElementsByTagName("album");
                if(name_node_element != null && name_node_element.item(0) != null && name_node_element.item(0).getFirstChild() != null)
                    name = name_node_element.item(0).getFirstChild().getNodeValue();

                String folder_private = "";
                NodeList folder_private_node_element = entryValue.getElementsByTagName("album_id");
                if(folder_private_node_element != null && folder_private_node_element.item(0) != null && folder_private_node_element.item(0).getFirstChild() != null)
                    folder_private = folder_private_node_element.item(0).getFirstChild().getNodeValue();

                // The <album_id> text is the key for the thumbnail lookup. An entry without an id
                // sends "" and gets whatever NimbusAPI returns for it.
                String[] thumb = NimbusAPI.getPhotoAlbumThumbnailPath(context, folder_private);

                String path = "";
                NodeList path_node_element = entryValue.getElementsByTagName("path");
                if(path_node_element != null && path_node_element.item(0) != null && path_node_element.item(0).getFirstChild() != null) {
                    String fullPath = path_node_element.item(0).getFirstChild().getNodeValue();
                    // The directory is the <path> text up to, but not including, its last slash. A
                    // path with no slash leaves path as "", unlike getAddToAlbumXML, which keeps
                    // such a path whole.
                    if(fullPath.lastIndexOf("/") >= 0){
                        path = fullPath.substring(0, fullPath.lastIndexOf("/"));
                    }
                }

                arrResult.add(new GalleryAlbum("0", name, folder_private, path, size, thumb, "0"));
            }
        }else if(errCode == 116){
            DialogAlert.showMSCToast();
        }
        return arrResult;
    }

    /**
     * Same parsing as getPhotoAlbumXML, but the thumbnail comes from getPhotoAlbumONEThumbnailPath
     * as a single string and the result is a list of GalleryList objects.
     */
    public static ArrayList<GalleryList> getPhotoAlbumONEXML(Context context, Document doc) {
        ArrayList<GalleryList> arrResult = new ArrayList<GalleryList>();
        Element info = null;

        int errCode = 999;
        try {
            NodeList nList = getXPath(doc, "/nimbus");
            info = (Element)nList.item(0);
            errCode = Integer.valueOf(info.getAttribute("errcode"));

        } catch (Exception e) {

            Log.e(TAG, e.getMessage(), e);
        }

        if (errCode == 0) {
            closeMSCMode();
            NodeList itemList = info.getElementsByTagName("items");
            info = (Element)itemList.item(0);

            NodeList entryInfo = info.getElementsByTagName("entry");

            for(int i=0; i < entryInfo.getLength(); i++){
                Element entryValue =  (Element) entryInfo.item(i);

                String size = "";
                size = String.valueOf(entryValue.getAttribute("count"));

                String name = "";
                NodeList name_node_element = entryValue.getElementsByTagName("album");
                if(name_node_element != null && name_node_element.item(0) != null && name_node_element.item(0).getFirstChild() != null)
                    name = name_node_element.item(0).getFirstChild().getNodeValue();

                String folder_private = "";
                NodeList folder_private_node_element = entryValue.getElementsByTagName("album_id");
                if(folder_private_node_element != null && folder_private_node_element.item(0) != null && folder_private_node_element.item(0).getFirstChild() != null)
                    folder_private = folder_private_node_element.item(0).getFirstChild().getNodeValue();

                String thumb = NimbusAPI.getPhotoAlbumONEThumbnailPath(context, folder_private);

                String path = "";
                NodeList path_node_element = entryValue.getElementsByTagName("path");
                if(path_node_element != null && path_node_element.item(0) != null && path_node_element.item(0).getFirstChild() != null) {
                    String fullPath = path_node_element.item(0).getFirstChild().getNodeValue();
                    if(fullPath.lastIndexOf("/") >= 0){
                        path = fullPath.substring(0, fullPath.lastIndexOf("/"));
                    }
                }

                arrResult.add(new GalleryList("0", name, folder_private, path, size, thumb, "0"));
            }
        }else if(errCode == 116){
            DialogAlert.showMSCToast();
        }
        return arrResult;
    }


    /**
     * Collects up to three thumbnail paths from the first three entries of a successful reply. A
     * slot stays "" when its entry has no <thumbnail> or when fewer than three entries exist.
     */
    public static String[] getPhotoAlbumThumbnailXML(Document doc) {
        String[] thumb = {"","",""};
        Element info = null;

        int errCode = 999;
        try {
            NodeList nList = getXPath(doc, "/nimbus");
            info = (Element)nList.item(0);
            errCode = Integer.valueOf(info.getAttribute("errcode"));

        } catch (Exception e) {

            Log.e(TAG, e.getMessage(), e);
        }

        if (errCode == 0) {
            closeMSCMode();
            NodeList itemList = info.getElementsByTagName("items");
            info = (Element)itemList.item(0);

            NodeList entryInfo = info.getElementsByTagName("entry");
            // The loop stops at whichever is shorter, the entry list or the array. Five entries
            // fill slots 0 to 2 and the rest are ignored, so the array never needs resizing.
            for(int i=0; i < entryInfo.getLength() && i < thumb.length; i++){
                Element entryValue =  (Element) entryInfo.item(i);

                NodeList section_node_element = entryValue.getElementsByTagName("thumbnail");
                if(section_node_element != null && section_node_element.item(0) != null && section_node_element.item(0).getFirstChild() != null)
                    thumb[i] = section_node_element.item(0).getFirstChild().getNodeValue();
            }
        }else if(errCode == 116){
            DialogAlert.showMSCToast();
        }
        return thumb;
    }

    /**
     * Single-thumbnail form of the method above: every entry is read in turn and the last entry
     * that has a <thumbnail> supplies the result.
     */
    public static String getPhotoAlbumONEThumbnailXML(Document doc) {
        String thumb = "";
        Element info = null;

        int errCode = 999;
        try {
            NodeList nList = getXPath(doc, "/nimbus");
            info = (Element)nList.item(0);
            errCode = Integer.valueOf(info.getAttribute("errcode"));

        } catch (Exception e) {

            Log.e(TAG, e.getMessage(), e);
        }

        if (errCode == 0) {
            closeMSCMode();
            NodeList itemList = info.getElementsByTagName("items");
            info = (Element)itemList.item(0);

            NodeList entryInfo = info.getElementsByTagName("entry");
            for(int i=0; i < entryInfo.getLength(); i++){
                Element entryValue =  (Element) entryInfo.item(i);

                NodeList section_node_element = entryValue.getElementsByTagName("thumbnail");
                if(section_node_element != null && section_node_element.item(0) != null && section_node_element.item(0).getFirstChild() != null)
                    thumb = section_node_element.item(0).getFirstChild().getNodeValue();
            }
        }else if(errCode == 116){
            DialogAlert.showMSCToast();
        }
        return thumb;
    }


    /**
     * Builds a GalleryItem for each photo entry from its <path>, <size>, date, <thumbnail> and
     * <album>. The path doubles as the item's section, and its last segment becomes the name.
     */
    public static ArrayList<GalleryItem> getPhotoXML(Document doc) {
        ArrayList<GalleryItem> arrResult = new ArrayList<GalleryItem>();
        Element info = null;

        int errCode = 999;
        try {
            NodeList nList = getXPath(doc, "/nimbus");
            info = (Element)nList.item(0);
            errCode = Integer.valueOf(info.getAttribute("errcode"));

        } catch (Exception e) {

            Log.e(TAG, e.getMessage(), e);
        }

        if (errCode == 0) {
            closeMSCMode();
            NodeList itemList = info.getElementsByTagName("items");
            info = (Element)itemList.item(0);

            NodeList entryInfo = info.getElementsByTagName("entry");
            for(int i=0; i < entryInfo.getLength(); i++){
                Element entryValue =  (Element) entryInfo.item(i);

                String section = "";
                NodeList section_node_element = entryValue.getElementsByTagName("path");
                if(section_node_element != null && section_node_element.item(0) != null && section_node_element.item(0).getFirstChild() != null)
                    section = section_node_element.item(0).getFirstChild().getNodeValue();

                String size = "";
                NodeList size_node_element = entryValue.getElementsByTagName("size");
                if(size_node_element != null && size_node_element.item(0) != null && size_node_element.item(0).getFirstChild() != null)
                    size = size_node_element.item(0).getFirstChild().getNodeValue();

                // The date comes from <created> when that element has text, and from <modified>
                // otherwise. Neither is guarded, so non-numeric text throws NumberFormatException.
                // With neither present the date is 0 and lastModified is "0".
                long fileDate = 0;
                NodeList fileDateElement = entryValue.getElementsByTagName("created");
                if(fileDateElement != null && fileDateElement.item(0) != null && fileDateElement.item(0).getFirstChild() != null)
                    fileDate = Long.parseLong(fileDateElement.item(0).getFirstChild().getNodeValue());
                else{
                    NodeList fileDateElement2 = entryValue.getElementsByTagName("modified");
                    if(fileDateElement2 != null && fileDateElement2.item(0) != null && fileDateElement2.item(0).getFirstChild() != null)
                        fileDate = Long.parseLong(fileDateElement2.item(0).getFirstChild().getNodeValue());
                }

                String thumbnail = "";
                NodeList thumbnail_node_element = entryValue.getElementsByTagName("thumbnail");
                if(thumbnail_node_element != null && thumbnail_node_element.item(0) != null && thumbnail_node_element.item(0).getFirstChild() != null)
                    thumbnail = thumbnail_node_element.item(0).getFirstChild().getNodeValue();

                String bucket = "";
                NodeList bucket_node_element = entryValue.getElementsByTagName("album");
                if(bucket_node_element != null && bucket_node_element.item(0) != null && bucket_node_element.item(0).getFirstChild() != null)
                    bucket = bucket_node_element.item(0).getFirstChild().getNodeValue();

                String internal  = getLocation(section);
                // Every photo gets the type code "1" and the private flag "0" instead of a value
                // derived from the file name.
                String extern = "1";
                // The name is the text after the last slash of <path>, or the whole path.
                String name = getName(section);
                String folder_private = "0";

                String lastModified = String.valueOf(fileDate * 1000);

                arrResult.add(new GalleryItem(internal, bucket, name, section, extern, size, lastModified, folder_private, thumbnail));
            }
        }else if(errCode == 116){
            DialogAlert.showMSCToast();
        }
        return arrResult;
    }

    /**
     * Turns a photo listing into CopyItem entries for copying. Each one is marked as a file and
     * checked, and carries the <path> text unchanged. No hidden-name filter applies, and an entry
     * without <path> yields an item with an empty path.
     */
    public static ArrayList<CopyItem> getCopyPhotoXML(Document doc) {
        ArrayList<CopyItem> arrResult = new ArrayList<CopyItem>();
        Element info = null;

        int errCode = 999;
        try {
            NodeList nList = getXPath(doc, "/nimbus");
            info = (Element)nList.item(0);
            errCode = Integer.valueOf(info.getAttribute("errcode"));

        } catch (Exception e) {

            Log.e(TAG, e.getMessage(), e);
        }

        if (errCode == 0) {
            closeMSCMode();

            NodeList itemList = info.getElementsByTagName("items");
            info = (Element)itemList.item(0);

            NodeList entryInfo = info.getElementsByTagName("entry");
            for(int i=0; i < entryInfo.getLength(); i++){
                Element entryValue =  (Element) entryInfo.item(i);

                boolean isDir = false;

                String section = "";
                NodeList section_node_element = entryValue.getElementsByTagName("path");
                if(section_node_element != null && section_node_element.item(0) != null && section_node_element.item(0).getFirstChild() != null)
                    section = section_node_element.item(0).getFirstChild().getNodeValue();

                arrResult.add(new CopyItem(isDir, true, section));
            }
        }else if(errCode == 116){
            DialogAlert.showMSCToast();
        }
        return arrResult;
    }


    /**
     * Builds HomeAlbum entries from the thumbnails in a successful reply. Only entries whose
     * <thumbnail> has text are added, so the list can be shorter than the entry count.
     */
    public static ArrayList<HomeAlbum> getHomeThumbnailXML(Document doc) {
        ArrayList<HomeAlbum> arrResult = new ArrayList<HomeAlbum>();
        Element info = null;

        int errCode = 999;
        try {
            NodeList nList = getXPath(doc, "/nimbus");
            info = (Element)nList.item(0);
            errCode = Integer.valueOf(info.getAttribute("errcode"));

        } catch (Exception e) {

            Log.e(TAG, e.getMessage(), e);
        }

        if (errCode == 0) {
            closeMSCMode();
            NodeList itemList = info.getElementsByTagName("items");
            info = (Element)itemList.item(0);

            NodeList entryInfo = info.getElementsByTagName("entry");
            for(int i=0; i < entryInfo.getLength(); i++){
                Element entryValue =  (Element) entryInfo.item(i);

                String section = "";
                NodeList section_node_element = entryValue.getElementsByTagName("thumbnail");
                if(section_node_element != null && section_node_element.item(0) != null && section_node_element.item(0).getFirstChild() != null) {
                    section = section_node_element.item(0).getFirstChild().getNodeValue();

                    String name = getName(section);
                    // The type comes from the thumbnail's file name with the directory flag false,
                    // so the thumbnail's extension decides it, not the media it belongs to.
                    String extern = FileManager.getFileType(name, false);
                    String folder_private = "0";

                    arrResult.add(new HomeAlbum(section, extern, folder_private));
                }
            }
        }else if(errCode == 116){
            DialogAlert.showMSCToast();
        }
        return arrResult;
    }

    /**
     * Returns the text of the first <count> element anywhere in a successful reply. The default is
     * "0" rather than "", so callers get "0" on failure or when the element is missing.
     */
    public static String getHomeMediaSizeXML(Document doc) {
        String size = "0";
        Element info = null;

        int errCode = 999;
        try {
            NodeList nList = getXPath(doc, "/nimbus");
            info = (Element)nList.item(0);
            errCode = Integer.valueOf(info.getAttribute("errcode"));

        } catch (Exception e) {

            Log.e(TAG, e.getMessage(), e);
        }

        if (errCode == 0) {
            closeMSCMode();

            NodeList entryInfo = info.getElementsByTagName("count");
            if(entryInfo != null && entryInfo.item(0) != null && entryInfo.item(0).getFirstChild() != null)
                size = entryInfo.item(0).getFirstChild().getNodeValue();

        }else if(errCode == 116){
            DialogAlert.showMSCToast();
        }
        return size;
    }


    /**
     * Parses a reply describing one track into a MusicItem. A new item is built for each entry, so
     * the last entry wins. With errcode other than 0, or no entries, the no-argument MusicItem
     * created at the start is returned.
     */
    public static MusicItem getMusicItem(Document doc) {
        MusicItem musicItem = new MusicItem();
        Element info = null;

        int errCode = 999;
        try {
            NodeList nList = getXPath(doc, "/nimbus");
            info = (Element)nList.item(0);
            errCode = Integer.valueOf(info.getAttribute("errcode"));

        } catch (Exception e) {

            Log.e(TAG, e.getMessage(), e);
        }

        if (errCode == 0) {
            closeMSCMode();
            NodeList itemList = info.getElementsByTagName("items");
            info = (Element)itemList.item(0);

            NodeList entryInfo = info.getElementsByTagName("entry");
            for(int i=0; i < entryInfo.getLength(); i++){
                Element entryValue =  (Element) entryInfo.item(i);

                String section = "";
                NodeList section_node_element = entryValue.getElementsByTagName("path");
                if(section_node_element != null && section_node_element.item(0) != null && section_node_element.item(0).getFirstChild() != null)
                    section = section_node_element.item(0).getFirstChild().getNodeValue();

                String thumbnail = "";
                NodeList thumbnail_node_element = entryValue.getElementsByTagName("thumbnail");
                if(thumbnail_node_element != null && thumbnail_node_element.item(0) != null && thumbnail_node_element.item(0).getFirstChild() != null)
                    thumbnail = thumbnail_node_element.item(0).getFirstChild().getNodeValue();

                String title = "";
                NodeList title_node_element = entryValue.getElementsByTagName("title");
                if(title_node_element != null && title_node_element.item(0) != null && title_node_element.item(0).getFirstChild() != null)
                    title = title_node_element.item(0).getFirstChild().getNodeValue();

                String artist = "";
                NodeList artist_node_element = entryValue.getElementsByTagName("artist");
                if(artist_node_element != null && artist_node_element.item(0) != null && artist_node_element.item(0).getFirstChild() != null)
                    artist = artist_node_element.item(0).getFirstChild().getNodeValue();

                String album = "";
                NodeList album_node_element = entryValue.getElementsByTagName("album");
                if(album_node_element != null && album_node_element.item(0) != null && album_node_element.item(0).getFirstChild() != null)
                    album = album_node_element.item(0).getFirstChild().getNodeValue();

                int duration = 0;
                NodeList duration_node_element = entryValue.getElementsByTagName("duration");
                if(duration_node_element != null && duration_node_element.item(0) != null && duration_node_element.item(0).getFirstChild() != null)
                    duration = StringUtil.convertToInt(duration_node_element.item(0).getFirstChild().getNodeValue());

                // getLocation marks the track "1" when its path contains "/sdcard" and "0"
                // otherwise.
                String internal  = getLocation(section);
                String folder_private = "0";

                musicItem = new MusicItem(folder_private, internal, section, thumbnail, title, artist, album, duration);
            }
        }else if(errCode == 116){
            DialogAlert.showMSCToast();
        }
        return musicItem;
    }

    /**
     * Returns the <session> text of a successful reply, or "" when the code is not 0 or the
     * element is empty.
     */
    public static String openPhotoSessionXML(Document doc) {
        String session = "";
        Element info = null;

        int errCode = 999;
        try {
            NodeList nList = getXPath(doc, "/nimbus");
            info = (Element)nList.item(0);
            errCode = Integer.valueOf(info.getAttribute("errcode"));

        } catch (Exception e) {

            Log.e(TAG, e.getMessage(), e);
        }

        if (errCode == 0) {
            closeMSCMode();
            NodeList entryInfo = info.getElementsByTagName("session");
            if(entryInfo != null&& entryInfo.item(0) != null && entryInfo.item(0).getFirstChild() != null)
                session = entryInfo.item(0).getFirstChild().getNodeValue();

        }else if(errCode == 116){
            DialogAlert.showMSCToast();
        }

        return session;
    }

    /**
     * True on errcode 0 only. The body of the reply is not read.
     */
    public static boolean closePhotoSessionXML(Document doc){
        boolean mSuccess = false;
        Element info = null;

        int errCode = 999;
        try {
            NodeList nList = getXPath(doc, "/nimbus");
            info = (Element)nList.item(0);
            errCode = Integer.valueOf(info.getAttribute("errcode"));

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        if (errCode == 0) { // success
            closeMSCMode();
            mSuccess = true;
        }else if(errCode == 116){
            DialogAlert.showMSCToast();
        }
        return mSuccess;
    }

    /**
     * Reads the same <session> element as openPhotoSessionXML and returns its text, or "" on
     * failure. The two methods differ only in which request's reply they are given.
     */
    public static String getPhotoSessionPathXML(Document doc) {
        String sessionPath = "";
        Element info = null;

        int errCode = 999;
        try {
            NodeList nList = getXPath(doc, "/nimbus");
            info = (Element)nList.item(0);
            errCode = Integer.valueOf(info.getAttribute("errcode"));

        } catch (Exception e) {

            Log.e(TAG, e.getMessage(), e);
        }

        if (errCode == 0) {
            closeMSCMode();
            NodeList entryInfo = info.getElementsByTagName("session");
            if(entryInfo != null && entryInfo.item(0) != null && entryInfo.item(0).getFirstChild() != null)
                sessionPath = entryInfo.item(0).getFirstChild().getNodeValue();

        }else if(errCode == 116){
            DialogAlert.showMSCToast();
        }
        return sessionPath;
    }

    /**
     * Builds one ArtistItem per entry from its <artist> text and count attribute, with "0" as both
     * leading values. The artist text is used as the display name unchanged.
     */
    public static ArrayList<ArtistItem> getMusicArtistsXML(Document doc){
        ArrayList<ArtistItem> arrResult = new ArrayList<ArtistItem>();
        Element info = null;

        int errCode = 999;
        try {
            NodeList nList = getXPath(doc, "/nimbus");
            info = (Element)nList.item(0);
            errCode = Integer.valueOf(info.getAttribute("errcode"));

        } catch (Exception e) {

            Log.e(TAG, e.getMessage(), e);
        }

        if (errCode == 0) {
            closeMSCMode();
            NodeList itemList = info.getElementsByTagName("items");
            info = (Element)itemList.item(0);

            NodeList entryInfo = info.getElementsByTagName("entry");
            for(int i=0; i < entryInfo.getLength(); i++){
                Element entryValue =  (Element) entryInfo.item(i);

                // Integer.valueOf is not guarded here, so an entry without a count attribute ("")
                // or with non-numeric text throws NumberFormatException out of the method.
                int artist_count = Integer.valueOf(entryValue.getAttribute("count"));

                String artist = "";
                NodeList artist_node_element = entryValue.getElementsByTagName("artist");
                if(artist_node_element != null && artist_node_element.item(0) != null && artist_node_element.item(0).getFirstChild() != null)
                    artist = artist_node_element.item(0).getFirstChild().getNodeValue();

                String folder_private = "0";
                String name = artist;
                arrResult.add(new ArtistItem(folder_private, "0", name, artist_count));
            }
        }else if(errCode == 116){
            DialogAlert.showMSCToast();
        }
        return arrResult;
    }

    /**
     * Builds one AlbumItem per entry from the <album>, <artist> and <thumbnail> texts. Missing
     * elements become "", so an album entry with no thumbnail still appears.
     */
    public static ArrayList<AlbumItem> getMusicAlbumsXML(Document doc){
        ArrayList<AlbumItem> arrResult = new ArrayList<AlbumItem>();
        Element info = null;

        int errCode = 999;
        try {
            NodeList nList = getXPath(doc, "/nimbus");
            info = (Element)nList.item(0);
            errCode = Integer.valueOf(info.getAttribute("errcode"));

        } catch (Exception e) {

            Log.e(TAG, e.getMessage(), e);
        }

        if (errCode == 0) {
            closeMSCMode();
            NodeList itemList = info.getElementsByTagName("items");
            info = (Element)itemList.item(0);

            NodeList entryInfo = info.getElementsByTagName("entry");
            for(int i=0; i < entryInfo.getLength(); i++){
                Element entryValue =  (Element) entryInfo.item(i);

                String album = "";
                NodeList album_node_element = entryValue.getElementsByTagName("album");
                if(album_node_element != null && album_node_element.item(0) != null && album_node_element.item(0).getFirstChild() != null)
                    album = album_node_element.item(0).getFirstChild().getNodeValue();

                String artist = "";
                NodeList artist_node_element = entryValue.getElementsByTagName("artist");
                if(artist_node_element != null && artist_node_element.item(0) != null && artist_node_element.item(0).getFirstChild() != null)
                    artist = artist_node_element.item(0).getFirstChild().getNodeValue();

                String thumbnail = "";
                NodeList thumbnail_node_element = entryValue.getElementsByTagName("thumbnail");
                if(thumbnail_node_element != null && thumbnail_node_element.item(0) != null && thumbnail_node_element.item(0).getFirstChild() != null)
                    thumbnail = thumbnail_node_element.item(0).getFirstChild().getNodeValue();

                String folder_private = "0";
                String name = album;
                String album_artist = artist;
                // The thumbnail text is what the AlbumItem receives as its path argument.
                String path = thumbnail;
                arrResult.add(new AlbumItem(folder_private, "0", name, album_artist, path));
            }
        }else if(errCode == 116){
            DialogAlert.showMSCToast();
        }
        return arrResult;
    }

    /**
     * Builds a MusicItem for every entry from path, thumbnail, title, artist, album and duration.
     * This is the list form of getMusicItem, which keeps only the last entry.
     */
    public static ArrayList<MusicItem> getMusicSongsXML(Document doc){
        ArrayList<MusicItem> arrResult = new ArrayList<MusicItem>();
        Element info = null;

        int errCode = 999;
        try {
            NodeList nList = getXPath(doc, "/nimbus");
            info = (Element)nList.item(0);
            errCode = Integer.valueOf(info.getAttribute("errcode"));

        } catch (Exception e) {

            Log.e(TAG, e.getMessage(), e);
        }

        if (errCode == 0) {
            closeMSCMode();
            NodeList itemList = info.getElementsByTagName("items");
            info = (Element)itemList.item(0);

            NodeList entryInfo = info.getElementsByTagName("entry");
            for(int i=0; i < entryInfo.getLength(); i++){
                Element entryValue =  (Element) entryInfo.item(i);

                String section = "";
                NodeList section_node_element = entryValue.getElementsByTagName("path");
                if(section_node_element != null && section_node_element.item(0) != null && section_node_element.item(0).getFirstChild() != null)
                    section = section_node_element.item(0).getFirstChild().getNodeValue();

                String thumbnail = "";
                NodeList thumbnail_node_element = entryValue.getElementsByTagName("thumbnail");
                if(thumbnail_node_element != null && thumbnail_node_element.item(0) != null && thumbnail_node_element.item(0).getFirstChild() != null)
                    thumbnail = thumbnail_node_element.item(0).getFirstChild().getNodeValue();

                String title = "";
                NodeList title_node_element = entryValue.getElementsByTagName("title");
                if(title_node_element != null && title_node_element.item(0) != null && title_node_element.item(0).getFirstChild() != null)
                    title = title_node_element.item(0).getFirstChild().getNodeValue();

                String artist = "";
                NodeList artist_node_element = entryValue.getElementsByTagName("artist");
                if(artist_node_element != null && artist_node_element.item(0) != null && artist_node_element.item(0).getFirstChild() != null)
                    artist = artist_node_element.item(0).getFirstChild().getNodeValue();

                String album = "";
                NodeList album_node_element = entryValue.getElementsByTagName("album");
                if(album_node_element != null && album_node_element.item(0) != null && album_node_element.item(0).getFirstChild() != null)
                    album = album_node_element.item(0).getFirstChild().getNodeValue();

                int duration = 0;
                NodeList duration_node_element = entryValue.getElementsByTagName("duration");
                if(duration_node_element != null && duration_node_element.item(0) != null && duration_node_element.item(0).getFirstChild() != null)
                    duration =  StringUtil.convertToInt(duration_node_element.item(0).getFirstChild().getNodeValue());

                String internal = getLocation(section);
                String folder_private = "0";
                arrResult.add(new MusicItem(folder_private, internal, section, thumbnail, title, artist, album, duration));
            }
        }else if(errCode == 116){
            DialogAlert.showMSCToast();
        }
        return arrResult;
    }

    /**
     * Builds one GenreItem per entry from the <genre> text and the count attribute, with an empty
     * path. As with artists, a missing or non-numeric count throws NumberFormatException.
     */
    public static ArrayList<GenreItem> getMusicGenresXML(Document doc){
        ArrayList<GenreItem> arrResult = new ArrayList<GenreItem>();
        Element info = null;

        int errCode = 999;
        try {
            NodeList nList = getXPath(doc, "/nimbus");
            info = (Element)nList.item(0);
            errCode = Integer.valueOf(info.getAttribute("errcode"));

        } catch (Exception e) {

            Log.e(TAG, e.getMessage(), e);
        }

        if (errCode == 0) {
            closeMSCMode();
            NodeList itemList = info.getElementsByTagName("items");
            info = (Element)itemList.item(0);

            NodeList entryInfo = info.getElementsByTagName("entry");
            for(int i=0; i < entryInfo.getLength(); i++){
                Element entryValue =  (Element) entryInfo.item(i);

                int genre_count = Integer.valueOf(entryValue.getAttribute("count"));

                String genre = "";
                NodeList genre_node_element = entryValue.getElementsByTagName("genre");
                if(genre_node_element != null && genre_node_element.item(0) != null && genre_node_element.item(0).getFirstChild() != null)
                    genre = genre_node_element.item(0).getFirstChild().getNodeValue();

                String folder_private = "0";
                String name = genre;
                String path = "";
                arrResult.add(new GenreItem(folder_private, "0", name, path, genre_count));
            }
        }else if(errCode == 116){
            DialogAlert.showMSCToast();
        }
        return arrResult;
    }


    /**
     * Builds a VideoItem per entry. The name is the last segment of <path>, the size stays as raw
     * text, the modified value is scaled by 1000, and the duration is formatted by
     * Dimension.getDurationFormat. <size>, <modified> and <duration> use unguarded Long.parseLong,
     * so non-numeric text in any of them throws.
     */
    public static ArrayList<VideoItem> getVideosXML(Document doc) {
        ArrayList<VideoItem> arrResult = new ArrayList<VideoItem>();
        Element info = null;

        int errCode = 999;
        try {
            NodeList nList = getXPath(doc, "/nimbus");
            info = (Element)nList.item(0);
            errCode = Integer.valueOf(info.getAttribute("errcode"));

        } catch (Exception e) {

            Log.e(TAG, e.getMessage(), e);
        }

        if (errCode == 0) {
            closeMSCMode();
            NodeList itemList = info.getElementsByTagName("items");
            info = (Element)itemList.item(0);

            NodeList entryInfo = info.getElementsByTagName("entry");
            for(int i=0; i < entryInfo.getLength(); i++){
                Element entryValue =  (Element) entryInfo.item(i);

                String sub_title_str = "";
                NodeList sub_title_element = entryValue.getElementsByTagName("path");
                if(sub_title_element != null && sub_title_element.item(0) != null && sub_title_element.item(0).getFirstChild() != null)
                    sub_title_str = sub_title_element.item(0).getFirstChild().getNodeValue();

                long mlSize = 0;
                NodeList mlSizeElement = entryValue.getElementsByTagName("size");
                if(mlSizeElement != null && mlSizeElement.item(0) != null && mlSizeElement.item(0).getFirstChild() != null)
                    mlSize = Long.parseLong(mlSizeElement.item(0).getFirstChild().getNodeValue());

                long mlModifiedDate = 0;
                NodeList mlModifiedDateElement = entryValue.getElementsByTagName("modified");
                if(mlModifiedDateElement != null && mlModifiedDateElement.item(0) != null && mlModifiedDateElement.item(0).getFirstChild() != null)
                    mlModifiedDate = Long.parseLong(mlModifiedDateElement.item(0).getFirstChild().getNodeValue());

                String title = "";
                NodeList title_element = entryValue.getElementsByTagName("title");
                if(title_element != null && title_element.item(0) != null && title_element.item(0).getFirstChild() != null)
                    title = title_element.item(0).getFirstChild().getNodeValue();

                String description = "";
                NodeList description_element = entryValue.getElementsByTagName("description");
                if(description_element != null && description_element.item(0) != null && description_element.item(0).getFirstChild() != null)
                    description = description_element.item(0).getFirstChild().getNodeValue();

                long mlDuration = 0;
                NodeList mlDurationElement = entryValue.getElementsByTagName("duration");
                if(mlDurationElement != null && mlDurationElement.item(0) != null && mlDurationElement.item(0).getFirstChild() != null)
                    mlDuration = Long.parseLong(mlDurationElement.item(0).getFirstChild().getNodeValue());

                String thumbnail = "";
                NodeList thumbnailElement = entryValue.getElementsByTagName("thumbnail");
                if(thumbnailElement != null && thumbnailElement.item(0) != null && thumbnailElement.item(0).getFirstChild() != null)
                    thumbnail = thumbnailElement.item(0).getFirstChild().getNodeValue();


                String internal = getLocation(sub_title_str);
                String name = getName(sub_title_str);
                String folder_private = "0";
                String size = String.valueOf(mlSize);
                String lastModified = String.valueOf(mlModifiedDate * 1000);
                String mlTitle = title;
                String mlDescription = description;
                // A missing <duration> passes 0 to the formatter, so the text shown is whatever
                // Dimension.getDurationFormat produces for 0.
                String mlDurationText = Dimension.getDurationFormat(mlDuration);
                String mlThumbnail = thumbnail;

                arrResult.add(new VideoItem(internal, name, sub_title_str, size, lastModified, mlTitle, mlDescription, mlDurationText, mlThumbnail, folder_private));
            }
        }else if(errCode == 116){
            DialogAlert.showMSCToast();
        }
        return arrResult;
    }

    /**
     * Returns the text of the first <token> in a successful reply, or "" otherwise.
     */
    public static String getTokenXML(Document doc){
        String token = "";
        Element info = null;

        int errCode = 999;
        try {
            NodeList nList = getXPath(doc, "/nimbus");
            info = (Element)nList.item(0);
            errCode = Integer.valueOf(info.getAttribute("errcode"));

        } catch (Exception e) {

            Log.e(TAG, e.getMessage(), e);
        }

        if (errCode == 0) {
            closeMSCMode();
            NodeList itemList = info.getElementsByTagName("token");
            if(itemList != null && itemList.item(0) != null && itemList.item(0).getFirstChild() != null)
                token = itemList.item(0).getFirstChild().getNodeValue();
            // The log line prints "****" for a non-empty token and "" for an empty one, so the
            // token value never reaches the log.
            Log.i("getTokenXML","ToKen : "+(token != null && token.length() > 0 ? "****" : ""));

        }else if(errCode == 116){
            DialogAlert.showMSCToast();
        }
        return token;
    }

    /**
     * Returns the <errmsg> text of a successful logout reply. The text is returned as-is, so the
     * caller compares it. Any other code returns "".
     */
    public static String setAdminLogoutXML(Document doc){
        String errmsg = "";
        Element info = null;

        int errCode = 999;
        try {
            NodeList nList = getXPath(doc, "/nimbus");
            info = (Element)nList.item(0);
            errCode = Integer.valueOf(info.getAttribute("errcode"));

        } catch (Exception e) {

            Log.e(TAG, e.getMessage(), e);
        }

        if (errCode == 0) {
            closeMSCMode();
            NodeList itemList = info.getElementsByTagName("errmsg");
            if(itemList != null && itemList.item(0) != null && itemList.item(0).getFirstChild() != null)
                errmsg = itemList.item(0).getFirstChild().getNodeValue();
            Log.i("setAdminLogoutXML","errmsg : "+errmsg);

        }else if(errCode == 116){
            DialogAlert.showMSCToast();
        }
        return errmsg;
    }

    /**
     * Checks the disconnect reply and logs its <errmsg>. Nothing is returned, so the only lasting
     * effects are closeMSCMode on errcode 0 and the toast on 116.
     */
    public static void disconnectNimbusXML(Document doc){
        String errmsg = "";
        Element info = null;

        int errCode = 999;
        try {
            NodeList nList = getXPath(doc, "/nimbus");
            info = (Element)nList.item(0);
            errCode = Integer.valueOf(info.getAttribute("errcode"));

        } catch (Exception e) {

            Log.e(TAG, e.getMessage(), e);
        }

        if (errCode == 0) {
            closeMSCMode();
            NodeList itemList = info.getElementsByTagName("errmsg");
            if(itemList != null && itemList.item(0) != null && itemList.item(0).getFirstChild() != null)
                errmsg = itemList.item(0).getFirstChild().getNodeValue();
            Log.i("disconnectNimbusXML","errmsg : "+errmsg);

        }else if(errCode == 116){
            DialogAlert.showMSCToast();
        }
    }

    /**
     * Returns the raw <errmsg> text of a successful password-change reply, or "" otherwise.
     * Deciding whether the change worked is left to the caller.
     */
    public static String changeAdminPWXML(Document doc){
        String isChangePW = "";
        Element info = null;

        int errCode = 999;
        try {
            NodeList nList = getXPath(doc, "/nimbus");
            info = (Element)nList.item(0);
            errCode = Integer.valueOf(info.getAttribute("errcode"));

        } catch (Exception e) {

            Log.e(TAG, e.getMessage(), e);
        }

        if (errCode == 0) {
            closeMSCMode();
            NodeList errmsgElement = info.getElementsByTagName("errmsg");
            if(errmsgElement != null && errmsgElement.item(0) != null && errmsgElement.item(0).getFirstChild() != null){
                isChangePW = errmsgElement.item(0).getFirstChild().getNodeValue();
            }
            Log.i("changeAdminPWXML","isChangePW : "+isChangePW);

        }else if(errCode == 116){
            DialogAlert.showMSCToast();
        }
        return isChangePW;
    }

    /**
     * Copies the password and hint from the reply into NimbusAPI's static fields. On errcode 0 a
     * password present also clears merrmsg. On errcode 115 the hint and <errmsg> are stored
     * instead and closeMSCMode is not called. Fields whose elements are missing keep their earlier
     * values.
     */
    public static void getAdminInfoXML(Document doc){
        Element info = null;

        int errCode = 999;
        try {
            NodeList nList = getXPath(doc, "/nimbus");
            info = (Element)nList.item(0);
            errCode = Integer.valueOf(info.getAttribute("errcode"));

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        if (errCode == 0) {
            closeMSCMode();
            NodeList passwordElement = info.getElementsByTagName("password");
            // merrmsg is cleared only when a password actually arrives. A successful reply without
            // <password> leaves both mpassword and any earlier error message untouched.
            if(passwordElement != null && passwordElement.item(0) != null && passwordElement.item(0).getFirstChild() != null) {
                NimbusAPI.mpassword = passwordElement.item(0).getFirstChild().getNodeValue();
                NimbusAPI.merrmsg = "";
            }
            // Only "****" or "" is logged for the password, so the stored value stays out of the
            // log.
            Log.i("getAdminInfoXML","mpassword : "+(NimbusAPI.mpassword != null && NimbusAPI.mpassword.length() > 0 ? "****" : ""));

            NodeList hintElement = info.getElementsByTagName("hint");
            if(hintElement != null && hintElement.item(0) != null && hintElement.item(0).getFirstChild() != null)
                NimbusAPI.mhint = hintElement.item(0).getFirstChild().getNodeValue();
            Log.i("getAdminInfoXML","mhint : "+NimbusAPI.mhint);

        }else if(errCode == 115){
            NodeList hintElement = info.getElementsByTagName("hint");
            if(hintElement != null && hintElement.item(0) != null && hintElement.item(0).getFirstChild() != null)
                NimbusAPI.mhint = hintElement.item(0).getFirstChild().getNodeValue();
            Log.i("getAdminInfoXML","mhint : "+NimbusAPI.mhint);

            NodeList errmsgElement = info.getElementsByTagName("errmsg");
            if(errmsgElement != null && errmsgElement.item(0) != null && errmsgElement.item(0).getFirstChild() != null)
                NimbusAPI.merrmsg = errmsgElement.item(0).getFirstChild().getNodeValue();
            Log.i("getAdminInfoXML","merrmsg : "+NimbusAPI.merrmsg);

        }else if(errCode == 116){
            DialogAlert.showMSCToast();
        }

    }

    /**
     * Refreshes only NimbusAPI.mhint from a successful reply.
     */
    public static void getAdminInfo_hintXML(Document doc){
        Element info = null;

        int errCode = 999;
        try {
            NodeList nList = getXPath(doc, "/nimbus");
            info = (Element)nList.item(0);
            errCode = Integer.valueOf(info.getAttribute("errcode"));

        } catch (Exception e) {

            Log.e(TAG, e.getMessage(), e);
        }

        if (errCode == 0) {
            closeMSCMode();
            // The hint is cleared before reading, so a successful reply without <hint> leaves "".
            // getAdminInfoXML, by contrast, keeps the old hint in that case.
            NimbusAPI.mhint = "";
            NodeList hintElement = info.getElementsByTagName("hint");
            if(hintElement != null && hintElement.item(0) != null && hintElement.item(0).getFirstChild() != null)
                NimbusAPI.mhint = hintElement.item(0).getFirstChild().getNodeValue();
            Log.i("getAdminInfoXML","mhint : "+NimbusAPI.mhint);

        }else if(errCode == 116){
            DialogAlert.showMSCToast();
        }

    }

    /**
     * Returns true only when errcode is 0 and <errmsg> reads exactly "Success". Case matters, so
     * "success" gives false. Every other path leaves errmsg as "" and also gives false.
     */
    public static boolean setSSIDXML(Document doc){
        boolean isSetSSID;
        String errmsg = "";
        Element info = null;

        int errCode = 999;
        try {
            NodeList nList = getXPath(doc, "/nimbus");
            info = (Element)nList.item(0);
            errCode = Integer.valueOf(info.getAttribute("errcode"));

        } catch (Exception e) {

            Log.e(TAG, e.getMessage(), e);
        }

        if (errCode == 0) {
            closeMSCMode();
            NodeList itemList = info.getElementsByTagName("errmsg");
            if(itemList != null && itemList.item(0) != null && itemList.item(0).getFirstChild() != null)
                errmsg = itemList.item(0).getFirstChild().getNodeValue();
            Log.i("setSSIDXML","errmsg : "+errmsg);
        }else if(errCode == 116){
            DialogAlert.showMSCToast();
        }
        // errmsg is set only inside the errcode 0 branch, so this comparison can succeed only for
        // a successful reply.
        if(errmsg.equals("Success"))
            isSetSSID = true;
        else
            isSetSSID = false;
        Log.i("setSSIDXML","isSetSSID:"+isSetSSID);
        return isSetSSID;
    }

    /**
     * Same rule as setSSIDXML: true only for errcode 0 together with an exact "Success" in
     * <errmsg>.
     */
    public static boolean setSSIDNONEXML(Document doc){
        boolean isSetSSIDNONE;
        String errmsg = "";
        Element info = null;

        int errCode = 999;
        try {
            NodeList nList = getXPath(doc, "/nimbus");
            info = (Element)nList.item(0);
            errCode = Integer.valueOf(info.getAttribute("errcode"));

        } catch (Exception e) {

            Log.e(TAG, e.getMessage(), e);
        }

        if (errCode == 0) {
            closeMSCMode();
            NodeList itemList = info.getElementsByTagName("errmsg");
            if(itemList != null && itemList.item(0) != null && itemList.item(0).getFirstChild() != null)
                errmsg = itemList.item(0).getFirstChild().getNodeValue();
            Log.i("setSSIDXML","errmsg : "+errmsg);
        }else if(errCode == 116){
            DialogAlert.showMSCToast();
        }
        if(errmsg.equals("Success"))
            isSetSSIDNONE = true;
        else
            isSetSSIDNONE = false;
        Log.i("setSSIDNONEXML","isSetSSIDNONE:"+isSetSSIDNONE);
        return isSetSSIDNONE;
    }

    /**
     * Sets NimbusAPI.isFormat on errcode 0, clears it otherwise, and returns that static field. The
     * <errmsg> text is only logged and does not affect the result.
     */
    public static boolean FormatNimbusXML(Document doc){
        NimbusAPI.isFormat = false;
        int errCode = 999;
        Element info = null;
        try {
            NodeList nList = getXPath(doc, "/nimbus");
            info = (Element)nList.item(0);
            errCode = Integer.valueOf(info.getAttribute("errcode"));

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        if (errCode == 0) {
            closeMSCMode();
            NodeList formatElement = info.getElementsByTagName("errmsg");
            if(formatElement != null && formatElement.item(0) != null && formatElement.item(0).getFirstChild() != null){
                String formatinfo = formatElement.item(0).getFirstChild().getNodeValue();
                Log.i("FormatNimbusXML","formatinfo : "+formatinfo);
            }
            // The flag was cleared on entry, so only this reply's success sets it.
            NimbusAPI.isFormat = true;
        }else if(errCode == 116){
            DialogAlert.showMSCToast();
        }
        Log.i("isFormat","isFormat:"+NimbusAPI.isFormat);
        return NimbusAPI.isFormat;
    }

    /**
     * Returns true for any errcode 0 reply. It also copies each service setting that is present
     * (internetAP, MSCMode, DNLA, FTP, Bonjour) into NimbusAPI. Absent elements leave the earlier
     * field values, so true does not mean every field was refreshed.
     */
    public static boolean setUseServiceNimbusXML(Document doc){
        boolean isUseService = false;

        int errCode = 999;
        Element info = null;
        try {
            NodeList nList = getXPath(doc, "/nimbus");
            info = (Element)nList.item(0);
            errCode = Integer.valueOf(info.getAttribute("errcode"));

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        if (errCode == 0) {

            closeMSCMode();
            isUseService = true;

            // These five lookups match element names exactly and case-sensitively, so a reply
            // spelling "DLNA" instead of "DNLA" would leave mDNLA unchanged.
            NodeList InternetAPElement = info.getElementsByTagName("internetAP");
            if(InternetAPElement != null && InternetAPElement.item(0) != null && InternetAPElement.item(0).getFirstChild() != null)
                NimbusAPI.mInternetAP = InternetAPElement.item(0).getFirstChild().getNodeValue();
            Log.i("setUseServiceNimbusXML","NimbusAPI.mInternetAP : "+NimbusAPI.mInternetAP);

            NodeList MSCModeElement = info.getElementsByTagName("MSCMode");
            if(MSCModeElement != null && MSCModeElement.item(0) != null && MSCModeElement.item(0).getFirstChild() != null)
                NimbusAPI.mMSCMode = MSCModeElement.item(0).getFirstChild().getNodeValue();
            Log.i("setUseServiceNimbusXML","NimbusAPI.mMSCMode : "+NimbusAPI.mMSCMode);

            NodeList DNLAElement = info.getElementsByTagName("DNLA");
            if(DNLAElement != null && DNLAElement.item(0) != null && DNLAElement.item(0).getFirstChild() != null)
                NimbusAPI.mDNLA = DNLAElement.item(0).getFirstChild().getNodeValue();
            Log.i("setUseServiceNimbusXML","NimbusAPI.mDNLA : "+NimbusAPI.mDNLA);

            NodeList FTPElement = info.getElementsByTagName("FTP");
            if(FTPElement != null && FTPElement.item(0) != null && FTPElement.item(0).getFirstChild() != null)
                NimbusAPI.mFTP = FTPElement.item(0).getFirstChild().getNodeValue();
            Log.i("setUseServiceNimbusXML","NimbusAPI.mFTP : "+NimbusAPI.mFTP);

            NodeList BonjourElement = info.getElementsByTagName("Bonjour");
            if(BonjourElement != null && BonjourElement.item(0) != null && BonjourElement.item(0).getFirstChild() != null)
                NimbusAPI.mBonjour = BonjourElement.item(0).getFirstChild().getNodeValue();
            Log.i("setUseServiceNimbusXML","NimbusAPI.mBonjour : "+NimbusAPI.mBonjour);

        }else if(errCode == 116){
            DialogAlert.showMSCToast();
        }
        return isUseService;
    }

    /**
     * Same field copying as setUseServiceNimbusXML without a return value. Callers read the
     * NimbusAPI fields afterwards, and each field keeps its old value when its element is missing.
     */
    public static void getUseServiceXML(Document doc){
        Element info = null;

        int errCode = 999;
        try {
            NodeList nList = getXPath(doc, "/nimbus");
            info = (Element)nList.item(0);
            errCode = Integer.valueOf(info.getAttribute("errcode"));

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        if (errCode == 0) {
            closeMSCMode();
            NodeList InternetAPElement = info.getElementsByTagName("internetAP");
            if(InternetAPElement != null && InternetAPElement.item(0) != null && InternetAPElement.item(0).getFirstChild() != null)
                NimbusAPI.mInternetAP = InternetAPElement.item(0).getFirstChild().getNodeValue();
            Log.i("getUseServiceXML","NimbusAPI.mInternetAP : "+NimbusAPI.mInternetAP);

            NodeList MSCModeElement = info.getElementsByTagName("MSCMode");
            if(MSCModeElement != null && MSCModeElement.item(0) != null && MSCModeElement.item(0).getFirstChild() != null)
                NimbusAPI.mMSCMode = MSCModeElement.item(0).getFirstChild().getNodeValue();
            Log.i("getUseServiceXML","NimbusAPI.mMSCMode : "+NimbusAPI.mMSCMode);

            NodeList DNLAElement = info.getElementsByTagName("DNLA");
            if(DNLAElement != null && DNLAElement.item(0) != null && DNLAElement.item(0).getFirstChild() != null)
                NimbusAPI.mDNLA = DNLAElement.item(0).getFirstChild().getNodeValue();
            Log.i("getUseServiceXML","NimbusAPI.mDNLA : "+NimbusAPI.mDNLA);

            NodeList FTPElement = info.getElementsByTagName("FTP");
            if(FTPElement != null && FTPElement.item(0) != null && FTPElement.item(0).getFirstChild() != null)
                NimbusAPI.mFTP = FTPElement.item(0).getFirstChild().getNodeValue();
            Log.i("getUseServiceXML","NimbusAPI.mFTP : "+NimbusAPI.mFTP);

            NodeList BonjourElement = info.getElementsByTagName("Bonjour");
            if(BonjourElement != null && BonjourElement.item(0) != null && BonjourElement.item(0).getFirstChild() != null)
                NimbusAPI.mBonjour = BonjourElement.item(0).getFirstChild().getNodeValue();
            Log.i("getUseServiceXML","NimbusAPI.mBonjour : "+NimbusAPI.mBonjour);
        }else if(errCode == 116){
            DialogAlert.showMSCToast();
        }
    }

    /**
     * True only when errcode is 0 and the <errmsg> text is exactly "Success". Otherwise
     * resetNimbusInfo stays "" and the method returns false.
     */
    public static boolean resetNimbusXML(Document doc){
        boolean isResetNimbus;
        String resetNimbusInfo = "";

        int errCode = 999;
        Element info = null;
        try {
            NodeList nList = getXPath(doc, "/nimbus");
            info = (Element)nList.item(0);
            errCode = Integer.valueOf(info.getAttribute("errcode"));

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        if (errCode == 0) {
            closeMSCMode();
            NodeList othersElement = info.getElementsByTagName("errmsg");
            if(othersElement != null && othersElement.item(0) != null && othersElement.item(0).getFirstChild() != null){
                resetNimbusInfo = othersElement.item(0).getFirstChild().getNodeValue();
                Log.i("resetNimbusXML","resetNimbusInfo : "+resetNimbusInfo);
            }
        }else if(errCode == 116){
            DialogAlert.showMSCToast();
        }
        if(resetNimbusInfo.equals("Success"))
            isResetNimbus = true;
        else
            isResetNimbus = false;
        Log.i("isResetNimbus","isResetNimbus:"+isResetNimbus);
        return isResetNimbus;
    }


    /**
     * Returns the text of the first <level> element, unparsed, or "" on failure. Callers convert
     * it themselves.
     */
    public static String getBatteryLevelXML(Document doc){
        String battery = "";
        Element info = null;

        int errCode = 999;
        try {
            NodeList nList = getXPath(doc, "/nimbus");
            info = (Element)nList.item(0);
            errCode = Integer.valueOf(info.getAttribute("errcode"));

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        if (errCode == 0) {
            closeMSCMode();
            NodeList itemList = info.getElementsByTagName("level");
            if(itemList != null && itemList.item(0) != null && itemList.item(0).getFirstChild() != null)
                battery = itemList.item(0).getFirstChild().getNodeValue();
            Log.i("getBatteryLevelXML","battery : "+battery);

        }else if(errCode == 116){
            DialogAlert.showMSCToast();
        }
        return battery;
    }

    /**
     * On success stores the <name> text in NimbusAPI.mSSID and maps the <security> value onto
     * "WEP", "WPA" or "none" in NimbusAPI.mSSIDSecurity. It returns NimbusAPI.mSSID, so a failed
     * or empty reply returns whatever SSID was stored before.
     */
    public static String getSSIDXML(Document doc){
        String security = "";
        Element info = null;

        int errCode = 999;
        try {
            NodeList nList = getXPath(doc, "/nimbus");
            info = (Element)nList.item(0);
            errCode = Integer.valueOf(info.getAttribute("errcode"));

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        if (errCode == 0) {
            closeMSCMode();
            NodeList ssidNode = info.getElementsByTagName("name");
            if(ssidNode != null && ssidNode.item(0) != null && ssidNode.item(0).getFirstChild() != null)
                NimbusAPI.mSSID = ssidNode.item(0).getFirstChild().getNodeValue();
            Log.i("getSSIDXML","ssid : "+ NimbusAPI.mSSID);

            NodeList ssidsecurityNode = info.getElementsByTagName("security");
            if(ssidsecurityNode != null && ssidsecurityNode.item(0) != null && ssidsecurityNode.item(0).getFirstChild() != null)
                security = ssidsecurityNode.item(0).getFirstChild().getNodeValue();

            // Only the listed spellings are mapped: "wep" or "WEP" to "WEP"; "wpa", "WPA",
            // "anywpa1" or "anywpa2" to "WPA"; "none" or "NONE" to "none". Any other value, such
            // as "Wep" or "wpa2", leaves mSSIDSecurity at its earlier value.
            if(security.equals("wep")||security.equals("WEP"))
                NimbusAPI.mSSIDSecurity = "WEP";
            else if(security.equals("wpa")||security.equals("WPA")||security.equals("anywpa1")||security.equals("anywpa2"))
                NimbusAPI.mSSIDSecurity = "WPA";
            else if(security.equals("none")||security.equals("NONE"))
                NimbusAPI.mSSIDSecurity = "none";
            Log.i("getSSIDXML","ssidSecurity : "+NimbusAPI.mSSIDSecurity);

        }else if(errCode == 116){
            DialogAlert.showMSCToast();
        }
        return NimbusAPI.mSSID;
    }


    /**
     * On success both version fields are cleared first and then filled from <currentVersion> and
     * <newVersion>, so a missing element reads as "". Unlike getNimbusInfoXML, this path does not
     * update the analytics dimension.
     */
    public static void getUpgradeInformationXML(Document doc){
        Element info = null;

        int errCode = 999;
        try {
            NodeList nList = getXPath(doc, "/nimbus");
            info = (Element)nList.item(0);
            errCode = Integer.valueOf(info.getAttribute("errcode"));

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        if (errCode == 0) {
            closeMSCMode();
            NimbusAPI.mCurrentVersion = "";
            NimbusAPI.mNewVersion = "";

            NodeList currentVersionElement = info.getElementsByTagName("currentVersion");
            if(currentVersionElement != null && currentVersionElement.item(0) != null && currentVersionElement.item(0).getFirstChild() != null){
                NimbusAPI.mCurrentVersion = currentVersionElement.item(0).getFirstChild().getNodeValue();
            }
            Log.i("getUpgradeInformationXML","currentVersion : "+NimbusAPI.mCurrentVersion);

            NodeList newVersionElement = info.getElementsByTagName("newVersion");
            if(newVersionElement != null && newVersionElement.item(0) != null && newVersionElement.item(0).getFirstChild() != null){
                NimbusAPI.mNewVersion = newVersionElement.item(0).getFirstChild().getNodeValue();
            }
            Log.i("getUpgradeInformationXML","newVersion : "+NimbusAPI.mNewVersion);

        }else if(errCode == 116){
            DialogAlert.showMSCToast();
        }
    }

    /**
     * The version texts are read and logged only. The result is true when errcode is 0 and
     * <errmsg> is exactly "Success", and false in every other case.
     */
    public static boolean doFirmwareUpgradeXML(Document doc){
        String currentVersion = "";
        String newVersion = "";
        String errmsg = "";
        boolean isUpgrade = false;
        Element info = null;

        int errCode = 999;
        try {
            NodeList nList = getXPath(doc, "/nimbus");
            info = (Element)nList.item(0);
            errCode = Integer.valueOf(info.getAttribute("errcode"));

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        if (errCode == 0) {
            closeMSCMode();
            NodeList currentVersionElement = info.getElementsByTagName("currentVersion");
            if(currentVersionElement != null && currentVersionElement.item(0) != null && currentVersionElement.item(0).getFirstChild() != null){
                currentVersion = currentVersionElement.item(0).getFirstChild().getNodeValue();
            }
            Log.i("doFirmwareUpgradeXML","currentVersion : "+currentVersion);

            NodeList newVersionElement = info.getElementsByTagName("newVersion");
            if(newVersionElement != null && newVersionElement.item(0) != null && newVersionElement.item(0).getFirstChild() != null){
                newVersion = newVersionElement.item(0).getFirstChild().getNodeValue();
            }
            Log.i("doFirmwareUpgradeXML","newVersion : "+newVersion);

            NodeList errmsgElement = info.getElementsByTagName("errmsg");
            if(errmsgElement != null && errmsgElement.item(0) != null && errmsgElement.item(0).getFirstChild() != null){
                errmsg = errmsgElement.item(0).getFirstChild().getNodeValue();
            }
            Log.i("doFirmwareUpgradeXML","errmsg : "+errmsg);
            if(errmsg.equals("Success"))
                isUpgrade = true;
            else
                isUpgrade = false;

        }else if(errCode == 116){
            DialogAlert.showMSCToast();
        }
        return isUpgrade;
    }

    /**
     * True only for errcode 0 with an exact "Success" in <errmsg>. The new name itself is not read
     * from this reply.
     */
    public static boolean changeDeviceNameXML(Document doc){
        boolean isChangeDeviceName;
        String errmsg = "";
        Element info = null;

        int errCode = 999;
        try {
            NodeList nList = getXPath(doc, "/nimbus");
            info = (Element)nList.item(0);
            errCode = Integer.valueOf(info.getAttribute("errcode"));

        } catch (Exception e) {

            Log.e(TAG, e.getMessage(), e);
        }

        if (errCode == 0) {
            closeMSCMode();
            NodeList itemList = info.getElementsByTagName("errmsg");
            if(itemList != null && itemList.item(0) != null && itemList.item(0).getFirstChild() != null)
                errmsg = itemList.item(0).getFirstChild().getNodeValue();
            Log.i("changeDeviceNameXML","errmsg : "+errmsg);
        }else if(errCode == 116){
            DialogAlert.showMSCToast();
        }
        if(errmsg.equals("Success"))
            isChangeDeviceName = true;
        else
            isChangeDeviceName = false;
        Log.i("changeDeviceNameXML","isChangeDeviceName:"+isChangeDeviceName);
        return isChangeDeviceName;
    }

    /**
     * Stores the <name> of the first <user> element in NimbusAPI.mDeviceName when it has text.
     * Otherwise the earlier name stays.
     */
    public static void getDeviceNameXML(Document doc){
        Element info = null;

        int errCode = 999;
        try {
            NodeList nList = getXPath(doc, "/nimbus");
            info = (Element)nList.item(0);
            errCode = Integer.valueOf(info.getAttribute("errcode"));

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        if (errCode == 0) {
            closeMSCMode();

            NodeList userElement = info.getElementsByTagName("user");
            // A successful reply must contain a <user> element. Without one, item(0) is null and
            // the cast-and-call throws, outside the try block.
            NodeList nameElement = ((Element) userElement.item(0)).getElementsByTagName("name");
            if(nameElement != null && nameElement.item(0) != null && nameElement.item(0).getFirstChild() != null)
                NimbusAPI.mDeviceName = nameElement.item(0).getFirstChild().getNodeValue();
            Log.i("getDeviceNameXML","mDeviceName : "+NimbusAPI.mDeviceName);

        }else if(errCode == 116){
            DialogAlert.showMSCToast();
        }
    }

    /**
     * Sets NimbusAPI.isConnect on an exact "Success", clears it otherwise, and returns that shared
     * field.
     */
    public static boolean setConnectApXML(Document doc){
        NimbusAPI.isConnect = false;
        String errmsg = "";
        Element info = null;

        int errCode = 999;
        try {
            NodeList nList = getXPath(doc, "/nimbus");
            info = (Element)nList.item(0);
            errCode = Integer.valueOf(info.getAttribute("errcode"));

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        if (errCode == 0) {
            closeMSCMode();
            NodeList errmsgElement = info.getElementsByTagName("errmsg");
            if(errmsgElement != null && errmsgElement.item(0) != null && errmsgElement.item(0).getFirstChild() != null){
                errmsg = errmsgElement.item(0).getFirstChild().getNodeValue();
                Log.i("setConnectApXML","errmsg : "+errmsg);
            }
            // The flag was cleared on entry, so a failed reply returns false.
            if(errmsg.equals("Success"))
                NimbusAPI.isConnect = true;

        }else if(errCode == 116){
            DialogAlert.showMSCToast();
        }

        return NimbusAPI.isConnect;
    }

    /**
     * Same shape as setConnectApXML. NimbusAPI.isReconnect is cleared on entry and set only for
     * errcode 0 with an exact "Success". The method returns the shared field rather than a local.
     */
    public static boolean setReconnectApXML(Document doc){
        NimbusAPI.isReconnect = false;
        String errmsg = "";
        Element info = null;

        int errCode = 999;
        try {
            NodeList nList = getXPath(doc, "/nimbus");
            info = (Element)nList.item(0);
            errCode = Integer.valueOf(info.getAttribute("errcode"));

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        if (errCode == 0) {
            closeMSCMode();
            NodeList errmsgElement = info.getElementsByTagName("errmsg");
            if(errmsgElement != null && errmsgElement.item(0) != null && errmsgElement.item(0).getFirstChild() != null){
                errmsg = errmsgElement.item(0).getFirstChild().getNodeValue();
                Log.i("setReconnectApXML","errmsg : "+errmsg);
            }
            if(errmsg.equals("Success"))
                NimbusAPI.isReconnect = true;

        }else if(errCode == 116){
            DialogAlert.showMSCToast();
        }

        return NimbusAPI.isReconnect;
    }

    /**
     * Builds an AllUserState for every <user> element anywhere in a successful reply, from its
     * name, group and statusCopy texts. Missing texts become "" through locals that are reset for
     * each user.
     */
    public static ArrayList<AllUserState> getConnectedDevicesXML(Document doc){
        ArrayList<AllUserState> arrResult = new ArrayList<AllUserState>();

        Element info = null;

        int errCode = 999;
        try {
            NodeList nList = getXPath(doc, "/nimbus");
            info = (Element)nList.item(0);
            errCode = Integer.valueOf(info.getAttribute("errcode"));

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        if (errCode == 0) {
            closeMSCMode();

            NodeList userElement = info.getElementsByTagName("user");
            for(int i = 0; i < userElement.getLength(); i++){
                String name = "";
                String group = "";
                String isActive = "";
                String lastLoginIp = "";
                String status = "";

                Element userInfo =  (Element) userElement.item(i);

                NodeList nameElement = userInfo.getElementsByTagName("name");
                if(nameElement != null && nameElement.item(0) != null && nameElement.item(0).getFirstChild() != null){
                    name = nameElement.item(0).getFirstChild().getNodeValue();
                }
                Log.i("getConnectedDevicesXML","name : "+name);

                NodeList groupElement = userInfo.getElementsByTagName("group");
                if(groupElement != null && groupElement.item(0) != null && groupElement.item(0).getFirstChild() != null){
                    group = groupElement.item(0).getFirstChild().getNodeValue();
                }
                Log.i("getConnectedDevicesXML","group : "+group);

                NodeList isActiveElement = userInfo.getElementsByTagName("isActive");
                if(isActiveElement != null && isActiveElement.item(0) != null && isActiveElement.item(0).getFirstChild() != null){
                    isActive = isActiveElement.item(0).getFirstChild().getNodeValue();
                }
                Log.i("getConnectedDevicesXML","isActive : "+isActive);

                NodeList lastLoginIpElement = userInfo.getElementsByTagName("lastLoginIp");
                if(lastLoginIpElement != null && lastLoginIpElement.item(0) != null && lastLoginIpElement.item(0).getFirstChild() != null){
                    lastLoginIp = lastLoginIpElement.item(0).getFirstChild().getNodeValue();
                }
                Log.i("getConnectedDevicesXML","lastLoginIp : "+lastLoginIp);

                NodeList statusElement = userInfo.getElementsByTagName("statusCopy");
                if(statusElement != null && statusElement.item(0) != null && statusElement.item(0).getFirstChild() != null){
                    status = statusElement.item(0).getFirstChild().getNodeValue();
                }
                Log.i("getConnectedDevicesXML","statusCopy : "+status);

                // isActive and lastLoginIp are read and logged but not passed on. Only name, group
                // and the statusCopy text reach the item.
                arrResult.add(new AllUserState(name, group, status));
            }

        }else if(errCode == 116){
            DialogAlert.showMSCToast();
        }

        return arrResult;
    }

    /**
     * Turns a scan reply into an AllApDevices entry for every <ap> element, carrying its ssid
     * attribute and its snr, security and wasConnected texts in that order.
     */
    public static ArrayList<AllApDevices> getApDevicesListXML(Document doc){
        ArrayList<AllApDevices> arrResult = new ArrayList<AllApDevices>();

        // These are declared outside the loop and cleared for each <ap>, so an <ap> without <snr>,
        // <security> or <wasConnected> text gives "". The ssid is read from the attribute on
        // every pass, so it becomes "" when absent.
        String ssid = "";
        String snr = "";
        String security = "";
        String wasConnected = "";

        Element info = null;

        int errCode = 999;
        try {
            NodeList nList = getXPath(doc, "/nimbus");
            info = (Element)nList.item(0);
            errCode = Integer.valueOf(info.getAttribute("errcode"));

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        if (errCode == 0) {
            closeMSCMode();
            NodeList apElement = info.getElementsByTagName("ap");
            for(int i = 0; i < apElement.getLength(); i++){
                Element apInfo =  (Element) apElement.item(i);

                ssid = apInfo.getAttribute("ssid");
                snr = "";
                security = "";
                wasConnected = "";
                Log.i("getApDevicesListXML","ssid : "+ssid);

                NodeList snrElement = apInfo.getElementsByTagName("snr");
                if(snrElement != null && snrElement.item(0) != null && snrElement.item(0).getFirstChild() != null){
                    snr = snrElement.item(0).getFirstChild().getNodeValue();
                }
                Log.i("getApDevicesListXML","snr : "+snr);

                NodeList securityElement = apInfo.getElementsByTagName("security");
                if(securityElement != null && securityElement.item(0) != null && securityElement.item(0).getFirstChild() != null){
                    security = securityElement.item(0).getFirstChild().getNodeValue();
                }
                Log.i("getApDevicesListXML","security : "+security);

                NodeList statusElement = apInfo.getElementsByTagName("wasConnected");
                if(statusElement != null && statusElement.item(0) != null && statusElement.item(0).getFirstChild() != null){
                    wasConnected = statusElement.item(0).getFirstChild().getNodeValue();
                }
                Log.i("getApDevicesListXML","wasConnected : "+wasConnected);

                arrResult.add(new AllApDevices(ssid, snr, security, wasConnected));
            }

        }else if(errCode == 116){
            DialogAlert.showMSCToast();
        }

        return arrResult;
    }

    /**
     * Copies the first <ap> of a successful reply into NimbusAPI's current_* fields and sets the
     * analytics flag IS_DRIVE_CONNECTED_TO_INTERNET from its status.
     */
    public static void getCurrentApInfoXML(Document doc){
        Element info = null;

        int errCode = 999;
        try {
            NodeList nList = getXPath(doc, "/nimbus");
            info = (Element)nList.item(0);
            errCode = Integer.valueOf(info.getAttribute("errcode"));

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        if (errCode == 0) {
            closeMSCMode();

            NodeList apElement = info.getElementsByTagName("ap");
            // A successful reply must contain an <ap> element. Otherwise apInfo is null and
            // reading its ssid attribute throws.
            Element apInfo =  (Element) apElement.item(0);

            // The ssid is always overwritten, with "" when the attribute is missing. snr, security
            // and status are overwritten only when their elements have text, so they can keep
            // values from an earlier reply.
            NimbusAPI.current_SSID = apInfo.getAttribute("ssid");
            Log.i("getCurrentApInfoXML","current_SSID : "+NimbusAPI.current_SSID);

            NodeList snrElement = apInfo.getElementsByTagName("snr");
            if(snrElement != null && snrElement.item(0) != null && snrElement.item(0).getFirstChild() != null){
                NimbusAPI.current_Snr = snrElement.item(0).getFirstChild().getNodeValue();
            }
            Log.i("getCurrentApInfoXML","current_Snr : "+NimbusAPI.current_Snr);

            NodeList securityElement = apInfo.getElementsByTagName("security");
            if(securityElement != null && securityElement.item(0) != null && securityElement.item(0).getFirstChild() != null){
                NimbusAPI.current_Security = securityElement.item(0).getFirstChild().getNodeValue();
            }
            Log.i("getCurrentApInfoXML","current_Security : "+NimbusAPI.current_Security);

            NodeList statusElement = apInfo.getElementsByTagName("status");
            if(statusElement != null && statusElement.item(0) != null && statusElement.item(0).getFirstChild() != null){
                NimbusAPI.current_Status = statusElement.item(0).getFirstChild().getNodeValue();
            }
            Log.i("getCurrentApInfoXML","current_Status : "+NimbusAPI.current_Status);

            // Only the exact text "disconnected" yields "No". Any other status, including one kept
            // from an earlier call, yields "Yes".
            if(NimbusAPI.current_Status.equals("disconnected")){
                Log.e(TAG, "IS_DRIVE_CONNECTED_TO_INTERNET = No");
                LocalyticsConstants.IS_DRIVE_CONNECTED_TO_INTERNET = "No";
            }else{
                Log.e(TAG, "IS_DRIVE_CONNECTED_TO_INTERNET = Yes");
                LocalyticsConstants.IS_DRIVE_CONNECTED_TO_INTERNET = "Yes";
            }

        }else if(errCode == 116){
            DialogAlert.showMSCToast();
        }
    }

    /**
     * Like getDirXML, but the reply's <path> is treated as a full path. The name is its last
     * segment, the section is the path unchanged, and getLocation reads the full path. Hidden
     * entries are dropped by testing the last segment, so "/a/.cache" is skipped while "/.a/b.txt"
     * is kept.
     */
    public static ArrayList<FileItem> getFindListXML(Document doc, String path, String key) {
        ArrayList<FileItem> arrResult = new ArrayList<FileItem>();
        Element info = null;

        int errCode = 999;
        try {
            NodeList nList = getXPath(doc, "/nimbus");
            info = (Element)nList.item(0);
            errCode = Integer.valueOf(info.getAttribute("errcode"));

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        if (errCode == 0) {
            closeMSCMode();
            NodeList itemList = info.getElementsByTagName("items");
            info = (Element)itemList.item(0);

            NodeList entryInfo = info.getElementsByTagName("entry");
            for(int i=0; i < entryInfo.getLength(); i++){
                Element entryValue =  (Element) entryInfo.item(i);

                boolean isDir = Boolean.valueOf(entryValue.getAttribute("is_dir"));

                String fileNodeName = "";
                NodeList fileNodeElement = entryValue.getElementsByTagName("path");
                if(fileNodeElement != null && fileNodeElement.item(0) != null && fileNodeElement.item(0).getFirstChild() != null)
                    fileNodeName = fileNodeElement.item(0).getFirstChild().getNodeValue();

                long fileSize = 0;
                NodeList sizeElement = entryValue.getElementsByTagName("bytes");
                if(sizeElement != null && sizeElement.item(0) != null && sizeElement.item(0).getFirstChild() != null)
                    fileSize = Long.parseLong(sizeElement.item(0).getFirstChild().getNodeValue());

                long fileDate = 0;
                NodeList DateElement = entryValue.getElementsByTagName("modified");
                if(DateElement != null && DateElement.item(0) != null && DateElement.item(0).getFirstChild() != null)
                    fileDate = Long.parseLong(DateElement.item(0).getFirstChild().getNodeValue());



                // The name is the part after the last slash, or the whole <path> without one.
                String fileName = getName(fileNodeName);
                String lastModified = String.valueOf(fileDate * 1000);
                String extern = FileManager.getFileType(fileName, isDir);
                String size = String.valueOf(fileSize);
                String fileLocation = getPrivate(path +File.separator + fileNodeName);
                // The section comes straight from <path> here, with no joining onto the path
                // argument as in the directory listings.
                String section = fileNodeName;
                String internal = getLocation(section);
                String section_type = getSection(isDir);
                String folder_private = getPrivate(path +File.separator + fileNodeName);

                if(fileName.indexOf(".") !=0){
                    arrResult.add(new FileItem("0",internal,section_type,fileLocation,fileName,section,extern,size,lastModified,folder_private));
                }
            }
        }else if(errCode == 116){
            DialogAlert.showMSCToast();
        }
        return arrResult;
    }
    /**
     * Turns an image search reply into FileItems. The name comes from the last segment of <title>,
     * the date prefers <created> over <modified>, and the size comes from <size>. Every entry is
     * kept, with no hidden-name filter, and <size> and the dates use unguarded Long.parseLong.
     */
    public static ArrayList<FileItem> getImageSearchListXML(Document doc, String path, String key) {
        ArrayList<FileItem> arrResult = new ArrayList<FileItem>();
        Element info = null;

        int errCode = 999;
        try {
            NodeList nList = getXPath(doc, "/nimbus");
            info = (Element)nList.item(0);
            errCode = Integer.valueOf(info.getAttribute("errcode"));

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        if (errCode == 0) {
            closeMSCMode();
            NodeList itemList = info.getElementsByTagName("items");
            info = (Element)itemList.item(0);

            NodeList entryInfo = info.getElementsByTagName("entry");
            for(int i=0; i < entryInfo.getLength(); i++){
                Element entryValue =  (Element) entryInfo.item(i);

                boolean isDir = Boolean.valueOf(entryValue.getAttribute("is_dir"));

                String fileNodeName = "";
                NodeList fileNodeElement = entryValue.getElementsByTagName("path");
                if(fileNodeElement != null && fileNodeElement.item(0) != null && fileNodeElement.item(0).getFirstChild() != null)
                    fileNodeName = fileNodeElement.item(0).getFirstChild().getNodeValue();

                long fileSize = 0;
                NodeList sizeElement = entryValue.getElementsByTagName("size");
                if(sizeElement != null && sizeElement.item(0) != null && sizeElement.item(0).getFirstChild() != null)
                    fileSize = Long.parseLong(sizeElement.item(0).getFirstChild().getNodeValue());

                String title = "";
                NodeList nodeTitle = entryValue.getElementsByTagName("title");
                if(nodeTitle != null && nodeTitle.item(0) != null && nodeTitle.item(0).getFirstChild() != null)
                    title = nodeTitle.item(0).getFirstChild().getNodeValue();

                long fileDate = 0;
                NodeList fileDateElement = entryValue.getElementsByTagName("created");
                if(fileDateElement != null && fileDateElement.item(0) != null && fileDateElement.item(0).getFirstChild() != null)
                    fileDate = Long.parseLong(fileDateElement.item(0).getFirstChild().getNodeValue());
                else{
                    NodeList fileDateElement2 = entryValue.getElementsByTagName("modified");
                    if(fileDateElement2 != null && fileDateElement2.item(0) != null && fileDateElement2.item(0).getFirstChild() != null)
                        fileDate = Long.parseLong(fileDateElement2.item(0).getFirstChild().getNodeValue());
                }

                String thumbnail = "";
                NodeList thumbnail_node_element = entryValue.getElementsByTagName("thumbnail");
                if(thumbnail_node_element != null && thumbnail_node_element.item(0) != null && thumbnail_node_element.item(0).getFirstChild() != null)
                    thumbnail = thumbnail_node_element.item(0).getFirstChild().getNodeValue();

                String bucket = "";
                NodeList bucket_node_element = entryValue.getElementsByTagName("album");
                if(bucket_node_element != null && bucket_node_element.item(0) != null && bucket_node_element.item(0).getFirstChild() != null)
                    bucket = bucket_node_element.item(0).getFirstChild().getNodeValue();



                // The name is the part of the title after its last slash, or the whole title.
                String fileName = getName(title);
                String lastModified = String.valueOf(fileDate * 1000);
                // The type code is fixed at "1" for every result instead of coming from
                // FileManager.getFileType.
                String extern = "1";
                String size = String.valueOf(fileSize);
                String fileLocation = getPrivate(path +File.separator + fileNodeName);
                String section = fileNodeName;
                String internal = getLocation(section);
                String section_type = getSection(isDir);
                String folder_private = getPrivate(path +File.separator + fileNodeName);

                arrResult.add(new FileItem("0",internal,section_type,fileLocation,fileName,section,extern,size,lastModified,folder_private));
            }
        }else if(errCode == 116){
            DialogAlert.showMSCToast();
        }
        return arrResult;
    }
    /**
     * Music form of the image search: the name comes from <title>, the size from <size>, and the
     * date from <modified> only. The type code is fixed at "2" for every result.
     */
    public static ArrayList<FileItem> getMusicSearchListXML(Document doc, String path, String key) {
        ArrayList<FileItem> arrResult = new ArrayList<FileItem>();
        Element info = null;

        int errCode = 999;
        try {
            NodeList nList = getXPath(doc, "/nimbus");
            info = (Element)nList.item(0);
            errCode = Integer.valueOf(info.getAttribute("errcode"));

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        if (errCode == 0) {
            closeMSCMode();
            NodeList itemList = info.getElementsByTagName("items");
            info = (Element)itemList.item(0);

            NodeList entryInfo = info.getElementsByTagName("entry");
            for(int i=0; i < entryInfo.getLength(); i++){
                Element entryValue =  (Element) entryInfo.item(i);

                boolean isDir = Boolean.valueOf(entryValue.getAttribute("is_dir"));

                String fileNodeName = "";
                NodeList fileNodeElement = entryValue.getElementsByTagName("path");
                if(fileNodeElement != null && fileNodeElement.item(0) != null && fileNodeElement.item(0).getFirstChild() != null)
                    fileNodeName = fileNodeElement.item(0).getFirstChild().getNodeValue();

                long fileSize = 0;
                NodeList sizeElement = entryValue.getElementsByTagName("size");
                if(sizeElement != null && sizeElement.item(0) != null && sizeElement.item(0).getFirstChild() != null)
                    fileSize = Long.parseLong(sizeElement.item(0).getFirstChild().getNodeValue());

                String title = "";
                NodeList nodeTitle = entryValue.getElementsByTagName("title");
                if(nodeTitle != null && nodeTitle.item(0) != null && nodeTitle.item(0).getFirstChild() != null)
                    title = nodeTitle.item(0).getFirstChild().getNodeValue();

                long fileDate = 0;
                NodeList fileDateElement = entryValue.getElementsByTagName("modified");
                if(fileDateElement != null && fileDateElement.item(0) != null && fileDateElement.item(0).getFirstChild() != null)
                    fileDate = Long.parseLong(fileDateElement.item(0).getFirstChild().getNodeValue());

                String thumbnail = "";
                NodeList thumbnail_node_element = entryValue.getElementsByTagName("thumbnail");
                if(thumbnail_node_element != null && thumbnail_node_element.item(0) != null && thumbnail_node_element.item(0).getFirstChild() != null)
                    thumbnail = thumbnail_node_element.item(0).getFirstChild().getNodeValue();

                String bucket = "";
                NodeList bucket_node_element = entryValue.getElementsByTagName("album");
                if(bucket_node_element != null && bucket_node_element.item(0) != null && bucket_node_element.item(0).getFirstChild() != null)
                    bucket = bucket_node_element.item(0).getFirstChild().getNodeValue();



                // A title without slashes is taken whole, so "My Song" stays "My Song". An empty
                // or missing <title> gives an empty name even when <path> is set.
                String fileName = getName(title);
                String lastModified = String.valueOf(fileDate * 1000);
                String extern = "2";
                String size = String.valueOf(fileSize);
                String fileLocation = getPrivate(path +File.separator + fileNodeName);
                String section = fileNodeName;
                String internal = getLocation(section);
                String section_type = getSection(isDir);
                String folder_private = getPrivate(path +File.separator + fileNodeName);

                arrResult.add(new FileItem("0",internal,section_type,fileLocation,fileName,section,extern,size,lastModified,folder_private));
            }
        }else if(errCode == 116){
            DialogAlert.showMSCToast();
        }
        return arrResult;
    }
    /**
     * Video form of the search parsers. It uses the same fields as getMusicSearchListXML but fixes
     * the type code at "3", and every entry is kept.
     */
    public static ArrayList<FileItem> getVideoSearchListXML(Document doc, String path, String key) {
        ArrayList<FileItem> arrResult = new ArrayList<FileItem>();
        Element info = null;

        int errCode = 999;
        try {
            NodeList nList = getXPath(doc, "/nimbus");
            info = (Element)nList.item(0);
            errCode = Integer.valueOf(info.getAttribute("errcode"));

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        if (errCode == 0) {
            closeMSCMode();
            NodeList itemList = info.getElementsByTagName("items");
            info = (Element)itemList.item(0);

            NodeList entryInfo = info.getElementsByTagName("entry");
            for(int i=0; i < entryInfo.getLength(); i++){
                Element entryValue =  (Element) entryInfo.item(i);

                boolean isDir = Boolean.valueOf(entryValue.getAttribute("is_dir"));

                String fileNodeName = "";
                NodeList fileNodeElement = entryValue.getElementsByTagName("path");
                if(fileNodeElement != null && fileNodeElement.item(0) != null && fileNodeElement.item(0).getFirstChild() != null)
                    fileNodeName = fileNodeElement.item(0).getFirstChild().getNodeValue();

                long fileSize = 0;
                NodeList sizeElement = entryValue.getElementsByTagName("size");
                if(sizeElement != null && sizeElement.item(0) != null && sizeElement.item(0).getFirstChild() != null)
                    fileSize = Long.parseLong(sizeElement.item(0).getFirstChild().getNodeValue());

                String title = "";
                NodeList nodeTitle = entryValue.getElementsByTagName("title");
                if(nodeTitle != null && nodeTitle.item(0) != null && nodeTitle.item(0).getFirstChild() != null)
                    title = nodeTitle.item(0).getFirstChild().getNodeValue();

                long fileDate = 0;
                NodeList fileDateElement = entryValue.getElementsByTagName("modified");
                if(fileDateElement != null && fileDateElement.item(0) != null && fileDateElement.item(0).getFirstChild() != null)
                    fileDate = Long.parseLong(fileDateElement.item(0).getFirstChild().getNodeValue());

                String thumbnail = "";
                NodeList thumbnail_node_element = entryValue.getElementsByTagName("thumbnail");
                if(thumbnail_node_element != null && thumbnail_node_element.item(0) != null && thumbnail_node_element.item(0).getFirstChild() != null)
                    thumbnail = thumbnail_node_element.item(0).getFirstChild().getNodeValue();

                String bucket = "";
                NodeList bucket_node_element = entryValue.getElementsByTagName("album");
                if(bucket_node_element != null && bucket_node_element.item(0) != null && bucket_node_element.item(0).getFirstChild() != null)
                    bucket = bucket_node_element.item(0).getFirstChild().getNodeValue();



                String fileName = getName(title);
                String lastModified = String.valueOf(fileDate * 1000);
                String extern = "3";
                String size = String.valueOf(fileSize);
                String fileLocation = getPrivate(path +File.separator + fileNodeName);
                String section = fileNodeName;
                String internal = getLocation(section);
                String section_type = getSection(isDir);
                String folder_private = getPrivate(path +File.separator + fileNodeName);

                arrResult.add(new FileItem("0",internal,section_type,fileLocation,fileName,section,extern,size,lastModified,folder_private));
            }
        }else if(errCode == 116){
            DialogAlert.showMSCToast();
        }
        return arrResult;
    }


    /**
     * True when the part from the last dot onward equals ".vcf", ignoring case. For example,
     * "Contacts.VCF" and "my.contacts.vcf" both pass.
     */
    private static boolean checkVCFFile(String name) {
        String exten = "";
        boolean mSuccess = false;

        // The extension check runs only when the first dot is past index 0. A name starting with a
        // dot fails even if it ends in ".vcf", for example ".a.vcf", and a name with no dot
        // returns false.
        if(name.indexOf(".") > 0){
            // The extension runs from the last dot to the end.
            exten = name.substring(name.lastIndexOf("."), name.length());
            if (exten.toLowerCase(Locale.US).equals(".vcf")) {
                mSuccess = true;
            }
        }
        return mSuccess;
    }

    private static String getPrivate(String path) {
        return "0";
    }

    /**
     * Joins a directory and a name with one separator. The root is the only case handled
     * specially: ("/", "a") gives "/a", while ("/mnt", "a") gives "/mnt/a" and ("/mnt/", "a")
     * gives "/mnt//a".
     */
    private static String getPath(String dir, String name) {
        String path = "";
        if (dir.equals("/"))
            path = dir + name;
        else
            path = dir + File.separator + name;
        return path;
    }

    /**
     * Returns "1" when "/sdcard" occurs anywhere in the path and "0" otherwise. The test is a
     * substring match, so "/mnt/sdcard/x.jpg" and "/mnt/storage/sdcard_old/y.jpg" both give "1".
     */
    private static String getLocation(String path) {
        String mediaLocation = "0";
        if (path.indexOf("/sdcard") >= 0) {
            mediaLocation = "1";
        } else {
            mediaLocation = "0";
        }
        return mediaLocation;
    }

    /**
     * Maps the directory flag to the section code: "1" for a directory and "2" for anything else.
     */
    private static String getSection(boolean is_dir) {
        String section = "2";
        if (is_dir)
            section = "1";
        else
            section = "2";
        return section;
    }


    /**
     * Returns the text after the last "/". For example, "/a/b.mp3" gives "b.mp3" and "/a/" gives
     * "". A string with no slash, such as a search result's title, is its own name.
     */
    private static String getName(String pathname) {
        String name = pathname;
        if (pathname.lastIndexOf("/") >= 0) {
            name = pathname.substring(pathname.lastIndexOf("/") + 1, pathname.length());
        }
        return name;
    }

    /**
     * Called at the start of every errcode 0 branch. Any successful reply therefore sets the mode
     * off through NimbusAPI.setMSCMode(false) before its fields are read.
     */
    private static void closeMSCMode(){
        NimbusAPI.setMSCMode(false);
    }
}
