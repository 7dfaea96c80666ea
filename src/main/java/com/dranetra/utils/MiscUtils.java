/*
 * Static helpers for a lead-scanning app, sharing process-wide device and event strings that the
 * setters fill and the lead log writer reads. Raw scan text flows through filterScanData, then
 * parseLeadIntoFields and getLeadID, and leadIDFromScanData falls back to a database-generated ID
 * when no usable field is found. LeadsFileCreate writes every stored lead to one CSV file, while
 * LeadLogAppend appends a single lead, with device and sync columns, to a log CSV. AlertModule
 * builds the error dialogs that both export paths show. The setters must run before LeadLogAppend,
 * or its device, token, nickname and file-name columns stay empty.
 */
package com.dranetra.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.dranetra.R;
import com.dranetra.db.AdditionalDataBaseHelper;
import com.dranetra.db.DataBaseManager;
import com.dranetra.entities.Field;
import com.dranetra.entities.Lead;
import com.dranetra.entities.Registration;
import com.dranetra.entities.Tag;
import com.dranetra.entities.TagType;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * @brief Just a list of misc functions that don't belong anywhere else.
 *
 */
@SuppressWarnings("WeakerAccess")
public class MiscUtils {

    /**
     * Process-wide values kept in static fields and set by the setters below; LeadLogAppendLL
     * reads these three, with event_name also forming the log file name, so until a setter runs
     * they hold empty strings.
     */
    private static String event_token = "";
    private static String device_id = "";
    private static String event_name = "";

    public static String GetDeviceID() {
        return device_id;
    }

    public static void SetDeviceID(String device_id) {
        MiscUtils.device_id = device_id;
    }

    public static String GetEventName() {
        return event_name;
    }

    public static void SetEventName(String event_name) {
        MiscUtils.event_name = event_name;
    }

    public static String GetEventToken() {
        return event_token;
    }

    public static void SetEventToken(String event_token) {
        MiscUtils.event_token = event_token;
    }

    /**
     * deviceNickname fills the nickname column of the lead log; consignmentExhibitor defaults to
     * false and limits that log's field columns to badge ID, first name and last name.
     */
    private static String deviceNickname = "";
    private static boolean consignmentExhibitor;

    public static void SetDeviceNickname(String deviceNickname) {
        MiscUtils.deviceNickname = deviceNickname;
    }

    public static void SetConsignmentExhibitor(boolean consignmentExhibitor) {
        MiscUtils.consignmentExhibitor = consignmentExhibitor;
    }

    /**
     * Looks up the installed package's versionName for this activity's own package name; if the
     * lookup fails, a long toast is shown and an empty string is returned instead of throwing.
     */
    public static String getAppVersion (Activity act)
    {
        String versionName = "";

        try {
            PackageInfo pinfo = act.getPackageManager().getPackageInfo(act.getPackageName(), 0);
            versionName = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(act, act.getString(R.string.toast_app_version_check_error), Toast.LENGTH_LONG).show();
        }

        return versionName;
    }

    public static String getAndroidVersion ()
    {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceModel ()
    {
        // Joins manufacturer and model with one space, and that joined string is written to the
        // Device Model column of the lead log.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
    
    // Lead parsing functions
    public static String decryptLeadData (byte[] ciphertext, String agendaID, char padChar, char decryptChar, int decryptPad)
    {
        // Hands all arguments straight to Tea.decrypt; the cast keeps only the low 8 bits of
        // decryptChar.
        return Tea.decrypt (ciphertext, agendaID, padChar, (byte)decryptChar, decryptPad);
    } // MiscUtils.decryptLeadData ()

    /**
     * Returns the first candidate character that occurs more than four times in data, or 0 when
     * none qualifies; callers treat 0 as having no delimiter.
     */
    public static char searchDelimiter (String data)
    {
        char validDelimiter = 0;
        char[] delimiters = {};

        for (int i = 0; i < delimiters.length; i++)
        {
            // Counting starts at the first hit, and each further indexOf step adds one, with the
            // final -1 step adding the last; so five occurrences give count 5, which passes the
            // test below, and four occurrences do not.
            int count = 0;
            if (data.indexOf (delimiters[i]) > -1)
            {
                int iPos = data.indexOf (delimiters[i]);

                while (iPos > -1)
                {
                    iPos = data.indexOf (delimiters[i], iPos + 1);
                    count++;
                }

                if (count > 4)
                {
                    validDelimiter = delimiters[i];
                    break;
                }
            }
        }

        return validDelimiter;
    } // MiscUtils.searchDelimiter ()

    /**
     * Decodes the bytes as Windows-1252 and re-encodes them as UTF-8, so bytes above 0x7F become
     * proper characters instead of being misread.
     */
    public static String convertWindows1252ToUTF8 (byte[] raw)
    {
        byte[] utf8;
        int i;

        Charset WINDOWS1252_DEFAULT = Charset.forName ("windows-1252");
        Charset UTF8_DEFAULT  = Charset.forName ("UTF-8");

        // The array behind the encoder's buffer can be longer than the encoded bytes, and its
        // unused tail is zero; the loop below cuts trailing zero bytes, which also drops any
        // trailing NUL characters from the input.
        utf8 = UTF8_DEFAULT.encode (WINDOWS1252_DEFAULT.decode (ByteBuffer.wrap (raw))).array ();
        i = utf8.length;
        for (int j = utf8.length - 1; j >= 0; j--)
        {
            if (utf8[j] == 0)
                i--;
            else
                break;
        }

        // The String(byte[], int, int) constructor decodes with the platform default charset,
        // which is UTF-8 on Android and matches the bytes built above.
        return new String (utf8, 0, i);
    } // MiscUtils.convertWindows1252ToUTF8 ()

    /**
     * Splits data on the given delimiter, or on one found by searchDelimiter when the delimiter is
     * 0.
     */
    public static String[] parseLeadIntoFields (String data, char delimiter)
    {
        char validDelimiter = delimiter;

        if (validDelimiter == 0)
            validDelimiter = MiscUtils.searchDelimiter (data);

        // The leading backslash makes split treat a punctuation delimiter such as '|' or '.' as a
        // literal character rather than a regex operator; for example "A|B|C" with '|' gives three
        // fields.
        return data.split ("\\" + validDelimiter);
    } // MiscUtils.parseLeadIntoFields ()

    /**
     * fieldID is 1-based; a value of 0 or less, or one past the number of fields, falls back to
     * the first field, so three fields with fieldID 5 return leadFields[0].
     */
    public static String getLeadID (String[] leadFields, int fieldID)
    {
        int fieldIndex = fieldID;

        if (fieldIndex <= 0)
            fieldIndex = 1;
        if (leadFields.length < fieldIndex)
            fieldIndex = 1;

        return leadFields[fieldIndex-1];
    } // MiscUtils.getLeadID ()

    /**
     * Keeps the text between the first front_trim character and the next rear_trim character after
     * it, then drops every character listed in remove_chars; a trim or remove value of 0 means it
     * is not used.
     */
    public static String filterScanData (String data, char front_trim, char rear_trim, char[] remove_chars)
    {
        int start = 0;
        int end = data.length ();

        if ((front_trim > 0) || (rear_trim > 0))
        {
            boolean front = false;
            boolean rear = false;
            // Until the front character is found only it is searched for, so the rear character
            // counts only when it comes after the front one; for "[AB]C" with '[' and ']', start
            // is 1 and end is 3, giving "AB".
            for (int i = 0; i < data.length (); i++)
            {
                // If front_trim is set but never occurs, the rear character is never looked for,
                // and the whole string is kept.
                if ((front_trim > 0) && !front)
                {
                    if (data.charAt (i) == front_trim)
                    {
                        start = i + 1;
                        front = true;
                    }
                }
                else if ((rear_trim > 0) && !rear)
                {
                    if (data.charAt(i) == rear_trim)
                    {
                        end = i;
                        rear = true;
                    } // if (data.charAt (i) == rear_trim)
                }
                else
                    break;
            } // for (int i = 0; i < data.length (); i++)
        } // if ((front_trim > 0) || (rear_trim > 0))

        StringBuilder build = new StringBuilder ();
        boolean match = false;
        // Each kept character is checked against every nonzero remove entry; for "A-B" with remove
        // {'-'} the result is "AB", and an empty remove array keeps all characters.
        for (int i = start; i < end; i++)
        {
            for (int j = 0; j < remove_chars.length; j++)
            {
                if ((remove_chars[j] > 0) && (data.charAt(i) == remove_chars[j]))
                {
                    match = true;
                    break;
                }
                // Resetting match after every non-matching entry means a character is dropped only
                // when the inner loop broke out on a real match.
                match = false;
            } // for (int j = 0; j < remove_chars.length; j++)

            if (!match)
            {
                build.append(data.charAt(i));
            } // if (!match)
        } // for (int i = start; i < end; i++)

        return build.toString ();
    } // MiscUtils.filterScanData ()

    /**
     * Filters first and splits second, so the trim and remove rules apply before delimiter
     * detection; a 0 delimiter is searched for in the filtered text.
     */
    public static String[] fieldsFromScanData (String data, char delimiter, char start, char end, char[] remove)
    {
        String filteredData = MiscUtils.filterScanData (data, start, end, remove);
        return MiscUtils.parseLeadIntoFields (filteredData, delimiter);
    } // MiscUtils.fieldsFromScanData ()

    /**
     * data is the raw scan, start, end and remove are passed to filterScanData, digits picks the
     * numeric or printable extraction rule, and dbMgr is used only to find a free generated ID.
     */
    public static String leadIDFromScanData (String data, char delimiter, int fieldID, char start, char end, char[] remove, boolean digits, DataBaseManager dbMgr)
    {
        /*
            If a delimiter is given or found and the field ID is within range, the lead ID field is split out of the filtered data.
            With a positive field ID the ID is then cut down to its first run of digits, or taken from its first printable character.
            If the field ID is 0 or negative, or no ID start is found, the first lead ID from 10000 up that is not in the database is returned.
         */

        if (delimiter == 0)
            delimiter = MiscUtils.searchDelimiter (data);
        // The delimiter is searched for in the raw, unfiltered data; if none is found, data stays
        // unfiltered and unsplit, yet a positive fieldID still runs the extraction below on the
        // whole scan.
        if ((delimiter > 0) && (fieldID > 0))
        {
            String filteredData = MiscUtils.filterScanData (data, start, end, remove);
            String[] parsedFields = MiscUtils.parseLeadIntoFields (filteredData, delimiter);
            // When the scan has fewer fields than fieldID, fieldID becomes 0, which leaves
            // data_start at -1 and forces a generated ID.
            if (fieldID <= parsedFields.length)
                data = MiscUtils.getLeadID (parsedFields, fieldID);
            else
                fieldID = 0;
        } // if ((delimiter > 0) && (fieldID > 0))

        // A data_end of 0 marks that no end was found, and it is replaced by the string length
        // before the substring is taken.
        int data_start = -1;
        int data_end = 0;

        // With digits set, the ID is the first run of 0 to 9; for example "ID 0042X" gives start 3
        // and end 7, returning "0042", leading zeros kept.
        if (fieldID > 0)
        {
            if (digits)
            {
                //numbers
                for (int i = 0; i < data.length (); i++)
                {
                    if ((data.charAt(i) >= '0') && (data.charAt(i) <= '9'))
                    {
                        data_start = i;
                        break;
                    }
                } // for (int i = 0; i < data.length (); i++)

                if (data_start >= 0)
                {
                    for (int i = data_start; i < data.length (); i++)
                    {
                        if ((data.charAt(i) < '0') || (data.charAt(i) > '9'))
                        {
                            data_end = i;
                            break;
                        }
                    } // for (int i = data_start; i < data.length (); i++)
                } // if (data_start >= 0)
            } // if (digits)
            else
            {
                //alpha
                for (int i = 0; i < data.length (); i++)
                {
                    // Characters from 33 to 126 count as printable here, so spaces, control
                    // characters and non-ASCII are skipped when looking for the start.
                    if ((data.charAt(i) > ' ') && (data.charAt(i) < 127))
                    {
                        data_start = i;
                        break;
                    }
                } // for (int i = 0; i < data.length (); i++)

                if (data_start >= 0)
                {
                    // With a delimiter known, the field already holds just the ID, so no end is
                    // searched and everything from the first printable character to the end is
                    // returned.
                    if (delimiter == 0)
                    {
                        for (int i = data_start; i < data.length(); i++)
                        {
                            // Without a delimiter, the ID stops at the first character that is not
                            // a letter, digit, dash or slash; "  AB-12 x" gives "AB-12".
                            if (((data.charAt(i) < '0') || (data.charAt(i) > '9')) && //NOT numeric
                                    ((data.charAt(i) < 'A') || (data.charAt(i) > 'Z')) && //NOT Upper case alpha
                                    ((data.charAt(i) < 'a') || (data.charAt(i) > 'z')) && //NOT Lower case alpha
                                    (data.charAt(i) != '-')                            && //NOT dash
                                    (data.charAt(i) != '/'))                              //NOT slash
                            {
                                data_end = i;
                                break;
                            }
                        } // for (int i = data_start; i < data.length (); i++)
                    } // if (delimiter == 0)
                } // if (data_start >= 0)
            } // else - if (digits)
        } // if (fieldID > 0)

        if (data_start == -1)
        {
            boolean findID = true;
            // Generated IDs start at 10000 and go up by one until dbMgr has no lead with that ID;
            // if 10000 and 10001 are taken, "10002" is returned.
            int count = 10000;
            String hostLeadID = "";

            while (findID)
            {
                hostLeadID = String.valueOf (count);

                // Each candidate costs one database lookup, and the loop ends only when a free ID
                // is found.
                Lead lead = dbMgr.getLeadById(hostLeadID);

                if (lead == null)
                {
                    findID = false;
                } // if (lead == null)
                else
                {
                    ++count;
                } // else - if (lead == null)
            } // while (findID)

            return hostLeadID;
        }

        // Reached when the digit run or the ID text runs to the end of the string without a stop
        // character.
        if (data_end == 0)
            data_end = data.length ();

        return data.substring (data_start, data_end);
    } // MiscUtils.leadIDFromScanData ()

    /**
     * Builds and shows a non-cancelable dialog; num_buttons of 2 or more adds a positive and a
     * negative button, and any smaller value adds only a positive one.
     */
    public static void AlertModule (Context ctx, String title, String message, int icon, int num_buttons, String btn1_name, String btn2_name, DialogInterface.OnClickListener btn1_listener, DialogInterface.OnClickListener btn2_listener)
    {
        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder (ctx);
        // As the dialog cannot be cancelled with the back key or an outside touch, it always needs
        // at least one button, and every branch below adds one.
        builder.setCancelable (false);

        // Null or empty title and message are left unset rather than shown blank.
        if ((title != null) && (title.length () > 0) && !title.equals (""))
            builder.setTitle (title);

        if ((message != null) && (message.length () > 0) && !message.equals (""))
            builder.setMessage (message);

        // Passing -1 as icon means no icon, and every call in this file passes -1.
        if (icon != -1)
            builder.setIcon (icon);

        if (num_buttons >= 2)
        {
            if ((btn1_name != null) && (btn1_name.length () > 0) && !btn1_name.equals (""))
            {
                if (btn1_listener != null)
                    builder.setPositiveButton (btn1_name, btn1_listener);
                else
                {
                    builder.setPositiveButton (btn1_name, new DialogInterface.OnClickListener ()
                    {
                        @Override
                        public void onClick (DialogInterface dialog, int which)
                        {
                            dialog.dismiss ();
                        } // onClick
                    });
                } // else
            } // if ((btn1_name != null) && (btn1_name.length () > 0) && !btn1_name.equals (""))
            else
            {
                // A null or empty first button name falls back to the R.string.button_ok label,
                // and a null listener falls back to one that only dismisses the dialog.
                if (btn1_listener != null)
                    builder.setPositiveButton (R.string.button_ok, btn1_listener);
                else
                {
                    builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        } // onClick
                    });
                } // else
            } // else
            if ((btn2_name != null) && (btn2_name.length() > 0) && !btn2_name.equals(""))
            {
                if (btn2_listener != null)
                    builder.setNegativeButton(btn2_name, btn2_listener);
                else
                {
                    builder.setNegativeButton (btn2_name, new DialogInterface.OnClickListener ()
                    {
                        @Override
                        public void onClick (DialogInterface dialog, int which)
                        {
                            dialog.dismiss ();
                        } // onClick
                    });
                } // else
            } // if ((btn2_name != null) && (btn2_name.length () > 0) && !btn2_name.equals (""))
            else
            {
                // A null or empty second button name falls back to the R.string.button_cancel
                // label, with the same dismiss-only listener when none is given.
                if (btn2_listener != null)
                    builder.setNegativeButton(R.string.button_cancel, btn2_listener);
                else
                {
                    builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        } // onClick
                    });
                } // else
            } // else
        } // if (num_buttons >= 2)
        else
        {
            // The single-button case follows the same name and listener fallbacks as the first
            // button above.
            if ((btn1_name != null) && (btn1_name.length () > 0) && !btn1_name.equals (""))
            {
                if (btn1_listener != null)
                    builder.setPositiveButton (btn1_name, btn1_listener);
                else
                {
                    builder.setPositiveButton (btn1_name, new DialogInterface.OnClickListener ()
                    {
                        @Override
                        public void onClick (DialogInterface dialog, int which)
                        {
                            dialog.dismiss ();
                        } // onClick
                    });
                } // else
            } // if ((btn1_name != null) && (btn1_name.length () > 0) && !btn1_name.equals (""))
            else
            {
                if (btn1_listener != null)
                    builder.setPositiveButton (R.string.button_ok, btn1_listener);
                else
                {
                    builder.setPositiveButton (R.string.button_ok, new DialogInterface.OnClickListener ()
                    {
                        @Override
                        public void onClick (DialogInterface dialog, int which)
                        {
                            dialog.dismiss ();
                        } // onClick
                    });
                } // else
            } // else
        } // else

        // show() creates and displays the dialog at once; the caller gets no handle to it, so it
        // closes only through a button.
        builder.show ();
    } // MiscUtils.AlertModule ()

    /**
     * Return the string with all the invalid characters removed.
     *
     * @return the string without the invalid chars
     */
    public static String ValidateFileName (String strName)
    {
        // Drops the ten characters < > / \ " * : ? | & and keeps everything else in order, so
        // "Leads_A/B:C.csv" becomes "Leads_ABC.csv" and the ".csv" suffix survives.
        String                  strOut    = "";
        char                    bChar     = 0;
        char[]                  strChars  = strName.toCharArray ();

        for (int i = 0; i < strChars.length; i++)
        {
            bChar = strChars[i];
            if (bChar == '<' || bChar == '>' || bChar == '/' || bChar == '\\' || bChar == '"' ||
                bChar == '*' || bChar == ':' || bChar == '?' || bChar == '|'  || bChar == '&')
                continue;
            strOut += strChars[i];
        }

        return strOut;
    }

    /**
     * Removes leading '0' characters, so "00120" becomes "120"; text with no leading zero, and
     * empty text, are returned as they are.
     */
    public static String trimLeadingZeros (String in_val)
    {
        int i = 0;
        int trimStart = -1;

        while (i < in_val.length ())
        {
            if (in_val.charAt (i) == '0')
            {
                i++;
            }
            else
                break;
        }

        // A value made only of zeros is returned unchanged
        if (i > 0 && i < in_val.length ())
            trimStart = i;

        // trimStart stays -1 unless at least one zero was skipped and some non-zero character
        // follows.
        if (trimStart > 0)
        {
            return in_val.substring (trimStart);
        }

        return in_val;
    } // MiscUtils.trimLeadingZeros ()

    
    /**
     * Seventeen fixed columns, indexed 0 to 16 below, come before the field columns in the lead
     * log; field i lands in column i + 17. LeadsFileCreate does not use these and puts its fields
     * after 7 fixed columns.
     */
    private static final int PRELIM_HEADERS_LENGTH = 17;

    private static final int INDEX_DEVICE_ID        = 0;
    private static final int INDEX_EVENT_TOKEN      = 1;
    private static final int INDEX_DEVICE_MODEL     = 2;
    private static final int INDEX_APP_VERSION      = 3;
    private static final int INDEX_ANDROID_VERSION  = 4;
    private static final int INDEX_PROFILE_NICKNAME = 5;
    private static final int INDEX_PROFILE_LASTNAME = 6;
    private static final int INDEX_DB_VERSION       = 7;
    private static final int INDEX_LAST_DB_SYNC     = 8;
    private static final int INDEX_LAST_LEAD_SYNC   = 9;
    private static final int INDEX_SCANNO           = 10;
    private static final int INDEX_DATE             = 11;
    private static final int INDEX_TIME             = 12;
    private static final int INDEX_QUALIFIERS       = 13;
    private static final int INDEX_NOTES            = 14;
    private static final int INDEX_SURVEY           = 15;
    private static final int INDEX_SCAN_CODE        = 16;

    /**
     * Returns the 1-based position of the survey with this id in dbMgr.getSurveys(false), so a
     * match at index 2 gives 3; when no survey matches, 1 is returned.
     */
    private static int findQuestionNumber (DataBaseManager dbMgr, long id)
    {
        int questionCount = 1;

        // The survey list is reloaded from the database on every call, and each call is made once
        // per survey that has a selection.
        List<Tag> surveyList = dbMgr.getSurveys (false);
        for (int i = 0; i < surveyList.size (); i++)
        {
            Tag survey = surveyList.get (i);
            if (survey.getId () == id)
            {
                questionCount += i;
                break;
            }
        }

        return questionCount;
    }

    /**
     * Writes every stored lead to Leads_<event>.csv in the app log directory, overwriting any
     * earlier file, and returns true on success; with no leads, or on an IOException, it shows an
     * error dialog and returns false.
     */
    public static boolean LeadsFileCreate (Activity activity, String event_name, DataBaseManager dbMgr, Registration registration, String timeZoneId)
    {
        List<Integer> valuesRowIndexes = new ArrayList<> ();
        List<Tag> qualifiers = new ArrayList<> ();
        List<Tag> surveys = new ArrayList<> ();
        List<Field> fields = new ArrayList<> ();
        List<Lead> allLeads = dbMgr.getAllLeads ();
        // Invalid characters are stripped from the event name through ValidateFileName, so the
        // name can be used as a file name.
        String     logFileName = "Leads_" + String.format ("%s.csv", event_name);
        logFileName = ValidateFileName (logFileName);

        if (allLeads.size () > 0)
        {
            File extFile = new File (IOUtils.getAppLogDirectory (activity), logFileName);
            String  strFileName = extFile.getPath ();
            try
            {
                // The field columns come from the first lead only, and every later lead is read
                // through the same column names.
                fields = allLeads.get (0).getExtendedViewFields ();
                CSVWriter writer = new CSVWriter (new FileWriter (strFileName));
                // One array is reused for the header and every row; the first 7 slots are fixed
                // columns and slot i + 7 holds field i.
                String[] line = new String[fields.size () + 7];

                line[0] = "Scan No";
                line[1] = "Date";
                line[2] = "Time";
                line[3] = "Qualifiers";
                line[4] = "Notes";
                line[5] = "Survey";
                line[6] = "Scan Code";

                for (int i = 0; i < fields.size (); i++)
                {
                    // For consignment exhibitors, as reported by registration, only badge ID,
                    // first name and last name columns are filled; the other field slots stay null
                    // in the header and in every row.
                    if (registration.isConsignmentExhibitor ())
                    {
                        if (fields.get (i).isBadgeIdField () || fields.get(i).isFirstNameField () || fields.get(i).isLastNameField ())
                            line[i + 7] = fields.get(i).getColumnName ();
                    }
                    else
                        line[i + 7] = fields.get(i).getColumnName ();
                } // for (int i = 0; i < fields.size (); i++)
                // The header row must be written before the loop, because the same array is then
                // overwritten for each lead.
                writer.writeNext (line);

                for (int leadCount = 0; leadCount < allLeads.size (); leadCount++)
                {
                    Lead lead = allLeads.get (leadCount);

                    qualifiers = lead.getQualifiers ();
                    surveys = lead.getSurveys ();

                    line[0] = String.valueOf (lead.getId ());
                    // The date is formatted in the given timeZoneId, while LeadLogAppendLL formats
                    // its dates without one.
                    line[1] = DateUtils.format(lead.getScanTimeStamp(), "MM/dd/yyyy", timeZoneId);
                    line[2] = DateUtils.format(lead.getScanTimeStamp(), "", timeZoneId);

                    String strQuals = "";
                    // The names of checked qualifiers are joined with '+', for example
                    // "Hot+Budget", and the result is empty when none is checked.
                    for (int i = 0; i < qualifiers.size (); i++)
                    {
                        if (lead.isQualifierChecked (qualifiers.get (i).getId()) == true)
                        {
                            if (strQuals != "")
                                strQuals += "+";
                            strQuals += qualifiers.get (i).getName ();
                        }
                    }

                    line[3] = strQuals;

                    line[4] = lead.getNote ();

                    // Each survey with selections adds "<number>." and its first selected value,
                    // and later values of the same survey follow after ';'; surveys after the
                    // first are preceded by '|', so the result can look like "1.A;B|3.hi".
                    line[5] = "";
                    for (int i = 0; i < surveys.size (); i++)
                    {
                        Tag survey = surveys.get (i);
                        List < com.dranetra.entities.TagValue > surveyValues = survey.getValues ();
                        boolean first = true;
                        for (int j = 0; j < surveyValues.size (); j++)
                        {
                            com.dranetra.entities.TagValue tagValue = surveyValues.get (j);
                            if (tagValue.isSelected ())
                            {
                                if (tagValue.getValueType () == TagType.CHECK_BOX)
                                {
                                    if (first == true)
                                    {
                                        if (i > 0)
                                        {
                                            line[5] += "|";
                                            // Here the number is the survey's position in the full
                                            // database list, from findQuestionNumber, not its
                                            // position in this lead's list.
                                            line[5] += findQuestionNumber (dbMgr, survey.getId ()) + ".";
                                        } // if (i > 0)
                                        else
                                            line[5] += findQuestionNumber (dbMgr, survey.getId ()) + ".";
                                        line[5] += tagValue.getValue ();
                                    } // if (first == true)
                                    else
                                    {
                                        line[5] += ";";
                                        line[5] += tagValue.getValue ();
                                    } // else
                                    first = false;
                                } // if (tagValue.getValueType () == TagType.CHECK_BOX)
                                else if (tagValue.getValueType () == TagType.OPEN_COMMENT)
                                {
                                    if (first == true)
                                    {
                                        if (i > 0)
                                        {
                                            line[5] += "|";
                                            line[5] += findQuestionNumber (dbMgr, survey.getId ()) + ".";
                                        } // if (i > 0)
                                        else
                                            line[5] += findQuestionNumber (dbMgr, survey.getId ()) + ".";
                                        line[5] += tagValue.getComment ();
                                    } // if (first == true)
                                    else
                                    {
                                        line[5] += ";";
                                        line[5] += tagValue.getValue ();
                                    } // else
                                    first = false;
                                } // else if (tagValue.getValueType () == TagType.OPEN_COMMENT)
                            } // if (tagValue.isSelected ())
                        } // for (int j = 0; j < surveyValues.size (); j++)
                    } // for (int i = 0; i < surveys.size (); i++)

                    line[6] = lead.getScanCode ();

                    for ( int j = 0; j < fields.size (); j++ )
                        if (registration.isConsignmentExhibitor ())
                        {
                            if (fields.get (j).isBadgeIdField () || fields.get(j).isFirstNameField () || fields.get(j).isLastNameField ())
                                line[j + 7] = lead.getField (fields.get (j).getColumnName ());
                        }
                        else
                            line[j+7] = lead.getField(fields.get (j).getColumnName ());

                    writer.writeNext (line);
                }
                // Closing flushes the buffered rows to the file, and true is returned only after
                // that.
                writer.close ();
                return true;
            }
            catch (IOException ioe)
            {
                // An IOException from opening or writing the file ends up here, and the method
                // then falls through to return false.
                AlertModule (activity, activity.getString (R.string.alert_title_email_leads_error),
                             activity.getString (R.string.alert_msg_email_leads_creating_file_error),
                             -1, 1, activity.getString (R.string.button_ok), "", null, null);
            }
        }
        else
        {
            AlertModule (activity, activity.getString (R.string.alert_title_email_leads_error),
                         activity.getString (R.string.alert_msg_email_leads_none_error),
                         -1, 1, activity.getString (R.string.button_ok), "", null, null);
        }

        return false;
    }

    public static void EmailDebugLog (Activity activity)
    {
        // Offline devices get an alert instead of a share intent.
        if (NetworkHelper.isNetworkReachable (activity))
        {
            Intent email = new Intent (Intent.ACTION_SEND);
            email.setType ("text/csv");
            email.putExtra (Intent.EXTRA_SUBJECT, "Device Debug Log");
            // FileProvider.getUriForFile needs this authority to match a provider declared by the
            // app and the file to sit under one of its paths, or it throws
            // IllegalArgumentException.
            email.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile (activity, "com.dranetra.provider", new File (IOUtils.getAppLogDirectory (activity), "Log.txt")));
            activity.startActivity (email);
        }
        else
        {
            AlertModule (activity, activity.getString (R.string.alert_title_email_offline_error),
                    activity.getString (R.string.alert_msg_email_offline_error),
                    -1, 1, activity.getString (R.string.button_ok), "", null, null);
        }
    }

    public static void LeadLogAppend (Lead lead, Activity activity, AdditionalDataBaseHelper dbAdditionalHelper) throws IOException
    {
        // The internal log is written first; if it throws, the exception propagates and the
        // external copy is not attempted.
        LeadLogAppendLL (false, lead, activity, dbAdditionalHelper);
        LeadLogAppendLL (true, lead, activity, dbAdditionalHelper);
    }

    /**
     * Appends one row for lead to Leads_Log_<event>.csv, either in internal app storage or, when
     * useExternal is true, in the app's external log directory, writing a header row first when
     * the file is new.
     */
    public static void LeadLogAppendLL (boolean useExternal, Lead lead, Activity activity, AdditionalDataBaseHelper dbAdditionalHelper) throws IOException
    {
        List<Tag> qualifiers = new ArrayList<> ();
        List<Tag> surveys = new ArrayList<> ();
        List<Field> fields = new ArrayList<> ();
        String     logFileName = "Leads_Log_" + String.format ("%s.csv", event_name);
        logFileName = ValidateFileName (logFileName);
        String  strFileName = "";

        // For the external copy, the method returns without writing when the external storage file
        // cannot be obtained or external storage is unavailable.
        if (useExternal)
        {
            File extFile = IOUtils.getExtStorageFile (activity);
            if (extFile == null)
                return;
            if (!IOUtils.isExternalStorageAvailable ())
                return;
            strFileName = new File (IOUtils.getAppExtLogDirectory (activity), logFileName).getPath ();
        } // if (useExternal)
        else
            strFileName = new File (IOUtils.getAppLogDirectory (activity), logFileName).getPath ();

        fields = lead.getExtendedViewFields ();
        qualifiers = lead.getQualifiers ();
        surveys = lead.getSurveys ();
        
        try
        {
            // The file's existence must be checked before the FileWriter opens it, because opening
            // in append mode creates the file, and the header would then never be written.
            boolean fileExists = new File (strFileName).exists ();
            CSVWriter writer = new CSVWriter (new FileWriter (strFileName, true));
            // Column layout: the 17 device, sync and lead columns given by the INDEX_ constants,
            // then one column per extended view field.
            String[] line = new String[fields.size () + PRELIM_HEADERS_LENGTH];

            if (!fileExists)
            {
                line[INDEX_DEVICE_ID] = "Device ID";
                line[INDEX_EVENT_TOKEN] = "Event Token";
                line[INDEX_DEVICE_MODEL] = "Device Model";
                line[INDEX_APP_VERSION] = "App Version";
                line[INDEX_ANDROID_VERSION] = "Android Version";
                line[INDEX_PROFILE_NICKNAME] = "Device Nickname";
                // The column headed "Spare" sits at INDEX_PROFILE_LASTNAME and is always written
                // empty.
                line[INDEX_PROFILE_LASTNAME] = "Spare";
                line[INDEX_DB_VERSION] = "DB Version";
                line[INDEX_LAST_DB_SYNC] = "Last DB Sync";
                line[INDEX_LAST_LEAD_SYNC] = "Last Lead Sync";
                line[INDEX_SCANNO] = "Scan No";
                line[INDEX_DATE] = "Date";
                line[INDEX_TIME] = "Time";
                line[INDEX_QUALIFIERS] = "Qualifiers";
                line[INDEX_NOTES] = "Notes";
                line[INDEX_SURVEY] = "Survey";
                line[INDEX_SCAN_CODE] = "Scan Code";

                for (int i = 0; i < fields.size (); i++)
                {
                    // Here the static consignmentExhibitor flag decides the column filter, whereas
                    // LeadsFileCreate asks the Registration object.
                    if (consignmentExhibitor)
                    {
                        if (fields.get (i).isBadgeIdField () || fields.get(i).isFirstNameField () || fields.get(i).isLastNameField ())
                            line[i + PRELIM_HEADERS_LENGTH] = fields.get (i).getColumnName ();
                    }
                    else
                        line[i + PRELIM_HEADERS_LENGTH] = fields.get (i).getColumnName ();
                } // for (int i = 0; i < fields.size (); i++)
                writer.writeNext (line);
            } // if (!fileExists)

            // These values come from the static fields, so they are only as current as the last
            // setter call.
            line[INDEX_DEVICE_ID] = device_id;
            line[INDEX_EVENT_TOKEN] = event_token;
            line[INDEX_DEVICE_MODEL] = getDeviceModel ();
            // getAppVersion shows a toast and returns an empty string on failure, so the row is
            // still written.
            line[INDEX_APP_VERSION] = getAppVersion (activity);
            line[INDEX_ANDROID_VERSION] = getAndroidVersion ();
            line[INDEX_PROFILE_NICKNAME] = deviceNickname;
            line[INDEX_PROFILE_LASTNAME] = "";

            // A DB version of 0 or less is written as an empty cell.
            int dbVersion = dbAdditionalHelper.getEventDBVersion (event_token);
            if (dbVersion > 0)
            {
                line[INDEX_DB_VERSION] = String.valueOf (dbVersion);
            } // if (dbVersion > 0)
            else
                line[INDEX_DB_VERSION] = "";

            // A null download time and a synced time of 0 or less both leave their sync columns
            // empty.
            Date downloadDate = dbAdditionalHelper.getEventDownloadTime (event_token);
            if (downloadDate != null)
            {
                line[INDEX_LAST_DB_SYNC] = DateUtils.format(downloadDate, "MM/dd/yyyy hh:mm:ss a");
            } // if (downloadDate != null)
            else
                line[INDEX_LAST_DB_SYNC] = "";

            long syncedTime = dbAdditionalHelper.getSyncedTime(event_token);
            if (syncedTime > 0)
            {
                line[INDEX_LAST_LEAD_SYNC] = DateUtils.format(syncedTime, "MM/dd/yyyy hh:mm:ss a");
            } // if (syncedTime > 0)
            else
                line[INDEX_LAST_LEAD_SYNC] = "";

            // A lead id of -1 means the lead has no stored id yet, so its count is written as the
            // scan number instead.
            if (lead.getId () == -1)
                line[INDEX_SCANNO] = String.valueOf (lead.getCount ());
            else
                line[INDEX_SCANNO] = String.valueOf (lead.getId ());
            line[INDEX_DATE] = DateUtils.format(lead.getScanTimeStamp(), "MM/dd/yyyy");
            line[INDEX_TIME] = DateUtils.format(lead.getScanTimeStamp(), "");

            String strQuals = "";
            for (int i = 0; i < qualifiers.size (); i++)
            {
                if (lead.isQualifierChecked (qualifiers.get (i).getId()) == true)
                {
                    if (strQuals != "")
                        strQuals += "+";
                    strQuals += qualifiers.get (i).getName ();
                }
            }

            line[INDEX_QUALIFIERS] = strQuals;

            line[INDEX_NOTES] = lead.getNote ();

            line[INDEX_SURVEY] = "";
            // The survey text is built as in LeadsFileCreate, except that the question number is i
            // + 1, the survey's position within this lead's own list.
            for (int i = 0; i < surveys.size (); i++)
            {
                Tag survey = surveys.get (i);
                List < com.dranetra.entities.TagValue > surveyValues = survey.getValues ();
                boolean first = true;
                for (int j = 0; j < surveyValues.size (); j++)
                {
                    com.dranetra.entities.TagValue tagValue = surveyValues.get (j);
                    if (tagValue.isSelected ())
                    {
                        if (tagValue.getValueType () == TagType.CHECK_BOX)
                        {
                            if (first == true)
                            {
                                if (i > 0)
                                    line[INDEX_SURVEY] += "|";
                                line[INDEX_SURVEY] += String.valueOf (i+1) + ".";
                                line[INDEX_SURVEY] += tagValue.getValue ();
                            } // if (first == true)
                            else
                            {
                                line[INDEX_SURVEY] += ";";
                                line[INDEX_SURVEY] += tagValue.getValue ();
                            } // else
                            first = false;
                        } // if (tagValue.getValueType () == TagType.CHECK_BOX)
                        else if (tagValue.getValueType () == TagType.OPEN_COMMENT)
                        {
                            if (first == true)
                            {
                                if (i > 0)
                                    line[INDEX_SURVEY] += "|";
                                line[INDEX_SURVEY] += String.valueOf (i+1) + ".";
                                line[INDEX_SURVEY] += tagValue.getComment ();
                            } // if (first == true)
                            else
                            {
                                line[INDEX_SURVEY] += ";";
                                line[INDEX_SURVEY] += tagValue.getValue ();
                            } // else
                            first = false;
                        } // else if (tagValue.getValueType () == TagType.OPEN_COMMENT)
                    } // if (tagValue.isSelected ())
                } // for (int j = 0; j < surveyValues.size (); j++)
            } // for (int i = 0; i < surveys.size (); i++)

            line[INDEX_SCAN_CODE] = lead.getScanCode ();

            // Field values are looked up by column name; in consignment mode only the three
            // identity columns are set, and the other slots stay null.
            for ( int j = 0; j < fields.size (); j++ )
                if (consignmentExhibitor)
                {
                    if (fields.get (j).isBadgeIdField () || fields.get(j).isFirstNameField () || fields.get(j).isLastNameField ())
                        line[j + PRELIM_HEADERS_LENGTH] = lead.getField (fields.get (j).getColumnName ());
                }
                else
                    line[j + PRELIM_HEADERS_LENGTH] = lead.getField (fields.get (j).getColumnName ());

            // Opening the writer in append mode adds this row after any existing rows, so calling
            // this twice for one lead writes two rows.
            writer.writeNext (line);
            writer.close ();
        }
        catch (IOException ioe)
        {
            // Only the message of the original exception is kept in the IOException that is thrown
            // to the caller.
            throw new IOException(ioe.getMessage());
        }
    }
}
