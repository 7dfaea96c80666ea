/*
 * Acts as the Android app's HTTP client for a mobile backend, covering event activation, attendee
 * scans, lead and tag sync, images, the event database download and diagnostic uploads. Most
 * public calls put string parameters in a flat map, usually deviceId and token plus app and OS
 * version fields while TRANSMIT_APP_OS_VERSION is 1. The map becomes a JSON object that doPost
 * sends; doPost picks timeouts by method path, maps network failures to IOException or
 * ServerAccessException and rejects any status other than 200. Callers then flatten the response
 * with streamToString and parse its "data" member into entities. File uploads bypass doPost and
 * write multipart/form-data by hand, computing Content-Length before writing. Downloads stream
 * into files under the app directory, and every call does blocking network I/O, which Android
 * refuses on the main thread.
 */
package com.dranetra.network;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;

import com.dranetra.ETApplication;
import com.dranetra.entities.Account;
import com.dranetra.entities.Event;
import com.dranetra.entities.Field;
import com.dranetra.entities.Lead;
import com.dranetra.entities.Picture;
import com.dranetra.entities.Profile;
import com.dranetra.entities.Registration;
import com.dranetra.entities.Tag;
import com.dranetra.entities.TagValue;
import com.dranetra.exceptions.CancelAsyncTaskException;
import com.dranetra.exceptions.ServerAccessException;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.tasks.GetDataBaseTask;
import com.dranetra.utils.Crypto;
import com.dranetra.utils.IOUtils;
import com.dranetra.utils.MediaUtils;
import com.dranetra.utils.MiscUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state: every method is static and opens its own HttpURLConnection per call, so
 * concurrent calls share only the static fields below.
 */
public class NetworkClient {

	/**
	 * Logger tag given to LoggerFactory for every request, response and failure line this class
	 * writes.
	 */
	private static final String TAG = "DraneTraClient";
	
	/**
	 * Read once at class load from the scanapp.host system property, falling back to the built-in
	 * default; changing the property later has no effect on this value or on the URLs derived from
	 * it.
	 */
	public static final String HOST = System.getProperty("scanapp.host", "https://mobile.scanapp.example");
	/**
	 * Base for every JSON call routed through doPost except the device unlink, and for the lead
	 * image upload; a METHOD_ path is appended, e.g. METHOD_SCAN_ATTENDEE gives HOST +
	 * "/ws/mobile/scan".
	 */
	private static final String DEFAULT_HOST = HOST + "/ws/mobile";
	/**
	 * Base of the ws host; like HOST, read from a system property so a run can point it elsewhere.
	 */
	private static final String WS_HOST = System.getProperty("scanapp.ws.host", "https://ws.scanapp.example");
	/**
	 * Base that doPost uses only when the method is METHOD_UNLINK_DEVICE, so that request goes to
	 * WS_HOST + "/devices/updateUuid".
	 */
	private static final String HOST_API_UPDATE_UUID = WS_HOST + "/devices";
	/**
	 * This and the next two endpoints are opened directly by saveDebugInfo, saveLeadsFile and
	 * saveLeadsLogFile, never through doPost, so doPost's timeout choice and error mapping do not
	 * apply to them.
	 */
	private static final String HOST_API_UPLOAD_DEBUG_INFO = WS_HOST + "/app/debugPhone/";
	private static final String HOST_API_UPLOAD_LEADS_FILE = WS_HOST + "/app/mailLeads/";
	private static final String HOST_API_UPLOAD_LEAD_LOGS = WS_HOST + "/app/logsOnSync/";
	/**
	 * Paths appended to a base URL by doPost; doPost also compares several of them
	 * case-insensitively to choose timeouts and the base, so renaming one changes how its request
	 * is routed and timed.
	 */
	private static final String METHOD_EVENT_ACTIVATION = "/activate";
	private static final String METHOD_SCAN_ATTENDEE = "/scan";
	private static final String METHOD_EVENT_DB_VERSION = "/db/version";
	private static final String METHOD_EVENT_DB_IMPORT = "/db";
	private static final String METHOD_SAVE_ACTIVATION_DATA = "/activation/data";
	private static final String METHOD_GET_EVENT_IMAGE = "/image";
	private static final String METHOD_GET_ACTIVE_EVENT_IMAGE = "/active/image";
	private static final String METHOD_EXPORT_TAG = "/tag";
	private static final String METHOD_HIDE_TAG = "/tag/hide";
	private static final String METHOD_SAVE_LEAD = "/lead";
	private static final String METHOD_GET_MASTERS = "/master/all";
	private static final String METHOD_LINK_MASTER = "/master";
	private static final String METHOD_UNLINK_MASTER = "/master/unlink";
	private static final String METHOD_SAVE_LEAD_IMAGE = "/lead/image";
	/**
	 * A String.format pattern: %d needs an integral server id, otherwise formatting throws
	 * IllegalFormatConversionException before any request is made.
	 */
	private static final String METHOD_GET_LEAD_IMAGE = "/lead/image/%d";
	/**
	 * Also a String.format pattern, filled through %s with the picture's server id by
	 * deleteLeadImage.
	 */
	private static final String METHOD_DELETE_LEAD_IMAGE = "/lead/image/%s/delete;";
    /**
     * Matched in doPost to switch the base URL from DEFAULT_HOST to HOST_API_UPDATE_UUID.
     */
    private static final String METHOD_UNLINK_DEVICE = "/updateUuid";
    private static final String METHOD_GET_EVENT_LIST = "/activation";
	public static final int EVENT_LOGO_TYPE = 1;
	public static final int CONTRACTOR_LOGO_TYPE = 2;
	/**
	 * Base64-encoded in unlinkDevice to form the key that encrypts both device-id fields of that
	 * request; no other request uses it.
	 */
	private static final String POST_REQUEST_ENCRYPTION_KEY = "POST_REQUEST_KEY_PLACEHOLDER";

	/**
	 * Buffer size of the in-memory BufferedOutputStream that getImageFromStream fills before
	 * decoding.
	 */
	private static final int IO_BUFFER_SIZE = 4 * 1024;
	
	/**
	 * Default pair, applied by doPost to any method without its own pair, and set directly by
	 * saveLeadsLogFile and saveLeadImage.
	 */
	private static final int CONNECTION_TIMEOUT_MILLIS = 5000;
	private static final int READ_TIMEOUT_MILLIS = 6000;
	/**
	 * Longer pair shared by saveDebugInfo and saveLeadsFile, whose bodies carry whole files.
	 */
	private static final int SEND_DEBUG_INFO_CONNECTION_TIMEOUT_MILLIS = 8000;
	private static final int SEND_DEBUG_INFO_READ_TIMEOUT_MILLIS = 10000;
    /**
     * Applied by doPost to activation, saving activation data and fetching the event list.
     */
    private static final int ACTIVATE_EVENT_CONNECTION_TIMEOUT_MILLIS = 10000;
    private static final int ACTIVATE_EVENT_READ_TIMEOUT_MILLIS = 12000;
	/**
	 * Applied by doPost to the database download; a read timeout bounds each blocking read, not
	 * the whole transfer, so a long but steady download does not time out.
	 */
	private static final int DOWNLOAD_DB_CONNECTION_TIMEOUT_MILLIS = 8000;
	private static final int DOWNLOAD_DB_READ_TIMEOUT_MILLIS = 10000;
	/**
	 * While it is 1, request bodies also carry the app version, the OS name and the Android
	 * version. It is static and not final, so a change affects every later call in the process.
	 */
	private static int TRANSMIT_APP_OS_VERSION = 1;

	/**
	 * Fetches the events tied to this device: deviceId and the version fields are posted, and
	 * parseEventListResponse turns the response's "data" array into events with their optional
	 * profiles. A non-200 status surfaces as ServerAccessException from doPost, a malformed body
	 * as JSONException.
	 */
	public static List<Event> getEventActivationList(Activity activity, String deviceId)
            throws IOException, JSONException, ServerAccessException {
        // The capacity is only a starting size; the map grows when the version fields are added.
        Map<String, String> jsonParams = new HashMap<String, String>(1);
        jsonParams.put("deviceId", deviceId);
        if(TRANSMIT_APP_OS_VERSION == 1) {
            jsonParams.put("appVersion", MiscUtils.getAppVersion(activity));
            jsonParams.put("deviceOS", "android");
            jsonParams.put("deviceOSVersion", MiscUtils.getAndroidVersion());
        }
        HttpURLConnection connection = doPost(activity, METHOD_GET_EVENT_LIST, createJSONString(jsonParams), null);
        return parseEventListResponse(streamToString(connection.getInputStream()));
    }

    /**
     * Activates an event with a registration code: regCode and deviceId are posted to
     * METHOD_EVENT_ACTIVATION, which doPost serves with the longer activation timeouts, and the
     * response's "data" object becomes one Event via getEventFromJsonObject.
     */
    public static Event activateEvent(Activity activity, String deviceId, String regCode)
			throws IOException, JSONException, ServerAccessException {
		Map<String, String> jsonParams = new HashMap<String, String>(2);
		jsonParams.put("regCode", regCode);
		jsonParams.put("deviceId", deviceId);
		if(TRANSMIT_APP_OS_VERSION == 1) {
			jsonParams.put("appVersion", MiscUtils.getAppVersion(activity));
			jsonParams.put("deviceOS", "android");
			jsonParams.put("deviceOSVersion", MiscUtils.getAndroidVersion());
		}
		HttpURLConnection connection = doPost(activity, METHOD_EVENT_ACTIVATION, createJSONString(jsonParams), null);
		return parseEventActivationResponse(streamToString(connection.getInputStream()));
	}

    /**
     * Posts the current device id and the same id prefixed with "X", both encrypted with the
     * Base64 form of POST_REQUEST_ENCRYPTION_KEY, to the unlink endpoint on WS_HOST. The response
     * body is never read; the method returns true whenever doPost returns, because a non-200
     * status or a network failure throws instead.
     */
    public static boolean unlinkDevice(Activity activity, String currentDeviceId, String token)
            throws IOException, ServerAccessException, JSONException {
        // Both encrypt calls below share this encoded key; the key's bytes come from getBytes with
        // the platform default charset.
        String encryptionKey = new String(Base64.encode(POST_REQUEST_ENCRYPTION_KEY.getBytes(), Base64.DEFAULT));
        Map<String, String> jsonParams = new HashMap<String, String>(2);
        jsonParams.put("apiBuild", "1.00prv");
        jsonParams.put("currentDeviceId", encrypt(currentDeviceId, encryptionKey));
        // encrypt passes an empty string through unencrypted, but this value is never empty thanks
        // to the prefix; e.g. id "abc" is sent as the encryption of "Xabc".
        jsonParams.put("newDeviceId", encrypt("X" + currentDeviceId, encryptionKey));
        jsonParams.put("eventToken", token);

        if(TRANSMIT_APP_OS_VERSION == 1) {
            jsonParams.put("appVersion", MiscUtils.getAppVersion(activity));
            // These keys are spelled deviceOs and deviceOsVersion, unlike the deviceOS and
            // deviceOSVersion used by the mobile JSON calls; the multipart uploads to WS_HOST use
            // the same spelling as here, so a shared helper would have to keep both forms.
            jsonParams.put("deviceOs", "android");
            jsonParams.put("deviceOsVersion", MiscUtils.getAndroidVersion());
        }

        doPost(activity, METHOD_UNLINK_DEVICE, createJSONString(jsonParams), null);
        return true;
    }

	/**
	 * Asks the server for the current database version of an event token; parseDbVersionResponse
	 * parses the text of "data" as a decimal int, e.g. {"data":"17"} gives 17, and non-numeric
	 * text throws NumberFormatException.
	 */
	public static int getDataBaseVersion(Activity activity, String deviceId, String token) 
	throws IOException, ServerAccessException, JSONException {
		Map<String, String> jsonParams = new HashMap<String, String>(2);
		jsonParams.put("deviceId", deviceId);
		jsonParams.put("token", token);
		if(TRANSMIT_APP_OS_VERSION == 1) {
			jsonParams.put("appVersion", MiscUtils.getAppVersion(activity));
			jsonParams.put("deviceOS", "android");
			jsonParams.put("deviceOSVersion", MiscUtils.getAndroidVersion());
		}
		HttpURLConnection connection = doPost(activity, METHOD_EVENT_DB_VERSION, createJSONString(jsonParams), null);
		return parseDbVersionResponse(streamToString(connection.getInputStream()));
	}
	
	/**
	 * Downloads the event database into the temp file IOUtils.getTempDbFile names for the token.
	 * Passing the listener to doPost makes it report the total size from Content-Length before any
	 * body byte is read; copy then reports progress and checks the task for cancellation. The
	 * returned version comes from the Content-Disposition header, not the dbVersion argument, and
	 * is returned even after a cancel, so callers that cancel should check the task rather than
	 * the return value.
	 */
	public static int importDataBase(Activity activity, String deviceId, String token, int dbVersion,
			GetDataBaseTask.OnDownloadSizeListener listener, AsyncTask<?, ?, ?> task) 
	throws IOException, ServerAccessException {
		Map<String, String> jsonParams = new HashMap<String, String>();
		jsonParams.put("deviceId", deviceId);
		jsonParams.put("token", token);
		jsonParams.put("version", String.valueOf(dbVersion));
		if(TRANSMIT_APP_OS_VERSION == 1) {
			jsonParams.put("appVersion", MiscUtils.getAppVersion(activity));
			jsonParams.put("deviceOS", "android");
			jsonParams.put("deviceOSVersion", MiscUtils.getAndroidVersion());
		}
		HttpURLConnection connection = doPost(activity, METHOD_EVENT_DB_IMPORT, createJSONString(jsonParams), listener);
		final InputStream is = connection.getInputStream();
		// The header is read before the body is streamed, so the version is known even when the
		// copy is cancelled part way.
		int version = parseDBVersion(connection.getHeaderField("Content-Disposition"));
		
		try {
			// saveBaseToFile closes both streams whatever happens, and the disconnect in finally
			// releases the connection on success, cancel and failure alike; an IOException from
			// the copy still propagates after it.
			saveBaseToFile(activity, is, token, listener, task);
		} catch (CancelAsyncTaskException e) {
			// do nothing
		} finally {
			connection.disconnect();
		}
		return version;
	}

	/**
	 * Extracts the text between the first and the last double quote, e.g. attachment;
	 * filename="42" gives 42. A missing header throws NullPointerException, fewer than two quotes
	 * make substring throw, and non-numeric text throws NumberFormatException.
	 */
	private static int parseDBVersion(String headerField) {
		return Integer.valueOf(headerField.substring(headerField.indexOf("\"")+1, headerField.lastIndexOf("\"")));
	}

	/**
	 * Sends the user's first name as activation profile data. Identity and version fields sit at
	 * the top level, while the profile goes in a nested "data" object built by
	 * createJSONStringWithData; lastName is a single space and phone, aisle and booth are empty
	 * strings.
	 */
	public static void saveActivationData(Activity activity, String deviceId, String token, String firstName)
            throws IOException, ServerAccessException, JSONException {
        Map<String, String> jsonParams = new HashMap<String, String>(2);
        Map<String, String> dataParams = new HashMap<String, String>(5);
        jsonParams.put("deviceId", deviceId);
        jsonParams.put("token", token);
        dataParams.put("firstName", firstName);
        dataParams.put("lastName", " ");
        dataParams.put("phone", "");
        dataParams.put("aisle", "");
        dataParams.put("booth", "");
        if(TRANSMIT_APP_OS_VERSION == 1) {
            jsonParams.put("appVersion", MiscUtils.getAppVersion(activity));
            jsonParams.put("deviceOS", "android");
            jsonParams.put("deviceOSVersion", MiscUtils.getAndroidVersion());
        }
        doPost(activity, METHOD_SAVE_ACTIVATION_DATA, createJSONStringWithData(jsonParams, dataParams), null);
    }

	/**
	 * Uploads up to three diagnostic files in one multipart/form-data POST to
	 * HOST_API_UPLOAD_DEBUG_INFO. Text fields come first: apiBuild, deviceId, token, a "1" or "0"
	 * flag per file saying whether its part follows, then the version fields; a file part follows
	 * for each file that exists. A failure while writing the body is only logged, after which the
	 * response status decides the outcome and any status other than 200 throws
	 * ServerAccessException.
	 */
	public static void saveDebugInfo(Activity activity,
			String deviceDebugLogFilePath, String deviceDebugLogFileName,
			String leadDebugLogFilePath, String leadDebugLogFileName,
			String deviceCacheFilePath, String deviceCacheFileName,
			String deviceId, String token)
					throws IOException, ServerAccessException {

		File deviceFile = new File(deviceDebugLogFilePath);
		File leadFile = new File(leadDebugLogFilePath);
		File cacheFile = new File(deviceCacheFilePath);
		// Existence is checked once; the flags, the length sum and the parts written later all
		// follow these three values.
		final boolean hasDeviceLog = deviceFile.exists();
		final boolean hasLeadLog = leadFile.exists();
		final boolean hasCacheFile = cacheFile.exists();

		// Each delimiter line is "--" plus this string, so it reads ----Asrf456BGe4h; the same
		// boundary is declared in the Content-Type header below.
		final String boundary = "--Asrf456BGe4h";
		HttpURLConnection connection = null;
		URL url = null;
		DataOutputStream outputStream = null;

		url = new URL(HOST_API_UPLOAD_DEBUG_INFO);
		LoggerFactory.obtainLogger(TAG).appendLog(activity, "HTTP request, url: " + url.getPath());
		connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		connection.setConnectTimeout(SEND_DEBUG_INFO_CONNECTION_TIMEOUT_MILLIS);
		connection.setReadTimeout(SEND_DEBUG_INFO_READ_TIMEOUT_MILLIS);

		// Text fields go into bodyBuilder, and each file gets its own header and trailer builders
		// so their lengths can be added to Content-Length before anything is written.
		final StringBuilder bodyBuilder = new StringBuilder();
		final StringBuilder deviceDebugLogHeader = new StringBuilder();
		final StringBuilder leadDebugLogHeader = new StringBuilder();
		final StringBuilder deviceCacheBodyHeader = new StringBuilder();

		final StringBuilder deviceDebugLogTrailerBuilder = new StringBuilder();
		final StringBuilder leadDebugLogTrailerBuilder = new StringBuilder();
		final StringBuilder deviceCacheTrailerBuilder = new StringBuilder();

		//multipart body
		//apiBuild
		bodyBuilder.append("\r\n").append("--").append(boundary);
		bodyBuilder.append("\r\n");
		// Every text field has the same shape: delimiter line, a Content-Disposition line naming
		// the field, a blank line, the value, then CRLF before the next delimiter.
		bodyBuilder.append("Content-Disposition: form-data; name=\"").append("apiBuild").append("\"");
		bodyBuilder.append("\r\n").append("\r\n");
		bodyBuilder.append("1.00prv");
		//deviceId
		bodyBuilder.append("\r\n").append("--").append(boundary);
		bodyBuilder.append("\r\n");
		bodyBuilder.append("Content-Disposition: form-data; name=\"").append("deviceId").append("\"");
		bodyBuilder.append("\r\n").append("\r\n");
		bodyBuilder.append(deviceId);
		//token
		bodyBuilder.append("\r\n").append("--").append(boundary);
		bodyBuilder.append("\r\n");
		// MIME header names are case-insensitive, so the lower-case spelling used from here on is
		// equivalent to the capitalised one above.
		bodyBuilder.append("content-disposition: form-data; name=\"").append("token").append("\"");
		bodyBuilder.append("\r\n").append("\r\n");
		bodyBuilder.append(token);
		//hasDeviceDebugLog
		bodyBuilder.append("\r\n").append("--").append(boundary);
		bodyBuilder.append("\r\n");
		// Both branches write the same field and differ only in the value; each ends with a
		// delimiter plus CRLF so the next part can begin directly with its Content-Disposition
		// line.
		if(hasDeviceLog) {
			bodyBuilder.append("content-disposition: form-data; name=\"").append("hasDeviceDebugLog").append("\"");
			bodyBuilder.append("\r\n").append("\r\n");
			bodyBuilder.append("1");
			bodyBuilder.append("\r\n").append("--").append(boundary);
			bodyBuilder.append("\r\n");
		} else {
			bodyBuilder.append("content-disposition: form-data; name=\"").append("hasDeviceDebugLog").append("\"");
			bodyBuilder.append("\r\n").append("\r\n");
			bodyBuilder.append("0");
			bodyBuilder.append("\r\n").append("--").append(boundary);
			bodyBuilder.append("\r\n");
		}
		//hasLeadDebugLog
		if(hasLeadLog) {
			bodyBuilder.append("content-disposition: form-data; name=\"").append("hasLeadDebugLog").append("\"");
			bodyBuilder.append("\r\n").append("\r\n");
			bodyBuilder.append("1");
			bodyBuilder.append("\r\n").append("--").append(boundary);
			bodyBuilder.append("\r\n");
		} else {
			bodyBuilder.append("content-disposition: form-data; name=\"").append("hasLeadDebugLog").append("\"");
			bodyBuilder.append("\r\n").append("\r\n");
			bodyBuilder.append("0");
			bodyBuilder.append("\r\n").append("--").append(boundary);
			bodyBuilder.append("\r\n");
		}
		//hasDeviceCacheFile
		if(hasCacheFile) {
			bodyBuilder.append("content-disposition: form-data; name=\"").append("hasDeviceCacheFile").append("\"");
			bodyBuilder.append("\r\n").append("\r\n");
			bodyBuilder.append("1");
			bodyBuilder.append("\r\n").append("--").append(boundary);
			bodyBuilder.append("\r\n");
		} else {
			bodyBuilder.append("content-disposition: form-data; name=\"").append("hasDeviceCacheFile").append("\"");
			bodyBuilder.append("\r\n").append("\r\n");
			bodyBuilder.append("0");
			bodyBuilder.append("\r\n").append("--").append(boundary);
			bodyBuilder.append("\r\n");
		}
		// The version fields, when sent, come after the flags and before any file part; each
		// closes with a delimiter so the first file header can follow.
		if(TRANSMIT_APP_OS_VERSION == 1) {
			//appVersion
			bodyBuilder.append("content-disposition: form-data; name=\"").append("appVersion").append("\"");
			bodyBuilder.append("\r\n").append("\r\n");
			bodyBuilder.append(MiscUtils.getAppVersion(activity));
			bodyBuilder.append("\r\n").append("--").append(boundary);
			bodyBuilder.append("\r\n");
			//deviceOs
			bodyBuilder.append("content-disposition: form-data; name=\"").append("deviceOs").append("\"");
			bodyBuilder.append("\r\n").append("\r\n");
			bodyBuilder.append("android");
			bodyBuilder.append("\r\n").append("--").append(boundary);
			bodyBuilder.append("\r\n");
			//deviceOsVersion
			bodyBuilder.append("content-disposition: form-data; name=\"").append("deviceOsVersion").append("\"");
			bodyBuilder.append("\r\n").append("\r\n");
			bodyBuilder.append(MiscUtils.getAndroidVersion());
			bodyBuilder.append("\r\n").append("--").append(boundary);
			bodyBuilder.append("\r\n");
		}

		// Content-Length is summed by hand: the character count of the text so far, plus each file
		// part's header, file size and trailer. writeBytes sends one byte per char, dropping each
		// high byte, so the sum equals the bytes sent only while all text is single-byte; e.g. a
		// 1,000-byte log with a 120-char header and the 20-char trailer adds 1,140.
		int headersAndBodyLength = bodyBuilder.length();
		if (hasDeviceLog) { //deviceDebugLog
			deviceDebugLogHeader.append("Content-Disposition: form-data; name=\"").append("deviceDebugLog").append("\"")
			.append("; filename=\"").append(deviceDebugLogFileName).append("\"");
			deviceDebugLogHeader.append("\r\n");
			deviceDebugLogHeader.append("Content-Type: " + "text/plain");
			deviceDebugLogHeader.append("\r\n");
			deviceDebugLogHeader.append("\r\n");
			// The file size is taken now, so the file must not change before it is streamed, or
			// the declared length will differ from the body.
			headersAndBodyLength += deviceDebugLogHeader.length() + (int)deviceFile.length();
			deviceDebugLogTrailerBuilder.append("\r\n").append("--").append(boundary);
			deviceDebugLogTrailerBuilder.append("\r\n");
			headersAndBodyLength += deviceDebugLogTrailerBuilder.length();
		}
		if(hasLeadLog) { //leadDebugLog
			leadDebugLogHeader.append("Content-Disposition: form-data; name=\"").append("leadDebugLog").append("\"")
			.append("; filename=\"").append(leadDebugLogFileName).append("\"");
			leadDebugLogHeader.append("\r\n");
			// The lead log part is labelled with a spreadsheet type, while the device log is sent
			// as plain text and the cache file as raw bytes.
			leadDebugLogHeader.append("Content-Type: application/vnd.ms-excel");
			leadDebugLogHeader.append("\r\n");
			leadDebugLogHeader.append("\r\n");
			headersAndBodyLength += leadDebugLogHeader.length() + (int)leadFile.length();
			leadDebugLogTrailerBuilder.append("\r\n").append("--").append(boundary);
			leadDebugLogTrailerBuilder.append("\r\n");
			headersAndBodyLength += leadDebugLogTrailerBuilder.length();
		}
		if(hasCacheFile) { //deviceCacheFile
			deviceCacheBodyHeader.append("Content-Disposition: form-data; name=\"").append("deviceCacheFile").append("\"")
			.append("; filename=\"").append(deviceCacheFileName).append("\"");
			deviceCacheBodyHeader.append("\r\n");
			deviceCacheBodyHeader.append("Content-Type: application/octet-stream");
			deviceCacheBodyHeader.append("\r\n");
			deviceCacheBodyHeader.append("\r\n");
			headersAndBodyLength += deviceCacheBodyHeader.length() + (int)cacheFile.length();
			deviceCacheTrailerBuilder.append("\r\n").append("--").append(boundary);
			deviceCacheTrailerBuilder.append("\r\n");
			headersAndBodyLength += deviceCacheTrailerBuilder.length();
		}

		// Must be set before getOutputStream, because request properties can no longer be changed
		// once the connection is opened.
		connection.setRequestProperty("Content-Length", String.valueOf(headersAndBodyLength));

		// One variable is reused for the three file reads; finally closes the last one assigned,
		// which covers the cache file, the only one not closed right after its loop.
		FileInputStream logStream = null;
		try {
			outputStream = new DataOutputStream(connection.getOutputStream());
			outputStream.writeBytes(bodyBuilder.toString());
			if (hasDeviceLog) {
				outputStream.writeBytes(deviceDebugLogHeader.toString());
				logStream = new FileInputStream(deviceDebugLogFilePath);
				// The buffer is sized from the first available() value, capped at 1 MiB, and each
				// pass reads up to what available() then reports. The loop ends when a read
				// returns 0 (available() is 0) or -1; e.g. a 3 MiB file takes three 1 MiB passes,
				// and an empty file gives a 0-length buffer and skips the loop.
				int bytesAvailable = Math.min(logStream.available(), 1 * 1024 * 1024);
				byte[] buffer = new byte[bytesAvailable];
				int bytesRead = logStream.read(buffer, 0, bytesAvailable);
				while (bytesRead > 0) {
					outputStream.write(buffer, 0, bytesAvailable);
					bytesAvailable = Math.min(logStream.available(), 1 * 1024 * 1024);
					bytesRead = logStream.read(buffer, 0, bytesAvailable);
				}
				logStream.close();
				// The trailer closes this part with a delimiter so the next file part can start
				// straight after it.
				outputStream.writeBytes(deviceDebugLogTrailerBuilder.toString());
			}
			if(hasLeadLog) {
				outputStream.writeBytes(leadDebugLogHeader.toString());
				logStream = new FileInputStream(leadDebugLogFilePath);
				// Same available()-driven copy as for the device log.
				int bytesAvailable = Math.min(logStream.available(), 1 * 1024 * 1024);
				byte[] buffer = new byte[bytesAvailable];
				int bytesRead = logStream.read(buffer, 0, bytesAvailable);
				while (bytesRead > 0) {
					outputStream.write(buffer, 0, bytesAvailable);
					bytesAvailable = Math.min(logStream.available(), 1 * 1024 * 1024);
					bytesRead = logStream.read(buffer, 0, bytesAvailable);
				}
				logStream.close();
				outputStream.writeBytes(leadDebugLogTrailerBuilder.toString());
			}
			if (hasCacheFile) {
				outputStream.writeBytes(deviceCacheBodyHeader.toString());
				logStream = new FileInputStream(deviceCacheFilePath);
				// Same copy again for the cache file.
				int bytesAvailable = Math.min(logStream.available(), 1 * 1024 * 1024);
				byte[] buffer = new byte[bytesAvailable];
				int bytesRead = logStream.read(buffer, 0, bytesAvailable);
				while (bytesRead > 0) {
					outputStream.write(buffer, 0, bytesAvailable);
					bytesAvailable = Math.min(logStream.available(), 1 * 1024 * 1024);
					bytesRead = logStream.read(buffer, 0, bytesAvailable);
				}
				outputStream.writeBytes(deviceCacheTrailerBuilder.toString());
			}
			// flush and close end the request body; the closes in finally only matter when a write
			// failed before this point.
			outputStream.flush();
			outputStream.close();
		} catch (IOException ioEx) {
			LoggerFactory.obtainLogger(TAG).appendLog(activity, "HTTP failed, url: " + url.getPath() + ", error: " + ioEx.getMessage());
		} finally {
			try {
				if (logStream != null) {
					logStream.close();
				}
				if(outputStream != null) {
					outputStream.close();
				}
			} catch (IOException e) {
				LoggerFactory.obtainLogger(TAG).appendLog(activity, "HTTP failed, url: " + url.getPath() + ", error: " + e.getMessage());
			}
		}
		// getResponseCode sends the request if needed and reads the status line; anything but 200
		// becomes ServerAccessException carrying that status.
		final int statusCode = connection.getResponseCode();
		LoggerFactory.obtainLogger(TAG).appendLog(activity, "HTTP response, url: " + url.getPath() + ", statusCode: " + statusCode);
		if (statusCode != HttpURLConnection.HTTP_OK) {
			throw new ServerAccessException(statusCode);
		}
	}
	
	/**
	 * Uploads one lead spreadsheet with mail instructions as multipart/form-data to
	 * HOST_API_UPLOAD_LEADS_FILE, returning quietly with no request when the file does not exist.
	 * emailTo, inline and customText are sent as text before the file part named "file"; length
	 * accounting and the status check work as in saveDebugInfo.
	 */
	public static void saveLeadsFile(Activity activity, String mailTo, String customText, String inline,
			String leadFilePath, String leadFileName, String deviceId, String token) 
					throws IOException, ServerAccessException {

		File file = new File(leadFilePath);
		final boolean hasLeadsFile = file.exists();
		if(!hasLeadsFile) return; //no leads file

		final String boundary = "--Asrf456BGe4h";
		HttpURLConnection connection = null;
		DataOutputStream outputStream = null;
		URL url = null;

		url = new URL(HOST_API_UPLOAD_LEADS_FILE);
		LoggerFactory.obtainLogger(TAG).appendLog(activity, "HTTP request, url: " + url.getPath());
		connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		connection.setConnectTimeout(SEND_DEBUG_INFO_CONNECTION_TIMEOUT_MILLIS);
		connection.setReadTimeout(SEND_DEBUG_INFO_READ_TIMEOUT_MILLIS);

		final StringBuilder headerAndBodyBuilder = new StringBuilder();
		final StringBuilder leadsHeaderBuilder = new StringBuilder();
		final StringBuilder leadsTrailerBuilder = new StringBuilder();

		//multipart body
		//apiBuild
		headerAndBodyBuilder.append("\r\n").append("--").append(boundary);
		headerAndBodyBuilder.append("\r\n");
		headerAndBodyBuilder.append("Content-Disposition: form-data; name=\"").append("apiBuild").append("\"");
		headerAndBodyBuilder.append("\r\n").append("\r\n");
		headerAndBodyBuilder.append("1.00prv");
		//deviceId
		headerAndBodyBuilder.append("\r\n").append("--").append(boundary);
		headerAndBodyBuilder.append("\r\n");
		headerAndBodyBuilder.append("Content-Disposition: form-data; name=\"").append("deviceId").append("\"");
		headerAndBodyBuilder.append("\r\n").append("\r\n");
		headerAndBodyBuilder.append(deviceId);
		//token
		headerAndBodyBuilder.append("\r\n").append("--").append(boundary);
		headerAndBodyBuilder.append("\r\n");
		headerAndBodyBuilder.append("content-disposition: form-data; name=\"").append("token").append("\"");
		headerAndBodyBuilder.append("\r\n").append("\r\n");
		headerAndBodyBuilder.append(token);
		//emailTo
		headerAndBodyBuilder.append("\r\n").append("--").append(boundary);
		headerAndBodyBuilder.append("\r\n");
		headerAndBodyBuilder.append("content-disposition: form-data; name=\"").append("emailTo").append("\"");
		headerAndBodyBuilder.append("\r\n").append("\r\n");
		headerAndBodyBuilder.append(mailTo);
		//inline
		headerAndBodyBuilder.append("\r\n").append("--").append(boundary);
		headerAndBodyBuilder.append("\r\n");
		headerAndBodyBuilder.append("content-disposition: form-data; name=\"").append("inline").append("\"");
		headerAndBodyBuilder.append("\r\n").append("\r\n");
		headerAndBodyBuilder.append(inline);
		//customText
		headerAndBodyBuilder.append("\r\n").append("--").append(boundary);
		headerAndBodyBuilder.append("\r\n");
		headerAndBodyBuilder.append("content-disposition: form-data; name=\"").append("customText").append("\"");
		headerAndBodyBuilder.append("\r\n").append("\r\n");
		headerAndBodyBuilder.append(customText);
		// customText is closed with a delimiter at once, so the optional version fields and the
		// file header both start directly with a Content-Disposition line.
		headerAndBodyBuilder.append("\r\n").append("--").append(boundary);
		headerAndBodyBuilder.append("\r\n");
		if(TRANSMIT_APP_OS_VERSION == 1) {
			//appVersion
			headerAndBodyBuilder.append("content-disposition: form-data; name=\"").append("appVersion").append("\"");
			headerAndBodyBuilder.append("\r\n").append("\r\n");
			headerAndBodyBuilder.append(MiscUtils.getAppVersion(activity));
			headerAndBodyBuilder.append("\r\n").append("--").append(boundary);
			headerAndBodyBuilder.append("\r\n");
			//deviceOs
			headerAndBodyBuilder.append("content-disposition: form-data; name=\"").append("deviceOs").append("\"");
			headerAndBodyBuilder.append("\r\n").append("\r\n");
			headerAndBodyBuilder.append("android");
			headerAndBodyBuilder.append("\r\n").append("--").append(boundary);
			headerAndBodyBuilder.append("\r\n");
			//deviceOsVersion
			headerAndBodyBuilder.append("content-disposition: form-data; name=\"").append("deviceOsVersion").append("\"");
			headerAndBodyBuilder.append("\r\n").append("\r\n");
			headerAndBodyBuilder.append(MiscUtils.getAndroidVersion());
			headerAndBodyBuilder.append("\r\n").append("--").append(boundary);
			headerAndBodyBuilder.append("\r\n");
		}

		// Content-Length is text fields + file header + file size + the 20-char trailer; e.g. a
		// 500-char text block, a 110-char header and a 2,048-byte file give 2,678.
		int headersAndBodyLength = headerAndBodyBuilder.length();
		leadsHeaderBuilder.append("Content-Disposition: form-data; name=\"").append("file").append("\"")
			.append("; filename=\"").append(leadFileName).append("\"");
		leadsHeaderBuilder.append("\r\n");
		leadsHeaderBuilder.append("Content-Type: application/vnd.ms-excel");
		leadsHeaderBuilder.append("\r\n");
		leadsHeaderBuilder.append("\r\n");
		headersAndBodyLength += leadsHeaderBuilder.length() + (int)file.length();
		leadsTrailerBuilder.append("\r\n").append("--").append(boundary);
		leadsTrailerBuilder.append("\r\n");
		headersAndBodyLength += leadsTrailerBuilder.length();

		connection.setRequestProperty("Content-Length", String.valueOf(headersAndBodyLength));
		// Opened outside the try, so a failure to open the request stream propagates as
		// IOException instead of being logged.
		outputStream = new DataOutputStream(connection.getOutputStream());

		FileInputStream logStream = null;
		// From here on write failures are only logged; the status check below still runs.
		try {
			outputStream.writeBytes(headerAndBodyBuilder.toString());
			outputStream.writeBytes(leadsHeaderBuilder.toString());
			logStream = new FileInputStream(leadFilePath);
			int bytesAvailable = Math.min(logStream.available(), 1 * 1024 * 1024);
			byte[] buffer = new byte[bytesAvailable];
			int bytesRead = logStream.read(buffer, 0, bytesAvailable);
			while (bytesRead > 0) {
				outputStream.write(buffer, 0, bytesAvailable);
				bytesAvailable = Math.min(logStream.available(), 1 * 1024 * 1024);
				bytesRead = logStream.read(buffer, 0, bytesAvailable);
			}
			outputStream.writeBytes(leadsTrailerBuilder.toString());

			outputStream.flush();
			outputStream.close();

		} catch (IOException ioEx) {
			LoggerFactory.obtainLogger(TAG).appendLog(activity, "HTTP failed, url: " + url.getPath() + ", error: " + ioEx.getMessage());
		} finally {
			try {
				if (logStream != null) {
					logStream.close();
				}
				// outputStream is non-null here because it was assigned before the try.
				outputStream.close();
			} catch (IOException e) {
				LoggerFactory.obtainLogger(TAG).appendLog(activity, "HTTP failed, url: " + url.getPath() + ", error: " + e.getMessage());
			}
		}

		final int statusCode = connection.getResponseCode();
		LoggerFactory.obtainLogger(TAG).appendLog(activity, "HTTP response, url: " + url.getPath() + ", statusCode: " + statusCode);
		if (statusCode != HttpURLConnection.HTTP_OK) {
			throw new ServerAccessException(statusCode);
		}
	}
	
	/**
	 * Uploads the lead log file to HOST_API_UPLOAD_LEAD_LOGS in the same multipart shape as
	 * saveLeadsFile but without the mail fields, and with the default timeouts instead of the
	 * longer upload ones. No request is made when the file is missing.
	 */
	public static void saveLeadsLogFile(Activity activity, String leadLogFilePath, String leadLogFileName,
			String deviceId, String token) 
					throws IOException, ServerAccessException {

		File file = new File(leadLogFilePath);
		final boolean hasLeadsLogFile = file.exists();
		if(!hasLeadsLogFile) return; //no leads log file

		final String boundary = "--Asrf456BGe4h";
		HttpURLConnection connection = null;
		DataOutputStream outputStream = null;
		URL url = null;

		url = new URL(HOST_API_UPLOAD_LEAD_LOGS);
		LoggerFactory.obtainLogger(TAG).appendLog(activity, "HTTP request, url: " + url.getPath());
		connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		connection.setConnectTimeout(CONNECTION_TIMEOUT_MILLIS);
		connection.setReadTimeout(READ_TIMEOUT_MILLIS);

		final StringBuilder headerAndBodyBuilder = new StringBuilder();
		final StringBuilder leadsLogHeaderBuilder = new StringBuilder();
		final StringBuilder leadsLogTrailerBuilder = new StringBuilder();
		
		//multipart body
		//apiBuild
		headerAndBodyBuilder.append("\r\n").append("--").append(boundary);
		headerAndBodyBuilder.append("\r\n");
		headerAndBodyBuilder.append("Content-Disposition: form-data; name=\"").append("apiBuild").append("\"");
		headerAndBodyBuilder.append("\r\n").append("\r\n");
		headerAndBodyBuilder.append("1.00prv");
		//deviceId
		headerAndBodyBuilder.append("\r\n").append("--").append(boundary);
		headerAndBodyBuilder.append("\r\n");
		headerAndBodyBuilder.append("Content-Disposition: form-data; name=\"").append("deviceId").append("\"");
		headerAndBodyBuilder.append("\r\n").append("\r\n");
		headerAndBodyBuilder.append(deviceId);
		//token
		headerAndBodyBuilder.append("\r\n").append("--").append(boundary);
		headerAndBodyBuilder.append("\r\n");
		headerAndBodyBuilder.append("content-disposition: form-data; name=\"").append("token").append("\"");
		headerAndBodyBuilder.append("\r\n").append("\r\n");
		headerAndBodyBuilder.append(token);
		// The token field is closed with a delimiter here so the optional version fields or the
		// file header can follow directly.
		headerAndBodyBuilder.append("\r\n").append("--").append(boundary);
		headerAndBodyBuilder.append("\r\n");
		if(TRANSMIT_APP_OS_VERSION == 1) {
			//appVersion
			headerAndBodyBuilder.append("content-disposition: form-data; name=\"").append("appVersion").append("\"");
			headerAndBodyBuilder.append("\r\n").append("\r\n");
			headerAndBodyBuilder.append(MiscUtils.getAppVersion(activity));
			headerAndBodyBuilder.append("\r\n").append("--").append(boundary);
			headerAndBodyBuilder.append("\r\n");
			//deviceOs
			headerAndBodyBuilder.append("content-disposition: form-data; name=\"").append("deviceOs").append("\"");
			headerAndBodyBuilder.append("\r\n").append("\r\n");
			headerAndBodyBuilder.append("android");
			headerAndBodyBuilder.append("\r\n").append("--").append(boundary);
			headerAndBodyBuilder.append("\r\n");
			//deviceOsVersion
			headerAndBodyBuilder.append("content-disposition: form-data; name=\"").append("deviceOsVersion").append("\"");
			headerAndBodyBuilder.append("\r\n").append("\r\n");
			headerAndBodyBuilder.append(MiscUtils.getAndroidVersion());
			headerAndBodyBuilder.append("\r\n").append("--").append(boundary);
			headerAndBodyBuilder.append("\r\n");
		}

		// Length accounting as in saveLeadsFile: text fields, file header, current file size and
		// the 20-char trailer.
		int headersAndBodyLength = headerAndBodyBuilder.length();
		leadsLogHeaderBuilder.append("Content-Disposition: form-data; name=\"").append("file").append("\"")
			.append("; filename=\"").append(leadLogFileName).append("\"");
		leadsLogHeaderBuilder.append("\r\n");
		leadsLogHeaderBuilder.append("Content-Type: application/vnd.ms-excel"); 
		leadsLogHeaderBuilder.append("\r\n");
		leadsLogHeaderBuilder.append("\r\n");
		headersAndBodyLength += leadsLogHeaderBuilder.length() + (int)file.length();
		leadsLogTrailerBuilder.append("\r\n").append("--").append(boundary);
		leadsLogTrailerBuilder.append("\r\n");
		headersAndBodyLength += leadsLogTrailerBuilder.length();
		
		connection.setRequestProperty("Content-Length", String.valueOf(headersAndBodyLength));
		outputStream = new DataOutputStream(connection.getOutputStream());

		FileInputStream logStream = null;
		try {
			outputStream.writeBytes(headerAndBodyBuilder.toString());
			outputStream.writeBytes(leadsLogHeaderBuilder.toString());
			logStream = new FileInputStream(leadLogFilePath);
			int bytesAvailable = Math.min(logStream.available(), 1 * 1024 * 1024);
			byte[] buffer = new byte[bytesAvailable];
			int bytesRead = logStream.read(buffer, 0, bytesAvailable);
			while (bytesRead > 0) {
				outputStream.write(buffer, 0, bytesAvailable);
				bytesAvailable = Math.min(logStream.available(), 1 * 1024 * 1024);
				bytesRead = logStream.read(buffer, 0, bytesAvailable);
			}
			outputStream.writeBytes(leadsLogTrailerBuilder.toString());

			outputStream.flush();
			outputStream.close();

		} catch (IOException ioEx) {
			LoggerFactory.obtainLogger(TAG).appendLog(activity, "HTTP failed, url: " + url.getPath() + ", error: " + ioEx.getMessage());
		} finally {
			try {
				if (logStream != null) {
					logStream.close();
				}
				outputStream.close();
			} catch (IOException e) {
				LoggerFactory.obtainLogger(TAG).appendLog(activity, "HTTP failed, url: " + url.getPath() + ", error: " + e.getMessage());
			}
		}

		final int statusCode = connection.getResponseCode();
		LoggerFactory.obtainLogger(TAG).appendLog(activity, "HTTP response, url: " + url.getPath() + ", statusCode: " + statusCode);
		if (statusCode != HttpURLConnection.HTTP_OK) {
			throw new ServerAccessException(statusCode);
		}
	}
	
	/**
	 * Uploads a lead photo as multipart/form-data to DEFAULT_HOST + METHOD_SAVE_LEAD_IMAGE and
	 * returns the server's id for it. The file at picture.getPic() is read twice, first only to
	 * count bytes for Content-Length, then to stream it. Parts are deviceId, token, the optional
	 * version fields, scanCode and the JPEG, closed by the final boundary; the result is the
	 * integer "data" member, or -1 when the response has none.
	 */
	public static int saveLeadImage(Activity activity, String deviceId,
			String token, Picture picture) throws IOException, JSONException,
			ServerAccessException {
		final String boundary = "--Asrf456BGe4h";
		HttpURLConnection connection = null;
		DataOutputStream dos = null;
		URL url = null;
		url = new URL(DEFAULT_HOST + METHOD_SAVE_LEAD_IMAGE);
		LoggerFactory.obtainLogger(TAG).appendLog(activity,
				"HTTP request, url: " + url.getPath());
		connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type",
				"multipart/form-data; boundary=" + boundary);
		connection.setConnectTimeout(CONNECTION_TIMEOUT_MILLIS);
		connection.setReadTimeout(READ_TIMEOUT_MILLIS);

		final StringBuilder bodyBuilder = new StringBuilder();
		final StringBuilder footerBuilder = new StringBuilder();

		// This body starts directly with a delimiter, without a leading CRLF, and puts CRLF after
		// each value before the next delimiter; the footer built below completes this layout.
		bodyBuilder.append("--").append(boundary);
		bodyBuilder.append("\r\n");

		bodyBuilder
				.append("content-disposition: form-data; name=\"")
				.append("deviceId").append("\"");
		bodyBuilder.append("\r\n").append("\r\n");
		bodyBuilder.append(deviceId);
		bodyBuilder.append("\r\n");
		bodyBuilder.append("--").append(boundary);
		bodyBuilder.append("\r\n");

		bodyBuilder.append("content-disposition: form-data; name=\"")
				.append("token").append("\"");
		bodyBuilder.append("\r\n").append("\r\n");
		bodyBuilder.append(token);
		bodyBuilder.append("\r\n");
		bodyBuilder.append("--").append(boundary);
		bodyBuilder.append("\r\n");
		if (TRANSMIT_APP_OS_VERSION == 1) {
			bodyBuilder.append("content-disposition: form-data; name=\"")
					.append("appVersion")
					.append("\"");
			bodyBuilder.append("\r\n").append("\r\n");
			bodyBuilder.append(MiscUtils.getAppVersion(activity));
			bodyBuilder.append("\r\n");
			bodyBuilder.append("--").append(boundary);
			bodyBuilder.append("\r\n");
			bodyBuilder.append("content-disposition: form-data; name=\"")
					.append("deviceOS").append("\"");
			bodyBuilder.append("\r\n").append("\r\n");
			bodyBuilder.append("android");
			bodyBuilder.append("\r\n");
			bodyBuilder.append("--").append(boundary);
			bodyBuilder.append("\r\n");
			bodyBuilder.append("content-disposition: form-data; name=\"")
					.append("deviceOSVersion").append("\"");
			bodyBuilder.append("\r\n").append("\r\n");
			bodyBuilder.append(MiscUtils.getAndroidVersion());
			bodyBuilder.append("\r\n");
			bodyBuilder.append("--").append(boundary);
			bodyBuilder.append("\r\n");
		}
		bodyBuilder.append("content-disposition: form-data; name=\"")
				.append("scanCode").append("\"");
		bodyBuilder.append("\r\n").append("\r\n");
		bodyBuilder.append(picture.getScanCode());
		bodyBuilder.append("\r\n");

		bodyBuilder.append("--").append(boundary);
		bodyBuilder.append("\r\n");
		bodyBuilder.append("content-disposition: form-data; name=\"")
				.append("image").append("\"");
		// The filename parameter carries the full local path from getPic, the same path opened for
		// reading below.
		bodyBuilder.append("; filename=\"").append(picture.getPic())
				.append("\"");
		bodyBuilder.append("\r\n");
		bodyBuilder.append("Content-Type: image/jpeg");
		bodyBuilder.append("\r\n");
		bodyBuilder.append("Content-Transfer-Encoding: binary");
		bodyBuilder.append("\r\n");
		bodyBuilder.append("\r\n");
		// Counting starts from the text block; the measuring pass adds the image bytes and the
		// footer is added afterwards.
		int headersAndBodyLength = bodyBuilder.length();
		FileInputStream fileInputStream = null;
		// first pass over the image only measures its size for Content-Length
		try {
			fileInputStream = new FileInputStream(picture.getPic());
			int bytesAvailable = Math.min(fileInputStream.available(),
					1 * 1024 * 1024);
			byte[] buffer = new byte[bytesAvailable];
			int bytesRead = fileInputStream
					.read(buffer, 0, bytesAvailable);
			// Adds bytesAvailable per pass, the same count the second pass writes, so for an
			// unchanged file the declared length matches what is sent; e.g. a 200 KB JPEG gives
			// one pass of 204,800 and then a read of 0 that ends the loop.
			while (bytesRead > 0) {
				headersAndBodyLength += bytesAvailable;
				bytesAvailable = Math.min(fileInputStream.available(),
						1 * 1024 * 1024);
				bytesRead = fileInputStream.read(buffer, 0, bytesAvailable);
			}
			
		} catch (IOException ioEx) {
			LoggerFactory.obtainLogger(TAG).appendLog(
					activity,
					"HTTP failed, url: " + url.getPath() + ", error: "
							+ ioEx.getMessage());
			// Without the image the request cannot be sent, so the caller is told.
			throw ioEx;
		} finally {
			try {
				if (fileInputStream != null) {
					fileInputStream.close();
				}
			} catch (IOException e) {
				LoggerFactory.obtainLogger(TAG).appendLog(
						activity,
						"HTTP failed, url: " + url.getPath() + ", error: "
								+ e.getMessage());
			}
		}
		
		// The footer is CRLF, the delimiter and a trailing "--", which marks the end of the
		// multipart body; with this boundary it is 22 characters.
		footerBuilder.append("\r\n").append("--")
				.append(boundary).append("--").append("\r\n");

		headersAndBodyLength += footerBuilder.length();
		connection.setRequestProperty("Content-Length",
				String.valueOf(headersAndBodyLength));
		// All request properties are set before this point, since getOutputStream opens the
		// connection.
		dos = new DataOutputStream(connection.getOutputStream());
		dos.writeBytes(bodyBuilder.toString());
		
		// Unlike the measuring pass, a failure here is only logged; the footer is still written
		// and the status check below decides the outcome.
		try {
		    fileInputStream = new FileInputStream(picture.getPic());
			int bytesAvailable = Math.min(fileInputStream.available(),
					1 * 1024 * 1024);
			byte[] buffer = new byte[bytesAvailable];
			int bytesRead = fileInputStream
					.read(buffer, 0, bytesAvailable);
			while (bytesRead > 0) {
				dos.write(buffer, 0, bytesAvailable);
				bytesAvailable = Math.min(fileInputStream.available(),
						1 * 1024 * 1024);
				bytesRead = fileInputStream.read(buffer, 0, bytesAvailable);
			}
			
		} catch (IOException ioEx) {
			LoggerFactory.obtainLogger(TAG).appendLog(
					activity,
					"HTTP failed, url: " + url.getPath() + ", error: "
							+ ioEx.getMessage());
		} finally {
			try {
				if (fileInputStream != null) {
					fileInputStream.close();
				}
			} catch (IOException e) {
				LoggerFactory.obtainLogger(TAG).appendLog(
						activity,
						"HTTP failed, url: " + url.getPath() + ", error: "
								+ e.getMessage());
			}
		}
		
		dos.writeBytes(footerBuilder.toString());
		dos.flush();
		dos.close();
		// Any status other than 200 throws before the response body is read.
		final int statusCode = connection.getResponseCode();
		LoggerFactory.obtainLogger(TAG).appendLog(
				activity,
				"HTTP response, url: " + url.getPath() + ", statusCode: "
						+ statusCode);
		if (statusCode != HttpURLConnection.HTTP_OK) {
			throw new ServerAccessException(statusCode);
		}
		InputStream inputStream = connection.getInputStream();
		final JSONObject json = new JSONObject(streamToString(inputStream));
		// Scans the keys for "data"; when present its value must be a number or numeric text or
		// getInt throws JSONException, and when absent the method returns -1.
		final Iterator<String> it = json.keys();
		while (it.hasNext()) {
			String key = it.next();
			if("data".equals(key)) {
				return json.getInt(key);
			}
		}
		return -1;
	}
	
	/**
	 * Builds a whole multipart body in one String: deviceId, token, scanCode, the image part, then
	 * the closing delimiter. File bytes are turned into text with new String and the platform
	 * default charset. A read failure is logged and the body is still returned with whatever image
	 * text was appended before it.
	 */
	private static String buildMultipartBody(String deviceId, String token,
			String boundary, Picture pic) {
		StringBuilder sb = new StringBuilder();
		sb.append("--").append(boundary);
		sb.append("\r\n");
		sb.append("content-disposition: form-data; name=\"").append("deviceId")
				.append("\"");
		sb.append("\r\n").append("\r\n");
		sb.append(deviceId);
		sb.append("\r\n");
		sb.append("--").append(boundary);
		sb.append("\r\n");

		sb.append("content-disposition: form-data; name=\"").append("token")
				.append("\"");
		sb.append("\r\n").append("\r\n");
		sb.append(token);
		sb.append("\r\n");
		sb.append("--").append(boundary);
		sb.append("\r\n");
		sb.append("content-disposition: form-data; name=\"").append("scanCode")
				.append("\"");
		sb.append("\r\n").append("\r\n");
		sb.append(pic.getScanCode());
		sb.append("\r\n");

		sb.append("--").append(boundary);
		sb.append("\r\n");
		sb.append("content-disposition: form-data; name=\"").append("image")
				.append("\"");
		sb.append("; filename=\"").append(pic.getPic()).append("\"");
		sb.append("\r\n");
		sb.append("Content-Type: image/jpeg");
		sb.append("\r\n");
		sb.append("Content-Transfer-Encoding: binary");
		sb.append("\r\n");
		sb.append("\r\n");
		FileInputStream fileInputStream = null;
		try {
			fileInputStream = new FileInputStream(pic.getPic());
			int bytesAvailable = Math.min(fileInputStream.available(),
					1 * 1024 * 1024);
			byte[] buffer = new byte[bytesAvailable];
			int bytesRead = fileInputStream.read(buffer, 0, bytesAvailable);
			while (bytesRead > 0) {
				sb.append(new String(buffer, 0, bytesAvailable));
				bytesAvailable = Math.min(fileInputStream.available(),
						1 * 1024 * 1024);
				bytesRead = fileInputStream.read(buffer, 0, bytesAvailable);
			}
		} catch (IOException e) {
			LoggerFactory.obtainLogger(TAG).e(e.getMessage(), e);
		} finally {
			try {
				if (fileInputStream != null) {
					fileInputStream.close();
				}
			} catch (IOException e) {
				LoggerFactory.obtainLogger(TAG).e(e.getMessage(), e);
			}
		}
		sb.append("\r\n");
		sb.append("--").append(boundary).append("--");
		sb.append("\r\n");
		return sb.toString();
	}

	/**
	 * Downloads a lead image by server id into the app's images directory and stores both the
	 * local path and the decoded Bitmap on the given Picture, which is returned. The path is set
	 * before the download, so the picture already points to the new location if the download later
	 * throws.
	 */
	public static Picture getLeadImage(Activity activity, String deviceId,
			String token, Picture picture) throws ServerAccessException,
			IOException {
		Map<String, String> jsonParams = new HashMap<String, String>();
		jsonParams.put("deviceId", deviceId);
		jsonParams.put("token", token);
		if (TRANSMIT_APP_OS_VERSION == 1) {
			jsonParams.put("appVersion", MiscUtils.getAppVersion(activity));
			jsonParams.put("deviceOS", "android");
			jsonParams.put("deviceOSVersion", MiscUtils.getAndroidVersion());
		}
		// The server id is part of the URL path through the %d pattern; only identity and version
		// fields travel in the JSON body.
		final HttpURLConnection connection = doPost(activity,
				String.format(METHOD_GET_LEAD_IMAGE, picture.getServerId()),
				createJSONString(jsonParams), null);
		// The file name is MediaUtils.getName applied to the id's decimal string.
		picture.setPic(IOUtils.getAppDirectory(activity)
				+ "/images/"
				+ MediaUtils.getName(String.valueOf(picture.getServerId())));
		// getImageFromStream writes the bytes to that path and decodes them; the bitmap is null
		// when BitmapFactory cannot decode the data.
		Bitmap bitmap = getImageFromStream(connection.getInputStream(),
				picture.getPic());
		picture.setBitmap(bitmap);
		return picture;
	}

	/**
	 * Asks the server to delete a lead image by server id. Returns true only when the response has
	 * a "response" member equal to "success"; any other value, or no such member, gives false,
	 * while a non-200 status throws from doPost.
	 */
	public static boolean deleteLeadImage(Activity activity, String deviceId,
			String token, Picture picture) throws JSONException, IOException,
			ServerAccessException {
		Map<String, String> jsonParams = new HashMap<String, String>();
		jsonParams.put("deviceId", deviceId);
		jsonParams.put("token", token);
		if (TRANSMIT_APP_OS_VERSION == 1) {
			jsonParams.put("appVersion", MiscUtils.getAppVersion(activity));
			jsonParams.put("deviceOS", "android");
			jsonParams.put("deviceOSVersion", MiscUtils.getAndroidVersion());
		}
		final HttpURLConnection connection = doPost(activity,
				String.format(METHOD_DELETE_LEAD_IMAGE,
						picture.getServerId()),
				createJSONString(jsonParams), null);
		final InputStream inputStream = connection.getInputStream();
		final JSONObject json = new JSONObject(streamToString(inputStream));
		final Iterator<String> it = json.keys();
		while (it.hasNext()) {
			final String key = it.next();
			if("response".equals(key)) return "success".equals(json.getString(key));
		}
		return false;
	}

	/**
	 * Flat parameters form the top-level object and dataParams is nested under "data"; a "data"
	 * key in jsonParams would be replaced by the nested object.
	 */
	private static String createJSONStringWithData(final Map<String, String> jsonParams, final Map<String, String> dataParams)
			throws JSONException {
		final JSONObject json = createJSONObjectFromParams(jsonParams);
		json.put("data", createJSONObjectFromParams(dataParams));
		return json.toString();
	}

	/**
	 * Copies each entry as a string member; a null value adds nothing, because JSONObject.put with
	 * null removes the key.
	 */
	private static JSONObject createJSONObjectFromParams(final Map<String, String> jsonParams)
            throws JSONException {
		JSONObject json = new JSONObject();
		for (String key : jsonParams.keySet()) {
			json.put(key, jsonParams.get(key));
		}
		return json;
	}
	
	/**
	 * Streams the response into IOUtils.getTempDbFile for the token. Both streams are closed
	 * however copy ends; on cancel copy has already closed them, and closing again is harmless.
	 */
	private static void saveBaseToFile(Activity activity, InputStream inputStream,
			String token, GetDataBaseTask.OnDownloadSizeListener listener,
			AsyncTask<?, ?, ?> task) throws IOException,
			CancelAsyncTaskException {
		// FileOutputStream truncates an existing file, so a new download replaces any earlier
		// partial one for the same token.
		File tempFile = IOUtils.getTempDbFile(activity, token);
		FileOutputStream fOut = new FileOutputStream(tempFile);
		try {
			copy(inputStream, fOut, listener, task);
		} finally {
			fOut.close();
			inputStream.close();
		}
	}

	/**
	 * Tees the stream: each chunk read is written to both out and tempOut. The loop stops on the
	 * first read that returns 0 or -1, and neither output is flushed or closed here.
	 */
	private static void copy(InputStream in, OutputStream out, FileOutputStream tempOut)
	        throws IOException {
	    byte[] buffer = new byte[1024];
	    int read;
	    while((read = in.read(buffer)) > 0) {
	        out.write(buffer, 0, read);
	        tempOut.write(buffer, 0, read);
	    }
	}
	
	/**
	 * Copies in 10 KB chunks while reporting progress. Cancellation is checked after each read but
	 * before writing, so the chunk read when cancel is noticed is dropped and both streams are
	 * closed before CancelAsyncTaskException is thrown. Progress is total bytes divided by 1000
	 * with integer division, e.g. 25,600 bytes reports 25; listener and task must both be
	 * non-null.
	 */
	private static void copy(InputStream in, OutputStream out, GetDataBaseTask.OnDownloadSizeListener listener,
			AsyncTask<?, ?, ?> task) throws IOException,
			CancelAsyncTaskException {
		byte[] buffer = new byte[10240];
		int read;
		int total = 0;
		while ((read = in.read(buffer)) > 0) {
			if (task.isCancelled()) {
				in.close();
				out.close();
				throw new CancelAsyncTaskException();
			}
			out.write(buffer, 0, read);
			total += read;
			// Called once per chunk, so the listener gets about one update per 10 KB received.
			listener.onUpdateSize(total / 1000);
		}
	}
	
	/**
	 * Looks up an attendee by scan code. The server answers with a "data" object of field values,
	 * decrypted per value when Crypto.LEADS_ENCRYPTION is 1, and the result is wrapped with the
	 * scan code and both field lists into a new Lead.
	 */
	public static Lead scanAttendee(final Activity activity, final String deviceId, final String token, final String scanCode,
	        final String encryptionKey, final List<Field> fields, final List<Field> dbFields)
			throws IOException, ServerAccessException, JSONException {

		Map<String, String> jsonParams = new HashMap<String, String>(3);
		jsonParams.put("deviceId", deviceId);
		jsonParams.put("token", token);
		jsonParams.put("scanCode", scanCode);
		if(TRANSMIT_APP_OS_VERSION == 1) {
			jsonParams.put("appVersion", MiscUtils.getAppVersion(activity));
			jsonParams.put("deviceOS", "android");
			jsonParams.put("deviceOSVersion", MiscUtils.getAndroidVersion());
		}
		final HttpURLConnection connection = doPost(activity, METHOD_SCAN_ATTENDEE, createJSONString(jsonParams), null);
		final InputStream inputStream = connection.getInputStream();
				
		return new Lead(scanCode, parseScanAttendeeResponse(streamToString(inputStream), encryptionKey), fields, dbFields);
	}
	
	private static Map<String, String> parseScanAttendeeResponse(final String response, final String encryptionKey)
            throws JSONException {
		final Map<String, String> leadData = new HashMap<String, String>();
		final JSONObject wrapper = new JSONObject(response);
		// Values sit under "data"; a response without that object throws JSONException.
		final JSONObject json = wrapper.getJSONObject("data");

		final Iterator<String> it = json.keys();
		while (it.hasNext()) {
			final String key = it.next();
			// The flag is checked for every key, so all values in one response are treated alike.
			if(Crypto.LEADS_ENCRYPTION == 1) {
				leadData.put(key, Crypto.decrypt(json.getString(key), encryptionKey));
			} else {
				leadData.put(key, json.getString(key));
			}
		}
		return leadData;
	}
	
	/**
	 * Returns the image of the device's active event with its event token. With useCache a hit on
	 * the cached file returns at once with a null token, so a token comes only from a network
	 * fetch. Otherwise the image is downloaded for the device and size type, saved as
	 * active_event_image.cache under the app's images directory, and decoded.
	 */
	public static ETApplication.BitmapHelper getActiveEventImage(Activity activity, boolean useCache, final String deviceId, final String sizeType)	throws IOException, ServerAccessException {
	    Bitmap image = null;
	    String eventToken = null;
		if(useCache) {
	        image = IOUtils.findEventImageOnFileSystem(activity, "active_event_image.cache");
	        if(image != null) return new ETApplication.BitmapHelper(image, null);
	    }

		Map<String, String> jsonParams = new HashMap<String, String>(2);
		jsonParams.put("deviceId", deviceId);
		jsonParams.put("type", sizeType);
		if(TRANSMIT_APP_OS_VERSION == 1) {
			jsonParams.put("appVersion", MiscUtils.getAppVersion(activity));
			jsonParams.put("deviceOS", "android");
			jsonParams.put("deviceOSVersion", MiscUtils.getAndroidVersion());
		}
		final HttpURLConnection connection = doPost(activity, METHOD_GET_ACTIVE_EVENT_IMAGE, createJSONString(jsonParams), null);
		image = getImageFromStream(connection.getInputStream(), IOUtils.getAppDirectory(activity) + "/images/active_event_image.cache");
		// The token travels in Content-Disposition between the first and last double quote, e.g.
		// inline; filename="abc" gives abc; the literal text null becomes a Java null, and without
		// the header it stays null.
		if(connection.getHeaderField("Content-Disposition") != null) {
			eventToken = connection.getHeaderField("Content-Disposition");
			// With fewer than two quotes the end index falls before the start, and substring
			// throws StringIndexOutOfBoundsException.
			eventToken = eventToken.substring(eventToken.indexOf("\"") + 1, eventToken.lastIndexOf("\""));
			if("null".equals(eventToken)) eventToken = null;
		}
		return new ETApplication.BitmapHelper(image, eventToken);
	}

	/**
	 * Cached overload: looks up the image stored under token + sizeType and falls back to the
	 * network overload on a miss; a cache hit returns a null event token.
	 */
	public static ETApplication.BitmapHelper getEventImage(Activity activity, boolean useCache, final String deviceId, final String token, final String sizeType)
	throws IOException, ServerAccessException {
	    
	    if(useCache) {
			Bitmap image = IOUtils.findEventImageOnFileSystem(activity, token + sizeType);
	        if(image != null) return new ETApplication.BitmapHelper(image, null);
	    }

		return getEventImage(activity, deviceId, token, sizeType);
	}

    /**
     * Downloads an event image for a token and size type and writes it to images/<token><sizeType>
     * under the app directory, the same name the cached overload passes to its lookup; the event
     * token is parsed from Content-Disposition as in getActiveEventImage.
     */
    public static ETApplication.BitmapHelper getEventImage(final Activity activity, final String deviceId, final String token, final String sizeType)
    throws IOException, ServerAccessException {
        Map<String, String> jsonParams = new HashMap<String, String>(3);
        jsonParams.put("deviceId", deviceId);
        jsonParams.put("token", token);
        jsonParams.put("type", sizeType);
        if(TRANSMIT_APP_OS_VERSION == 1) {
            jsonParams.put("appVersion", MiscUtils.getAppVersion(activity));
            jsonParams.put("deviceOS", "android");
            jsonParams.put("deviceOSVersion", MiscUtils.getAndroidVersion());
        }
        final String jsonString = createJSONString(jsonParams);
        String eventToken = null;

        HttpURLConnection connection = doPost(activity, METHOD_GET_EVENT_IMAGE, jsonString, null);
        Bitmap image = getImageFromStream(connection.getInputStream(), IOUtils.getAppDirectory(activity) + "/images/" + token + sizeType);
        if(connection.getHeaderField("Content-Disposition") != null) {
            eventToken = connection.getHeaderField("Content-Disposition");
            eventToken = eventToken.substring(eventToken.indexOf("\"") + 1, eventToken.lastIndexOf("\""));
            if("null".equals(eventToken)) eventToken = null;
        }
        return new ETApplication.BitmapHelper(image, eventToken);
    }

	/**
	 * Copies the stream into the file at path and into an in-memory buffer at the same time, then
	 * decodes that buffer into a Bitmap.
	 */
	private static Bitmap getImageFromStream(InputStream stream, String path)
			throws FileNotFoundException, IOException {
		File cacheImage = new File(path);
		// Every path passed in this class ends in an images directory, so getParentFile is not
		// null here.
		if (!cacheImage.getParentFile().exists())
			cacheImage.getParentFile().mkdirs();
		if (!cacheImage.exists())
			cacheImage.createNewFile();
		FileOutputStream fos = new FileOutputStream(cacheImage);
		ByteArrayOutputStream ostream = new ByteArrayOutputStream();
		OutputStream out = new BufferedOutputStream(ostream, IO_BUFFER_SIZE);
		copy(stream, out, fos);
		// out must be flushed before toByteArray, because the BufferedOutputStream may still hold
		// up to IO_BUFFER_SIZE bytes that would otherwise be missing from the decoded image.
		out.flush();
		fos.flush();
		fos.close();
		byte[] data = ostream.toByteArray();
		// decodeByteArray returns null, without throwing, when the bytes are not a decodable
		// image; the file is written either way.
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	/**
	 * Sends the full tag definitions (ids, type, name, report type and values) and returns the tag
	 * list the server answers with, parsed by parseExportTagResponse.
	 */
	public static List<Tag> exportTag(Activity activity, String deviceId,
			String token, List<Tag> identifiers) throws JSONException,
			IOException, ServerAccessException {

		Map<String, String> jsonParams = new HashMap<String, String>(2);
		jsonParams.put("deviceId", deviceId);
		jsonParams.put("token", token);
		if(TRANSMIT_APP_OS_VERSION == 1) {
			jsonParams.put("appVersion", MiscUtils.getAppVersion(activity));
			jsonParams.put("deviceOS", "android");
			jsonParams.put("deviceOSVersion", MiscUtils.getAndroidVersion());
		}
		// false selects the full tag form in createJSONArrayFromTagList.
		final HttpURLConnection connection = doPost(activity, METHOD_EXPORT_TAG, createJSONString(jsonParams, identifiers, false), null);
		return parseExportTagResponse(streamToString(connection.getInputStream()));
	}

	/**
	 * Asks the server to hide tags, sending only each tag's serverId. The response body is never
	 * parsed; doPost has already thrown for any non-200 status before getInputStream is called.
	 */
	public static void hideTag(Activity activity, String deviceId,
			String token, List<Tag> identifiers) throws JSONException,
			IOException, ServerAccessException {

		Map<String, String> jsonParams = new HashMap<String, String>(2);
		jsonParams.put("deviceId", deviceId);
		jsonParams.put("token", token);
		if(TRANSMIT_APP_OS_VERSION == 1) {
			jsonParams.put("appVersion", MiscUtils.getAppVersion(activity));
			jsonParams.put("deviceOS", "android");
			jsonParams.put("deviceOSVersion", MiscUtils.getAndroidVersion());
		}
		final HttpURLConnection connection = doPost(activity, METHOD_HIDE_TAG, createJSONString(jsonParams, identifiers, true), null);
		connection.getInputStream();
	}

	/**
	 * Uploads a batch of leads and returns the long parsed from the response's "data" member.
	 * leadCount states how many entries leadList holds, and field values are encrypted when
	 * Crypto.LEADS_ENCRYPTION is 1.
	 */
	public static long saveLead(Activity activity, String deviceId,
			String token, List<Lead> leadList, String encryptionKey)
			throws JSONException, IOException, ServerAccessException {

		Map<String, String> jsonParams = new HashMap<String, String>(2);
		jsonParams.put("deviceId", deviceId);
		jsonParams.put("token", token);
		if(TRANSMIT_APP_OS_VERSION == 1) {
			jsonParams.put("appVersion", MiscUtils.getAppVersion(activity));
			jsonParams.put("deviceOS", "android");
			jsonParams.put("deviceOSVersion", MiscUtils.getAndroidVersion());
		}
	    // leadCount is added after the version fields and, like every flat parameter, as a string.
	    jsonParams.put("leadCount", String.valueOf(leadList.size()));
		final HttpURLConnection connection = doPost(activity, METHOD_SAVE_LEAD, createLeadJSONString(jsonParams, leadList, encryptionKey), null);

		return parseSaveLeadResponse(streamToString(connection.getInputStream()));
	}

	/**
	 * Lists the accounts linked to the device and token, built by parseAccountList from the
	 * response.
	 */
	public static List<Account> getMasters(final Activity activity,final String deviceId,
			final String token) throws IOException, ServerAccessException,
			JSONException {
		Map<String, String> jsonParams = new HashMap<String, String>();
		jsonParams.put("deviceId", deviceId);
		jsonParams.put("token", token);
		if (TRANSMIT_APP_OS_VERSION == 1) {
			jsonParams.put("appVersion", MiscUtils.getAppVersion(activity));
			jsonParams.put("deviceOS", "android");
			jsonParams.put("deviceOSVersion", MiscUtils.getAndroidVersion());
		}
		final HttpURLConnection connection = doPost(activity,
				METHOD_GET_MASTERS, createJSONString(jsonParams), null);

		return parseAccountList(streamToString(connection.getInputStream()));
	}

	/**
	 * Links an account: its login goes as userName and its account name as note inside the nested
	 * "data" object; the response body is not read.
	 */
	public static void linkMaster(final Activity activity, final String deviceId,
			final String token, final Account account) throws JSONException,
			IOException, ServerAccessException {
		final Map<String, String> jsonParams = new HashMap<String, String>();
		final Map<String, String> dataParams = new HashMap<String, String>();
		jsonParams.put("deviceId", deviceId);
		jsonParams.put("token", token);
		dataParams.put("userName", account.getLogin());
		dataParams.put("note", account.getAccountName());
		if (TRANSMIT_APP_OS_VERSION == 1) {
			jsonParams.put("appVersion", MiscUtils.getAppVersion(activity));
			jsonParams.put("deviceOS", "android");
			jsonParams.put("deviceOSVersion", MiscUtils.getAndroidVersion());
		}
		doPost(activity, METHOD_LINK_MASTER, createJSONStringWithData(jsonParams,
				dataParams), null);
	}

	/**
	 * Same request shape as linkMaster, sent to the unlink path.
	 */
	public static void unlinkMaster(final Activity activity, final String deviceId,
			final String token, final Account account) throws JSONException,
			IOException, ServerAccessException {
		final Map<String, String> jsonParams = new HashMap<String, String>();
		final Map<String, String> dataParams = new HashMap<String, String>();
		jsonParams.put("deviceId", deviceId);
		jsonParams.put("token", token);
		dataParams.put("userName", account.getLogin());
		dataParams.put("note", account.getAccountName());
		if (TRANSMIT_APP_OS_VERSION == 1) {
			jsonParams.put("appVersion", MiscUtils.getAppVersion(activity));
			jsonParams.put("deviceOS", "android");
			jsonParams.put("deviceOSVersion", MiscUtils.getAndroidVersion());
		}
		doPost(activity, METHOD_UNLINK_MASTER, createJSONStringWithData(jsonParams,
				dataParams), null);
	}

	/**
	 * Each element of the top-level "data" array is an object with its own nested "data"; Account
	 * receives note first and userName second, the pair linkMaster fills from getAccountName and
	 * getLogin.
	 */
	private static List<Account> parseAccountList(String response)
			throws JSONException {
		List<Account> accounts = new ArrayList<Account>();
		final JSONObject wrapperJSON = new JSONObject(response);
		final JSONArray jsonList = wrapperJSON.getJSONArray("data");
		for (int i = 0; i < jsonList.length(); i++) {
			// The cast expects every array element to be an object; any other element throws
			// ClassCastException.
			final JSONObject dataJSON = ((JSONObject) jsonList.get(i)).getJSONObject("data");
			accounts.add(new Account(dataJSON.getString("note"), dataJSON.getString("userName")));
		}
		return accounts;
	}

	/**
	 * Flat parameters at the top level plus the "leadList" array built by
	 * createJSONArrayFromLeadList.
	 */
	private static String createLeadJSONString(Map<String, String> jsonParams, List<Lead> leadList, String encryptionKey)
			throws JSONException {
		final JSONObject json = createJSONObjectFromParams(jsonParams);
		json.put("leadList", createJSONArrayFromLeadList(leadList, encryptionKey));
		return json.toString();
	}

	/**
	 * Numeric members are read with getString and parsed with Integer.valueOf, so text that is not
	 * a decimal integer throws NumberFormatException. Each tag is rebuilt with 0 as its last
	 * constructor argument and gets its values from tagValueList in array order.
	 */
	private static List<Tag> parseExportTagResponse(String response)
			throws JSONException {

		final List<Tag> serverTags = new ArrayList<Tag>();
		final JSONObject wrapper = new JSONObject(response);
		final JSONArray tagList = wrapper.getJSONArray("data");
		for (int i = 0; i < tagList.length(); i++) {
			JSONObject json = (JSONObject) tagList.get(i);
			Tag tag = new Tag(Integer.valueOf(json.getString("id")),
                    Integer.valueOf(json.getString("serverId")),
                    Integer.valueOf(json.getString("type")),
                    json.getString("name"), Integer.valueOf(json.getString("reportType")), 0);
			JSONArray tagValueList = json.getJSONArray("tagValueList");
			for (int j = 0; j < tagValueList.length(); j++) {
				JSONObject valueJson = (JSONObject) tagValueList.get(j);
				TagValue tagValue = new TagValue(Integer.valueOf(valueJson
						.getString("id")), Integer.valueOf(valueJson
						.getString("serverId")), Integer.valueOf(valueJson
						.getString("type")), valueJson.getString("value"));
				tag.addValue(tagValue);
			}
			serverTags.add(tag);
		}
		return serverTags;
	}

	/**
	 * Flat parameters plus a "tagList" array; pushIdentifierIdOnly decides how much of each tag is
	 * sent.
	 */
	private static String createJSONString(Map<String, String> jsonParams,
			List<Tag> identifiers, boolean pushIdentifierIdOnly)
			throws JSONException {
		final JSONObject json = createJSONObjectFromParams(jsonParams);
		json.put("tagList", createJSONArrayFromTagList(identifiers,
				pushIdentifierIdOnly));
		return json.toString();
	}

	/**
	 * With pushIdentifierIdOnly each tag becomes just {serverId}; otherwise it carries id,
	 * serverId, type, name, reportType and a tagValueList of {id, serverId, type, value}. Numbers
	 * are sent as strings, the same form parseExportTagResponse parses back.
	 */
	private static JSONArray createJSONArrayFromTagList(
			List<Tag> identifiers, boolean pushIdentifierIdOnly)
			throws JSONException {

		final JSONArray jsonArray = new JSONArray();
		for (Tag ident : identifiers) {

			final JSONObject json = new JSONObject();
			if (pushIdentifierIdOnly) {
				json.put("serverId", String.valueOf(ident.getServerId()));
			} else {
				json.put("id", String.valueOf(ident.getId()));
				json.put("serverId", String.valueOf(ident.getServerId()));
				json.put("type", String.valueOf(ident.getType()));
				json.put("name", ident.getName());
				json.put("reportType", String.valueOf(ident.getReportType()));
				final JSONArray jsonValues = new JSONArray();
				for (TagValue value : ident.getValues()) {
					final JSONObject jsonValue = new JSONObject();
					jsonValue.put("id", String.valueOf(value.getId()));
					jsonValue.put("serverId",
							String.valueOf(value.getServerId()));
					jsonValue.put("type", String.valueOf(value.getType()));
					jsonValue.put("value", value.getValue());
					jsonValues.put(jsonValue);
				}
				json.put("tagValueList", jsonValues);
			}
			jsonArray.put(json);
		}
		return jsonArray;
	}

	/**
	 * Flattens tags into one array of selections: per tag, first a header entry with tagValueId
	 * "-1" and the tag name as value, then an entry for each selected value carrying its comment.
	 * E.g. tag serverId 7 with value 11 selected and 12 not yields {7, -1, name} and {7, 11,
	 * comment}.
	 */
	private static JSONArray createJSONArrayFromLeadTagList(List<Tag> tags)
			throws JSONException {
		final JSONArray tagListArray = new JSONArray();
		for (Tag tag : tags) {
			final JSONObject json = new JSONObject();
			json.put("tagId", String.valueOf(tag.getServerId()));
			json.put("tagValueId", "-1");
			json.put("value", tag.getName());
			tagListArray.put(json);
			for (TagValue value : tag.getValues()) {
				if (!value.isSelected()) {
					continue;
				}
				final JSONObject valueJson = new JSONObject();
				valueJson.put("tagId", String.valueOf(tag.getServerId()));
				valueJson.put("tagValueId", String.valueOf(value.getServerId()));
				valueJson.put("value", value.getComment());
				tagListArray.put(valueJson);
			}
		}
		return tagListArray;
	}

	/**
	 * Each lead becomes {"tagList": [...], "data": {...}}. The data object holds _scan_code and
	 * _scan_timestamp in clear text, _note and _tote_bag (encrypted when Crypto.LEADS_ENCRYPTION
	 * is 1), then every other field from getFields.
	 */
	private static JSONArray createJSONArrayFromLeadList(List<Lead> leadList, String encryptionKey)
			throws JSONException {

		final JSONArray jsonArray = new JSONArray();
		for (Lead lead : leadList) {
			final JSONObject json = new JSONObject();
			final JSONObject dataJson = new JSONObject();
			json.put("_scan_code", lead.getScanCode());
			// The timestamp is sent as its decimal string.
			json.put("_scan_timestamp", String.valueOf(lead.getScanTimeStamp()));
			Map<String, String> fields = lead.getFields();

			if(Crypto.LEADS_ENCRYPTION == 1) {
				// Goes through the local encrypt helper, so an empty note is sent as an empty
				// string rather than encrypted.
				json.put("_note", encrypt(lead.getNote(), encryptionKey));
			} else {
				json.put("_note", lead.getNote());
			}

			if(Crypto.LEADS_ENCRYPTION == 1) {
				json.put("_tote_bag", encrypt(lead.getToteBagsForDb(), encryptionKey));
			} else {
				json.put("_tote_bag", lead.getToteBagsForDb());
			}

            // Reserved names are skipped so an entry in the field map cannot overwrite the values
            // set above.
            for (String name : fields.keySet()) {
                if("_scan_code".equals(name) || "_scan_timestamp".equals(name)
                        || "_note".equals(name) || "_tote_bag".equals(name)) {
                    continue;
                }
                String value = fields.get(name);
                if(Crypto.LEADS_ENCRYPTION == 1) {
                    json.put(name, encrypt(value, encryptionKey));
                } else {
                    json.put(name, value);
                }
            }
			
			// Qualifiers, surveys and documents are merged into one list in that order, and that
			// order is kept in the sent tagList.
			List<Tag> tags = new ArrayList<Tag>();
			tags.addAll(lead.getQualifiers());
			tags.addAll(lead.getSurveys());
			tags.addAll(lead.getDocuments());
			
			dataJson.put("tagList", createJSONArrayFromLeadTagList(tags));
			dataJson.put("data", json);
			jsonArray.put(dataJson);
		}
		return jsonArray;
	}

    /**
     * Empty strings are returned unchanged instead of being encrypted; value must not be null,
     * since equals is called on it.
     */
    private static String encrypt(final String value, final String encryptionKey) {
        if(value.equals("")) return value;
        return Crypto.encrypt(value, encryptionKey);
    }

	/**
	 * Flat map to JSON text. A JSONException from put is only logged, and the object built so far
	 * is still serialised and returned.
	 */
	private static String createJSONString(Map<String, String> jsonParams) {
		JSONObject json = null;
		try {
			final Set<String> keys = jsonParams.keySet();
			json = new JSONObject();
			for (String key : keys) {
				json.put(key, jsonParams.get(key));
			}
		} catch (JSONException e) {
			LoggerFactory.obtainLogger(TAG).e(e.getMessage(), e);
		}
		return json.toString();
	}
	
	private static int parseDbVersionResponse(String response) throws JSONException {
		JSONObject json = new JSONObject(response);
		return Integer.parseInt(json.getString("data"));
	}

	private static Event parseEventActivationResponse(String response) throws JSONException {
		JSONObject json = new JSONObject(response);
		JSONObject dataJson = json.getJSONObject("data");
        return getEventFromJsonObject(dataJson);
	}

	/**
	 * The text of "data" is parsed as a long; anything else throws NumberFormatException.
	 */
	private static long parseSaveLeadResponse(String response) throws JSONException {
		JSONObject json = new JSONObject(response);
		return Long.parseLong(json.getString("data"));
	}

    /**
     * Each array element is read twice, once as an event and once for its optional profile, which
     * may be null.
     */
    private static List<Event> parseEventListResponse(String response) throws JSONException {
        List<Event> events = new ArrayList<Event>();
        JSONObject json = new JSONObject(response);
        JSONArray jsonArray = json.getJSONArray("data");
        for (int i = 0; i < jsonArray.length(); i++) {
            Event event = getEventFromJsonObject(jsonArray.getJSONObject(i));
            event.setProfile(getProfileFromJsonObject(jsonArray.getJSONObject(i)));
            events.add(event);
        }
        return events;
    }

    /**
     * Expects token and key at the top level plus "event" and "registration" objects; any missing
     * member throws JSONException. Dates arrive as millisecond strings, e.g. "0" becomes the start
     * of the epoch.
     */
    private static Event getEventFromJsonObject(JSONObject dataJson) throws JSONException {
        final String token = dataJson.getString("token");
        final String key = dataJson.getString("key");
        Event event = new Event(token);
        event.setKey(key);
        JSONObject eventJson = dataJson.getJSONObject("event");
        event.setName(eventJson.getString("name"));
        event.setStartDate(new Date(Long.parseLong(eventJson.getString("startDate"))));
        event.setEndDate(new Date(Long.parseLong(eventJson.getString("endDate"))));
        event.setLocation(eventJson.getString("location"));
        event.setDescription(eventJson.getString("description"));
        event.setContactInfo(eventJson.getString("contactInfo"));

        JSONObject registrationJson = dataJson.getJSONObject("registration");
        final String regCode = registrationJson.getString("regCode");
        final int rentalType = registrationJson.getInt("rentalType");
        final boolean isTestAccount = registrationJson.getBoolean("isTestAccount");
        final boolean isInConsignment = registrationJson.getBoolean("isInConsignment");
        final boolean customQualifiersEnabled = registrationJson.getBoolean("customQualifiersEnabled");
        final boolean customSurveyQuestionsEnabled = registrationJson.getBoolean("customSurveyQuestionsEnabled");
        // Registration receives regCode, rentalType and the four flags in the order they are read
        // above.
        event.setRegistration(new Registration(regCode, rentalType, isTestAccount, isInConsignment,
                customQualifiersEnabled, customSurveyQuestionsEnabled));
        return event;
    }

    /**
     * Builds a Profile from the nested "data" object, or returns null when that object or any of
     * its five members is missing, or when firstName or lastName is empty. Empty phone, booth and
     * aisle become null; the constructor receives booth before aisle.
     */
    private static Profile getProfileFromJsonObject(JSONObject dataJson) {
        Profile profile = null;
        try {
            JSONObject dataObject = dataJson.getJSONObject("data");
            final String firstName = dataObject.getString("firstName");
            final String lastName = dataObject.getString("lastName");
            final String phone = dataObject.getString("phone");
            final String aisle = dataObject.getString("aisle");
            final String booth = dataObject.getString("booth");

            // Both names must be non-empty; a single space counts as non-empty.
            if(!"".equals(firstName) && !"".equals(lastName)) {
                profile = new Profile(firstName, lastName,
                        "".equals(phone) ? null : phone,
                        "".equals(booth) ? null : booth,
                        "".equals(aisle) ? null : aisle);
            }
        } catch (JSONException e) {
            // do nothing
        }
        return profile;
    }

	/**
	 * Sends one JSON POST and returns the connected HttpURLConnection for the caller to read.
	 * Unknown host, socket errors and timeouts become ServerAccessException with 404, while a
	 * refused connection or any other failure becomes IOException with the original message. After
	 * a successful exchange any status other than 200 throws ServerAccessException with that
	 * status.
	 */
	private static HttpURLConnection doPost(Activity activity, String method, String jsonString, GetDataBaseTask.OnDownloadSizeListener listener) throws IOException, ServerAccessException {
		
		// The initial value keeps url non-null for the log lines in the catch blocks; the try
		// block replaces it before connecting.
		URL url = new URL(DEFAULT_HOST + method);
		HttpURLConnection connection = null;
		OutputStream os = null;
		int retcode = 0;
		try {

            // Case-insensitive match on the method path; only METHOD_UNLINK_DEVICE goes to
            // HOST_API_UPDATE_UUID.
            if(method.equalsIgnoreCase(METHOD_UNLINK_DEVICE)) {
                url = new URL(HOST_API_UPDATE_UUID + method);
            } else {
                url = new URL(DEFAULT_HOST + method);
            }
			LoggerFactory.obtainLogger(TAG).appendLog(activity, "HTTP request, url: " + url.getPath() + ", body: " + jsonString);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
            // Activation, saving activation data and the event list get 10 s to connect and 12 s
            // to read, the database download 8 s and 10 s, every other method 5 s and 6 s.
            if(method.equalsIgnoreCase(METHOD_EVENT_ACTIVATION)) {
                connection.setConnectTimeout(ACTIVATE_EVENT_CONNECTION_TIMEOUT_MILLIS);
                connection.setReadTimeout(ACTIVATE_EVENT_READ_TIMEOUT_MILLIS);
            } else if(method.equalsIgnoreCase(METHOD_SAVE_ACTIVATION_DATA)) {
                connection.setConnectTimeout(ACTIVATE_EVENT_CONNECTION_TIMEOUT_MILLIS);
                connection.setReadTimeout(ACTIVATE_EVENT_READ_TIMEOUT_MILLIS);
            } else if(method.equalsIgnoreCase(METHOD_EVENT_DB_IMPORT)) {
				connection.setConnectTimeout(DOWNLOAD_DB_CONNECTION_TIMEOUT_MILLIS);
				connection.setReadTimeout(DOWNLOAD_DB_READ_TIMEOUT_MILLIS);
			} else if(method.equalsIgnoreCase(METHOD_GET_EVENT_LIST)) {
                connection.setConnectTimeout(ACTIVATE_EVENT_CONNECTION_TIMEOUT_MILLIS);
                connection.setReadTimeout(ACTIVATE_EVENT_READ_TIMEOUT_MILLIS);
            } else {
				connection.setConnectTimeout(CONNECTION_TIMEOUT_MILLIS);
            	connection.setReadTimeout(READ_TIMEOUT_MILLIS);
			}
			os = connection.getOutputStream();
			// OutputStreamWriter encodes the JSON text with the platform default charset.
			OutputStreamWriter osw = new OutputStreamWriter(os);
			osw.write(jsonString);
			osw.flush();
			osw.close();
			// getResponseCode completes the exchange; it throws for the network failures handled
			// below, while an HTTP error status simply returns its code.
			retcode = connection.getResponseCode();
        } catch (UnknownHostException ex) {
            LoggerFactory.obtainLogger(TAG).appendLog(activity, "HTTP failed, url: " + url.getPath() + ", error: " + ex.getMessage());
			throw new ServerAccessException(HttpURLConnection.HTTP_NOT_FOUND);
		} catch (ConnectException ex) {
			LoggerFactory.obtainLogger(TAG).appendLog(activity,"HTTP failed, url: " + url.getPath() + ", error: " + ex.getMessage());
			throw new IOException(ex.getMessage());
		} catch (SocketException ex) {
			LoggerFactory.obtainLogger(TAG).appendLog(activity,"HTTP failed, url: " + url.getPath() + ", error: " + ex.getMessage());
			throw new ServerAccessException(HttpURLConnection.HTTP_NOT_FOUND);
		} catch (SocketTimeoutException ex) {
			LoggerFactory.obtainLogger(TAG).appendLog(activity,	"HTTP failed, url: " + url.getPath() + ", error: " + ex.getMessage());
			throw new ServerAccessException(HttpURLConnection.HTTP_NOT_FOUND);
		} catch (Exception ex) {
			LoggerFactory.obtainLogger(TAG).appendLog(activity, "HTTP failed, url: " + url.getPath() + ", error: " + ex.getMessage());
			throw new IOException(ex.getMessage());
		} finally {
			// os is the stream osw already closed on success; closing it here matters only when
			// writing failed.
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					//do nothing
				}
			}
		}
		LoggerFactory.obtainLogger(TAG).appendLog(activity,"HTTP response, url: " + url.getPath() + ", statusCode: " + retcode);
		// Any status other than 200, including other 2xx codes such as 201 or 204, throws
		// ServerAccessException.
		if(retcode != HttpURLConnection.HTTP_OK) throw new ServerAccessException(retcode);

		// Only importDataBase passes a listener. Content-Length is reported in units of 1000 bytes
		// with integer division, e.g. 2,500,000 bytes gives 2500 and the message "Downloading..."
		// followed by "2500 Kb" on the next line.
		if(listener != null) {
			final String length = connection.getHeaderField("Content-Length");
			int fileSize = Integer.valueOf(length) / 1000;
			listener.onUpdateMaxSize(fileSize);
			listener.onUpdateMessage("Downloading...\n" + String.valueOf(fileSize) + " Kb");
		}
		return connection;
	}

	/**
	 * Reads the whole body as text with Scanner's default charset and drops the line breaks, e.g.
	 * a body of {, "data":1 and } on three lines becomes {"data":1}; the stream is left open.
	 */
	private static String streamToString(InputStream inputStream) {
		StringBuilder sb = new StringBuilder();
		Scanner scn = new Scanner(inputStream);
		while (scn.hasNextLine()) {
			sb.append(scn.nextLine());
		}
		return sb.toString();
	}
}
