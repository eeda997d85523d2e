/*
 * Static helpers that turn images, album art and video thumbnails into Android Bitmaps sized for
 * display, and that fetch remote images into a folder on external storage. Most decoders run two
 * passes: decode bounds only, clamp the requested width and height, turn that pixel budget into an
 * inSampleSize with getSampleSize, then decode for real and optionally rotate by the EXIF angle
 * from readPictureDegree. The download methods build a URL from NimbusAPI.getNimbusUrl plus the
 * encoded path and copy the response into a file. getDownloadBitmap and getDownloadFile(String)
 * record that file in the static cropFileURI, which getDownloadFile() returns later, while
 * getDownloadNimbusBitmap cycles through cache names using the static counter mi_CacheNo.
 */
package com.valtalix.scotti.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.valtalix.scotti.alertdialog.DialogAlert;
import com.valtalix.scotti.filemanager.Dimension;
import com.valtalix.scotti.filemanager.FileManager;
import com.valtalix.scotti.protocol.NimbusAPI;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * All members except decodeFile are static, so the two static fields are shared by every caller in
 * the process; cropFileURI holds only the most recent download target and is overwritten by each
 * call to getDownloadBitmap or getDownloadFile(String).
 */
public class BitmapUtil {
    /**
     * Global TAG.
     */
    private static final String TAG = BitmapUtil.class.getSimpleName();
    
    /**
     * the file of cropped bitmap URI.
     */
    private static File cropFileURI = null;
    
    /**
     * Rolling index (0..99) used to name the cached image files.
     */
    private static int mi_CacheNo = 0;
    
    /**
     * Method - to change the src from Drawable to Bitmap.
     * 
     * @param drawable - The drawable bitmap will read from.
     * @return Bitmap
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        // The bitmap takes the drawable's intrinsic size, so a drawable without one (intrinsic
        // width or height of -1 or 0) makes createBitmap throw IllegalArgumentException. An opaque
        // drawable gets RGB_565, which has no alpha and half the memory; any other opacity keeps
        // alpha with ARGB_8888.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), 
                drawable.getOpacity() != PixelFormat.OPAQUE ? 
                        Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        // draw() paints into the drawable's bounds, so they are set to the full bitmap area first;
        // without this the drawable may paint nothing or only part of the canvas.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }
    
    /**
     * Options for a bounds-only decode: BitmapFactory then returns null and fills only outWidth
     * and outHeight, which getSampleSize later reads.
     */
    public static BitmapFactory.Options getBitmapSizeOption() {
        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inJustDecodeBounds = true;
        return option;
    }
    
    /**
     * Options for a full decode at full resolution, with inPurgeable set so the pixel memory may
     * be reclaimed by the system on older platforms.
     */
    public static BitmapFactory.Options getBitmapOption() {
        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inJustDecodeBounds = false;
        option.inPurgeable = true;
        return option;
    }
    
    /**
     * Full-decode options whose inSampleSize comes from getSampleSize, using this object's own
     * outWidth and outHeight against a pixel budget of width*height, with no side-length limit.
     */
    public static BitmapFactory.Options getBitmapOption(int width, int height) {
        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inJustDecodeBounds = false;
        option.inPurgeable = true;
        option.inInputShareable = true;
        option.inPreferredConfig = Bitmap.Config.ARGB_8888;
        option.inSampleSize = getSampleSize(option, -1, width * height);
        return option;
    }
    
    /**
     * 依據 圖片長,寬 或 像素來決定壓縮取樣的大小
     *
     * @param minSideLength 圖片最長邊長
     * @param maxNumOfPixels 圖片像素
     * @param options Bitmap選項
     * @return 壓縮取樣大小
     */
    public static int getSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        // Rounds the raw ratio from getInitialSampleSize to a decoder-friendly step: powers of two
        // up to 8, multiples of 8 above that.
        int initialSize =
                getInitialSampleSize(options, minSideLength, maxNumOfPixels);
        int sampleSize = 1;
        // Example: an initial size of 3 doubles 1 to 2 to 4 and stops, giving 4; an initial size
        // of 8 gives 8.
        if (initialSize <= 8) {
            while (sampleSize < initialSize) {
                sampleSize <<= 1;
            }
        } else {
            // Example: an initial size of 10 becomes (10 + 7) / 8 * 8 = 17 / 8 * 8 = 16 in integer
            // arithmetic.
            sampleSize = (initialSize + 7) / 8 * 8;
        }
         
        return sampleSize;
    }
     
    /**
     * 獲得最初壓縮取樣大小(見 getSampleSize)
     *
     * @param minSideLength 圖片長邊最長邊長
     * @param maxNumOfPixels 圖片最大像素
     * @param options Bitmap選項
     * @return
     */
    private static int getInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        // outWidth and outHeight must already hold the image size from a bounds-only decode; a
        // value of -1 for either limit means that limit is not applied.
        double w = options.outWidth;
        double h = options.outHeight;
         
        // lowerBound is the smallest factor that brings the pixel count under maxNumOfPixels.
        // Example: 4000x3000 with a budget of 1000000 gives sqrt(12) = 3.46, ceil 4.
        int lowerBound = (maxNumOfPixels == -1) ? 1 : (int)Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
        // upperBound is the largest factor that keeps both sides at least minSideLength long, or
        // 128 when no side limit is given.
        int upperBound = (minSideLength == -1) ? 128 : (int)Math.min(Math.floor(w / minSideLength), Math.floor(h /
                minSideLength));
 
        // When both limits are given and compatible, the side-length factor wins; when only the
        // pixel budget is given, the code falls through to lowerBound. Example: 4000x3000 with
        // budget 1000000 and no side limit returns 4.
        if (upperBound >= lowerBound) {
            if (maxNumOfPixels == -1 && minSideLength == -1) {
                return 1;
            } else if (minSideLength != -1) {
                return upperBound;
            }
        }
 
        // Reached when only the pixel budget is set, or when the side limit would allow less
        // reduction than the budget demands.
        return lowerBound;
    }
            
    /**
     * Method - to get the angle of rotation from the EXIF info of a picture.
     * 
     * @param context - The context of activation
     * @param fullPath - The path of picture for query
     * 
     * @return the angle of rotation with +/- direction
     */
    public static int getRotateFromEXIF(Context context, String fullPath) {
        // Reads the ORIENTATION column that the media provider stores for the row whose DATA
        // equals fullPath; -1 is returned when the query yields no cursor or anything other than
        // exactly one row.
        int iRotate = -1;
        Cursor cursorImageRotate = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, MediaStore.Images.ImageColumns.DATA
                + " = ?", new String[] { fullPath }, null);
        if (cursorImageRotate != null && cursorImageRotate.getCount() == 1) {
            cursorImageRotate.moveToFirst();
            iRotate = cursorImageRotate.getInt(0);
        }
        // Closed on every path where a cursor exists, including the zero-row and multi-row cases
        // that skip reading.
        if (cursorImageRotate != null) {
            cursorImageRotate.close();
        }
        return iRotate;
    }
    
    /**
     * 讀取照片的旋轉角度
     * @param path 照片絕對路徑
     * @return 角度
     */
    public static int readPictureDegree(String path) {
        // Maps the EXIF orientation tag to clockwise degrees. Only the three plain rotations are
        // recognized; mirrored orientations, an absent tag and a read failure all yield 0.
        int degree  = 0;
        try {
                ExifInterface exifInterface = new ExifInterface(path);
                int orientation = exifInterface.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, 
                        ExifInterface.ORIENTATION_NORMAL);
                switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                        degree = 90;
                        break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                        degree = 180;
                        break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                        degree = 270;
                        break;
                default:
                        degree = 0;
                        break;
                        }
                } catch (IOException e) {
                        // An unreadable file is only logged, so callers cannot tell a failure from
                        // an unrotated photo.
                        e.printStackTrace();
                }
        return degree;
    }
    
    /**
     * Rotates an already decoded bitmap by the EXIF angle of fullPath, producing a new bitmap with
     * filtering; a zero angle or a null bitmap returns the input unchanged.
     */
    public static Bitmap getRotateBitmap(Context context, String fullPath, Bitmap bitmap) {
        int iRotate = readPictureDegree(fullPath);
        
        if (iRotate > 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(iRotate); 
            if (bitmap != null) {
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        }
        
        return bitmap;
    }
    
    /**
     * Decodes a file scaled down to about width*height pixels and then rotated upright. The path
     * is first passed through FileManager.checkQueryPath, and the other decode steps use the path
     * that call returns.
     */
    public static Bitmap getRotateBitmap(Context context, String fullPath, int width, int height) {
        fullPath = FileManager.checkQueryPath(fullPath);
        
        BitmapFactory.Options option = new BitmapFactory.Options();;
        option.inJustDecodeBounds = true;
        // Bounds-only pass: fills option.outWidth and outHeight without allocating pixels, which
        // getSampleSize needs below.
        BitmapFactory.decodeFile(fullPath, option);
        
        // Each requested side is capped at 1.5 times the screen size from Dimension. Example: on a
        // 1080x1920 display a request of 2000x2000 becomes 1620x2000.
        if (width > Dimension.displayWidth * 3 / 2) {
            width = Dimension.displayWidth * 3 / 2;
        }
        if (height > Dimension.displayHeight * 3 / 2) {
            height = Dimension.displayHeight * 3 / 2;
        }
        
        option.inJustDecodeBounds = false;
        option.inPurgeable = true;
        option.inInputShareable = true;
        option.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // Example: for a 4000x3000 file with budget 1620*2000 = 3240000, sqrt(12000000 / 3240000)
        // = 1.92 rounds up to 2, so the file decodes at 2000x1500.
        option.inSampleSize = getSampleSize(option, -1, width * height);
        
        Bitmap bitmap = BitmapFactory.decodeFile(fullPath, option);
        // Rotation happens after subsampling, so the matrix works on the smaller bitmap.
        bitmap = getRotateBitmap(context, fullPath, bitmap);
        
        return bitmap;
    }
    
    /**
     * Decodes with caller-supplied options and rotates by the given angle unconditionally; the
     * decode result is dereferenced without a null check, so sPath must point to a decodable
     * image.
     */
    public static Bitmap getRotateBitmap(Context context, String sPath, BitmapFactory.Options option, int orientation) {
        Bitmap bitmap = BitmapFactory.decodeFile(sPath, option);
        
        Matrix matrix = new Matrix();
        matrix.postRotate(orientation);
        
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        
        return bitmap;
    }
    
    /**
     * Same clamped two-pass decode as getRotateBitmap(Context, String, int, int), but with no path
     * check and no EXIF rotation.
     */
    public static Bitmap getBitmap(String fullPath, int width, int height) {
        
        BitmapFactory.Options option = new BitmapFactory.Options();;
        option.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fullPath, option);
        
        if (width > Dimension.displayWidth * 3 / 2) {
            width = Dimension.displayWidth * 3 / 2;
        }
        if (height > Dimension.displayHeight * 3 / 2) {
            height = Dimension.displayHeight * 3 / 2;
        }
        
        option.inJustDecodeBounds = false;
        option.inPurgeable = true;
        option.inInputShareable = true;
        option.inPreferredConfig = Bitmap.Config.ARGB_8888;
        option.inSampleSize = getSampleSize(option, -1, width * height);
        
        return BitmapFactory.decodeFile(fullPath, option);
    }
    
    /**
     * Resolves fullPath to the file path of its micro thumbnail in the media store. It returns an
     * empty string when the image is unknown, has no thumbnail row, or the thumbnail file is gone;
     * in the last two cases thumbnail generation is started in the background.
     */
    public static String getTestImageQuery(Context mContext, String fullPath) {
        String dataBMP = "";
        
        // Looks up the image row by exact DATA match to obtain the _ID that the thumbnail table is
        // keyed on.
        Cursor cursorImageMedia = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
                new String[] { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA }, 
                MediaStore.Images.ImageColumns.DATA + " = ?", new String[] { fullPath }, null);
        
        if (cursorImageMedia != null && cursorImageMedia.getCount() > 0) {
            cursorImageMedia.moveToFirst();
            long imageID = cursorImageMedia.getLong(cursorImageMedia.getColumnIndexOrThrow(
                    MediaStore.Images.ImageColumns._ID));
            
            // MICRO_KIND thumbnails are queried by the image ID; the projection asks only for the
            // thumbnail file path.
            Cursor cursorImageThumbnail = MediaStore.Images.Thumbnails.queryMiniThumbnail(mContext.getContentResolver(), 
                    imageID, MediaStore.Images.Thumbnails.MICRO_KIND, 
                    new String[] { MediaStore.Images.Thumbnails.DATA });
            
            if (cursorImageThumbnail != null && cursorImageThumbnail.getCount() > 0) {
                cursorImageThumbnail.moveToFirst();
                
                dataBMP = cursorImageThumbnail.getString(cursorImageThumbnail.getColumnIndexOrThrow(
                    MediaStore.Images.Thumbnails.DATA));
                
                Log.i("getImageQuery", "File Path = " + fullPath + 
                        "\nImages.Media.ID = " + imageID + 
                        "\nImages.Media.DATA = " + dataBMP);
                
                // A thumbnail row can outlive its file, so existence is checked before the path is
                // returned.
                File fileThumb = new File(dataBMP);
                if (fileThumb.exists()) {
                } else {
                    dataBMP = "";
                    genImageThumbnail(mContext, imageID);
                }
                
            } else {
                Log.w("queryImageThumbnail", "cursorImageThumbnail.moveToFirst()::FAIL");
                genImageThumbnail(mContext, imageID);
            }
            
            if (cursorImageThumbnail != null) {
                cursorImageThumbnail.close();
            }
            
        } else {
            Log.i("queryImage", "cursorImageMedia.moveToFirst()::FAIL");
            // The image is not in the media store yet, so the path is handed to
            // MediaScannerUtil.fileScan and the caller receives an empty string for now.
            MediaScannerUtil.fileScan(mContext, fullPath);
        }
        
        if (cursorImageMedia != null) {
            cursorImageMedia.close();
        }
        
        return dataBMP;
    }
    
    /**
     * Same thumbnail lookup as getTestImageQuery, but starting from a known image ID; it returns
     * the thumbnail file path or an empty string.
     */
    public static String getImageThumbnailQuery(Context mContext, long imageID) {
        String dataBMP = "";
        
        Cursor cursorImageThumbnail = MediaStore.Images.Thumbnails.queryMiniThumbnail(mContext.getContentResolver(), 
                imageID, MediaStore.Images.Thumbnails.MICRO_KIND, 
                new String[] { MediaStore.Images.Thumbnails.DATA });
        
        if (cursorImageThumbnail != null && cursorImageThumbnail.getCount() > 0) {
            cursorImageThumbnail.moveToFirst();
            
            dataBMP = cursorImageThumbnail.getString(cursorImageThumbnail.getColumnIndexOrThrow(
                MediaStore.Images.Thumbnails.DATA));
            
            Log.i("getImageQuery", "Images.Media.ID = " + imageID + 
                    "\nImages.Media.DATA = " + dataBMP);
            
            File fileThumb = new File(dataBMP);
            if (fileThumb.exists()) {
            } else {
                dataBMP = "";
                genImageThumbnail(mContext, imageID);
            }
            
        } else {
            Log.w("queryImageThumbnail", "cursorImageThumbnail.moveToFirst()::FAIL");
            genImageThumbnail(mContext, imageID);
        }
        
        if (cursorImageThumbnail != null) {
            cursorImageThumbnail.close();
        }
        
        return dataBMP;
    }
    
    /**
     * The result of getThumbnail is discarded; the call is made for the media provider to produce
     * and store the MINI_KIND thumbnail, on a new thread because that work can be slow. Each call
     * starts its own thread.
     */
    public static void genImageThumbnail(final Context mContext, final long imageID) {
        Thread thread = new Thread(new Runnable() {  
            public void run() {  
                MediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(),  
                        imageID, MediaStore.Images.Thumbnails.MINI_KIND, null);  
            }  
        });  
        thread.start();  
    }
    
    /**
     * Image counterpart of getAudioQuery and getVideoQuery: decodes the file itself within a
     * square pixel budget of imgSize*imgSize and rotates it by its EXIF angle.
     */
    public static Bitmap getImageQuery(Context context, ContentResolver cr, String fullPath, int imgSize) {
        Bitmap originalBitmap = null;
        fullPath = FileManager.checkQueryPath(fullPath);
        
        if (originalBitmap == null) {
            originalBitmap = BitmapUtil.getRotateBitmap(context, fullPath, imgSize, imgSize);
        }
        
        return originalBitmap;
    }

    public static Bitmap getAudioQuery(ContentResolver cr, String fullPath, int imgSize) {
        Bitmap originalBitmap = null;
        InputStream is = null;
        fullPath = FileManager.checkQueryPath(fullPath);
        
        Cursor cursorAudioMedia = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
                new String[] { MediaStore.Audio.AudioColumns._ID, MediaStore.Audio.AudioColumns.DATA, 
                MediaStore.Audio.AudioColumns.ALBUM_ID }, 
                MediaStore.Audio.AudioColumns.DATA + " = ?", new String[] { fullPath }, null);
        
        // moveToFirst is false for an empty cursor, so a file the media store does not list falls
        // to the log branch and returns null.
        if (cursorAudioMedia != null && cursorAudioMedia.moveToFirst()) {
            // Album art is opened through the provider by appending the track's ALBUM_ID to this
            // base URI.
            Uri artworkUri = Uri.parse("content://media/external/audio/albumart");
            String albumID = cursorAudioMedia.getString(
                    cursorAudioMedia.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ALBUM_ID));
            
            try {
                is = cr.openInputStream(Uri.withAppendedPath(artworkUri, albumID));
                // The art is decoded at full size and only then scaled to fit an imgSize square by
                // getResizedBitmap; a stream that does not decode leaves the result null.
                originalBitmap = BitmapFactory.decodeStream(is);
                if (originalBitmap != null) {
                    originalBitmap = getResizedBitmap(originalBitmap, imgSize, imgSize);
                }

            } catch (FileNotFoundException e) {
                // FileNotFoundException covers an album without artwork; the result stays null.
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            
        } else {
            Log.i("getAudioQuery", "cursorAudioMedia.moveToFirst()::FAIL");
        }
        
        if (cursorAudioMedia != null) {
            cursorAudioMedia.close();
        }
        
        return originalBitmap;
    }
    
    /**
     * Returns a preview for a video file: first the stored thumbnail file decoded via
     * getRotateBitmap, then, if that yields nothing, a MICRO_KIND thumbnail fetched from the media
     * provider; null when the video is not in the media store.
     */
    public static Bitmap getVideoQuery(Context context, ContentResolver cr, String fullPath, int imgSize) {
        Bitmap originalBitmap = null;
        fullPath = FileManager.checkQueryPath(fullPath);
        
        Cursor cursorVideoMedia = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 
                new String[] { MediaStore.Video.VideoColumns._ID, MediaStore.Video.VideoColumns.DATA }, 
                MediaStore.Video.VideoColumns.DATA + " = ?", new String[] { fullPath }, null);
        
        if (cursorVideoMedia != null && cursorVideoMedia.moveToFirst()) {
            // Thumbnail rows are matched on VIDEO_ID, using the _ID read from the video row as a
            // string selection argument.
            Cursor cursorVideoThumbnail = cr.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, 
                    new String[] { MediaStore.Video.Thumbnails.VIDEO_ID, MediaStore.Video.Thumbnails.DATA }, 
                    MediaStore.Video.Thumbnails.VIDEO_ID + " = ?", new String[] { 
                    cursorVideoMedia.getString(cursorVideoMedia.getColumnIndexOrThrow(MediaStore.Video.VideoColumns._ID)) }, 
                    null);
            
            if (cursorVideoThumbnail.moveToFirst()) {
                String dataBMP = cursorVideoThumbnail.getString(cursorVideoThumbnail.getColumnIndexOrThrow(
                        MediaStore.Video.Thumbnails.DATA));
                // The thumbnail file is decoded with the square pixel budget imgSize*imgSize, like
                // the image path.
                originalBitmap = BitmapUtil.getRotateBitmap(context, dataBMP, imgSize, imgSize);
            } else {
                Log.i("getVideoQuery", "cursorVideoThumbnail.moveToFirst()::FAIL");
            }
            
            cursorVideoThumbnail.close();
            
            // Fallback when no thumbnail row exists or its file could not be decoded.
            if (originalBitmap == null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inDither = false;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // getThumbnail may generate the micro thumbnail when none is stored; dithering is
                // off and ARGB_8888 is requested for the result.
                originalBitmap = MediaStore.Video.Thumbnails.getThumbnail(cr, 
                      cursorVideoMedia.getLong(cursorVideoMedia.getColumnIndexOrThrow(MediaStore.Video.VideoColumns._ID)), 
                          MediaStore.Video.Thumbnails.MICRO_KIND, options);
            }
            
        } else {
            Log.i("getVideoQuery", "cursorVideoMedia().moveToFirst()::FAIL");
        }
        
        if (cursorVideoMedia != null) {
            cursorVideoMedia.close();
        }
        
        return originalBitmap;
    }
    
    /**
     * Scales uniformly to fit inside newWidth x newHeight, keeping the aspect ratio; it can
     * enlarge as well as shrink.
     */
    public static Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) { 
        int width = bm.getWidth(); 
        int height = bm.getHeight(); 
        float scaleWidth = ((float) newWidth) / width; 
        float scaleHeight = ((float) newHeight) / height; 
        // The smaller ratio keeps both sides within the box. Example: 400x200 into 100x100 gives
        // ratios 0.25 and 0.5, so 0.25 is used and the result is 100x50. Filtering is off in
        // createBitmap below, so pixels are sampled without smoothing.
        float scaleSize = scaleWidth <= scaleHeight ? scaleWidth : scaleHeight;
        // CREATE A MATRIX FOR THE MANIPULATION 
        Matrix matrix = new Matrix(); 
        // RESIZE THE BIT MAP 
        matrix.postScale(scaleSize, scaleSize); 

        // "RECREATE" THE NEW BITMAP 
        Bitmap resizedBitmap = Bitmap.createBitmap( 
            bm, 0, 0, width, height, matrix, false); 
        return resizedBitmap; 
    } 
    
    /**
     * Centers bm on a transparent ARGB_8888 canvas of newWidth x newHeight.
     */
    public static Bitmap getWallpaperBitmap(Bitmap bm, int newWidth, int newHeight) { 
        Canvas myCanvas;
        
        Bitmap bmOverlay = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        myCanvas = new Canvas(bmOverlay);
        myCanvas.drawBitmap(bmOverlay, new Matrix(), null);
        
        // Offsets are half the size difference in integer division. Example: 200x100 on 300x300 is
        // drawn at (50, 100); a source larger than the canvas gets negative offsets and is cropped
        // equally on both sides.
        myCanvas.drawBitmap(bm, (bmOverlay.getWidth() - bm.getWidth()) / 2, 
                (bmOverlay.getHeight() - bm.getHeight()) / 2, null);
        
        return bmOverlay;
    }
    
    /**
     * Downloads the remote file into the picture cache folder under its own file name, records
     * that File in cropFileURI, and decodes it only when isReturn is true.
     */
    public static Bitmap getDownloadBitmap(String nimbusPath, boolean isReturn) {
        System.gc();
        Bitmap dlBitmap = null;
        
        // The target folder is not created here; getDownloadNimbusBitmap creates it, and if it is
        // absent FileOutputStream fails with an IOException that is handled below.
        cropFileURI = new File(Environment.getExternalStorageDirectory() + "/Media Drive/.Cache/.picture" + 
                File.separator + FileManager.getFileNameFromPath(nimbusPath));
        
        try {
            // The request URL is the NimbusAPI base URL followed by the URL-encoded remote path.
            URL imgUrl = new URL(NimbusAPI.getNimbusUrl() + StringUtil.urlEncode(nimbusPath));
            URLConnection imgUrlConnection = imgUrl.openConnection();
            imgUrlConnection.setUseCaches(true);
            InputStream in = imgUrlConnection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(cropFileURI);
                try {
                    long copySize = 0;
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                        copySize += len;
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            // A failed transfer removes any partial file, so a later decode of the path returns
            // null instead of a truncated image.
            cropFileURI.delete();
        }
        
        // Decoding is at full resolution with no sample size or rotation.
        if (isReturn) {
            dlBitmap = BitmapFactory.decodeFile(cropFileURI.getAbsolutePath());
        }
        return dlBitmap;
    }
    
    /**
     * Downloads to the same cache path as getDownloadBitmap after removing any earlier copy, so
     * the bytes on disk come only from this request.
     */
    public static File getDownloadFile(String nimbusPath) {
        System.gc();
        
        cropFileURI = new File(Environment.getExternalStorageDirectory() + "/Media Drive/.Cache/.picture" + 
                File.separator + FileManager.getFileNameFromPath(nimbusPath));
        
        if (cropFileURI.exists()) {
            cropFileURI.delete();
        }
        
        try {
            URL imgUrl = new URL(NimbusAPI.getNimbusUrl() + StringUtil.urlEncode(nimbusPath));
            URLConnection imgUrlConnection = imgUrl.openConnection();
            imgUrlConnection.setUseCaches(true);
            InputStream in = imgUrlConnection.getInputStream();
            OutputStream out = new FileOutputStream(cropFileURI);

            long copySize = 0;
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
                copySize += len;
            }
            in.close();
            out.close();
            
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        
        // The File is returned even when the transfer failed, so callers need to check exists() or
        // length(); it is also kept in cropFileURI.
        return cropFileURI;
    }
    
    /**
     * Gets the download file.
     *
     * @return the download file
     */
    public static File getDownloadFile() {
        // Returns the target of the last getDownloadBitmap or getDownloadFile(String) call, or
        // null if neither has run.
        return cropFileURI;
    }
    
    /**
     * Downloads into a rotating cache file and returns it, or returns null on an I/O error, in
     * which case NimbusAPI.getFileInfo is also called when isShowError is true.
     */
    public static File getDownloadNimbusBitmap(Context mContext, String nimbusPath, boolean isShowError) {
        File fileNimbusBitmap = null;
        
        File fCacheFolder = new File(Environment.getExternalStorageDirectory() + "/Media Drive/.Cache/.picture");
        FileManager.createFolder(fCacheFolder);
        
        // The counter is bumped before use, so names run Image_Cache_1 up to Image_Cache_99 and
        // then wrap to Image_Cache_0; at most 100 names are reused.
        mi_CacheNo++;
        if (mi_CacheNo >= 100) {
            mi_CacheNo = 0;
        }
        File bitmapFileURI = new File(fCacheFolder, "Image_Cache_" + mi_CacheNo);
        // An old file in the slot is deleted, retrying every 100 ms until it no longer exists; the
        // loop has no limit, so a file that cannot be deleted blocks the calling thread.
        while (bitmapFileURI.exists()) {
            bitmapFileURI.delete();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        
        try {
            URL imgUrl = new URL(NimbusAPI.getNimbusUrl() + StringUtil.urlEncode(nimbusPath));
            URLConnection imgUrlConnection = imgUrl.openConnection();
            imgUrlConnection.setUseCaches(true);
            InputStream in = imgUrlConnection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(bitmapFileURI);
                try {
                    long copySize = 0;
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                        copySize += len;
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            
            // Set only after both streams close without error, so a null return means the copy did
            // not complete.
            fileNimbusBitmap = bitmapFileURI;
            
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            
            if (isShowError) {
                NimbusAPI.getFileInfo(DialogAlert.getContext(), nimbusPath);
            }
        }
        
        return fileNimbusBitmap;
    }
    
    /**
     * Fetches a remote image to a temporary cache file, decodes it scaled to about width*height
     * pixels, rotates it by its EXIF angle, and deletes the file. Empty paths and the literal
     * "(NULL)" return null; a null nimbusPath throws NullPointerException at the equals checks.
     */
    public static Bitmap getUrlBitmap(Context mContext, String nimbusPath, int width, int height, boolean isShowError) {
        Bitmap dlBitmap = null;
        
        System.gc();
        
        if (!nimbusPath.equals("") && !nimbusPath.equals("(NULL)")) {
            File bitmapFile = BitmapUtil.getDownloadNimbusBitmap(mContext, nimbusPath, isShowError);
            
            if (bitmapFile != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // Bounds-only pass over the downloaded file so getSampleSize has the real
                // dimensions.
                BitmapFactory.decodeFile(bitmapFile.getAbsolutePath(), options);
                
                if (width > Dimension.displayWidth * 3 / 2) {
                    width = Dimension.displayWidth * 3 / 2;
                }
                if (height > Dimension.displayHeight * 3 / 2) {
                    height = Dimension.displayHeight * 3 / 2;
                }
                
                options.inJustDecodeBounds = false;
                options.inPurgeable = true;
                options.inInputShareable = true;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                
                options.inSampleSize = getSampleSize(options, -1, width * height);
                
                Log.w(TAG, "Width : " + width + "\nHeight : " + height + 
                        "\nSample Size : " + options.inSampleSize);
                
                try {
                    dlBitmap = BitmapFactory.decodeFile(bitmapFile.getAbsolutePath(), options);
                    // EXIF rotation is read from the temporary file, so it must still exist at
                    // this point.
                    dlBitmap = BitmapUtil.getRotateBitmap(mContext, bitmapFile.getAbsolutePath(), dlBitmap);
                    
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    dlBitmap = null;
                    System.gc();
                }
                
                // The media store is updated through MediaScannerUtil.RemoveFile only when the
                // delete succeeded.
                if (bitmapFile.delete()) {
                    MediaScannerUtil.RemoveFile(mContext, bitmapFile);
                }
            } else {
                // When the download to file fails, the streaming variant is tried instead; it caps
                // sizes at 1024 rather than at the screen-based limit.
                dlBitmap = getUrlBitmap(nimbusPath, width, height);
            }
        }
        
        return dlBitmap;
    }
    
    /**
     * Decodes a remote image without a temporary file, scaled to about width*height pixels with
     * each side capped at 1024. Empty paths and "(NULL)" return null, as does any exception.
     */
    public static Bitmap getUrlBitmap(String nimbusPath, int width, int height) {
        Bitmap dlBitmap = null;
        
        System.gc();
        
        if (!nimbusPath.equals("") && !nimbusPath.equals("(NULL)")) {
            try {
                URL imgUrl = new URL(NimbusAPI.getNimbusUrl() + StringUtil.urlEncode(nimbusPath));
                URLConnection imgUrlConnection = imgUrl.openConnection();
                imgUrlConnection.setUseCaches(true);
                imgUrlConnection.setDoInput(true);
                imgUrlConnection.connect();
                InputStream mStream = imgUrlConnection.getInputStream();
                
                if (mStream != null) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    // The bounds-only decode consumes the stream, so it is closed and the image is
                    // requested a second time below for the pixel decode.
                    BitmapFactory.decodeStream(mStream, null, options);
                    mStream.close();
                    
                    if (width > 1024) {
                        width = 1024;
                    }
                    if (height > 1024) {
                        height = 1024;
                    }
                    
                    // The second request goes through the Apache HTTP client; BufferedHttpEntity
                    // holds the whole response body in memory before decoding starts.
                    HttpGet  httpRequest =new  HttpGet(imgUrl.toURI());
                    HttpClient httpClient = new DefaultHttpClient();
                    try {
                        HttpResponse httpResponse = httpClient.execute(httpRequest);
                        HttpEntity httpEntity = new BufferedHttpEntity(httpResponse
                                .getEntity());
                        mStream = httpEntity .getContent();
                        
                        if (mStream != null) {
                            options.inJustDecodeBounds = false;
                            options.inPurgeable = true;
                            options.inInputShareable = true;
                            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                            
                            // Example: a 3000x2000 image with both sides capped at 1024 gives
                            // sqrt(6000000 / 1048576) = 2.39, ceil 3, rounded to sample size 4, so
                            // it decodes at 750x500.
                            options.inSampleSize = getSampleSize(options, -1, width * height);
                            
                            dlBitmap = BitmapFactory.decodeStream(mStream, null, options);
                            mStream.close();
                        }
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        dlBitmap = null;
                        System.gc();
                    } finally {
                        // The client's connections are released on every exit from the try,
                        // including OutOfMemoryError.
                        httpClient.getConnectionManager().shutdown();
                    }
                }
                
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        return dlBitmap;
    }
    
    /**
     * Instance method: decodes at full size with a purgeable pixel buffer; a null path returns
     * null without decoding.
     */
    public Bitmap decodeFile(String path) {
        Bitmap decodedBitmap = null;
        
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPurgeable = true;

        try {
            // inNativeAlloc is set through reflection because getField finds it only where the
            // platform declares it as a public field; elsewhere the exception is logged and
            // decoding proceeds without it.
            java.lang.reflect.Field inNativeAllocField = BitmapFactory.Options.class.getField("inNativeAlloc");
            inNativeAllocField.setBoolean(opt, true);
        } catch (Exception e) {
            e.printStackTrace();
            // inNativeAlloc option doesn't exist, just move on.
        }

        if (path != null) {
            decodedBitmap = BitmapFactory.decodeFile(path, opt);
        }
        
        return decodedBitmap;
    }

    /**
     * Loads album art by appending albumArtPath to the provider's album art URI and scales it to
     * fit an imgSize square. An empty string returns null; albumArtPath must not be null.
     */
    public static Bitmap getAlbumArtQuery(ContentResolver cr, String albumArtPath, int imgSize) {
        Bitmap originalBitmap = null;
        InputStream is = null;
      
        if (!albumArtPath.equals("")) {
            Uri artworkUri = Uri.parse("content://media/external/audio/albumart");

            try {
                is = cr.openInputStream(Uri.withAppendedPath(artworkUri, albumArtPath));
                // A missing artwork entry throws FileNotFoundException and yields null; the stream
                // is closed in the finally block on every path that opened it.
                originalBitmap = BitmapFactory.decodeStream(is);
                if (originalBitmap != null) {
                    originalBitmap = getResizedBitmap(originalBitmap, imgSize, imgSize);
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        
        return originalBitmap;
    }
    
    /**
     * Tiles bitmaps into a grid filled row by row, with every cell sized to the widest and tallest
     * input; a smaller bitmap sits at its cell's top-left corner.
     */
    public static Bitmap combineBitmaps(int column, Bitmap... bitmaps) {
        // A null column count of zero or less, a null array or an empty array is rejected; a null
        // element inside the array throws NullPointerException in the size scan below.
        if (column <= 0 || bitmaps == null || bitmaps.length == 0) {
            throw new IllegalArgumentException("Wrong parameters: columns must > 0 and bitmaps.length must > 0.");
        }

        Bitmap newBitmap = null;
        int width = 0, height = 0, tempWidth, tempHeight;
        int row = 1;
        
        for (Bitmap b : bitmaps) {
            if (width <= (tempWidth = b.getWidth())) {
                width = tempWidth;
            }
            if (height <= (tempHeight = b.getHeight())) {
                height = tempHeight;
            }
        }

        // Rows are the ceiling of count divided by columns. Example: 5 bitmaps in 2 columns give 3
        // rows; 3 bitmaps with column 5 shrink to 3 columns and 1 row.
        if (column >= bitmaps.length) {
            row = 1;
            column = bitmaps.length;
        } else if (bitmaps.length % column == 0) {
            row = bitmaps.length / column;
        } else {
            row = bitmaps.length / column + 1;
        }
        
        // The blank grid starts as RGB_565, but each placement returns a new ARGB_4444 bitmap from
        // mixtureBitmap, so any non-empty result has that configuration.
        newBitmap = Bitmap.createBitmap(column * width, row * height, Bitmap.Config.RGB_565);

        for (int x = 0; x < row; x++) {
            for (int y = 0; y < column; y++) {
                // Example with 2 columns: the bitmap at index 3 lands in row 1, column 1, at pixel
                // (width, height).
                int index = x * column + y;

                // Only the last row can run short, so break leaves it once the inputs are used up.
                if (index < bitmaps.length) {
                    newBitmap = mixtureBitmap(
                            newBitmap, bitmaps[index],
                            new PointF(y * width, x * height));
                } else {
                    break;
                }
                
            }
        }
        
        return newBitmap;
    }

    /**
     * Draws second over a copy of first at fromPoint, returning a new bitmap the size of first in
     * ARGB_4444; any null argument returns null, and parts of second outside first's bounds are
     * clipped.
     */
    public static Bitmap mixtureBitmap(
            Bitmap first, Bitmap second, PointF fromPoint) {

        if (first == null || second == null || fromPoint == null) {
            return null;
        }

        Bitmap newBitmap = Bitmap.createBitmap(
                first.getWidth(), first.getHeight(),
                Bitmap.Config.ARGB_4444);

        Canvas cv = new Canvas(newBitmap);

        cv.drawBitmap(first, 0, 0, null);
        // Drawn after first, so second covers it where they overlap; the inputs are not modified.
        cv.drawBitmap(second, fromPoint.x, fromPoint.y, null);

        cv.save(Canvas.ALL_SAVE_FLAG);
        cv.restore();

        return newBitmap;
    }
}
