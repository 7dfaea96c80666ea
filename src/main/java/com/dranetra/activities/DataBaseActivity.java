package com.dranetra.activities;

import android.app.ProgressDialog;
import android.os.Bundle;

import com.dranetra.ETApplication;
import com.dranetra.db.DataBaseManager;
import com.dranetra.entities.Account;
import com.dranetra.entities.Event;
import com.dranetra.exceptions.DataBaseException;
import com.dranetra.logging.LoggerFactory;

import java.util.Date;
import java.util.List;
import java.util.Timer;

/**
 * Base class for activities that use {@link com.dranetra.db.DataBaseManager}
 * instance.
 * 
 */
public abstract class DataBaseActivity extends BaseActivity {

  /**
   * These fields are static, so they are shared by all database activities and survive activity
   * recreation within the process.
   */
  protected static long lastLeadSyncAttemptTime;
  private static final String TAG = "DataBaseActivity";
  public static final String EXTRA_DATABASE_TOKEN = "DataBaseToken";
  protected String dataBaseToken;
  /**
   * There is one manager per process. It is set by restoreDatabaseConnection and is not cleared in
   * this class.
   */
  protected static DataBaseManager dataBaseManager;
  protected Event currentEvent;
  protected Timer retryTimer;
  // Current version of the local database
  protected int version = 0;
  protected int retryCount = 0;
  /**
   * This is separate from BaseActivity's private progress field, so the two dialogs are shown and
   * dismissed independently.
   */
  private ProgressDialog progress;
  protected static int leadSyncFailCount;
  protected final int RETRY_WAIT_TIME = 3000;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    dataBaseToken = getIntent().getStringExtra(EXTRA_DATABASE_TOKEN);
    // A restore only happens when the intent carries a token and no manager exists yet. An
    // existing manager is kept even if it was opened for a different token.
    if (dataBaseToken != null && dataBaseManager == null) {
      // If no nickname is stored for the token, no restore is attempted and the manager stays
      // null.
      if (IsDatabaseExistObligatory()) {
        if (!restoreDatabaseConnection()) {
          // finish() does not end onCreate, so the event lookup below still runs.
          finish();
        }
      }
    }

    // If the intent had no token, the lookup runs with a null token.
    currentEvent = getEvent();
  }

  @Override
  protected void onResume() {
    super.onResume();

    // The event is reloaded on every resume so changes made by other activities are picked up.
    currentEvent = getEvent();
  }

  /**
   * Dismiss "progress" dialog.
   */
  protected void dismissRetryingProgress() {
    // Call this only after showRetryingProgress, because the field is null until then.
    progress.dismiss();
  }

  /**
   * Displays "progress" dialog.
   */
  protected void showRetryingProgress() {
    // Each call builds a new dialog and overwrites the field. Dismiss the previous one before
    // showing again, or it can no longer be reached.
    progress = new ProgressDialog(getCurrentActivity());
    progress.setCancelable(false);
    progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    progress.setProgress(0);
    // With retryCount = 2, the message reads "Connecting to Server: attempt #2".
    progress.setMessage("Connecting to Server: attempt #" + String.valueOf(retryCount));
    progress.show();
  }

  protected boolean IsDatabaseExistObligatory() {
    // A stored nickname for the token is taken as the sign that the event database exists.
    return additionalDataBaseHelper.getDeviceNickname(dataBaseToken) != null;
  }

  /**
   * Restores the connection to the database of the current event.
   * @return boolean true if connection established successfully there are no Exception
   */
  protected boolean restoreDatabaseConnection() {
    // The stored event provides the key needed to open its database.
    Event event = additionalDataBaseHelper.getEvent(dataBaseToken);
    if (event != null) {
      try {
        dataBaseManager = ((ETApplication) getApplication()).
            getDBManager(dataBaseToken, event.getKey());
        LoggerFactory.obtainLogger(getTag()).e("Connection to database after restart application " +
            "complete");
        return true;
      } catch (DataBaseException e) {
        // falls through to the failure log below
      }
    }
    LoggerFactory.obtainLogger(getTag()).e("Can't restore connection to database after " +
        "restart application");
    return false;
  }

  /******* Start Additional Database Helper Methods ********/

  /**
   * Get time when was last sync.
   * @return Time when was last sync.
   */
  protected long getSyncedTime() {
    return additionalDataBaseHelper.getSyncedTime(dataBaseToken);
  }

  /**
   * Updates sync time for current event.
   * @param time New time to save.
   */
  protected void updateSyncedTime(long time) {
    updateSyncedTime(dataBaseToken, time);
  }

  /**
   * Retrieves the current key for the current event.
   * @return Current key for the current event.
   */
  protected String getCurrentKey() {
    LoggerFactory.obtainLogger(getTag()).d("getCurrentKey# dataBaseToken = " + dataBaseToken);
    // A null token returns null without reading the list. Otherwise the first event whose token
    // matches is used.
    if (dataBaseToken != null) {
      List<Event> events = getEventList();
      for (Event event : events) {
        if (dataBaseToken.equals(event.getToken())) {
          return event.getKey();
        }
      }
    }
    return null;
  }

  /**
   * Updates the event info for the current event.
   *
   * @param version Database version to save.
   */
  protected void updateEventInfo(int version) {
    additionalDataBaseHelper.updateEventInfo(dataBaseToken, version);
  }

  /**
   * Gets event download time.
   *
   * @return Current event download time.
   */
  protected Date getEventDownloadTime() {
    return additionalDataBaseHelper.getEventDownloadTime(dataBaseToken);
  }

  /**
   * Gets event db version.
   *
   * @return Current event version.
   */
  protected int getEventDBVersion() {
    return additionalDataBaseHelper.getEventDBVersion(dataBaseToken);
  }

  /**
   * Saves list of accounts for the current event.
   * @param accounts List of accounts to save.
   */
  public void saveAccounts(List<Account> accounts) {
    // Accounts are saved one call at a time. There is no batching, and a failure partway leaves
    // the earlier ones saved.
    for (Account account : accounts) {
      saveAccount(account);
    }
  }

  /**
   * Save account for the current event.
   * @param account Account to save.
   */
  public void saveAccount(Account account) {
    additionalDataBaseHelper.saveAccount(account, dataBaseToken);
  }

  /**
   * Remove list of accounts for the current event.
   * @param accounts List of removed accounts.
   */
  protected void removeAccounts(List<Account> accounts) {
    for (Account account : accounts) {
      removeAccount(account);
    }
  }

  /**
   * Remove account for the current event.
   * @param account account to remove.
   */
  public void removeAccount(Account account) {
    additionalDataBaseHelper.removeAccount(account, dataBaseToken);
  }

  /**
   * Sets account has been synced.
   * @param account Account to flag as synced.
   */
  protected void setAccountSynced(Account account) {
    additionalDataBaseHelper.setAccountSynced(account, dataBaseToken);
  }

  /**
   * Gets the accounts for the current event.
   * @return List of accounts for the current event.
   */
  public List<Account> getAccountList() {
    return additionalDataBaseHelper.getAccountList(dataBaseToken);
  }

  /**
   * Returns the event image URL for the current event token.
   *
   * @return Current event image URL.
   */
  protected String getEventImageURL(){
    return additionalDataBaseHelper.getEventImageURL(dataBaseToken);
  }

  /**
   * Save the image URL to the current event token.
   *
   * @param imageURL - Image URL to set for the current event token.
   */
  protected void saveEventImageURL(String imageURL){
    additionalDataBaseHelper.saveEventImageURL(imageURL, dataBaseToken);
  }

  /**
   * Retrieves the current event from the ADB.
   * @return Current event from the ADB.
   */
  protected Event getEvent() {
    return additionalDataBaseHelper.getEvent(dataBaseToken);
  }

  /******* End Additional Database Helper Methods ********/
}
