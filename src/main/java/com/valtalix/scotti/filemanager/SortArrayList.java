/*
 * Sorts lists of the app's item types in place by a chosen key and direction, with one static
 * method per kind of list, and hands back the same list reference it received. Each method except
 * the Wi-Fi one reads a sortBy code, which a switch maps to a key, and a sortOrder flag, where
 * true means ascending, then passes an anonymous Comparator to Collections.sort. For the
 * all-files, plain file, search and Dropbox lists the comparator orders by section first, always
 * ascending, so the direction flag reverses order only inside each section. A null or empty list,
 * or a sortBy code with no matching case, comes back unchanged. No state is kept between calls;
 * each call touches only the list it is given.
 */
package com.valtalix.scotti.filemanager;

import com.valtalix.scotti.construct.AddToItem;
import com.valtalix.scotti.construct.AllFileItem;
import com.valtalix.scotti.construct.DropboxFileItem;
import com.valtalix.scotti.construct.FileItem;
import com.valtalix.scotti.construct.GalleryAlbum;
import com.valtalix.scotti.construct.GalleryItem;
import com.valtalix.scotti.construct.GalleryList;
import com.valtalix.scotti.construct.VideoItem;
import com.valtalix.scotti.construct.WiFiStatusItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Holds only static methods and no fields, so callers use it without keeping an instance.
 */
public class SortArrayList{

    /**
     * Reorders the given AllFileItem list in place and returns that same reference, so callers can
     * either use the return value or keep their own reference. sortBy chooses the key and
     * sortOrder chooses the direction of that key. Items are grouped by section in every case, and
     * the chosen key only orders items that share a section.
     */
    public static ArrayList<AllFileItem> allFileItemSortBy(final ArrayList<AllFileItem> list, boolean sortOrder, int sortBy)
    {
        // The null check comes before size() so a null list returns null instead of throwing, and
        // an empty list skips the sort because there is nothing to order.
        if (list != null && list.size() > 0)
        {
            switch(sortBy)
            {
                case 0: //sort By Name
                    // true selects the ascending comparator and false the descending one. Both
                    // comparators still compare section in the same direction.
                    if(sortOrder)
                    {
                        // Collections.sort is a stable sort, so items that compare equal on both
                        // section and name keep the order they had before the call.
                        Collections.sort(list, new Comparator<AllFileItem>() {
                            public int compare(AllFileItem fileItem1, AllFileItem fileItem2) {
                                // Section is the primary key. Items from different sections are
                                // never interleaved, whatever key or direction is chosen.
                                int result = fileItem1.getSection().compareTo(fileItem2.getSection());
                                if(result == 0)
                                {
                                    // compareToIgnoreCase makes "Alpha" sort before "beta" even
                                    // though an uppercase letter has a lower code than a lowercase
                                    // one. In the same section, "beta" and "Alpha" come out as
                                    // Alpha, beta.
                                    result = fileItem1.getFileName().compareToIgnoreCase(fileItem2.getFileName());
                                }
                                return result;
                            }
                        });
                    }
                    else
                    {
                        // Descending name order comes from swapping which item's name is the
                        // receiver, not from reversing the whole comparator, so the section order
                        // stays ascending.
                        Collections.sort(list, new Comparator<AllFileItem>() {
                            public int compare(AllFileItem fileItem1, AllFileItem fileItem2) {

                                int result = fileItem1.getSection().compareTo(fileItem2.getSection());
                                if(result == 0)
                                {
                                    // With item2 as the receiver the sign flips. The same-section
                                    // pair "Alpha" and "beta" now comes out as beta, Alpha, while
                                    // sections still run in ascending order.
                                    result = fileItem2.getFileName().compareToIgnoreCase(fileItem1.getFileName());
                                }
                                return result;
                            }
                        });
                    }
                    break;

                case 1: //sort By Date
                    // Direction branch for the date key. It has the same shape as the name case:
                    // section first, then the date value.
                    if(sortOrder)
                    {
                        Collections.sort(list, new Comparator<AllFileItem>() {
                            public int compare(AllFileItem fileItem1, AllFileItem fileItem2) {

                                // Section is compared first here too, so dates only decide order
                                // between items in the same section.
                                int result = fileItem1.getSection().compareTo(fileItem2.getSection());
                                if(result == 0)
                                {
                                    // Compares the items' date values with compareTo. In the same
                                    // section, values 200 and 100 come out as 100, 200, so the
                                    // smaller value comes first.
                                    result = fileItem1.getDateDouble().compareTo(fileItem2.getDateDouble());
                                }
                                return result;
                            }
                        });
                    }
                    else
                    {
                        Collections.sort(list, new Comparator<AllFileItem>() {
                            public int compare(AllFileItem fileItem1, AllFileItem fileItem2) {

                                int result = fileItem1.getSection().compareTo(fileItem2.getSection());
                                if(result == 0)
                                {
                                    // Swapping the receiver makes the larger date value come
                                    // first: 100 and 200 come out as 200, 100.
                                    result = fileItem2.getDateDouble().compareTo(fileItem1.getDateDouble());
                                }
                                return result;
                            }
                        });
                    }
                    break;
                case 2: //sort By Type
                    // Direction branch for the type key.
                    if(sortOrder)
                    {
                        Collections.sort(list, new Comparator<AllFileItem>(){
                            public int compare(AllFileItem fileItem1, AllFileItem fileItem2){

                                int result = fileItem1.getSection().compareTo(fileItem2.getSection());
                                if(result == 0)
                                {
                                    // Type is compared with compareTo rather than
                                    // compareToIgnoreCase, so whatever natural order getFileType's
                                    // value has is used as is.
                                    result = fileItem1.getFileType().compareTo(fileItem2.getFileType());
                                }
                                return result;
                            }
                        });
                    }
                    else
                    {
                        Collections.sort(list, new Comparator<AllFileItem>(){
                            public int compare(AllFileItem fileItem1, AllFileItem fileItem2){

                                int result = fileItem1.getSection().compareTo(fileItem2.getSection());
                                if(result == 0)
                                {
                                    // Descending by type inside each section, again by swapping
                                    // the receiver while the section compare stays ascending.
                                    result = fileItem2.getFileType().compareTo(fileItem1.getFileType());
                                }
                                return result;
                            }
                        });
                    }
                    break;
                case 3: //sort By Size
                    // Direction branch for the size key.
                    if(sortOrder) {
                        Collections.sort(list, new Comparator<AllFileItem>() {
                            public int compare(AllFileItem fileItem1, AllFileItem fileItem2) {

                                int result = fileItem1.getSection().compareTo(fileItem2.getSection());
                                if(result == 0)
                                {
                                    // Ascending size within a section: values 2048 and 512 come
                                    // out as 512, 2048.
                                    result = fileItem1.getSizeDouble().compareTo(fileItem2.getSizeDouble());
                                }
                                return result;
                            }
                        });
                    }
                    else {
                        Collections.sort(list, new Comparator<AllFileItem>() {
                            public int compare(AllFileItem fileItem1, AllFileItem fileItem2) {

                                int result = fileItem1.getSection().compareTo(fileItem2.getSection());
                                if(result == 0)
                                {
                                    // Descending size within a section, so 2048 comes before 512.
                                    // Sections themselves still run in ascending order.
                                    result = fileItem2.getSizeDouble().compareTo(fileItem1.getSizeDouble());
                                }
                                return result;
                            }
                        });
                    }
                    break;
                // A sortBy value outside 0 to 3 matches no case, and the list is returned in its
                // incoming order.
                default:
                    break;
            }
        }
        // The same object that was passed in is returned, already reordered, so the caller's list
        // and the return value are one list.
        return list;
    }

    /**
     * Same scheme as allFileItemSortBy, applied to FileItem and read through getName and getType.
     * Section is the primary key in every case, and only the secondary key follows sortOrder.
     */
    public static ArrayList<FileItem> fileItemSortBy(final ArrayList<FileItem> list, boolean sortOrder, int sortBy)
    {
        // A null list is returned as null, and an empty list is returned without calling the sort.
        if (list != null && list.size() > 0)
        {
            switch(sortBy)
            {
                case 0: //sort By Name
                    if(sortOrder)
                    {
                        Collections.sort(list, new Comparator<FileItem>() {
                            public int compare(FileItem fileItem1, FileItem fileItem2) {
                                // Grouping by section keeps items of different sections in
                                // separate runs no matter which key is chosen.
                                int result = fileItem1.getSection().compareTo(fileItem2.getSection());
                                if(result == 0)
                                {
                                    // Names are compared without regard to case, so "readme" and
                                    // "README" compare equal. A stable sort then keeps those two
                                    // in their incoming order.
                                    result = fileItem1.getName().compareToIgnoreCase(fileItem2.getName());
                                }
                                return result;
                            }
                        });
                    }
                    else
                    {
                        Collections.sort(list, new Comparator<FileItem>() {
                            public int compare(FileItem fileItem1, FileItem fileItem2) {

                                int result = fileItem1.getSection().compareTo(fileItem2.getSection());
                                if(result == 0)
                                {
                                    // Reversed name order inside a section, produced by making
                                    // item2 the receiver of the compare.
                                    result = fileItem2.getName().compareToIgnoreCase(fileItem1.getName());
                                }
                                return result;
                            }
                        });
                    }
                    break;

                case 1: //sort By Date
                    if(sortOrder)
                    {
                        Collections.sort(list, new Comparator<FileItem>() {
                            public int compare(FileItem fileItem1, FileItem fileItem2) {

                                int result = fileItem1.getSection().compareTo(fileItem2.getSection());
                                if(result == 0)
                                {
                                    // Ascending by date value within a section, smaller value
                                    // first.
                                    result = fileItem1.getDateDouble().compareTo(fileItem2.getDateDouble());
                                }
                                return result;
                            }
                        });
                    }
                    else
                    {
                        Collections.sort(list, new Comparator<FileItem>() {
                            public int compare(FileItem fileItem1, FileItem fileItem2) {

                                int result = fileItem1.getSection().compareTo(fileItem2.getSection());
                                if(result == 0)
                                {
                                    // Descending by date value within a section, larger value
                                    // first.
                                    result = fileItem2.getDateDouble().compareTo(fileItem1.getDateDouble());
                                }
                                return result;
                            }
                        });
                    }
                    break;
                case 2: //sort By Type
                    if(sortOrder)
                    {
                        Collections.sort(list, new Comparator<FileItem>(){
                            public int compare(FileItem fileItem1, FileItem fileItem2){

                                int result = fileItem1.getSection().compareTo(fileItem2.getSection());
                                if(result == 0)
                                {
                                    // Type order uses plain compareTo, without the case folding
                                    // used for names.
                                    result = fileItem1.getType().compareTo(fileItem2.getType());
                                }
                                return result;
                            }
                        });
                    }
                    else
                    {
                        Collections.sort(list, new Comparator<FileItem>(){
                            public int compare(FileItem fileItem1, FileItem fileItem2){

                                int result = fileItem1.getSection().compareTo(fileItem2.getSection());
                                if(result == 0)
                                {
                                    // Descending type inside a section. The section compare above
                                    // is not reversed.
                                    result = fileItem2.getType().compareTo(fileItem1.getType());
                                }
                                return result;
                            }
                        });
                    }
                    break;
                case 3: //sort By Size
                    if(sortOrder) {
                        Collections.sort(list, new Comparator<FileItem>() {
                            public int compare(FileItem fileItem1, FileItem fileItem2) {

                                int result = fileItem1.getSection().compareTo(fileItem2.getSection());
                                if(result == 0)
                                {
                                    // Ascending size within a section.
                                    result = fileItem1.getSizeDouble().compareTo(fileItem2.getSizeDouble());
                                }
                                return result;
                            }
                        });
                    }
                    else {
                        Collections.sort(list, new Comparator<FileItem>() {
                            public int compare(FileItem fileItem1, FileItem fileItem2) {

                                int result = fileItem1.getSection().compareTo(fileItem2.getSection());
                                if(result == 0)
                                {
                                    // Descending size within a section. For example, sizes 10, 30
                                    // and 20 in one section come out as 30, 20, 10.
                                    result = fileItem2.getSizeDouble().compareTo(fileItem1.getSizeDouble());
                                }
                                return result;
                            }
                        });
                    }
                    break;
                // Unknown sortBy codes fall through here and leave the list untouched.
                default:
                    break;
            }
        }
        return list;
    }

    /**
     * Album lists support only the name key, code 0. Any other sortBy value returns the list
     * unchanged. There is no section grouping, so the whole list is ordered by album name alone.
     */
    public static  ArrayList<GalleryAlbum> galleryAlbumSortBy(final ArrayList<GalleryAlbum> list, boolean sortOrder, int sortBy)
    {
        if (list != null && list.size() > 0)
        {
            switch(sortBy)
            {
                case 0: //sort By Name
                    if(sortOrder)
                    {
                        // The sort is stable, so albums whose names differ only in case keep their
                        // incoming order.
                        Collections.sort(list, new Comparator<GalleryAlbum>() {
                            public int compare(GalleryAlbum fileAlbum1, GalleryAlbum fileAlbum2) {
                                // Case-insensitive ascending: "holiday", "Art" and "beach" come
                                // out as Art, beach, holiday.
                                return fileAlbum1.getAlbumName().compareToIgnoreCase(fileAlbum2.getAlbumName());
                            }
                        });
                    }
                    else
                    {
                        Collections.sort(list, new Comparator<GalleryAlbum>() {
                            public int compare(GalleryAlbum fileAlbum1, GalleryAlbum fileAlbum2) {
                                // Descending album name, by swapping the receiver: Art, beach and
                                // holiday come out as holiday, beach, Art.
                                return fileAlbum2.getAlbumName().compareToIgnoreCase(fileAlbum1.getAlbumName());
                            }
                        });
                    }
                    break;
                // Any code other than 0 leaves the albums in their incoming order.
                default:
                    break;
            }
        }
        return list;
    }

    /**
     * Same name-only sort as galleryAlbumSortBy, applied to GalleryList entries and read through
     * getAlbumName. Codes other than 0 return the list as given.
     */
    public static  ArrayList<GalleryList> galleryListSortBy(final ArrayList<GalleryList> list, boolean sortOrder, int sortBy)
    {
        if (list != null && list.size() > 0)
        {
            switch(sortBy)
            {
                case 0: //sort By Name
                    if(sortOrder)
                    {
                        Collections.sort(list, new Comparator<GalleryList>() {
                            public int compare(GalleryList fileItem1, GalleryList fileItem2) {
                                // Ascending by album name, ignoring case, across the whole list
                                // with no section key.
                                return fileItem1.getAlbumName().compareToIgnoreCase(fileItem2.getAlbumName());
                            }
                        });
                    }
                    else
                    {
                        Collections.sort(list, new Comparator<GalleryList>() {
                            public int compare(GalleryList fileItem1, GalleryList fileItem2) {
                                // Descending by album name, ignoring case.
                                return fileItem2.getAlbumName().compareToIgnoreCase(fileItem1.getAlbumName());
                            }
                        });
                    }
                    break;
                default:
                    break;
            }
        }
        return list;
    }

    /**
     * Gallery items can be sorted by name (code 0) or by date value (code 1). Neither key is
     * preceded by a section compare, so the list is ordered as a single run.
     */
    public static ArrayList<GalleryItem> galleryItemSortBy(final ArrayList<GalleryItem> list, boolean sortOrder, int sortBy)
    {
        if (list != null && list.size() > 0)
        {
            switch(sortBy)
            {
                case 0: //sort By Name
                    if(sortOrder)
                    {
                        Collections.sort(list, new Comparator<GalleryItem>() {
                            public int compare(GalleryItem fileItem1, GalleryItem fileItem2) {
                                // Ascending by name, ignoring case. Items whose names differ only
                                // in case keep their prior relative order because the sort is
                                // stable.
                                return fileItem1.getName().compareToIgnoreCase(fileItem2.getName());
                            }
                        });
                    }
                    else
                    {
                        Collections.sort(list, new Comparator<GalleryItem>() {
                            public int compare(GalleryItem fileItem1, GalleryItem fileItem2) {
                                // Descending by name, ignoring case.
                                return fileItem2.getName().compareToIgnoreCase(fileItem1.getName());
                            }
                        });
                    }
                    break;
                case 1: //sort By Date
                    if(sortOrder)
                    {
                        Collections.sort(list, new Comparator<GalleryItem>() {
                            public int compare(GalleryItem fileItem1, GalleryItem fileItem2) {
                                // Ascending by date value over the whole list: values 300, 100 and
                                // 200 come out as 100, 200, 300.
                                return fileItem1.getDateDouble().compareTo(fileItem2.getDateDouble());
                            }
                        });
                    }
                    else
                    {
                        Collections.sort(list, new Comparator<GalleryItem>() {
                            public int compare(GalleryItem fileItem1, GalleryItem fileItem2) {
                                // Descending by date value: the same three values come out as 300,
                                // 200, 100.
                                return fileItem2.getDateDouble().compareTo(fileItem1.getDateDouble());
                            }
                        });
                    }
                    break;
                // Any code other than 0 or 1 returns the list unchanged.
                default:
                    break;
            }
        }
        return list;
    }

    /**
     * Sorts AllFileItem search results. Codes 0 to 2 follow allFileItemSortBy, but code 3 orders
     * by location and then by file name instead of by size. Section is always the first key and
     * always ascending.
     */
    public static  ArrayList<AllFileItem>  searchItemSortBy(final ArrayList<AllFileItem> list, boolean sortOrder, int sortBy)
    {

        // A null list is returned as null, and an empty one is returned without sorting.
        if (list != null && list.size() > 0)
        {
            switch(sortBy)
            {
                case 0: //sort By Name
                    if(sortOrder)
                    {
                        Collections.sort(list, new Comparator<AllFileItem>() {
                            public int compare(AllFileItem fileItem1, AllFileItem fileItem2) {
                                int result = fileItem1.getSection().compareTo(fileItem2.getSection());
                                if(result == 0)
                                {
                                    // Case-insensitive ascending name order inside each section.
                                    result = fileItem1.getFileName().compareToIgnoreCase(fileItem2.getFileName());
                                }
                                return result;
                            }
                        });
                    }
                    else
                    {
                        Collections.sort(list, new Comparator<AllFileItem>() {
                            public int compare(AllFileItem fileItem1, AllFileItem fileItem2) {
                                int result = fileItem1.getSection().compareTo(fileItem2.getSection());
                                if(result == 0)
                                {
                                    // Case-insensitive descending name order inside each section.
                                    result = fileItem2.getFileName().compareToIgnoreCase(fileItem1.getFileName());
                                }
                                return result;
                            }
                        });
                    }
                    break;

                case 1: //sort By Date
                    if(sortOrder)
                    {
                        Collections.sort(list, new Comparator<AllFileItem>() {
                            public int compare(AllFileItem fileItem1, AllFileItem fileItem2) {
                                int result = fileItem1.getSection().compareTo(fileItem2.getSection());
                                if(result == 0)
                                {
                                    // Ascending by date value inside each section.
                                    result = fileItem1.getDateDouble().compareTo(fileItem2.getDateDouble());
                                }
                                return result;
                            }
                        });
                    }
                    else
                    {
                        Collections.sort(list, new Comparator<AllFileItem>() {
                            public int compare(AllFileItem fileItem1, AllFileItem fileItem2) {
                                int result = fileItem1.getSection().compareTo(fileItem2.getSection());
                                if(result == 0)
                                {
                                    // Descending by date value inside each section.
                                    result = fileItem2.getDateDouble().compareTo(fileItem1.getDateDouble());
                                }
                                return result;
                            }
                        });
                    }
                    break;
                case 2: //sort By Type
                    if(sortOrder)
                    {
                        Collections.sort(list, new Comparator<AllFileItem>(){
                            public int compare(AllFileItem fileItem1, AllFileItem fileItem2){
                                int result = fileItem1.getSection().compareTo(fileItem2.getSection());
                                if(result == 0){
                                    // Ascending by type inside each section, compared with plain
                                    // compareTo.
                                    result = fileItem1.getFileType().compareTo(fileItem2.getFileType());
                                }
                                return result;
                            }
                        });
                    }
                    else
                    {
                        Collections.sort(list, new Comparator<AllFileItem>(){
                            public int compare(AllFileItem fileItem1, AllFileItem fileItem2){
                                int result = fileItem1.getSection().compareTo(fileItem2.getSection());
                                if(result == 0)
                                {
                                    // Descending by type inside each section.
                                    result = fileItem2.getFileType().compareTo(fileItem1.getFileType());
                                }
                                return result;
                            }
                        });
                    }
                    break;
                case 3: //sort By Location
                    if(sortOrder) {
                        Collections.sort(list, new Comparator<AllFileItem>() {
                            public int compare(AllFileItem fileItem1, AllFileItem fileItem2) {
                                // Three keys in order: section, then location, then file name.
                                // Each later key is consulted only when all earlier ones tie.
                                int result = fileItem1.getSection().compareTo(fileItem2.getSection());
                                if(result == 0)
                                {
                                    // Ascending location within a section.
                                    result = fileItem1.getLocation().compareTo(fileItem2.getLocation());
                                    if(result == 0)
                                    {
                                        // When two results share both section and location, the
                                        // file name decides. This uses compareTo, so case matters
                                        // here: in one folder, "B.txt" sorts before "a.txt".
                                        result = fileItem1.getFileName().compareTo(fileItem2.getFileName());
                                    }
                                }
                                return result;
                            }
                        });
                    }
                    else {
                        Collections.sort(list, new Comparator<AllFileItem>() {
                            public int compare(AllFileItem fileItem1, AllFileItem fileItem2) {
                                // Section is still ascending in the descending branch. Only the
                                // location compare below is reversed.
                                int result = fileItem1.getSection().compareTo(fileItem2.getSection());
                                if(result == 0)
                                {
                                    // Locations run in descending order inside each section
                                    // because item2 is the receiver.
                                    result = fileItem2.getLocation().compareTo(fileItem1.getLocation());
                                    if(result == 0)
                                    {
                                        // The name tie-break keeps item1 as the receiver, so
                                        // inside a shared location names stay in ascending,
                                        // case-sensitive order even when sortOrder is false.
                                        result = fileItem1.getFileName().compareTo(fileItem2.getFileName());
                                    }
                                }
                                return result;
                            }
                        });
                    }
                    break;
                default:
                    // Codes other than 0 to 3 leave the search results in their incoming order.
                    break;
            }
        }
        return list;
    }

    /**
     * Sorts AddToItem entries by folder name, which is the only key supported (code 0). There is
     * no section grouping, and any other code returns the list unchanged.
     */
    public static ArrayList<AddToItem> addToAlbumSortBy(final ArrayList<AddToItem> list, boolean sortOrder, int sortBy)
    {

        // A null list is returned as null, and an empty one is returned without sorting.
        if (list != null && list.size() > 0)
        {
            switch(sortBy)
            {
                case 0: //sort By Name
                    if(sortOrder)
                    {
                        Collections.sort(list, new Comparator<AddToItem>() {
                            public int compare(AddToItem item1, AddToItem item2) {
                                // Ascending by folder name, ignoring case: "Work", "apps" and
                                // "Music" come out as apps, Music, Work.
                                return item1.getFolderName().compareToIgnoreCase(item2.getFolderName());
                            }
                        });
                    }
                    else
                    {
                        Collections.sort(list, new Comparator<AddToItem>() {
                            public int compare(AddToItem item1, AddToItem item2) {
                                // Descending by folder name, ignoring case: the same three come
                                // out as Work, Music, apps.
                                return item2.getFolderName().compareToIgnoreCase(item1.getFolderName());
                            }
                        });
                    }
                    break;
                default:
                    break;
            }
        }
        return list;
    }

    /**
     * Video lists support four keys: name (0), date value (1), duration (2) and size (3). None of
     * them uses a section key, so each orders the list as a single run.
     */
    public static ArrayList<VideoItem> videoSortBy(final ArrayList<VideoItem> list, boolean sortOrder, int sortBy)
    {

        // A null list is returned as null, and an empty one is returned without sorting.
        if (list != null && list.size() > 0)
        {
            switch(sortBy)
            {
                case 0: //sort By Name
                    if(sortOrder)
                    {
                        Collections.sort(list, new Comparator<VideoItem>() {
                            public int compare(VideoItem fileItem1, VideoItem fileItem2) {
                                // Ascending by name, ignoring case.
                                return fileItem1.getName().compareToIgnoreCase(fileItem2.getName());
                            }
                        });
                    }
                    else
                    {
                        Collections.sort(list, new Comparator<VideoItem>() {
                            public int compare(VideoItem fileItem1, VideoItem fileItem2) {
                                // Descending by name, ignoring case.
                                return fileItem2.getName().compareToIgnoreCase(fileItem1.getName());
                            }
                        });
                    }
                    break;
                case 1://sort by Date
                    if(sortOrder)
                    {
                        Collections.sort(list, new Comparator<VideoItem>() {
                            public int compare(VideoItem fileItem1, VideoItem fileItem2) {
                                // Ascending by date value, smaller first.
                                return fileItem1.getDateDouble().compareTo(fileItem2.getDateDouble());
                            }
                        });
                    }
                    else
                    {
                        Collections.sort(list, new Comparator<VideoItem>() {
                            public int compare(VideoItem fileItem1, VideoItem fileItem2) {
                                // Descending by date value, larger first.
                                return fileItem2.getDateDouble().compareTo(fileItem1.getDateDouble());
                            }
                        });
                    }
                    break;
                case 2://sort by Duration
                    if(sortOrder)
                    {
                        Collections.sort(list, new Comparator<VideoItem>() {
                            public int compare(VideoItem fileItem1, VideoItem fileItem2) {
                                // Ascending by whatever natural order getDuration's value type
                                // defines through compareTo.
                                return fileItem1.getDuration().compareTo(fileItem2.getDuration());
                            }
                        });
                    }
                    else
                    {
                        Collections.sort(list, new Comparator<VideoItem>() {
                            public int compare(VideoItem fileItem1, VideoItem fileItem2) {
                                // Descending duration, produced by swapping the receiver.
                                return fileItem2.getDuration().compareTo(fileItem1.getDuration());
                            }
                        });
                    }
                    break;
                case 3://sort by Size
                    if(sortOrder)
                    {
                        Collections.sort(list, new Comparator<VideoItem>() {
                            public int compare(VideoItem fileItem1, VideoItem fileItem2) {
                                // Ascending size: values 900, 100 and 500 come out as 100, 500,
                                // 900.
                                return fileItem1.getSizeDouble().compareTo(fileItem2.getSizeDouble());
                            }
                        });
                    }
                    else
                    {
                        Collections.sort(list, new Comparator<VideoItem>() {
                            public int compare(VideoItem fileItem1, VideoItem fileItem2) {
                                // Descending size: the same values come out as 900, 500, 100.
                                return fileItem2.getSizeDouble().compareTo(fileItem1.getSizeDouble());
                            }
                        });
                    }
                    break;
                default:
                    // Codes other than 0 to 3 leave the videos in their incoming order.
                    break;
            }
        }
        return list;
    }

    /**
     * Dropbox file lists use the same four keys and the same section-first grouping as
     * allFileItemSortBy, read through DropboxFileItem getters. Only the secondary key follows
     * sortOrder.
     */
    public static ArrayList<DropboxFileItem> dropboxFileItemSortBy(final ArrayList<DropboxFileItem> list, boolean sortOrder, int sortBy)
    {

        // A null list is returned as null, and an empty one is returned without sorting.
        if (list != null && list.size() > 0)
        {
            switch(sortBy)
            {
                case 0: //sort By Name
                    if(sortOrder)
                    {
                        Collections.sort(list, new Comparator<DropboxFileItem>() {
                            public int compare(DropboxFileItem dropboxFileItem1, DropboxFileItem dropboxFileItem2) {
                                // Section is compared first, so Dropbox items of different
                                // sections are never interleaved.
                                int result = dropboxFileItem1.getSection().compareTo(dropboxFileItem2.getSection());
                                if(result == 0)
                                {
                                    // Case-insensitive ascending file name within a section.
                                    result = dropboxFileItem1.getFileName().compareToIgnoreCase(dropboxFileItem2.getFileName());
                                }
                                return result;
                            }
                        });
                    }
                    else
                    {
                        Collections.sort(list, new Comparator<DropboxFileItem>() {
                            public int compare(DropboxFileItem dropboxFileItem1, DropboxFileItem dropboxFileItem2) {
                                int result = dropboxFileItem1.getSection().compareTo(dropboxFileItem2.getSection());
                                if(result == 0)
                                {
                                    // Case-insensitive descending file name within a section. The
                                    // section order stays ascending.
                                    result = dropboxFileItem2.getFileName().compareToIgnoreCase(dropboxFileItem1.getFileName());
                                }
                                return result;
                            }
                        });
                    }
                    break;

                case 1: //sort By Date
                    if(sortOrder)
                    {
                        Collections.sort(list, new Comparator<DropboxFileItem>() {
                            public int compare(DropboxFileItem dropboxFileItem1, DropboxFileItem dropboxFileItem2) {
                                int result = dropboxFileItem1.getSection().compareTo(dropboxFileItem2.getSection());
                                if(result == 0)
                                {
                                    // Ascending date value within a section.
                                    result = dropboxFileItem1.getDateDouble().compareTo(dropboxFileItem2.getDateDouble());
                                }
                                return result;
                            }
                        });
                    }
                    else
                    {
                        Collections.sort(list, new Comparator<DropboxFileItem>() {
                            public int compare(DropboxFileItem dropboxFileItem1, DropboxFileItem dropboxFileItem2) {
                                int result = dropboxFileItem1.getSection().compareTo(dropboxFileItem2.getSection());
                                if(result == 0)
                                {
                                    // Descending date value within a section.
                                    result = dropboxFileItem2.getDateDouble().compareTo(dropboxFileItem1.getDateDouble());
                                }
                                return result;
                            }
                        });
                    }
                    break;
                case 2: //sort By Type
                    if(sortOrder)
                    {
                        Collections.sort(list, new Comparator<DropboxFileItem>(){
                            public int compare(DropboxFileItem dropboxFileItem1, DropboxFileItem dropboxFileItem2){
                                int result = dropboxFileItem1.getSection().compareTo(dropboxFileItem2.getSection());
                                if(result == 0){
                                    // Ascending type within a section, compared with plain
                                    // compareTo.
                                    result = dropboxFileItem1.getFileType().compareTo(dropboxFileItem2.getFileType());
                                }
                                return result;
                            }
                        });
                    }
                    else
                    {
                        Collections.sort(list, new Comparator<DropboxFileItem>(){
                            public int compare(DropboxFileItem dropboxFileItem1, DropboxFileItem dropboxFileItem2){
                                int result = dropboxFileItem1.getSection().compareTo(dropboxFileItem2.getSection());
                                if(result == 0)
                                {
                                    // Descending type within a section.
                                    result = dropboxFileItem2.getFileType().compareTo(dropboxFileItem1.getFileType());
                                }
                                return result;
                            }
                        });
                    }
                    break;
                case 3: //sort By Size
                    if(sortOrder) {
                        Collections.sort(list, new Comparator<DropboxFileItem>() {
                            public int compare(DropboxFileItem dropboxFileItem1, DropboxFileItem dropboxFileItem2) {
                                int result = dropboxFileItem1.getSection().compareTo(dropboxFileItem2.getSection());
                                if(result == 0)
                                {
                                    // Ascending size within a section.
                                    result = dropboxFileItem1.getSizeDouble().compareTo(dropboxFileItem2.getSizeDouble());
                                }
                                return result;
                            }
                        });
                    }
                    else {
                        Collections.sort(list, new Comparator<DropboxFileItem>() {
                            public int compare(DropboxFileItem dropboxFileItem1, DropboxFileItem dropboxFileItem2) {
                                int result = dropboxFileItem1.getSection().compareTo(dropboxFileItem2.getSection());
                                if(result == 0)
                                {
                                    // Descending size within a section. Sections keep their
                                    // ascending order.
                                    result = dropboxFileItem2.getSizeDouble().compareTo(dropboxFileItem1.getSizeDouble());
                                }
                                return result;
                            }
                        });
                    }
                    break;
                default:
                    // Unknown codes leave the list as given.
                    break;
            }
        }
        return list;
    }

    /**
     * Takes no key or direction arguments: Wi-Fi scan results are always ordered by signal level
     * alone, and the same list reference comes back.
     */
    public static ArrayList<WiFiStatusItem> wifiScanSortBy(final ArrayList<WiFiStatusItem> list) {

       // A null list is returned as null, and an empty list skips the sort.
       if(list != null && list.size() > 0){

           // The sort is stable, so networks with equal levels keep their scan order. For example,
           // levels -70, -40 and -55 come out as -40, -55, -70.
           Collections.sort(list, new Comparator<WiFiStatusItem>() {
                public int compare(WiFiStatusItem item1, WiFiStatusItem item2) {
                    // Each signal level is turned into text with String.valueOf and parsed as a
                    // number, and the numbers are compared. Putting item2 first gives descending
                    // numeric order, so stronger signals come first.
                    return Double.compare(Double.parseDouble(String.valueOf(item2.getSignalLevel())),
                            Double.parseDouble(String.valueOf(item1.getSignalLevel())));
                }
            });
        }

        // Returns the reordered list that was passed in, or the null or empty input as it was.
        return list;
    }
}
