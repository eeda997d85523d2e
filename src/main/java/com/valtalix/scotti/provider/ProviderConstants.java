package com.valtalix.scotti.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Constants for use in the content provider.
 */
public class ProviderConstants {
	
    /** Authority for content provider */
    public static final String CONTENT_AUTHORITY = "com.valtalix.scotti";

    /**
     * Debug logging switch.
     */
    public static final boolean LOGD = false;

    /**
     * Verbose logging switch.
     */
    public static final boolean LOGV = LOGD;
    
    /** Default sort order for provider */
    public static final String DEFAULT_SORT_ORDER = DBColumns._ID + " DESC";
        
    public static final String CONTENT_BASE_URI_STRING =  "content://"+CONTENT_AUTHORITY;
    
    /**
     * "/files" table; DBColumns lists its columns.
     */
    public static final Uri CONTENT_URI =
            Uri.parse(CONTENT_BASE_URI_STRING + "/files");
    
    /**
     * "/cloudfiles" is a separate path from "/files", so cloud and local rows are queried through
     * different Uris.
     */
    public static final Uri CONTENT_URI_CLOUD =
            Uri.parse(CONTENT_BASE_URI_STRING + "/cloudfiles");
    
    /**
     * "/memory" table; MemoryColumns lists its columns.
     */
    public static final Uri CONTENT_URI_MEMORY=
            Uri.parse(CONTENT_BASE_URI_STRING + "/memory");
    
    /**
     * "/hash" table; HashColumns lists its columns.
     */
    public static final Uri CONTENT_URI_HASH=
            Uri.parse(CONTENT_BASE_URI_STRING + "/hash");
    
    /** Uri for music recent table */
    public static final Uri CONTENT_URI_MUSIC_RECENT=
            Uri.parse(CONTENT_BASE_URI_STRING + "/music_recent");
    
    /** Uri for music playlist db table */
    public static final Uri CONTENT_URI_MUSIC_PLAYLIST=
            Uri.parse(CONTENT_BASE_URI_STRING + "/music_playlist");
    
    /** Uri for media scanner state */
    public static final Uri CONTENT_URI_SCANNING=
            Uri.parse(CONTENT_BASE_URI_STRING + "/media_scanner");
    
    /**
     * Memory type codes run 0 to 8 with no gaps. MEMORYTYPE_MAXCOUNT is the count, not a type, so
     * a new type takes 9 and the count moves to 10.
     */
    public static final int MEMORYTYPE_INTENAL                 = 0;
    public static final int MEMORYTYPE_CARD                     = 1;
    public static final int MEMORYTYPE_DROPBOX                 = 2;
    public static final int MEMORYTYPE_BOXNET                 = 3;
    public static final int MEMORYTYPE_GOOGLE_DOCS         = 4;
    public static final int MEMORYTYPE_PICASA                 = 5;
    public static final int MEMORYTYPE_SUGARSYNC         = 6;
    public static final int MEMORYTYPE_SKYDRIVE             = 7;
    public static final int MEMORYTYPE_FACEBOOK             = 8;
    /**
     * Equals the number of codes above (0 to 8), so it fits as an array size or an exclusive loop
     * bound.
     */
    public static final int MEMORYTYPE_MAXCOUNT         = 9;
    
    // nimbus memory types
    public static final int MEMORYTYPE_NIMBUS_INTERNAL                 = 100;
    /**
     * Nimbus types start at 100 so they fall outside the 0 to MEMORYTYPE_MAXCOUNT range above.
     */
    public static final int MEMORYTYPE_NIMBUS_EXTERNAL                 = 101;

    /**
     * Storage labels, listed in the same order as the memory type codes 0 to 8.
     */
    public static final String STORAGE_INTERNAL      = "Internal";  
    public static final String STORAGE_EXTERNAL      = "External";  
    public static final String STORAGE_DROPBOX       = "Dropbox";
    public static final String STORAGE_BOXNET        = "Boxnet";
    public static final String STORAGE_GOOGLE_DOCS   = "Googledocs";
    public static final String STORAGE_PICASA        = "Picasa";
    public static final String STORAGE_SUGARSYNC     = "Sugarsync";
    public static final String STORAGE_SKYDRIVE      = "SkyDrive";
    public static final String STORAGE_FACEBOOK     = "Facebook";

    /**
     * Same value as MEMORYTYPE_NIMBUS_INTERNAL. The two sit in separate value spaces, so a check
     * must know which kind of number it holds.
     */
    public static final int MSG_FINISH_MEMORYSCAN = 100;
    
    public static final String FILE_SCANNER_VOLUME = "scanning";
    
    /** File Type Enum Value in fileType of database  */
    public static final String FILETYPE                 = "fileType";
    /**
     * File type codes run 0 to 9 with no gaps; FILETYPE_MAXCOUNT is their count, 10.
     */
    public static final int    FILETYPE_AUDIO     = 0;
    public static final int    FILETYPE_IMAGE     = 1;
    public static final int    FILETYPE_VIDEO     = 2;
    public static final int    FILETYPE_TEXT     	= 3;
    public static final int    FILETYPE_APP     	= 4;
    public static final int    FILETYPE_OTHER     = 5;
    public static final int    FILETYPE_CONTACT   = 6;
    public static final int    FILETYPE_DIR     	= 7;
    public static final int    FILETYPE_APK     	= 8;
    public static final int    FILETYPE_ZIP       = 9;
    /**
     * A count, not a type. A new type takes 10 and this moves to 11.
     */
    public static final int    FILETYPE_MAXCOUNT  = 10;
    /**
     * Key string to go with FILETYPE above.
     */
    public static final String MEMORYTYPE                 = "memoryType";

    /** Parameters for Sort by option */
    public static final int	SORT_TITLE_ASC		= 0;
    /**
     * Each descending code is its ascending code plus one: title 0/1, size 4/5, date 6/7, type
     * 8/9. Lock is 3 and has no direction, and 2 is not assigned.
     */
    public static final int	SORT_TITLE_DESC		= 1;
    /**
     * The only sort code without an ascending and descending pair.
     */
    public static final int	SORT_LOCK			= 3;
    public static final int	SORT_SIZE_ASC		= 4;
    public static final int	SORT_SIZE_DESC		= 5;
    public static final int	SORT_DATE_ASC		= 6;
    public static final int	SORT_DATE_DESC		= 7;
    public static final int	SORT_TYPE_ASC		= 8;
    public static final int	SORT_TYPE_DESC		= 9;
    
    /** Enum Value in category of database  */   
    public static final int FILEDOC_TEXT = 0;
    /**
     * Category codes 0 to 4. Their values overlap the FILETYPE_ codes (FILEDOC_TEXT and
     * FILETYPE_AUDIO are both 0), so they must be read against the category column.
     */
    public static final int FILEDOC_DOC = 1;
    public static final int FILEDOC_EXCEL = 2;
    public static final int FILEDOC_PPT = 3;
    public static final int FILEDOC_PDF = 4;
        
    /************************************************* 
     * Inner classes which maps fields for database  *
     *						                         * 
     *************************************************/

    /**
     * Columns of the file table
     */
    public static final class DBColumns implements BaseColumns {


        /**
         * File title.
         * <P>Type: TEXT</P>
         */
        public static final String COLUMN_TITLE = "Title";

        /**
         * Column name for a file description.
         */
        public static final String COLUMN_DESCRIPTION = "Description";
        /**
         * File mime type.
         * <P>Type: TEXT</P>
         */
        public static final String COLUMN_MIME_TYPE = "MimeType";
        
         /** File Type in MMM */
        public static final String COLUMN_MMMFILE_TYPE = "MMMFileType";
        
         /** Total bytes of MMM File */
        public static final String COLUMN_TOTAL_BYTES = "TotalBytes";
        
         /** Field for cloud id.  */
        public static final String COLUMN_CLOUD_ID = "cloudId";

        /**
         * {@thumbnail} 
         * <p>Type:STRING</p>
         */
        public static final String COLUMN_THUMBNAIL = "thumbnail";
      /**
         * {@USER fullpath} 
         * <p>Type: STRING</p>
         */
        public static final String COLUMN_FULLPATH = "fullpath";
        /**
         * {@USER lock flag} 
         * <p>Type: INTEGER</p>
         */
        public static final String COLUMN_LOCK = "lock";
       /**
         * {@USER last_modification} 
         * <p>Type: INTEGER</p>
         */
        public static final String COLUMN_LAST_MODIFICATION = "last_modif";
       /**
        * {@USER Category} 
        * <p>Type: INTEGER</p>
        */
        public static final String COLUMN_CATEGORY = "category";

    }
    
    /**
     * Columns of the hash table
     */
    public static final class HashColumns implements BaseColumns {


        /**
         * {@User specified the Folder GroupID.  folderGroupID == Device ID} 
         * Note: <p>Type: INTEGER</p>
         */
        public static final String COLUMN_GROUPID = "GroupID";

        /**
         * {@User specified the Folder Hash.  } 
         * Note: <p>Type: INTEGER</p>
         */
        public static final String COLUMN_HASH = "Hash";
        
        /**
        * {@USER Category} 
        * <p>Type: INTEGER</p>
        */
         public static final String COLUMN_CATEGORY = "category";

     }


    /**
     * Columns of the recently played music table
     */
    public static final class MusicRecentColumns implements BaseColumns {

        /**
         * {@Last Played Music/Song Title.  } 
         * Note: file name or meta data title  
         * <p>Type: TEXT</p>
         */
        public static final String COLUMN_TITLE = "Title";
       
        /**
         * {@Last Played Music Album.  } 
         * Note: album name or file path if without album info 
         * <p>Type: TEXT</p>
         */
        public static final String COLUMN_ALBUM = "Album";
        
        /**
         * {@Last Played Music Artist} 
         * Note: artist or Genre if without artist. <p>Type: TEXT</p>
         */
        public static final String COLUMN_ARTIST = "Artist";
       
        /**
         * {@Last Played Music Path.  } 
         * Note: file system path <p>Type: TEXT</p>
         */
        public static final String COLUMN_PATH = "Path";
       
        /**
         * {@Last played time} 
         * <p>Type: INTEGER(long)</p>
         */
        public static final String COLUMN_PLAYEDTIME = "PlayedTime";

          
        /**
         * {@Last Played Music album art path}
         * <P>Type: TEXT</P> Nullable
         */
        public static final String COLUMN_ALBUMARTPATH = "AlbumArtPath";

        /**
         * {@Play Duration}
         * <p>Type: INTEGER</p>
         */
        public static final String COLUMN_DURATION = "Duration";
        
        /**
         * {@Music Location}
         * <p>Type: INTEGER</p>
         */
        public static final String COLUMN_LOCATION = "Location";
       
     }

    /**
     * The table for Music Playlist
     */
    public static final class MusicPlaylistColumns implements BaseColumns {

        /**
         * {@Playlist Title.  } 
         * Note: playlist name  
         * <p>Type: TEXT</p>
         */
        public static final String COLUMN_TITLE = "Title";
       
        /**
         * {@Music Album.  } 
         * Note: album name  
         * <p>Type: TEXT</p>
         */
        public static final String COLUMN_ALBUM = "Album";
        
        /**
         * {@Music Artist} 
         * Note: artist or Genre if without artist <p>Type: TEXT</p>
         */
        public static final String COLUMN_ARTIST = "Artist";
       
        /**
         * {@Music Path.  } 
         * Note: file system path <p>Type: TEXT</p>
         * If path is null, means playlist only title
         */
        public static final String COLUMN_PATH = "Path";
       
        /**
         * {@Music album art path}
         * <P>Type: TEXT</P>
         */
        public static final String COLUMN_ALBUMARTPATH = "AlbumArtPath";

        /**
         * {@Play Duration}
         * <p>Type: INTEGER</p>
         */
        public static final String COLUMN_DURATION = "Duration";
        
        /**
         * {@Playlist}
         * <P>Type: Id in music_playlist</P>
         */
        public static final String COLUMN_PLAYLIST = "Playlist";
        
        /**
         * {@Music Location}
         * <p>Type: INTEGER</p>
         */
        public static final String COLUMN_LOCATION = "Location";
     } 

    /**
     * Columns of the memory table
     */
    public static final class MemoryColumns implements BaseColumns {

        /**
         * {Memory size} 
         * Note: in Byte, Text because over Int length <p>Type: Text</p>
         */
        public static final String COLUMN_TOTAL_BYTES = "TotalBytes";
        /**
         * {Usedsize size} 
         * Note: in Byte, Text because over Int length <p>Type: Text</p>
         */
        public static final String COLUMN_USED_BYTES = "UsedBytes";
        
        /**
        * {@USER Category} 
        * <p>Type: INTEGER</p>
        */
         public static final String COLUMN_CATEGORY = "category";
         
         /**
          * {@User specified the Folder Title.  } 
          * Note: media card path , box/drop folder name 
          * <p>Type: TEXT</p>
          */
         public static final String COLUMN_TITLE = "Title";
         
         /**
          * {@User specified the Folder Last Check Time.  } 
          * Note: media card path , box/drop folder name 
          * <p>Type: Long</p>
          */
         public static final String COLUMN_UPDATED_TIME = "UpdatedTime";
         
         /**
          * {@Added time.  } 
          * <p>Type: Long</p>
          */
         public static final String COLUMN_ADDED = "Added";

         /**
          * {@User specified the Music File Byte.  } 
          * Note: 
          * <p>Type: Long</p>
          */
         public static final String COLUMN_MUSIC_BYTES = "MusicBytes";
         
         /**
          * {@User specified the Music File Number.  } 
          * Note: 
          * <p>Type: int</p>
          */
         public static final String COLUMN_NUMOFMUSIC = "NumOfMusic";

         /**
          * {@User specified the Video File Byte.  } 
          * Note: 
          * <p>Type: Long</p>
          */
         public static final String COLUMN_VIDEO_BYTES = "VideoBytes";
         
         /**
          * {@User specified the Video File Number.  } 
          * Note: 
          * <p>Type: int</p>
          */
         public static final String COLUMN_NUMOFVIDEO = "NumOfVideo";

         /**
          * {@User specified the Image File Byte.  } 
          * Note: 
          * <p>Type: Long</p>
          */
         public static final String COLUMN_IMAGE_BYTES = "ImageBytes";
         
         /**
          * {@User specified the Image File Number.  } 
          * Note: 
          * <p>Type: int</p>
          */
         public static final String COLUMN_NUMOFIMAGE = "NumOfImage";

         /**
          * {@User specified the Docs File Byte.  } 
          * Note: 
          * <p>Type: Long</p>
          */
         public static final String COLUMN_DOCS_BYTES = "DocsBytes";
         
         /**
          * {@User specified the Docs File Number.  } 
          * Note: 
          * <p>Type: int</p>
          */
         public static final String COLUMN_NUMOFDOCS = "NumOfDocs";

         /**
          * {@User specified the APPS File Byte.  } 
          * Note: 
          * <p>Type: Long</p>
          */
         public static final String COLUMN_APPS_BYTES = "AppsBytes";
         
         /**
          * {@User specified the APPS File Number.  } 
          * Note: 
          * <p>Type: int</p>
          */
         public static final String COLUMN_NUMOFAPPS = "NumOfApps";

         /**
          * {@User specified the Other File Byte.  } 
          * Note: 
          * <p>Type: Long</p>
          */
         public static final String COLUMN_OTHER_BYTES = "OtherBytes";
         
         /**
          * {@User specified the Other File Number.  } 
          * Note: 
          * <p>Type: int</p>
          */
         public static final String COLUMN_NUMOFOTHER = "NumOfOther";

     }


}
