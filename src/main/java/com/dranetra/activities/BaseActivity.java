package com.dranetra.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.dranetra.ETApplication;
import com.dranetra.R;
import com.dranetra.db.AdditionalDataBaseHelper;
import com.dranetra.db.DataBaseManager;
import com.dranetra.entities.Account;
import com.dranetra.entities.Event;
import com.dranetra.entities.EventSettings;
import com.dranetra.entities.Registration;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.tasks.EmailLeadsTask;
import com.dranetra.utils.ActivityTimer;
import com.dranetra.utils.IOUtils;
import com.dranetra.utils.MiscUtils;
import com.dranetra.utils.StringUtils;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * Base class for all activities in application.
 *
 * @see android.support.v7.app.ActionBarActivity
 */
public abstract class BaseActivity extends ActionBarActivity {

  /**
   * Every id from getUniqueDeviceId starts with this prefix, so changing it changes the id sent for
   * every device.
   */
  private final static String DEVICE_ID_PREFIX = "A";
  public final static String PREFERENCES_NAME = "expo_tools_preferences";
  public final static String ACCOUNT_NAME = "account_name";
  public final static String ACCOUNT_LOGIN = "account_login";
  public final static String PROFILE_FIRST_NAME = "profile_first_name";
  public final static String PROFILE_LAST_NAME = "profile_last_name";
  public final static String PROFILE_AISLE = "profile_aisle";
  public final static String PROFILE_PHONE = "profile_phone";
  public final static String PROFILE_BOOTH = "profile_booth";
  public final static String CONSECUTIVE_LEAD_ID_COUNT = "consecutive_lead_id_count_";
  public final static String AUTOFOCUS_SKIP_WARNING = "autofocus_skip_warning";
  public final static String OFFLINE_MODE = "offline_mode";

  /**
   * These are positions in the navigation drawer list. No constant here uses 5 or 12.
   */
  public static final int NAV_DRAWER_ITEM_POS_NEW_EVENT = 1;
  public static final int NAV_DRAWER_ITEM_POS_ALL_SHOWS = 2;
  public static final int NAV_DRAWER_ITEM_POS_CURRENT_SHOW = 3;
  public static final int NAV_DRAWER_ITEM_POS_ABOUT = 4;
  public static final int NAV_DRAWER_ITEM_POS_SEARCH = 6;
  public static final int NAV_DRAWER_ITEM_POS_EMAIL_LEADS = 7;
  public static final int NAV_DRAWER_ITEM_POS_EDIT_QUALIFIERS = 8;
  public static final int NAV_DRAWER_ITEM_POS_EDIT_SURVEY = 9;
  public static final int NAV_DRAWER_ITEM_POS_SYNC = 10;
  public static final int NAV_DRAWER_ITEM_POS_SETTINGS = 11;
  public static final int NAV_DRAWER_ITEM_POS_PHOTO_PROSPECT = 13;
  public static final int NAV_DRAWER_ITEM_POS_SMS_PROSPECT = 14;
  public static final int NAV_DRAWER_ITEM_POS_EMAIL_PROSPECT = 15;
  public static final int NAV_DRAWER_ITEM_POS_CALL_PROSPECT = 16;
  public static final int NAV_DRAWER_ITEM_POS_CONTACTS_PROSPECT = 17;

  /**
   * The drawer shown when there are no shows is numbered separately. No constant here uses 2.
   */
  public static final int NAV_DRAWER_NO_SHOWS_ITEM_POS_ABOUT = 1;
  public static final int NAV_DRAWER_NO_SHOWS_ITEM_POS_EMAIL_DEBUG_LOG = 3;
  public final static int NOTIFICATION_DB_UPDATE_ID = 99;

  // Request codes
  public static final int CAMERA_PERMISSION_REQUEST_CODE = 12322;
  /**
   * The support FragmentActivity only accepts request codes in its lower 16 bits, and all of these
   * are below 65536. Each code is distinct so result callbacks can tell the requests apart.
   */
  public static final int CONTACTS_PERMISSION_REQUEST_CODE = 12323;
  public static final int LOCATION_PERMISSION_REQUEST_CODE = 12324;
  public static final int PHONE_PERMISSION_REQUEST_CODE = 12325;
  public static final int SMS_PERMISSION_REQUEST_CODE = 12326;
  public static final int BLUETOOTH_ENABLE_REQUEST_CODE = 12327;
  public static final int LOCATION_ENABLE_REQUEST_CODE = 12328;

  // Settings defaults
  public static final String DEFAULT_SETTINGS_CUSTOM_QUALIFIERS = "1";
  public static final String DEFAULT_SETTINGS_CUSTOM_SURVEYS = "1";
  public static final String DEFAULT_SETTINGS_ALLOW_DUPLICATES = "1";
  public static final String DEFAULT_SETTINGS_AUTOPOP = "0";
  public static final String DEFAULT_SETTINGS_ID_FIELD = "1";
  public static final String DEFAULT_SETTINGS_ID_NUMERIC_ONLY = "1";
  public static final String DEFAULT_SETTINGS_TEST_EXHIBITOR = "0";
  public static final String DEFAULT_SETTINGS_CONSIGNMENT_EXHIBITOR = "0";
  public static final String DEFAULT_SETTINGS_IGNORE_CHARS = "000000000000";
  public static final String DEFAULT_SETTINGS_START_CHAR = "00";
  public static final String DEFAULT_SETTINGS_END_CHAR = "00";

  public static final int MAX_NOTE_LENGTH = 990;
  public static final int MAX_QUALIFIER_LENGTH = 250;
  public static final int MAX_SCAN_CODE_LENGTH = 250;
  public static final int MAX_SURVEY_LENGTH = 250;
  public static final String DEFAULT_SETTINGS_BADGE_DELIMITER = "00";
  /**
   * String.valueOf(0x00) evaluates to "0", not "00" like the neighbouring defaults.
   */
  public static final String DEFAULT_SETTINGS_BADGE_PRIORITY = String.valueOf(0x00);
  public static final String DEFAULT_SETTINGS_BADGE_ENCODING = String.valueOf(0x00);
  public static final String DEFAULT_SETTINGS_ENCRYPTION_KEY = "0123456789ABCDEF";
  public static final String DEFAULT_SETTINGS_REG_CODE = "";
  public static final String REG_CODE_DEMO_SHOW = "0";
  public static final String DEFAULT_SETTINGS_TIMEZONE = "America/Montreal";
  public static final String DEFAULT_SETTINGS_PADDING_CHAR = "1F";
  public static final String DEFAULT_SETTINGS_ENCRYPT_CHAR = "00";

  // Symbology options
  public static final String DEFAULT_SETTINGS_SYMBOLOGY_AZTEC = "1";
  public static final String DEFAULT_SETTINGS_SYMBOLOGY_QR = "1";
  public static final String DEFAULT_SETTINGS_SYMBOLOGY_PDF417 = "1";
  public static final String DEFAULT_SETTINGS_SYMBOLOGY_DATAMATRIX = "1";
  public static final String DEFAULT_SETTINGS_SYMBOLOGY_CODE39 = "1";
  public static final String DEFAULT_SETTINGS_SYMBOLOGY_CODE128 = "1";
  public static final String SST_PREFIX = "SST";

  //Server error codes
  public final static int SERVER_ERROR_CODE_202 = 202;
  public final static int SERVER_ERROR_CODE_204 = 204;
  public final static int SERVER_ERROR_CODE_403 = 403;
  public final static int SERVER_ERROR_CODE_405 = 405;
  public final static int SERVER_ERROR_CODE_406 = 406;
  public final static int SERVER_ERROR_CODE_409 = 409;
  // The admin password is a setting read at run time (scanapp.admin.password); none ships in the app.
  public final static String ADMIN_PASSWORD = System.getProperty("scanapp.admin.password");

  /**
   * This is static, so it is shared by every activity and lasts as long as the process.
   */
  public static String lastEventToken = "";

  private ProgressDialog progress;

  /**
   * This is static state with five slots, shared by every activity. Its values survive moving
   * between activities within one process.
   */
  protected static int[] findCodes = new int[] {0, 0, 0, 0, 0};
  protected static int findCodesIndex = 0;
  protected static int findCodesLastFailed = 0;
  protected static int findCodesLastIndex = 0;

  /**
   * These timers are static, so one instance is shared by all activities.
   */
  protected static ActivityTimer dbCheckTimer;
  protected static ActivityTimer dbNotificationTimer;

  // Used for communicating with the AdditionalDataBase.
  protected AdditionalDataBaseHelper additionalDataBaseHelper;

  /**
   * Tag used for logging.
   *
   * @return Tag used for logging.
   */
  protected abstract String getTag();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The helper is fetched from the application rather than created here. Subclasses rely on it
    // being set before their own onCreate code runs.
    additionalDataBaseHelper = ((ETApplication)getApplication()).getAdditionalDataBaseHelper();
  }

  /**
   * Stop the activity transition timer.
   */
  @Override
  protected void onResume() {
    // The transition timer only runs while no activity is resumed. When moving from activity A to
    // B, A's onPause starts the timer and B's onResume stops it.
    super.onResume();

    ((ETApplication) this.getApplication()).stopActivityTransitionTimer();
  }

  /**
   * Start the activity transition timer.
   */
  @Override
  protected void onPause() {
    // This is the counterpart of onResume. If the timer is not stopped by the next activity's
    // onResume, it keeps running.
    super.onPause();
    ((ETApplication) this.getApplication()).startActivityTransitionTimer();

  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

  }

  /**
   * Create unique device Id.
   * @return Unique device Id.
   */
  public String getUniqueDeviceId() {
    // If ANDROID_ID comes back null, Java string concatenation yields "Anull".
    return DEVICE_ID_PREFIX + Settings.Secure.getString(
            this.getContentResolver(), Settings.Secure.ANDROID_ID);
  }

  /******* Start Additional Database Helper Methods ********/

  /**
   * Save event in the additional database.
   * @param event Event to save in the additional database.
   */
  public void saveEvent(Event event) {
    additionalDataBaseHelper.saveEvent(event);
  }

  /**
   * Saves each event in list.
   * @param eventList List to save in ADB.
   */
  public void saveEventList(List<Event> eventList) {
    additionalDataBaseHelper.saveEventList(eventList);
  }

  /**
   * Retrieves list of events saved in the ADB.
   * @return List of events saved in ADB.
   */
  public List<Event> getEventList() {
    return additionalDataBaseHelper.getEventList();
  }

  /**
   * Update the synced time for the given token.
   *
   * @param dataBaseToken Token to update time.
   * @param syncedTime Time updating.
   */
  public void updateSyncedTime(String dataBaseToken, long syncedTime) {
    additionalDataBaseHelper.updateSyncedTime(dataBaseToken, syncedTime);
  }

  /**
   * Retrieve the synced time for the given token.
   *
   * @param dataBaseToken Token to retrieve time.
   * @return Synced time.
   */
  public long getSynchedTime(String dataBaseToken) {
    return additionalDataBaseHelper.getSyncedTime(dataBaseToken);
  }

  /**
   * Return the event download time and date.
   *
   * @param dataBaseToken Token to retrieve download time.
   * @return Event download date and time.
   */
  public Date getEventDownloadTime(String dataBaseToken) {
    return additionalDataBaseHelper.getEventDownloadTime(dataBaseToken);
  }

  /**
   * Update the reload image flag for the given token.
   *
   * @param dataBaseToken Token to update reload image.
   * @param isReload Flag status.
   */
  public void updateReloadImage(String dataBaseToken, boolean isReload) {
    additionalDataBaseHelper.updateReloadImage(dataBaseToken, isReload);
  }
  /******* End Additional Database Helper Methods ********/

  /**
   * Show the progress dialog  with the given string resource id.
   * @param resid String resource id.
   */
  protected void showProgress(int resid) {
    showProgress(getResources().getString(resid));
  }

  /**
   * Show the progress dialog  with the given string.
   * @param msg String to show.
   */
  protected void showProgress(String msg) {
    try {
      // One dialog is created lazily and then reused; later calls only change the message and show
      // it again. The last argument makes it cancelable, so the user can dismiss it.
      if (progress == null) {
        progress = ProgressDialog.show(this, null, msg, true, true);
      } else {
        progress.setMessage(msg);
        progress.show();
      }
    } catch (Exception e) {
      // Failures are only logged at debug level, so callers cannot tell that the dialog did not
      // appear.
      LoggerFactory.obtainLogger(this.getTag())
          .d("showProgress# exception thrown while showing " + "progress...");
    }
  }

  /**
   * Dismiss the progress dialog.
   */
  protected void dismissProgress() {
    if (progress != null) {
      try {
        progress.dismiss();
        // The field is cleared only after a successful dismiss. If dismiss throws, the old dialog
        // is kept and reused by the next showProgress.
        progress = null;
      } catch (Exception e) {
        LoggerFactory.obtainLogger(this.getTag())
            .d("dismissProgress# exception thrown while dismissing " + "progress...");
      }
    }
  }

  /**
   * Saves account as default account.
   * @param account Account to save.
   */
  protected void saveDefaultAccount(Account account) {
    SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString(ACCOUNT_NAME, account.getAccountName());
    editor.putString(ACCOUNT_LOGIN, account.getLogin());
    // commit writes synchronously on the calling thread, and its boolean result is ignored.
    editor.commit();
  }

  /**
   * Retrieves the default account if it was saved.
   * @return Default account.
   */
  protected Account getDefaultAccount() {
    SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    String accountName = preferences.getString(ACCOUNT_NAME, null);
    String accountLogin = preferences.getString(ACCOUNT_LOGIN, null);
    // Both keys must be present. If either one is missing, the result is null.
    if (accountName != null && accountLogin != null) {
      return new Account(accountName, accountLogin);
    }
    return null;
  }

  /**
   * Removes saved default account.
   */
  protected void removeDefaultAccount() {
    SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();
    editor.remove(ACCOUNT_NAME);
    editor.remove(ACCOUNT_LOGIN);
    editor.commit();
  }

  /**
   * Saves device nickname as default nickname.
   * @param nickname device nickname to save.
   */
  protected void saveDefaultDeviceNickname(String nickname) {
    SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();
    // The nickname is stored under the first-name key only. Any last name saved earlier is left in
    // place and gets appended when the nickname is read.
    editor.putString(PROFILE_FIRST_NAME, nickname);
    editor.commit();
  }

  /**
   * Retrieves the default device nickname if it was saved.
   * @return Default device nickname.
   */
  protected String getDefaultDeviceNickname() {
    SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    String fname = preferences.getString(PROFILE_FIRST_NAME, "");
    String lname = preferences.getString(PROFILE_LAST_NAME, "");
    String nickname = "";
    // If first is "A" and last is "B", the result is "A B". If only the first name is set, the
    // result is "A". If only the last name is set, the result is "".
    if (!fname.isEmpty() && !lname.isEmpty()) {
      nickname = fname + " " + lname;
    } else if (!fname.isEmpty()) {
      nickname = fname;
    }
    return nickname;
  }

  /**
   * Gets an email address from the user.  Sends the leads via email as csv attachment or as plain
   * text.
   * @param currentEvent Current Event for lead retrieval
   * @param dataBaseManager DataBaseManager for lead retrieval
   */
  protected void EmailLeads(final Event currentEvent, final DataBaseManager dataBaseManager) {
    //load settings
    final EventSettings mEventSetting = new EventSettings(dataBaseManager);
    final Registration mRegistration = new Registration(dataBaseManager);
    AlertDialog.Builder l_alert = new AlertDialog.Builder(this);
    LayoutInflater l_layoutInflater = getLayoutInflater();
    View l_view = l_layoutInflater.inflate(R.layout.email_leads_alert_dialog, null);
    final EditText l_toInput = (EditText) l_view.findViewById(R.id.email_leads_alert_recipient);
    final EditText l_message = (EditText) l_view.findViewById(R.id.email_leads_alert_message);
    final RadioGroup l_RadioGroup = (RadioGroup) l_view.findViewById(R.id.email_leads_alert_output);
    l_alert.setView(l_view);
    l_alert.setTitle(R.string.layout_email_leads_alert_dialog_title);

    // The positive slot carries Cancel and the negative slot carries Send. Each listener is bound
    // to its slot, not to its label.
    l_alert.setPositiveButton(getString(R.string.button_cancel),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        });

    l_alert.setNegativeButton(getString(R.string.button_send),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {

            String to = l_toInput.getText().toString();
            String message = l_message.getText().toString();
            // getCheckedRadioButtonId returns -1 when nothing is checked, which the output check
            // below treats as no selection.
            int output = l_RadioGroup.getCheckedRadioButtonId();

            // The address is validated before the output choice. An invalid address shows its own
            // alert, and no file is created.
            if (StringUtils.checkEmailFormat(to)) {

              //since selecting output option is required, check for selected option
              if (output != R.id.email_leads_alert_attachment &&
                  output != R.id.email_leads_alert_inline) {
                //Alert User that no radio button was selected
                MiscUtils
                    .AlertModule(getCurrentActivity(),
                        getString(R.string.alert_title_email_leads_no_output_selected_error),
                        getString(R.string.alert_msg_email_leads_no_output_selected_error),
                        -1,
                        1,
                        getString(R.string.button_ok), "", null, null);
              } else {
                //generate the csv file
                if (MiscUtils.LeadsFileCreate(getCurrentActivity(), currentEvent.getName(),
                    dataBaseManager, mRegistration, mEventSetting.getTimezone())) {
                  // An event named "Expo" gives "Leads_Expo.csv" before ValidateFileName processes
                  // it.
                  String fileName =
                      MiscUtils.ValidateFileName(String.format("Leads_%s.csv", currentEvent
                          .getName()));
                  // The attachment is looked up in the app log directory under the validated name.
                  String filePath =
                      new File(IOUtils.getAppLogDirectory(
                          BaseActivity.this.getCurrentActivity()), fileName).getPath();

                  //user can choose to have the data in the attachment,
                  //or inline of the email
                  String outputForEmail = "0";
                  if (output == R.id.email_leads_alert_inline) {
                    outputForEmail = "1";
                  }

                  //send email - using task
                  new EmailLeadsTask(BaseActivity.this.getCurrentActivity(),
                      emailLeadsTaskCallback).execute(getUniqueDeviceId(), currentEvent.getToken(), to,
                      message, outputForEmail, filePath, fileName);
                }
              }

            } else {
              MiscUtils.AlertModule(getCurrentActivity(),
                  getString(R.string.alert_title_email_leads_invalid_email_error),
                  getString(R.string.alert_msg_email_leads_invalid_email_error),
                  -1,
                  1,
                  getString(R.string.button_ok), "", null, null);
            }

            //always dismiss alert dialog on button click
            dialog.dismiss();
          }
        }
    );

    l_alert.show();
  }

  /**
   * All three outcomes show their alert through getCurrentActivity, so an override of that method
   * also changes where these alerts appear.
   */
  private EmailLeadsTask.Callback emailLeadsTaskCallback = new EmailLeadsTask.Callback() {
    @Override
    public void onSuccess() {
      MiscUtils.AlertModule(getCurrentActivity(),
          getCurrentActivity().getString(R.string.alert_title_email_leads_sent),
          getCurrentActivity().getString(R.string.alert_msg_email_leads_sent),
          -1,
          1,
          getCurrentActivity().getString(R.string.button_ok), "", null, null);
    }

    @Override
    public void onError(Exception e) {
      MiscUtils.AlertModule(getCurrentActivity(),
          getCurrentActivity().getString(R.string.alert_title_email_leads_failed),
          getCurrentActivity().getString(R.string.alert_msg_email_leads_failed),
          -1,
          1,
          getCurrentActivity().getString(R.string.button_ok),
          "", null, null);
    }

    @Override
    public void onTimeout() {
      MiscUtils.AlertModule(getCurrentActivity(),
          getCurrentActivity().getString(R.string.alert_title_email_leads_timeout),
          getCurrentActivity().getString(R.string.alert_msg_email_leads_timeout),
          -1,
          1,
          getCurrentActivity().getString(R.string.button_ok),
          "", null, null);
    }
  };

  /**
   * This is a hook that subclasses can override. Dialogs, tasks and file paths in this class use
   * it instead of this.
   */
  protected Activity getCurrentActivity(){
    return this;
  }
}
