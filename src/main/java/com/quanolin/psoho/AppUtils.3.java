package com.quanolin.psoho;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Base64;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

public class AppUtils {

    /**
     * These fields are public and mutable, so they hold process-wide state that any class may
     * change.
     */
    public static float scale = (float) 1;
    public static float linewidth = 2.25F;
    public static int backgroundColor = Color.rgb(240, 240, 255);
    public static int errorCount = 0;
    public static boolean statusFlag = false;

    public static boolean debugEnabled = false;
    public static boolean debugMode = false;
    public static boolean isDebugMode = false;
    public static boolean modeFlag = false;

    public static final int colorOrange = Color.rgb(255, 90, 0);
    public static final int colorLightBlue = Color.rgb(217, 217, 255);
    public static final int colorPeriwinkle = Color.rgb(175, 175, 255);
    public static final int colorGrey = Color.rgb(132, 131, 129);
    public static final int colorLightGreen = Color.rgb(195, 253, 184);
    public static final int colorPink = Color.rgb(255, 153, 153);
    public static final int darkRedColor = Color.rgb(102, 0, 0);

    /**
     * Joins either the positions or the display names of fields whose "inlist" value is "1", comma
     * separated.
     */
    public static String getInListValues(Context context, QueryRecord queryRecord, boolean usenumbers, String whoami) {

        String returnvals = "null";
        int i;

        try {

            returnvals = "";
            i = 0;
            if (queryRecord.syncTask.fieldMap != null) {
                Iterator iterator = queryRecord.syncTask.fieldMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    String fieldname = entry.getKey().toString();
                    FieldValues fieldvalues = (FieldValues) entry.getValue();
                    if (fieldvalues.values.get("inlist") != null && fieldvalues.values.get("inlist").toString().equals("1")) {
                        if (usenumbers) {
                            if (returnvals.length() == 0)
                                returnvals = String.valueOf(i);
                            else
                                returnvals = returnvals + "," + String.valueOf(i);
                        } else {
                            if (returnvals.length() == 0)
                                returnvals = (String) fieldvalues.values.get("displayname");
                            else
                                returnvals = returnvals + "," + (String) fieldvalues.values.get("displayname");
                        }
                    }
                    // The counter advances for every field, not just listed ones, so numbers are
                    // positions in map iteration order; with fields A (inlist 0), B (1) and C (1)
                    // the result is "1,2".
                    i += 1;
                }

                // No listed field gives "0"; the string "null" is kept for a missing map or an
                // exception.
                if (returnvals.length() == 0)
                    returnvals = "0";
            } else {
                returnvals = "null";
            }
        } catch (Exception ex) {
            logMessage(3, "EXCEPTION.XGetInListPatFieldListFriendly (whoami: " + whoami + "): " + ex.toString(), context);
            ex.printStackTrace();
            returnvals = "null";
        }

        return returnvals;

    }

    /**
     * Returns active usernames in name order, comma separated, optionally without the current user
     * and limited to users with active access to the site in clinicName. Returns "" for no rows or
     * any exception.
     */
    public static String getUserList(Context context, QueryRecord queryRecord, boolean excurjst, boolean limitbysite) {

        logMessage(3, "STARTING: XGetUserList", context);

        try {

            String returnvals;
            int i;
            String curval;
            String strsql;
            DatabaseHelper databaseHelper;
            Cursor c;

            // quotes in the values are doubled so they stay inside the SQL string literals
            if (excurjst)
                strsql = "select username from tbluser where active=1 and [EXCUR] and [LIMSITE] order by username".replace("[EXCUR]", "username<>'" + String.valueOf(queryRecord.username).replace("'", "''") + "'");
            else
                strsql = "select username from tbluser where active=1 and [EXCUR] and [LIMSITE] order by username".replace("[EXCUR]", "1=1");
            // The template carries both placeholders, so each branch must replace both before the
            // query runs.
            if (limitbysite)
                strsql = strsql.replace("[LIMSITE]", "userid in (select userid from tbluseraccess where active=1 and siteid='" + String.valueOf(queryRecord.clinicName).replace("'", "''") + "')");
            else
                strsql = strsql.replace("[LIMSITE]", "1=1");

            returnvals = "";
            i = 0;

            databaseHelper = new DatabaseHelper(context);
            databaseHelper.open(context);
            c = databaseHelper.query(strsql);
            if (c.moveToFirst()) {
                do {
                    curval = c.getString(0);

                    if (i == 0) {
                        returnvals = curval;
                    } else {
                        returnvals = returnvals + "," + curval;
                    }

                    i++;
                } while (c.moveToNext());
            }
            c.close();

            databaseHelper.close();

            return returnvals;

        } catch (Exception ex) {
            logMessage(3, "EXCEPTION.XGetUserList: " + ex.toString(), context);
            ex.printStackTrace();
        }

        return "";

    }

    public static String getSubjectLabel(Context context, FormData formData) {

        try {

            String returnvals = "Subject";

            // A key present with a null value returns null, not "Subject".
            if (formData.settings.containsKey("subjectlabelmask")) {
                returnvals = (String) formData.settings.get("subjectlabelmask");
            }

            return returnvals;

        } catch (Exception ex) {
            logMessage(3, "EXCEPTION151: " + ex.toString(), context);
            ex.printStackTrace();
        }

        return "Subject";

    }

    public static String getDefaultSubjectLabel(Context context, FormData formData, QueryRecord queryRecord) {

        return "Subject";

    }

    public static String getRepeatCount(Context context, FormData formData, String studyvisitid) {

        String returnvals = "";
        Iterator iterator;
        RecordData curcrecord;

        try {

            iterator = formData.visits.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry pair = (Map.Entry)iterator.next();
                curcrecord = (RecordData)pair.getValue();
                // A visit without a studyvisitid throws here, which returns null; no match returns
                // "".
                if (((String) curcrecord.values.get("studyvisitid")).equals(studyvisitid))
                    return (String) curcrecord.values.get("repeatcount");
            }

        } catch (Exception ex) {
            logMessage(3, "EXCEPTION: " + ex.toString(), context);
            ex.printStackTrace();
            return null;
        }

        return returnvals;

    }

    public static String convertDashDateToSlash(Context context, String datetimestr_original) {

        String returnvals = datetimestr_original;

        try {

            String yearstr;
            String monthstr;
            String daystr;

            // Accepts yyyy-MM-dd, yyyy-MM-dd HH:mm:ss and yyyy-MM-dd HH:mm:ss.SSS (10, 19 and 23
            // characters) and returns MM/dd/yyyy, dropping the time. Other input comes back
            // unchanged; null gives "".
            if ((returnvals.length() == 23 || returnvals.length() == 10 || returnvals.length() == 19) && (returnvals.contains("-"))) {
                yearstr = returnvals.substring(0, 4);
                monthstr = returnvals.substring(5, 7);
                daystr = returnvals.substring(8, 10);
                if (isNumeric(yearstr) && isNumeric(monthstr) && isNumeric(daystr))
                    returnvals = monthstr + "/" + daystr + "/" + yearstr;
            }

        } catch (Exception ex) {
            logMessage(3, "EXCEPTION.datedashtoslash: " + ex.toString(), context);
            ex.printStackTrace();
            return "";
        }

        return returnvals;

    }

    /**
     * Fills each -|-name-|- placeholder from a $ne. lookup, a subject answer or a label lookup.
     * Returns null on any exception.
     */
    public static String replaceFieldPlaceholders(Context context, String editfieldvalue, QueryRecord p, boolean deanonymize, FieldIndex fieldIndex, ReplacementSet replacementSet) {

        String[] fields;
        int i;
        String newfieldvalue;

        try {

            String fieldvalue;
            String tempfieldvalue;
            String replacingfield;
            long b0;
            long b1;

            b0 = SystemClock.uptimeMillis();

            fieldvalue = editfieldvalue;

            // A short value that is itself a $ne reference, with or without a leading marker, is
            // looked up whole and skips the splitting below.
            if (fieldvalue.length() < 40 && (fieldvalue.toLowerCase().startsWith("$ne") || fieldvalue.toLowerCase().startsWith("-|-$ne"))) {
                newfieldvalue = lookupFieldValue(context, p, fieldvalue.toLowerCase().replace("-|-", ""));
                return newfieldvalue;
            }

            // placeholders are wrapped in -|- markers, so every odd piece is a field name
            fields = fieldvalue.split("-\\|-");

            newfieldvalue = fieldvalue;

            // For example "Age: -|-age-|- yrs" splits into "Age: ", "age" and " yrs", and only
            // index 1 is looked up.
            for (i = 0; i < fields.length; i++) {
                if (i % 2 == 1) {
                    if (fields[i].toLowerCase().startsWith("$ne.")) {
                        tempfieldvalue = lookupFieldValue(context, p, fields[i].toLowerCase());
                    } else {
                        tempfieldvalue = getSubjectAnswer(context, p, fields[i], true);
                        if (tempfieldvalue.length() == 0 && fieldIndex != null && replacementSet != null) {
                            if (isLabel(context, fieldIndex, replacementSet, fields[i])) {
                                LookupResult lookupResult = findLabelCc(context, fieldIndex, replacementSet, fields[i]);
                                if (lookupResult != null)
                                    tempfieldvalue = makeSafeText(context, (String) lookupResult.values.get("text"), false);
                            }
                        }
                    }

                    // Substituted values are turned into slash dates and never carry single or
                    // double quotes.
                    tempfieldvalue = convertDashDateToSlash(context, tempfieldvalue);
                    tempfieldvalue = tempfieldvalue.replace("'", "");
                    tempfieldvalue = tempfieldvalue.replace("\"", "");

                    replacingfield = fields[i];
                    // Every occurrence is replaced at once, so a placeholder that appears twice is
                    // filled on its first odd piece and later identical pieces find nothing left
                    // to replace.
                    newfieldvalue = replaceAllOccurrences(newfieldvalue, "-|-" + replacingfield + "-|-", tempfieldvalue);
                }
            }

            // Calls slower than 50 ms are logged with their duration.
            b1 = SystemClock.uptimeMillis();
            if ((b1 - b0) > 50)
                logMessage(3, "XDoFieldReplacements took time: " + String.valueOf(b1 - b0), context);

            // The full substituted text is logged only when deanonymize is set.
            if (deanonymize) {
                logMessage(3, "XDoFieldReplacements returning: " + newfieldvalue, context);
            }

        } catch (Exception ex) {
            logMessage(3, "EXCEPTION: " + ex.toString(), context);
            ex.printStackTrace();
            return null;
        }

        return newfieldvalue;

    }

    public static String convertSlashDateToDash(Context context, String rstr, String pstr) {

        String returnvals = rstr;

        try {

            StringTokenizer st;
            String m;
            String d;
            String y;

            // Only three numeric slash-separated parts with a four-digit last part are reordered
            // to year-month-day; tokens after the third are ignored. Other input comes back
            // unchanged; null gives "".
            if (rstr.contains("/")) {
                st = new StringTokenizer(rstr, "/");
                if (st.hasMoreTokens()) {
                    m = st.nextToken();
                    if (st.hasMoreTokens()) {
                        d = st.nextToken();
                        if (st.hasMoreTokens()) {
                            y = st.nextToken();
                            if (isNumeric(m) && isNumeric(d) && isNumeric(y) && y.length() == 4)
                                returnvals = y + "-" + PadZerosToTwoPlaces(m) + "-" + PadZerosToTwoPlaces(d);
                        }
                    }
                }
            }

        } catch (Exception ex) {
            logMessage(3, "EXCEPTION.datedashtoslash: " + ex.toString(), context);
            ex.printStackTrace();
            return "";
        }

        return returnvals;

    }

    public static String applyTransformRounds(Context context, String originalvalue, String transform, int transformnote) {

        String returnvals = null;

        try {

            int totcharscount;
            int i;

            // The first round runs on the input with a generated id appended; each later round
            // takes the previous output, giving 1347 calls in all. Returns null on any exception.
            returnvals = resolveFieldValue(context, originalvalue + generateRandomId(context), transform, transformnote);

            // the transform is applied again for a fixed number of rounds
            totcharscount = 1346;

            for (i = 1; i <= totcharscount; i++) {
                returnvals = resolveFieldValue(context, returnvals, transform, transformnote);
            }

        } catch (Exception ex) {
            logMessage(3, "EXCEPTION: " + ex.toString(), context);
            ex.printStackTrace();
            return null;
        }

        return returnvals;

    }

    public static String formatDateDisplay(Context context, String datestr, boolean ukdatefmt) {

        String returnvals = "";

        try {

            if (datestr == null)
                datestr = "";

            // A value with a time part still splits into three pieces, and the time is dropped.
            if (datestr.split("-").length == 3 && (datestr.startsWith("19") || datestr.startsWith("20"))) {
                // Fixed offsets assume a two-digit month and day; a shorter value throws and
                // returns "n/a". Null is treated as empty and returns "".
                returnvals = datestr.substring(5, 7) + "/" + datestr.substring(8, 10) + "/" + datestr.substring(0, 4);
                if (ukdatefmt)
                    returnvals = datestr.substring(8, 10) + "/" + datestr.substring(5, 7) + "/" + datestr.substring(0, 4);
            } else {
                returnvals = datestr;
            }

            return returnvals;

        } catch (Exception ex) {
            logMessage(3, "EXCEPTION98: " + ex.toString() + ", textstr: " + datestr, context);
            ex.printStackTrace();
        }

        return "n/a";

    }

    public static String formatDateMonthName(Context context, String origdatestr, boolean inctime, boolean newlinefordatetime) {

        String returnvals = "";

        try {

            String yearstr;
            String monthstr;
            String daystr;
            String hourstr;
            String minutesstr;

            if (origdatestr.length() != 23 && origdatestr.length() != 10 && origdatestr.length() != 19) {
                returnvals = origdatestr;
            } else {
                // Lengths 10, 19 and 23 become dd-Mon-yy with a two-digit year. A month code
                // outside 01 to 12 puts the whole original string where the month name would go.
                yearstr = origdatestr.substring(2, 4);
                monthstr = origdatestr.substring(5, 7);
                daystr = origdatestr.substring(8, 10);
                if (monthstr.length() == 1)
                    monthstr = "0" + monthstr;
                if (monthstr.equals("01"))
                    monthstr = "Jan-";
                else if (monthstr.equals("02"))
                    monthstr = "Feb-";
                else if (monthstr.equals("03"))
                    monthstr = "Mar-";
                else if (monthstr.equals("04"))
                    monthstr = "Apr-";
                else if (monthstr.equals("05"))
                    monthstr = "May-";
                else if (monthstr.equals("06"))
                    monthstr = "Jun-";
                else if (monthstr.equals("07"))
                    monthstr = "Jul-";
                else if (monthstr.equals("08"))
                    monthstr = "Aug-";
                else if (monthstr.equals("09"))
                    monthstr = "Sep-";
                else if (monthstr.equals("10"))
                    monthstr = "Oct-";
                else if (monthstr.equals("11"))
                    monthstr = "Nov-";
                else if (monthstr.equals("12"))
                    monthstr = "Dec-";
                else
                    monthstr = origdatestr;

                returnvals = daystr + "-" + monthstr;
                returnvals += yearstr;
            }

            if (!inctime)
                return returnvals;

            try {
                // A 10-character date has no time, so these substrings throw and the inner catch
                // returns the date alone. Null input gives "nulldate".
                hourstr = origdatestr.substring(11, 13);
                minutesstr = origdatestr.substring(14, 16);
                if (newlinefordatetime)
                    returnvals += "<br>" + hourstr + ":" + minutesstr;
                else
                    returnvals += " " + hourstr + ":" + minutesstr;
            } catch (Exception ex) {
                return returnvals;
            }

        } catch (Exception ex) {
            logMessage(3, "EXCEPTION180103a: " + ex.toString(), context);
            ex.printStackTrace();
            return "nulldate";
        }

        return returnvals;

    }

    public static String prepareExportPath(Context context, boolean deleteexisting) {

        String returnvals = null;

        try {

            String newpath;

            newpath = Environment.getExternalStorageDirectory().getAbsolutePath();
            newpath += "/" + context.getString(R.string.app_name);
            // The directory is made first, then removed when deleteexisting is set; it is not
            // recreated here. Null is returned when deletion reports failure or anything throws.
            createDirIfNotExists(context, newpath);

            if (deleteexisting) {
                File dir = new File(newpath);
                if (!deleteDirectory(context, dir)) {
                    logMessage(3, "EXCEPTION, deleteentiredir ret false", context);
                } else {
                    returnvals = newpath;
                }
            } else {
                returnvals = newpath;
            }

        } catch (Exception ex) {
            logMessage(3, "EXCEPTION.PrepExportPath: " + ex.toString(), context);
            ex.printStackTrace();
            return null;
        }

        return returnvals;

    }

    /**
     * Renders each entry as k='v'; with a trailing "; " and returns "" for an empty map. A null
     * key or value throws and nothing here catches it.
     */
    public static String toKeyValueString(FieldValues fieldvalues) {

        String returnvals = "";
        Iterator it;
        Map.Entry pairs;
        String k;
        String v;

        it = fieldvalues.values.entrySet().iterator();
        while (it.hasNext()) {
            pairs = (Map.Entry)it.next();
            k = pairs.getKey().toString(); v = pairs.getValue().toString();
            returnvals += k + "='" + v + "'; ";
        }

        return returnvals;

    }

    public static String currentDateString(QueryRecord queryRecord, int addday, boolean inctime, boolean utc) {

        Calendar calendar;
        String dtformat;
        SimpleDateFormat simpleDateFormat;

        calendar = Calendar.getInstance();
        if (addday != 0)
            calendar.add(Calendar.DATE, addday);

        // Days and the minute offset both shift the instant before formatting, so the offset
        // applies in UTC and local output alike.
        if (queryRecord != null) {
            if (queryRecord.timeOffsetMinutes != 0) {
                calendar.add(Calendar.MINUTE, queryRecord.timeOffsetMinutes);
            }
        }

        // The formats give 10 or 23 characters, the lengths the date converters above accept.
        dtformat = "yyyy-MM-dd";
        if (inctime)
            dtformat += " HH:mm:ss.SSS";

        simpleDateFormat = new SimpleDateFormat(dtformat);

        // Without utc the device default time zone is used.
        if (utc)
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return simpleDateFormat.format(calendar.getTime());

    }

    public static String toKeyValueString(RecordData recorddata) {

        String returnvals = "";
        Iterator it;
        Map.Entry pairs;
        String k;
        String v;

        it = recorddata.values.entrySet().iterator();
        while (it.hasNext()) {
            pairs = (Map.Entry)it.next();
            k = pairs.getKey().toString(); v = pairs.getValue().toString();
            returnvals += k + "='" + v + "'; ";
        }

        return returnvals;

    }

    public static String toKeyValueString(ParamMap parammap) {

        String returnvals = "";
        Iterator it;
        Map.Entry pairs;
        String k;
        String v;

        it = parammap.values.entrySet().iterator();
        while (it.hasNext()) {
            pairs = (Map.Entry)it.next();
            k = pairs.getKey().toString(); v = pairs.getValue().toString();
            returnvals += k + "='" + v + "'; ";
        }

        return returnvals;

    }

    public static String toKeyValueString(QueryParams queryparams) {

        String returnvals = "";
        Iterator it;
        Map.Entry pairs;
        String k;
        String v;

        it = queryparams.values.entrySet().iterator();
        while (it.hasNext()) {
            pairs = (Map.Entry)it.next();
            k = pairs.getKey().toString(); v = pairs.getValue().toString();
            returnvals += k + "='" + v + "'; ";
        }

        return returnvals;

    }

    public static String toKeyValueString(ResponseMap responsemap) {

        String returnvals = "";
        Iterator it;
        Map.Entry pairs;
        String k;
        String v;

        it = responsemap.values.entrySet().iterator();
        while (it.hasNext()) {
            pairs = (Map.Entry)it.next();
            k = pairs.getKey().toString(); v = pairs.getValue().toString();
            returnvals += k + "='" + v + "'; ";
        }

        return returnvals;

    }

    public static String asIs(String s, int ignored) {
        return s;
    }

    public static String queryFirstString(String strsql, Context context) throws InterruptedException {

        String returnvals;
        DatabaseHelper databaseHelper;
        Cursor c;

        returnvals = "";
        databaseHelper = new DatabaseHelper(context);
        databaseHelper.open(context);
        c = databaseHelper.query(strsql);
        // Every row is read and the last one's first column is kept; no rows gives "". Exceptions
        // reach the caller.
        if (c.moveToFirst()) {
            do {
                returnvals = c.getString(0);
            } while (c.moveToNext());
        }
        c.close();

        databaseHelper.close();

        return returnvals;

    }

    /**
     * Posts the compressed block as a form with keystr and actionstr, with 15 s connect and read
     * timeouts. Returns "" on any exception; planned events log without a stack trace.
     */
    public static String launchBlobToServer(String datablock, Context context, String whoami, String tblname, boolean plannedevent) {

        logMessage(3, "STARTING: LaunchBlobToServer; whoami: " + whoami, context);

        String returnvals = "";

        try {

            String compressedBlock;
            String data;
            String returntext;

            // The URL_SAFE flag uses '-' and '_' and still inserts line breaks, which the form
            // encoding below percent-encodes with everything else.
            compressedBlock = Base64.encodeToString((Crypto.compress(datablock.getBytes())), Base64.URL_SAFE);

            String serverUrl = getServerUrl(context, tblname, false);
            URL url = new URL(serverUrl);

            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setReadTimeout(15000);
            connection.setConnectTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);

            OutputStream os = connection.getOutputStream();
            logMessage(3, "server url is: " + serverUrl, context);

            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));

            data = URLEncoder.encode("keystr", "UTF-8") + "=" + URLEncoder.encode(getServerKey(context), "UTF-8");
            data += "&" + URLEncoder.encode("actionstr", "UTF-8") + "=" + URLEncoder.encode(compressedBlock, "UTF-8");

            // The body is written and the stream closed before getResponseCode, which waits for
            // the server reply.
            writer.write(data);
            writer.flush();
            writer.close();
            os.close();

            int i;
            StringBuilder sb;
            BufferedReader reader;

            i = 0;
            sb = new StringBuilder();

            int responsecode = connection.getResponseCode();
            // Any status other than 200 leaves the body empty, so an empty string is decoded.
            if (responsecode == HttpsURLConnection.HTTP_OK) {
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                // readLine drops line breaks, so response lines are joined with nothing between
                // them.
                while ((data = reader.readLine()) != null) {
                    sb.append(data);
                    i += 1;
                    if (i % 50 == 0)
                        logMessage(3, "LBTS.i: " + String.valueOf(i), context);
                }
            }

            returntext = sb.toString();

            returnvals = decodeUrlSafeText(context, returntext, whoami + ".LaunchBlobToServer");

        } catch (Exception ex) {
            if (plannedevent)
                logMessage(3, "plannedEXCEPTION.LaunchBlobToServer: " + ex.toString(), context);
            else {
                logMessage(3, "EXCEPTION.LaunchBlobToServer: " + ex.toString(), context);
                ex.printStackTrace();
            }
        }

        return returnvals;

    }

    public static String sha256Base64(String datastr, String encodingname) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        byte[] bytesoffile;
        MessageDigest messageDigest;
        messageDigest = MessageDigest.getInstance("SHA-256");
        bytesoffile = datastr.getBytes(encodingname);
        // Base64.DEFAULT ends the text with a newline, so a 32-byte digest yields 44 characters
        // plus "\n".
        return Base64.encodeToString(messageDigest.digest(bytesoffile), Base64.DEFAULT);
    }

    public static String getAutoShrunkSize(String td, String w, int fieldwidthpx, int fieldheightpx, Context context, boolean doublefontsize, boolean hastitlebar) {

        float targetSize;
        String returnSize = "4.0f";

        try {

            TextPaint p;
            StaticLayout layout;

            // Empty text returns the start size unchanged.
            if (w.length() == 0)
                return td;

            // Only b, u and i tags are stripped, and only when both angle brackets appear.
            if (w.contains("<") && w.contains(">"))
                w = w.replace("<b>", "").replace("</b>", "").replace("<u>", "").replace("</u>", "").replace("<i>", "").replace("</i>", "");

            targetSize = Float.parseFloat(td);
            if (doublefontsize)
                targetSize = targetSize * 2;

            p = new TextPaint();
            p.setAntiAlias(false);

            // The layout width is fieldwidthpx minus 4, so this floor keeps it from going
            // negative.
            if (fieldwidthpx < 4)
                fieldwidthpx = 4;
            // shrink the font one step at a time until the wrapped text fits the field's height
            while (targetSize > 4) {
                p.setTextSize(targetSize);
                layout = new StaticLayout(w, p, fieldwidthpx-4, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                if (layout.getHeight() <= fieldheightpx) {
                    logMessage(3, "XGetAutoShrunk returning: " + targetSize, context);
                    return String.valueOf(targetSize);
                }
                targetSize = targetSize - 1;
            }

        } catch (Exception ex) {
            logMessage(3, "EXCEPTION: " + ex.toString(), context);
            ex.printStackTrace();
            return "4.0f";
        }

        return returnSize;

    }

    // replaces every occurrence of target in source with replacement
    public static String replaceAllOccurrences(String source, String target, String replacement) {
        if (source == null)
            return null;
        int pos = source.indexOf(target, 0);
        // With no match the same source instance is returned.
        if (pos < 0)
            return source;
        char[] source_cs = source.toCharArray();
        // The replacement must not be null once a match exists.
        char[] replacement_cs = replacement.toCharArray();
        int target_length = target.length();
        StringBuilder sb = new StringBuilder(source_cs.length);
        int lastPos = 0;
        sb.append(source_cs, lastPos, pos).append(replacement_cs);
        lastPos = pos + target_length;
        // Matches do not overlap and are taken left to right; replacing "aa" in "aaa" with "b"
        // gives "ba".
        while ((pos = source.indexOf(target, lastPos)) > 0) {
            sb.append(source_cs, lastPos, pos - lastPos).append(replacement_cs);
            lastPos = pos + target_length;
        }
        sb.append(source_cs, lastPos, source_cs.length - lastPos);
        String result = sb.toString();
        sb.setLength(0);
        return result;
    }

}
