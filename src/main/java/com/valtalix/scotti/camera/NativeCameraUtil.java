/*
 * Launches the device camera from one of two activities, choosing between capture to a file and a
 * plain still-image camera. When NimbusAPI.mPhotoSessionFlag is set, it reuses the stored photo
 * session path or opens a new one, and only a non-empty path turns on capture to a timestamped
 * JPEG under external storage. That file is kept in the public static fCameraPhoto. If external
 * storage is not writable, a toast is shown and nothing is launched. The intent is started for
 * result with request code 1 only when the context's exact class is HomeScreen or PhotoPlayScreen;
 * any other context launches nothing.
 */
package com.valtalix.scotti.camera;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;

import com.valtalix.scotti.HomeScreen;
import com.valtalix.scotti.R;
import com.valtalix.scotti.filemanager.FileManager;
import com.valtalix.scotti.playscreen.PhotoPlayScreen;
import com.valtalix.scotti.protocol.NimbusAPI;
import com.valtalix.scotti.toast.ToastMessage;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NativeCameraUtil {

    private static final String TAG = NativeCameraUtil.class.getSimpleName();
    /**
     * Native camera dialog generation
     * 
     * @param context
     */
    public static void openCamera(Context context) {
        // Without a camera feature the method returns without doing anything.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {

            Intent cameraIntent = new Intent();
            String className = "";
            className = context.getClass().getName();
            Log.i(TAG, "Class Name : " + className);
            boolean enPhotoSession = false;
            if (NimbusAPI.mPhotoSessionFlag) {
                String strSessionPhotoPath = NimbusAPI.getPhotoSessionPath(context);
                // An empty path means no session is stored yet; if opening a new one also returns
                // empty, enPhotoSession stays false and the plain still-image action is used.
                if (strSessionPhotoPath.equals("")) {
                    NimbusAPI.mPhotoSessionPath = NimbusAPI.openPhotoSession(context);
                    if (!NimbusAPI.mPhotoSessionPath.equals("")) {
                        enPhotoSession = true;
                    }
                } else {
                    enPhotoSession = true;
                    NimbusAPI.mPhotoSessionPath = strSessionPhotoPath;
                }
            }
            if (enPhotoSession) {
                if (FileManager.mExternalStorageWriteable) {
                    // This gives second precision in 24-hour form.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("MMddyy_HH_mm_ss");
                    // The name is two-digit month, day and year, then hour, minute and second, so
                    // two captures in the same second map to the same file.
                    fCameraPhoto = new File(Environment.getExternalStorageDirectory().getPath().toString()
                            + "/Media Drive/Camera/" + dateFormat.format(new Date()) + ".jpg");
                    // The parent folder must exist before the camera app writes the output file
                    // into it.
                    FileManager.createFolder(fCameraPhoto.getParentFile());

                    cameraIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(fCameraPhoto));
                } else {
                    LayoutInflater inflater = (LayoutInflater) context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    ToastMessage.showTost(context, inflater,
                            context.getString(R.string.download_insertsdcard));
                    return;
                }
            } else {
                cameraIntent.setAction(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
            }
            // The match is on the exact runtime class name, so a subclass of either activity falls
            // through and no intent is started.
            if (className.equals("com.valtalix.scotti.HomeScreen")) {
                ((HomeScreen) context).startActivityForResult(cameraIntent, 1);
                ((HomeScreen) context).overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
            } else if (className.equals("com.valtalix.scotti.playscreen.PhotoPlayScreen")) {
                ((PhotoPlayScreen) context).startActivityForResult(cameraIntent, 1);
                ((PhotoPlayScreen) context).overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
            }

        }
    }

    /**
     * Assigned only on the capture-to-file path; otherwise it keeps whatever value it held before.
     */
    public static File fCameraPhoto = null;

    public static boolean isCameraBack = false;
}
