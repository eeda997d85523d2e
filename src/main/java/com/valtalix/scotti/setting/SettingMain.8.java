package com.valtalix.scotti.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.valtalix.scotti.R;
import com.valtalix.scotti.protocol.NimbusAPI;
import com.valtalix.scotti.util.MusicUtil;
import java.util.Locale;

/**
 * Settings screen. Builds the setting dialogs, fills their views and sets
 * their listeners, and prepares dialog content from the current device values.
 */
public class SettingMain extends Activity implements MusicUtil.Defs {

    // / M: First connect to internet flag
    private boolean flag_connect_to_internet = false;

    /**
     * llayout_adminpw is also reassigned by the connect, reset and server dialogs, so it points
     * into whichever of them was built last.
     */
    private LinearLayout llayout_adminpw;
    private ImageView chkItemadminPW;
    private TextView txtpassword;
    private EditText editPassword;
    private LinearLayout llShowChangePassword;
    private ImageView chkShowConnectToInternetPW;
    private LinearLayout llayout_ApList_SSID;
    private TextView text_ApList_SSID;
    private TextView text_ApList_Security;
    private TextView textWasconnected;
    private TextView txtConnect;
    private TextView txtCancel;
    private boolean chkShowPWFlag = false;
    private Context mContext;
    private LinearLayout llresetall;
    private LinearLayout llssidname;
    private LinearLayout llssidPW;
    private LinearLayout lladminPW;
    private ImageView chkItemssidname;
    private ImageView chkItemssidPW;
    private ImageView chkItemresetall;

    private LinearLayout lldnlaandupnp;
    private LinearLayout llbonjour;
    private LinearLayout llftp;
    private ImageView chkItemdnlaandupnp;
    private ImageView chkItembonjour;
    private ImageView chkItemftp;

    private TextView batterymessage;
    private TextView textForgotPWHint;
    private TextView textForgotPWTip;
    private TextView textForgotPWenterhint;
    private EditText editpasswordhintanswer;

    private EditText editAdminPassword;

    private TextView txtchangessidsecurityselect;

    private LinearLayout llayout_otherwifi_select_security;
    private LinearLayout llShowOtherwifiPassword;
    private ImageView chkItem;
    private TextView text_otherwifi_securityselect;
    private TextView text_otherwifi_password;
    private EditText edit_otherwifi_name;
    private EditText edit_otherwifi_password;
    private TextView text_otherwifi_join;
    private TextView text_otherwifi_cancel;
    private EditText editSSID;
    private TextView txtUpgradeInfo;
    /**
     * txtOK and txtCancel are shared by every dialog builder and are reassigned on each build.
     * After several dialogs are created, they refer to the views of the one built last.
     */
    private TextView txtOK;
    /**
     * These are static and public, so they hold the last values computed here across all
     * instances. Each firmware dialog build overwrites them.
     */
    public static int CurrentVersion_int = 0;
    public static int NewVersion_int = 0;

    /**
     * Create Dialog: Connect to Internet
     *
     * @return Dialog - created dialog
     */
    private Dialog createDialog_ConnectToInternet() {
        Dialog dialog = new Dialog(this, R.style.dialog);
        dialog.setContentView(R.layout.setting_dialog_connecttointernet);
        llayout_adminpw = (LinearLayout) dialog
                .findViewById(R.id.llayout_adminpw);
        txtpassword = (TextView) dialog.findViewById(R.id.txtpassword);
        textWasconnected = (TextView) dialog.findViewById(R.id.textWasconnected);
        editPassword = (EditText) dialog.findViewById(R.id.editPassword);
        llShowChangePassword = (LinearLayout) dialog
                .findViewById(R.id.llShowChangePassword);
        // This checkbox is looked up by R.id.chkItem, the same id the other-WiFi dialog uses for
        // chkItem. Each lookup only searches its own dialog's layout.
        chkShowConnectToInternetPW = (ImageView) dialog
                .findViewById(R.id.chkItem);
        txtConnect = (TextView) dialog.findViewById(R.id.txtConnect);
        txtCancel = (TextView) dialog.findViewById(R.id.txtCancel);
        llayout_ApList_SSID = (LinearLayout) dialog
                .findViewById(R.id.llayout_ApList_SSID);
        text_ApList_SSID = (TextView) dialog
                .findViewById(R.id.text_ApList_SSID);
        text_ApList_Security = (TextView) dialog
                .findViewById(R.id.text_ApList_Security);

        // Set Listener
        dialog.setCancelable(true);
        // Because the dialog is cancelable, the back key or an outside touch runs this cancel
        // handler rather than the Cancel button's click handler.
        dialog.setOnCancelListener(dialogConnectToInternetBTN_cancelHandler);
        llShowChangePassword
                .setOnClickListener(dialogConnectToInternetBTN_clickHandler);
        llayout_ApList_SSID
                .setOnClickListener(dialogConnectToInternetBTN_clickHandler);
        txtConnect
                .setOnClickListener(dialogConnectToInternetBTN_clickHandler);
        txtCancel.setOnClickListener(dialogConnectToInternetBTN_clickHandler);

        // Set global variables
        flag_connect_to_internet = true;
        // The show-password flag and the checkbox image are reset together, so a new dialog starts
        // with the box unchecked and the flag matching it. The flag is shared with the other-WiFi
        // dialog, and each build resets it.
        chkShowPWFlag = false;
        chkShowConnectToInternetPW
                .setImageResource(R.drawable.sandisk_checkbox_normal);

        return dialog;
    }

    /**
     * Create Dialog: Select Other WiFi Network
     *
     * @return Dialog - created dialog
     */
    private Dialog createDialog_OtherWiFi() {
        Dialog dialog = new Dialog(this, R.style.dialog);
        dialog.setContentView(R.layout.setting_dialog_other_wifi_network);
        edit_otherwifi_name = (EditText) dialog
                .findViewById(R.id.edit_otherwifi_name);
        llayout_otherwifi_select_security = (LinearLayout) dialog
                .findViewById(R.id.llayout_otherwifi_select_security);
        text_otherwifi_securityselect = (TextView) dialog
                .findViewById(R.id.text_otherwifi_securityselect);
        text_otherwifi_password = (TextView) dialog
                .findViewById(R.id.text_otherwifi_password);
        edit_otherwifi_password = (EditText) dialog
                .findViewById(R.id.edit_otherwifi_password);
        llShowOtherwifiPassword = (LinearLayout) dialog
                .findViewById(R.id.llShowOtherwifiPassword);
        text_otherwifi_join = (TextView) dialog
                .findViewById(R.id.text_otherwifi_join);
        text_otherwifi_cancel = (TextView) dialog
                .findViewById(R.id.text_otherwifi_cancel);
        chkItem = (ImageView) dialog.findViewById(R.id.chkItem);

        // Set Listener
        llayout_otherwifi_select_security
                .setOnClickListener(dialogOtherWiFiBTN_clickHandler);
        llShowOtherwifiPassword
                .setOnClickListener(dialogOtherWiFiBTN_clickHandler);
        text_otherwifi_join.setOnClickListener(dialogOtherWiFiBTN_clickHandler);
        text_otherwifi_cancel.setOnClickListener(dialogOtherWiFiBTN_clickHandler);

        // Set global variables
        chkShowPWFlag = false;
        // Same reset as in the connect dialog. Leaving either one out would let the flag and the
        // shown checkbox disagree.
        chkItem.setImageResource(R.drawable.sandisk_checkbox_normal);

        return dialog;
    }

    /**
     * Create Dialog: Firmware Upgrade
     *
     * @return Dialog - created dialog
     */
    private Dialog createDialog_FirmwareUpgrade() {
        Dialog dialog = new Dialog(this, R.style.dialog);
        dialog.setContentView(R.layout.setting_dialog_firmwareupgrade);
        txtUpgradeInfo = (TextView) dialog.findViewById(R.id.txtUpgradeInfo);
        txtOK = (TextView) dialog.findViewById(R.id.txtOK);
        txtCancel = (TextView) dialog.findViewById(R.id.txtCancel);

        // An empty version string counts as 0, so it never passes to getIntVersion. With both
        // strings empty, both values are 0 and only mAppfw > 0 decides the text.
        if (!NimbusAPI.mCurrentVersion.equals("")) {
            CurrentVersion_int = NimbusAPI
                    .getIntVersion(NimbusAPI.mCurrentVersion);
        } else {
            CurrentVersion_int = 0;
        }
        if (!NimbusAPI.mNewVersion.equals("")) {
            NewVersion_int = NimbusAPI.getIntVersion(NimbusAPI.mNewVersion);
        } else {
            NewVersion_int = 0;
        }

        // The upgrade text depends on three values. A newer device version than the current one
        // always gives the "new version" text, whichever branch runs. mAppfw only matters when
        // there is no newer version: if it is above the current version the user is sent to the
        // vendor's site, otherwise there is no new version. Example: current 100, new 100, mAppfw
        // 120 gives the vendor-site text; mAppfw 90 gives no new version.
        if (NimbusAPI.mAppfw > CurrentVersion_int) {
            if (NewVersion_int > CurrentVersion_int){
				txtUpgradeInfo
						.setText(R.string.setting_dialog_firmware_upgrade_have_newversion);
			} else {
                // point the user to the vendor's site
				txtUpgradeInfo
						.setText(R.string.setting_dialog_firmware_upgrade_go_to_sandisk);

			}
		} else {
            // new version is High,so notice that user to upgrade
            if (NewVersion_int > CurrentVersion_int){
				txtUpgradeInfo
						.setText(R.string.setting_dialog_firmware_upgrade_have_newversion);
			} else {
                // nb has the latest version
				txtUpgradeInfo
						.setText(R.string.setting_dialog_firmware_upgrade_no_newversion);
            }
        }

        txtOK.setOnClickListener(dialogFirmwareUpgradeBTN_clickHandler);
        txtCancel.setOnClickListener(dialogFirmwareUpgradeBTN_clickHandler);

        return dialog;
    }

    /**
     * Create Dialog: Subscribe For Info
     *
     * @return Dialog - created dialog
     */
    private Dialog createDialog_SubscribeForInfo() {
        Dialog dialog = new Dialog(this, R.style.dialog);
        dialog.setContentView(R.layout.setting_dialog_subscribeforinfo);
        txtOK = (TextView) dialog.findViewById(R.id.txtOK);
        txtCancel = (TextView) dialog.findViewById(R.id.txtCancel);

        // Set Listener
        txtOK.setOnClickListener(dialogSubscribeForInfoBTN_clickHandler);
        txtCancel.setOnClickListener(dialogSubscribeForInfoBTN_clickHandler);

        return dialog;
    }

    /**
     * Create Dialog: Format Nimbus
     *
     * @return Dialog - created dialog
     */
    private Dialog createDialog_FormatNimbus() {
        Dialog dialog2 = new Dialog(this, R.style.dialog);
        dialog2.setContentView(R.layout.setting_dialog_formatnimbus);
        txtOK = (TextView) dialog2.findViewById(R.id.txtOK);
        txtCancel = (TextView) dialog2.findViewById(R.id.txtCancel);

        // Set Listener
        txtOK.setOnClickListener(dialogFormatNimbusBTN_clickHandler);
        txtCancel.setOnClickListener(dialogFormatNimbusBTN_clickHandler);

        return dialog2;
    }

    /**
     * Create Dialog: Reset To Factory
     *
     * @return Dialog - created dialog
     */
    private Dialog createDialog_ResetToFactory() {
        Dialog dialog2 = new Dialog(this, R.style.dialog);
        dialog2.setContentView(R.layout.setting_dialog_resettofactory);
        llayout_adminpw = (LinearLayout) dialog2
                .findViewById(R.id.llayout_adminpw);
        llssidname = (LinearLayout) dialog2.findViewById(R.id.llssidname);
        llssidPW = (LinearLayout) dialog2.findViewById(R.id.llssidPW);
        lladminPW = (LinearLayout) dialog2.findViewById(R.id.lladminPW);
        llresetall = (LinearLayout) dialog2.findViewById(R.id.llresetall);
        chkItemssidname = (ImageView) dialog2.findViewById(R.id.chkItemssidname);
        chkItemssidPW = (ImageView) dialog2.findViewById(R.id.chkItemssidPW);
        chkItemadminPW = (ImageView) dialog2.findViewById(R.id.chkItemadminPW);
        chkItemresetall = (ImageView) dialog2.findViewById(R.id.chkItemresetall);
        txtOK = (TextView) dialog2.findViewById(R.id.txtOK);
        txtCancel = (TextView) dialog2.findViewById(R.id.txtCancel);
        // set background color
        llayout_adminpw.setBackgroundColor(Color.rgb(66, 66, 66));
        // Set Listener
        llssidname.setOnClickListener(dialogResetToFactoryBTN_clickHandler);
        llssidPW.setOnClickListener(dialogResetToFactoryBTN_clickHandler);
        lladminPW.setOnClickListener(dialogResetToFactoryBTN_clickHandler);
        llresetall.setOnClickListener(dialogResetToFactoryBTN_clickHandler);
        txtOK.setOnClickListener(dialogResetToFactoryBTN_clickHandler);
        txtCancel.setOnClickListener(dialogResetToFactoryBTN_clickHandler);
        return dialog2;
    }

    /**
     * Create Dialog: Server Setting
     *
     * @return Dialog - created dialog
     */
    private Dialog createDialog_ServerSetting() {
        Dialog dialog2 = new Dialog(this, R.style.dialog);
        dialog2.setContentView(R.layout.setting_dialog_serversetting);
        llayout_adminpw = (LinearLayout) dialog2
                .findViewById(R.id.llayout_adminpw);
        lldnlaandupnp = (LinearLayout) dialog2.findViewById(R.id.lldnlaandupnp);
        llbonjour = (LinearLayout) dialog2.findViewById(R.id.llbonjour);
        llftp = (LinearLayout) dialog2.findViewById(R.id.llftp);
        chkItemdnlaandupnp = (ImageView) dialog2
                .findViewById(R.id.chkItemdnlaandupnp);
        chkItembonjour = (ImageView) dialog2.findViewById(R.id.chkItembonjour);
        chkItemftp = (ImageView) dialog2.findViewById(R.id.chkItemftp);
        txtOK = (TextView) dialog2.findViewById(R.id.txtOK);
        txtCancel = (TextView) dialog2.findViewById(R.id.txtCancel);
        // set background color
        llayout_adminpw.setBackgroundColor(Color.rgb(66, 66, 66));
        // Set Listener
        lldnlaandupnp.setOnClickListener(dialogServerSettingBTN_clickHandler);
        llbonjour.setOnClickListener(dialogServerSettingBTN_clickHandler);
        llftp.setOnClickListener(dialogServerSettingBTN_clickHandler);
        txtOK.setOnClickListener(dialogServerSettingBTN_clickHandler);
        txtCancel.setOnClickListener(dialogServerSettingBTN_clickHandler);
        return dialog2;
    }

    /**
     * Create Dialog: Battery Message
     *
     * @return Dialog - created dialog
     */
    private Dialog createDialog_BatteryMessage() {
        Dialog dialog = new Dialog(this, R.style.dialog);
        dialog.setContentView(R.layout.setting_dialog_batterymessage);
        batterymessage = (TextView) dialog.findViewById(R.id.batterymessage);
        // mBatteryLevel must be a plain decimal integer string. An empty or non-numeric value
        // makes parseInt throw NumberFormatException, and the dialog is not created.
        int level = Integer.parseInt(NimbusAPI.mBatteryLevel);
        String sMessage;
        // Only levels 10, 5 and 2 set a message, all with the same format. Any other level leaves
        // the text the layout gives the view.
        switch (level) {
            case 10:
                sMessage = String.format(
                        mContext.getString(R.string.event_battery_life_message),
                        NimbusAPI.mBatteryLevel);
                batterymessage.setText(sMessage);
                break;
            case 5:
                sMessage = String.format(
                        mContext.getString(R.string.event_battery_life_message),
                        NimbusAPI.mBatteryLevel);
                batterymessage.setText(sMessage);
                break;
            case 2:
                sMessage = String.format(
                        mContext.getString(R.string.event_battery_life_message),
                        NimbusAPI.mBatteryLevel);
                batterymessage.setText(sMessage);
                break;
        }

        txtOK = (TextView) dialog.findViewById(R.id.txtOK);
        // Set Listener
        txtOK.setOnClickListener(dialogBatteryMessageBTN_clickHandler);

        return dialog;
    }

    /**
     * Create Dialog: Firmware Upgrade Tip
     *
     * @return Dialog - created dialog
     */
    private Dialog createDialog_FirmwareUpgrade_Tip() {
        Dialog dialog = new Dialog(this, R.style.dialog);
        dialog.setContentView(R.layout.setting_dialog_firmware_upgrade_tip);
        txtOK = (TextView) dialog.findViewById(R.id.txt_OK);
        txtOK.setOnClickListener(dialogFirmwareUpgrade_TipBTN_clickHandler);
        return dialog;
    }

    /**
     * Create Dialog: Format Tip
     *
     * @return Dialog - created dialog
     */
    private Dialog createDialog_Format_Tip() {
        Dialog dialog = new Dialog(this, R.style.dialog);
        dialog.setContentView(R.layout.setting_dialog_format_tip);
        txtOK = (TextView) dialog.findViewById(R.id.txtOK);
        txtOK.setOnClickListener(dialogFormat_TipBTN_clickHandler);
        return dialog;
    }

    /**
     * Create Dialog: ForgotPW
     *
     * @return Dialog - created dialog
     */
    private Dialog createDialog_ForgotPW() {
        Dialog dialog = new Dialog(this, R.style.dialog);
        dialog.setContentView(R.layout.setting_dialog_forgotpassword);
        textForgotPWHint = (TextView) dialog
                .findViewById(R.id.textForgotPWHint);
        textForgotPWTip = (TextView) dialog.findViewById(R.id.textForgotPWTip);
        txtOK = (TextView) dialog.findViewById(R.id.txtOK);
        txtCancel = (TextView) dialog.findViewById(R.id.txtCancel);
        textForgotPWenterhint = (TextView) dialog
                .findViewById(R.id.textForgotPWenterhint);
        editpasswordhintanswer = (EditText) dialog
                .findViewById(R.id.editpasswordhintanswer);
        // The hint question, answer prompt and answer field are shown, and the editor listener is
        // attached, only when a hint exists. With an empty hint all three are hidden and a
        // different tip is shown.
        if (!NimbusAPI.mhint.equals("")) {
            String sTatol = String
                    .format(mContext
                                    .getString(R.string.setting_dialog_forgotpassword_hint_question),
                            NimbusAPI.mhint);
            textForgotPWHint.setText(sTatol);
            textForgotPWHint.setVisibility(View.VISIBLE);
            // Set hint question
            textForgotPWenterhint.setVisibility(View.VISIBLE);
            editpasswordhintanswer.setVisibility(View.VISIBLE);
            textForgotPWTip
                    .setText(R.string.setting_dialog_forgotpassword_tip);
            editpasswordhintanswer.setOnEditorActionListener(OnClick_Handler_hintanswer);
        } else {
            textForgotPWHint.setVisibility(View.GONE);
            textForgotPWenterhint.setVisibility(View.GONE);
            editpasswordhintanswer.setVisibility(View.GONE);
            textForgotPWTip
                    .setText(R.string.setting_dialog_forgotpassword_tip_not_set);
        }

        // Set Listener
        txtOK.setOnClickListener(dialogForgotPWBTN_clickHandler);
        txtCancel.setOnClickListener(dialogForgotPWBTN_clickHandler);

        return dialog;
    }

    /**
     * Create Dialog: Progress
     *
     * @return Dialog - created dialog
     */
    private Dialog createDialog_Progress() {
        Dialog dialog_Gress = new Dialog(this, R.style.dialog);
        dialog_Gress.setContentView(R.layout.progress_dialog);
        // Not cancelable, so the back key cannot dismiss the progress dialog. The code that shows
        // it must also dismiss it.
        dialog_Gress.setCancelable(false);
        return dialog_Gress;
    }

    /**
     * prepareDialog_DeviceName
     */
    private void prepareDialog_DeviceName() {

    }

    /**
     * prepareDialog_AdminPassWord
     */
    private void prepareDialog_AdminPassWord() {
        // editAdminPassword must already refer to a view when this runs, or setText throws
        // NullPointerException.
        editAdminPassword.setText(NimbusAPI.mNimbusLoginPW);
    }

    /**
     * prepareDialog_AdminLogout
     */
    private void prepareDialog_AdminLogout() {

    }

    /**
     * prepareDialog_ChangeAdminPassWord
     */
    private void prepareDialog_ChangeAdminPassWord() {

    }

    /**
     * prepareDialog_ChangeSSID
     */
    private void prepareDialog_ChangeSSID() {
        // editSSID and txtchangessidsecurityselect must both be set before this runs. The label
        // text is set before changeSSIDSecurityUI is called.
        editSSID.setText(NimbusAPI.mSSID);

        // set ssid security view
        String secop = "";

        // The security type is matched case-insensitively with Locale.US, so "WEP" and "wep" both
        // match, and the result does not depend on the device locale's case rules.
        if (NimbusAPI.mSSIDSecurity.toLowerCase(Locale.US).equals("wep")) {
            secop = getString(R.string.setting_dialog_changessid_ssid_wep);
        } else if (NimbusAPI.mSSIDSecurity.toLowerCase(Locale.US).equals("wpa")) {
            secop = getString(R.string.setting_dialog_changessid_ssid_wpa);
        } else if (NimbusAPI.mSSIDSecurity.toLowerCase(Locale.US).equals("none")) {
            secop = getString(R.string.setting_dialog_changessid_ssid_none);
        }
        // A value other than wep, wpa or none leaves secop empty, so the label is cleared rather
        // than keeping an older value.
        txtchangessidsecurityselect.setText(secop);

        // update the views that depend on the security type
        changeSSIDSecurityUI();
    }

}
