package com.dranetra;

import android.app.Activity;
import android.content.Intent;

import com.dranetra.activities.DataBaseActivity;
import com.dranetra.activities.EditQualifiersActivity;
import com.dranetra.activities.EditSurveyActivity;
import com.dranetra.activities.EnterEventActivity;
import com.dranetra.activities.JoinRoomActivity;
import com.dranetra.activities.JoinShowProfileActivity;
import com.dranetra.activities.JoinShowResultActivity;
import com.dranetra.activities.NewSurveyActivity;
import com.dranetra.activities.WelcomeActivity;
import com.dranetra.activities.home.HomeActivity;

/**
 * Starts the screens of the application. Each method puts the extras under the names the
 * destination reads.
 */
public final class ActivityNavigator {

    private ActivityNavigator() {
    }

    /**
     * Opens the welcome screen, shown when there are no events.
     *
     * @param activity Current activity.
     */
    public static void gotoWelcomeActivity(Activity activity) {
        Intent intent = new Intent(activity, WelcomeActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Opens the list of all shows.
     *
     * @param activity Current activity.
     * @param dataBaseToken Event token, may be null.
     */
    public static void gotoHomeActivity(Activity activity, String dataBaseToken) {
        Intent intent = new Intent(activity, HomeActivity.class);
        intent.putExtra(DataBaseActivity.EXTRA_DATABASE_TOKEN, dataBaseToken);
        activity.startActivity(intent);
    }

    /**
     * Opens the event screen.
     *
     * @param activity Current activity.
     * @param dataBaseToken Event token.
     */
    public static void gotoEnterEventActivity(Activity activity, String dataBaseToken) {
        gotoEnterEventActivity(activity, dataBaseToken, false, false);
    }

    /**
     * Opens the event screen.
     *
     * @param activity Current activity.
     * @param dataBaseToken Event token.
     * @param isNewEvent true when the event database has just been downloaded.
     */
    public static void gotoEnterEventActivity(Activity activity, String dataBaseToken, boolean isNewEvent) {
        gotoEnterEventActivity(activity, dataBaseToken, isNewEvent, false);
    }

    /**
     * Opens the event screen.
     *
     * @param activity Current activity.
     * @param dataBaseToken Event token.
     * @param isNewEvent true when the event database has just been downloaded.
     * @param resyncDB the resync flag of the caller.
     */
    public static void gotoEnterEventActivity(Activity activity, String dataBaseToken, boolean isNewEvent,
                                              boolean resyncDB) {
        Intent intent = new Intent(activity, EnterEventActivity.class);
        intent.putExtra(DataBaseActivity.EXTRA_DATABASE_TOKEN, dataBaseToken);
        intent.putExtra(EnterEventActivity.EXTRA_IS_NEW_EVENT, isNewEvent);
        intent.putExtra(EnterEventActivity.EXTRA_RESYNC_DB, resyncDB);
        activity.startActivity(intent);
    }

    /**
     * Opens the room screen of a session-scanning event.
     *
     * @param activity Current activity.
     * @param dataBaseToken Event token.
     */
    public static void gotoJoinRoomActivity(Activity activity, String dataBaseToken) {
        Intent intent = new Intent(activity, JoinRoomActivity.class);
        intent.putExtra(DataBaseActivity.EXTRA_DATABASE_TOKEN, dataBaseToken);
        activity.startActivity(intent);
    }

    /**
     * Opens the profile screen. The token goes only under
     * {@link JoinShowProfileActivity#INTENT_DATABASE_TOKEN}, the name that screen reads.
     *
     * @param activity Current activity.
     * @param dataBaseToken Event token.
     */
    public static void gotoJoinShowProfileActivity(Activity activity, String dataBaseToken) {
        Intent intent = new Intent(activity, JoinShowProfileActivity.class);
        intent.putExtra(JoinShowProfileActivity.INTENT_DATABASE_TOKEN, dataBaseToken);
        activity.startActivity(intent);
    }

    /**
     * Opens the join result screen. It runs the activation code flow when activationCode is not
     * empty, else the barcode flow when barcodeData is not empty, else the profile flow.
     *
     * @param activity Current activity.
     * @param activationCode Typed activation code, or "".
     * @param barcodeData Scanned command barcode, or "".
     * @param deviceNickname Device nickname of the profile flow.
     * @param accountName Account name of the profile flow.
     * @param accountEmail Account email of the profile flow.
     * @param dataBaseToken Event token, may be null.
     */
    public static void gotoJoinShowResultActivity(Activity activity, String activationCode, String barcodeData,
                                                  String deviceNickname, String accountName,
                                                  String accountEmail, String dataBaseToken) {
        Intent intent = new Intent(activity, JoinShowResultActivity.class);
        intent.putExtra(JoinShowResultActivity.INTENT_ACTIVATION_CODE, activationCode);
        intent.putExtra(JoinShowResultActivity.INTENT_BARCODE_DATA, barcodeData);
        intent.putExtra(JoinShowResultActivity.INTENT_PROFILE_DEVICE_NICKNAME, deviceNickname);
        intent.putExtra(JoinShowResultActivity.INTENT_PROFILE_ACCOUNT_NAME, accountName);
        intent.putExtra(JoinShowResultActivity.INTENT_PROFILE_ACCOUNT_EMAIL, accountEmail);
        intent.putExtra(DataBaseActivity.EXTRA_DATABASE_TOKEN, dataBaseToken);
        activity.startActivity(intent);
    }

    /**
     * Opens the qualifier editor.
     *
     * @param activity Current activity.
     * @param dataBaseToken Event token.
     */
    public static void gotoEditQualifiersActivity(Activity activity, String dataBaseToken) {
        Intent intent = new Intent(activity, EditQualifiersActivity.class);
        intent.putExtra(DataBaseActivity.EXTRA_DATABASE_TOKEN, dataBaseToken);
        activity.startActivity(intent);
    }

    /**
     * Opens the survey editor.
     *
     * @param activity Current activity.
     * @param dataBaseToken Event token.
     */
    public static void gotoEditSurveyActivity(Activity activity, String dataBaseToken) {
        Intent intent = new Intent(activity, EditSurveyActivity.class);
        intent.putExtra(DataBaseActivity.EXTRA_DATABASE_TOKEN, dataBaseToken);
        activity.startActivity(intent);
    }

    /**
     * Opens the new survey question screen.
     *
     * @param activity Current activity.
     * @param dataBaseToken Event token.
     */
    public static void gotoNewSurveyActivity(Activity activity, String dataBaseToken) {
        Intent intent = new Intent(activity, NewSurveyActivity.class);
        intent.putExtra(DataBaseActivity.EXTRA_DATABASE_TOKEN, dataBaseToken);
        activity.startActivity(intent);
    }
}
