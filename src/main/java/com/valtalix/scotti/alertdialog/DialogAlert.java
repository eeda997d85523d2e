/*
 * Builds and shows the app's modal dialogs and toasts from static methods. Covered are plain
 * notices, a photo-session upload prompt, firmware-info prompts, an admin password login and a
 * firmware-upgrade result tip. All of them share static state: one Context, three Dialog
 * references and button and checkbox views that each show call reassigns, so the static listeners
 * always act on the most recently built dialog of that kind. Network-style calls on NimbusAPI run
 * on new threads, and their results come back through Handlers. The firmware path runs in order:
 * FW info OK, then an admin login if not yet logged in, then the upgrade thread, then the result
 * tip.
 */
package com.valtalix.scotti.alertdialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtalix.scotti.R;
import com.valtalix.scotti.camera.NativeCameraUtil;
import com.valtalix.scotti.construct.CopyItem;
import com.valtalix.scotti.filemanager.FileManager;
import com.valtalix.scotti.filemanager.UploadCameraPhotoAsyncTask;
import com.valtalix.scotti.protocol.NimbusAPI;
import com.valtalix.scotti.toast.ToastMessage;
import com.valtalix.scotti.util.SettingUtil;

import java.util.ArrayList;

public class DialogAlert {
    /**
     * mDialog is reused by the notice, photo-session, upgrade-tip, SSID and setting dialogs,
     * fwDialog by both firmware-info dialogs and adminDialog by the login dialog; each show method
     * overwrites the reference, so cancel and click listeners dismiss only the latest one.
     */
    private static Dialog mDialog, fwDialog, adminDialog;
    private static Context mContext;
    /**
     * txt_OK belongs to whichever mDialog dialog was built last, txt_OK_fw and txt_OK_admin to the
     * firmware and login dialogs, while txt_Cancel is reassigned by the photo-session, firmware
     * and login builders alike.
     */
    private static TextView txt_Cancel, txt_OK, txt_OK_fw, txt_OK_admin;
    private static ImageView img_CheckShow;
    /**
     * Each Handler is built with no Looper argument during class initialization, so it binds to
     * the Looper of the thread that first loads this class, and the runnables the worker threads
     * post here run on that thread.
     */
    private static Handler handler_doFirmwareUpgrade = new Handler();
    private static Handler handler_showMSCTost = new Handler();
    private static Handler handler_adminLoginCompleted = new Handler();
    /**
     * Set only by showAdminLogin; checkPW and the editor listener read it, so the login dialog
     * must have been shown before either runs.
     */
    private static EditText editAdminPassword;

    /**
     * Must be called before any show method, because every dialog constructor, string lookup and
     * toast here reads mContext.
     */
    public static void setContext(Context context) {
        mContext = context;
    }

    public static Context getContext() {
        return mContext;
    }

    private static Runnable showMSCToast = new Runnable() {

        @Override
        public void run() {
            // Runs on the handler_showMSCTost thread, after the worker thread has already called
            // setMSCMode.
            ToastMessage.showTost(mContext, LayoutInflater.from(mContext), mContext.getString(R.string.event_msc_mode));
        }
    };

    public static void showMSCToast() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Runs on a fresh thread so that NimbusAPI.setMSCMode does not execute on the
                // caller's thread.
                NimbusAPI.setMSCMode(true);
                // Removing any pending copy first means that two quick calls queue the toast only
                // once; a delay of 0 is the same as a plain post.
                handler_showMSCTost.removeCallbacks(showMSCToast);
                handler_showMSCTost.postDelayed(showMSCToast, 0);
            }
        }).start();
    }

    private static DialogInterface.OnCancelListener dialog_OnCancelListener = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
            // Dismisses whatever mDialog holds at cancel time, which is the dialog just cancelled
            // as long as no newer mDialog dialog was built meanwhile.
            mDialog.dismiss();
        }
    };

    private static View.OnClickListener NimbusEvent_OnClick_Listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.txt_OK:
                    v.setBackgroundColor(mContext.getResources().getColor(R.color.sandisk_style));
                    ((Dialog) v.getTag()).dismiss();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * sTitle must not be null because equals is called on it; an empty title hides the whole title
     * bar instead of showing a blank one.
     */
    public static void showNimbusEvent(String sTitle, String sMessage) {
        mDialog = new Dialog(mContext, R.style.dialog);
        mDialog.setContentView(R.layout.dialog_alert_notify);
        mDialog.setCancelable(true);
        mDialog.setOnCancelListener(dialog_OnCancelListener);
        RelativeLayout rlayout_Title = (RelativeLayout) mDialog.findViewById(R.id.rlayout_Title);
        TextView txt_Title = (TextView) mDialog.findViewById(R.id.txt_Title);
        TextView txt_Message = (TextView) mDialog.findViewById(R.id.txt_Message);
        txt_OK = (TextView) mDialog.findViewById(R.id.txt_OK);
        if (sTitle.equals("")) {
            rlayout_Title.setVisibility(View.GONE);
        } else {
            rlayout_Title.setVisibility(View.VISIBLE);
            txt_Title.setText(sTitle);
        }
        txt_Message.setText(sMessage);
        // The tag carries this dialog instance to NimbusEvent_OnClick_Listener.
        txt_OK.setTag(mDialog);
        txt_OK.setOnClickListener(NimbusEvent_OnClick_Listener);
        mDialog.show();
    }


    private static View.OnClickListener OpenDocumentMsg_OnClick_Listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.txt_OK:
                    // Paints OK in the highlight color as press feedback, then dismisses the
                    // current mDialog.
                    txt_OK.setBackgroundColor(mContext.getResources().getColor(R.color.sandisk_style));
                    mDialog.dismiss();
                    break;
                default:
                    break;
            }
        }
    };

    public static void showOpenDocumentMsg() {
        mDialog = new Dialog(mContext, R.style.dialog);
        mDialog.setContentView(R.layout.dialog_alert_notify);
        mDialog.setCancelable(true);
        mDialog.setOnCancelListener(dialog_OnCancelListener);
        RelativeLayout rlayout_Title = (RelativeLayout) mDialog.findViewById(R.id.rlayout_Title);
        TextView txt_Title = (TextView) mDialog.findViewById(R.id.txt_Title);
        TextView txt_Message = (TextView) mDialog.findViewById(R.id.txt_Message);
        txt_OK = (TextView) mDialog.findViewById(R.id.txt_OK);
        // The title is fixed empty, so the branch below always hides the title bar and only the
        // message resource is shown.
        String sTitle = "";
        String sMessage = mContext.getString(R.string.allfiles_opendocument_message);
        if (sTitle.equals("")) {
            rlayout_Title.setVisibility(View.GONE);
        } else {
            rlayout_Title.setVisibility(View.VISIBLE);
            txt_Title.setText(sTitle);
        }
        txt_Message.setText(sMessage);
        txt_OK.setOnClickListener(OpenDocumentMsg_OnClick_Listener);
        mDialog.show();
    }

    public static void ShowUnsupportFileDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
        dialog.setTitle(R.string.video_cannot_play_title);
        // The message resource is parsed as HTML, so markup inside the string renders as
        // formatting instead of appearing as literal tags.
        dialog.setMessage(Html.fromHtml(mContext.getString(R.string.media_cannot_play)));
        // Both the button and a cancel (back key or outside touch) simply dismiss; this dialog
        // keeps no static reference.
        dialog.setPositiveButton(R.string.media_dismiss_btn, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Cancel only closes the prompt; OK closes it and starts uploading the photo held in
     * NativeCameraUtil.fCameraPhoto to the current photo-session path.
     */
    private static View.OnClickListener PhotoSession_OnClick_Listener = new View.OnClickListener() {

        @SuppressLint("NewApi")
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.txt_Cancel:
                    txt_Cancel.setBackgroundColor(mContext.getResources().getColor(R.color.sandisk_style));
                    mDialog.dismiss();
                    break;
                case R.id.txt_OK:
                    txt_OK.setBackgroundColor(mContext.getResources().getColor(R.color.sandisk_style));
                    mDialog.dismiss();
                    ArrayList<CopyItem> uploadList = new ArrayList<CopyItem>();
                    // The list holds exactly one item, the absolute path of the captured camera
                    // photo.
                    uploadList.add(new CopyItem(false, false, NativeCameraUtil.fCameraPhoto.getAbsolutePath()));
                    if (uploadList.size() > 0) {
                        // FileManager receives the list first, and the task below is then built
                        // from FileManager.getUploadList() rather than from uploadList directly.
                        FileManager.Upload(mContext, uploadList);
                        // strip the leading "/mnt" from the session path
                        if (NimbusAPI.mPhotoSessionPath.indexOf("/mnt") == 0) {
                            // indexOf returning 0 means the path starts with "/mnt", so
                            // substring(4) removes those four characters: "/mnt/a/b" becomes
                            // "/a/b". The field is rewritten in place, so later readers also see
                            // the shortened path.
                            NimbusAPI.mPhotoSessionPath = NimbusAPI.mPhotoSessionPath.substring(4, NimbusAPI.mPhotoSessionPath.length());
                        }
                        FileManager.setUploadPath(NimbusAPI.mPhotoSessionPath);
                        UploadCameraPhotoAsyncTask uploadTask = new UploadCameraPhotoAsyncTask(mContext, FileManager.getUploadList());
                        // executeOnExecutor exists only from API 11; from that level on, plain
                        // execute runs AsyncTasks one at a time, so the thread pool lets this
                        // upload run alongside other tasks.
                        if (android.os.Build.VERSION.SDK_INT < 11) {
                            uploadTask.execute();
                        } else {
                            uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Same title rule as showNimbusEvent: a null sTitle throws, and an empty one hides the title
     * bar.
     */
    public static void showPhotoSession(String sTitle, String sMessage) {
        mDialog = new Dialog(mContext, R.style.dialog);
        mDialog.setContentView(R.layout.dialog_alert_photosession);
        mDialog.setCancelable(true);
        mDialog.setOnCancelListener(dialog_OnCancelListener);
        RelativeLayout rlayout_Title = (RelativeLayout) mDialog.findViewById(R.id.rlayout_Title);
        TextView txt_Title = (TextView) mDialog.findViewById(R.id.txt_Title);
        TextView txt_Message = (TextView) mDialog.findViewById(R.id.txt_Message);
        txt_Cancel = (TextView) mDialog.findViewById(R.id.txt_Cancel);
        txt_OK = (TextView) mDialog.findViewById(R.id.txt_OK);
        if (sTitle.equals("")) {
            rlayout_Title.setVisibility(View.GONE);
        } else {
            rlayout_Title.setVisibility(View.VISIBLE);
            txt_Title.setText(sTitle);
        }
        txt_Message.setText(sMessage);
        txt_Cancel.setOnClickListener(PhotoSession_OnClick_Listener);
        txt_OK.setOnClickListener(PhotoSession_OnClick_Listener);
        mDialog.show();
    }

    private static DialogInterface.OnCancelListener fwdialog_OnCancelListener = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
            // Dismisses whichever firmware-info dialog was built last, since both builders store
            // into fwDialog.
            fwDialog.dismiss();
        }
    };

    /**
     * Used only by showFWinfo. OK needs admin rights before upgrading: with the login flag already
     * set it upgrades at once, otherwise it opens the login dialog, whose success path starts the
     * upgrade.
     */
    private static View.OnClickListener FWinfo_OnClick_Listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.txt_Cancel:
                    txt_Cancel.setBackgroundColor(mContext.getResources().getColor(R.color.sandisk_style));
                    fwDialog.dismiss();
                    break;

                case R.id.txt_OK:
                    txt_OK_fw.setBackgroundColor(mContext.getResources().getColor(R.color.sandisk_style));
                    if (NimbusAPI.mNimbusAdminLoginFlag) {
                        doFirmwareUpgrade();
                    } else {
                        showAdminLogin();
                    }
                    // fwDialog is dismissed after either branch; the login dialog is a separate
                    // Dialog in adminDialog, so closing this one does not close it.
                    fwDialog.dismiss();
                    break;
                case R.id.llayout_Show:
                    // The checkbox image is the inverse of isShowNewFW: checked means false and
                    // normal means true. Each tap flips the flag and the image together.
                    if (NimbusAPI.isShowNewFW) {
                        img_CheckShow.setImageResource(R.drawable.sandisk_checkbox_checked);
                        NimbusAPI.isShowNewFW = false;
                    } else {
                        img_CheckShow.setImageResource(R.drawable.sandisk_checkbox_normal);
                        NimbusAPI.isShowNewFW = true;
                    }
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * strID is a string resource id, set with setText(int), not a literal message.
     */
    public static void showFWinfo(int strID) {
        fwDialog = new Dialog(mContext, R.style.dialog);
        fwDialog.setContentView(R.layout.firmwareinfo_dialog);
        fwDialog.setCancelable(true);
        fwDialog.setOnCancelListener(fwdialog_OnCancelListener);
        TextView text_fwinfo = (TextView) fwDialog.findViewById(R.id.text_fwinfo);
        LinearLayout llayout_Show = (LinearLayout) fwDialog.findViewById(R.id.llayout_Show);
        img_CheckShow = (ImageView) fwDialog.findViewById(R.id.img_CheckShow);
        txt_Cancel = (TextView) fwDialog.findViewById(R.id.txt_Cancel);
        txt_OK_fw = (TextView) fwDialog.findViewById(R.id.txt_OK);
        text_fwinfo.setText(strID);
        txt_Cancel.setOnClickListener(FWinfo_OnClick_Listener);
        txt_OK_fw.setOnClickListener(FWinfo_OnClick_Listener);
        llayout_Show.setOnClickListener(FWinfo_OnClick_Listener);
        // Seeds the checkbox from the current flag with the same inverse mapping that the click
        // toggle uses.
        if(NimbusAPI.isShowNewFW){
            img_CheckShow.setImageResource(R.drawable.sandisk_checkbox_normal);
        }else{
            img_CheckShow.setImageResource(R.drawable.sandisk_checkbox_checked);
        }
        fwDialog.show();
    }


    private static DialogInterface.OnCancelListener admindialog_OnCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            adminDialog.dismiss();
        }
    };

    private static TextView.OnEditorActionListener
            edt_OnEditorAction_Listener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only the GO and DONE IME actions submit; other actions, including Enter key events,
            // fall through unchanged.
            if (actionId == EditorInfo.IME_ACTION_GO
                    || actionId == EditorInfo.IME_ACTION_DONE) {
                InputMethodManager imm = (InputMethodManager)
                        mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the soft keyboard using the password field's window token before checking,
                // so the result toast is not hidden behind the keyboard.
                imm.hideSoftInputFromWindow(
                        editAdminPassword.getWindowToken(), 0);
                checkPW();
            }

            // Returning false leaves the action unconsumed, so the default editor handling still
            // runs after checkPW.
            return false;
        }
    };


    private static View.OnClickListener dialogAdminPasswordBTN_clickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                // The login layout uses the ids txtOK and txtCancel, which differ from the txt_OK
                // and txt_Cancel ids in the other layouts.
                case R.id.txtOK:
                    txt_OK_admin.setBackgroundColor(mContext.getResources().getColor(R.color.sandisk_style));
                    checkPW();
                    break;
                case R.id.txtCancel:
                    // txt_Cancel here is the login dialog's button only because showAdminLogin
                    // reassigned the shared field.
                    txt_Cancel.setBackgroundColor(mContext.getResources().getColor(R.color.sandisk_style));
                    adminDialog.dismiss();
                    break;
                // Same inverse checkbox toggle as in the firmware dialogs, acting on the
                // img_CheckShow that showAdminLogin assigned.
                case R.id.llayout_Show:
                    if (NimbusAPI.isShowNewFW) {
                        img_CheckShow.setImageResource(R.drawable.sandisk_checkbox_checked);
                        NimbusAPI.isShowNewFW = false;
                    } else {
                        img_CheckShow.setImageResource(R.drawable.sandisk_checkbox_normal);
                        NimbusAPI.isShowNewFW = true;
                    }
                    break;

                default:
                    break;

            }
        }
    };


    /**
     * Posted by checkPW's worker thread once setAdminLogin returns. A non-empty token counts as
     * success; an empty one counts as a wrong password.
     */
    private static Runnable AdminLoginCompleted = new Runnable() {

        @Override
        public void run() {
            if (!NimbusAPI.mNimbusAdminToken.equals("")) {
                // On success the entered password is copied into SettingUtil.realPW and the login
                // flag is set, so a later FW info OK skips the login dialog.
                SettingUtil.realPW = NimbusAPI.mNimbusLoginPW;
                NimbusAPI.mNimbusAdminLoginFlag = true;
                ToastMessage.showTost(mContext, LayoutInflater.from(mContext), mContext.getString(R.string.setting_adminlogin_success));
                // The upgrade thread starts before the login dialog closes; doFirmwareUpgrade does
                // not touch adminDialog, so the order does not affect it.
                doFirmwareUpgrade();
                adminDialog.dismiss();
            } else {
                // The OK highlight is cleared and the dialog stays open, so the user can retry
                // with another password.
                txt_OK_admin.setBackgroundColor(Color.TRANSPARENT);
                NimbusAPI.mNimbusAdminLoginFlag = false;
                ToastMessage.showTost(mContext, LayoutInflater.from(mContext), mContext.getString(R.string.setting_adminlogin_password_wrong));
            }

        }
    };


    /**
     * Called from both the OK button and the keyboard GO/DONE action; it needs editAdminPassword,
     * txt_OK_admin and mContext set by showAdminLogin and setContext.
     */
    private static void checkPW() {

        // The password is stored in the shared NimbusAPI field before the thread starts, because
        // the worker thread and AdminLoginCompleted both read it from there.
        NimbusAPI.mNimbusLoginPW = editAdminPassword.getText().toString();

        Log.i("unique", "unique:" + android.provider.Settings.Secure.getString(mContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));


        // An empty password is rejected locally without any setAdminLogin call and shows the
        // login-fail toast instead of the wrong-password one.
        if (!NimbusAPI.mNimbusLoginPW.equals("")) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // Runs off the caller's thread. The returned token is written to
                    // NimbusAPI.mNimbusAdminToken, which AdminLoginCompleted then tests.
                    NimbusAPI.mNimbusAdminToken = NimbusAPI.setAdminLogin(mContext, NimbusAPI.mNimbusLoginPW, android.provider.Settings.Secure.getString(mContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
                    // Drops any pending completion from an earlier attempt so that only one result
                    // is handled per post.
                    handler_adminLoginCompleted.removeCallbacks(AdminLoginCompleted);
                    handler_adminLoginCompleted.postDelayed(AdminLoginCompleted, 0);
                }
            }).start();

        } else {
            txt_OK_admin.setBackgroundColor(Color.TRANSPARENT);
            NimbusAPI.mNimbusAdminLoginFlag = false;
            ToastMessage.showTost(mContext, LayoutInflater.from(mContext), mContext.getString(R.string.setting_adminlogin_fail));
        }
        // For a non-empty password this logs the flag before the background login has finished, so
        // it shows the value left by the previous attempt.
        Log.i("chkAdminLogin", "chkAdminLogin:" + NimbusAPI.mNimbusAdminLoginFlag);
    }


    public static void showAdminLogin() {
        adminDialog = new Dialog(mContext, R.style.dialog);
        adminDialog.setContentView(R.layout.setting_dialog_adminlogin);
        adminDialog.setCancelable(true);
        adminDialog.setOnCancelListener(admindialog_OnCancelListener);

        // Every view lookup here assumes the setting_dialog_adminlogin layout has these ids; the
        // shared txt_Cancel and img_CheckShow fields now point into this dialog.
        editAdminPassword = (EditText) adminDialog.findViewById(R.id.editAdminPassword);
        LinearLayout llayout_Show = (LinearLayout) adminDialog.findViewById(R.id.llayout_Show);
        img_CheckShow = (ImageView) adminDialog.findViewById(R.id.img_CheckShow);
        txt_Cancel = (TextView) adminDialog.findViewById(R.id.txtCancel);
        txt_OK_admin = (TextView) adminDialog.findViewById(R.id.txtOK);
        txt_OK_admin.setOnClickListener(dialogAdminPasswordBTN_clickHandler);
        txt_Cancel.setOnClickListener(dialogAdminPasswordBTN_clickHandler);
        llayout_Show.setOnClickListener(dialogAdminPasswordBTN_clickHandler);
        // Lets the keyboard's GO or DONE key submit the password, in addition to the OK button.
        editAdminPassword.setOnEditorActionListener(edt_OnEditorAction_Listener);

        if (NimbusAPI.isShowNewFW) {
            img_CheckShow.setImageResource(R.drawable.sandisk_checkbox_normal);
        } else {
            img_CheckShow.setImageResource(R.drawable.sandisk_checkbox_checked);
        }
        adminDialog.show();
    }


    /**
     * Used only by showFWinfo_onebtn: OK just dismisses without any login or upgrade, and the
     * checkbox row toggles isShowNewFW as in the two-button version.
     */
    private static View.OnClickListener FWinfo_onebtn_OnClick_Listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.txt_OK:
                    txt_OK_fw.setBackgroundColor(mContext.getResources().getColor(R.color.sandisk_style));
                    fwDialog.dismiss();
                    break;
                case R.id.llayout_Show:
                    if (NimbusAPI.isShowNewFW) {
                        img_CheckShow.setImageResource(R.drawable.sandisk_checkbox_checked);
                        NimbusAPI.isShowNewFW = false;
                    } else {
                        img_CheckShow.setImageResource(R.drawable.sandisk_checkbox_normal);
                        NimbusAPI.isShowNewFW = true;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Same layout as showFWinfo, but the Cancel button is hidden and gets no listener, leaving OK
     * and the checkbox row as the only actions.
     */
    public static void showFWinfo_onebtn(int strID) {
        fwDialog = new Dialog(mContext, R.style.dialog);
        fwDialog.setContentView(R.layout.firmwareinfo_dialog);
        fwDialog.setCancelable(true);
        fwDialog.setOnCancelListener(fwdialog_OnCancelListener);
        TextView text_fwinfo = (TextView) fwDialog.findViewById(R.id.text_fwinfo);
        LinearLayout llayout_Show = (LinearLayout) fwDialog.findViewById(R.id.llayout_Show);
        img_CheckShow = (ImageView) fwDialog.findViewById(R.id.img_CheckShow);
        txt_Cancel = (TextView) fwDialog.findViewById(R.id.txt_Cancel);
        txt_OK_fw = (TextView) fwDialog.findViewById(R.id.txt_OK);
        text_fwinfo.setText(strID);
        txt_Cancel.setVisibility(View.GONE);
        txt_OK_fw.setOnClickListener(FWinfo_onebtn_OnClick_Listener);
        llayout_Show.setOnClickListener(FWinfo_onebtn_OnClick_Listener);
        if (NimbusAPI.isShowNewFW) {
            img_CheckShow.setImageResource(R.drawable.sandisk_checkbox_normal);
        } else {
            img_CheckShow.setImageResource(R.drawable.sandisk_checkbox_checked);
        }
        fwDialog.show();
    }

    @SuppressWarnings("deprecation")
    protected static void showDialog(int dialogProgress) {
    }

    @SuppressLint("Deprecation")
    protected static  void removeDialog(int dialogProgress) {
    }

    /**
     * Only FileManager.DIALOG_PROGRESS triggers any preparation; every other id is ignored.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case FileManager.DIALOG_PROGRESS:
                prepareDialog_Progress();
                break;
            default:
                break;
        }
    }

    /**
     * The default branch also builds the progress dialog, so every id, known or not, yields a
     * progress dialog.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case FileManager.DIALOG_PROGRESS:
                dialog = createDialog_Progress();
                break;
            default:
                dialog = createDialog_Progress();
                break;
        }
        return dialog;
    }

    private Dialog createDialog_Progress() {
        // Uses the static mContext, so setContext must have run before this instance method is
        // called.
        Dialog dialogProgress = new Dialog(mContext, R.style.dialog);
        dialogProgress.setContentView(R.layout.progress_dialog);
        return dialogProgress;
    }

    private void prepareDialog_Progress() {

    }

    /**
     * Posted when the upgrade thread returns. It shows the result tip first and then calls
     * removeDialog with the progress id.
     */
    private static Runnable doFirmwareUpgradedone = new Runnable() {

        @Override
        public void run() {
            showFWUpgradeTip();
            removeDialog(FileManager.DIALOG_PROGRESS);
        }
    };

    /**
     * txt_OK and mDialog refer to the tip dialog only while no other mDialog dialog has been built
     * after it.
     */
    private static View.OnClickListener FWUpgradeTip_OnClick_Listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.txt_OK:
                    txt_OK.setBackgroundColor(mContext.getResources().getColor(R.color.sandisk_style));
                    mDialog.dismiss();
                    break;
                default:
                    break;
            }
        }
    };

    public static void showFWUpgradeTip() {
        mDialog = new Dialog(mContext, R.style.dialog);
        mDialog.setContentView(R.layout.setting_dialog_firmware_upgrade_tip);
        mDialog.setCancelable(true);
        mDialog.setOnCancelListener(dialog_OnCancelListener);
        TextView txt_firmwareupgrade_tip = (TextView) mDialog.findViewById(R.id.txt_firmwareupgrade_tip);
        txt_OK = (TextView) mDialog.findViewById(R.id.txt_OK);
        // The text is chosen from NimbusAPI.isUpgrade as it stands when the tip is built, which
        // happens after NimbusAPI.doFirmwareUpgrade has returned on the worker thread.
        if (NimbusAPI.isUpgrade) {
            txt_firmwareupgrade_tip.setText(R.string.setting_dialog_firmware_upgrade_tip);
        } else {
            txt_firmwareupgrade_tip.setText(R.string.setting_dialog_firmware_upgrade_fail);
        }
        txt_OK.setOnClickListener(FWUpgradeTip_OnClick_Listener);
        mDialog.show();
    }

    /**
     * Reached either from the FW info OK when the user is already logged in, or from
     * AdminLoginCompleted after a successful login.
     */
    private static void doFirmwareUpgrade() {
        showDialog(FileManager.DIALOG_PROGRESS);
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Runs on a new thread, and the result dialog is shown only through the handler
                // once this call returns.
                NimbusAPI.doFirmwareUpgrade(mContext);
                // Clears any queued completion so that two overlapping upgrades cannot both leave
                // a queued tip behind.
                handler_doFirmwareUpgrade.removeCallbacks(doFirmwareUpgradedone);
                handler_doFirmwareUpgrade.postDelayed(doFirmwareUpgradedone, 0);
            }
        }).start();
    }

    private static View.OnClickListener showChangeSSIDMsg_OnClick_Listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.txt_OK:
                    txt_OK.setBackgroundColor(mContext.getResources().getColor(R.color.sandisk_style));

                    mDialog.dismiss();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * The title bar is always hidden here and sMSG is shown as the only text; the OK handler
     * dismisses the current mDialog.
     */
    public static void showChangeSSIDMsg(String sMSG) {
        mDialog = new Dialog(mContext, R.style.dialog);
        mDialog.setContentView(R.layout.dialog_alert_notify);
        mDialog.setCancelable(true);
        mDialog.setOnCancelListener(dialog_OnCancelListener);
        RelativeLayout rlayout_Title = (RelativeLayout) mDialog.findViewById(R.id.rlayout_Title);
        TextView txt_Message = (TextView) mDialog.findViewById(R.id.txt_Message);
        txt_OK = (TextView) mDialog.findViewById(R.id.txt_OK);
        rlayout_Title.setVisibility(View.GONE);
        txt_Message.setText(sMSG);
        txt_OK.setOnClickListener(showChangeSSIDMsg_OnClick_Listener);
        mDialog.show();
    }

    private static View.OnClickListener showSettingMsg_OnClick_Listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.txt_OK:
                    txt_OK.setBackgroundColor(mContext.getResources().getColor(R.color.sandisk_style));
                    mDialog.dismiss();
                    break;

                default:
                    break;
            }
        }
    };


    /**
     * Built the same way as showChangeSSIDMsg, with its own listener: the title is hidden, the
     * message is sMSG and OK dismisses mDialog.
     */
    public static void showSettingMsg(String sMSG) {
        mDialog = new Dialog(mContext, R.style.dialog);
        mDialog.setContentView(R.layout.dialog_alert_notify);
        mDialog.setCancelable(true);
        mDialog.setOnCancelListener(dialog_OnCancelListener);
        RelativeLayout rlayout_Title = (RelativeLayout) mDialog.findViewById(R.id.rlayout_Title);
        TextView txt_Message = (TextView) mDialog.findViewById(R.id.txt_Message);
        txt_OK = (TextView) mDialog.findViewById(R.id.txt_OK);
        rlayout_Title.setVisibility(View.GONE);
        txt_Message.setText(sMSG);
        txt_OK.setOnClickListener(showSettingMsg_OnClick_Listener);
        mDialog.show();
    }

}
