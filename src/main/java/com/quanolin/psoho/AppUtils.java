package com.quanolin.psoho;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.util.Base64;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.widget.TextView;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import android.os.Environment;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.StringTokenizer;
import javax.net.ssl.HttpsURLConnection;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import java.io.FileWriter;
import java.util.Vector;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.Html;
import android.text.Spanned;
import android.widget.Toast;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.util.zip.GZIPInputStream;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import com.google.gson.Gson;
import android.content.SharedPreferences;
import java.util.Map.Entry;
import java.util.Random;
import android.app.Notification;
import android.util.Log;
import java.util.Set;
import org.w3c.dom.NamedNodeMap;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import android.graphics.BitmapFactory;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Shared static settings and helpers for loading forms. The statics are plain mutable fields with
 * no synchronization.
 */
// Static helpers that look up pages, visits and subjects, render paths and HTML,
// read files and handle sync state and field updates.
/**
 * The static state fields are shared by the whole process, so every caller sees and changes the
 * same values.
 */
// Shared helpers: saved preference values (pause time, live error count, time travel),
// parsing of the user, subject, subject detail and device XML files, and lookups of
// properties of visits and visit surveys.
/**
 * Static helpers shared across screens: subject records and folders, study visit settings, server
 * calls and date/time formatting. Almost every method catches its own exceptions, logs them and
 * returns a fallback value instead of throwing.
 */
//utility
/**
 * Static helpers for building views, labels and lookups, plus shared static state.
 */
@SuppressWarnings("unchecked")
public class AppUtils {

    public static final Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_4444;
    public static float scale = 1f;
    public static float lineWidth = 2.25f;
    public static int backgroundColor = Color.rgb(240, 240, 255);
    public static int retryCount = 0;
    public static int errorCount = 0;
    public static boolean flagG = false;
    public static boolean debugEnabled = false;
    public static boolean demoModeEnabled = false;
    public static boolean auditEnabled = false;
    public static boolean debugLogging = false;
    public static boolean autoSyncEnabled = false;
    public static boolean isDrawing = false;
    public static boolean debugMode = false;
    public static boolean isDebugMode = false;
    public static boolean flagP = false;
    // Pre-defined colour constants
    public static final int colorOrange = Color.rgb(255, 90, 0);
    /**
     * These are the built-in swatch colours used by colorFromSwatch when c.showHeader is false.
     */
    public static final int colorLightBlue = Color.rgb(217,217,255);
    public static final int colorPeriwinkle = Color.rgb(175,175,255);
    public static final int colorLavender = Color.rgb(175,125,255);
    public static final int colorGrey = Color.rgb(132,131,129);
    public static final int colorLightGrey = Color.rgb(232,231,229);
    public static final int colorDarkRed = Color.rgb(102,0,0);
    public static final int colorLightGreen = Color.rgb(195,253,184);
    public static final int colorYellow = Color.rgb(255,255,153);
    public static final int colorPink = Color.rgb(255,153,153);
    public static final int colorGrayAlt = Color.rgb(132,131,129);
    public static final int colorOffWhiteAlt = Color.rgb(232,231,229);
    public static final int darkRedColor = Color.rgb(102,0,0);
    // Flags for the bold / big / indent slots of formatHtml and createStyledButton, like the
    // other static flags passed there. Text boxes take the same light background as the login
    // boxes.
    public static boolean DIALOG_SERVICE_BUTTONLABELBOLD = false;
    public static boolean DIALOG_SERVICE_BUTTONSTYLED = false;
    public static boolean DIALOG_SERVICE_TEXTLABELSIZE = false;
    public static boolean DIALOG_SERVICE_TEXTLABELSIZE_PERCENTAGE = false;
    public static boolean formatFlag = false;
    public static boolean languageLabelBold = false;
    public static boolean languageLabelCentered = false;
    public static final int XSTYLE_TEXTBOXBACKCOLOR = Color.rgb(240, 240, 255);

    public static String utcToLocal(Context context, String utc) {
        if (utc.length() != 0) {
            try {
                if (utc.length() == 19) {
                    utc += ".000";
                }
                SimpleDateFormat sdtzutc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                sdtzutc.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date dt = sdtzutc.parse(utc.replace("T", " "));
                SimpleDateFormat sdlocal = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                sdlocal.setTimeZone(TimeZone.getDefault());

                String localtemp = sdlocal.format(dt);
                logMessage(3, "UTCtoLocal: " + utc + " to " + localtemp, context);
                return localtemp;
            } catch (Exception plannedException) {
                logMessage(3, "plannedException.UTCtoLocal not converting [" + utc + "]", context);
            }
        }
        return utc;
    }

    public static String localToUtc(Context context, String local) {
        if (local.length() != 0) {
            try {
                if (local.length() == 19) {
                    local += ".000";
                }
                SimpleDateFormat sdlocal = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                sdlocal.setTimeZone(TimeZone.getDefault());
                Date dt = sdlocal.parse(local.replace("T", " "));
                SimpleDateFormat sdtzutc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                sdtzutc.setTimeZone(TimeZone.getTimeZone("UTC"));

                String utctemp = sdtzutc.format(dt);
                logMessage(3, "LocalToUTC: " + local + " to " + utctemp, context);
                return utctemp;
            } catch (Exception plannedException) {
                logMessage(3, "plannedException.LocalToUTC not converting [" + local + "]", context);
            }
        }
        return local;
    }

    public static String getNextSvsIdToRotate(Context context, QueryRecord qrec) {
        logMessage(3, "STARTING: XGetNextSVSIDToRotateTo", context);
        try {
            String acceptlist = "|2|5|0|";
            if (getHotKeyAcceptList(context, qrec).equals("1")) {
                acceptlist = "|2|5|0|1|3|";
            }
            boolean foundit = false;
            String last_sv_id = "";
            String first = "";
            final Iterator<Map.Entry<String, DataHolder>> iteratorsv = qrec.connectionInfo.visits.entrySet().iterator();
            while (iteratorsv.hasNext()) {
                Map.Entry<String, DataHolder> entrysv = iteratorsv.next();
                final String sv_id = entrysv.getValue().visitAttributes.get("subjectvisitid");
                if (sv_id.equals(qrec.subjectVisitId)) {
                    for (Map.Entry<String, SurveyXmlParser> entry : entrysv.getValue().answersByField.entrySet()) {
                        entry.getKey().toString();
                        final String svs_id = entry.getValue().visitAttributes.get("subjectvisitsurveyid");
                        if (first.length() == 0) {
                            first = svs_id;
                        }
                        if (svs_id.equals(qrec.subjectVisitSurveyId)) {
                            foundit = true;
                        } else if (foundit) {
                            final String status = entry.getValue().visitAttributes.get("status");
                            if (acceptlist.contains("|" + status + "|")) {
                                return svs_id;
                            } else {
                                if (status.equals("1")) {
                                    last_sv_id = svs_id; // not in the accept list, remembered as a fallback
                                }
                            }
                        }
                    }
                }
            }
            if ("".length() != 0) {
                last_sv_id = "";
            }
            if (last_sv_id.length() == 0) {
                last_sv_id = first;
            }
            return last_sv_id;
        } catch (Exception e) {
            logMessage(3, "EXCEPTION141b: " + e.toString(), context);
            e.printStackTrace();
        }
        return null;
    }

    private static void auditRecordingJustSaved(final Context context, QueryRecord qrec, final String mediaid) {
        logMessage(3, "STARTING: XAuditRecordingJustSaved", context);
        try {
            String filename = "";
            String start = "";
            String end = "";
            DbAdapter ad = new DbAdapter(context);
            ad.openRead(context);
            Cursor c = ad.query("SELECT filename,starttime,endtime from tblsurveymedia where mediaid='" + mediaid + "';");
            if (c.moveToFirst()) {
                do {
                    filename = c.getString(0);
                    start = c.getString(1);
                    end = c.getString(2);
                } while (c.moveToNext());
            }
            c.close();
            ad.close();
            String dirname = getStoragePath(context) + "/main";
            createDirIfNotExists(context, dirname);
            dirname += "/STUDY_" + qrec.studyId;
            dirname += "/SITE_" + qrec.siteId;
            dirname += "/SUBJECT_" + qrec.subjectId;
            dirname += "/SV_" + qrec.subjectVisitId;
            dirname += "/audio";
            String cpt = dirname + "/" + filename;
            File cp = new File(cpt);
            if (cp.exists()) {
                if (isValidDateString(start) && isValidDateString(end)) {
                    Date d = parseDate(context, start);
                    Date df = parseDate(context, end);
                    long difference = df.getTime() - d.getTime();
                    difference = (difference / 1000) + 1;
                    // recordings shorter than five seconds are discarded
                    if (difference < 5) {
                        cp.delete();
                        executeSqlWithRetry("delete from tblsurveymedia where mediaid='" + mediaid + "';", context, true);
                        logMessage(3, "XAUDIOAUDIT deleted a media entry due to minimum length requirement", context);
                    }
                } else {
                    logMessage(3, "planned EXCEPTION.b XAudit BAD", context);
                }
            } else {
                logMessage(3, "planned EXCEPTION.a XAudit BAD", context);
            }
        } catch (Exception e) {
            logMessage(3, "EXCEPTION144: " + e.toString(), context);
            e.printStackTrace();
        }
    }

    public static String getNextFormToDo(Context context, QueryRecord qrec) {
        logMessage(3, "STARTING: XGetNextFormToDo", context);
        try {
            String acceptlist = "|2|5|0|";
            if (getHotKeyAcceptList(context, qrec).equals("1")) {
                acceptlist = "|2|5|0|1|";
            }
            final Iterator<Map.Entry<String, DataHolder>> iteratorsv = qrec.connectionInfo.visits.entrySet().iterator();
            while (iteratorsv.hasNext()) {
                Map.Entry<String, DataHolder> entry = iteratorsv.next();
                logMessage(1, "csv: " + toKeyValueString(entry.getValue()), context);
                String subjectvisitid = entry.getValue().visitAttributes.get("subjectvisitid");
                if (qrec.subjectVisitId.equals(subjectvisitid)) {
                    logMessage(2, "SV HIT", context);
                    // loop through the forms of this visit, returning the first one in an accepted state
                    final Iterator<Map.Entry<String, SurveyXmlParser>> iteratuh = entry.getValue().answersByField.entrySet().iterator();
                    while (iteratuh.hasNext()) {
                        final Map.Entry<String, SurveyXmlParser> entry2 = iteratuh.next();
                        logMessage(2, "csvs: " + toKeyValueString(entry2.getValue()), context);
                        final String statitr = entry2.getValue().visitAttributes.get("status");
                        if (acceptlist.contains("|" + statitr + "|")) {
                            logMessage(3, "acceptlist: " + acceptlist + ", statitr: " + statitr, context);
                            return entry2.getValue().visitAttributes.get("subjectvisitsurveyid");
                        }
                    }
                    // no hit, continue with the next visit
                }
            }
            return "";
        } catch (Exception e) {
            logMessage(3, "EXCEPTION132: " + e.toString(), context);
            e.printStackTrace();
        }
        return "";
    }

    private static void signAndCommentQueryComplete(final Context context, final QueryRecord qrec, final String qid) {
        logMessage(3, "STARTING: Sub_X_Generic_Sign_And_Comment_Form_Processor_QueryExecComplete", context);
        try {
            final String currdate = currentDateString(qrec, 0, true, false);
            final String currdateutc = currentDateString(qrec, 0, true, true);
            logMessage(3, "step 1 field updates", context);
            String sqlstr;
            int coun = 0;
            final Iterator<Map.Entry<String, StringBuilder>> iteratorsv = qrec.itemsByName.entrySet().iterator();
            while (iteratorsv.hasNext()) {
                coun++;
                Map.Entry<String, StringBuilder> entry = iteratorsv.next();
                sqlstr = entry.getValue().toString();
                logMessage(3, "field update " + coun + ": " + sqlstr, context);
                executeSqlWithRetry(sqlstr, context, true);
            }
            logMessage(3, "Step 2. query main update", context);
            final String comment_text = qrec.serverUrl.split("\\|")[1];
            final String signature_text = qrec.serverUrl.split("\\|")[3];
            final String device_id = qrec.deviceId;
            sqlstr = "update tblquery set ";
            sqlstr += "localnew='1', ";
            sqlstr += "comment=" + DatabaseUtils.sqlEscapeString(comment_text) + ", ";
            sqlstr += "signature=" + DatabaseUtils.sqlEscapeString(signature_text) + ", ";
            sqlstr += "resolvestatus='1', ";
            sqlstr += "queryresolvedate='" + currdate + "', ";
            sqlstr += "touserid='" + qrec.userId + "', ";
            sqlstr += "lastdevice='" + device_id + "', ";
            sqlstr += "lastupdate='" + currdateutc + "' ";
            sqlstr += "where queryid='" + qrec.queryId + "';";
            logMessage(3, "sqlstr: " + sqlstr, context);
            executeSqlWithRetry(sqlstr, context, true);
            storeRecord(context, "update tblsubject set localnew='1',lastupdate='" + currdateutc + "' where subjectid='" + qrec.subjectId + "';");
        } catch (Exception e) {
            logMessage(3, "EXCEPTION: " + e.toString(), context);
            e.printStackTrace();
        }
    }

    public static int countUnfinishedVisits(Context context, QueryRecord qrec) {
        try {
            int total = 0;
            final Iterator<Map.Entry<String, DataHolder>> iteratorsv = qrec.connectionInfo.visits.entrySet().iterator();
            while (iteratorsv.hasNext()) {
                Map.Entry<String, DataHolder> entry = iteratorsv.next();
                String currentvisitstatus = entry.getValue().visitAttributes.get("status");
                if (currentvisitstatus == null) {
                    currentvisitstatus = "0";
                } else if (currentvisitstatus.length() == 0) {
                    currentvisitstatus = "0";
                }
                final String studyvisitid = entry.getValue().visitAttributes.get("studyvisitid");
                if (!(currentvisitstatus.equals("7") || studyvisitid.equals(qrec.syncTask.firstStudyVisitId))) {
                    total++;
                }
            }
            return total;
        } catch (Exception e) {
            logMessage(3, "EXCEPTION: " + e.toString(), context);
            e.printStackTrace();
        }
        return -1;
    }

    private static String lookupFieldValue(Context context, QueryRecord qrec, String dat) {
        try {
            String response = "";
            if (dat.endsWith(".user.initials")) {
                response = qrec.userInitials;
            } else if (dat.endsWith(".page.currentindex")) {
                response = qrec.pageIndex;
            } else if (dat.endsWith(".page.count")) {
                response = String.valueOf(qrec.pageCount);
            } else if (dat.endsWith(".user.username")) {
                response = qrec.username;
            } else if (dat.endsWith(".user.userid")) {
                response = qrec.userId;
            } else if (dat.endsWith(".user.fullname")) {
                response = qrec.userFullName;
            } else if (dat.endsWith(".user.rolecode")) {
                response = qrec.roleCode;
            } else if (dat.endsWith(".user.openvisitcount")) {
                response = "[OPENVISITCOUNT]";
            } else if (dat.endsWith(".study.name")) {
                response = qrec.studyName;
            } else if (dat.endsWith(".site.name")) {
                response = qrec.siteName;
            } else if (dat.endsWith(".device.timezone")) {
                response = getTimeZone(context);
            } else if (dat.endsWith(".device.an")) {
                try {
                    response = context.getString(R.string.app_name);
                } catch (Exception e) {
                    return dat;
                }
            } else if (dat.endsWith(".device.av")) {
                try {
                    response = "2.188";
                } catch (Exception e) {
                    return dat;
                }
            } else if (dat.endsWith(".device.dt")) {
                try {
                    response = "2";
                } catch (Exception e) {
                    return dat;
                }
            } else if (dat.endsWith(".device.dm")) {
                try {
                    response = Build.MANUFACTURER + " - " + Build.MODEL;
                } catch (Exception e) {
                    return dat;
                }
            } else if (dat.endsWith(".device.osv")) {
                try {
                    response = String.valueOf(Build.VERSION.SDK_INT);
                } catch (Exception e) {
                    return dat;
                }
            } else if (dat.endsWith(".device.did")) {
                try {
                    response = getAndroidId(context);
                } catch (Exception e) {
                    return dat;
                }
            } else if (dat.endsWith(".device.language")) {
                try {
                    response = getLocaleString(context);
                } catch (Exception e) {
                    return dat;
                }
            } else if (dat.endsWith(".app.language")) {
                try {
                    response = qrec.languageKey;
                } catch (Exception e) {
                    return dat;
                }
            } else if (dat.endsWith(".visit.visitgroup")) {
                response = getCurrentVisitGroup(context, qrec);
            } else if (dat.endsWith(".subjectvisit.aliasname")) {
                response = getVisitValue(context, qrec, qrec.subjectVisitId, "aliasname");
            } else if (dat.endsWith(".subjectvisitsurvey.aliasname")) {
                response = getSvsProperty(context, qrec, qrec.subjectVisitSurveyId, "aliasname");
            } else if (dat.endsWith(".subjectid")) {
                response = qrec.subjectId;
            } else if (dat.endsWith(".surveyid") || dat.endsWith(".formid")) {
                response = qrec.surveyId;
            } else if (dat.endsWith(".svsid")) {
                response = qrec.subjectVisitId;
            } else {
                logMessage(3, "EXCEPTION.XGetHotKeyReplacement.unhandled branch for: " + dat, context);
            }
            response = response.replace("'", "");
            response = response.replace("\"", "");
            return response;
        } catch (Exception e) {
            logMessage(3, "EXCEPTION.XGetHotKeyReplacement: " + e.toString(), context);
            e.printStackTrace();
        }
        return dat;
    }

    private static byte[] decodeUrlSafeBase64(Context context, String input) throws IOException {
        final Charset UTF_8 = Charset.forName("UTF-8");
        byte[] r;
        r = input.replace("-", "+").replace("_", "/").getBytes();
        r = Base64.decode(r, 0);
        return gunzip(context, r, UTF_8);
    }

    public static LinkedHashMap seekVisitGroupMap(Context context, QueryRecord qrec) {
        logMessage(3, "STARTING: XSeekVisitGroupMap", context);
        try {
            LinkedHashMap<Integer, String> map = new LinkedHashMap<Integer, String>();
            int ring = 0;
            String old_value = "null";
            final Iterator<Map.Entry<String, DataHolder>> iteratorsv = qrec.connectionInfo.visits.entrySet().iterator();
            while (iteratorsv.hasNext()) {
                Map.Entry<String, DataHolder> entry = iteratorsv.next();
                String currentvisitstatus = entry.getValue().visitAttributes.get("status");
                if (currentvisitstatus == null) {
                    currentvisitstatus = "0";
                } else if (currentvisitstatus.length() == 0) {
                    currentvisitstatus = "0";
                }
                final String studyvisitid = entry.getValue().visitAttributes.get("studyvisitid");
                if (!(currentvisitstatus.equals("7") || studyvisitid.equals(qrec.syncTask.firstStudyVisitId))) {
                    String value = getStudyVisitField(context, qrec, studyvisitid, "visitgroup");
                    if (value == null) {
                        value = "Default";
                    } else if (value.length() == 0) {
                        value = "Default";
                    }
                    boolean different = !old_value.equals(value);
                    if (different) {
                        map.put(ring, value);
                        old_value = value; // only record the index where the group changes
                    }
                    ring++;
                }
            }
            return map;
        } catch (Exception e) {
            logMessage(3, "EXCEPTION.XSeekVisitGroupMap: " + e.toString(), context);
            e.printStackTrace();
        }
        return null;
    }

    public static String getCurrentVisitGroup(Context context, QueryRecord qrec) {
        logMessage(3, "STARTING: XGetCurrentVisitGroup", context);
        try {
            final String value = getStudyVisitField(context, qrec, qrec.studyVisitId, "visitgroup");
            return value;
        } catch (Exception e) {
            logMessage(3, "EXCEPTION.XGetCurrentVisitGroup: " + e.toString(), context);
            e.printStackTrace();
        }
        return "";
    }

    public static String scheduleAutoPickVisitGroup(Context context, QueryRecord qrec) {
        logMessage(3, "STARTING: XWScheduleAutoPickVisitGroup", context);
        try {
            String value = "";
            final Iterator<Map.Entry<String, DataHolder>> iteratorsv = qrec.connectionInfo.visits.entrySet().iterator();
            while (iteratorsv.hasNext() && value.length() == 0) {
                Map.Entry<String, DataHolder> entry = iteratorsv.next();
                String currentvisitstatus = entry.getValue().visitAttributes.get("status");
                if (currentvisitstatus == null) currentvisitstatus = "";
                if (!(currentvisitstatus.equals("") || currentvisitstatus.equals("0") || currentvisitstatus.equals("2") || currentvisitstatus.equals("5")))
                    continue;
                final String studyvisitid = entry.getValue().visitAttributes.get("studyvisitid");
                value = getStudyVisitField(context, qrec, studyvisitid, "visitgroup");
                if (value == null) value = "Default";
                else if (value.length() == 0) value = "Default";
            }
            if (value.length() > 0) return value;
            else return "All Groups";
        } catch (Exception e) {
            logMessage(3, "EXCEPTION.XWScheduleAutoPickVisitGroup: " + e.toString(), context);
            e.printStackTrace();
        }
        return "All Groups";
    }

    public static void subjectEarlyExitMassVisitStatusCompleter(Context context, QueryRecord qrec) {
        logMessage(3, "STARTING: XTriggerExec_SubjectEarlyExitMassVisitStatusCompleter", context);
        try {
            int i = 0;
            final Iterator<Map.Entry<String, DataHolder>> iteratorsv = qrec.connectionInfo.visits.entrySet().iterator();
            while (iteratorsv.hasNext()) {
                Map.Entry<String, DataHolder> entry = iteratorsv.next();
                String subjectvisitid = entry.getValue().visitAttributes.get("subjectvisitid");
                String studyvisitid = entry.getValue().visitAttributes.get("studyvisitid");
                String cs = entry.getValue().visitAttributes.get("status");
                String aae = getStudyVisitField(context, qrec, studyvisitid, "availableafterexit");
                String rc = getStudyVisitField(context, qrec, studyvisitid, "repeatcount");
                if (aae == null) aae = "0";
                if (aae.length() == 0) aae = "0";
                if (rc == null) rc = "0";
                if (rc.length() == 0) rc = "0";
                boolean needshut = !aae.equals("1");
                needshut = needshut && (rc.equals("0") || rc.equals("1"));
                needshut = needshut && (cs.equals("2") || cs.equals("") || cs.equals("0"));
                if (needshut) {
                    logMessage(3, "zzz.need to shutdown, i: " + i + ", aae: " + aae + ", rc: " + rc + ", cs: " + cs, context);
                    changeVisitStatusManually(context, qrec, subjectvisitid, "1", currentDateString(qrec, 0, true, false));
                } else {
                    logMessage(3, "zzz.NO SHUT, i: " + i + ", aae: " + aae + ", rc: " + rc + ", cs: " + cs, context);
                }
                i++;
            }
        } catch (Exception e) {
            logMessage(3, "EXCEPTION.XTriggerExec_SubjectEarlyExitMassVisitStatusCompleter: " + e.toString(), context);
            e.printStackTrace();
        }
    }

    public static void updateRole(Context context, QueryRecord qrec) {
        logMessage(3, "STARTING: XUpdateRole, user: " + qrec.userId + ", site: " + qrec.siteId, context);
        try {
            String query = "select role from tbluseraccess where userid='" + qrec.userId + "' and siteid='" + qrec.siteId + "';";
            qrec.roleCode = queryFirstString(query, context);
            logMessage(3, "xrole: " + qrec.roleCode, context);
        } catch (Exception e) {
            logMessage(3, "EXCEPTION.XUpdateRole: " + e.toString(), context);
            e.printStackTrace();
        }
    }

    public static String getLanguageLabel(Context context, QueryRecord qrec) {
        logMessage(3, "STARTING: XGetCurrentFriendlyLanguageName", context);
        try {
            final Iterator<Map.Entry<String, ListItem>> iteratorsv = qrec.languageSettings.entries.entrySet().iterator();
            while (iteratorsv.hasNext()) {
                Map.Entry<String, ListItem> entry = iteratorsv.next();
                ListItem value = entry.getValue();
                if (value.language.text3.equals(qrec.languageKey)) {
                    return value.language.text2;
                }
            }
            return "ERR";
        } catch (Exception e) {
            logMessage(3, "EXCEPTION.XGetCurrentFriendlyLanguageName: " + e.toString(), context);
            e.printStackTrace();
        }
        return "ERR";
    }

    public static String getLangCodeJustGrabFirstOneForNow(Context context, QueryRecord qrec) {
        logMessage(3, "STARTING: XGetLangCodeJustGrabFirstOneForNow", context);
        try {
            final Iterator<Map.Entry<String, ListItem>> iteratorsv = qrec.languageSettings.entries.entrySet().iterator();
            if (iteratorsv.hasNext()) {
                Map.Entry<String, ListItem> entry = iteratorsv.next();
                ListItem value = entry.getValue();
                return value.language.text3;
            } else {
                return "";
            }
        } catch (Exception e) {
            logMessage(3, "EXCEPTION.XGetLangCodeJustGrabFirstOneForNow: " + e.toString(), context);
            e.printStackTrace();
        }
        return "";
    }



    public static float baseScale = 1.0F;
    public static float maxScale = 2.25F;
    public static boolean busy = false;
    public static boolean dirty = false;
    public static boolean paused = false;
    public static boolean locked = false;
    public static boolean pending = false;



    /**
     * Every form of the subject visit matching c.subjectVisitId with status null, "", "0", "2" or "5"
     * gets an end date and then status "3".
     */
    public static void setRemainingFormsToNA(Context context, QueryRecord c){
        boolean flag = false;
        logMessage(3, "STARTING: XChangeRemainingEligibleFormsInCurrentVisitToNA", context);
        try {
            for (Map.Entry<Integer, DataHolder> currentHash : (Set<Map.Entry<Integer, DataHolder>>) c.connectionInfo.visits.entrySet()) {
                String currentKey = currentHash.getKey().toString();
                DataHolder currentSubjectVisits = currentHash.getValue();
                String currentSubjectVisitID = currentSubjectVisits.visitAttributes.get("subjectvisitid");
                flag = false;
                if (currentSubjectVisitID.equals(c.subjectVisitId)) {
                    for (Map.Entry<String, SurveyXmlParser> currentAnswerHash : currentSubjectVisits.answersByField.entrySet()) {
                        SurveyXmlParser currentSVSAttributes = currentAnswerHash.getValue();
                        String currentSVSSubjectVisitSurveyID = currentSVSAttributes.visitAttributes.get("subjectvisitsurveyid");
                        String currentSVSStatus = currentSVSAttributes.visitAttributes.get("status");
                        // A missing status is treated like an empty one, so that form is changed
                        // too.
                        if (currentSVSStatus == null) {
                            currentSVSStatus = "";
                        }
                        if (currentSVSStatus.equals("")|| currentSVSStatus.equals("0") || currentSVSStatus.equals("2") || currentSVSStatus.equals("5")) {
                            // The end date is written before the status changes. An exception
                            // aborts the loop, and forms already changed stay changed.
                            changeSvsProperty(context, c, "enddate", currentDateString(c, 0, true, false), currentSVSSubjectVisitSurveyID);
                            changeTargetSurveyStatus(context, c,"3", currentSVSSubjectVisitSurveyID, "OnReadyListenerForDialogSetLoadedVisitToNAPrompt");
                            flag = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            logMessage(3, "EXCEPTION.XChangeRemainingEligibleFormsInCurrentVisitToNA: " + e.toString(), context);
            e.printStackTrace();
        }
    }

    /**
     * Each check runs only if all earlier ones passed. The result is true only when logged in,
     * exactly one 'id_al' row exists, and all six values are non-empty.
     */
    public static boolean isThreeSecurityQa(Context context, QueryRecord c){
        logMessage(3, "STARTING: XIsThisSubjectDeviceWith3SecurityQA", context);
        boolean flag = false;
        try {
            flag = true;
            if (!c.loggedIn) {
                flag = false;
            }
            if (flag) {
                // The count comes back as text, so it is compared with "1".
                String quantity = queryFirstString("select count(1) from tblsubjectdetail where demofield='id_al';", context);
                if (!quantity.equals("1")) {
                    flag = false;
                }
            }

            if (flag) {
                String question1 = queryFirstString("select demovalue from tblsubjectdetail where demofield='SecQues1_al';", context);
                if (question1.length() > 0) {
                    // statusTwo to statusSeven are filled in as each check passes. On a false
                    // result, the earlier ones may already be overwritten.
                    c.securityQuestion1 = question1;
                } else {
                    flag = false;
                }
            }

            if (flag) {
                String question2 = queryFirstString("select demovalue from tblsubjectdetail where demofield='SecQues2_al';", context);
                if (question2.length() > 0) {
                    c.securityQuestion2 = question2;
                } else {
                    flag = false;
                }
            }

            if (flag) {
                String question3 = queryFirstString("select demovalue from tblsubjectdetail where demofield='SecQues3_al';", context);
                if (question3.length() > 0) {
                    c.securityQuestion3 = question3;
                } else {
                    flag = false;
                }
            }

            if (flag) {
                String answer1 = queryFirstString("select demovalue from tblsubjectdetail where demofield='SecQuesAns1_al';", context);
                if (answer1.length() > 0) {
                    c.securityAnswer1 = answer1;
                } else {
                    flag = false;
                }
            }

            if (flag) {
                String answer2 = queryFirstString("select demovalue from tblsubjectdetail where demofield='SecQuesAns2_al';", context);
                if (answer2.length() > 0) {
                    c.securityAnswer2 = answer2;
                } else {
                    flag = false;
                }
            }

            if (flag) {
                String answer3 = queryFirstString("select demovalue from tblsubjectdetail where demofield='SecQuesAns3_al';", context);
                if (answer3.length() > 0) {
                    c.securityAnswer3 = answer3;
                } else {
                    flag = false;
                }
            }

            if (flag) {
                logMessage(3, "M190923: 3Q mode starting", context);
            }
        } catch (Exception e) {
            logMessage(3, "EXCEPTION.XIsThisSubjectDeviceWith3SecurityQA: " + e.toString(), context);
            e.printStackTrace();
            flag = false;
        }
        return flag;
    }

    /**
     * Writes main/STUDY_<studyId>/SITE_<siteId>/SUBJECT_<subjectId>/subjectdetailinfo.xab, then
     * SV_<subjectVisitId>/svsubjectdetailinfo.xab below that subject folder. It returns "OK", a
     * builder's error text unchanged, or null on exception.
     */
    private static String writeSubjectDetailFiles(Context context, QueryRecord c){
        String s = "";
        try {
            final long startTime = SystemClock.uptimeMillis();

            String mainDirectory = getStoragePath(context) + "/main";
            createDirIfNotExists(context, mainDirectory);

            String thisStudyFolder = mainDirectory + "/STUDY_" + c.studyId;
            String thisSiteFolder = thisStudyFolder + "/SITE_" + c.siteId;
            String thisSubjectFolder = thisSiteFolder + "/SUBJECT_" + c.subjectId;
            String fullFilePath = thisSubjectFolder + "/subjectdetailinfo.xab";

            StringBuilder stringBuilder = new StringBuilder();

            String xml = "";
            stringBuilder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

            stringBuilder.append("<subjectdetailinfo>");
            xml = getSubjectDetailXml(context, c.subjectId);
            // Any result starting with "error", in any case, is passed back unchanged and nothing
            // is written.
            if (xml.toLowerCase().startsWith("error")) {
                return xml;
            }

            stringBuilder.append(xml);

            stringBuilder.append("</subjectdetailinfo>");

            File usingFile = new File(fullFilePath);
            if (usingFile.exists()) {
                usingFile.delete();
            }

            writeTextFile(context, stringBuilder.toString(), fullFilePath, true, false);

            String thisSVSFolder = thisSubjectFolder + "/SV_" + c.subjectVisitId;
            String fullSvsFilePath = thisSVSFolder + "/svsubjectdetailinfo.xab";

            StringBuilder svsBuilder = new StringBuilder();
            svsBuilder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

            svsBuilder.append("<svsubjectdetailinfo>");
            // The subject file is already replaced when this runs. An error here leaves it written
            // with no matching SV file.
            String svsXml = buildSubjectDetailXml(context, c.subjectId, c.subjectVisitId);
            if (svsXml.toLowerCase().startsWith("error")) {
                return svsXml;
            }

            svsBuilder.append(svsXml);
            svsBuilder.append("</svsubjectdetailinfo>");

            File f = new File(fullSvsFilePath);
            if (f.exists()) {
                f.delete();
            }

            writeTextFile(context, svsBuilder.toString(), fullSvsFilePath, true, false);

            long endTime = SystemClock.uptimeMillis();
            if ((endTime - startTime) > 100) {
                logMessage(3, "XSuperXMLUpdateSubjectDetailGenAndSVXMLFilesForSubject took: " + String.valueOf(endTime - startTime), context);
            }
            s = "OK";

        } catch (Exception e) {
            logMessage(3, "EXCEPTION137: " + e.toString(), context);
            e.printStackTrace();
            s = null;
        }
        return s;
    }

    /**
     * Returns, as text, the zero-based position in fourthMap order of the first page holding any
     * field in c.queryFieldNames. This is not the page key. "0" is also returned when nothing matches.
     */
    private static String findFirstPageWithQueryFields(Context context, QueryRecord c){
        String f = "0";
        boolean flag = false;
        logMessage(3, "STARTING: XQuery_Find_First_Page_With_Selected_Query_Fields", context);
        try {
            int rowCounter = 0;
            for (Map.Entry<String, ListSettings> currentStudyVisit : c.syncTask.studyVisits.entrySet()) {
                String currentStudyVisitKey = currentStudyVisit.getKey().toString();
                ListSettings currentStudyVisitAttributes = currentStudyVisit.getValue();
                String thisStudyVisitID = currentStudyVisitAttributes.settings.get("studyvisitid");

                if (thisStudyVisitID.equals(c.studyVisitId)) {
                    flag = false;
                    for (Map.Entry<String, VisitSurvey> currentSubjectVisitSurveys : currentStudyVisitAttributes.options.entrySet()) {
                        String currentSubjectVisitSurveyKey = currentSubjectVisitSurveys.getKey().toString();
                        VisitSurvey currentSubjectVisitSurveyAttributes = currentSubjectVisitSurveys.getValue();
                        String surveyID = currentSubjectVisitSurveyAttributes.attributes.get("surveyid");
                        String visitSurveyID = currentSubjectVisitSurveyAttributes.attributes.get("visitsurveyid");
                        rowCounter = 0;
                        if (visitSurveyID.equals(c.visitSurveyId)) {
                            flag = true;

                            for (Map.Entry<String, FilterMaps> firstMap : currentSubjectVisitSurveyAttributes.survey.pages.entrySet()) {
                                String firstKey = firstMap.getKey().toString();
                                FilterMaps screenAttributes = firstMap.getValue();
                                for (String thisQueryField : c.queryFieldNames) {
                                    if (screenAttributes.secondMap.containsKey(thisQueryField)) {
                                        f = String.valueOf(rowCounter);
                                        return f;
                                    }

                                }
                                rowCounter += 1;
                            }


                        }

                        // Only the first survey whose visitsurveyid matches is searched.
                        if (flag) {
                            break;
                        }

                    }
                    // only the first matching study visit is searched
                    break;
                }

            }
        } catch (Exception e) {
            logMessage(3, "EXCEPTION: " + e.toString(), context);
            e.printStackTrace();
        }
        return f;
    }

    /**
     * Returns the horizontal margin, which is half of p left over after fitting the page image. It
     * returns 0 on any exception. As side effects it sets sortOrder, sortColumn and zoomLevel, and
     * sometimes textScale.
     */
    public static float computePageScale(Context context, QueryRecord c, float p, float width) {
        float scale = 0;
        try {
            float desiredimagewidth, screenwidthtaken = 0;
            boolean flagtolandscape = false;

            for (Map.Entry<String, ListSettings> currentStudyVisit : c.syncTask.studyVisits.entrySet()) {
                ListSettings currentStudyVisitAttributes = currentStudyVisit.getValue();
                String thisStudyVisitID = currentStudyVisitAttributes.settings.get("studyvisitid");
                if (thisStudyVisitID.equals(c.studyVisitId)) {
                    for (Map.Entry<String, VisitSurvey> currentSubjectVisitSurveys : currentStudyVisitAttributes.options.entrySet()) {
                        VisitSurvey currentSubjectVisitSurveyAttributes = currentSubjectVisitSurveys.getValue();
                        String thisSubjectSurveyID = currentSubjectVisitSurveyAttributes.attributes.get("visitsurveyid");
                        if (thisSubjectSurveyID.equals(c.visitSurveyId)) {
                            // The loop does not stop at the first match, so the last matching
                            // survey's size wins. A missing or non-numeric pagewidth or pageheight
                            // throws and the method returns 0. sortOrder may already have been
                            // overwritten by then.
                            c.pageWidth = Integer.parseInt(currentSubjectVisitSurveyAttributes.survey.surveyAttributes.get("pagewidth"));
                            c.pageHeight = Integer.parseInt(currentSubjectVisitSurveyAttributes.survey.surveyAttributes.get("pageheight"));
                            if (currentSubjectVisitSurveyAttributes.survey.surveyAttributes.containsKey("allowrotation")) {
                                if (currentSubjectVisitSurveyAttributes.survey.surveyAttributes.get("allowrotation").equals("1")) {
                                    flagtolandscape = true;
                                }
                            }
                        }
                    }
                }

            }
            if (flagtolandscape) {
                // For a rotatable page the height/width ratio is used. The cast makes it a float
                // division. With pagewidth 600, pageheight 800 and width 1000, desired = 1333.3,
                // which is wider than p = 800, so the margin is clamped to 0.
                desiredimagewidth = (float) c.pageHeight / c.pageWidth * width;
                c.zoomLevel = c.pageHeight / desiredimagewidth;
                screenwidthtaken = (p - desiredimagewidth) / 2.0F;
                if (screenwidthtaken < 0) {
                    logMessage(3, "EXCEPTION.need to write branch 500c", context);
                    screenwidthtaken = 0;
                }
            } else {
                // Portrait example: pagewidth 600, pageheight 800, width 1000 and p 800 give
                // desired 750, zoomLevel 600 / 750 = 0.8 and margin (800 - 750) / 2 = 25.
                desiredimagewidth = (float) c.pageWidth / c.pageHeight * width;
                c.zoomLevel = c.pageWidth / desiredimagewidth;
                screenwidthtaken = (p - desiredimagewidth) / 2.0F;
                if (screenwidthtaken < 0) {
                    // If the page does not fit, zoom and text scale are refitted to p instead.
                    // With p = 700 in the example above, textScale = 800 * 700 / 600 = 933.3.
                    c.zoomLevel = c.pageWidth / (c.minPage * p);
                    c.textScale = c.pageHeight * p / c.pageWidth;
                    screenwidthtaken = 0;
                }
            }
            scale = screenwidthtaken;
        } catch (Exception e) {
            logMessage(3, "EXCEPTION: " + e.toString(), context);
            e.printStackTrace();
        }
        return scale;
    }

    /**
     * On success it returns the font size i, stepped by 0.5 from 1 to 200. Every failure returns
     * -1, so callers must test for a negative result.
     */
    public static float figureHeaderFontSize(Context context, QueryRecord c, int headerheight, int textheightdesired) {
        float textheightmeasured = -1;
        logMessage(3, "STARTING: XFigureOutStandardHeaderFontSize", context);
        try {
            TextView t = null;
            t = new TextView(context);
            logMessage(3, "default size: " + t.getTextSize(), context);
            float i = (float) 0;
            // headerheight now holds the space left, textheightdesired minus the header height.
            // The space must be strictly between 35 and 450, or the result is -1.
            headerheight = textheightdesired - headerheight;
            if (headerheight > (35)) {
                if (headerheight < (450)) {
                    // grow the font until the measured line reaches a third of the available height
                    for (i = 1; i <= (200); i += 0.5F) {
                        t = new TextView(context);
                        // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so i is a size in pixels, not in
                        // sp.
                        t.setTextSize(0, i);
                        t.setText("The quick brown fox jumps over the lazy dog. 1234567890");
                        // MeasureSpec 0 means UNSPECIFIED, so the sample line is measured without
                        // a width limit.
                        t.measure(0, 0);
                        textheightmeasured = (t.getMeasuredHeight());
                        // This is integer division: a space of 100 gives a target of 33.
                        if (textheightmeasured >= headerheight / 3) {
                            logMessage(3, "return textheightmeasured.i: " + i, context);
                            return i;
                        }
                    }
                    logMessage(3, "EXCEPTION.XFigureOutStandardHeaderFontSize: loop did not exit", context);
                    textheightmeasured = -1;
                } else {
                    logMessage(3, "EXCEPTION.XFigureOutStandardHeaderFontSize: headerheight: " + headerheight, context);
                    textheightmeasured = -1;
                }
            } else {
                logMessage(3, "EXCEPTION.XFigureOutStandardHeaderFontSize: headerheight: " + headerheight, context);
                textheightmeasured = -1;
            }
        } catch (Exception e) {
            logMessage(3, "EXCEPTION.XFigureOutStandardHeaderFontSize: " + e.toString(), context);
            e.printStackTrace();
            textheightmeasured = -1;
        }
        return textheightmeasured;
    }

    public static int percentOf(int factor, int percent) {
        // The cast binds to factor only, and the product is formed before dividing, so the result
        // is truncated once at the end. For example, percentOf(1080, 28) = 30240 / 100 = 302.
        // factor * percent must fit in an int.
        return (int) factor * percent / 100;
    }

    /**
     * Not enabled: screenWidth / 12, so 1080 gives 90. Navigation form: / 6, giving 180. Otherwise
     * 28%, giving 302. It falls back to 100 on exception.
     */
    public static int navButtonWidth(Context c, int screenWidth, boolean forHeader, boolean isNavigationForm, QueryRecord task) {
        int navButtonWidth = 100;
        try {
            if (task.portrait) {
                if (isNavigationForm) {
                    navButtonWidth = screenWidth / 6;
                } else {
                    navButtonWidth = percentOf(screenWidth, 28);
                }
            } else {
                navButtonWidth = screenWidth / 12;
            }
            if (forHeader) {
                // The header takes two thirds, so 302 becomes 201.
                navButtonWidth = navButtonWidth * 2 / 3;
            }


        } catch (Exception e) {
            logMessage(3, "EXCEPTION.XCalculateNavButtonWidth: " + e.toString(), c);
            e.printStackTrace();
            navButtonWidth = 100;
        }

        return navButtonWidth;
    }

    /**
     * Counts controls on the page whose hidden attribute is absent or not "1". It returns -1 when
     * no page matches or on error.
     */
    public static int countVisibleFields(Context context, QueryRecord c, int pageNumber) {
        int i = -1;
        try {
            for (Map.Entry<String, ListSettings> currentStudyVisit : c.syncTask.studyVisits.entrySet()) {
                ListSettings currentStudyVisitAttributes = currentStudyVisit.getValue();
                String thisStudyVisitID = currentStudyVisitAttributes.settings.get("studyvisitid");
                if (thisStudyVisitID.equals(c.studyVisitId)) {
                    for (Map.Entry<String, VisitSurvey> currentSubjectVisitSurveys : currentStudyVisitAttributes.options.entrySet()) {
                        VisitSurvey currentSubjectVisitSurveyAttributes = currentSubjectVisitSurveys.getValue();
                        String thisSubjectSurveyID = currentSubjectVisitSurveyAttributes.attributes.get("visitsurveyid");
                        if (thisSubjectSurveyID.equals(c.visitSurveyId)) {
                            for (Map.Entry<String, FilterMaps> firstMap : currentSubjectVisitSurveyAttributes.survey.pages.entrySet()) {
                                // Page keys are parsed as ints. A non-numeric key throws, and the
                                // result is -1.
                                if (Integer.parseInt(firstMap.getKey().toString()) == pageNumber) {
                                    FilterMaps currentScreen = firstMap.getValue();
                                    i = 0;

                                    for (Map.Entry<String, ControlData> currentControl : currentScreen.secondMap.entrySet()) {
                                        ControlData currentControlSettings = currentControl.getValue();
                                        if (currentControlSettings.attributes.get("hidden") == null) {
                                            i++;
                                        } else {
                                            if (!currentControlSettings.attributes.get("hidden").equals("1")) {
                                                i++;
                                            }
                                        }

                                    }
                                    return i;
                                }

                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            logMessage(3, "EXCEPTION: " + e.toString(), context);
            e.printStackTrace();
            i = -1;
        }
        return i;
    }

    /**
     * Null or empty input keeps the given fillColorInt. Whitespace-only input trims to "" and
     * fails to parse.
     */
    public static int parseFillColor(Context context, String fill, int fillColorInt) {
        try {
            if (fill != null) {
                    if (fill.length() != 0) {
                        fill = fill.trim();
                        if (fill.length() < 9) {
                            // The first branch turns #RRGGBB into #FFRRGGBB, a fully opaque
                            // colour. Strings of 9 or more characters keep their own alpha. Every
                            // "#" is replaced, not only the first.
                            fill = fill.replace("#", "#FF");
                        }
                        fillColorInt = Color.parseColor(fill);
                    }
                }
            } catch (Exception e) {
                logMessage(3, "EXCEPTION96 (fill:" + fill + "): " + e.toString(), context);
                e.printStackTrace();
                // A string that cannot be parsed gives 0, not the caller's default.
                fillColorInt = 0;
            }
            return fillColorInt;
        }

    /**
     * c.showHeader picks the configured colours over the built-in ones. An unknown or null swatch
     * gives Color.GRAY.
     */
    public static int colorFromSwatch(Context context, String swatch, QueryRecord c) {
        int i = Color.GRAY;
        // c is read here, before the try, so a null c throws out of the method.
        logMessage(3, "STARTING: GetColorFromSwatch, new: " + c.hintColor, context);
        try {
            if (swatch.equals("NEW")) {
                if (c.showHeader) {
                    i = c.hintColor;
                } else {
                    i = colorLightBlue;
                }
            } else if (swatch.equals("INPROGRESS")) {
                    if (c.showHeader) {
                        i = c.dividerColor;
                    } else {
                        i = colorPeriwinkle;
                    }
                } else if (swatch.equals("COMPLETE")) {
                    if (c.showHeader) {
                        i = c.shadowColor;
                    } else {
                        i = colorLavender;
                    }
                } else if (swatch.equals("UNAVAILABLE")) {
                    if (c.showHeader) {
                        i = c.borderColor;
                    } else {
                        i = colorGrey;
                    }
                } else if (swatch.equals("EARLY")) {
                    if (c.showHeader) {
                        i = c.highlightColor;
                    } else {
                        i = colorLightGrey;
                    }
                } else if (swatch.equals("LATE")) {
                    if (c.showHeader) {
                        i = c.buttonColor;
                    } else {
                        i = colorDarkRed;
                    }
                }

            } catch (Exception e) {
                logMessage(3, "EXCEPTION.GetColorFromSwatch: " + e.toString(), context);
                e.printStackTrace();
            }
            return i;
        }

    /**
     * Returns the smallest groupid. {3, 7} gives 3 and an empty map gives 10000. A non-numeric id
     * gives 0.
     */
    public static int firstGroupId(Context context, LinkedHashMap<String, ResultMapHolder> conditionList) {
        int i = 0;
        try {
            i = 10000;
            for (Map.Entry<String, ResultMapHolder> currentCondition : conditionList.entrySet()){
                ResultMapHolder conditionSettings = currentCondition.getValue();
                String thisGroupID = (String) conditionSettings.entries.get("groupid");
                // A missing or empty groupid counts as 0, so one such condition pulls the minimum
                // to 0.
                if (thisGroupID == null) thisGroupID = "0";
                if (thisGroupID.length() == 0) thisGroupID = "0";
                int groupnumber = Integer.parseInt(thisGroupID);
                if (groupnumber < i) {
                    i = groupnumber;
                }
            }
        } catch (Exception e) {
            logMessage(3, "EXCEPTION.XGetFirstGroupIntFromConditionCauseHash: " + e.toString(), context);
            e.printStackTrace();
            i = 0;
        }
        return i;
    }

    /**
     * Counts entries with the matching studyvisitid whose status is not "1". A null status counts
     * as incomplete.
     */
    public static int countIncompleteVisits(Context context, LinkedHashMap<String, DataHolder> hash, String matchKey) {
        int i = 0;
        try {
            for (Map.Entry<String, DataHolder> currentHash : hash.entrySet()) {
                DataHolder currentHashValue = currentHash.getValue();
                String thisStudyVisitID = currentHashValue.visitAttributes.get("studyvisitid");
                if (thisStudyVisitID.equals(matchKey)) {
                    String status = currentHashValue.visitAttributes.get("status");
                    if (status == null) status = "";
                    if (!status.equals("1")) i++;
                }
            }
        } catch (Exception e) {
            logMessage(3, "EXCEPTION.XCountIncompleteSubjectVisitsWithStudyVisitID: " + e.toString(), context);
            e.printStackTrace();
            // A null studyvisitid throws, and the partial count is dropped.
            i = 0;
        }
        return i;
    }

    /**
     * Returns -1 before the window, 0 inside it with both ends inclusive, 1 after it, and -2 on
     * error.
     */
    public static int getWindowPosition(QueryRecord c, Context context, String startDay, String endDay) {
        int i = 0;
        try {
            // An empty bound counts as inside the window.
            if (startDay.length() == 0) return 0;
            if (endDay.length() == 0) return 0;

            Date start = parseDate(context, startDay);
            Date end = parseDate(context, endDay);
            Date now = parseDate(context, currentDateString(c, 0, true, false));
            i = 1;
            if (now.before(start)) { // current, start, end
                i = -1;
            }
            else if (!now.after(end)) { // start, current, end
                i = 0;
            }

            // When both bounds contain a space, the part before the first space is compared with
            // currentDateString(c, 0, false, false). A match with either bound counts as inside.
            if (i != 0) {
                if (startDay.contains(" ")) {
                    if (endDay.contains(" ")) {
                        String startTime = startDay.substring(0, startDay.indexOf(" ")).trim();
                        String endTime = endDay.substring(0, endDay.indexOf(" ")).trim();
                        String currentTime = currentDateString(c, 0, false, false);
                        if (currentTime.equals(startTime) || currentTime.equals(endTime)) {
                            i = 0;
                        }
                    }
                }
            }
        } catch (Exception e) {
            logMessage(3, "EXCEPTION.XIsNowInWindow: " + e.toString(), context);
            e.printStackTrace();
            i = -2;
        }
        return i;
    }

    /**
     * Writes 256 KB parts named chunkFilePath + five-digit number + ".part" and returns how many
     * parts were written. A 614400-byte file gives 262144 + 262144 + 90112 bytes, so 3 parts. An
     * empty file gives 0.
     */
    public static int splitFileIntoParts(File f, String chunkFilePath) throws IOException {

        int partCount = 1; // parts are numbered from 00001

        int sizeOfFiles = 1024 * 256;// 256 KB
        byte[] buffer = new byte[sizeOfFiles];

        FileInputStream fis = new FileInputStream(f);
        BufferedInputStream bis = new BufferedInputStream(fis);

        String name = f.getName();

        int tmp = 0;
        while ((tmp = bis.read(buffer)) > 0) {
            //write each chunk of data into separate file with different number in name

            String formattedPartCount = String.format("%05d", partCount);

            String newOut = chunkFilePath;
            newOut = newOut + formattedPartCount + ".part";
            File newFile = new File(newOut);
            newFile.createNewFile(); //if file already exists will do nothing
            // FileOutputStream truncates, so parts left from an earlier split with the same prefix
            // are overwritten.
            FileOutputStream out = new FileOutputStream(newFile);
            out.write(buffer, 0, tmp);//tmp is chunk size
            partCount++;
            out.close();
        }
        bis.close();
        return partCount-1;
    }

    /**
     * Applies userentry to every field of the surveys whose surveyid equals syncTask.surveyId and
     * whose detailalias equals detailAlias. It returns how many fields were updated, or -1 on
     * error. Updates made before the error stay.
     */
    public static int XMassUpdaterFromDetailAliasAnswerChange(String detailAlias, String userentry,
                                                              QueryRecord syncTask, Context context) {
        // for all fields of the current survey that share the same detail alias, apply the new answer
        int counter = 0;
        try {
            for (Map.Entry<String, ListSettings> currentStudyVisit : syncTask.syncTask.studyVisits.entrySet()) {
                String currentStudyVisitKey = currentStudyVisit.getKey().toString();
                ListSettings currentStudyVisitAttributes = currentStudyVisit.getValue();
                String thisStudyVisitID = currentStudyVisitAttributes.settings.get("studyvisitid");
                if (thisStudyVisitID.equals(syncTask.studyVisitId)) {
                    for (Map.Entry<String, VisitSurvey> currentSubjectVisitSurveys : currentStudyVisitAttributes.options.entrySet()) {
                        String currentSubjectVisitSurveyKey = currentSubjectVisitSurveys.getKey().toString();
                        VisitSurvey currentSubjectVisitSurveyAttributes = currentSubjectVisitSurveys.getValue();
                        String thisSubjectSurveyID = "null";
                        try {
                            thisSubjectSurveyID = currentSubjectVisitSurveyAttributes.attributes.get("surveyid");
                        } catch (Exception e) {

                        }
                        if (thisSubjectSurveyID == null) thisSubjectSurveyID = "null";
                        if (thisSubjectSurveyID.equals(syncTask.surveyId)) {
                            String thisVisitSurveyID = currentSubjectVisitSurveyAttributes.attributes.get("visitsurveyid");

                            for (Map.Entry<String, FilterMaps> firstMap : currentSubjectVisitSurveyAttributes.survey.pages.entrySet()) {
                                String firstKey = firstMap.getKey().toString();
                                FilterMaps screenAttributes = firstMap.getValue();
                                // Only screens whose fourthMap lists the alias are scanned field
                                // by field.
                                if (screenAttributes.fourthMap.containsKey(detailAlias)) {
                                    for (Map.Entry<String, ControlData> secondMap : screenAttributes.secondMap.entrySet()) {
                                        ControlData fieldAttributes = secondMap.getValue();
                                        String fieldKey = secondMap.getKey().toString();
                                        String fieldDetailAlias = fieldAttributes.attributes.get("detailalias");
                                        // A field without an alias is compared as the text "null".
                                        if (fieldDetailAlias == null) fieldDetailAlias = "null";
                                        if (detailAlias.equals(fieldDetailAlias)) {
                                            applyFieldAnswer(fieldKey, userentry, syncTask, context, false, "XMassUpdaterFromDetailAliasAnswerChange");
                                            counter = counter + 1;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            }
        } catch (Exception e) {
            logMessage(3, "EXCEPTION125: " + e.toString(), context);
            e.printStackTrace();
            counter = -1;
        }
        return counter;
    }

    /**
     * A rotation of 0 or a null bitmap returns the input unchanged. When a new bitmap is produced,
     * the source is recycled and callers must stop using it.
     */
    public static Bitmap rotateBitmap(Context context, Bitmap d, int rotateDegree) {
        logMessage(3, "STARTING: XBitmapRotate", context);
        if (rotateDegree==0 || d==null)
            return  d;
        try
        {
            Matrix matrix = new Matrix();
            matrix.setRotate(rotateDegree, d.getWidth() / 2.0F, d.getHeight() / 2.0F);
            try
            {
                Bitmap strippedBitmap = Bitmap.createBitmap(d, 0, 0, d.getWidth(), d.getHeight(), matrix, true);
                // createBitmap may hand back the source itself. It is recycled only when a
                // different bitmap came back.
                if(d!=strippedBitmap){
                    d.recycle();
                    return strippedBitmap;
                }
                else
                {
                    return d;
                }
            }
            catch (OutOfMemoryError e) {
                // OutOfMemoryError is not an Exception. It leaves this method and reaches the
                // caller.
                throw e;
            }
        }

        catch (Exception e) {
            logMessage(3, "EXCEPTION.XBitmapRotate: " + e.toString(), context);
            e.printStackTrace();
        }
        return d;
    }



    /**
     * These fields are public and mutable, so they hold process-wide state that any class may
     * change.
     */
    public static float linewidth = 2.25F;
    public static boolean statusFlag = false;

    public static boolean modeFlag = false;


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
            if (queryRecord.syncTask.subjectItems != null) {
                Iterator iterator = queryRecord.syncTask.subjectItems.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    String fieldname = entry.getKey().toString();
                    ResultMapHolder fieldvalues = (ResultMapHolder) entry.getValue();
                    if (fieldvalues.entries.get("inlist") != null && fieldvalues.entries.get("inlist").toString().equals("1")) {
                        if (usenumbers) {
                            if (returnvals.length() == 0)
                                returnvals = String.valueOf(i);
                            else
                                returnvals = returnvals + "," + String.valueOf(i);
                        } else {
                            if (returnvals.length() == 0)
                                returnvals = (String) fieldvalues.entries.get("displayname");
                            else
                                returnvals = returnvals + "," + (String) fieldvalues.entries.get("displayname");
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
     * and limited to users with active access to the site in siteId. Returns "" for no rows or
     * any exception.
     */
    public static String getUserList(Context context, QueryRecord queryRecord, boolean excurjst, boolean limitbysite) {

        logMessage(3, "STARTING: XGetUserList", context);

        try {

            String returnvals;
            int i;
            String curval;
            String strsql;
            DbAdapter databaseHelper;
            Cursor c;

            // quotes in the values are doubled so they stay inside the SQL string literals
            if (excurjst)
                strsql = "select username from tbluser where active=1 and [EXCUR] and [LIMSITE] order by username".replace("[EXCUR]", "username<>'" + String.valueOf(queryRecord.username).replace("'", "''") + "'");
            else
                strsql = "select username from tbluser where active=1 and [EXCUR] and [LIMSITE] order by username".replace("[EXCUR]", "1=1");
            // The template carries both placeholders, so each branch must replace both before the
            // query runs.
            if (limitbysite)
                strsql = strsql.replace("[LIMSITE]", "userid in (select userid from tbluseraccess where active=1 and siteid='" + String.valueOf(queryRecord.siteId).replace("'", "''") + "')");
            else
                strsql = strsql.replace("[LIMSITE]", "1=1");

            returnvals = "";
            i = 0;

            databaseHelper = new DbAdapter(context);
            databaseHelper.openRead(context);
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

    public static String getSubjectLabel(Context context, StudyXmlLoader formData) {

        try {

            String returnvals = "Subject";

            // A key present with a null value returns null, not "Subject".
            if (formData.studyAttributes.containsKey("subjectlabelmask")) {
                returnvals = (String) formData.studyAttributes.get("subjectlabelmask");
            }

            return returnvals;

        } catch (Exception ex) {
            logMessage(3, "EXCEPTION151: " + ex.toString(), context);
            ex.printStackTrace();
        }

        return "Subject";

    }

    public static String getDefaultSubjectLabel(Context context, StudyXmlLoader formData, QueryRecord queryRecord) {

        return "Subject";

    }

    public static String getRepeatCount(Context context, StudyXmlLoader formData, String studyvisitid) {

        String returnvals = "";
        Iterator iterator;
        ListSettings curcrecord;

        try {

            iterator = formData.studyVisits.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry pair = (Map.Entry)iterator.next();
                curcrecord = (ListSettings)pair.getValue();
                // A visit without a studyvisitid throws here, which returns null; no match returns
                // "".
                if (((String) curcrecord.settings.get("studyvisitid")).equals(studyvisitid))
                    return (String) curcrecord.settings.get("repeatcount");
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
    public static String resolveMultiText(Context context, String editfieldvalue, QueryRecord p, boolean deanonymize, SurveyLoader fieldIndex, FilterMaps replacementSet) {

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
                                ControlData lookupResult = findLabelCc(context, fieldIndex, replacementSet, fields[i]);
                                if (lookupResult != null)
                                    tempfieldvalue = makeSafeText(context, (String) lookupResult.attributes.get("text"), false);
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
                                returnvals = y + "-" + padZero(m) + "-" + padZero(d);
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

    public static String formatDate(Context context, String origdatestr, boolean inctime, boolean newlinefordatetime) {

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
    public static String toKeyValueString(ResultMapHolder fieldvalues) {

        String returnvals = "";
        Iterator it;
        Map.Entry pairs;
        String k;
        String v;

        it = fieldvalues.entries.entrySet().iterator();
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
            if (queryRecord.timeShiftMinutes != 0) {
                calendar.add(Calendar.MINUTE, queryRecord.timeShiftMinutes);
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

    public static String toKeyValueString(ListSettings recorddata) {

        String returnvals = "";
        Iterator it;
        Map.Entry pairs;
        String k;
        String v;

        it = recorddata.settings.entrySet().iterator();
        while (it.hasNext()) {
            pairs = (Map.Entry)it.next();
            k = pairs.getKey().toString(); v = pairs.getValue().toString();
            returnvals += k + "='" + v + "'; ";
        }

        return returnvals;

    }

    public static String toKeyValueString(DataHolder parammap) {

        String returnvals = "";
        Iterator it;
        Map.Entry pairs;
        String k;
        String v;

        it = parammap.visitAttributes.entrySet().iterator();
        while (it.hasNext()) {
            pairs = (Map.Entry)it.next();
            k = pairs.getKey().toString(); v = pairs.getValue().toString();
            returnvals += k + "='" + v + "'; ";
        }

        return returnvals;

    }

    public static String toKeyValueString(SurveyXmlParser queryparams) {

        String returnvals = "";
        Iterator it;
        Map.Entry pairs;
        String k;
        String v;

        it = queryparams.visitAttributes.entrySet().iterator();
        while (it.hasNext()) {
            pairs = (Map.Entry)it.next();
            k = pairs.getKey().toString(); v = pairs.getValue().toString();
            returnvals += k + "='" + v + "'; ";
        }

        return returnvals;

    }

    public static String toKeyValueString(VisitSurvey responsemap) {

        String returnvals = "";
        Iterator it;
        Map.Entry pairs;
        String k;
        String v;

        it = responsemap.attributes.entrySet().iterator();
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
        DbAdapter databaseHelper;
        Cursor c;

        returnvals = "";
        databaseHelper = new DbAdapter(context);
        databaseHelper.openRead(context);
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




    public static boolean stateFlag = false;


    /**
     * Rebuilds connectionInfo for visit sid, picks one of its surveys and makes it current in
     * syncSettings, then switches to it by its subjectvisitsurveyid. Exceptions are logged, not
     * thrown.
     */
    public static void prepareGlobalsForFormLoad(Context context, QueryRecord syncSettings,
                                                 String callerTag, String sid,
                                                 boolean forceStart, String specificSvsId) {
        logMessage(3, "STARTING: XSuperPrepareGlobalsForFormLoad, whoami: " + callerTag +
                ", subjectvisitid: " + sid + ", forceloadfirstform: " + String.valueOf(forceStart), context);
        try {
            // subjectVisitId is set first because the SubjectLoader built next is given it.
            syncSettings.subjectVisitId = sid;
            syncSettings.connectionInfo = new SubjectLoader(context, syncSettings.studyId,
                    syncSettings.siteId, syncSettings.subjectId, syncSettings.syncTask,
                    syncSettings.deviceId, syncSettings.subjectVisitId, syncSettings,
                    "XSuperPrepareGlobalsForFormLoad");
            String currentVisitStatus = getSubjectVisitStatus(context, syncSettings);
            logMessage(3, "currentsubjectvisitstatus: " + currentVisitStatus, context);

            boolean visitMatched = false;
            String matchedSubjectVisitId = "";
            Iterator vIt = syncSettings.connectionInfo.visits.entrySet().iterator();
            // Only the first visit whose subjectvisitid equals sid is used. A visit without that
            // attribute throws, and the outer catch ends the whole load with subjectVisitId and
            // connectionInfo already replaced.
            while (vIt.hasNext() && !visitMatched) {
                Map.Entry vPair = (Map.Entry) vIt.next();
                DataHolder vHolder = (DataHolder) vPair.getValue();
                String subjectvisitid = (String) vHolder.visitAttributes.get("subjectvisitid");
                if (subjectvisitid.equals(sid)) {
                    visitMatched = true;
                    matchedSubjectVisitId = subjectvisitid;
                    syncSettings.studyVisitId = (String) vHolder.visitAttributes.get("studyvisitid");

                    boolean doneWorking = false;
                    int iterationRound = 0;
                    Iterator sIt = vHolder.answersByField.entrySet().iterator();
                    String seekMode = "";
                    // specificSvsId takes precedence over visit status and must not be null. A
                    // visit status of 1 picks the first survey in map order; any other status
                    // picks the first incomplete one.
                    if (specificSvsId.length() > 0) {
                        seekMode = "specificsvsid";
                    } else if (currentVisitStatus.equals("1")) {
                        seekMode = "indexzero";
                    } else {
                        seekMode = "firstincomplete";
                    }
                    logMessage(3, "seekmode: " + seekMode, context);

                    while (sIt.hasNext() && !doneWorking) {
                        Map.Entry sPair = (Map.Entry) sIt.next();
                        SurveyXmlParser currentSurveyHolder = (SurveyXmlParser) sPair.getValue();
                        boolean loadNow = false;

                        if (seekMode.equals("indexzero") && iterationRound == 0) {
                            loadNow = true;
                            doneWorking = true;
                        } else if (seekMode.equals("specificsvsid")) {
                            String subjectvisitsurveyid = (String) currentSurveyHolder.visitAttributes.get("subjectvisitsurveyid");
                            if (subjectvisitsurveyid.equals(specificSvsId)) {
                                loadNow = true;
                                doneWorking = true;
                            }
                        } else if (seekMode.equals("firstincomplete")) {
                            // Statuses 1, 6, 3 and 7 are passed over. A missing status counts as
                            // empty and is treated as incomplete.
                            String surveyStatus = (String) currentSurveyHolder.visitAttributes.get("status");
                            if (surveyStatus == null) { surveyStatus = ""; }
                            if (surveyStatus.equals("1") || surveyStatus.equals("6") ||
                                    surveyStatus.equals("3") || surveyStatus.equals("7")) {
                                // surveys with these statuses are skipped
                            } else {
                                String currentSurveyId = (String) currentSurveyHolder.visitAttributes.get("surveyid");
                                String mainDirExists = getStoragePath(context) + "/main";
                                String mainStudyDirExists = mainDirExists + "/STUDY_" + syncSettings.studyId;
                                // Example: phone 42 and surveyid 7 give
                                // <storage>/main/STUDY_42/7.xab.
                                String fullPathStudyExists = mainStudyDirExists + "/" + currentSurveyId + ".xab";
                                File fullFileStudyExists = new File(fullPathStudyExists);
                                if (fullFileStudyExists.exists()) {
                                    loadNow = true;
                                    doneWorking = true;
                                } else {
                                    logMessage(3, "EXCEPTION.dlev.NOT EXISTS: " + currentSurveyId, context);
                                    // A missing form file ends the search without loading
                                    // anything, so later incomplete surveys are not tried. Only
                                    // forceStart still loads this survey.
                                    doneWorking = true;
                                }
                            }
                        }

                        // With forceStart, every survey reached before doneWorking is loaded in
                        // turn, so the last one loaded wins. Example: in firstincomplete mode with
                        // statuses 1, 6, 0, only the third survey loads normally. With forceStart
                        // all three load in order, applyVisitStartDate runs three times, and the
                        // third survey's ids remain.
                        if (forceStart) {
                            loadNow = true;
                        }

                        if (loadNow) {
                            String visitsurveyid = (String) currentSurveyHolder.visitAttributes.get("visitsurveyid");
                            String subjectvisitsurveyid = (String) currentSurveyHolder.visitAttributes.get("subjectvisitsurveyid");
                            // These assignments make this survey the current one for the rest of
                            // the class. status is matched against visitsurveyid in
                            // loadPickerOptions, changeZOrder and applyAliasesOnFormLoad.
                            // lastError is matched against subjectvisitsurveyid in
                            // applyFieldAnswer.
                            syncSettings.surveyId = (String) currentSurveyHolder.visitAttributes.get("surveyid");
                            syncSettings.visitSurveyId = visitsurveyid;
                            syncSettings.subjectVisitSurveyId = subjectvisitsurveyid;
                            syncSettings.pageIndex = "0";
                            String statusZero = getSubjectVisitStatus(context, syncSettings);
                            if (statusZero.equals("1")) {
                                syncSettings.isSyncing = true;
                                syncSettings.isOffline = false;
                                syncSettings.hasUpdates = true;
                                syncSettings.isReady = false;
                            } else {
                                syncSettings.isSyncing = true;
                                syncSettings.isOffline = false;
                                syncSettings.hasUpdates = true;
                                syncSettings.isReady = false;
                            }
                            String currentDateTimeString = currentDateString(syncSettings, 0, true, false);
                            applyVisitStartDate(context, syncSettings, currentDateTimeString);
                        }

                        iterationRound++;
                    }
                }
            }
            if (visitMatched) {
                logMessage(3, "matchhit, starting XSmartSwitch", context);
                // lastError is not reset on entry, so an empty value here means nothing has set
                // it, in this call or earlier. The retry passes forceStart true and the catcher
                // tag, so this recursion happens at most once.
                if (syncSettings.subjectVisitSurveyId.length() == 0 && !callerTag.equals("XSuperPrepareGlobalsForFormLoadRecursiveCatcher")) {
                    logMessage(3, "SUPERGLOBAL RECOVERY ATTEMPT TRIGGERED", context);
                    String currentSID = matchedSubjectVisitId;
                    prepareGlobalsForFormLoad(context, syncSettings, "XSuperPrepareGlobalsForFormLoadRecursiveCatcher", currentSID, true, specificSvsId);
                } else {
                    // After a hit the switch is keyed on lastError, the subjectvisitsurveyid
                    // chosen above.
                    smartSwitchByVisitSurveyId(syncSettings, "", syncSettings.subjectVisitSurveyId, context, "XSuperPrepareGlobalsForFormLoad");
                    syncSettings.modeLeft = "HIDELEFT";
                    syncSettings.modeTop = "SVSNEW";
                    syncSettings.modeRight = "SVSNEW";
                    syncSettings.modeDialog = "";
                }
            } else {
                logMessage(3, "exception.b.MATCH HIT FALSE", context);
            }
        } catch (Exception e) {
            logMessage(3, "EXCEPTION: " + e.toString(), context);
            e.printStackTrace();
        }
    }

    /**
     * Fills targetList with each language's attributes under keys 1, 2, 3 and so on, in the
     * iteration order of entries. Existing keys with those numbers are replaced. The label is only
     * logged.
     */
    public static void loadLanguageList(Context context, QueryRecord syncSettings, LinkedHashMap targetList) {
        logMessage(3, "STARTING: XLoadLangList", context);
        try {
            Iterator langIt = syncSettings.languageSettings.entries.entrySet().iterator();
            int locali = 1;
            while (langIt.hasNext()) {
                Map.Entry lPair = (Map.Entry)langIt.next();
                ListItem languageitem = (ListItem)lPair.getValue();
                String thisLabel = languageitem.language.text1;
                logMessage(3, "cla lang: " + thisLabel, context);
                targetList.put(locali, languageitem.language.text2);
                locali++;
            }
        } catch (Exception e) {
            logMessage(3, "EXCEPTION.XLoadLangList: " + e.toString(), context);
            e.printStackTrace();
        }
    }

    /**
     * Sets name on the picker whose map key equals indexName exactly, case included, unlike
     * loadPickerOptions. If nothing matches, nothing changes.
     */
    public static void setItemValue(Context context, SurveyLoader surveyLoader, String indexName, String value) {
        try {
            Iterator pi = surveyLoader.pickers.entrySet().iterator();
            while (pi.hasNext()) {
                Map.Entry pPair = (Map.Entry)pi.next();
                String thisPickerName = pPair.getKey().toString();
                if (thisPickerName.equals(indexName)) {
                    SubjectData thisPickerHolder = (SubjectData)pPair.getValue();
                    thisPickerHolder.name = value;
                    break;
                }
            } //end of pickers iterator
        } catch (Exception e) {
            logMessage(3, "EXCEPTION: " + e.toString(), context);
            e.printStackTrace();
        }
    }

    /**
     * Reads every key/string pair of every dict into targetReference. A later pair with the same
     * key replaces an earlier one. Parse errors are logged and keep the pairs put so far.
     */
    public static void parseColorPlist(Context context, String plistcontent, LinkedHashMap targetReference) {
        logMessage(3, "STARTING: GLOB_PROCESS_COLOR_XML", context);
        try {
            // The text is encoded with the platform default charset, which is UTF-8 on Android.
            InputStream inputStream = new ByteArrayInputStream(plistcontent.getBytes());
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // keep external entities and DTDs out of the parse
            try {
                // If the parser rejects one of these features, the setFeature calls after it in
                // this block are skipped and parsing still goes on.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (Exception ignored) {
                // parser does not support these features
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            InputSource inputSourceX = new InputSource(inputStream);
            Document doc = builder.parse(inputSourceX);
            NodeList plistNodes = doc.getElementsByTagName("plist");
            for(int s = 0; s < plistNodes.getLength(); s++) {
                Element thisPlistElement = (Element) plistNodes.item(s);
                NodeList dictNodes = thisPlistElement.getElementsByTagName("dict");
                for(int f = 0; f < dictNodes.getLength(); f++) {
                    Element thisDictElement = (Element) dictNodes.item(f);
                    // getElementsByTagName matches all descendants, so a nested dict's keys are
                    // also read again by its outer dict. Keys and values are paired by position,
                    // so the values must be string elements in key order. A key with no string at
                    // its position throws and ends the parse.
                    NodeList keys = thisDictElement.getElementsByTagName("key");
                    NodeList stringValues = thisDictElement.getElementsByTagName("string");
                    for (int key = 0;key < keys.getLength(); key++) {
                        Node keyNode = keys.item(key);
                        Node stringValuesNode = stringValues.item(key);
                        targetReference.put(keyNode.getTextContent(), stringValuesNode.getTextContent());
                    }
                }
            }
        } catch (Exception e) {
            logMessage(3, "EXCEPTION.GLOB_PROCESS_COLOR_XML: " + e.toString(), context);
            e.printStackTrace();
        }
    }

    /**
     * Copies page optionPackageIndex of the named picker's options in the current survey into
     * options, keyed by option number as an int. Picker names match ignoring case. Values that are
     * empty after trimming are skipped.
     */
    public static void loadPickerOptions(Context context, LinkedHashMap options, String pickerName, QueryRecord syncSettings, int optionPackageIndex) {
        try {
            boolean surveyMatchHit = false;
            //step1 iterate on visits
            Iterator sv = syncSettings.syncTask.studyVisits.entrySet().iterator();
            while (sv.hasNext() && !surveyMatchHit) {
                Map.Entry vPair = (Map.Entry) sv.next();
                String studyVisitName = vPair.getKey().toString();
                ListSettings currentListSettings = (ListSettings) vPair.getValue();
                String studyvisitid = (String) currentListSettings.settings.get("studyvisitid");
                if (studyvisitid.equals(syncSettings.studyVisitId)) {
                    //step2 iterate on surveys.
                    Iterator sd = currentListSettings.options.entrySet().iterator();
                    while (sd.hasNext() && !surveyMatchHit) {
                        Map.Entry sPair = (Map.Entry) sd.next();
                        String surveyName = sPair.getKey().toString();
                        VisitSurvey surveys = (VisitSurvey) sPair.getValue();
                        String surveyid = (String) surveys.attributes.get("surveyid");
                        String visitsurveyid = (String) surveys.attributes.get("visitsurveyid");
                        if (visitsurveyid.equals(syncSettings.visitSurveyId)) {
                            // The search ends at the first matching survey even when none of its
                            // pickers match.
                            surveyMatchHit = true;
                            boolean pickerMatchResult = false;
                            Iterator pi = surveys.survey.pickers.entrySet().iterator();
                            while (pi.hasNext() && !pickerMatchResult) {
                                Map.Entry pPair = (Map.Entry) pi.next();
                                SubjectData thisPickerHolder = (SubjectData) pPair.getValue();
                                String thisPickerName = (String) thisPickerHolder.entries.get("pickername");
                                if (thisPickerName.equalsIgnoreCase(pickerName)) {
                                    pickerMatchResult = true;
                                    // find desired page of options
                                    ResultMapHolder targetOptionsPackagePackage = (ResultMapHolder)thisPickerHolder.indexes.get(Integer.valueOf(optionPackageIndex));
                                    Map targetOptionsPackage = targetOptionsPackagePackage.entries;
                                    // publish desired page
                                    Iterator ai = targetOptionsPackage.entrySet().iterator();
                                    while (ai.hasNext()) {
                                        Map.Entry pPair2 = (Map.Entry) ai.next();
                                        ResultMapHolder resultHolder = (ResultMapHolder) pPair2.getValue();
                                        String thisOptionNo = pPair2.getKey().toString();
                                        String optionvalue = (String) resultHolder.entries.get("optionvalue");
                                        if (optionvalue.trim().length() > 0) {
                                            // Option keys must parse as int. A non-numeric key
                                            // stops the copy and keeps the options already put.
                                            // Existing keys in options are replaced.
                                            options.put(Integer.parseInt(thisOptionNo), optionvalue);
                                        }
                                    }
                                }//loading pickercontents
                            }//pickers iterator
                        } //surveyname matchhit condition
                    } //surveys iterator
                } //studyvisitname matchhit condition
            } //sv iterator
        } catch (Exception e) {
            logMessage(3, "EXCEPTION118: " + e.toString(), context);
            e.printStackTrace();
        }
    }

    /**
     * Puts the non-blank entries of sourceArray into targetTable under keys 1, 2, 3 and so on.
     * Example: {"b", " ", "a"} unsorted gives 1=b, 2=a. Sorted, it gives 1=a, 2=b, because the
     * blank sorts first and is skipped without using a number.
     */
    public static void fillChoicesFromArray(Context context, LinkedHashMap targetTable, String[] sourceArray, boolean sortOperation) {
        logMessage(3, "STARTING: XFillHashChoicesFromStringArray", context);
        try {
            int arrayCounter = 1;
            if(sortOperation) {
                // Sorts the caller's array in place, so its order changes for the caller too.
                Arrays.sort(sourceArray);
            }
            for (int i = 0; i < sourceArray.length; i++) {
                if (sourceArray[i].trim().length() > 0) {
                    targetTable.put(arrayCounter, sourceArray[i]);
                    arrayCounter++;
                }
            }
        } catch (Exception e) {
            logMessage(3, "EXCEPTION: " + e.toString(), context);
            e.printStackTrace();
        }
    }

    /**
     * Shifts a visit's scheduled window to basedate plus startpoint and endpoint, first in
     * tblsubjectvisit and then in the loaded visit map. startpoint and endpoint must be decimal
     * ints. Otherwise a NumberFormatException is logged before anything is written.
     */
    public static void updateDependentVisitScheduling(QueryRecord syncSettings, Context context, String svisitid, String basedate, String startpoint, String endpoint) {
        logMessage(3, "STARTING: XUpdateDependentVisitScheduling, svid: " + svisitid + ", startpoint: " + startpoint + ", endpoint: " + endpoint, context);
        try {
            //sql query begin
            Date datestart1 = parseDate(context, basedate);
            Date datestart2 = parseDate(context, basedate);
            Date newdatestart = addSecondsToDate(Integer.parseInt(startpoint), datestart1);
            Date newdateend = addSecondsToDate(Integer.parseInt(endpoint), datestart2);
            String newstartstr = formatTimestamp(newdatestart);
            String newendstr = formatTimestamp(newdateend);
            logMessage(3, "newstartstr: " + newstartstr, context);
            logMessage(3, "newendstr: " + newendstr, context);
            // quotes in the id are doubled so it stays inside its SQL literal
            String safeSvisitId = svisitid == null ? null : svisitid.replace("'", "''");
            String sqltext2 = "update tblsubjectvisit set localnew='1',lastupdate='" + currentDateString(syncSettings, 0, true, true) + "', scheduledstartdate='" + newstartstr + "', scheduledenddate='" + newendstr + "' where subjectvisitid='" + safeSvisitId + "';";
            // executeSqlWithRetry logs rather than throws, so the in-memory dates below are
            // updated even when the SQL fails. The row is written first, so if no loaded visit
            // matches, the row has still changed and only the log line below records the miss.
            executeSqlWithRetry(sqltext2, context, true);
            //sql query end
            boolean svisitResult = false;
            Iterator pi = syncSettings.connectionInfo.visits.entrySet().iterator();
            while (pi.hasNext()) {
                Map.Entry pPair = (Map.Entry) pi.next();
                DataHolder tryAnswer = (DataHolder)pPair.getValue();
                String subjectvisitid = (String) tryAnswer.visitAttributes.get("subjectvisitid");
                if (subjectvisitid.equals(svisitid)) {
                    tryAnswer.visitAttributes.put("scheduledstartdate", newstartstr);
                    tryAnswer.visitAttributes.put("scheduledenddate", newendstr);
                    svisitResult = true;
                    break;
                }
            }
            if (svisitResult == false) {
                logMessage(3, "EXCEPTION XUpdateDependentVisitScheduling NONONO", context);
            } else {
                logMessage(3, "OKOKOK.XUpdateDependentVisitScheduling", context);
            }
        } catch (Exception e) {
            logMessage(3, "EXCEPTION: " + e.toString(), context);
            e.printStackTrace();
        }
    }

    /**
     * Moves fieldname, together with the run of higher-z entries right after it, to the start
     * ("-1") or end ("1") of the z-order map. This acts on the first page of the current survey
     * that holds the field. Only the iteration order changes; the stored z values are kept.
     */
    public static void changeZOrder(QueryRecord syncSettings, String fieldname, String zordercommand, Context context) {
        try {
            String surveyid = "";
            if (zordercommand.startsWith("JS#")) {
                logMessage(3, "EXCEPTION.H.need to change JS before reaching here!!!", context);
            }

            boolean visitFound = false;
            //step1 iterate on visits
            Iterator sv = syncSettings.syncTask.studyVisits.entrySet().iterator();
            while (sv.hasNext() && !visitFound) {
                Map.Entry vPair = (Map.Entry)sv.next();
                String studyVisitName = vPair.getKey().toString();
                ListSettings currentListSettings = (ListSettings)vPair.getValue();
                String studyvisitid = (String)currentListSettings.settings.get("studyvisitid");
                if (studyvisitid.equals(syncSettings.studyVisitId)) {
                    visitFound = true;
                    boolean surveyFound = false;
                    //step2 iterate on surveys.
                    Iterator sd = currentListSettings.options.entrySet().iterator();
                    while (sd.hasNext() && !surveyFound){
                        Map.Entry sPair = (Map.Entry)sd.next();
                        String surveyName = sPair.getKey().toString();
                        VisitSurvey surveys = (VisitSurvey)sPair.getValue();
                        surveyid = (String)surveys.attributes.get("surveyid");
                        String visitsurveyid = (String)surveys.attributes.get("visitsurveyid");
                        if (visitsurveyid.equals(syncSettings.visitSurveyId)) {
                            surveyFound = true;
                            //we have now reached the correct survey here.
                            boolean subSurveyFound = false;
                            int localFocus = 0;
                            Iterator oi = surveys.survey.pages.entrySet().iterator();
                            while (oi.hasNext() && !subSurveyFound) {
                                Map.Entry oPair = (Map.Entry) oi.next();
                                String oCounter = oPair.getKey().toString();
                                FilterMaps thisMap = (FilterMaps)oPair.getValue();
                                localFocus = localFocus + 1;
                                // The first page whose secondMap has the field is the one changed;
                                // later pages are not searched.
                                if (thisMap.secondMap.containsKey(fieldname)) {
                                    subSurveyFound = true;
                                    // split the z-order entries: the field and the run of higher
                                    // values right after it go to front, all others to back.
                                    LinkedHashMap front, back;
                                    front = new LinkedHashMap();
                                    back = new LinkedHashMap();
                                    // Example: entries a=1, b=2, c=3, d=4, e=2 with fieldname b
                                    // give front b, c, d and back a, e. The run ends at e because
                                    // 2 is not above 2. Each entry is compared with the field's
                                    // own z, not with its neighbour. "-1" rebuilds the order as b,
                                    // c, d, a, e; "1" as a, e, b, c, d.
                                    Iterator ze = thisMap.thirdMap.entrySet().iterator();
                                    boolean zOver = false;
                                    int zZ = 0;
                                    while (ze.hasNext()) {
                                        Map.Entry zPair = (Map.Entry)ze.next();
                                        String iFieldname = zPair.getKey().toString();
                                        // Values must be Integer; anything else throws
                                        // ClassCastException. This happens before the map is
                                        // cleared, so the map is left as it was.
                                        int iZ = (int)zPair.getValue();
                                        if (iFieldname.equals(fieldname)) {
                                            front.put(iFieldname, iZ);
                                            zOver = true;
                                            zZ = iZ;
                                        } else {
                                            if (zOver) {
                                                if (iZ > zZ) {
                                                    front.put(iFieldname, iZ);
                                                } else {
                                                    zOver = false;
                                                    back.put(iFieldname, iZ);
                                                }
                                            } else {
                                                back.put(iFieldname, iZ);
                                            }
                                        }
                                    }
                                    // rebuild the z-order map in the new order.
                                    thisMap.thirdMap.clear();
                                    boolean lower = false, higher = false;
                                    if (zordercommand.equals("-1")) {
                                        lower = true;
                                    } else if (zordercommand.equals("1")) {
                                        higher = true;
                                    } else {
                                        logMessage(3, "EXCEPTION.unexpected zordercommand: " + zordercommand + ", surveyid: " + surveyid, context);
                                    }
                                    if (lower == true) {
                                        ze = front.entrySet().iterator();
                                        while (ze.hasNext()) {
                                            Map.Entry zPair = (Map.Entry)ze.next();
                                            thisMap.thirdMap.put(zPair.getKey().toString(), Integer.valueOf((int)zPair.getValue()));
                                        }
                                    }
                                    ze = back.entrySet().iterator();
                                    while (ze.hasNext()) {
                                        Map.Entry zPair = (Map.Entry)ze.next();
                                        thisMap.thirdMap.put(zPair.getKey().toString(), Integer.valueOf((int)zPair.getValue()));
                                    }
                                    if (higher == true) {
                                        ze = front.entrySet().iterator();
                                        while (ze.hasNext()) {
                                            Map.Entry zPair = (Map.Entry)ze.next();
                                            thisMap.thirdMap.put(zPair.getKey().toString(), Integer.valueOf((int)zPair.getValue()));
                                        }
                                    }
                                    break;
                                }
                            } //end of oi iterator
                            if (subSurveyFound == false) {
                                logMessage(3, "globfunc-zorder-change2 trying to operated on nonexistent object: " + fieldname, context);
                            }
                        } //surveyname matchhit condition
                    } //surveys iterator
                } //studyvisitname matchhit condition
            } //sv iterator
        } catch (Exception e) {
            logMessage(3, "EXCEPTION: " + e.toString(), context);
            e.printStackTrace();
        }
    }

    /**
     * Copies src over dst, creating or truncating dst. Close failures are swallowed, including the
     * NullPointerException of a channel that never opened. That way an error from opening or
     * transferring is the one thrown.
     */
    public static void copyFile(File src, File dst) throws IOException {
        FileChannel inChannel = null, outChannel = null;
        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        } finally {
            try { inChannel.close(); } catch (Exception e) { }
            try { outChannel.close(); } catch (Exception e) { }
        }
    }

    /**
     * Runs query once the database opens, retrying the open with no upper limit. forcewrite only
     * decides how a failure is logged; errors never reach the caller.
     */
    public static void executeSqlWithRetry(String query, Context context, boolean forcewrite) {
        try {
            DbAdapter mDbHelper = new DbAdapter(context);
            boolean dbWriteScored = false;
            int counter = 0;
            while (!dbWriteScored) {
                // Once 50 opens have failed, each further attempt also logs at level 2. The
                // retrying itself never stops.
                if (counter >= 50) {
                    logMessage(2, "while.e", context);
                }
                counter++;
                try {
                    mDbHelper.openWrite(context);
                    dbWriteScored = true;
                } catch (Exception dberr) {
                    logMessage(3, "pausing for db access", context);
                    final long minDelay = 1000, maxExtraDelay = 1000; //1000ms = 1s, so we wait at least 1000ms, but no more than 2000ms
                    // Waits 1000 to 1999 ms on the calling thread. For example, elapsedRealtime
                    // 123456 gives 1000 + 456 = 1456 ms. An interrupt during the sleep lands in
                    // the outer catch, and the query is not run.
                    Thread.sleep(minDelay + (SystemClock.elapsedRealtime() % maxExtraDelay));
                }
            }
            mDbHelper.execSql(query);
            mDbHelper.close();
        } catch (Exception e) {
            if (forcewrite) {
                logMessage(3, "EXCEPTION87: " + e.toString(), context);
                e.printStackTrace();
            } else {
                logMessage(2, "planned EXCEPTION: " + e.toString(), context);
            }
        }
    }

    /**
     * Applies detail aliases to the current survey's fields that have no answer yet
     * or whose alias overrides the answer.
     * @param whoami caller tag used in the log
     */
    private static void applyAliasesOnFormLoad(String whoami, QueryRecord syncSettings, Context context) {
        logMessage(3, "STARTING: XInitialFormLoadAliasAction, whoami: " + whoami, context);
        try {
            String currentSurveyStatus = getCurrentSurveyStatus(context, syncSettings, "");
            // A current survey status of 1 skips all alias handling.
            if (currentSurveyStatus.equals("1")) {
                //do nothing.
            } else {
                //step1 iterate on visits
                Iterator sv = syncSettings.syncTask.studyVisits.entrySet().iterator();
                // Unlike the other lookups here, these loops do not stop at the first match, so
                // every matching visit and survey is processed.
                while (sv.hasNext()) {
                    Map.Entry vPair = (Map.Entry) sv.next();
                    String studyVisitName = vPair.getKey().toString();
                    ListSettings currentListSettings = (ListSettings) vPair.getValue();
                    String studyvisitid = (String) currentListSettings.settings.get("studyvisitid");
                    if (studyvisitid.equals(syncSettings.studyVisitId)) {
                        //step2 iterate on surveys.
                        Iterator sd = currentListSettings.options.entrySet().iterator();
                        while (sd.hasNext()) {
                            Map.Entry sPair = (Map.Entry) sd.next();
                            String surveyName = sPair.getKey().toString();
                            VisitSurvey surveys = (VisitSurvey) sPair.getValue();
                            String surveyid = (String) surveys.attributes.get("surveyid");
                            String visitsurveyid = (String) surveys.attributes.get("visitsurveyid");
                            if (visitsurveyid.equals(syncSettings.visitSurveyId)) {
                                // process aliases
                                surveys.survey.loadSurveyIfNeeded("XInitialFormLoadAliasAction");
                                Iterator oi = surveys.survey.pages.entrySet().iterator();
                                while (oi.hasNext()) {
                                    Map.Entry oPair = (Map.Entry)oi.next();
                                    FilterMaps currentPage = (FilterMaps)oPair.getValue();
                                    Iterator ei = currentPage.secondMap.entrySet().iterator();
                                    while (ei.hasNext()) {
                                        Map.Entry iPair = (Map.Entry)ei.next();
                                        ControlData iHolder = (ControlData)iPair.getValue();
                                        String detailalias = (String)iHolder.attributes.get("detailalias");
                                        if (detailalias == null) { detailalias = ""; }
                                        String controlTag = detailalias;
                                        if (controlTag.length() > 0) {
                                            String fieldname = iPair.getKey().toString();
                                            String aliasoverrides = (String)iHolder.attributes.get("aliasoverrides");
                                            // Without aliasoverrides only empty answers are
                                            // filled; a value of 1 replaces an existing answer
                                            // too.
                                            if (aliasoverrides == null) { aliasoverrides = "0"; }
                                            String subjectAnswer = getSubjectAnswer(context, syncSettings, fieldname, true);
                                            if ((subjectAnswer.length() == 0) || aliasoverrides.equals("1")) {
                                                String answerOptionValue = getDemoValue(context, syncSettings, controlTag);
                                                if (answerOptionValue.length() == 0) {
                                                    // an empty value is applied to the field as well
                                                }
                                                // Recorded as an automatic change because
                                                // forceUserDefined is false.
                                                applyFieldAnswer(fieldname, answerOptionValue, syncSettings, context, false, "XInitialFormLoadAliasAction");
                                            }
                                        }
                                    }
                                }
                            } //surveyname matchhit condition
                        } //surveys iterator
                    } //studyvisitname matchhit condition
                } //sv iterator
            }
        } catch (Exception e) {
            logMessage(3, "EXCEPTION: " + e.toString(), context);
            e.printStackTrace();
        }
    }

    /**
     * Stores fieldvalue as the answer to fieldname and writes event 1105. The target is the survey
     * whose subjectvisitsurveyid equals subjectVisitSurveyId, within the visit whose subjectvisitid
     * equals subjectVisitId. Any earlier answer is replaced. Without a match, nothing is stored or
     * logged.
     */
    public static void applyFieldAnswer(String fieldname, String fieldvalue, QueryRecord syncSettings, Context context, boolean forceUserDefined, String whoami) {
        try {
            boolean areWeCool = false;
            Iterator pi = syncSettings.connectionInfo.visits.entrySet().iterator();
            while (pi.hasNext() && !areWeCool) {
                Map.Entry pPair = (Map.Entry) pi.next();
                String visitLabel = pPair.getKey().toString();
                DataHolder visitdata = (DataHolder) pPair.getValue();
                String sid = (String) visitdata.visitAttributes.get("subjectvisitid");
                if (sid.equals(syncSettings.subjectVisitId)) {
                    // current visit has been found, iterate its surveys.
                    Iterator ii = visitdata.answersByField.entrySet().iterator();
                    boolean targetAnswerIndex = false;
                    while (ii.hasNext() && !targetAnswerIndex) {
                        Map.Entry iPair = (Map.Entry) ii.next();
                        String questionaireKey = iPair.getKey().toString();
                        SurveyXmlParser currentQuestionaire = (SurveyXmlParser)iPair.getValue();
                        String visitsurveyid = (String) currentQuestionaire.visitAttributes.get("subjectvisitsurveyid");
                        if (visitsurveyid.equals(syncSettings.subjectVisitSurveyId)) {
                            targetAnswerIndex = true;
                            areWeCool = true;
                            ResultMapHolder thisAnswer = new ResultMapHolder();
                            thisAnswer.entries.put("fieldname", fieldname);
                            thisAnswer.entries.put("answervalue", fieldvalue);
                            thisAnswer.entries.put("userid", syncSettings.userId);
                            thisAnswer.entries.put("lastdevice", syncSettings.deviceId);
                            String currentDateTimeString = currentDateString(syncSettings, 0, true, true);
                            thisAnswer.entries.put("lastupdate", currentDateTimeString);
                            currentQuestionaire.answersByField.put(fieldname, thisAnswer);
                            // extraD and extraE hold the last field and value written and are set
                            // before the event is written.
                            syncSettings.extraD = fieldname;
                            syncSettings.extraE = fieldvalue;
                            if (forceUserDefined) {
                                AnalyticsTracker.writeEventFile(context, 1105, syncSettings, "from XCompleteAnswerChangePostAlias", "Form field " + fieldname + "'s value set to [" + fieldvalue + "] (by user)", "user.form." + fieldname, fieldvalue, "Started by " + whoami + ", then XCompleteAnswerChangePostAlias");
                            } else {
                                AnalyticsTracker.writeEventFile(context, 1105, syncSettings, "from XCompleteAnswerChangePostAlias", "Form field " + fieldname + "'s value set to [" + fieldvalue + "] (by auto)", "auto.form." + fieldname, fieldvalue, "Started by " + whoami + ", then XCompleteAnswerChangePostAlias");
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            logMessage(3, "EXCEPTION126: " + e.toString(), context);
            e.printStackTrace();
        }
    }

    /**
     * True when y lies in sortColumn-maxRetries..sortColumn and x lies in either 0..retryCount or
     * sortOrder-retryCount..sortOrder, all bounds inclusive. Example: retryCount 40, sortOrder
     * 1080, sortColumn 1920 and maxRetries 100 accept x 0..40 or 1040..1080 with y 1820..1920. x
     * 500 is rejected.
     */
    public static boolean isPointInFormBounds(Context context, int x, int y, QueryRecord syncSettings) {
        boolean result = false;
        try {
            if (((x >= 0 && x <= syncSettings.navButtonWidth) || (x >= (syncSettings.pageWidth - syncSettings.navButtonWidth) && x <= syncSettings.pageWidth)) && (y >= (syncSettings.pageHeight - syncSettings.navButtonHeight) && y <= syncSettings.pageHeight)) {
                result = true;
            } else {
                result = false;
            }
        } catch (Exception e) {
            logMessage(3, "EXCEPTION: " + e.toString(), context);
            e.printStackTrace();
        }
        return result;
    }



    public static boolean isAudioRecorded(Context context, QueryRecord syncData)
    {
        try
        {
            boolean functionResult = false;
            boolean foundRecord = false;
            
            Iterator visitIterator = syncData.connectionInfo.visits.entrySet().iterator();

            while (visitIterator.hasNext() && foundRecord == false)
            {
                Map.Entry visitEntry = (Map.Entry)visitIterator.next();

                DataHolder currentVisit = (DataHolder) visitEntry.getValue();

                String subjectVisitID = (String)currentVisit.visitAttributes.get("subjectvisitid");

                // Only surveys under the visit whose subjectvisitid equals subjectVisitId are
                // checked.
                if (syncData.subjectVisitId.equals(subjectVisitID))  {


                    Iterator surveysIterator = currentVisit.answersByField.entrySet().iterator();

                    while(surveysIterator.hasNext() && foundRecord == false)
                    {
                        Map.Entry surveyEntry = (Map.Entry)surveysIterator.next();

                        SurveyXmlParser currentSurvey = (SurveyXmlParser)surveyEntry.getValue();


                        String subjectVisitSurveyID = (String)currentSurvey.visitAttributes.get("subjectvisitsurveyid");

                        // The search stops at the first survey whose subjectvisitsurveyid equals
                        // syncData.subjectVisitSurveyId. A missing recordaudio counts as not "1".
                        // With no
                        // match, or on any exception, the result is false.
                        if (subjectVisitSurveyID.equals(syncData.subjectVisitSurveyId)){
                                String recordAudio = (String) currentSurvey.visitAttributes.get("recordaudio");

                                if (recordAudio == null) {
                                    recordAudio = "";
                                }
                            if (recordAudio.equals("1"))
                            {
                                functionResult = true;
                                foundRecord = true;
                            }
                            else
                            {
                                functionResult = false;
                                foundRecord = true;
                            }
                        }
                    }
                }
            }

            return functionResult;
        }
        catch (Exception e)
        {
            logMessage(3, "EXCEPTION104: " + e.toString(), context);
            e.printStackTrace();
            return false;
        }
    }


    private static boolean addSurveyAfterCurrent(Context context, QueryRecord VARS, SurveyXmlParser svs, String targetTaskId, String xObjectId, String syncTask)
    {
        logMessage(3, "STARTING: XTriggerExec_AddNewSVSAfterCurrentOne_FillNewSVS", context);
        
        try
        {
            String availableStudyVisitId = null;
            String visitName = "";
            String nameMap = "";
            String defaultStatus = "";
            String lastError = "";
            String targetSVSId = "";
            String recordAudio = "";
            boolean visitIsFound = false;

            Iterator mapIterator = VARS.syncTask.studyVisits.entrySet().iterator();

            // Only the first visit whose studyvisitid equals VARS.studyVisitId is scanned.
            while (mapIterator.hasNext() && visitIsFound == false)
            {
                Map.Entry visitEntry = (Map.Entry)mapIterator.next();

                String mapEntryKey = visitEntry.getKey().toString();

                ListSettings currentVisit = (ListSettings) visitEntry.getValue();

                String itValue = (String)currentVisit.settings.get("studyvisitid");

                if (itValue.equals(VARS.studyVisitId))
                {
                    visitIsFound = true;

                    Iterator surveysIterator = currentVisit.options.entrySet().iterator();

                    // This loop has no early exit, so if several surveys share targetTaskId, the
                    // last one in map order supplies the values. Attributes a survey lacks keep
                    // their "" defaults.
                    while (surveysIterator.hasNext())
                    {
                        Map.Entry surveyEntry = (Map.Entry)surveysIterator.next();

                        String surveyEntryKey = surveyEntry.getKey().toString();

                        VisitSurvey currentSurvey = (VisitSurvey) surveyEntry.getValue();

                        String tltValue = (String)currentSurvey.attributes.get("surveyid");

                        if (tltValue.equals(targetTaskId))
                        {
                            availableStudyVisitId = (String)currentSurvey.attributes.get("visitsurveyid");

                            if (currentSurvey.attributes.containsKey("name"))
                            {
                                visitName = (String)currentSurvey.attributes.get("name");
                            }

                            if (currentSurvey.attributes.containsKey("altsurveyname"))
                            {
                                nameMap = (String)currentSurvey.attributes.get("altsurveyname");
                            }

                            if (currentSurvey.attributes.containsKey("required"))
                            {
                                lastError = (String)currentSurvey.attributes.get("required");
                            }

                            if (currentSurvey.attributes.containsKey("status"))
                            {
                                defaultStatus = (String)currentSurvey.attributes.get("status");
                            }


                            if (currentSurvey.attributes.containsKey("recordaudio"))
                            {
                                recordAudio = (String)currentSurvey.attributes.get("recordaudio");
                                if (recordAudio == null)
                                {
                                    recordAudio = "";
                                }
                            }
                        }
                    }
                }
            }

            // If no survey matched, availableStudyVisitId is still null. The length call then
            // throws and the catch returns false without touching svs. An empty id also returns
            // false.
            if (availableStudyVisitId.length() > 0)
            {
                targetSVSId = buildSaveId(context, VARS, VARS.deviceId);

                svs.visitAttributes.put("subjectvisitsurveyid", targetSVSId);

                svs.visitAttributes.put("visitsurveyid", availableStudyVisitId);

                svs.visitAttributes.put("aliasname", visitName);

                svs.visitAttributes.put("surveyid", targetTaskId);

                svs.visitAttributes.put("altsurveyname", nameMap);

                svs.visitAttributes.put("required", lastError);

                // A non-empty syncTask overrides the status copied from the survey definition.
                if (syncTask.length() > 0)
                {
                    svs.visitAttributes.put("status", syncTask);
                }
                else
                {
                    svs.visitAttributes.put("status", defaultStatus);
                }

                svs.visitAttributes.put("startdate", "");
                svs.visitAttributes.put("enddate", "");

                svs.visitAttributes.put("recordaudio", recordAudio);

                return true;
            }
        }
        catch (Exception e)
        {
            logMessage(3, "EXCEPTION.XTriggerExec_AddNewSVSAfterCurrentOne_FillNewSVS: " + e.toString(), context);
            e.printStackTrace();
        }

        return false;
    }


    
    public static boolean changeTargetSurveyStatus(Context context, QueryRecord VARS, String newStatus, String surveyIdentifier, String callingFunction)
    {
        logMessage(3, "STARTING: XChangeTargetVisitSurveyStatus (whoami:" + callingFunction + "), " + surveyIdentifier + ", " + newStatus, context);
        
        boolean match_found = false;
        
        boolean found_good = false;
        
        try
        {
            Iterator itr = VARS.connectionInfo.visits.entrySet().iterator();

            while (itr.hasNext() && found_good == false)
            {
                Map.Entry entr = (Map.Entry)itr.next();

                String kie = entr.getKey().toString();

                DataHolder q1 = (DataHolder) entr.getValue();

                // A visit without "subjectvisitid" throws here. The catch then ends the search and
                // returns whatever match_found holds.
                if (((String)q1.visitAttributes.get("subjectvisitid")).equals(VARS.subjectVisitId))
                {
                    Iterator itrc = q1.answersByField.entrySet().iterator();

                    while (itrc.hasNext() && found_good == false)
                    {
                        Map.Entry entrc = (Map.Entry)itrc.next();

                        String candidate_id = entrc.getKey().toString();

                        SurveyXmlParser v1 = (SurveyXmlParser)entrc.getValue();

                        String ss = (String)v1.visitAttributes.get("subjectvisitsurveyid");

                        String vid = (String)v1.visitAttributes.get("surveyid");

                        // A survey matches on any of three ids: visitsurveyid,
                        // subjectvisitsurveyid or surveyid. Only the first match is updated,
                        // because found_good ends both loops.
                        if (surveyIdentifier.equals((String)v1.visitAttributes.get("visitsurveyid")) || surveyIdentifier.equals(ss) || surveyIdentifier.equals(vid))
                        {
                            v1.visitAttributes.put("status", newStatus);

                            // a completed survey may request an automatic sync
                            if (newStatus.equals("1") && getVisitSurveyProperty(context, VARS,VARS.visitSurveyId, "synconcompletion").equals("1"))
                            {
                                logMessage(3, "Setting AN_AUTO_SYNC_IS_REQUESTED.B",context);
                                VARS.syncPending = true;
                            }

                            // match_found is set before the event write, so an exception after
                            // this point still returns true.
                            found_good = true;

                            match_found = true;

                            VARS.extraG = ss;

                            VARS.extraF = newStatus;

                            String aliasname = (String)(v1.visitAttributes.get("aliasname"));

                            String cDesc = ((String)(v1.visitAttributes.get("altsurveyname")));

                            // Name precedence is aliasname first, then altsurveyname, then
                            // VARS.surveyId.
                            String displayable_name = "";

                            if (cDesc != null && cDesc.length() > 0)
                            {
                                displayable_name = cDesc;
                            }
                            else
                            {
                                displayable_name = VARS.surveyId;
                            }

                            if (aliasname != null && aliasname.length() > 0)
                            {
                                displayable_name = aliasname;
                            }

                            AnalyticsTracker.writeEventFile(context, 1115, VARS, "", "Form, " + displayable_name + ", status set to: " + statusCodeToLabel(newStatus), "", "", "XChangeTargetVisitSurveyStatus");


                            // Marks the state for follow-up when the changed survey is one of the
                            // identifiers held in VARS. The value 105 is set without further
                            // explanation here.
                            if (surveyIdentifier.equals(VARS.visitSurveyId) || surveyIdentifier.equals(VARS.subjectVisitSurveyId) || surveyIdentifier.equals(VARS.surveyId))
                            {
                                logMessage(3, "DIRTY.DangerXChangeTargetVisitSurveyStatus=DIRTY", context);

                                VARS.scrollPosition = 105;
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            logMessage(3,"EXCEPTION124: " + e.toString(), context);
            e.printStackTrace();
        }


        return match_found;
    }

    public static boolean isLabel(Context context, SurveyLoader px, FilterMaps cgn, String bid)
    {

        boolean isThisALabel = false;

        try
        {
            ControlData cx = null;

            try {
                cx = (ControlData) cgn.secondMap.get(bid);
            } catch (Exception e) {
                logMessage(3, "plannedexception20180323.nocc.b: " + bid, context);
            }

            // When the control is not in the given map, pages are searched in iteration order and
            // the first page holding bid wins.
            if (cx == null) {
                Iterator iii = px.pages.entrySet().iterator();

                while (iii.hasNext())
                {
                    Map.Entry aaa = (Map.Entry) iii.next();

                    FilterMaps ctl_map1 = (FilterMaps) aaa.getValue();

                    if (ctl_map1.secondMap.containsKey(bid)) {
                        cx = (ControlData) ctl_map1.secondMap.get(bid);

                        break;
                    }
                }
            }

            // A control counts as a label only when its type is "902". A control without a type
            // throws and returns false.
            if (cx != null && ((String) cx.attributes.get("type")).equals(String.valueOf(902))) {
                isThisALabel = true;
            }
        }
        catch (Exception e)
        {
            logMessage(3, "EXCEPTION.IsThisALabel: " + e.toString(), context);
            e.printStackTrace();
        }

        return isThisALabel;
    }


    public static boolean deleteDirectory(Context context, File directory)
    {
        final File[] filesList = directory.listFiles();

        boolean functionResult = false;

        try
        {
            // listFiles gives null for a non-directory or on an I/O error. In that case only the
            // final delete of the directory itself is tried.
            if (filesList != null)
            {
                for (int counter = 0; counter < filesList.length; counter++)
                {
                    if (filesList[counter].isFile())
                    {
                        filesList[counter].delete();
                    }
                    else
                    {
                        //recurse
                        deleteDirectory(context, filesList[counter]);

                        filesList[counter].delete();
                    }
                }
            }

            // The result reflects only the top-level delete. Failures on individual children are
            // ignored. Only SecurityException is caught.
            functionResult = directory.delete();
        }
        catch (SecurityException err)
        {
            logMessage(3, "EXCEPTION.deleteentiredirectory", context);
        }

        return functionResult;
    }


    public static boolean isLargestBox(Context context, String searchId, ScreenRegion captureBox, LinkedHashMap hm99)
    {
        try
        {
            boolean this_is_largest = true;

            int current_x1 = (int)(captureBox.coords.get("x1"));
            int current_x2 = (int)(captureBox.coords.get("x2"));
            int current_y1 = (int)(captureBox.coords.get("y1"));
            int current_y2 = (int)(captureBox.coords.get("y2"));

            // Corners may come in either order, so the sign is dropped. For example, x1=10, x2=4,
            // y1=0, y2=5 gives 5 * -6 = -30, which becomes 30.
            int current_area = (current_y2 - current_y1) * (current_x2 - current_x1);

            if (current_area < 0)
            {
                current_area = -current_area;
            }

            Iterator audiocapture_location = hm99.entrySet().iterator();

            while (audiocapture_location.hasNext())
            {
                Map.Entry entry = (Map.Entry)audiocapture_location.next();

                String entry_key = entry.getKey().toString();

                ScreenRegion checka = (ScreenRegion) entry.getValue();

                // Only regions of type 908 are compared, and the region stored under searchId is
                // skipped. Any exception returns false.
                if ((int)checka.coords.get("type") == 908)
                {
                    if (!searchId.equals(entry_key))
                    {
                        int x1 = (int)checka.coords.get("x1");
                        int x2 = (int)checka.coords.get("x2");
                        int y1 = (int)checka.coords.get("y1");
                        int y2 = (int)checka.coords.get("y2");

                        int larea = (y2 - y1) * (x2 - x1);

                        if (larea < 0) larea = -larea;

                        if (larea < current_area)
                        {
                            this_is_largest = false;
                        }
                    }
                }
            }

            return this_is_largest;
        }
        catch (Exception q)
        {
            logMessage(3, "EXCEPTION133: " + q.toString(), context);
            q.printStackTrace();
        }

        return false;
    }


    public static boolean compareValues(Context context, String op, String compleft, String compright)
    {
        boolean functionResult = true;
        
        try
        {
            String left = compleft;

            String right = compright;

            if (left == null) left = "";

            if (right == null) right = "";

            if (left.length() == 0 && (isNumeric(right) || isNumeric2(right))) left = "0";

            if (right.length() == 0 && (isNumeric(left) || isNumeric2(left))) right = "0";

            // An operand left empty after the defaults above skips every comparison, and the
            // method returns true. For example, left "" with right "5" becomes "0" vs "5", so "<"
            // gives true, while "" vs "abc" stays empty and passes.
            if (left.length() != 0 && right.length() != 0) // an empty operand is not compared and passes
            {
                // The float path is tried only when either side has a decimal point and both pass
                // isNumeric2. Ops other than the four listed fall through to the integer and date
                // checks.
                if (left.contains(".") || right.contains("."))
                {
                    if (isNumeric2(left) && isNumeric2(right))
                    {
                        float f_left = Float.parseFloat(left);

                        float f_right = Float.parseFloat(right);

                        if (op.equals("<"))
                        {
                            return f_left < f_right;
                        }
                        else if (op.equals("<="))
                        {
                            return f_left <= f_right;
                        }
                        else if (op.equals(">"))
                        {
                            return f_left > f_right;
                        }
                        else if (op.equals(">="))
                        {
                            return f_left >= f_right;
                        }
                    }
                }

                if (isNumeric(left) && isNumeric(right))
                {
                    int i_left = Integer.parseInt(left);

                    int i_right = Integer.parseInt(right);

                    if (op.equals("<"))
                    {
                        return i_left < i_right;
                    }
                    else if (op.equals("<="))
                    {
                        return i_left <= i_right;
                    }
                    else if (op.equals(">"))
                    {
                        return i_left > i_right;
                    }
                    else if (op.equals(">="))
                    {
                        return i_left >= i_right;
                    }
                }

                // Reformats M/D/YYYY style values to year-month-day, so plain string comparison
                // follows date order. It only runs when both sides have the length 10 that the
                // next check requires.
                if (left.length() > 7 && right.length() > 7 && ((left.contains("/") || left.contains("-")) && (right.contains("/") || right.contains("-")))) // is it a date?
                {
                    if (left.split("/").length == 3)
                    {
                        left = left.split("/")[2] + "-" + padZero(left.split("/")[0]) + "-" + padZero(left.split("/")[1]);
                    }

                    if (right.split("/").length == 3)
                    {

                        right = right.split("/")[2] + "-" + padZero(right.split("/")[0]) + "-" + padZero(right.split("/")[1]);
                    }

                    if (left.length() == 10 && right.length() == 10)
                    {
                        // Any op containing "=", including "<=" and ">=", is decided here by
                        // equality alone. Unequal dates fall through to the log line below and
                        // return false.
                        if (op.contains("="))
                        {
                            if (left.equals(right))
                            {
                                return true;
                            }
                        }
                        else if (op.contains("<"))
                        {
                            return left.compareTo(right) < 0;
                        }
                        else if (op.contains(">"))
                        {
                            return left.compareTo(right) > 0;
                        }
                    }
                    else
                    {
                        logMessage(3, "EXCEPTION.DATE PARSE FAIL: " + left + ", " + right, context);
                    }
                }

                // This is reached when no branch returned, for example an unknown op or text that
                // is neither number nor date. The result is then false.
                logMessage(3, "plannedEXCEPTION.COMPARISON DID NOT RUN: " + left + ", " + right, context);

                functionResult = false;
            }
        }
        catch (Exception bf)
        {
            logMessage(3, "EXCEPTION.XSmartCompare: " + bf.toString(), context);

            bf.printStackTrace();
        }
        
        return functionResult;
    }


    public static boolean saveNewSvsRecord(Context context, String path, String id, String subjectvisitid, String surveygroupid, String surveyid, String aliasname, String monday, String status, String xstart, String xend, String required, String ia, String alt_desc, String lastupdate)
    {
        StringBuilder sb = new StringBuilder();

        boolean functionResult = false;

        try
        {
            String filename = "SVS_" + id + ".xab";

            path += "/" + filename;

            File destinationFile = new File(path);

            // The old record is removed first so the write below starts from an empty file.
            if (destinationFile.exists())
            {
                destinationFile.delete();
            }

            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

            sb.append("<subjectvisitsurvey>");

            // Values are inserted into the attributes as given. The '&' escaping is left to
            // writeTextFile, which is called with escapecharacters true. The monday argument is
            // stored under "itr".
            sb.append("<tblsubjectvisitsurvey subjectvisitsurveyid=\"" + id + "\" subjectvisitid=\"" + subjectvisitid + "\" visitsurveyid=\"" + surveygroupid + "\" surveyid=\"" + surveyid + "\" aliasname=\"" + aliasname + "\" itr=\"" + monday + "\" status=\"" + status + "\" startdate=\"" + xstart +  "\" enddate=\"" + xend + "\" required=\"" + required + "\" recordaudio=\"" + ia + "\" altsurveyname=\"" + alt_desc + "\" lastupdate=\"" + lastupdate + "\">");

            sb.append("</tblsubjectvisitsurvey>");

            sb.append("</subjectvisitsurvey>");

            functionResult = writeTextFile(context, sb.toString(), path, true, false);
        }
        catch (Exception q)
        {
            logMessage(3, "EXCEPTION.XSaveNewSVSRecordToDisk: " + q.toString(), context);

            logMessage(3, "EXCEPTION.chk: " + sb.toString(), context);

            q.printStackTrace();

            functionResult = false;
        }
        
        return functionResult;
    }


    public static boolean writeTextFile(Context context, String salvaged, String filename, boolean escapecharacters, boolean append)
    {
        boolean success = true;

        try
        {
            String cleansed_string = "";

            if (escapecharacters)
            {
                // Every '&' becomes the numeric entity "&#038;" before writing, so raw ampersands
                // in attribute values do not break the XML.
                cleansed_string = salvaged.replace("&", "&#038;");
            }
            else
            {
                cleansed_string = salvaged;
            }


            // Only XML text bound for a .xab file goes through XabHelper, so other files are
            // written as given.
            if(filename.toLowerCase().endsWith(".xab") && cleansed_string.startsWith("<?xml"))
            {
                cleansed_string = XabHelper.readXmlString(context, cleansed_string);
            }


            try
            {
                FileWriter fw = new FileWriter(filename, append);

                fw.write(cleansed_string);

                fw.flush();

                fw.close();
            }
            catch (IOException p)
            {
                Thread.sleep(4000);

                logMessage(3, "Possible issue: writetotextfile, 2nd wx attempt after 4000ms", context);

                p.printStackTrace();

                // The retry uses FileWriter without the append flag, so it always overwrites the
                // file, even when the caller asked to append. A second failure goes to the outer
                // catch and returns false.
                FileWriter fw = new FileWriter(filename);

                fw.write(cleansed_string);

                fw.flush();

                fw.close();
            }
        }
        catch (Exception e)
        {
            logMessage(3, "EXCEPTION.text file write failed: " + filename + ", " + e.toString(), context);

            e.printStackTrace();

            success = false;
        }


        return success;
    }

    private static boolean safeBatchSqlRun(Context context, Vector batch)
    {
        boolean crazyultraflag = false;
        
        logMessage(3, "STARTING: XSafeBatchSQLRun", context);

        try
        {
            DbAdapter mDbAdapter = new DbAdapter(context);

            boolean dbwriterisfree = false;
            int counter = 0;

            while (!dbwriterisfree)
            {
                if (counter >= 50)
                {
                    logMessage(2, "while.i", context);
                }

                counter++;

                try
                {
                    mDbAdapter.openWrite(context);

                    dbwriterisfree = true;
                }
                catch (Exception v)
                {
                    logMessage(3, "pausing for db access", context);

                    // Waits between 1000 and 1999 ms, offset by the uptime remainder, so writers
                    // retrying together do not stay in step. The loop has no upper bound; after 50
                    // tries each pass also logs at level 2.
                    Thread.sleep(1000 + (SystemClock.elapsedRealtime() % 1000));
                }
            }

            // The adapter is closed only when the batch reports "OK", and the method returns true
            // only in that case.
            if (mDbAdapter.executeBatch(batch).equals("OK"))
            {
                mDbAdapter.close();
            }
            else
            {
                logMessage(3, "safebatchexecute vector did not return ok", context);

                return crazyultraflag;
            }
        }
        catch (Exception nn)
        {
            logMessage(3, "EXCEPTION: " + nn.toString(), context);

            nn.printStackTrace();

            return crazyultraflag;
        }

        crazyultraflag = true;
        
        return crazyultraflag;
    }

    
    public static boolean wipeData(Context context, boolean server_file, boolean local_file)
    {
        boolean this_was_good = false;
        
        try
        {
            if (server_file)
            {
                DbAdapter mDbAdapter = new DbAdapter(context);

                mDbAdapter.openRead(context);

                Cursor tc = mDbAdapter.query("SELECT name FROM sqlite_master WHERE type='table' ORDER BY name");

                if (tc.moveToFirst())
                {
                    do
                    {
                        // drop only the data and lookup tables
                        String tablename = tc.getString(0);

                        // Only tables named with the "tbl" or "tlkp" prefix are dropped. SQLite's
                        // own tables and any others stay.
                        if (tablename.startsWith("tbl") || tablename.startsWith("tlkp"))
                        {
                            mDbAdapter.dropTable(tablename);
                        }

                    } while (tc.moveToNext());
                }

                tc.close();

                // drop all views
                Cursor tcc = mDbAdapter.query("SELECT name FROM sqlite_master WHERE type='view' ORDER BY name");

                if (tcc.moveToFirst())
                {
                    do
                    {
                        mDbAdapter.dropView(tcc.getString(0));

                    } while (tcc.moveToNext());
                }

                tcc.close();

                mDbAdapter.close();
            }

            if (local_file)
            {
                String storage_path = getStoragePath(context);

                File the_directory_handle = new File(storage_path);

                deleteDirectory(context, the_directory_handle);

                // The result is true whenever no exception occurred, whatever deleteDirectory
                // returned. It is also true when both flags are false.
                this_was_good = true;
            }
            else
            {
                this_was_good = true;
            }

        }
        catch (Exception e)
        {
            logMessage(3, "error " + "EXCEPTION in 'commandwipe'", context);
            e.printStackTrace();
        }
        
        return this_was_good;
    }

    /**
     * Writes raw bytes to a file path, replacing any existing file.
     */
    public static boolean writeBytesToFile(Context context, byte[] contents, String savepath)
    {
        logMessage(3, "writing: " + savepath , context);
        
        boolean success = false;
        
        try
        {

            File saveFile = new File(savepath);

            // The existing file is removed before a new stream is opened. Any exception returns
            // false.
            if (saveFile.exists())
            {
                saveFile.delete();
            }

            FileOutputStream fileOutputStream = new FileOutputStream(saveFile);

            fileOutputStream.write(contents);

            fileOutputStream.flush();

            fileOutputStream.close();

            success = true;
        }
        catch (Exception e)
        {
            logMessage(3, "EXCEPTION.writetofile: " + e.toString(), context);
            e.printStackTrace();
        }

        return success;
    }





    public static boolean smartSwitchByVisitSurveyId(QueryRecord syncSettings, String xSVisitSurveyId, String xSVisitSurveyAliasList, Context context, String whoami)
    {

        logMessage(3, "STARTING: XSmartSwitchByVisitSurveyID, vs:" + xSVisitSurveyId + ", svs:" + xSVisitSurveyAliasList+ ", whoami: " + whoami,context);
        try
        {
            boolean actionWasTaken = false;
            boolean hit = false;
            //looking in all subjects for each subjectVisitID
            //looking through each visitSurvey for this subjectVisitID
            //looking through each of these visitSurveys and searching by visitSurveyID, subjectVisitID or surveyID, or aliasName

            Iterator mit = syncSettings.connectionInfo.visits.entrySet().iterator();

            String mme = xSVisitSurveyId;
            String mmes = xSVisitSurveyAliasList;

            // Both loops stop at the first hit, so at most one visit survey, in map order, is
            // applied.
            while (mit.hasNext() && !hit)
            {
                //skip to correct participant!
                Map.Entry pairs = (Map.Entry)mit.next();
                DataHolder classParticipant  = (DataHolder)pairs.getValue();

                String testSubjectVisitId = (String) classParticipant.visitAttributes.get("subjectvisitid");
                // Only the participant entry whose subjectvisitid equals the session id is
                // searched. A null subjectVisitId throws here, and the method returns false.
                if (syncSettings.subjectVisitId.equals(testSubjectVisitId)) //they are the same
                {
                    logMessage(3, "HIT 665", context);
                    logMessage(3,"classsvs.size: " + classParticipant.answersByField.size(),context);
                    Iterator sit = classParticipant.answersByField.entrySet().iterator();
                    while (sit.hasNext() && !hit)
                    {
                        Map.Entry pair2s = (Map.Entry)sit.next();
                        SurveyXmlParser classVisitSurvey = (SurveyXmlParser)pair2s.getValue();
                        String xSubjectVisitSurveyId = (String)classVisitSurvey.visitAttributes.get("subjectvisitsurveyid");
                        String xSurveyId = (String)classVisitSurvey.visitAttributes.get("surveyid");

                        String xSVisitSurveyIdCurrent = (String) classVisitSurvey.visitAttributes.get("visitsurveyid");
                        // A missing attribute is only logged. Its null then takes part in the
                        // match as the text "null".
                        if (xSubjectVisitSurveyId == null) {logMessage(3,"EXCEPTION CRITICAL ERROR 4839a",context); }
                        if (xSurveyId == null)  {logMessage(3,"EXCEPTION CRITICAL ERROR 4839b",context); }

                        if (xSVisitSurveyIdCurrent == null) {logMessage(3,"EXCEPTION CRITICAL ERROR 4839",context); }

                        // An empty list is swapped for a text no id can equal. Otherwise ",,"
                        // would match a survey whose id attribute is empty, and the alias test
                        // below would hit on every alias, since every string contains "".
                        if (mme.length() == 0) mme = "do not match me";
                        if (mmes.length() == 0) mmes = "do not match me";

                        // Both sides are wrapped in commas so only whole list items match. For
                        // example, list "12,345" with id "34" gives ",12,345," and ",34,", which
                        // is no hit. The first list is tested against both visitsurveyid and
                        // surveyid; the alias list is tested only against subjectvisitsurveyid.
                        if ((","+mme+",").contains(","+ xSVisitSurveyIdCurrent +",") || (","+mmes+",").contains(","+ xSubjectVisitSurveyId +",") || (","+mme+",").contains(","+ xSurveyId +","))
                            hit = true;

                        if (!hit)
                        {
                            String xSVisitSurveyAliasName = "";
                            try
                            {xSVisitSurveyAliasName = (String)classVisitSurvey.visitAttributes.get("aliasname");} catch (Exception exx) {}
                            //the attribute may not exist
                            if (xSVisitSurveyAliasName == null) xSVisitSurveyAliasName = "";

                            if (xSVisitSurveyAliasName.length() > 0)
                            {
                                // The alias test is a case-insensitive, trimmed substring test on
                                // the whole list text. For example, mme "diary" hits alias
                                // "Baseline Diary", but "1,diary" does not.
                                if (mme.length() > 0 && xSVisitSurveyAliasName.toLowerCase().trim().contains(mme.toLowerCase().trim())) hit=true;
                                if (!hit && mmes.length() > 0 && xSVisitSurveyAliasName.toLowerCase().trim().contains(mmes.toLowerCase().trim())) hit=true;
                            }
                        }

                        if (hit)
                        {

                            //if subjectvisitsurvey status=1, assign nexttoken=0, flag as complete
                            syncSettings.pageIndex = "0";
                            // The page index stays "0" when the status is not "1" and
                            // lastpageloaded is
                            // missing.
                            String xSVisitStatusValue = (String)classVisitSurvey.visitAttributes.get("status");
                            if (xSVisitStatusValue == null) xSVisitStatusValue = "";
                            if (xSVisitStatusValue.equals("1"))
                            {
                                syncSettings.pageIndex = "0";
                            }
                            else
                            {
                                if (classVisitSurvey.visitAttributes.containsKey("lastpageloaded")) //just in case
                                {
                                    syncSettings.pageIndex = (String)classVisitSurvey.visitAttributes.get("lastpageloaded");
                                }
                                else {logMessage(3,"NOT FOUND lastpageloaded",context);}
                            }

                            // A progressPercent of 103 is kept, and the page index is replaced by
                            // findFirstPageWithQueryFields. Any other value is overwritten with
                            // 100.
                            if (syncSettings.progressPercent == 103)
                            {
                                //survey flagged for last page returning
                                syncSettings.pageIndex = findFirstPageWithQueryFields(context,syncSettings);
                                logMessage(3, "xpageindex: "+ syncSettings.pageIndex, context);
                            }
                            else
                                syncSettings.progressPercent = 100;

                            // These fields hold the matched ids for later steps. The status field
                            // is what setFieldUneditable compares against visitsurveyid.
                            syncSettings.subjectVisitSurveyId = xSubjectVisitSurveyId;
                            syncSettings.surveyId = xSurveyId;
                            syncSettings.visitSurveyId = xSVisitSurveyIdCurrent;
                            actionWasTaken = true;
                        }
                    }
                }
            }
            // applyAliasesOnFormLoad runs before restoreStatic, so it sees the aliases
            // together with the page index and ids set above.
            if (actionWasTaken)
            {
                applyAliasesOnFormLoad("XSmartSwitchByVisitSurveyIDorSVSID", syncSettings, context); //always run
                syncSettings.syncTask.restoreStatic("XSVSSwitchFromFormMenu");
            }
            //else leave conditioncause, percent alone, let it go to next command to reload current form
            else
            {
                logMessage(3, "a.no further action, allow pass-thru reload", context);
            }

            return actionWasTaken;
        }
        catch (Exception e)
        {
            // Any failure returns false. Fields already assigned above, such as the page index,
            // keep
            // their new values.
            logMessage(3, "EXCEPTION127: "+ e.toString(), context);
            e.printStackTrace();
            return false;
        }
    }




    public static boolean isNumeric(String str)
    {
        try
        {
            // Only whole numbers in long range pass. "-3" and "+5" pass; "1.5", "", null and
            // "9223372036854775808" return false.
            Long.parseLong(str);
        }
        catch(NumberFormatException nfe)
        {
            return false;
        }
        return true;
    }



    private static byte[] gunzip(Context context, byte[] compressed, Charset charset) throws IOException
    {
        final int BUFFER_SIZE = 256;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        ByteArrayInputStream is = new ByteArrayInputStream(compressed);
        GZIPInputStream gis = new GZIPInputStream(is);
        byte[] data = new byte[BUFFER_SIZE];
        int bytesRead = 0;
        // read returns -1 at the end of the stream. The 256-byte buffer only sets the chunk size,
        // and the output grows as needed. Input that is not gzip throws IOException from the
        // constructor.
        while ((bytesRead = gis.read(data)) >= 0)
            os.write(data, 0, bytesRead);

        return os.toByteArray();
    }

    public static int getLastGroupId(Context context, LinkedHashMap dataTables)
    {
        try
        {
            Iterator mit = dataTables.entrySet().iterator();
            int highestGroupId = 0;

            while (mit.hasNext())
            {
                Map.Entry pairs = (Map.Entry)mit.next();
                ResultMapHolder groupSettings  = (ResultMapHolder)pairs.getValue();

                String groupId = (String)groupSettings.entries.get("groupid");
                // A null or empty groupid counts as 0, so an empty map returns 0. For example,
                // "3", "" and "7" give 7. Any unparsable id ends the scan, and the method returns
                // 100.
                if (groupId == null) groupId = "0";
                if (groupId.length() == 0) groupId = "0";
                int groupIdInt = Integer.parseInt(groupId);

                if (groupIdInt > highestGroupId)
                    highestGroupId = groupIdInt;
            }
            return highestGroupId;
        }
        catch(Exception e)
        {
            logMessage(3, "EXCEPTION.XGetLastGroupIntFromConditionCauseHash: "+ e.toString(), context);
            e.printStackTrace();
        }

        return 100;
    }



    public static int countCompleteVisits(Context context, LinkedHashMap mainOptions, String xStudyVisitId)
    {
        try
        {
            Iterator mit = mainOptions.entrySet().iterator();
            int subjectVisitsStudyVisitIdCCCount = 0;

            while (mit.hasNext())
            {
                //skip to correct participant!
                Map.Entry pairs = (Map.Entry)mit.next();
                DataHolder classParticipant  = (DataHolder)pairs.getValue();

                String xSubjectVisitStudyVisitId = (String)classParticipant.visitAttributes.get("studyvisitid");
                // An entry without studyvisitid throws, and the whole count comes back as 0.
                if (xSubjectVisitStudyVisitId.equals(xStudyVisitId))
                {
                    String xSubjectVisitStatusValue = (String)classParticipant.visitAttributes.get("status");
                    if (xSubjectVisitStatusValue == null) xSubjectVisitStatusValue = "";
                    if (xSubjectVisitStatusValue.equals("1")) subjectVisitsStudyVisitIdCCCount += 1;
                }
            }

            return subjectVisitsStudyVisitIdCCCount;
        }
        catch(Exception e)
        {
            logMessage(3, "EXCEPTION.XCountCompleteSubjectVisitsWithStudyVisitID: "+ e.toString(), context);
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Builds a path from a "+"-prefixed definition of ';'-separated parts: "x,y" points
     * and "x,y,radius,startAngle,sweepAngle" arcs.
     * @param context
     * @param pathCode the path definition
     * @param atEndToCloseOn2 close the path at the end
     * @param scaleToBoundingBox replace the path by the bounding rectangle of its points
     * @return the path, or null if there is none
     */
    public static Path renderPath(Context context, String pathCode, boolean atEndToCloseOn2, boolean scaleToBoundingBox)
    {
        try
        {
            Path path = null;
            if (pathCode.length() == 0)
                return null;

            if (pathCode.startsWith("+"))
            {
                path = new Path();
                float xstart = 10000;
                float xend = -10000;
                float ystart = 10000;
                float yend = -10000;

                // The string must begin with "+", which Float.parseFloat accepts on the first
                // number. For example, "+10,20;30,40" gives moveTo(10,20) and then lineTo(30,40).
                int pps = pathCode.split(";").length;
                for (int i = 0; i < pps; i++)
                {
                    String part = pathCode.split(";")[i];
                    int pcs = part.split(",").length;
                    if (pcs == 2)
                    {
                        //point
                        String xs = part.split(",")[0];
                        String ys = part.split(",")[1];
                        float x1 = Float.parseFloat(xs);
                        float y1 = Float.parseFloat(ys);
                        if (i == 0) path.moveTo(x1, y1);
                        else path.lineTo(x1, y1);
                        if (scaleToBoundingBox)
                        {
                            if (xstart > x1) xstart = x1;
                            if (xend < x1) xend = x1;
                            if (ystart > y1) ystart = y1;
                            if (yend < y1) yend = y1;
                        }

                    }
                    else if (pcs == 5)
                    { //arc
                        String xs = part.split(",")[0];
                        String ys = part.split(",")[1];
                        String d = part.split(",")[2];
                        String filld = part.split(",")[3];
                        String fillc = part.split(",")[4];
                        float x1 = Float.parseFloat(xs);
                        float y1 = Float.parseFloat(ys);
                        float x2 = Float.parseFloat(d);
                        float filld1 = Float.parseFloat(filld);
                        float fillc1 = Float.parseFloat(fillc);
                        // An arc part is "centreX,centreY,radius,startAngle,sweepAngle", with
                        // angles in degrees. For example, "50,50,10,0,90" uses the oval
                        // (40,40)-(60,60) and draws a quarter arc.
                        RectF oval1 = new RectF(x1 - x2, y1 - x2, x1 + x2, y1 + x2); // a circle inside the bounds
                        path.addArc(oval1, filld1, fillc1);

                    }
                    else if (pcs == 6)
                        logMessage(3, "exception.tbw 6 parter", context);
                    else if (pcs == 4)
                        logMessage(3, "exception.tbw 4 parter", context);
                }

                // The ±10000 sentinels and the inequality tests mean the rectangle is used only
                // when at least one point was read and the box has nonzero width and height. Arcs
                // do not widen the box and are dropped when it replaces the path. For example,
                // points (10,20), (30,5) and (15,40) give the box (10,5)-(30,40).
                if (scaleToBoundingBox == true && xstart != 10000 && ystart != 10000 && xend != -10000 && yend != -10000 && xstart != xend && ystart != yend)
                {

                    path = new Path();
                    path.moveTo(xstart, ystart);
                    path.lineTo(xend, ystart);
                    path.lineTo(xend, yend);
                    path.lineTo(xstart, yend);
                    logMessage(3, "generous rectangel: "+ xstart + ","+xend+"; "+ystart+","+yend, context);
                }

                if (atEndToCloseOn2) path.close();
            }
            else
                logMessage(3, "skipping legacy path definition: " +pathCode,context);

            return path;
        }
        catch(Exception e)
        {
            logMessage(3, "EXCEPTION.XRenderPath: "+ e.toString(), context);
            e.printStackTrace();
        }

        return null;
    }

    public static Spanned formatHtml(String input, boolean xbold, boolean bigClaim, boolean indent)
    {
        String startTag = "";
        String endTag = "";

        if (xbold)
        {
            startTag += "<b>";
            // End tags are prepended so nesting mirrors the start tags. All three flags give
            // "<b><big>&nbsp;&nbsp;x&nbsp;&nbsp;</big></b>".
            endTag = "</b>" + endTag;
        }
        if (bigClaim)
        {
            startTag += "<big>";
            endTag = "</big>" + endTag;
        }
        if (indent)
        {
            startTag += "&nbsp;&nbsp;";
            endTag =  "&nbsp;&nbsp;" + endTag;

            // Exactly "OK" gets six spaces on each side instead of two. With indent set, input
            // must not be null.
            if (input.equals("OK"))
            {
                startTag += "&nbsp;&nbsp;&nbsp;&nbsp;";
                endTag =  "&nbsp;&nbsp;&nbsp;&nbsp;" + endTag;
            }
        }

        String output = startTag + input + endTag;


        // The input is parsed as HTML, so any tags it contains take effect.
        return Html.fromHtml(output);
    }



    //Finds a control by name on the given page, else on any page of the survey
    public static ControlData findLabelCc(Context context, SurveyLoader classPageXml, FilterMaps classPageCc, String targetName)
    {
        logMessage(3, "STARTING: IsThisALabel_ReturnCC, target: " + targetName,context);
        try
        {
            //look in this page first, should be faster
            ControlData classObject = classPageCc.secondMap.get(targetName);
            if (classObject == null)
            {
                // The fallback search returns the first page in map order that holds the name. Any
                // exception yields null.
                Iterator mmit = classPageXml.pages.entrySet().iterator();
                while (mmit.hasNext())
                {
                    Map.Entry pageMatch = (Map.Entry)mmit.next();
                    FilterMaps classPageIterateCc  = (FilterMaps)pageMatch.getValue();
                    if (classPageIterateCc.secondMap.containsKey(targetName))
                    {
                        classObject = classPageIterateCc.secondMap.get(targetName);
                        break;
                    }
                }
            }
            if (classObject != null)
            {
                return classObject;
            }
        }
        catch (Exception rrr) { }

        return null;
    }

    public static ControlData findPageByRadioListId(Context context, SurveyLoader classPageXml, String chosenValue)
    {
        logMessage(1, "STARTING: XFindGenericPageObjectFromAnyPageInActiveSurveyByPropertyRadioListID",context);
        ControlData classObject = null;
        try
        {
            Iterator mmit = classPageXml.pages.entrySet().iterator();
            while (mmit.hasNext())
            {
                Map.Entry pageMatch = (Map.Entry)mmit.next();
                FilterMaps classPageIterateCc  = (FilterMaps)pageMatch.getValue();
                if (classPageIterateCc.fifthMap.containsKey(chosenValue))
                {
                    // fifthMap maps the chosen value to a control name, which is looked up in the
                    // same page's secondMap. The first page holding the value decides, even if
                    // that lookup gives null.
                    classObject = classPageIterateCc.secondMap.get(classPageIterateCc.fifthMap.get(chosenValue));
                    break;
                }
            }
        }
        catch (Exception xxy)
        {
            logMessage(3, "EXCEPTION: " + xxy.toString(),context);
            xxy.printStackTrace();
            return null;
        }

        return classObject;
    }



	/* STORAGE FUNCTIONS */
	
	public static String getStoragePath(Context context)
	{

	    String dir = null;
 	try
	{
			// This creates "<filesDir>/<app_name>". On failure the first toast is shown, and then
			// the catch shows a second one before returning null. The method must run on a thread
			// with a Looper, as Toast requires.
			String mainPath = context.getApplicationContext().getFilesDir().getPath(); 
			mainPath = mainPath + "/" + context.getString(R.string.app_name);
	        if (createDirIfNotExists(context, mainPath))
	        {
	        	return(mainPath);
	        }
	        else
	        {

	            Toast.makeText(context, "a.storage not ready", Toast.LENGTH_SHORT).show();
				throw new LoadException("a.storage not ready");
	        }
	}
	catch(Exception e)
	{
        Toast.makeText(context, "b.storage not ready", Toast.LENGTH_SHORT).show();
		logMessage(3, "EXCEPTION78: "+ e.toString(), context);
		e.printStackTrace();
	}
	return null;
	}


	
	public static String getFieldNames(Context context, QueryRecord syncSettings)
	{
		try
		{
			String title = "";
			Iterator mit = syncSettings.syncTask.subjectItems.entrySet().iterator();
			while (mit.hasNext())
			{
				Map.Entry pairs = (Map.Entry)mit.next();
				String studyVisitId = pairs.getKey().toString();
				ResultMapHolder classStudyVisit  = (ResultMapHolder) pairs.getValue();
				
				// Names are joined with commas in map order. A null fieldname first makes the next
				// append throw, which returns "null". A later null is appended as the text "null".
				if (title.length() == 0) 
					title = (String) classStudyVisit.entries.get("fieldname");
					else title = title + "," + (String) classStudyVisit.entries.get("fieldname");
			}
			
			if (title.length() == 0)
				title = "Default";
	
			return title;
		}
		catch(Exception e)
		{
			logMessage(3, "EXCEPTION128: "+ e.toString(), context);
			e.printStackTrace();
		}

		return "null";
	}

	public static String seekStudyVisitIdAtIndex(Context context, QueryRecord syncSettings, int index)
	{
		logMessage(3, "STARTING: XSeekStudyVisitIdAtIndex", context);
		try
		{
			Iterator mit = syncSettings.syncTask.studyVisits.entrySet().iterator();
			int position = 0;
			while (mit.hasNext())
			{
				Map.Entry pairs = (Map.Entry)mit.next();
				// The index is zero-based over map order. A negative or too-large index returns
				// "", as does a missing studyvisitid.
				if (position == index)
				{
					String studyVisitId = (String) ((ListSettings) pairs.getValue()).settings.get("studyvisitid");
					if (studyVisitId == null) studyVisitId = "";
					return studyVisitId;
				}
				position++;
			}
			return "";
		}
		catch(Exception e)
		{
			logMessage(3, "EXCEPTION.XSeekStudyVisitIdAtIndex: "+ e.toString(), context);
			e.printStackTrace();
		}

		return "";
	}

	//Replaces each -|-name-|- token with its value; a short "$ne" expression is evaluated as a whole
	public static String doFieldReplacements(Context context, String text, QueryRecord syncSettings, boolean logResult)
	{
		try
		{
			long startTime = SystemClock.uptimeMillis();
			String result;
			// && binds tighter than ||. Text of 40 or more characters is always token-replaced.
			// Shorter text starting with "$ne" or "-|-$ne" is handed whole to lookupFieldValue,
			// lowercased and with the separators removed.
			if (text.length() >= 40 || !text.startsWith("$ne") && !text.startsWith("-|-$ne"))
			{
				// Splitting "Hi -|-name-|-!" gives ["Hi ", "name", "!"], so tokens sit at odd
				// indices. A separator at the very start yields a leading "", which keeps that
				// alignment.
				String[] parts = text.split("-\\|-");
				result = text;
				for (int i = 0; i < parts.length; i++)
				{
					//tokens sit between the separators
					if (i % 2 == 1)
					{
						// Tokens starting with "$ne." (any case) are lowercased and passed through
						// lookupFieldValue; other tokens are field answers. Dates become slash dates
						// and quotes are stripped from every value.
						String fieldValue = convertDashDateToSlash(context,
								parts[i].toLowerCase().startsWith("$ne.") ? lookupFieldValue(context, syncSettings, parts[i].toLowerCase()) : getSubjectAnswer(context, syncSettings, parts[i], true))
								.replace("'", "").replace("\"", "");
						result = replaceAllOccurrences(result, "-|-" + parts[i] + "-|-", fieldValue);
					}
				}
				long endTime = SystemClock.uptimeMillis();
				if (endTime - startTime > 50L)
					logMessage(3, "XDoFieldReplacementsExpressVersion took time: " + String.valueOf(endTime - startTime), context);
				if (logResult)
					logMessage(3, "XDoFieldReplacementsExpressVersion returning: " + result, context);
				return result;
			}
			result = lookupFieldValue(context, syncSettings, text.toLowerCase().replace("-|-", ""));
			return result;
		}
		catch(Exception e)
		{
			logMessage(3, "EXCEPTION.XDoFieldReplacementsExpressVersion: "+ e.toString(), context);
			e.printStackTrace();
		}

		return null;
	}

	public static String resolveFieldValue(Context context, String text, String key, int method)
	{
		try
		{
			String result = "";
			if (method == 1) result = encryptToBase64(context, text, key);
			else if (method == 2) result = sha256Base64(text, key);
			// Line breaks are removed from the encoded result. A method other than 1 or 2 gives
			// "".
			return result.replace("\n", "");
		}
		catch(Exception e)
		{
			logMessage(3, "EXCEPTION: "+ e.toString(), context);
			e.printStackTrace();
		}

		return null;
	}

	public static String readTextFile(Context context, String filePath, boolean decodeXab)
	{
		try
		{
			// Only a ".xab" name, in any case, together with decodeXab, goes to XabHelper.
			// Otherwise every line, including the last, ends with '\n', so "\r\n" becomes "\n".
			if (!filePath.toLowerCase().endsWith(".xab") || !decodeXab)
			{
				File file = new File(filePath);
				StringBuilder text = new StringBuilder();
				BufferedReader reader = new BufferedReader(new FileReader(file));
				String line;
				while ((line = reader.readLine()) != null)
				{
					text.append(line);
					text.append('\n');
				}
				return text.toString();
			}
			return XabHelper.xabToXmlString(context, filePath);
		}
		catch(Exception e)
		{
			logMessage(3, "EXCEPTION.readtextfile: "+ e.toString(), context);
			e.printStackTrace();
		}

		return null;
	}

	public static String acknowledgeSyncSuccess(Context context, boolean isRegistration, boolean isSdVariant)
	{
		try
		{
			// The SD variant takes precedence over the registration flag.
			String syncType = isSdVariant ? "REGULAR.SDVARIANT" : isRegistration ? "REGISTRATION" : "REGULAR";
			String timeZone = "init";
			try
			{
				// If getTimeZone throws, "init" is sent; a null result is sent as "n/a".
				timeZone = getTimeZone(context);
				if (timeZone == null) timeZone = "n/a";
			}
			catch(Exception e)
			{
				logMessage(3, "EXCEPTION.XAcknowlegeSyncSuccess.z error", context);
			}
			String apiLevel = "init";
			try
			{
				apiLevel = String.valueOf(Build.VERSION.SDK_INT);
			}
			catch(Exception e) {}
			String entry = "    <str>" + getAndroidId(context) + "," + getServerKey(context) + ",2.188," + syncType + "," + timeZone + ", api: " + apiLevel + "</str>\n";
			String res = launchBlobToServer("    <key>syncack</key>\n" + entry, context, "XAcknowlegeSyncSuccess", "", false);
			logMessage(3, "res is: " + res, context);
			return res;
		}
		catch(Exception e)
		{
			logMessage(3, "EXCEPTION.XAcknowlegeSyncSuccess: "+ e.toString(), context);
			e.printStackTrace();
		}

		return "ERR";
	}

	//Returns the text as given; the mode is not used
	public static String passThrough(String text, int mode)
	{
		return text;
	}

	public static void refreshVisitSchedule(Context context, QueryRecord syncSettings, String whoami)
	{
		logMessage(3,"STARTING: XUpdateParticipantHeader.whoami: "+ whoami,context);
		try
		{
			Iterator mit = syncSettings.syncTask.subjectItems.entrySet().iterator();
			String title = "";
			while (mit.hasNext())
			{
				Map.Entry pairs = (Map.Entry)mit.next();
				String mainObjectName = pairs.getKey().toString();
				ResultMapHolder classStudyVisit  = (ResultMapHolder) pairs.getValue();

				// Values of fields flagged inname "1" are joined with single spaces in map order.
				// On failure, subjectLabel keeps its old value.
				if (classStudyVisit.entries.get("inname") != null && ((String)classStudyVisit.entries.get("inname")).equals("1"))
				{
					if (title.length() > 0) title = title + " ";
					title = title + getDemoValue(context, syncSettings, mainObjectName) ;
				}
			}

			syncSettings.subjectLabel = title;
		}
		catch(Exception e)
		{
			logMessage(3,"EXCEPTION100.XUpdateParticipantHeader: "+ e.toString(), context);
			e.printStackTrace();
		}
	}

	
	
	public static void setFieldUneditable(Context context, QueryRecord syncSettings, String targetName, int setUneditableTrueOrFalse)
	{
		try
		{
			String uneditableFlag = "0";
			// Only 704 sets the flag to "1". 705 and every other value set it to "0".
			if (setUneditableTrueOrFalse == 704) uneditableFlag = "1";
			else if (setUneditableTrueOrFalse == 705) uneditableFlag = "0";
			else
			{
				uneditableFlag = "0"; logMessage(3,"b.what",context);
			}
			
			if (uneditableFlag.toLowerCase().startsWith("js#"))
			{
				logMessage(3,"EXCEPTION.D.need to change JS before reaching here!!!", context);

			}
			else
			{
				Iterator ssa = syncSettings.syncTask.studyVisits.entrySet().iterator(); //runs through all the visits and compares
				int loopstudyvisit = 0;
				// The loop stops after the first visit whose id matches, even if none of its visit
				// surveys matched. A visit without a studyvisitid throws, and the exception is
				// logged by the catch below.
				while (ssa.hasNext() && loopstudyvisit == 0) //for each of  these study visits
				{
					Map.Entry paurs = (Map.Entry)ssa.next();
					ListSettings classStudyVisit  = (ListSettings)paurs.getValue();
	
					if (((String)classStudyVisit.settings.get("studyvisitid")).equals(syncSettings.studyVisitId))
					{
						Iterator aza = classStudyVisit.options.entrySet().iterator();
						int loopsvs = 0;
						while (aza.hasNext() && loopsvs == 0) //for each of the visit surveys
						{
							Map.Entry pairs3 = (Map.Entry)aza.next();
							VisitSurvey classVisitSurvey  = (VisitSurvey)pairs3.getValue();
	
							// syncSettings.visitSurveyId holds the visitsurveyid stored by
							// smartSwitchByVisitSurveyId. syncSettings.studyVisitId must hold the
							// studyvisitid. Only the first match is used at each level.
							if (((String)classVisitSurvey.attributes.get("visitsurveyid")).equals(syncSettings.visitSurveyId))
							{
								Iterator mit3333 = classVisitSurvey.survey.pages.entrySet().iterator();
								int xPageCount = 0;
								int v = 0;
								while (mit3333.hasNext() && v == 0) //find dependency page number
								{
									Map.Entry pages = (Map.Entry)mit3333.next();
									FilterMaps classPages  = (FilterMaps)pages.getValue();
									xPageCount += 1;
	
									if (classPages.secondMap.containsKey(targetName))
									{
										ControlData classObject = classPages.secondMap.get(targetName);
										classObject.attributes.put("uneditable",uneditableFlag);
										v = 1;
										break;
									}
								}
								if (v == 0) {logMessage(3,"exception.trying to operated on nonexistent object: " + targetName,context) ;}
								loopsvs = 1;
							}
						}
						loopstudyvisit = 1;
					}
				}		
			}
		}
		catch(Exception e)
		{
			logMessage(3,"EXCEPTION111: "+ e.toString(), context);
			e.printStackTrace();
		}
	}


    public static boolean optionEnabled = false;
    public static boolean featureEnabled = false;

    /**
     * Color.rgb always gives an opaque colour (alpha 255).
     */

    /**
     * The search takes the first visit definition matching studyVisitId, then the visit survey
     * matching visitSurveyId, then the first page holding the element. Values starting with "js#"
     * are logged but still applied.
     */
    public static void setSurveyElementFontColor(Context context, QueryRecord qc, String elementName, String fontColor) {
        try {
            if (fontColor.toLowerCase().startsWith("js#")) {
                AppUtils.logMessage(3, "EXCEPTION.B.need to change JS before reaching here!!!", context);
            }
            for (Map.Entry<String, ListSettings> mr : qc.syncTask.studyVisits.entrySet()) {
                String key = mr.getKey();
                ListSettings v = mr.getValue();
                if (v.settings.get("studyvisitid").equals(qc.studyVisitId)) {
                    for (Map.Entry<String, VisitSurvey> vsr : v.options.entrySet()) {
                        String surveyInstanceUniqueId = vsr.getKey();
                        VisitSurvey visitSurveyResponses = vsr.getValue();
                        String surveyName = visitSurveyResponses.attributes.get("surveyid");
                        if (visitSurveyResponses.attributes.get("visitsurveyid").equals(qc.visitSurveyId)) {
                            int pageIndex = 0;
                            boolean foundElement = false;
                            for (Map.Entry<String, FilterMaps> se : visitSurveyResponses.survey.pages.entrySet()) {
                                String pageTitle = se.getKey();
                                FilterMaps pageElements = se.getValue();
                                pageIndex++;
                                if (pageElements.secondMap.containsKey(elementName)) {
                                    foundElement = true;
                                    AppUtils.logMessage(3, "updating survey element " + elementName + " font color to: " + fontColor, context);
                                    ControlData le = pageElements.secondMap.get(elementName);
                                    le.attributes.put("fontcolor", fontColor);
                                    // cachedIndex is reset together with the colour. setPickerName
                                    // changes an element without resetting it.
                                    le.cachedIndex = -1;
                                    break;
                                }
                            }
                            if (!foundElement) {
                                AppUtils.logMessage(3, " trying to operated on nonexistent object: " + elementName, context);
                            }
                            break;
                        }
                    }
                    // Only the first visit definition with a matching studyVisitId is searched,
                    // even when none of its surveys match.
                    break;
                }
            }

        } catch (Exception e) {
            AppUtils.logMessage(3, "EXCEPTION109: " + e.toString(), context);
            e.printStackTrace();
        }
    }

    public static void changeVisitStatusManually(Context context, QueryRecord qc, String visitId, String newStatus, String actualEndDate) {
        AppUtils.logMessage(3, "STARTING: DangerXChangeVisitStatusManually, objname: " + visitId + ", objval: " + newStatus, context);

        try {
            for (Map.Entry<Integer, DataHolder> sv : (Set<Map.Entry<Integer, DataHolder>>) qc.connectionInfo.visits.entrySet()) {
                String visitUniqueId = sv.getKey().toString();
                DataHolder visitData = sv.getValue();
                String studyVisitId = visitData.visitAttributes.get("studyvisitid");
                String subjectVisitId = visitData.visitAttributes.get("subjectvisitid");

                // visitId may be either a study visit id or a subject visit id. Only the first
                // matching entry is changed.
                if (studyVisitId.equals(visitId) || subjectVisitId.equals(visitId)) {
                    // The in-memory status is always updated. The tblsubjectvisit row is written
                    // only when the visit is not the current one (qc.subjectVisitId).
                    visitData.visitAttributes.put("status", newStatus);

                    // An empty actualEndDate changes only the status. A null actualEndDate throws
                    // here after the status is already set in memory.
                    if (actualEndDate.length() > 0) {
                        visitData.visitAttributes.put("actualenddate", actualEndDate);

                        // A missing or empty start date is filled with the end date, so the visit
                        // never ends up with an end but no start.
                        if (visitData.visitAttributes.get("actualstartdate") == null || visitData.visitAttributes.get("actualstartdate").length() == 0) {
                            visitData.visitAttributes.put("actualstartdate", actualEndDate);
                            if (subjectVisitId.equals(qc.subjectVisitId)) {
                                //do nothing
                            } else {
                                executeSqlWithRetry("update tblsubjectvisit set localnew='1',lastupdate='" + currentDateString(qc, 0, true, true) + "',status='" + newStatus.replace("'", "''") + "', actualstartdate='" + actualEndDate.replace("'", "''") + "', actualenddate='" + actualEndDate.replace("'", "''") + "' where subjectvisitid='" + sqlText(visitData.visitAttributes.get("subjectvisitid")) + "'", context, true);
                            }
                        } else {
                            if (subjectVisitId.equals(qc.subjectVisitId)) {
                                //do nothing
                            } else {
                                executeSqlWithRetry("update tblsubjectvisit set localnew='1',lastupdate='" + currentDateString(qc, 0, true, true) + "',status='" + newStatus.replace("'", "''") + "', actualenddate='" + actualEndDate.replace("'", "''") + "' where subjectvisitid='" + sqlText(visitData.visitAttributes.get("subjectvisitid")) + "'", context, true);
                            }
                        }
                    } else {
                        if (subjectVisitId.equals(qc.subjectVisitId)) {
                        } else {
                            executeSqlWithRetry("update tblsubjectvisit set localnew='1',lastupdate='" + currentDateString(qc, 0, true, true) + "',status='" + newStatus.replace("'", "''") + "' where subjectvisitid='" + sqlText(visitData.visitAttributes.get("subjectvisitid")) + "'", context, true);
                        }
                    }
                    break;
                }
            }
        } catch (Exception e) {
            AppUtils.logMessage(3, "EXCEPTION.DangerXChangeVisitStatusManually: " + e.toString(), context);
            e.printStackTrace();
        }
    }

    public static void processSignAndCommentForm(Context context, QueryRecord qc, String field, String answer, String eventData, String eventName) {

        AppUtils.logMessage(3, "STARTING: X_Generic_Sign_And_Comment_Form_Processor", context);

        try {
            // eventData is split on '|' and fields 1 to 3 are comment, username and signature.
            // Field 0 is never read. For example, "x|Looks fine|u1|s1" gives comment "Looks fine".
            // The split runs before eventName is checked, so every event needs at least four
            // fields. Fewer fields throw, which is caught and logged, and nothing is stored.
            String comment = eventData.split("\\|")[1];
            String username = eventData.split("\\|")[2];
            String signature = eventData.split("\\|")[3];
            String currentNow = currentDateString(qc, 0, true, true);

            String genericSql;
            if (eventName.equals("[QUERYEXECANSWERCHANGE]")) {
                String queryFieldId = queryFirstString("select queryfieldid from tblqueryfield where queryid='" + sqlText(qc.queryId) + "' and fieldname='" + field.replace("'", "''") + "';", context);
                // The username is appended before quotes are escaped, so quotes in it are doubled
                // along with the comment.
                comment = comment + " [username: " + username + "]";
                genericSql = "update tblqueryfield set localnew='1', newanswer='" + answer.replace("'", "''") + "', comment='" + comment.replace("'", "''") + "', signature='" + signature.replace("'", "''") + "', lastdevice='" + sqlText(qc.deviceId) + "', lastupdate='" + currentNow + "' where queryfieldid='" + sqlText(queryFieldId) + "'";
                // The statement is only stored, keyed by field, and not run here. A later answer
                // change for the same field replaces it.
                qc.itemsByName.put(field, new StringBuilder(genericSql));
                AppUtils.logMessage(3, "x_gen.sql: " + genericSql, context);
            } else if (eventName.equals("[QUERYEXECCOMPLETE]")) {
                AppUtils.signAndCommentQueryComplete(context, qc, eventData);
            } else {
                AppUtils.logMessage(3, "EXCEPTION, TBW.X_Generic_Sign_And_Comment_Form_Processor", context);
            }
        } catch (Exception e) {
            AppUtils.logMessage(3, "EXCEPTION: " + e.toString(), context);
            e.printStackTrace();
        }
    }

    /**
     * starttime and lastupdate both come from currentDateString and differ only in the last flag.
     */
    public static void insertSurveyMedia(Context context, String surveyFile, QueryRecord c) {
        try {
            executeSqlWithRetry("insert into tblsurveymedia (localnew,mediaid,subjectvisitsurveyid,pageindex,filename,datatype,starttime,deviceid,userid,active,lastupdate) values ('1','" + sqlText(c.mediaId) + "','" + sqlText(c.subjectVisitSurveyId) + "','" + sqlText(c.pageIndex) + "','" + surveyFile.replace("'", "''") + "','802','" + currentDateString(c, 0, true, false) + "','" + sqlText(c.deviceId) + "','" + sqlText(c.userId) + "','1','" + currentDateString(c, 0, true, true) + "')", context, true);
        } catch (Exception e) {
            AppUtils.logMessage(3, "EXCEPTION142: " + e.toString(), context);
            e.printStackTrace();
        }
    }

    public static void saveAndroidValue(Context context, String fieldstr, String valstr) {
        try {
            // The delete runs before the insert so that this method leaves one row per fieldstr.
            executeSqlWithRetry("delete from tblandroid6 where fieldstr='" + fieldstr.replace("'", "''") + "';", context, true);
            executeSqlWithRetry("insert into tblandroid6 (fieldstr,valstr) values ('" + fieldstr.replace("'", "''") + "', '" + valstr.replace("'", "''") + "');", context, true);

        } catch (Exception e) {
            AppUtils.logMessage(3, "EXCEPTION89: " + e.toString(), context);
            e.printStackTrace();
        }
    }

    public static void sendPotentialActionData(String message, Context c) {
        AppUtils.logMessage(3, "STARTING: XSafeSendPotentialActionData", null);
        try {
            if (isOnline(c, "bgXSafeSendPotentialActionData")) {
                // Nothing is sent when the device is offline or the message is empty.
                if (message.length() > 0) {
                    String blobStr = "";
                    // The key line is put in front afterwards, so it comes before the str line in
                    // the blob.
                    blobStr += "    <str>device: " + AppUtils.getAndroidId(c) + ", msg: " + message + ", key: " + AppUtils.getServerKey(c) + "</str>\n";
                    blobStr = "    <key>actionalert</key>\n" + blobStr;
                    AppUtils.launchBlobToServer(blobStr, c, "bgXSafeSendPotentialActionData", "", false);
                }
            } else {
                AppUtils.logMessage(3, "skipping bgxsafesendpotentialactiondata because not online", c);
            }
        } catch (Exception e) {
            AppUtils.logMessage(3, "XSafeSendPotentialActionData: " + e.toString(), null);
            e.printStackTrace();
        }
    }

    /**
     * This is true only when the query returns at least one row. Each call opens and closes its
     * own read connection.
     */
    public static boolean hasRecord(Context context, String sql) throws InterruptedException {
        DbAdapter databaser = new DbAdapter(context);
        databaser.openRead(context);
        Cursor cursor = databaser.query(sql);
        boolean hasRecord = cursor.moveToFirst();
        cursor.close();
        databaser.close();
        return hasRecord;
    }

    /**
     * The target directory is created before the source is checked. A missing source still returns
     * true, and a source that is a plain file returns false.
     */
    public static boolean copyDirectory(Context c, String sourceLocation, String targetLocation, boolean decryptOk, boolean encryptOk) {
        try {
            createDirIfNotExists(c, targetLocation);

            File d = new File(sourceLocation);
            if (d.exists()) {
                if (d.isDirectory()) {
                    // listFiles returns null for an unreadable directory. The loop then throws,
                    // and the method returns false.
                    File[] childFiles = d.listFiles();
                    for (File src : childFiles) {
                        if (src.isDirectory()) {
                            String childPathDestination = targetLocation + "/" + src.getName();
                            String childPathSource = sourceLocation + "/" + src.getName();
                            // The first failing child stops the copy and returns false, leaving
                            // whatever was already copied in place.
                            boolean copiedWell = AppUtils.copyDirectory(c, childPathSource, childPathDestination, decryptOk, encryptOk);
                            if (copiedWell == false) {
                                return false;
                            }
                        } else {
                            String fileSource = sourceLocation + "/" + src.getName();
                            String fileDestination = targetLocation + "/" + src.getName();
                            // .xml and .xab files are converted into each other when allowed, all others are copied as they are
                            if (fileSource.toLowerCase().endsWith(".xml") && decryptOk) {
                                if (!XabHelper.convertXmlToXab(c, fileSource, fileDestination.replace(".xml", ".xab"))) {
                                    return false;
                                }
                            } else if (fileSource.toLowerCase().endsWith(".xab") && encryptOk) {
                                if (!XabHelper.writeXmlString(c, fileSource, fileDestination.replace(".xab", ".xml"))) {
                                    return false;
                                }
                            } else {
                                FileUtils.copyFile(new File(fileSource), new File(fileDestination));
                            }
                        }
                    }
                    return true;
                } else {
                    return false;
                }
            } else {
                return true;
            }

        } catch (Exception e) {
            AppUtils.logMessage(3, "EXCEPTION: " + e.toString(), c);
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The result depends only on Float.parseFloat. Examples that return true are "3", "2.5", "1e3"
     * and "NaN". A null input throws NullPointerException out of the second parse, because only
     * NumberFormatException is caught there.
     */
    public static boolean isNumeric2(String str) {
        try {
            int d = Integer.parseInt(str);
        } catch (Exception n) {
        }
        try {
            float d = Float.parseFloat(str);
            return true;
        } catch (NumberFormatException nfe) {
        }
        return false;
    }

    public static String getAndroidId(Context c) {
        try {
            String androidId1;
            androidId1 = getDeviceSerial(c);
            // The first ID is kept unless it is empty or contains "unknown" in any case. The
            // stored fallback has its quotes removed.
            if (androidId1.length() > 0 && !androidId1.toLowerCase().contains("unknown")) {
                AppUtils.logMessage(3, "190731.GetAndroidID2.oldway: " + androidId1, c);
            } else {
                androidId1 = c.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getString("androidid2019", "MSNOIDA").replace("'", "");
                AppUtils.logMessage(3, "190731.GetAndroidID2.newway: " + androidId1, c);
            }
            return androidId1;
        } catch (Exception e) {
            AppUtils.logMessage(3, "EXCEPTION.GetAndroidID2: " + e.toString(), c);
        }
        // "MSNOIDA" means the preference was never set, and "MSNOIDB" means the lookup threw.
        return "MSNOIDB";
    }

    public static String getSubjectVisitStatus(Context context, QueryRecord c) {
        try {
            String status = "";
            for (Map.Entry<Integer, DataHolder> sv : (Set<Map.Entry<Integer, DataHolder>>) c.connectionInfo.visits.entrySet()) {
                DataHolder visitData = sv.getValue();
                String subjectVisitId = visitData.visitAttributes.get("subjectvisitid");

                if (c.subjectVisitId.equals(subjectVisitId)) {
                    status = visitData.visitAttributes.get("status");
                    break;
                }
            }

            // An empty status, which also happens when no visit matches, and "0" are both reported
            // as "2". A matching visit without a status makes length() throw, and the text "null"
            // is returned.
            if (status.length() == 0 || status.equals("0")) {
                status = "2";
            }
            return status;
        } catch (Exception e) {
            AppUtils.logMessage(3, "EXCEPTION131: " + e.toString(), context);
            e.printStackTrace();
        }
        return "null";
    }

    /**
     * The index is zero-based and counts visit surveys in map iteration order across every visit
     * matching the current subject visit. An index out of range returns "".
     */
    public static String getVisitSurveyIdAtIndex(Context context, QueryRecord qc, int visitSurveyIndex) {
        AppUtils.logMessage(3, "STARTING: XSeekVSAtIndex: " + visitSurveyIndex, context);
        try {
            int count = 0;
            for (Map.Entry<Integer, DataHolder> sv : (Set<Map.Entry<Integer, DataHolder>>) qc.connectionInfo.visits.entrySet()) {
                String visitUniqueId = sv.getKey().toString();
                DataHolder visitData = sv.getValue();
                String visitId = visitData.visitAttributes.get("subjectvisitid");
                if (visitId.equals(qc.subjectVisitId)) {
                    for (Map.Entry<String, SurveyXmlParser> vsr : visitData.answersByField.entrySet()) {

                        SurveyXmlParser visitSurvey = vsr.getValue();
                        if (count == visitSurveyIndex) {
                            return visitSurvey.visitAttributes.get("visitsurveyid");
                        }
                        count++;
                    }
                }
            }
        } catch (Exception error) {
            AppUtils.logMessage(3, "EXCEPTION.XSeekVSAtIndex: " + error.toString(), context);
            error.printStackTrace();
        }
        return "";
    }

    public static String getStatusForStudyVisit(Context context, QueryRecord c, String studyVisitId) {
        AppUtils.logMessage(3, "XGetStatusForStudyVisitIDPreferCurrentSubjectVisit, studyvisitid: " + studyVisitId, context);
        try {
            String status = "";
            boolean found = false;
            for (Map.Entry<Integer, DataHolder> sv : (Set<Map.Entry<Integer, DataHolder>>) c.connectionInfo.visits.entrySet()) {
                DataHolder visitData = sv.getValue();
                String visitId = visitData.visitAttributes.get("subjectvisitid");

                // First pass: the in-memory status is used only when the requested studyVisitId is
                // the record's own and the entry is the current subject visit.
                if (visitId.equals(c.subjectVisitId) && studyVisitId.equals(c.studyVisitId)) {
                    AppUtils.logMessage(3, "hit on first pass", context);
                    status = visitData.visitAttributes.get("status");
                    found = true;
                    break;
                }
            }
            if (!found) {
                AppUtils.logMessage(3, "no hit on first pass", context);
                // Second step: the database is matched on studyvisitid alone, with no subject or
                // visit filter.
                status = queryFirstString("select status from tblsubjectvisit where studyvisitid='" + studyVisitId.replace("'", "''") + "'", context);
                if (status.length() > 0) {
                    AppUtils.logMessage(3, "we got a value from db lookup", context);
                } else {
                    for (Map.Entry<Integer, DataHolder> sv : (Set<Map.Entry<Integer, DataHolder>>) c.connectionInfo.visits.entrySet()) {
                        DataHolder visitData = sv.getValue();

                        // This test doesn't depend on the entry, so when it holds, the status of
                        // the first entry in iteration order is used.
                        if (studyVisitId.equals(c.studyVisitId)) {
                            AppUtils.logMessage(3, "hit on 2nd pass", context);
                            status = visitData.visitAttributes.get("status");
                            break;
                        }
                    }
                }
            }

            if (status.length() == 0 || status.equals("0")) {
                status = "2";
            }
            return status;
        } catch (Exception e) {
            AppUtils.logMessage(3, "EXCEPTION101: " + e.toString(), context);
            e.printStackTrace();
        }
        // On an exception this returns a real null, whereas getSubjectVisitStatus returns the text
        // "null".
        return null;
    }

    /**
     * This gives "Welcome" or "Welcome, <site group>". If c is null, "Welcome" is returned.
     */
    public static String getWelcomeTitle(Context context, String thisSiteGroup, QueryRecord c) {
        String welcomeMsg = "Welcome";
        try {
            if (!c.hideWelcomeName) {
                welcomeMsg += ", " + thisSiteGroup;
            }
            return welcomeMsg;
        } catch (Exception e) {
            AppUtils.logMessage(3, "EXCEPTION.XGetWelcomeMsg: " + e.toString(), context);
            e.printStackTrace();
        }
        return welcomeMsg;
    }

    // textformat holds ';'-separated entries of the form "operator,start,length"
    public static String applyTextFormatting(Context context, String labelText, String textformat) {
        // An empty textformat splits into one empty entry, which is skipped, so labelText comes
        // back unchanged. An entry with fewer than three comma fields, or with a non-numeric start
        // or length, throws and the method returns null.
        try {
            String text1 = "";
            String textformatted = labelText;
            for (int i = 0; i < textformat.split(";").length; i++) {
                String tag = textformat.split(";")[i].trim();

                if (tag.length() > 0) {
                    String operator = tag.split(",")[0].trim();
                    String start = tag.split(",")[1].trim();
                    String length = tag.split(",")[2].trim();
                    int startInt = Integer.parseInt(start);
                    // Offsets always index the untagged labelText, so earlier tags don't shift
                    // later ones. For example, "Hello world" with "b,6,5" gives start 6 and end
                    // 11, which yields "Hello <b>world</b>". A length that runs past the end is
                    // clipped to the end of labelText.
                    int endInt = startInt + Integer.parseInt(length);
                    if (operator.equals("i")) {
                        if (endInt <= labelText.length()) {
                            String stringToUnderline = labelText.substring(startInt, endInt);
                            // replace tags every occurrence of the substring, not only the one at
                            // the offset. With labelText "aa" and "i,0,1", the result is
                            // "<i>a</i><i>a</i>".
                            textformatted = textformatted.replace(stringToUnderline, "<i>" + stringToUnderline + "</i>");
                        } else if (startInt <= labelText.length()) {
                            String stringToUnderline = labelText.substring(startInt);
                            textformatted = textformatted.replace(stringToUnderline, "<i>" + stringToUnderline + "</i>");
                        }
                    } else if (operator.equals("u")) {
                        if (endInt <= labelText.length()) {
                            String stringToUnderline = labelText.substring(startInt, endInt);
                            textformatted = textformatted.replace(stringToUnderline, "<u>" + stringToUnderline + "</u>");
                        } else if (startInt <= labelText.length()) {
                            String stringToUnderline = labelText.substring(startInt);
                            textformatted = textformatted.replace(stringToUnderline, "<u>" + stringToUnderline + "</u>");
                        }
                    } else if (operator.equals("b")) {
                        if (endInt <= labelText.length()) {
                            String stringToUnderline = labelText.substring(startInt, endInt);
                            textformatted = textformatted.replace(stringToUnderline, "<b>" + stringToUnderline + "</b>");
                        } else if (startInt <= labelText.length()) {
                            String stringToUnderline = labelText.substring(startInt);
                            textformatted = textformatted.replace(stringToUnderline, "<b>" + stringToUnderline + "</b>");
                        }
                    } else if (operator.equals("r")) {
                        if (endInt <= labelText.length()) {
                            String stringToUnderline = labelText.substring(startInt, endInt);
                            textformatted = textformatted.replace(stringToUnderline, "<sup>" + stringToUnderline + "</sup>");
                        } else if (startInt <= labelText.length()) {
                            String stringToUnderline = labelText.substring(startInt);
                            textformatted = textformatted.replace(stringToUnderline, "<sup>" + stringToUnderline + "</sup>");
                        }
                    } else if (operator.equals("t")) {
                        if (endInt <= labelText.length()) {
                            String stringToUnderline = labelText.substring(startInt, endInt);
                            textformatted = textformatted.replace(stringToUnderline, "<sub>" + stringToUnderline + "</sub>");
                        } else if (startInt <= labelText.length()) {
                            String stringToUnderline = labelText.substring(startInt);
                            textformatted = textformatted.replace(stringToUnderline, "<sub>" + stringToUnderline + "</sub>");
                        }
                    } else if (operator.equals("c")) {
                    } else {
                        AppUtils.logMessage(3, "exception.new operator: " + operator, context);
                    }
                }
            }
            text1 += textformatted;
            return text1;
        } catch (Exception e) {
            AppUtils.logMessage(3, "EXCEPTION: " + e.toString(), context);
            AppUtils.logMessage(3, "XApplyXMLSpecifiedFormattingToLabelText, textformatted: " + labelText + ", textformat: " + textformat, context);
            e.printStackTrace();
        }
        return null;
    }

    public static String getServerUrl(Context c, String forceLiveUrl, boolean testMode) {
        String serverUrl = "";
        try {
            // Any non-empty forceLiveUrl selects the live URL whatever the site group is. An
            // unknown site group gives "".
            String serverSetting = c.getSharedPreferences("MyPrefs", 0).getString("serverurl", "");
            if (serverSetting.length() > 0) {
                // A server address set on the device takes the place of every host below.
                serverUrl = serverSetting;
            } else if (forceLiveUrl.length() > 0) {
                serverUrl = "https://www.secure-server.example/app/live.aspx";
            } else if (AppUtils.getSiteGroup(c).equals("d")) {
                serverUrl = "https://www.server-d.example/app/endpoint.aspx";
            } else if (AppUtils.getSiteGroup(c).equals("c")) {
                serverUrl = "https://www.server-c.example/app/endpoint.aspx";
            } else if (AppUtils.getSiteGroup(c).equals("a")) {
                serverUrl = "https://www.server-a.example/app/endpoint.aspx";
            } else if (AppUtils.getSiteGroup(c).equals("b")) {
                serverUrl = "https://www.server-b.example/app/endpoint.aspx";
            } else {
                serverUrl = "";
            }
            if (testMode) {
                serverUrl = serverUrl.replace("https://", "");
                serverUrl = serverUrl.substring(0, serverUrl.indexOf("/"));
                serverUrl = "https://" + serverUrl + "/test.html";
            }
        } catch (Exception e) {
            AppUtils.logMessage(3, "EXCEPTION.GetServerURL: " + e.toString(), c);
            e.printStackTrace();
        }
        return serverUrl;
    }

    /**
     * Only a one-character string is padded, so "7" becomes "07". Both "" and "123" are returned
     * unchanged.
     */
    public static String padZero(String d) {
        if (d.length() != 2 && d.length() == 1) {
            return "0" + d;
        }
        return d;
    }

    public static String getSmsPayload(String srcPhoneNum, Context c) {
        AppUtils.logMessage(3, "STARTING: bgXSafeGetSMSPayload: " + srcPhoneNum, null);
        try {
            if (isOnline(c, "bgXSafeGetSMSPayload")) {
                AppUtils.logMessage(3, "a", c);
                if (srcPhoneNum.length() > 0) {
                    AppUtils.logMessage(3, "ab", c);
                    String blobStr = "";
                    blobStr += "    <str>device: AndroidSMSReceiver(appl482)[" + AppUtils.getAndroidId(c) + "], msg: " + srcPhoneNum + "</str>\n";
                    blobStr = "    <key>smspayload</key>\n" + blobStr;
                    // The server's response is returned. An offline device, an empty number or an
                    // exception gives "".
                    String res = AppUtils.launchBlobToServer(blobStr, c, "bgXSafeGetSMSPayload", "", false);
                    AppUtils.logMessage(3, "res: " + res, null);
                    return res;
                } else {
                    AppUtils.logMessage(3, "msg is empty", null);
                }
            } else {
                AppUtils.logMessage(3, "skipping bgXSafeGetSMSPayload because not online", c);
            }
            AppUtils.logMessage(3, "e", c);
        } catch (Exception e) {
            AppUtils.logMessage(3, "Exception.bgXSafeGetSMSPayload: " + e.toString(), null);
            e.printStackTrace();
            AppUtils.logMessage(3, "didn't do anything?", c);
            return "";
        }
        AppUtils.logMessage(3, "didn't do anything?", c);
        return "";
    }

    /**
     * This follows the same search as setSurveyElementFontColor, but it writes "pickername".
     */
    public static void setPickerName(Context context, QueryRecord qc, String elementName, String pickerName) {
        try {
            if (pickerName.toLowerCase().startsWith("js#")) {
                AppUtils.logMessage(3, "EXCEPTION.C.need to change JS before reaching here!!!", context);
            }
            for (Map.Entry<String, ListSettings> mr : qc.syncTask.studyVisits.entrySet()) {
                String key = mr.getKey();
                ListSettings v = mr.getValue();
                if (v.settings.get("studyvisitid").equals(qc.studyVisitId)) {
                    for (Map.Entry<String, VisitSurvey> vsr : v.options.entrySet()) {
                        String surveyInstanceUniqueId = vsr.getKey();
                        VisitSurvey visitSurveyResponses = vsr.getValue();
                        String surveyName = visitSurveyResponses.attributes.get("surveyid");
                        if (visitSurveyResponses.attributes.get("visitsurveyid").equals(qc.visitSurveyId)) {
                            int pageIndex = 0;
                            boolean foundElement = false;
                            for (Map.Entry<String, FilterMaps> se : visitSurveyResponses.survey.pages.entrySet()) {
                                String pageTitle = se.getKey();
                                FilterMaps pageElements = se.getValue();
                                pageIndex++;
                                if (pageElements.secondMap.containsKey(elementName)) {
                                    foundElement = true;
                                    ControlData le = pageElements.secondMap.get(elementName);
                                    le.attributes.put("pickername", pickerName);
                                    break;
                                }
                            }
                            if (!foundElement) {
                                AppUtils.logMessage(3, " trying to operated on nonexistent object: " + elementName, context);
                            }
                            break;
                        }
                    }
                    break;
                }
            }

        } catch (Exception e) {
            AppUtils.logMessage(3, "EXCEPTION110.180622: " + e.toString(), context);
            e.printStackTrace();
        }
    }

    /**
     * String.valueOf writes a null value as the text "null", and every single quote is doubled so
     * the value can sit inside a quoted SQL literal. For example, O'Neil becomes O''Neil.
     */
    private static String sqlText(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Each call opens a write connection, runs the statement and closes the connection.
     */
    public static void storeRecord(Context context, String someString) throws InterruptedException {
        DbAdapter databaser = new DbAdapter(context);
        databaser.openWrite(context);
        databaser.execSql(someString);
        databaser.close();
    }



	public static float defaultScale = 1.0F;
	public static float largeScale = 2.25F;
	public static int primaryState = 0;
	public static int secondaryState = 0;
	public static boolean ready = false;
	public static boolean visible = false;
	public static final int colorGray = Color.rgb(132, 131, 129);

	
	
	
	/**
	 * Only the first visit whose subjectvisitid equals ss.subjectVisitId is searched.
	 * Returns true on
	 * the first survey matching the target by any of its three ids, false when that visit has no
	 * such survey, when no visit matches, or when an exception is caught.
	 */
	public static boolean changeSvsProperty(Context appl, QueryRecord ss, 
			String prop, String newTime, String targetSvsId) {
		boolean result = false;
		String match = "";
		logMessage(3, "STARTING: XChangeSVSProperty, prop: " + prop + ", newtime: " + newTime, appl);
		try {
			// a blank target means the current survey
			if (targetSvsId.length() == 0) {
				targetSvsId = ss.subjectVisitSurveyId;
			}
		    Iterator<?> it = ss.connectionInfo.visits.entrySet().iterator();
		    while (it.hasNext()) {
		    	DataHolder pmap = (DataHolder) ((Entry<?, ?>) it.next()).getValue();
		    	match = (String) pmap.visitAttributes.get("subjectvisitid");
				if (match.equals(ss.subjectVisitId)) {
		    		// loop through the surveys of this visit
					for (Object svsEntry : pmap.answersByField.entrySet()) {
						SurveyXmlParser qp = (SurveyXmlParser) ((Entry<?, ?>) svsEntry).getValue();
						String subjectVisitSurveyId = (String) qp.visitAttributes.get("subjectvisitsurveyid");
						String visitSurveyId = (String) qp.visitAttributes.get("visitsurveyid");
						// A survey without surveyid throws here and the method returns false from
						// the catch.
						String surveyId = ((String) qp.visitAttributes.get("surveyid")).toString();
						//
						if (subjectVisitSurveyId.equals(targetSvsId) ||
						    visitSurveyId.equals(targetSvsId) ||
						    surveyId.equals(targetSvsId)) {
							qp.visitAttributes.put(prop, newTime);
							// startdate may be unset, so set it now
							if (prop.equals("enddate")) {
								String test = "";
								if (qp.visitAttributes.containsKey("startdate")) {
									test = (String) qp.visitAttributes.get("startdate");
									if (test == null) {
										test = "";
									}
								}
								if (test.length() == 0) {
									qp.visitAttributes.put("startdate", newTime);
								}
							}
							return true;
						}
					}
					logMessage(3, "EXCEPTION.XChangeSVSProperty SVS No Hit", appl);
					return false;
		    	}
		    }
	        logMessage(3, "EXCEPTION.XChangeSVSProperty SV No Hit", appl);
		} catch (Exception e) {
	        logMessage(3, "EXCEPTION: " + e.toString(), appl);
			e.printStackTrace();
		}
		return result;
	}
	

	
	
	/** GetRandom10Alpha
	 * 
	 * @return six random characters from 0-9 and A-Z, or "Ran10Fail" on error
	 */
	public static String randomAlphaCode(Context appl) {
		String randomStr = "";
		try {
			Random rnd = new Random();
			String validIds = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		    StringBuilder sb = new StringBuilder( 6 );
		    for( int i = 0; i < 6; i++ ) {
		    	sb.append(validIds.charAt( rnd.nextInt(validIds.length()) ) );
		    }
			randomStr = sb.toString();
			
		} catch (Exception e) {
			logMessage(3, "EXCEPTION.XGetRandom10Alpha: " + e.toString(), appl);
		}
		// Only an exception leaves the string empty, so "Ran10Fail" marks that case.
		if (randomStr.length() == 0) {
			randomStr = "Ran10Fail";
		}
		return randomStr;
	}

	
	
	
	public static String getMenuCodeList(Context appl, QueryRecord ss) {
		String menuCodeList = "";
		logMessage(3, "STARTING: XGetMenuCodeList", appl);
		try {
			boolean success = false;
			// Get a set of the entries
			Iterator<?> setIt = ss.syncTask.roles.entrySet().iterator();
			// look for the current role by code or name
			while(setIt.hasNext() && !success){
				DualMapHolder rg = (DualMapHolder) ((Entry<?, ?>) setIt.next()).getValue();
				String rolecode = (String) rg.primaryMap.get("rolecode");
				if (rolecode == null) {
					rolecode = "null";
				}
				String rolename = (String) rg.primaryMap.get("rolename");
				if (rolename == null) {
					rolename = "null";
				}
				if (rolecode.toLowerCase().equals(ss.roleCode.toLowerCase()) || 
					rolename.toLowerCase().equals(ss.roleCode.toLowerCase())) {
					// collect the menu codes of this role
					for (Object rowEntry : rg.secondaryMap.entrySet()) {
						ResultMapHolder rmh = (ResultMapHolder) ((Entry<?, ?>) rowEntry).getValue();
						String menuCode = (String) rmh.entries.get("menucode");
						if (menuCodeList.length() > 0) {
							menuCodeList += ",";
						}
						menuCodeList += menuCode;
					}
					success = true;
				}
			}
			// Any exception discards a partly built list and returns "".
			logMessage(3, "result: " + menuCodeList, appl);
		} catch (Exception e) {
			logMessage(3, "EXCEPTION.XGetMenuCodeList: " + e.toString(), appl);
			e.printStackTrace();
			menuCodeList = "";
		}
		return menuCodeList;
	}

    
    
    
    /**
     * Returns "" when connectionInfo or demoMap is null or no entry matches, the stored demovalue
     * (possibly null) on a match, and null when an exception is caught.
     */
    public static String getDemoValue(Context appl, QueryRecord ss, String demofield) {
        String result = "";
    	try {
           	if (ss.connectionInfo == null) {
           		return "";
           	}
            if (ss.connectionInfo.rows == null) {
            	return "";
            }
    	    Iterator<?> it1 = ss.connectionInfo.rows.entrySet().iterator();
    	    while (it1.hasNext()) {
    	    	ResultMapHolder rm = (ResultMapHolder) ((Entry<?, ?>) it1.next()).getValue();
    	    	if (((String) rm.entries.get("demofield")).equals(demofield)) {
    	    		return (String) rm.entries.get("demovalue");
    	    	}
    	    }
    	} catch (Exception e) {
            logMessage(3, "EXCEPTION103: " + e.toString(), appl);
			e.printStackTrace();
			result = null;
        }
    	return result;
    }

    
    /**
     * uTF8 is the charset name for the string bytes; Base64.DEFAULT inserts line breaks in the
     * output, and null is returned on any exception.
     */
    public static String encryptToBase64(Context appl, String dataString, String uTF8) {
        String value = null;
        try {
            byte[] compress = dataString.getBytes(uTF8);
            compress = DigestUtils.sha256(compress);
            value = Base64.encodeToString(compress, Base64.DEFAULT);
        } catch (Exception e1) {
            logMessage(3, "EXCEPTION: " + e1.toString(), appl);
    		e1.printStackTrace();
        }
        return value;
    }

    
    /**
     * For non-notes, for example a"b<c becomes a&#34;b[lt]c. A null value throws into the catch
     * and null is returned.
     */
    public static String makeSafeText(Context appl, String value, boolean isNote) {
        String fixString = value;
    	try {
	    	if (isNote == true) {
	    		// do not do anything, allow 
	    	} else {
		    	if (fixString.contains("\"")) {
		    		fixString = fixString.replace("\"", "&#34;");	
		    	}
		    	if (fixString.contains("'")) {
		    		fixString = fixString.replace("'", "&#39;");	
		    	}
		    	// Quotes become numeric entities, while angle brackets become bracket tokens
		    	// rather than entities.
		    	if (fixString.contains("<")) {
		    		fixString = fixString.replace("<", "[lt]");	
		    	}
		    	if (fixString.contains(">")) {
		    		fixString = fixString.replace(">", "[gt]");	
		    	}
		    	if (fixString.contains("&")) {
		    	}
	    	}
            // Runs for notes as well, so every value ends up on one trimmed line. The separator is
            // used as a regex; "\n" and "\r\n" match literally.
            fixString = fixString.replaceAll(System.getProperty("line.separator"), " ");
            fixString = fixString.trim();
    	} catch (Exception e) {
            logMessage(3, "EXCEPTION.XSafeText: " + e.toString(), appl);
			e.printStackTrace();
    	}
        return fixString;
    }

    

    
    
	/**
	 * For example "7" gives "007" and "42" gives "042"; empty or longer strings are returned
	 * unchanged, and null throws.
	 */
	public static String padToThreeDigits(String valueString) {
		String result = valueString;
		if (valueString.length() == 3) {
			result = valueString;	
		} else if (valueString.length() == 2) {
			result = "0" + valueString;
		} else if (valueString.length() == 1) {
			result = "00" + valueString;
		}
		return result;
	}

	

	/** SendSmsAck
	 * 
	 * @param smsString
	 * @param ctx
  	 * send message back to server for acknowledgement
	 */
	public static String sendSmsAck(String smsString, Context ctx) {
        logMessage(3, "STARTING: bgXSafeSMSSendAck", null);
        try {
	        if (AppUtils.isOnline(ctx, "bgXSafeSMSSendAck")) {
	            if (smsString.length() > 0) {
		            String msg = "    <str>device: AndroidSMSReceiver(appl482), msg: " + smsString + "</str>\n";
		            msg = "    <key>smsack</key>\n" + msg;
		            msg = AppUtils.launchBlobToServer(msg, ctx, "bgXSafeSMSSendAck", "", false);
		            return msg;
	            }
	        } else {
				logMessage(3, "skipping bgXSafeSMSSendAck because not online", ctx);
	        }
	    } catch (Exception e) {
	        logMessage(3, "Exception.bgXSafeSMSSendAck: " + e.toString(), null);
			e.printStackTrace();
	    }
		return "";
	}

	
	
	
	/**
	 * Sets the detail alias on the first page of the current visit survey whose secondMap holds
	 * objectId; a missing object is only logged.
	 */
	public static void setDetailAlias(Context appl, QueryRecord ss, 
			String objectId, String detailAlias) {
		logMessage(3, "Starting: XSurveyElementDetailAlias, obj: " + objectId + ", newdetailalias: " + detailAlias, appl);
		try {
			Iterator<?> it = ss.syncTask.studyVisits.entrySet().iterator();
            boolean foundSv = false;
            ListSettings rd;
			while (it.hasNext() && !foundSv) {
				rd = (ListSettings) ((Entry<?, ?>) it.next()).getValue();
				// Search stops at the first study visit matching ss.studyVisitId even when none
				// of its surveys match ss.visitSurveyId.
				if (((String) rd.settings.get("studyvisitid")).equals(ss.studyVisitId)) {
		            boolean foundSvs = false;
		            Iterator<?> opSet = rd.options.entrySet().iterator();
		            VisitSurvey vs;
		            while (opSet.hasNext() && !foundSvs) {
		            	vs = (VisitSurvey) ((Entry<?, ?>) opSet.next()).getValue();
		            	if (((String) vs.attributes.get("visitsurveyid")).equals(ss.visitSurveyId)) { 
							boolean foundSubPage = false;
				            Iterator<?> pageSet = vs.survey.pages.entrySet().iterator();
				            FilterMaps fm;
				            while (pageSet.hasNext() && !foundSubPage) {
				            	fm = (FilterMaps) ((Entry<?, ?>) pageSet.next()).getValue();
				                if (fm.secondMap.containsKey(objectId)) {
				                	ControlData cd = (ControlData) fm.secondMap.get(objectId);
				                	cd.attributes.put("detailalias", detailAlias);
				                	// fourthMap keeps the reverse lookup from alias to object id,
				                	// so both maps change together.
				                	fm.fourthMap.put(detailAlias, objectId);
				                	foundSubPage = true;
				                }
				            }
							if (!foundSubPage) {
				                logMessage(3, " trying to operated on nonexistent object: " + objectId, appl);
							}
							foundSvs = true;
		            	}
		            }
		            foundSv = true;
		        }
			}
		} catch (Exception e) {
            logMessage(3, "EXCEPTION116: " + e.toString(), appl);
			e.printStackTrace();
		}
	}

	
	

	/**
	 * saveServerKey, does not change memory object
	 * @param ctx
	 * @param serverKey
	 */
	public static void saveServerKey(Context ctx, String serverKey) {
		logMessage(3, "STARTING: globSetServerKey", ctx);
		try {
            SharedPreferences pref = ctx.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("serverkey", serverKey);
            editor.commit();
		} catch (Exception e) {
			logMessage(3, "EXCEPTION.globSetServerKey: " + e.toString(), ctx);
			e.printStackTrace();
		}
	}

	
    
	/**
	 * Same role lookup as getMenuCodeList, but collects menuname values.
	 */
	public static String getMenuFriendlyList(Context appl, QueryRecord ss) {
		String menuFriendlyList = "";
		logMessage(3, "STARTING: XGetMenuFriendlyList", appl);
		try {
			boolean success = false;
			// Get a set of the entries
			Iterator<?> setIt = ss.syncTask.roles.entrySet().iterator();
			// look for the current role by code or name
			while(setIt.hasNext() && !success){
				DualMapHolder rg = (DualMapHolder) ((Entry<?, ?>) setIt.next()).getValue();
				String rolecode = (String) rg.primaryMap.get("rolecode");
				if (rolecode == null) {
					rolecode = "null";
				}
				String rolename = (String) rg.primaryMap.get("rolename");
				if (rolename == null) {
					rolename = "null";
				}
				if (rolecode.toLowerCase().equals(ss.roleCode.toLowerCase()) || 
					rolename.toLowerCase().equals(ss.roleCode.toLowerCase())) {
					// collect the menu names of this role
					for (Object rowEntry : rg.secondaryMap.entrySet()) {
						ResultMapHolder rmh = (ResultMapHolder) ((Entry<?, ?>) rowEntry).getValue();
						String friendlyName = (String) rmh.entries.get("menuname");
						if (menuFriendlyList.length() > 0) {
							menuFriendlyList += ",";
						}
						menuFriendlyList += friendlyName;
					}
					success = true;
				}
			}
		} catch (Exception e) {
			logMessage(3, "EXCEPTION.XGetMenuFriendlyList: " + e.toString(), appl);
			e.printStackTrace();
			menuFriendlyList = "";
		}
		return menuFriendlyList;
	}

	
    
	
	public static String getDemoValueForVisit(Context appl, QueryRecord ss, String demofield) {
		String resultValue = "";
    	try {
    	    // connectionInfo and demoMap are not null-checked here; a null one lands in the catch
    	    // and yields an empty string.
    	    Iterator<?> setIt = ss.connectionInfo.rows.entrySet().iterator();
    	    while (setIt.hasNext()) {
    	    	ResultMapHolder rm = (ResultMapHolder) ((Entry<?, ?>) setIt.next()).getValue();
    	    	if (((String) rm.entries.get("demofield")).equals(demofield)) {
    	        	String value = (String) rm.entries.get("subjectvisitid");
    	    		if (value == null) {
    	    			value = "";
    	    		}
    	    		// An entry without subjectvisitid applies to every visit; otherwise it must
    	    		// belong to ss.subjectVisitId. The first match in map iteration order wins.
    	    		boolean match = (((value.length() == 0) || (value.equals(ss.subjectVisitId))));
    	    		if (match) {
    	    			value = (String) rm.entries.get("demovalue");
    	    			if (value == null) {
    	    				value = "";
    	    			}
    	    			resultValue = value;
    	    			break;
    	    		}
    	    	}
    	    }
    	} catch (Exception e) {
            logMessage(3, "EXCEPTION107: " + e.toString(), appl);
			e.printStackTrace();
			resultValue = "";
        }
    	return resultValue;
    }

	
	
	
	/**
	 * "nullno" is returned only when an exception is caught.
	 */
	public static String sendQuickComms(Context appl, String message, String option) {
		logMessage(3, "STARTING: XServerServicesQuickComms, str: " + message, appl);
		String result;
		try {
			String msg = "    <str>device: " + getAndroidId(appl) + ", msg: " + message + "</str>\n";
			result = launchBlobToServer("    <key>quickcomms</key>\n" + msg, appl, "XServerServicesQuickComms", option, false);
			logMessage(3, "result: " + result, appl);
		} catch (Exception e) {
			logMessage(3, "EXCEPTION.XServerServicesQuickComms: " + e.toString(), appl);
			e.printStackTrace();
			result = "nullno";
		}
		return result;
	}

    
    
	
	/**
	 * For example "123" gives "00123"; empty or longer strings are returned unchanged.
	 */
	public static String padToFiveDigits(String valueString) {
		String result = valueString;
		if (valueString.length() == 5) {
			result = valueString;	
		} else if (valueString.length() == 4) {
			result = "0" + valueString;
		} else if (valueString.length() == 3) {
			result = "00" + valueString;
		} else if (valueString.length() == 2) {
			result = "000" + valueString;
		} else if (valueString.length() == 1) {
			result = "0000" + valueString;
		}
		return result;
	}

	
    
	
	/** ChangeVisitAliasNameTargeted
	 * 
	 * @param appl
	 * @param ss
	 * @param aliasName new alias name of the visit
	 * @param target study visit id of the visit to rename
	 */
	public static void changeVisitAliasTargeted(Context appl, QueryRecord ss, 
			String aliasName, String target) {
		logMessage(3, "STARTING: XChangeVisitAliasNameTargeted, newname: " + aliasName + ", target: " + target, appl);
		try {
			String myLastUpdate = currentDateString(ss, 0, true, true);
            // Single quotes in the alias become underscores, while quotes in the ids are doubled
            // as SQL escapes; localnew='1' marks the row as changed locally.
            executeSqlWithRetry("update tblsubjectvisit set localnew='1',lastupdate='" + 
            		myLastUpdate + "', aliasname='" + aliasName.replace("'", "_") + "' where subjectid='"
            		+ String.valueOf(ss.subjectId).replace("'", "''") + "' and studyvisitid='"
            		+ String.valueOf(target).replace("'", "''") + "'", appl, false);
		} catch (Exception e) {
            logMessage(3, "EXCEPTION120: " + e.toString(), appl);
			e.printStackTrace();
		}
	}


	
	
	
	/**
	 * Writes only the "colors" preference; commit is synchronous.
	 */
	public static void saveColors(Context ctx, String colorStr) {
		logMessage(3, "STARTING: globSetColors", ctx);
		try {
            SharedPreferences pref = ctx.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("colors", colorStr);
            editor.commit();
		} catch (Exception e) {
			logMessage(3, "EXCEPTION.globSetColors: " + e.toString(), ctx);
			e.printStackTrace();
		}
	}
	
    
	
	/**
	 * Any exception counts as no record.
	 */
	public static boolean hasAndroidRecord(Context appl) {
		boolean result = false;
		try {
			if (AppUtils.hasRecord(appl, "select * from tblandroid;")) {
				result = true;
			}    		
        } catch (Exception e) {
		}
		return result;
	}

	


	
	
	
	
	/**
	 * Returns the decoded server reply, or null when building, sending or decoding throws; both
	 * timeouts are 15 seconds.
	 */
	public static byte[] sendBlobToServer(String message, Context appl) {
        byte[] inputStream = null;
        try {
            byte[] output = Crypto.compress(message.getBytes());
            String compressedData = Base64.encodeToString(output, Base64.URL_SAFE);
            String strUrl = AppUtils.getServerUrl(appl, "", false);
            URL url = new URL(strUrl);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
    		OutputStream os = conn.getOutputStream();
    		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
    		String serverKey = AppUtils.getServerKey(appl);
			// Body is form-encoded as keystr=<server key>&actionstr=<gzip then URL-safe Base64 of
			// message>; URLEncoder still has to escape the '=' padding and the line breaks that
			// Base64.URL_SAFE emits without NO_WRAP.
			String uri = URLEncoder.encode("keystr", "UTF-8") + "=" + URLEncoder.encode(serverKey, "UTF-8");
			uri += "&" + URLEncoder.encode("actionstr", "UTF-8") + "=" + URLEncoder.encode(compressedData, "UTF-8");
    		writer.write(uri);
            writer.flush();
    		writer.close();
            os.close();
    		//
            StringBuilder stringBuilder = new StringBuilder();
    		String line;
			// A non-200 reply leaves the builder empty, so an empty string is passed on for
			// decoding; readLine also drops the line breaks between reply lines.
			if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				while ((line = reader.readLine()) != null) {
					stringBuilder.append(line);
				}
			}
			try {
				conn.disconnect();
			} catch (Exception e1) {}
			String sb = stringBuilder.toString();
	        inputStream = AppUtils.decodeUrlSafeBase64(appl, sb);
        } catch (Exception e) {
            logMessage(3, "EXCEPTION.LaunchBlobToServerReturnByte: " + e.toString(), appl);
            e.printStackTrace();
        }
        return inputStream;
    }
	

	
	
	/**
	 * "DBFAIL" is returned only when executeSqlWithRetry throws.
	 */
	public static String clearUserCredentials(Context appl) {
		String result = "OK";
		try {
			executeSqlWithRetry("update tblandroid set userstr='',passstr='',userid='';", appl, false);
		} catch (Exception e) {
			result = "DBFAIL";
		}
		return result;
	}

    
    private static String decodeUrlSafeText(Context appl, String urlSafeText, String charSetName) throws IOException {
    	// instead of java.net.URLDecoder workaround, manually change characters
    	charSetName = "UTF-8";
        Charset cs = Charset.forName(charSetName);
        String serverBlob = urlSafeText;
        // replace-start
        String newBlob = serverBlob.replace("-", "+");
        String newBlob2 = newBlob.replace("_", "/");
        // replace-end
        byte[] decoded = Base64.decode(newBlob2.getBytes(), Base64.DEFAULT);
        byte[] result = AppUtils.gunzip(appl, decoded, cs);
        return new String(result, "UTF8");
    }

    
    
    
	/**
	 * Changes only the in-memory visit map, stopping at the first visit whose subjectvisitid
	 * equals ss.subjectVisitId; nothing is written to the database.
	 */
	public static void changeVisitAliasName(Context appl, QueryRecord ss, String aliasName) {
		logMessage(3, "STARTING: XChangeVisitAliasName, newname: " + aliasName,appl);
		try {
			boolean foundVisitId = false;
	        Iterator<?> it = ss.connectionInfo.visits.entrySet().iterator();
		    while (it.hasNext() && !foundVisitId) {
		    	Entry<?, ?> pairs = (Entry<?, ?>)it.next();
		    	String key = pairs.getKey().toString();
		    	DataHolder rd = (DataHolder) pairs.getValue();
		    	String id = (String) rd.visitAttributes.get("subjectvisitid");
		    	if (id.equals(ss.subjectVisitId)) {
		    		rd.visitAttributes.put("aliasname", aliasName);
		    		foundVisitId = true;
		    	}
		    }
		} catch (Exception e) {
            logMessage(3, "EXCEPTION119: " + e.toString(), appl);
			e.printStackTrace();
		}
	}

    
    
	
	/** ChangeVisitStatus
	 * 
	 * @param appl
	 * @param ss
	 * @param newStatus
	 * @param whoami caller info, only logged
	 */
	public static void changeVisitStatus(Context appl, QueryRecord ss, String newStatus, String whoami) {
		logMessage(3, "STARTING: XChangeVisitStatus, whoami: " + whoami, appl);
		try {
			boolean foundVisitId = false;
	        Iterator<?> it = ss.connectionInfo.visits.entrySet().iterator();
		    while (it.hasNext() && !foundVisitId) {
		    	Entry<?, ?> pairs = (Entry<?, ?>)it.next();
		    	String key = pairs.getKey().toString();
		    	DataHolder rd = (DataHolder) pairs.getValue();
		    	String id = (String) rd.visitAttributes.get("subjectvisitid");
		    	if (id.equals(ss.subjectVisitId)) {
		    		rd.visitAttributes.put("status", newStatus);
	                // The status is already written into rd before this put, so a key that is not
	                // an integer string throws here after the in-memory change but before the
	                // event file, extraF and auto-sync flag.
	                ss.connectionInfo.visits.put(Integer.parseInt(key), rd);
					ss.extraF = newStatus;
					String alias = getSubjectAliasName(appl, ss, ss.subjectVisitId);
					// Write out event logfile
					AnalyticsTracker.writeEventFile(appl, 1110, ss, "", "Visit" + ", " + alias + ", status set to: " + statusCodeToLabel(newStatus), 
							"", "", "XChangeVisitStatus");
					// a completed visit requests an auto sync when the study visit asks for it
		    		if (newStatus.equals("1")) {
						String syncOnCompletion = getStudyVisitField(appl, ss, ss.studyVisitId, "synconcompletion");
						// Status "1" requests an auto sync only when the study visit's
						// synconcompletion is also "1".
						if (syncOnCompletion.equals("1")) {
		    				logMessage(3, "Setting AN_AUTO_SYNC_IS_REQUESTED.A", appl);
		    				ss.syncPending = true;
						}
		    		}
					foundVisitId = true;
		    	}
		    }
		} catch (Exception e) {
            logMessage(3, "EXCEPTION123: " + e.toString(), appl);
			e.printStackTrace();
		}
	}

	
	
	
	

	/**
	 * saveLangKey, does not change memory object
	 * @param ctx
	 * @param langKey
	 */
	public static void saveLangKey(Context ctx, String langKey) {
		logMessage(3, "STARTING: globSetLangKey", ctx);
		try {
            SharedPreferences pref = ctx.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("langkey", langKey);
            editor.commit();
		} catch (Exception e) {
			logMessage(3, "EXCEPTION.globSetLangKey: " + e.toString(), ctx);
			e.printStackTrace();
		}
	}

	

	public static boolean saveStepRecovery(Context appl, QueryRecord ss) {
		boolean result = true;
		try {
			logMessage(3, "TBW -> XSaveStepRecoveryAndAudit", appl);
	    } catch (Exception e) {
        	logMessage(3, "EXCEPTION135: " + e.toString(), appl);
			e.printStackTrace();
			result = false;
		} 
		return result;
	}
	

	
	
	

	/**
	 * IsValidDateString: the part before the first space must hold
	 * three numeric parts separated by '-'.
	 */
	public static boolean isValidDateString(String timeStr) {
		String compareUs = "";
		if (timeStr.contains(" ")) {
			int pos = timeStr.indexOf(" ");
			compareUs = timeStr.substring(0, pos).trim();
		} else {
			compareUs = timeStr;
		}
		// StringTokenizer skips empty tokens, so "2021--03-07" still yields three parts; any
		// tokens after the third are ignored, and no range check is made here.
		StringTokenizer st = new StringTokenizer(compareUs, "-");
		String yearStr = "";
		if (st.hasMoreTokens()) {
			yearStr = st.nextToken();
		}
		String monStr = "";
		if (st.hasMoreTokens()) {
			monStr = st.nextToken();
		}
		String dayStr = "";
		if (st.hasMoreTokens()) {
			dayStr = st.nextToken();
		}
		return isNumeric(yearStr)&&isNumeric(monStr)&&isNumeric(dayStr);
	}

    
	
	
	
	/**
	 * CheckDatabase: reads tblandroid to check the database.
	 * @param appl
	 * @return "OK" or "DBFAIL"
	 */
    public static String checkDatabase(Context appl) {
    	String resultMsg = "OK";
        DbAdapter dbdb = new DbAdapter(appl);
        Cursor dbCursor = null;
        try {
        	dbdb.openRead(appl);
			String selectSql = "SELECT * from tblandroid;";
            dbCursor = dbdb.query(selectSql);
            // Stepping through every row exercises the table read; any exception reports "DBFAIL".
            if (dbCursor.moveToFirst()) {
                while (dbCursor.moveToNext()) {
                    /* nothing */
                }
            }
            dbCursor.close();
            dbdb.close();
        } catch (Exception e) {
        	resultMsg = "DBFAIL";
			logMessage(3, resultMsg, appl);
        	//
			try {
				dbCursor.close();
			} catch (Exception ex) {
		    	// nothing
			}
			try {
		        dbdb.close();
			} catch (Exception ex) {
		    	// nothing
			}
        }
        //
        return resultMsg;
        //
    }
    
    
    
    
    
    
    /**
     * Returns "" when the study visit exists but lacks the field, and null when no study visit
     * matches or an exception is caught; callers must handle both.
     */
    public static String getStudyVisitField(Context appl, QueryRecord ss, 
    		String studyVisitId, String fieldName) {
    	try {
    		String value = null;
    	    Iterator<?> it = ss.syncTask.studyVisits.entrySet().iterator();
    	    while (it.hasNext()) {
    	        Entry<?, ?> pairs = (Entry<?, ?>)it.next();
    	        String key = pairs.getKey().toString();
    	        ListSettings sv = (ListSettings) pairs.getValue();
    	    	String studyVisitIdSv = (String) sv.settings.get("studyvisitid");
            	if (studyVisitIdSv.equals(studyVisitId)) {
                    value = (String)sv.settings.get(fieldName);
                    if (value == null) {
                    	value = "";
                    }
                	return value;
            	}
    	    }
    	} catch (Exception e) {
            logMessage(3, "EXCEPTION: " + e.toString(), appl);
			e.printStackTrace();
        }
        return null;
    }



    
    
    
    /**
     * Returns one self-closing tblsubjectdetail element per row with no separator, "" when no rows
     * match, and null when an exception is caught.
     */
    private static String buildSubjectDetailXml(Context appl, String subjectIdFk, String subjectVisitId) {
    	String result = null;
        try {
    		String dataStr = "";
            DbAdapter dbdb = new DbAdapter(appl);
    		dbdb.openRead(appl);
			// Ids are quote-doubled for SQL, but the values written into the XML attributes are
			// used as read.
			Cursor dbCursor = dbdb.query("SELECT subjectdetailid, demofield, demovalue, lastupdate from tblsubjectdetail where subjectid='"
					+ String.valueOf(subjectIdFk).replace("'", "''") + "' and (subjectvisitid='"
					+ String.valueOf(subjectVisitId).replace("'", "''") + "');");
            if (dbCursor.moveToFirst()) {
                do {
                	String subjectDetailId = dbCursor.getString(0);
                	String demofield = dbCursor.getString(1);
                	String demovalue = dbCursor.getString(2);
                	String lastupdate = dbCursor.getString(3);
                	dataStr += "<tblsubjectdetail subjectdetailid" + "=\"" + subjectDetailId + "\" ";
                	dataStr += "subjectid" + "=\"" + subjectIdFk + "\" ";
                	dataStr += "demofield" + "=\"" + demofield + "\" ";
                	dataStr += "demovalue" + "=\"" + demovalue + "\" ";
                	dataStr += "subjectvisitid" + "=\"" + subjectVisitId + "\" ";
                	dataStr += "lastupdate" + "=\"" + lastupdate + "\"";
                	dataStr += "/>";
                } while (dbCursor.moveToNext());
            }
            dbCursor.close();
            dbdb.close();
            result = dataStr;
        } catch (Exception e) {
        	logMessage(3, "EXCEPTION: " + e.toString(), appl);
			e.printStackTrace();
        }
        return result;
    }




    public static boolean firstFlag = false;
    public static boolean secondFlag = false;
    public static boolean thirdFlag = false;
    public static boolean fourthFlag = false;
    public static boolean fifthFlag = false;
    public static boolean sixthFlag = false;
    public static boolean seventhFlag = false;

    public static final int orangeColor = Color.rgb(255, 90, 0);
    public static final int lightBlueColor = Color.rgb(175, 175, 255);
    public static final int lightGreenColor = Color.rgb(195, 253, 184);
    public static final int lightYellowColor = Color.rgb(255, 255, 153);

    /**
     * Converts a numeric status code to a human-readable label.
     */
    public static String statusCodeToLabel(String s) {
        if (s.equals("1")) {
            return "Complete";
        }
        else if (s.equals("2")) {
            return "New";
        }
        else if (s.equals("3")) {
            return "Marked N/A";
        }
        else if (s.equals("4")) {
            return "Missed";
        }
        else if (s.equals("5")) {
            return "In progress";
        }
        else if (s.equals("6")) {
            return "Lock and show";
        }
        else if (s.equals("7")) {
            return "Lock and hide";
        }
        else if (s.equals("8")) {
            return "Unscheduled";
        }
        return "New";
    }

    /**
     * Sets the actual start date on the current visit if not already set.
     */
    public static void applyVisitStartDate(Context context, QueryRecord syncSettings, String dateVal) {
        try {
            boolean bFound = false;
            for (Iterator xiterator = syncSettings.connectionInfo.visits.entrySet().iterator(); xiterator.hasNext() && !bFound;) {
                Map.Entry Pair = (Map.Entry)xiterator.next();
                Pair.getKey().toString();
                DataHolder currentCSEPhase = (DataHolder) Pair.getValue();

                String a_subjectvisitid = currentCSEPhase.visitAttributes.get("subjectvisitid").toString();
                if (a_subjectvisitid.equals(syncSettings.subjectVisitId)) {
                    if (currentCSEPhase.visitAttributes.get("actualstartdate").toString().length() == 0) {
                        currentCSEPhase.visitAttributes.put("actualstartdate", dateVal);
                        String ts4 = "Setting visit start date/time to " + dateVal;
                        String ts5 = "";
                        AnalyticsTracker.writeEventFile(context, 1111, syncSettings, new StringBuilder("subjectvisitid: ").append(a_subjectvisitid).toString(), ts4, "", ts5, "XChangeVisitActualStartDate");
                    }
                    bFound = true;
                }
            }
        } catch(Exception e) {
            logMessage(3, "EXCEPTION121: " + e.toString(), context);
            e.printStackTrace();
        }
    }

    /**
     * Sends an error alert to the server (at most 10 alerts).
     */
    static void sendErrorAlert(String a_message, Context context) {
        logMessage(3, "STARTING: EXC XSafeSendPotentialErrorData", null);
        try {
            long errcount = getLiveErrorCount(context);
            logMessage(3, "errcount: " + errcount, context);
            if (errcount < 10) {
                saveLiveErrorCount(context, errcount + 1);
                if (isOnline(context, "globfunc.bgxsafesendpotentialerrordata")) {
                    if (a_message.length() > 0) {
                        String formdef = "    <str>device: " + getAndroidId(context) + ", msg: " + a_message + ", key: " + getServerKey(context) + ", v2.188</str>\n";
                        formdef = "    <key>erralert</key>\n" + formdef;
                        launchBlobToServer(formdef, context, "bgXSafeSendPotentialErrorData", "", false);
                    }
                } else {
                    logMessage(3, "skipping bgxsafesendpotentialerrordata because not online", context);
                }
            }  else {
                logMessage(3, "NOT SENDING ANYMORE LIVE ALERTS", context);
            }

        } catch(Exception EXC) {
            logMessage(3, "XSafeSendPotentialErrorData: " + EXC.toString(), null);
            EXC.printStackTrace();
        }
    }

    /**
     * Persists the subject's demographic details to the database and saves the subject detail files.
     */
    public static boolean saveSubjectAndDetails(Context context, QueryRecord syncSettings) {
        try {
            long start = SystemClock.uptimeMillis();
            String lastupdate = AppUtils.currentDateString(syncSettings, 0, true, true);

            Iterator iterator = syncSettings.connectionInfo.rows.entrySet().iterator();
            Vector rawSql = new Vector();
            int i = 0;
            while (iterator.hasNext()) {
                i++;
                Map.Entry pair = (Map.Entry) iterator.next();
                pair.getKey().toString();
                ResultMapHolder demo = (ResultMapHolder) pair.getValue();

                String subjectid = syncSettings.subjectId;
                String demofield = (String) demo.entries.get("demofield");
                String demovalue = (String) demo.entries.get("demovalue");
                String subjectvisitid = (String) demo.entries.get("subjectvisitid");
                // visit-bound details are keyed by visit, the others by subject
                String subjectdetailid = subjectid + "_" + demofield;
                if (subjectvisitid != null && subjectvisitid.length() > 0) {
                    subjectdetailid = subjectvisitid + "_" + demofield;
                }
                String lastdevice = syncSettings.deviceId;
                String lastupdn = (String) demo.entries.get("lastupdate");
                String c1 = "delete from tblsubjectdetail where subjectid=" + sqlLiteral(subjectid) + " and demofield='" + demofield.replace("'", "''") + "';";
                rawSql.add(c1);
                String c2 = "insert into tblsubjectdetail (localnew,subjectdetailid,subjectid,demofield,demovalue,subjectvisitid,lastdevice,active,lastupdate) values (";
                c2 += "'1', ";
                c2 += sqlLiteral(subjectdetailid) + ", ";
                c2 += sqlLiteral(subjectid) + ", ";
                c2 += "'" + demofield.replace("'", "''") + "', ";
                c2 += "'" + demovalue.replace("'", "''") + "', ";
                c2 += sqlLiteral(subjectvisitid) + ", ";
                c2 += sqlLiteral(lastdevice) + ", ";
                c2 += "'" + "1" + "', ";
                c2 += sqlLiteral(lastupdn) + ");";
                rawSql.add(c2);
            }
            logMessage(3, "XSaveStepSubjectAndDetail.i: " + i, context);
            if (rawSql.size() > 0) {
                String c3 = "update tblsubject set localnew='1',lastupdate=" + sqlLiteral(lastupdate) + " where subjectid=" + sqlLiteral(syncSettings.subjectId) + ";";
                rawSql.add(c3);
                if (!safeBatchSqlRun(context, rawSql)) {
                    logMessage(3, "a.exception in quicksave", context);
                    return false;
                }
            }

            String result = AppUtils.writeSubjectDetailFiles(context, syncSettings);
            if (!result.equals("OK")) {
                return false;
            }

            long finish = SystemClock.uptimeMillis();
            long timeLapse = finish - start;
            if (timeLapse > 100) {
                logMessage(3, "XSaveStepSubjectAndDetail took: " + String.valueOf(timeLapse), context);
            }
        } catch(Exception e) {
            logMessage(3, "EXCEPTION136: " + e.toString(), context);
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Quotes a value as an SQL string literal.
     */

    /**
     * Creates a directory if it does not exist.
     */
    public static boolean createDirIfNotExists(Context context, String path) {
        boolean ret = true;
        try {
            File file = new File(path);
            if (!file.exists()) {
                if (!file.mkdirs()) {
                    ret = false;
                }
            }
        } catch(Exception e) {
            logMessage(3, "EXCEPTION.createDirIfNotExists: " + e.toString(), context);
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Builds an Android notification with the given title and message.
     */
    private static Notification buildNotification(Context context, String a_title, String a_message) {
        Notification not = null;
        try {
            Notification.Builder builder = new Notification.Builder(context);
            builder.setContentTitle(a_title);
            builder.setContentText(a_message);
            builder.setSmallIcon(R.drawable.icon);
            not = builder.build();
        } catch(Exception e) {
            logMessage(3, "EXCEPTION.getNotification: " + e.toString(), context);
            e.printStackTrace();
        }
        return not;
    }

    /**
     * Retrieves the saved colour palette string from SharedPreferences.
     */
    public static String getSavedColors(Context context) {
        String ret = "";
        try {
            // Restore preferences
            SharedPreferences settings = context.getSharedPreferences("MyPrefs", 0);
            ret = settings.getString("colors", "");
            ret = ret.replace("'", "");
        } catch(Exception e) {
            logMessage(3, "EXCEPTION.globGetColors: " + e.toString(), context);
            e.printStackTrace();
            ret = "";
        }
        return ret;
    }

    /**
     * Returns a field value from the visit with the given id, or null if the visit is not found.
     */
    public static String getVisitValue(Context context, QueryRecord syncSettings, String aField, String bField) {
        try {
            Iterator xiterator = syncSettings.connectionInfo.visits.entrySet().iterator();
            while (xiterator.hasNext()) {
                Map.Entry pair = (Map.Entry) xiterator.next();
                DataHolder currentCSEPhase = (DataHolder) pair.getValue();
                String a_subjectvisitid = currentCSEPhase.visitAttributes.get("subjectvisitid").toString();
                if (a_subjectvisitid.equals(aField)) {
                    String a_subtle = (String) currentCSEPhase.visitAttributes.get(bField);
                    if (a_subtle == null) {
                        a_subtle = "";
                    }
                    return a_subtle;
                }
            }
        } catch(Exception e) {
            logMessage(3, "EXCEPTION: " + e.toString(), context);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sets the actual end date on the current visit.
     */
    public static void applyVisitEndDate(Context context, QueryRecord syncSettings, String dateVal) {
        try {
            boolean bFound = false;
            for (Iterator xiterator = syncSettings.connectionInfo.visits.entrySet().iterator(); xiterator.hasNext() && !bFound;) {
                Map.Entry Pair = (Map.Entry)xiterator.next();
                Pair.getKey().toString();
                DataHolder currentCSEPhase = (DataHolder) Pair.getValue();

                String a_subjectvisitid = currentCSEPhase.visitAttributes.get("subjectvisitid").toString();
                if (a_subjectvisitid.equals(syncSettings.subjectVisitId)) {
                    currentCSEPhase.visitAttributes.put("actualenddate", dateVal);
                    String ts4 = "Setting visit end date/time to " + dateVal;
                    String ts5 = "";
                    AnalyticsTracker.writeEventFile(context, 1112, syncSettings, new StringBuilder("subjectvisitid: ").append(a_subjectvisitid).toString(), ts4, "", ts5, "XChangeVisitActualEndDate");
                    bFound = true;
                }
            }
        } catch(Exception e) {
            logMessage(3, "EXCEPTION122: " + e.toString(), context);
            e.printStackTrace();
        }
    }

    /**
     * Saves the current visit to the database and writes each of its surveys with answers to a file.
     */
    public static boolean saveVisitAndSurvey(Context context, QueryRecord syncSettings) {
        try {
            long start = SystemClock.uptimeMillis();
            String st_path = getStoragePath(context);
            st_path += "/main";

            createDirIfNotExists(context, st_path);

            String st_path2 = st_path + "/" + "STUDY_" + syncSettings.studyId;
            String st_path3 = st_path2 + "/" + "SITE_" + syncSettings.siteId;
            String st_path4 = st_path3 + "/" + "SUBJECT_" + syncSettings.subjectId;

            Iterator iterator = syncSettings.connectionInfo.visits.entrySet().iterator();
            boolean meSurvey = true;
            while (iterator.hasNext() && meSurvey) {
                Map.Entry pairs = (Map.Entry)iterator.next();
                DataHolder currentCSEPhase = (DataHolder) pairs.getValue();
                String subjectvisitid = currentCSEPhase.visitAttributes.get("subjectvisitid").toString();

                // only the current visit is saved
                if (!subjectvisitid.equals(syncSettings.subjectVisitId)) {
                    continue;
                }

                String st_path5 = st_path4 + "/" + "SV_" + subjectvisitid;
                String subjectid = syncSettings.subjectId;
                String subjectvisitid2 = syncSettings.studyVisitId;
                String aliasname = (String)currentCSEPhase.visitAttributes.get("aliasname");
                logMessage(3, "save alias: " + aliasname, context);
                String itr = (String)currentCSEPhase.visitAttributes.get("itr");
                String scheduledstartdate = (String)currentCSEPhase.visitAttributes.get("scheduledstartdate");
                String scheduledenddate = (String)currentCSEPhase.visitAttributes.get("scheduledenddate");
                String actualstartdate = (String)currentCSEPhase.visitAttributes.get("actualstartdate");
                String actualenddate = (String)currentCSEPhase.visitAttributes.get("actualenddate");
                String xstatus = (String)currentCSEPhase.visitAttributes.get("status");
                logMessage(3, "zzz.saving subjectvisitid: " + subjectvisitid
                        + ", status: " + xstatus + ", alias: " + aliasname, context);
                String active = (String)currentCSEPhase.visitAttributes.get("active");
                String lastdevice = syncSettings.deviceId;
                String d1 = "";
                d1 = "delete from tblsubjectvisit where subjectvisitid=" + sqlLiteral(subjectvisitid) + ";";
                String d2 = "";
                d2 = "insert into tblsubjectvisit (localnew,subjectvisitid,subjectid,studyvisitid,aliasname,itr,scheduledstartdate,scheduledenddate,userscheduledate,actualstartdate,actualenddate,status,active,lastdevice,lastupdate) values (";
                d2 = d2 + "'" + "1" + "', ";
                d2 = d2 + sqlLiteral(subjectvisitid) + ", ";
                d2 = d2 + sqlLiteral(subjectid) + ", ";
                d2 = d2 + sqlLiteral(subjectvisitid2) + ", ";
                d2 = d2 + "'" + aliasname.replace("'", "''") + "', ";
                d2 = d2 + sqlLiteral(itr) + ", ";
                d2 = d2 + sqlLiteral(scheduledstartdate) + ", ";
                d2 = d2 + sqlLiteral(scheduledenddate) + ", ";
                d2 = d2 + "'" + "" + "', ";
                d2 = d2 + sqlLiteral(actualstartdate) + ", ";
                d2 = d2 + sqlLiteral(actualenddate) + ", ";
                d2 = d2 + sqlLiteral(xstatus) + ", ";
                d2 = d2 + sqlLiteral(active) + ", ";
                d2 = d2 + sqlLiteral(lastdevice) + ", ";
                d2 = d2 + sqlLiteral(AppUtils.currentDateString(syncSettings, 0, true, true)) + ");";

                Vector rawSql = new Vector();
                rawSql.add(d1);
                rawSql.add(d2);
                // runs the sql
                DbAdapter dhelp = new DbAdapter(context);
                dhelp.openWrite(context);
                dhelp.executeBatch(rawSql);
                // close things
                dhelp.close();

                if (subjectvisitid.equals(syncSettings.subjectVisitId)) {
                    Iterator iterator2 = currentCSEPhase.answersByField.entrySet().iterator();
                    while (iterator2.hasNext()) {
                        Map.Entry pairs2 = (Map.Entry)iterator2.next();
                        String a = pairs2.getKey().toString();
                        SurveyXmlParser subjectExecParameters = (SurveyXmlParser) pairs2.getValue();
                        String a_subjectvisitsurveyid = (String)subjectExecParameters.visitAttributes.get("subjectvisitsurveyid");
                        String a_subjectvisitid = syncSettings.subjectVisitId;
                        String a_visitsurveyid = (String)subjectExecParameters.visitAttributes.get("visitsurveyid");
                        String a_surveyid = (String)subjectExecParameters.visitAttributes.get("surveyid");
                        String a_aliasname = (String)subjectExecParameters.visitAttributes.get("aliasname");
                        String a_status = (String)subjectExecParameters.visitAttributes.get("status");
                        String a_startdatetime = (String)subjectExecParameters.visitAttributes.get("startdate");
                        String a_enddatetime = (String)subjectExecParameters.visitAttributes.get("enddate");
                        String a_required = (String)subjectExecParameters.visitAttributes.get("required");
                        String a_recordaudio = (String)subjectExecParameters.visitAttributes.get("recordaudio");
                        String a_altsurveyname = "";
                        String a_lastdevice = syncSettings.deviceId;
                        String a_lastupdate = AppUtils.currentDateString(syncSettings, 0, true, true);
                        String a_lastpageloaded = (String)subjectExecParameters.visitAttributes.get("lastpageloaded");
                        if (a_lastpageloaded == null) {
                            a_lastpageloaded = "";
                        }

                        SurveyXmlParser cgans = subjectExecParameters;
                        String stxxa = st_path5;
                        stxxa += "/" + "SVS_" + a_subjectvisitsurveyid + ".xab";

                        File file = new File(stxxa);
                        if (file.exists()) {
                            file.delete();
                        }

                        String stx = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
                        stx += "<subjectvisitsurvey>";
                        stx += "<tblsubjectvisitsurvey ";
                        stx += "subjectvisitsurveyid=\"" + a_subjectvisitsurveyid + "\" ";
                        stx += "subjectvisitid=\"" + a_subjectvisitid + "\" ";
                        stx += "visitsurveyid=\"" + a_visitsurveyid + "\" ";
                        stx += "surveyid=\"" + a_surveyid + "\" ";
                        stx += "aliasname=\"" + a_aliasname + "\" ";
                        stx += "itr=\"" + a + "\" ";
                        stx += "status=\"" + a_status + "\" ";
                        stx += "startdate=\"" + a_startdatetime + "\" ";
                        stx += "enddate=\"" + a_enddatetime + "\" ";
                        stx += "required=\"" + a_required + "\" ";
                        stx += "recordaudio=\"" + a_recordaudio + "\" ";
                        stx += "altsurveyname=\"" + a_altsurveyname + "\" ";
                        stx += "lastpageloaded=\"" + a_lastpageloaded + "\" ";
                        stx += "lastdevice=\"" + a_lastdevice + "\" ";
                        stx += "lastupdate=\"" + a_lastupdate + "\">";

                        Iterator iterator3 = cgans.answersByField.entrySet().iterator();
                        while (iterator3.hasNext()) {
                            Map.Entry pairs3 = (Map.Entry) iterator3.next();
                            try {
                                pairs3.getKey().toString();
                            } catch(Exception ezz) {
                                logMessage(3, "EXCEPTION.s_subjectvisitsurveyid: " + a_subjectvisitsurveyid, context);
                                logMessage(3, "EXCEPTION.attempting to print cgans next line:", context);
                                logMessage(3, "EXCEPTION.cgans: " + AppUtils.toKeyValueString((ResultMapHolder) pairs3.getValue()), context);
                            }
                            ResultMapHolder cgans2 = (ResultMapHolder) pairs3.getValue();

                            String s_fieldname = ((String)cgans2.entries.get("fieldname")).toString();
                            String s_subjectvisitsurveyid3 = a_subjectvisitsurveyid + "_" + s_fieldname;
                            String p_fieldname = s_fieldname;
                            String s_answervalue = "";
                            try {
                                s_answervalue = ((String) cgans2.entries.get("answervalue")).toString();
                            } catch(Exception exx) {
                                logMessage(3, "plannedEXCEPTION.null_to_blank_converstion_for: " + p_fieldname, context);
                                s_answervalue = "";
                            }

                            String s_userid = "-1";
                            try {
                                s_userid = ((String) cgans2.entries.get("userid")).toString();
                            } catch(Exception exx) {
                                s_userid = "-1";
                            }
                            if (s_userid == null) {
                                s_userid = "-1";
                            }

                            String s_lastupdate = ((String) cgans2.entries.get("lastupdate")).toString();
                            stx += "<tblsurveyanswer ";
                            stx += "answerid=\"" + (s_subjectvisitsurveyid3) + "\" ";
                            stx += "fieldname=\"" + (s_fieldname) + "\" ";
                            stx += "answervalue=\"" + (s_answervalue) + "\" ";
                            stx += "userid=\"" + (s_userid) + "\" ";
                            stx += "lastupdate=\"" + (s_lastupdate) + "\"/>";
                        }
                        stx += "</tblsubjectvisitsurvey>";
                        stx += "</subjectvisitsurvey>";

                        boolean booss = writeTextFile(context, stx, stxxa, true, false);
                        if (booss == false) {
                            return false;
                        }
                    }
                }
                meSurvey = false;
            }

            long finish = SystemClock.uptimeMillis();
            long timeLapse = finish - start;
            if (timeLapse > 100) {
                logMessage(3, "XSaveStepVisitAndSurvey took: " + String.valueOf(timeLapse), context);
            }

        } catch(Exception e) {
            logMessage(3, "EXCEPTION138: " + e.toString(), context);
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Executes a batch SQL file from storage.
     */
    public static boolean executeBatchSql(Context context, String a_filename) {
        boolean ret = false;
        try {
            String rawSQL = readTextFile(context, a_filename, true);
            DbAdapter dhelp = new DbAdapter(context);
            dhelp.openWrite(context);
            String st = dhelp.executeCaretScript(rawSQL);
            // close things
            dhelp.close();
            if (!st.equals("OK")) {
                logMessage(3, "safebatchexecutecarrot likely encountered an issue", context);
            } else {
                ret = true;
            }
        } catch(Exception e) {
            logMessage(3, "EXCEPTION: " + e.toString(), context);
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Checks whether a file exists at the given path.
     */
    public static boolean fileExists(String a_filename) {
        File file = new File(a_filename);
        return file.exists();
    }

    /**
     * Retrieves the saved language key from SharedPreferences.
     */
    public static String getSavedLangKey(Context context) {
        String ret = "";
        try {
            // Restore preferences
            SharedPreferences settings = context.getSharedPreferences("MyPrefs", 0);
            ret = settings.getString("langkey", "");
            ret = ret.replace("'", "");
        } catch(Exception e) {
            logMessage(3, "EXCEPTION.globGetLangKey: " + e.toString(), context);
            e.printStackTrace();
            ret = "";
        }
        return ret;
    }

    /**
     * Returns the status of the survey with the given identifier in the current visit ("2" when it has none),
     * an empty string when there is no patient data, or "null" on error.
     */
    public static String getCurrentSurveyStatus(Context context, QueryRecord syncSettings, String currentQS) {
        String ret = null;
        try {
            // without an identifier the current survey is used
            if (currentQS.length() == 0 && syncSettings != null) {
                currentQS = syncSettings.subjectVisitSurveyId;
            }
            if (syncSettings == null) {
                logMessage(3, "xgetcurrentsurveystat: null patient, returning no status", context);
                return "";
            }
            if (syncSettings.connectionInfo == null) {
                logMessage(3, "xgetcurrentsurveystat: null patient, returning no status", context);
                return "";
            }
            if (syncSettings.connectionInfo.visits == null) {
                logMessage(3, "xgetcurrentsurveystat: null patient, returning no status", context);
                return "";
            }

            boolean mActivity = false;
            String a_status = "";

            Iterator iterator = syncSettings.connectionInfo.visits.entrySet().iterator();
            while (iterator.hasNext() && !mActivity) {
                Map.Entry pairs = (Map.Entry)iterator.next();
                DataHolder currentCSEPhase = (DataHolder) pairs.getValue();
                String subjectvisitid = (String) currentCSEPhase.visitAttributes.get("subjectvisitid");

                if (syncSettings.subjectVisitId.equals(subjectvisitid)) {

                    Iterator iterator2 = currentCSEPhase.answersByField.entrySet().iterator();
                    while (iterator2.hasNext() && mActivity == false) {
                        Map.Entry pairs2 = (Map.Entry)iterator2.next();
                        SurveyXmlParser a_cmd4 = (SurveyXmlParser) pairs2.getValue();
                        String a_subjectvisitsurveyid = (String) a_cmd4.visitAttributes.get("subjectvisitsurveyid");
                        String a_visitsurveyid = (String) a_cmd4.visitAttributes.get("visitsurveyid");
                        String a_surveyid = (String) a_cmd4.visitAttributes.get("surveyid");
                        // the identifier may be a subject visit survey, visit survey or survey id
                        if (currentQS.equals(a_subjectvisitsurveyid) || currentQS.equals(a_visitsurveyid) || currentQS.equals(a_surveyid)) {
                            a_status = (String) a_cmd4.visitAttributes.get("status");
                            mActivity = true;
                        }
                    }
                }
            }

            if (a_status.length() == 0 || a_status.equals("0")) {
                a_status = "2";
            }
            ret = a_status;

        } catch(Exception e) {
            logMessage(3, "EXCEPTION130: " + e.toString(), context);
            e.printStackTrace();
            return "null";
        }
        return ret;

    }

    /**
     * Logs the save step for answers; nothing is written here.
     */
    public static boolean saveStepAnswers(Context context, QueryRecord syncSettings) {
        logMessage(3, "STARTING: XSaveStepAnswers", context);
        return true;
    }

    /**
     * Adds a new survey record after the current survey in the visit cascade.
     */
    public static boolean addSurveyAfterCurrent(Context context, QueryRecord syncSettings, 
            String a_subjectvisitid, String a_visitsurveyid) {
        logMessage(3, "STARTING: XTriggerExec_AddNewSVSAfterCurrentOne", context);
        try {
            // get object for the current visit, fail if not found
            DataHolder targVisaCSE = null;
            boolean success = false;
            Iterator iterator = syncSettings.connectionInfo.visits.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry pair = (Map.Entry) iterator.next();
                targVisaCSE = (DataHolder) pair.getValue();
                pair.getKey().toString();
                String visitId = targVisaCSE.visitAttributes.get("subjectvisitid").toString();
                if (visitId.equals(syncSettings.subjectVisitId)) {
                    success = true;
                    break;
                }
            }
            if (!success) {
                logMessage(3, "EXCEPTION.XTriggerExec_AddNewSVSAfterCurrentOne.brancha", context);
                return false;
            }

            // keep everything up to and including the current survey,
            // then add the new survey
            // then add the following surveys under renumbered keys
            boolean itr_after = false;
            String target_itr = "";
            LinkedHashMap<String, SurveyXmlParser> cmd4ids2 = new LinkedHashMap<String, SurveyXmlParser>();
            int aanum = 1;
            Iterator iterator2 = targVisaCSE.answersByField.entrySet().iterator();
            while (iterator2.hasNext()) {
                Map.Entry pairs2 = (Map.Entry)iterator2.next();
                SurveyXmlParser a_cmd4 = (SurveyXmlParser) pairs2.getValue();
                String cmd4id = (String) pairs2.getKey();
                String a_subjectvisitsurveyid = (String) a_cmd4.visitAttributes.get("subjectvisitsurveyid");
                String im_surveyid = (String) a_cmd4.visitAttributes.get("surveyid");

                // keep all that is before and including the current survey
                if (!itr_after) {
                    cmd4ids2.put(cmd4id, a_cmd4);
                    if (a_subjectvisitsurveyid.equals(syncSettings.subjectVisitSurveyId)) {
                        // add a new record here
                        String xn = AppUtils.padToThreeDigits(String.valueOf(Integer.parseInt(cmd4id) + aanum));
                        aanum += 1;
                        SurveyXmlParser oa_cmd4 = new SurveyXmlParser(context, "");

                        boolean bob = AppUtils.addSurveyAfterCurrent(context, syncSettings, oa_cmd4, a_subjectvisitid, xn, a_visitsurveyid);
                        if (bob == false) {
                            logMessage(3, "EXCEPTION.XTriggerExec_AddNewSVSAfterCurrentOne.branchb", context);
                            return false;
                        }
                        logMessage(3, "new svs: " + AppUtils.toKeyValueString(oa_cmd4), context);

                        cmd4ids2.put(xn, oa_cmd4);

                        // in the end add everything after
                        itr_after = true;
                        target_itr = cmd4id;
                    }

                } else {
                    String xn = AppUtils.padToThreeDigits(String.valueOf(Integer.parseInt(target_itr) + aanum));
                    logMessage(3, "after the hit newkey: " + xn + ", replacing: " + cmd4id, context);
                    cmd4ids2.put(xn, a_cmd4);
                    aanum += 1;
                }
            }

            targVisaCSE.answersByField = cmd4ids2;

        } catch(Exception e) {
            logMessage(3, "EXCEPTION.XTriggerExec_AddNewSVSAfterCurrentOne: " + e.toString(), context);
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns true if the parsed date is now or later.
     */
    public static boolean isDateNotPast(Context context, String a_date) {
       boolean isNotPast = false;
        try {
            Date xx = parseDate(context, a_date);
            Date raw_date = new Date();
            if (xx.compareTo(raw_date) >= 0) {
                isNotPast = true;
            }
        } catch(Exception e) {
            logMessage(3, "EXCEPTION: " + e.toString(), context);
            e.printStackTrace();
        }
        return isNotPast;
    }

    /**
     * Retrieves the saved time-travel offset from SharedPreferences.
     */
    public static Long getTimeTravelOffset(Context context) {
        Long ret = -1L;
        try {
            // Restore preferences
            SharedPreferences settings = context.getSharedPreferences("MyPrefs", 0);
            ret = settings.getLong("timetravel", -1);
        } catch(Exception e) {
            logMessage(3, "EXCEPTION.globGetTimeTravel: " + e.toString(), context);
            e.printStackTrace();
            ret = -1L;
        }
        return ret;
    }



	
	
	
	
	
	
	
	public static boolean optionFlag = false;
	




	
	
	
	public static String getSubjectAliasName(Context context, QueryRecord syncSettings, String lastLoaded_subjectvisitid) {

		try {
			String aliasName = null;

			for (Map.Entry entry : (Set<Map.Entry>) syncSettings.connectionInfo.visits.entrySet()) {
				DataHolder childVisitSurvey = (DataHolder) entry.getValue();
				String xjaveypath = entry.getKey().toString();
				// A matching visit without an aliasname does not end the search, and later entries
				// are still checked. A null id throws and leads to a null return.
				if (lastLoaded_subjectvisitid.equals(childVisitSurvey.visitAttributes.get("subjectvisitid"))) {
					aliasName = (String) childVisitSurvey.visitAttributes.get("aliasname");
					if (aliasName != null)
						return aliasName;
				}
			}
			// With no alias found, this returns the four-letter string "null", not a null
			// reference. A real null means an exception occurred.
			return "null";
		}

		catch (Exception e) {
			logMessage(3, "EXCEPTION: " + e.toString(), context);
			e.printStackTrace();
			return null;
		}
	}
	
	public static LinkedHashMap parseUsers(Context context, String sfilePath) {
		
		try {
			LinkedHashMap xml_users = new LinkedHashMap();
			String S_userinfo_XML_resp = readTextFile(context,sfilePath, true);
			
			// getBytes() uses the platform default charset, which the parser then has to read back
			// correctly.
			ByteArrayInputStream bais = new ByteArrayInputStream(S_userinfo_XML_resp.getBytes());
			DocumentBuilderFactory bldf_registerDeviceXml = DocumentBuilderFactory.newInstance();
			DocumentBuilder bld_registerDeviceXml = bldf_registerDeviceXml.newDocumentBuilder();
			Document doc_registerDeviceXml = bld_registerDeviceXml.parse(new InputSource(bais));
			NodeList xmlNodes_userinfo = doc_registerDeviceXml.getElementsByTagName("userinfo");
			for (int i = 0; i < xmlNodes_userinfo.getLength(); i++) {
				Element xmlEl_userinfo = (Element) xmlNodes_userinfo.item(i);
				NodeList nlay = xmlEl_userinfo.getElementsByTagName("tbluser");
				for (int j = 0; j < nlay.getLength(); j++){
					Node nsubs = nlay.item(j);
					NamedNodeMap nnMap_tbluser = nsubs.getAttributes();
					String iuserid = "";
					SurveyIndex mm_tbluser = new SurveyIndex();
					for (int k = 0; k < nnMap_tbluser.getLength(); k++){
						// Attribute names are lowercased, so callers must look up fields with
						// lowercase keys.
						String sfield = nnMap_tbluser.item(k).getNodeName().toLowerCase();	
						String sfieldvalue = nnMap_tbluser.item(k).getNodeValue();
						if (sfield.equals("userid")){ iuserid = sfieldvalue; }															
						mm_tbluser.byName.put(sfield.toLowerCase(), sfieldvalue);				
					}
					// One tbluser without a userid makes the whole parse return null, not a
					// partial map. A repeated userid replaces the earlier entry but keeps the
					// earlier position in the LinkedHashMap.
					if (iuserid.length()==0) { return null; }	//Illegal, here finish wrong
					// getElementsByTagName searches all descendants, not only direct children of
					// this tbluser.
					NodeList xmlNodes_tbluseraccess = ((Element) nsubs).getElementsByTagName("tbluseraccess");
					for (int l = 0; l < xmlNodes_tbluseraccess.getLength(); l++){
						Node nn = xmlNodes_tbluseraccess.item(l);
						NamedNodeMap nnm_usergroupaccess = nn.getAttributes();
						String uuseraccessid = "";
						ResultMapHolder mm_currentAccess = new ResultMapHolder();
						for (int ii = 0; ii < nnm_usergroupaccess.getLength(); ii++){
							String currFieldName = nnm_usergroupaccess.item(ii).getNodeName().toLowerCase();				
							String currFieldValue = nnm_usergroupaccess.item(ii).getNodeValue();
							if (currFieldName.equals("useraccessid")){ uuseraccessid = currFieldValue; }
							mm_currentAccess.entries.put(currFieldName, currFieldValue);
						}
						// Same rule for access rows. A repeated useraccessid overwrites the
						// earlier row for that user.
						if (uuseraccessid.length()==0) { return null; }	//Illegal, here finish wrong
						mm_tbluser.byCode.put(uuseraccessid, mm_currentAccess);					
					}
					xml_users.put(iuserid, mm_tbluser);
				}			
			}
			return xml_users;
						
		} catch (Exception e) {
			logMessage(3, "EXCEPTION: " + e.toString(), context);
			e.printStackTrace();
			return null;
		}
	}
	
	// Bookkeeping is not saved yet; the call is only logged.
	public static boolean saveStepBookkeeping(Context context, QueryRecord syncSettings){
		// Stays true unless the logging call itself throws.
		boolean blnSuc = true;	
		try{				
			logMessage(3, "TBW -> XSaveStepBookkeeping", context);
		}
		catch(Exception e) {
			logMessage(3, "EXCEPTION140: " + e.toString(), context);
			e.printStackTrace();
			
			blnSuc = false;
		}
		return blnSuc;
	}
	
	// True unless a visit of the given visit group, met before the given subject visit,
	// has a status other than 1 or 7.
	public static boolean isVisitGroupComplete(Context context, QueryRecord syncSettings, String pvisitgroup,
			String psk_subjectvisitsurveyid) {
		logMessage(Log.DEBUG, "STARTING: XVisitGroupIsCompleteToThisPoint", context);
		try {
			Iterator it = syncSettings.connectionInfo.visits.entrySet().iterator();
			boolean ifound = false;
			// Entries are read in map order, and only those before the entry for
			// psk_subjectvisitsurveyid are checked. If that id is absent, every visit is checked.
			while (it.hasNext() && ifound == false) {
				Map.Entry pairs = (Map.Entry) it.next();
				DataHolder childVisitSurveyHolder = (DataHolder) pairs.getValue();
				String vsvid = (String) childVisitSurveyHolder.visitAttributes.get("subjectvisitid");
				if (vsvid.equals(psk_subjectvisitsurveyid)) {
					ifound = true;
				} else {
					String l_visitgroup = (String) childVisitSurveyHolder.visitAttributes.get("studyvisitid");
					// The visit's study visit id is replaced by that study visit's visitgroup
					// before the comparison.
					l_visitgroup = getStudyVisitField(context, syncSettings, l_visitgroup,"visitgroup");
					if (l_visitgroup.equals(pvisitgroup)) {
						String l_status = (String) childVisitSurveyHolder.visitAttributes.get("status");
						// Statuses 1 and 7 pass. Any other value, including an empty one, makes
						// the group incomplete. A missing status or visit id throws, and the catch
						// block also returns false.
						if (l_status.equals("1") || l_status.equals("7")) {

						} else {
							return false;
						}

					}
				}

			}
			return true;
		} catch (Exception e) {
			logMessage(Log.DEBUG, "EXCEPTION.XVisitGroupIsCompleteToThisPoint: " + e.toString(), context);
			e.printStackTrace();
			return false;
		}

	}

	public static Long clearTimeTravel(Context context) {
		try {
			SharedPreferences sharedpreferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
			Date currentDate = new Date();
			SharedPreferences.Editor edit = sharedpreferences.edit();
			// Stores the current wall-clock time in milliseconds. The method returns -1 whether or
			// not the write succeeds.
			edit.putLong("timetravel", currentDate.getTime());
			edit.commit();
			return (long) -1;
		} catch (Exception e) {
			logMessage(Log.DEBUG, "EXCEPTION.globClearTimeTravel: " + e.toString(), context);
			e.printStackTrace();
		}
		return (long) -1;
	}
	
	public static String getVisitAliasName(Context context, QueryRecord syncSettings, String studyVisitId) {

		try {
			for (Map.Entry entry : syncSettings.syncTask.studyVisits.entrySet()) {
				ListSettings currentOption = (ListSettings) entry.getValue();
				if (currentOption.settings.get("studyvisitid").equals(studyVisitId)) {
					String name = (String) currentOption.settings.get("name");
					String displayName = (String) currentOption.settings.get("displayname");
					if (name == null) {
						name = "";
					}
					if (displayName == null) {
						displayName = "";
					}
					// displayname wins over name. When both are empty, the search goes on to later
					// study visits.
					if (displayName.length() > 0) {
						return displayName;
					} else if (name.length() > 0) {
						return name;
					}

				}
			}
			// The string "null" means not found. A real null means an exception occurred.
			return "null";

		} catch (Exception e) {
			logMessage(Log.DEBUG, "EXCEPTION: " + e.toString(), context);
			e.printStackTrace();
			return null;
		}
	}

	public static String getSvsProperty(Context context, QueryRecord syncSettings, String psubjectsurveyvisitid,
			String psoughtprop) {
		logMessage(Log.DEBUG, "STARTING: XGetPropertyFromSVSID", context);
		try {
			for (Map.Entry entry : (Set<Map.Entry>) syncSettings.connectionInfo.visits.entrySet()) {
				DataHolder currentSubjectVisit = (DataHolder) entry.getValue();
				String enwatchdogvisitsurveyid = syncSettings.subjectVisitId;
				// The subject visit is matched by syncSettings.subjectVisitId and the visit survey by
				// psubjectsurveyvisitid.
				if (currentSubjectVisit.visitAttributes.get("subjectvisitid").equals(enwatchdogvisitsurveyid)) {
					for (Map.Entry entryVisitSurvey : currentSubjectVisit.answersByField
							.entrySet()) {
						SurveyXmlParser currentVisitSurvey = (SurveyXmlParser) entryVisitSurvey.getValue();
						if (currentVisitSurvey.visitAttributes.get("subjectvisitsurveyid").equals(psubjectsurveyvisitid)) {
							String result = (String) currentVisitSurvey.visitAttributes.get(psoughtprop);
							if (result == null) {
								result = "";
							}
							return result;
						}
					}
				}
			}
			logMessage(Log.DEBUG, "plannedEXCEPTION,svs prop not found: " + psoughtprop, context);
			// An empty string means no match or a missing property. null is returned only after an
			// exception.
			return "";
		} catch (Exception e) {
			logMessage(Log.DEBUG, "EXCEPTION.XGetPropertyFromSVSID: " + e.toString(), context);
			e.printStackTrace();
			return null;
		}
	}	
	
	public static LinkedHashMap parseSubjects(Context context, String sfilePath) {
			
			try {
				LinkedHashMap xml_subjects = new LinkedHashMap();
				String S_subjectinfo_XML_resp = readTextFile(context,sfilePath, true);

				ByteArrayInputStream bais = new ByteArrayInputStream(S_subjectinfo_XML_resp.getBytes());
				DocumentBuilderFactory bldf_registerDeviceXml = DocumentBuilderFactory.newInstance();
				DocumentBuilder bld_registerDeviceXml = bldf_registerDeviceXml.newDocumentBuilder();
				Document doc_registerDeviceXml = bld_registerDeviceXml.parse(new InputSource(bais));
				NodeList xmlNodes_subjectinfo = doc_registerDeviceXml.getElementsByTagName("subjectinfo");

				for (int i = 0; i < xmlNodes_subjectinfo.getLength(); i++) {
					Element xmlEl_subjectinfo = (Element) xmlNodes_subjectinfo.item(i);
					NodeList nlay = xmlEl_subjectinfo.getElementsByTagName("tblsubject");

					for (int j = 0; j < nlay.getLength(); j++){

					        
						Node nsubs = nlay.item(j);
						NamedNodeMap nnMap_tblsubject = nsubs.getAttributes();
						
							String isubjectid = "";
						    ResultMapHolder mapSubj = new ResultMapHolder();
						    
							for (int k = 0; k < nnMap_tblsubject.getLength(); k++){
								String sfield = nnMap_tblsubject.item(k).getNodeName().toLowerCase();	
								String sfieldvalue = nnMap_tblsubject.item(k).getNodeValue();
								if (sfield.equals("subjectid")){ isubjectid = sfieldvalue; }															
							    mapSubj.entries.put(sfield.toLowerCase(), sfieldvalue);
							}		    							    							    							    			
							
							// A tblsubject without subjectid makes the whole parse return null. A
							// repeated subjectid replaces the earlier entry.
							if (isubjectid.length()==0) { return null; }	//Illegal, here finish wrong
							xml_subjects.put(isubjectid, mapSubj);					
						
					}
				}
				return xml_subjects;
			} catch (Exception e) {
				logMessage(3, "EXCEPTION: " + e.toString(), context);
				e.printStackTrace();
				return null;
			}
		}
	
	public static void registerAudioEnd(Context context, QueryRecord syncSettings) {
		logMessage(Log.DEBUG, "STARTING: XAudioRecordRegisterEnd", context);
		try {
			String sql1 = "";
			String strCurrDateString = currentDateString(syncSettings,
					0, true, false);
			String caption = syncSettings.mediaId;
			
			// sqlEscapeString wraps the value in single quotes and doubles any quote inside it.
			// String.valueOf turns a null into the text "null" before escaping.
			String dateLiteral = DatabaseUtils.sqlEscapeString(String.valueOf(strCurrDateString));
			// endtime and lastupdate receive the same timestamp, and localnew is set to '1'.
			sql1 = "update tblsurveymedia set localnew='1'," + " length='', endtime="
					+ dateLiteral + "," + " lastupdate="
					+ dateLiteral + " where mediaid="
					+ DatabaseUtils.sqlEscapeString(String.valueOf(caption)) + ";";

			executeSqlWithRetry(sql1, context, true);

			// Runs after the update, so the refreshed record reflects the new end time.
			auditRecordingJustSaved(context, syncSettings, caption);
		} catch (Exception e) {
			logMessage(Log.DEBUG, "EXCEPTION143: " + e.toString(), context);
			e.printStackTrace();
		}
	}
	
	public static Long getPauseTime(Context context) {
		try {
			SharedPreferences sharedpreferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
			// -1 means the pause time was never stored.
			return sharedpreferences.getLong("pausetime", -1);
		} catch (Exception e) {
			logMessage(Log.DEBUG, "EXCEPTION.globGetPauseTime: " + e.toString(), context);
			e.printStackTrace();
		}
		return (long) -1;
	}
	
	public static String getSubjectVisitSurveyId(Context context, QueryRecord syncSettings,
			String psurveyid_respectrules) {

		try {
			for (Map.Entry entry : (Set<Map.Entry>) syncSettings.connectionInfo.visits.entrySet()) {
				DataHolder currentSubjectVisit = (DataHolder) entry.getValue();
				String xjaveypath = entry.getKey().toString();
				if (currentSubjectVisit.visitAttributes.get("subjectvisitid").equals(syncSettings.subjectVisitId)) {
					for (Map.Entry entryVisitSurvey : currentSubjectVisit.answersByField
							.entrySet()) {
						SurveyXmlParser currentVisitSurvey = (SurveyXmlParser) entryVisitSurvey.getValue();
						// visitsurveyid may be a comma-separated list, so both sides are wrapped
						// in commas to match whole items only. For example ",12,34," contains
						// ",34," but not ",3,".
						String xjaveyfsvsid = "," + (String) currentVisitSurvey.visitAttributes.get("visitsurveyid")
								+ ",";
						if (xjaveyfsvsid.contains("," + psurveyid_respectrules + ",")) {
							return (String) currentVisitSurvey.visitAttributes.get("subjectvisitsurveyid");
						}
					}
				}
			}
			return "";
		} catch (Exception e) {
			logMessage(3, "EXCEPTION: " + e.toString(), context);
			e.printStackTrace();
			return null;
		}
	}

	public static String getVisitSurveyProperty(Context context, QueryRecord syncSettings, String psubjectsurveyvisitid,
			String psoughtprop) {
		logMessage(Log.DEBUG, "STARTING: XGetPropertyFromVisitSurveyID", context);
		try {

			Iterator it = syncSettings.syncTask.studyVisits.entrySet().iterator();
			right: while (it.hasNext()) {

				Map.Entry pairs = (Map.Entry) it.next();
				ListSettings currentVisit = (ListSettings) pairs.getValue();
				Iterator it_surveypage = currentVisit.options.entrySet().iterator();
				while (it_surveypage.hasNext()) {
					Map.Entry pairs_surveypage = (Map.Entry) it_surveypage.next();
					VisitSurvey currentSurveyPage = (VisitSurvey) pairs_surveypage.getValue();
					String S_visitsurveyid = (String) currentSurveyPage.attributes.get("visitsurveyid");

					// The id is compared with visitsurveyid across the surveys of every study
					// visit.
					if (S_visitsurveyid.equals(psubjectsurveyvisitid)) {
						String result = (String) currentSurveyPage.attributes.get(psoughtprop);
						if (result == null) {
							result = "";
						}
						return result;
					}

				}

			}
			logMessage(Log.DEBUG, "EXCEPTION no hit in XGetPropertyFromVisitSurveyID", context);
			return "";
		} catch (Exception e) {
			logMessage(3, "EXCEPTION: " + e.toString(), context);
			e.printStackTrace();
			// Unlike the public lookups, this returns an empty string both on no match and on an
			// exception.
			return "";
		}

	}
	
	public static LinkedHashMap parseSubjectDetails(Context context, String sfilePath) {
		
		try {
			LinkedHashMap xml_subjectdetails = new LinkedHashMap();
			String S_subjectdetailinfo_XML_resp = readTextFile(context,sfilePath, true);

			ByteArrayInputStream bais = new ByteArrayInputStream(S_subjectdetailinfo_XML_resp.getBytes());
			DocumentBuilderFactory bldf_registerDeviceXml = DocumentBuilderFactory.newInstance();
			DocumentBuilder bld_registerDeviceXml = bldf_registerDeviceXml.newDocumentBuilder();
			Document doc_registerDeviceXml = bld_registerDeviceXml.parse(new InputSource(bais));
			NodeList xmlNodes_subjectdetailinfo = doc_registerDeviceXml.getElementsByTagName("subjectdetailinfo");
			for (int i = 0; i < xmlNodes_subjectdetailinfo.getLength(); i++) {
				Element xmlEl_subjectdetailinfo = (Element) xmlNodes_subjectdetailinfo.item(i);
				NodeList nlay = xmlEl_subjectdetailinfo.getElementsByTagName("tblsubjectdetail");
				for (int j = 0; j < nlay.getLength(); j++){
					Node nsubs = nlay.item(j);
					NamedNodeMap nnMap_tblsubjectdetail = nsubs.getAttributes();
					String isubjectdetailid = "";
					ResultMapHolder mapSubj = new ResultMapHolder();					    
					for (int k = 0; k < nnMap_tblsubjectdetail.getLength(); k++){
						String sfield = nnMap_tblsubjectdetail.item(k).getNodeName().toLowerCase();
						String sfieldvalue = nnMap_tblsubjectdetail.item(k).getNodeValue();
						if (sfield.equals("subjectdetailid")){ isubjectdetailid = sfieldvalue; }																		   
					    mapSubj.entries.put(sfield.toLowerCase(), sfieldvalue);
					}		    	

					// A tblsubjectdetail without subjectdetailid makes the whole parse return
					// null. A repeated id replaces the earlier entry.
					if (isubjectdetailid.length()==0) { return null; }	//Illegal, here finish wrong
					xml_subjectdetails.put(isubjectdetailid, mapSubj);
		           					
				}
			}
			return xml_subjectdetails;
		} catch (Exception e) {
			logMessage(3, "EXCEPTION: " + e.toString(), context);
			e.printStackTrace();
			return null;
		}
	}
	
	public static boolean isSurveyPageDrawable(Context context, QueryRecord syncSettings) {
		try {
			loop: for (Map.Entry entry : syncSettings.syncTask.studyVisits.entrySet()) {
				ListSettings currentOption = (ListSettings) entry.getValue();

				// The study visit is matched by syncSettings.studyVisitId and the survey by
				// syncSettings.surveyId.
				if (currentOption.settings.get("studyvisitid").equals(syncSettings.studyVisitId)) {
					for (Map.Entry surveyIterator : currentOption.options.entrySet()) {
						VisitSurvey currentSurvey = (VisitSurvey) surveyIterator.getValue();
						if (currentSurvey.attributes.get("surveyid").equals(syncSettings.surveyId)) {
							// The survey is loaded first because surveyAttributes are read right
							// after.
							currentSurvey.survey.loadSurveyIfNeeded("XIsThisSurveyPageDrawable");
							if (currentSurvey.survey.surveyAttributes.containsKey("drawablepages")) {
								// Only the exact value "1" counts as drawable. The answer comes
								// from the first matching survey.
								return ((String) currentSurvey.survey.surveyAttributes.get("drawablepages")).equals("1") ? true : false;
							} else {
								return false;
							}
						}
					}
				}

			}
		} catch (Exception e) {
			logMessage(3, "EXCEPTION: " + e.toString(), context);
			e.printStackTrace();

		}
		return false;
	}
	
	public static Long setPauseTime(Context context) {
		try {
			SharedPreferences sharedpreferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
			Date currentDate = new Date();
			SharedPreferences.Editor edit = sharedpreferences.edit();
			// Stores elapsedRealtime, which counts from boot. The value restarts after a reboot
			// and is not comparable with wall-clock times such as the one clearTimeTravel stores.
			edit.putLong("pausetime", SystemClock.elapsedRealtime());
			edit.commit();
			return (long) -1;
		}catch(Exception e) {
			logMessage(3, "EXCEPTION.globSetPauseTime: " + e.toString(), context);
			e.printStackTrace();
		}
		return (long) -1;
	}
	
	// An unset, empty or "0" status is reported as "2".
	public static String getSubjectVisitStatus(Context context, QueryRecord syncSettings, String subjectvisitid) {
		String result;
		try {
			for (Map.Entry entry : (Set<Map.Entry>) syncSettings.connectionInfo.visits.entrySet()) {
				DataHolder currentChild = (DataHolder) entry.getValue();
				String xjaveypath = entry.getKey().toString();
				if (currentChild.visitAttributes.get("subjectvisitid").equals(syncSettings.subjectVisitId)) {
					for (Map.Entry entryVisitSurvey : currentChild.answersByField
							.entrySet()) {
						SurveyXmlParser currentVisitSurvey = (SurveyXmlParser) entryVisitSurvey.getValue();
						// The subjectvisitid argument is compared with each visit survey's
						// subjectvisitsurveyid, within the subject visit selected by
						// subjectVisitId.
						if (currentVisitSurvey.visitAttributes.get("subjectvisitsurveyid").equals(subjectvisitid)) {
							result = (String) currentVisitSurvey.visitAttributes.get("status");
							if (result != null) {
								if (result.equals("0") || result.equals("")) {
									return "2";
								} else {
									return result;
								}
							}
							return "2";
						}
					}
				}

			}
		} catch (Exception e) {
			logMessage(3, "EXCEPTION: " + e.toString(), context);
			e.printStackTrace();
		}
		// null means no matching visit survey or an exception, which callers can tell apart from
		// the default "2".
		return null;
	}

	public static LinkedHashMap parseDevices(Context context, String sfilePath) {
		
		
		try {
			LinkedHashMap xml_devices = new LinkedHashMap();
			String S_deviceinfo_XML_resp = readTextFile(context,sfilePath, true);

			ByteArrayInputStream bais = new ByteArrayInputStream(S_deviceinfo_XML_resp.getBytes());
			DocumentBuilderFactory bldf_registerDeviceXml = DocumentBuilderFactory.newInstance();
			DocumentBuilder bld_registerDeviceXml = bldf_registerDeviceXml.newDocumentBuilder();
			Document doc_registerDeviceXml = bld_registerDeviceXml.parse(new InputSource(bais));
			NodeList xmlNodes_deviceinfo = doc_registerDeviceXml.getElementsByTagName("deviceinfo");

			for (int i = 0; i < xmlNodes_deviceinfo.getLength(); i++) {
				Element xmlEl_deviceinfo = (Element) xmlNodes_deviceinfo.item(i);
				NodeList nlay = xmlEl_deviceinfo.getElementsByTagName("tbldevice");

				for (int j = 0; j < nlay.getLength(); j++) {
					
					Node nsubs = nlay.item(j);
					NamedNodeMap nnMap_tbldevice = nsubs.getAttributes();
					String idevice = "";
					
					ResultMapHolder mapSubj = new ResultMapHolder();
					
					for (int k = 0; k < nnMap_tbldevice.getLength(); k++) {
						String f = nnMap_tbldevice.item(k).getNodeName().toLowerCase();
						String v = nnMap_tbldevice.item(k).getNodeValue();
						if (f.equals("deviceid")){ idevice = v; }
						mapSubj.entries.put(f, v);
					}

					// A tbldevice without deviceid makes the whole parse return null. A repeated
					// deviceid replaces the earlier entry.
					if (idevice.length()==0) { return null; }	//Illegal, here finish wrong
					xml_devices.put(idevice, mapSubj);
		            
				}
			}
			return xml_devices;
		} catch (Exception e) {
			logMessage(3, "EXCEPTION: " + e.toString(), context);
			e.printStackTrace();
			return null;
		}
	}

	public static boolean loadSurveyFromXml(Context context, QueryRecord syncSettings) {

		logMessage(Log.DEBUG, "STARTING: XInitializeLoadSurveyFromXML", context);

		try {
			
			logMessage(Log.DEBUG, "STARTING: XInitializeLoadSurveyFromXML.xvisitsurveyid: " + syncSettings.visitSurveyId, context);

			Iterator it = syncSettings.syncTask.studyVisits.entrySet().iterator();
			right: while (it.hasNext()) {
				Map.Entry pairs = (Map.Entry) it.next();
				String xjaveypath = pairs.getKey().toString();

				ListSettings currentOption = (ListSettings) pairs.getValue();

				if (currentOption.settings.get("studyvisitid").equals(syncSettings.studyVisitId)) {
					Iterator it_svisit = currentOption.options.entrySet().iterator();
					while (it_svisit.hasNext()) {
						Map.Entry pairs_svisit = (Map.Entry) it_svisit.next();
						String xjaveypath_svisit = pairs_svisit.getKey().toString();
						VisitSurvey currentSurvey = (VisitSurvey) pairs_svisit.getValue();
						String sstudyvisitid = (String) currentSurvey.attributes.get("surveyid");
						// The study visit is matched by syncSettings.studyVisitId and the survey by
						// syncSettings.visitSurveyId compared with visitsurveyid.
						if (currentSurvey.attributes.get("visitsurveyid").equals(syncSettings.visitSurveyId)) {
							currentSurvey.survey.loadSurveyIfNeeded("XInitializeLoadSurveyFromXML");
							// Returns true at the first match, once loadSurveyIfNeeded has
							// returned without throwing.
							return true;
						}
					}
				}

			}
			logMessage(3, "looks like im returning false", context);
			return false;
		} catch (Exception e) {
			logMessage(3, "EXCEPTION: " + e.toString(), context);
			e.printStackTrace();
		}
		return false;

	}	
	
	// Page height divided by width of the active survey form, inverted when rotation is allowed.
	public static Double getActiveFormHeightToWidthRatio(Context context, QueryRecord syncSettings) {
		// Stays 100.0 when no visit survey matches. A missing or non-numeric page size throws and
		// makes the method return null.
		Double result = 100.0;
		try {
			Iterator it = syncSettings.syncTask.studyVisits.entrySet().iterator();
			right: while (it.hasNext()) {
				Map.Entry pairs = (Map.Entry) it.next();
				String xjaveypath = pairs.getKey().toString();
				ListSettings currentOption = (ListSettings) pairs.getValue();

				if (currentOption.settings.get("studyvisitid").equals(syncSettings.studyVisitId)) {
					Iterator it_svisit = currentOption.options.entrySet().iterator();
					while (it_svisit.hasNext()) {
						Map.Entry pairs_svisit = (Map.Entry) it_svisit.next();
						String xjaveypath_svisit = pairs_svisit.getKey().toString();
						VisitSurvey currentSurvey = (VisitSurvey) pairs_svisit.getValue();
						String sstudyvisitid = (String) currentSurvey.attributes.get("surveyid");
						if (currentSurvey.attributes.get("visitsurveyid").equals(syncSettings.visitSurveyId)) {
							currentSurvey.survey.loadSurveyIfNeeded("XGetActiveFormHeightToWidthRatio");
							String spageheight = (String) currentSurvey.survey.surveyAttributes.get("pageheight");
							String spagewidth = (String) currentSurvey.survey.surveyAttributes.get("pagewidth");

							// Worked example: pageheight "1100" and pagewidth "850" give about
							// 1.294; with allowrotation "1" the inverse, about 0.773. A "0" width
							// gives Infinity rather than an exception, because this is double
							// division.
							result = Double.parseDouble(spageheight) / Double.parseDouble(spagewidth);
							
							if(currentSurvey.survey.surveyAttributes.containsKey("allowrotation") && ((String) currentSurvey.survey.surveyAttributes.get("allowrotation")).equals("1")) { 
								logMessage(3, "XGetActiveFormHeightToWidthRatio.wsvs.rotation activated", context);
								result = Double.parseDouble(spagewidth)/Double.parseDouble(spageheight);
							}
						    
							// Leaves both loops at the first matching visit survey, so later
							// matches are never read.
							break right;
						}
					}

				}

			}
		} catch (Exception e) {
			logMessage(3, "EXCEPTION.getactiveformheighttowidthratio: " + e.toString(), context);
			e.printStackTrace();
			return null;
		}
		return result;
	}
	
	public static Long getLiveErrorCount(Context context) {
		try {
			SharedPreferences sharedpreferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
			// -1 means no error count was ever stored. A failure also gives -1.
			return sharedpreferences.getLong("liveerrorcount", -1);

		} catch (Exception e) {
			logMessage(Log.DEBUG, "EXCEPTION.globGetLiveErrorCount: " + e.toString(), context);
			e.printStackTrace();

		}
		return (long) -1;
	}


	
	public static float scaleFactor = 1.0F;
	public static float spacingFactor = 2.25F;
	
	public static boolean modeActive = false;
	
	
	
    /**
     * Returns one tblsubject element for the subject. With no matching row it returns an error
     * message string, not null; null means an exception.
     */
    public static  String getTblSubjectXml(Context context, String subjectid)
    {
    	String res="";
    	
    	try
    	{
    		String sql="";
    		DbAdapter myDbHelper = new DbAdapter(context);
    		myDbHelper.openRead(context);

    		
    		sql="SELECT siteid, lastupdate from tblsubject where subjectid='"+sqlText(subjectid)+"' limit 1;";
    		Cursor cursor=myDbHelper.query(sql);
    		
    		String siteid="";
    		String lastupdate="";
    		if (cursor.moveToFirst()) 
    		{ 
    			do 
    			{
    				siteid=cursor.getString(0);
    				lastupdate=cursor.getString(1);
    			}while(cursor.moveToNext()); 
    			
    			cursor.close();
    			myDbHelper.close();
    			res="<tblsubject subjectid=\""+subjectid+"\" siteid=\""+siteid+"\" lastupdate=\""+lastupdate+"\"/>";
    		}
    		else
    		{
    			res="Error exception at XGetXMLtblSubjectLineForSubject";
    		}
    	}
    	catch (Exception e)
		{
    		logMessage(3,"EXCEPTION: "+e.toString(),context);
			e.printStackTrace(); 
			res=null;
		}
    	
    	
    	return res;
    }
    
    public static   void XCreateSubject(Context context, QueryRecord qr, String subj_id)
    {
    	
    	try
    	{
			
			// The timestamp is taken before either branch runs, so the inserted row's lastupdate
			// is the moment creation began.
			String t1 =currentDateString(qr, 0, true, true);

			
    		// A non-empty id reuses an existing subject. An empty id creates a new one: new id,
    		// event 1060, and a local row marked localnew=1 and active=1. A null id throws and is
    		// only logged.
    		if (subj_id.length()>0)
    		{
    			qr.subjectId=subj_id;
    		}
    		else
    		{
    			qr.subjectId=buildSaveId(context, qr, qr.deviceId);
    			
    			String description="New subject created";
    			String detail="";
    			
    			String subjectvisitid="";
    			String subjectvisitsurveyid="";
    			
    			AnalyticsTracker.writeEventFile(context, 1060, qr, subjectvisitid, description, detail, subjectvisitsurveyid, "A.XDummySubjectCreate");
				    			
    			String sql="";
    			sql=sql+"insert into tblsubject (localnew,subjectid,siteid,active,lastdevice,lastupdate)";
    			sql=sql+" SELECT '1','";
    			sql=sql+sqlText(qr.subjectId)+"','";
    			sql=sql+sqlText(qr.siteId)+"','1','";
    			sql=sql+sqlText(qr.deviceId)+"','";
    			sql=sql+sqlText(t1);
    			sql=sql+"';";
    			
    			DbAdapter myDbHelper = new DbAdapter(context);
    			myDbHelper.openWrite(context);
    			myDbHelper.execSql(sql);
    			myDbHelper.close();
    		}
    		
			String description="New subject opened";
			String detail="";
			
			String subjectvisitid="";
			String subjectvisitsurveyid="";
			
			// Event 1070 is logged for both new and existing subjects.
			AnalyticsTracker.writeEventFile(context, 1070, qr, subjectvisitid, description, detail, subjectvisitsurveyid, "B.XDummySubjectCreate");
			
			qr.subjectState="";
				
    		
    		String path1=AppUtils.getStoragePath(context)+"/main";
			
			createDirIfNotExists(context,path1);
			
			// The folder layout main/STUDY_<study>/SITE_<site>/SUBJECT_<subject> must match the
			// paths built in XHasThisPatientBeenStarted and discardAbortedNewSubject.
			String master_studypath=path1+"/STUDY_"+qr.studyId; 
			String master_sitepath=master_studypath+"/SITE_"+qr.siteId; 
			String master_subjectpath=master_sitepath+"/SUBJECT_"+qr.subjectId; 
			
			createDirIfNotExists(context,master_subjectpath);
    	}
    	catch (Exception e)
		{
    		logMessage(3,"EXCEPTION: "+e.toString(),context);
			e.printStackTrace();
		}
    }
	
	public static  String getServerKey(Context context)
	{
		// "pla" is returned when no key is stored or reading the preferences fails.
		String sk="pla";
		
		try 
		{
			
			SharedPreferences pref = context.getSharedPreferences("MyPrefs", 0); // 0 - for private mode
			sk=pref.getString("serverkey", "pla");
			
			// Single quotes are stripped from the stored key before it is returned.
			sk=sk.replace("'", "");
			
			logMessage(3,"globGetServerKey.res: ["+sk+"]",context);
					
		} 
		catch (Exception e)
		{
			logMessage(3,"EXCEPTION.globGetServerKey: "+e.toString(),context);
			e.printStackTrace();
		}
		
		return sk;
	}
	
	/**
	 * Collects only subject-level details (no visit id, empty or null). It emits one element per
	 * row, joined with no separator. No rows gives an error message string; an exception gives
	 * null.
	 */
	public static  String getSubjectDetailXml(Context context, String subjectid)
	{
		String res="";
    	
		try 
		{
		
			String sql="";
			DbAdapter myDbHelper = new DbAdapter(context);
			myDbHelper.openRead(context);

			
			sql="SELECT subjectdetailid, demofield, demovalue, lastupdate from tblsubjectdetail where subjectid='"+sqlText(subjectid)+"' and (subjectvisitid='' or subjectvisitid is null);";
			Cursor cursor=myDbHelper.query(sql);
			
			String subjectdetailid="";
			String demofield="";
			String demovalue="";
			String lastupdate="";
			if (cursor.moveToFirst()) 
			{ 
				do 
				{
					subjectdetailid=cursor.getString(0);
					demofield=cursor.getString(1);
					demovalue=cursor.getString(2);
					lastupdate=cursor.getString(3);
					
					res=res+"<tblsubjectdetail subjectdetailid=\""+subjectdetailid+"\" ";
					res=res+"subjectid=\""+subjectid+"\" ";
					res=res+"demofield=\""+demofield+"\" ";
					res=res+"demovalue=\""+demovalue+"\" ";
					res=res+"lastupdate=\""+lastupdate+"\"/>";
				}while(cursor.moveToNext()); 

				cursor.close();
				myDbHelper.close();
			}
			else
			{
				res="Error exception at XGetXMLtblSubjectDetailGeneralForSubject";
			}
		}
		catch (Exception e) 
		{
			logMessage(3,"EXCEPTION.XGetXMLtblSubjectDetailGeneralForSubject: "+e.toString(),context);  
			e.printStackTrace(); 
			res=null;
		}
    	
		return res;
	}
	
	public static   boolean XIsAutoOpenFirstVisit(Context context, QueryRecord qr)
    {
    	boolean result=false;
    	
    	try
    	{
    		String v=(String)qr.syncTask.studyAttributes.get("autoopenfirstvisit");
    		
    		if (v==null)v="";
    		
    		// Only the exact value "1" turns the setting on; a missing value counts as off.
    		if (v.equals("1"))
    		{
    			result=true;
    		}
    		
    	}
    	catch (Exception e)
		{
    		logMessage(3,"EXCEPTION: "+e.toString(),context);
			e.printStackTrace();
		}
    	
    	
    	return result;
    } 
	
	public static  boolean XHasThisPatientBeenStarted(Context context, QueryRecord qr, String fromWhere)
	{
		// Stays true when an exception occurs, so a failure reports the subject as started.
		boolean res=true;
		
		
		logMessage(3,"STARTING: XHasThisPatientBeenStarted, whoami: "+fromWhere,context);
		
		try
		{
			String path1=AppUtils.getStoragePath(context)+"/main";
			
			String master_studypath=path1+"/STUDY_"+qr.studyId; 
			String master_sitepath=master_studypath+"/SITE_"+qr.siteId; 
			String master_subjectpath=master_sitepath+"/SUBJECT_"+qr.subjectId; 
			
			
			logMessage(3,"master_subjectpath: "+master_subjectpath,context);
			
			File src=new File(master_subjectpath);
			
			// a subject counts as started once it has a visit folder (sv_...)
			for(File f : src.listFiles())
			{
				if (f.isDirectory())
				{
					if (f.getName().toLowerCase().startsWith("sv_"))
					{ 
						return true;
					}
				}
				
			}
			
			return false;
		}
		catch (Exception e)
		{
			logMessage(3,"EXCEPTION: "+e.toString(),context);
			e.printStackTrace();
		}
		
		
		return res;
	}
	
	public static   String generateRandomId(Context context)
	{
		String result="";
		
		try
		{
			int pos=0;
			int pos2=6;
			// No randomness is involved: the alphabet, start and stride are fixed, so every call
			// builds the same 32 characters. Each pick removes its character, so the alphabet
			// shrinks from 36 to 5 over the loop and no character repeats. Any exception makes the
			// method return null.
			String src="abcdefghijklmnopqrstuvwxyz1234567890";
			
			// takes characters from a shrinking alphabet at a fixed stride, wrapping around
			while  (result.length()<32)
			{
				
				// Worked example: first pass pos=6 picks "g"; with "g" gone, the next pass pos=12
				// picks "n". Past the end, the length is subtracted once to wrap.
				pos=pos+pos2;
				if (pos>=src.length())
				{
					pos=pos-src.length();
				}
				
				result=result+src.substring(pos, pos+1);
				src=src.substring(0, pos)+src.substring(pos+1);
			}
			
		}
		catch(Exception e)
		{
			logMessage(3,"EXCEPTION: "+e.toString(),context);
			e.printStackTrace();
			result=null;
		}
	
		
		return result;
	}
	
	public static  void XLoadSubjectVisitsX(Context context, QueryRecord qr)
	{
		try 
		{
			qr.syncTask.restoreStatic("XDummySubjectVisitCreate");
			qr.connectionInfo=new SubjectLoader(context, qr.studyId, qr.siteId, qr.subjectId, qr.syncTask, qr.deviceId, "", qr,  "XDummySubjectVisitCreate");
		} 
		catch (Exception e)
		{
			logMessage(3,"EXCEPTION: "+e.toString(),context);
			e.printStackTrace();
		}
		
		
	}
	
	public static  boolean hasUserPermission(Context context, QueryRecord qr, String userpermissiontype)
	{
		boolean res=false;
		
		logMessage(3,"STARTING: XUserPermissions",context);
		
		try
		{
			// "[CREATEQUERY]" is the only permission type checked; any other type is logged and
			// denied.
			if (userpermissiontype.equals("[CREATEQUERY]"))
			{
				String sql= "select allowcreatequery from tbluseraccess where ";
				sql=sql+ "userid='"+sqlText(qr.userId)+"' and ";
				sql=sql+ "siteid='"+sqlText(qr.siteId)+"'";
				
				String val=queryFirstString(sql, context);
				logMessage(3,"createquery.val: "+val,context);
				// Access is granted only when the stored flag is exactly "1" for this user and
				// site.
				if (val.equals("1"))
				{
					res=true;
				}
				
			}
			else
			{
				logMessage(3,"EXCEPTION: unrecognized userparam: "+userpermissiontype,context);
			}
		}
		catch(Exception e)
		{
			logMessage(3,"EXCEPTION: "+e.toString(),context);
			e.printStackTrace();
		}
	
		
		return res;
	}
	
	
	
	/**
	 * Doubles each single quote so the value fits inside a '...' SQL literal; a null value stays
	 * null.
	 */
	private static String sqlText(String value)
	{
		return value==null ? null : value.replace("'", "''");
	}
	
	public static   boolean isOnline(Context context, String whoami)
	{
		boolean result=false;
		
		logMessage(3,"XIsOnlineCheck2 START, whoami: "+whoami,context );
		
		HttpURLConnection con;
		
		boolean res=false;
		
		try
		{
			// This flag is static and applies to every HttpURLConnection in the process, so a
			// redirect counts as offline here and also stops redirects for other callers.
			HttpURLConnection.setFollowRedirects(false);

	          // A thrown exception on this first attempt returns false at once; the second attempt
	          // runs only when the server answered with something other than 200.
	          con =  (HttpURLConnection) new URL(AppUtils.getServerUrl(context,"", true)).openConnection();

	          // Each attempt can wait up to 5 s to connect plus 5 s to read, so a full failing
	          // check can take about 20 s.
	          con.setConnectTimeout(5000);
	          con.setReadTimeout(5000);
	          con.setRequestMethod("HEAD");
	          
	          if (con.getResponseCode() == HttpURLConnection.HTTP_OK) 
	          {
	        	 	res=true;
	          }
		}
		catch (Exception e)
		{

			logMessage(3,"plannedException.offlineA",context  );
			e.printStackTrace();
			return result;
		}
	         
	          try 
	          {
	        	  con.disconnect();
	          }
	          catch (Exception xx) 
	          {
	          }
	    

			if (res)
			{
				result=true;
			}
			else  
			{

				logMessage(3,"XIOC2.TRY2",context );

				try
				{
					boolean res2=false;
					
					HttpURLConnection.setFollowRedirects(false);

		          HttpURLConnection con2 =  (HttpURLConnection) new URL(AppUtils.getServerUrl(context,"", true)).openConnection();
		          con2.setConnectTimeout(5000);
		          con2.setReadTimeout(5000);
		          con2.setRequestMethod("HEAD");
		          
		          if (con2.getResponseCode() == HttpURLConnection.HTTP_OK) 
		          {
		        	 	res2=true;
		          }
					
				
					if (res2) result=true;
				}
				catch (Exception e)
				{

					logMessage(3,"plannedException.offlineB",context  );
					e.printStackTrace();
				}
			}
		
		return result;
	}
	
	
	public static  String getAddNewVisitId(Context context, QueryRecord qr)
	{
		String svid=null;
		
		try 
		{
			// With no visits the result is ""; null means an exception occurred.
			svid="";
			
			Iterator it1 = qr.connectionInfo.visits.entrySet().iterator();
			while (it1.hasNext()) 
			{
				Map.Entry pairs = (Map.Entry)it1.next();
				
				DataHolder dd1=(DataHolder)pairs.getValue();
				
				// Takes whichever visit the map yields first, so "first" follows the map's
				// iteration order.
				svid=(String)dd1.visitAttributes.get("subjectvisitid");
				
				break;
				
			}
		} 
		catch (Exception e) 
		{
			logMessage(3,"EXCEPTION: "+e.toString(),context);
			e.printStackTrace();
			svid=null;
		}
		
		return svid;
	}
	
	/**
	 * Returns the visit that contains the given survey, or "" when none matches or an error
	 * occurs.
	 */
	public static  String getSubjectVisitIdForSurvey(Context context, QueryRecord qr, String subjectvisitsurveyid)
	{
		String svid="";
		
		logMessage(3,"STARTING: XGetSubjectVisitIDFromSubjectVisitSurveyID, svsid: "+subjectvisitsurveyid,context);
		
		try
		{
	    	Iterator it1a = qr.connectionInfo.visits.entrySet().iterator();
			while (it1a.hasNext()) 
			{
				Map.Entry pairs2 = (Map.Entry)it1a.next();
				
				DataHolder dd1a=(DataHolder)pairs2.getValue();
	    		
		  	    String tsubjectvisitid=(String)dd1a.visitAttributes.get("subjectvisitid");
				
				
				Iterator it1b = dd1a.answersByField.entrySet().iterator();
				while (it1b.hasNext()) 
				{
					Map.Entry pairs = (Map.Entry)it1b.next();
					
					SurveyXmlParser ds1=(SurveyXmlParser)pairs.getValue();

					String vtsubjectvisitsurveyid=(String)ds1.visitAttributes.get("subjectvisitsurveyid");
					
					if (vtsubjectvisitsurveyid.equals(subjectvisitsurveyid))
					{
						return tsubjectvisitid;
					}
				} 
			}
		}
		catch(Exception e)
		{
			logMessage(3,"EXCEPTION: "+e.toString(),context);
			e.printStackTrace();
		}
		
		
	   	return svid;
		
	}
	
	
	public static   Date parseDate(Context context, String s1) {
	    
		Date result=null;
		
		try {
	        
			// A null string throws here and both parsers fail, so null input also yields null.
			if (s1.length()==0)  
			{
				return result;
			}
			// A date without a time gets midnight with milliseconds appended, so it matches the
			// first pattern.
			if (!s1.contains(":"))
			{
				s1=s1+" 00:00:00.000";
			}
			
			Date d;
	
	        DateFormat formatter;
	
	        formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss.SSS");
	
	        d = (Date)formatter.parse(s1);  
	        
	        return d;
	
	    } catch (Exception e) {
	    	
	    	// fall back to the format without milliseconds
	    	try {
		    	
				if (s1.length()==0)  
				{
					return result;
				}
				
				Date d;
		
		        DateFormat formatter;
		
		        formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
		
		        d = (Date)formatter.parse(s1);  
		        
		        return d;
		
		    } catch (Exception ee) 
		    {
				logMessage(3,"EXCEPTION.SamStringToDate: "+e.toString(),context );
				e.printStackTrace();
				
				return result;
		    }
	
	    }
	
	} 
	
	
	
	public static   String getFormLabel(Context context)
	{
		return "Form";
		
	}
	
	public static   String getVisitLabel(Context context)
	{
		return "Visit";
	}
    
    
    /**
     * Returns "" when the study visit is not found or has no triggervisitid.
     */
    public static   String getTriggerVisitId(Context context, QueryRecord qr, String studyvisitid)
    {
    	String tvid="";
    	
    	try
    	{
	    	Iterator it1 = qr.syncTask.studyVisits.entrySet().iterator();
			while (it1.hasNext()) 
			{
				Map.Entry pairs2 = (Map.Entry)it1.next();
				
				pairs2.getKey().toString();
				
				ListSettings st1=(ListSettings)pairs2.getValue();

				String usevid=(String)st1.settings.get("studyvisitid");
				
				if (usevid.equals(studyvisitid))
				{
					tvid=(String)st1.settings.get("triggervisitid");
					
					if (tvid==null)tvid="";
					
					return tvid;
				}
			}
			
    	}
    	catch (Exception e)
		{
    		logMessage(3,"EXCEPTION: "+e.toString(),context);
			e.printStackTrace();
			tvid="";
		}
    	
    	return tvid;
    	
    }
	
	public static  String softLock(Context context, String smsg)
	{
		
		// "nullno" is this method's failure value; the other password calls use "".
		String result="nullno";
		
		logMessage(3,"STARTING: XServerServicesSoftLock, str: "+smsg,context  );
		
		try
		{
			String android_id=getAndroidId(context);  
	    	
	    	String parms="";
	    	
	    	parms=parms+"    <str>device: "+android_id+", msg: "+smsg+"</str>\n";
	    	
	    	String method="softlock";
	    	
	    	String force_serverurl="";
	    	
	    	boolean killserverservice=false;
	    	
	    	
	    	String s1="";
	    	
	    	// Request body is a key element naming the server method, followed by a str element
	    	// carrying the device id and message.
	    	s1=s1+"    <key>"+method+"</key>\n";
	    	
	    	String v1=AppUtils.launchBlobToServer(s1+parms, context,"XServerServicesSoftLock",force_serverurl,killserverservice);
			
			result=v1;
	    	
			
			logMessage(3,"result: "+result,context  );
		}
		catch (Exception e)
		{
			
			logMessage(3,"EXCEPTION.XServerServicesSoftLock: "+e.toString(),context );
			e.printStackTrace();
			result="nullno";
		}
		
		return result;
	}
	
	public static   boolean allDemoValuesFilled(Context context, QueryRecord qr)
	{
		// True only when every row with a non-empty demovalue has a demofield starting with "ness"
		// (case ignored). Rows with empty values are skipped, so no rows or all-empty rows also
		// give true.
		boolean result=false;
		
		try
		{
			Iterator it1 = qr.connectionInfo.rows.entrySet().iterator();
			while (it1.hasNext()) 
			{
				Map.Entry pairs = (Map.Entry)it1.next();
				
				ResultMapHolder rhh=(ResultMapHolder)pairs.getValue();

				// A row without a demovalue or demofield entry throws, and the method returns
				// false.
				if (((String)rhh.entries.get("demovalue")).length()>0)
				{
					String fld=((String)rhh.entries.get("demofield")).toLowerCase();

					if (!fld.startsWith("ness")) 
					{
						return result;
					}
				}
			}
			
			result=true;
		}
		catch(Exception e)
		{
			logMessage(3,"EXCEPTION: "+e.toString(),context);
			e.printStackTrace();
		}
	
		
		return result;
	}
    
	public static  String getTimeZone(Context context)
	{
		String result="";
		
		try
		{
			Calendar calendar = Calendar.getInstance();
			// Uses the device's default time zone; "n/a" is returned on failure.
			SimpleDateFormat simpleDateformat = new SimpleDateFormat("z"); // 'z' gives the time zone abbreviation
			
			String time=simpleDateformat.format(calendar.getTime());
			
			result=time;
		}
		
		catch (Exception e)
		{
			logMessage(3,"EXCEPTION.plan a -> now trying getTimeZone.plan B",context);
			
			result="n/a";
		}
		
		return result;
	}
	
	/**
	 * A study visit that is found but has a missing or empty startpoint gives "0". A visit that is
	 * not found, or an error, gives "".
	 */
	public static   String getVisitOffset(Context context, QueryRecord qr, String studyvisitid)
    {
    	String startpoint="";
    	
    	try
    	{
	    	Iterator it1 = qr.syncTask.studyVisits.entrySet().iterator();
			while (it1.hasNext()) 
			{
				Map.Entry pairs2 = (Map.Entry)it1.next();
				
				pairs2.getKey().toString();
				
				ListSettings st1=(ListSettings)pairs2.getValue();

				String usevid=(String)st1.settings.get("studyvisitid");
				
				if (usevid.equals(studyvisitid))
				{
					startpoint=(String)st1.settings.get("startpoint");
					
					if (startpoint==null)
					{
						startpoint="0";
					}	
					else
					{
						if (startpoint.length()==0)
						{
							startpoint="0";
						}
					}
					
					return startpoint;
				}
			}
			
    	}
    	catch (Exception e)
		{
    		logMessage(3,"EXCEPTION: "+e.toString(),context);
			e.printStackTrace();
			startpoint="";
		}
    	
    	return startpoint;
    	
    }
	
	public static  String  changePassword(Context context, String smsg)
	{
		
		String result="";
		
		logMessage(3,"STARTING: XServerServicesChgPW, str: "+smsg,context );
		
		try
		{
			String android_id=getAndroidId(context);
	    	
	    	String parms="";
	    	
	    	parms=parms+"    <str>device: "+android_id+", msg: "+smsg+"</str>\n";
	    	
	    	String method="chgpw";
	    	
	    	String force_serverurl="";
	    	
	    	boolean killserverservice=false;
	    	
	    	
	    	String s1="";
	    	
	    	s1=s1+"    <key>"+method+"</key>\n";
	    	
	    	String v1=AppUtils.launchBlobToServer(s1+parms, context,"XServerServicesChgPW",force_serverurl,killserverservice);
			
			result=v1;
	    	
			
			logMessage(3,"result: "+result,context );
		}
		catch (Exception e)
		{
			
			logMessage(3,"EXCEPTION.XServerServicesChgPW: "+e.toString(),context );
			e.printStackTrace();
			result="";
		}
		
		return result;
		
	}
	
	/**
	 * Removes the subject row, the visit row for qr.subjectVisitId and the tblandroid3 rows, then
	 * deletes the subject folder. Each delete goes through executeSqlWithRetry.
	 */
	public static   void discardAbortedNewSubject(Context context, QueryRecord qr)
	{
		try
		{
			
			logMessage(3,"TBW: XDISCARDABORTEDNEWSUBJECT",context);
			
					String sql="";
					
					String subjectid=qr.subjectId;
					
					String lsubjectvisitid=qr.subjectVisitId;
					
					
					sql="delete from tblsubject where subjectid='"+sqlText(subjectid)+"';";
					executeSqlWithRetry(sql, context, true);
					
					sql="delete from tblsubjectvisit where subjectvisitid='"+sqlText(lsubjectvisitid)+"';";
					executeSqlWithRetry(sql, context, true);
					
					sql="delete from tblandroid3 where subjectid='"+sqlText(subjectid)+"';";
					executeSqlWithRetry(sql, context, true);
					
						
					String path1=AppUtils.getStoragePath(context)+"/main";
					
					String master_studypath=path1+"/STUDY_"+qr.studyId; 
					String master_sitepath=master_studypath+"/SITE_"+qr.siteId; 
					String master_subjectpath=master_sitepath+"/SUBJECT_"+qr.subjectId; 
					
					deleteDirectory(context, new File(master_subjectpath));
		}
		catch (Exception e)
		{
			logMessage(3,"EXCEPTION: "+e.toString(),context);
			e.printStackTrace();
		}
	}
	
	public static   String getTimeHHmm(Context context)
	{
		String result="";
		
		
		try
		{
			Calendar calendar = Calendar.getInstance();
			// 24-hour clock with no separator, e.g. 17:45 gives "1745".
			SimpleDateFormat simpleDateformat = new SimpleDateFormat("HHmm");
			
			String time=simpleDateformat.format(calendar.getTime());
			
			result=time;
		}
		
		catch (Exception e)
		{
			logMessage(3,"EXCEPTION.plan a -> now trying getTimeHHMM.plan B",context);
			e.printStackTrace();
			
			result="n/a";
		}
		
		return result;
	}
	
	public static   String getEndPoint(Context context, QueryRecord qr, String studyvisitid)
    {
    	String endpoint="";
    	
    	try
    	{
	    	Iterator it1 = qr.syncTask.studyVisits.entrySet().iterator();
			while (it1.hasNext()) 
			{
				Map.Entry pairs2 = (Map.Entry)it1.next();
				
				pairs2.getKey().toString();
				
				ListSettings st1=(ListSettings)pairs2.getValue();

				String usevid=(String)st1.settings.get("studyvisitid");
				
				if (usevid.equals(studyvisitid))
				{
					// Unlike getVisitOffset, a missing endpoint becomes "", not "0".
					endpoint=(String)st1.settings.get("endpoint");
					
					if (endpoint==null)
					{
						endpoint="";
					}	
					
					return endpoint;
				}
			}
			
    	}
    	catch (Exception e)
		{
    		logMessage(3,"EXCEPTION: "+e.toString(),context);
			e.printStackTrace();
			endpoint="";
		}
    	
    	return endpoint;
    	
    }
    
	public static   String checkPassword(Context context, String smsg)
	{
		String result="";
		
		String fname="XServerServicesChkPW";
		
		logMessage(3,"STARTING: "+fname+", str: "+smsg, context);
		
		try
		{
			String android_id=getAndroidId(context);
	    	
	    	String parms="";
	    	
	    	parms=parms+"    <str>device: "+android_id+", msg: "+smsg+"</str>\n";
	    	
	    	String method="chkpw";
	    	
	    	String force_serverurl="";
	    	
	    	boolean killserverservice=false;
	    	
	    	
	    	String s1="";
	    	
	    	s1=s1+"    <key>"+method+"</key>\n";
	    	
	    	String v1=AppUtils.launchBlobToServer(s1+parms, context,fname,force_serverurl,killserverservice);
			
			result=v1;
	    	
			
			logMessage(3,"result: "+result, context);
		}
		catch (Exception e)
		{
			
			logMessage(3,"EXCEPTION."+fname+": "+e.toString(), context);
			e.printStackTrace();
			result="";
		}
		
		return result;
		
	}
	
	public static   void loadSelectedQueryFields(Context context, QueryRecord qr)
	{
		
		logMessage(3,"STARTING: X_Load_Current_Query_Selected_Fields", context);
		
		try
		{
			// The list is cleared before the query, so after a failure it is empty or holds only
			// the names read so far.
			qr.queryFieldNames.clear();

			String sql="";

			DbAdapter myDbHelper = new DbAdapter(context);
			myDbHelper.openRead(context);
			// Names come back sorted by fieldname.
			sql="SELECT fieldname from tblqueryfield where queryid='"+sqlText(qr.queryId)+"' order by fieldname;";

			Cursor cursor=myDbHelper.query(sql);
			if (cursor.moveToFirst()) 
			{ 
				do 
				{
					String fname=cursor.getString(0);
				
					 qr.queryFieldNames.add(fname);
				
				}while(cursor.moveToNext()); 
			}

			cursor.close();
			myDbHelper.close();
		}
		catch (Exception e)
		{
			logMessage(3,"EXCEPTION: "+e.toString(),context);
			e.printStackTrace();
		}
		
	}
	
	public static  String updatePassword(Context context, String smsg)
	{
		String result="";
		
		logMessage(3,"STARTING: XServerServicesUpdatePW, str: "+smsg,context );
		
		try
		{
			String android_id=getAndroidId(context);
	    	
	    	String parms="";
	    	
	    	parms=parms+"    <str>device: "+android_id+", msg: "+smsg+"</str>\n";
	    	
	    	String method="updatepw";
	    	
	    	String force_serverurl="";
	    	
	    	boolean killserverservice=false;
	    	
	    	
	    	String s1="";
	    	
	    	s1=s1+"    <key>"+method+"</key>\n";
	    	
	    	String v1=AppUtils.launchBlobToServer(s1+parms, context,"XServerServicesUpdatePW",force_serverurl,killserverservice);
			
			result=v1;
	    	
			
			logMessage(3,"result: "+result,context );
		}
		catch (Exception e)
		{
			
			logMessage(3,"EXCEPTION.XServerServicesUpdatePW: "+e.toString(),context );
			e.printStackTrace();
			result="";
		}
		
		return result;
	}
	
	/**
	 * Stores qr.pageIndex as lastpageloaded on the survey whose id equals qr.subjectVisitSurveyId, inside the
	 * visit whose id equals qr.subjectVisitId. It stops at the first match; with no match nothing
	 * changes.
	 */
	public static  void setLastPageLoaded(Context context, QueryRecord qr)
	{
		try
		{
			Iterator it1a = qr.connectionInfo.visits.entrySet().iterator();
			while (it1a.hasNext()) 
			{
				Map.Entry pairs2 = (Map.Entry)it1a.next();
				
				DataHolder dd1a=(DataHolder)pairs2.getValue();
		  	    
				String tsubjectvisitid=(String)dd1a.visitAttributes.get("subjectvisitid");
			 
				if (tsubjectvisitid.equals(qr.subjectVisitId))
				{
					Iterator it1b = dd1a.answersByField.entrySet().iterator();
					while (it1b.hasNext()) 
					{
						Map.Entry pairs = (Map.Entry)it1b.next();

						SurveyXmlParser d1a=(SurveyXmlParser)pairs.getValue();

						String tsubjectvisitsurveyid=(String)d1a.visitAttributes.get("subjectvisitsurveyid");
				
						if (tsubjectvisitsurveyid.equals(qr.subjectVisitSurveyId))
						{
							d1a.visitAttributes.put("lastpageloaded", qr.pageIndex);
							return;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			logMessage(3,"EXCEPTION: "+e.toString(),context);
			e.printStackTrace();
		}
		
		
	}
	
	public static   void initDirtyFlagFromStatus(Context context, QueryRecord qr, String sv_stat)
	{
		
		logMessage(3,"STARTING: X_Initialize_Dirty_Flag_From_Status", context);
		
		try
		{
			// Status "1" gives 110; every other status, including the listed ones, gives 100.
			if (sv_stat.equals("1"))
			{
				qr.scrollPosition=110;
			}
			else if  (sv_stat.equals("2") || sv_stat.equals("4") || sv_stat.equals("8"))
			{
				qr.scrollPosition=100;
			}
			else
			{
				qr.scrollPosition=100;
			}
		}
		catch (Exception e)
		{
			logMessage(3,"EXCEPTION: "+e.toString(),context);
			e.printStackTrace();
		}
		
	}
	
    
    public static   boolean XIsServerServicesRunning(Context context)
    {
    	boolean result=false;
    	
    	logMessage(3,"STARTING: XIsServerServicesRunning",context);
    	
    	try
		{
    		String method = "serverstatus";
	    	
			String s1="";
	    	
	    	s1=s1+"    <key>"+method+"</key>\n";
	    	
	    	s1=s1+"    <str>"+"1"+"</str>\n";
	    	
	    	
	    	// The last argument is true here, while the password and lock calls pass false. Only
	    	// an exact "OK" reply counts as running.
	    	String v1=AppUtils.launchBlobToServer(s1, context,"XIsServerServicesRunning","",true);
			
			logMessage(3,"res is: "+v1,context);
	    	
			
	    	if (v1.equals("OK"))
	    	{
	    		result=true;
	    	}
		}
		catch  (Exception e)
		{
			logMessage(3,"plannedEXCEPTION: "+e.toString(),context);
			e.printStackTrace();
		}
		
    	
    	return result;
    }
    
public static  int getStatusBarHeight(Context context)
   {
	   int result=0;

	   try
	   {
		   int resourceId=  context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		   // The identifier is 0 when the platform has no such resource; the height then stays 0.
		   if (resourceId>0)
		   {
			   result = context.getResources().getDimensionPixelSize(resourceId);   
		   }
	   }
	   catch (Exception e)
	   {
		   logMessage(3,"EXCEPTION.getStatusBarHeight: "+e.toString(),context);
		   e.printStackTrace();
	   }

	   return result;
   }






    

    public static int parseMinutesOfDay(Context context, String hhmm) {

        int result = 0;
        logMessage(3, "STARTING: XConvertHHMMtoIntMinutes, hhmm: " + hhmm, context);

        try {
            if (hhmm.contains(":")) {
                hhmm = hhmm.replace(":", "");
            }
            if (hhmm.length() == 4) {
                int p1 = Integer.parseInt(hhmm.substring(0, 2));
                int p2 = Integer.parseInt(hhmm.substring(2, 4));
                logMessage(3, "p1: " + p1 + ", p2: " + p2, context);
                result = (p1 * 60) + p2;
            }
        } catch (Exception e) {
            logMessage(3, "EXCEPTION.XConvertHHMMtoIntMinutes: " + e.toString(), context);
            e.printStackTrace();
        }
        return result;
    }

    public static void clearNonActiveSurveyStructs(Context context, QueryRecord mainCollector) {

        logMessage(3, "STARTING: X_Ram_Saver_Clear_Out_Non_Active_Survey_Structs", context);

        try {
            int recsaverClearedCount = 0;
            for (Map.Entry recMainSubjectId : mainCollector.syncTask.studyVisits.entrySet()) {
                ListSettings bundler = (ListSettings) recMainSubjectId.getValue();
                String thisSvid = (String) bundler.settings.get("studyvisitid");
                if (!thisSvid.equals(mainCollector.studyVisitId)) {
                    // The active study visit is skipped; only non-active ones are reset.
                    for (Map.Entry preserv : bundler.options.entrySet()) {
                        VisitSurvey subBundler = (VisitSurvey) preserv.getValue();
                        if (subBundler.survey.reset() == 1) {
                            recsaverClearedCount++;
                        }
                    }
                }
            }
            logMessage(3, "Ram Saver cleared " + recsaverClearedCount + " survey structs", context);

        } catch (Exception e) {
            logMessage(3, "EXCEPTION: " + e.toString(), context);
            e.printStackTrace();
        }
    }

    public static void changeActiveVisitToPendingIfNew(Context context, QueryRecord mainCollector,
                                                String whoami) {

        logMessage(3, "STARTING: XChangeActiveVisitToPendingIfNew, whoami: " + whoami, context);

        try {
            for (Map.Entry subject : (Set<Map.Entry>) mainCollector.connectionInfo.visits.entrySet()) {
                DataHolder subj = (DataHolder) subject.getValue();
                String subjectVisitId = (String) subj.visitAttributes.get("subjectvisitid");
                if (subjectVisitId.equals(mainCollector.subjectVisitId)) {

                    String visitStatusString = (String) subj.visitAttributes.get("status");
                    if (visitStatusString == null) {
                        visitStatusString = "";
                    }

                    if (visitStatusString.equals("") || visitStatusString.equals("2") || visitStatusString.equals("0")) {
                        changeVisitStatus(context, mainCollector, "5", "XChangeActiveVisitToPendingIfNew");
                        try {
                            ProcessThread processThread = new ProcessThread(context, mainCollector);
                            processThread.start();
                        } catch (Exception e) {
                            logMessage(3, "failed to launch safe action report bg thread", null);
                        }
                    }
                    return;
                }
            }
        } catch (Exception e) {
            logMessage(3, "EXCEPTION: " + e.toString(), context);
            e.printStackTrace();
        }
    }

    public static int hookForFormAccess(Context context, QueryRecord mainCollector) {

        int result = 100;
        logMessage(3, "STARTING: HookForFormAccess", context);

        try {
            if (mainCollector.pendingRequests != null) {
                if (mainCollector.pendingRequests.contains(mainCollector.surveyId)) {
                    result = 0;
                } else {
                    if (mainCollector.viewOnlySurveys.contains(mainCollector.surveyId)) {
                        result = 75;
                    }
                }
            }
        } catch (Exception e) {
            logMessage(3, "EXCEPTION.HookForFormAccess: " + e.toString(), context);
            e.printStackTrace();
            result = 0;
        }
        return result;
    }

    public static String getLocaleString(Context context) {

        return context.getResources().getConfiguration().locale.toString();
    }

    public static String convertTo24HourString(Context context, QueryRecord mainCollector, String ampmString) {

        String result = "";

        logMessage(3, "STARTING: XConvertAMPMToHHMM", context);

        try {

            String hhSegStr = ampmString.split(":")[0].trim();
            String mmSegStr = ampmString.split(":")[1].toLowerCase().replace("am", "")
                    .replace("pm", "").trim();

            if (isNumeric(hhSegStr) && isNumeric(mmSegStr)) {
                int hh = Integer.parseInt(hhSegStr);
                int mm = Integer.parseInt(mmSegStr);
                // Anything without "am" is taken as pm.
                boolean isAm = ampmString.toLowerCase().contains("am");

                if (isAm && (hh == 12)) {
                    hh = 0;
                }

                if (!isAm && hh != 12) {
                    hh += 12;
                }

                result = padZero(String.valueOf(hh)) + padZero(String.valueOf(mm));
            }
        } catch (Exception e) {
            logMessage(3, "EXCEPTION.XConvertAMPMToHHMM: " + e.toString(), context);
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    public static LinkedHashMap parseSubjectVisits(Context context, String fbs) {

        LinkedHashMap newSparse = null;
        try {
            newSparse = new LinkedHashMap<String, ResultMapHolder>();
            String thisXml = readTextFile(context, fbs, true);
            ByteArrayInputStream xinvbais = new ByteArrayInputStream(thisXml.getBytes());
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder newDBuilder = dbFactory.newDocumentBuilder();
            InputSource inputSource = new InputSource(xinvbais);
            Document doc = newDBuilder.parse(inputSource);
            NodeList nlMainSubjectVisitInfo = doc.getElementsByTagName("subjectvisitinfo");
            for (int idxMainSubjectVisitInfo = 0; idxMainSubjectVisitInfo < nlMainSubjectVisitInfo
                    .getLength(); idxMainSubjectVisitInfo++) {
                Element elMainSubjectVisitInfo = (Element) nlMainSubjectVisitInfo
                        .item(idxMainSubjectVisitInfo);
                NodeList nlSubjectVisits = elMainSubjectVisitInfo
                        .getElementsByTagName("tblsubjectvisit");
                for (int idxSubjectVisit = 0; idxSubjectVisit < nlSubjectVisits.getLength(); idxSubjectVisit++) {
                    NamedNodeMap attributes = nlSubjectVisits.item(idxSubjectVisit)
                            .getAttributes();
                    ResultMapHolder thisRecord = new ResultMapHolder();
                    String tempKey = "";
                    for (int idxValueCols = 0; idxValueCols < attributes.getLength(); idxValueCols++) {
                        String thisName = attributes.item(idxValueCols).getNodeName()
                                .toLowerCase();
                        String thisValue = attributes.item(idxValueCols).getNodeValue();
                        if (thisName.equals("subjectvisitid")) {
                            tempKey = thisValue;
                        }
                        thisRecord.entries.put(thisName, thisValue);
                    }

                    if (tempKey.length() != 0) { // The subjectvisitid is mandatory. Return null if
                                                 // the value is missing.
                        newSparse.put(tempKey, thisRecord);
                    } else {
                        newSparse = null;
                        break;
                    }
                }
                if (newSparse == null) {
                    break;
                }
            }

        } catch (Exception e) {
            logMessage(3, "EXCEPTION: " + e.toString(), context);
            e.printStackTrace();
            newSparse = null;
        }

        return newSparse;

    }

    public static int seekIndexAtStudyVisitId(Context context, QueryRecord mainCollector, String svid) {

        logMessage(3, "STARTING: XSeekIndexAtStudyVisitId", context);

        try {
            int idx = 0;
            for (Map.Entry recMainSubjectId : mainCollector.syncTask.studyVisits.entrySet()) {

                ListSettings setti = (ListSettings) recMainSubjectId.getValue();
                String thisSvid = (String) setti.settings.get("studyvisitid");
                if (thisSvid.equals(svid)) {
                    return idx;
                }

                idx++;
            }
        } catch (Exception e) {
            logMessage(3, "EXCEPTION.XSeekIndexAtStudyVisitId: " + e.toString(), context);
            e.printStackTrace();
        }
        return -1;
    }

    private static String getDeviceSerial(Context context) {

        return Build.SERIAL.toUpperCase();
    }

    public static LinkedHashMap parseSubjectQueries(Context context, String fbs) {

        LinkedHashMap xQueryInfos = null;
        try {
            xQueryInfos = new LinkedHashMap<String, FormData3>();
            String thisXml = readTextFile(context, fbs, true);
            ByteArrayInputStream xinvbais = new ByteArrayInputStream(thisXml.getBytes());
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder newDBuilder = dbFactory.newDocumentBuilder();
            InputSource inputSource = new InputSource(xinvbais);
            Document doc = newDBuilder.parse(inputSource);
            NodeList nlMainSubjectQueryInfo = doc.getElementsByTagName("subjectqueryinfo");
            for (int idxMainSubjectQueryInfo = 0; idxMainSubjectQueryInfo < nlMainSubjectQueryInfo
                    .getLength(); idxMainSubjectQueryInfo++) {
                Element elMainSubjectVisitInfo = (Element) nlMainSubjectQueryInfo
                        .item(idxMainSubjectQueryInfo);
                NodeList nlSubjectQueries = elMainSubjectVisitInfo
                        .getElementsByTagName("tblquery");
                for (int idxSubjectVisit = 0; idxSubjectVisit < nlSubjectQueries.getLength(); idxSubjectVisit++) {
                    Node nlSubjectQueryVar = nlSubjectQueries.item(idxSubjectVisit);
                    NamedNodeMap attributes = nlSubjectQueryVar.getAttributes();
                    FormData3 thisRecord = new FormData3();
                    String tempKey = "";
                    for (int idxValueCols = 0; idxValueCols < attributes.getLength(); idxValueCols++) {
                        String thisName = attributes.item(idxValueCols).getNodeName()
                                .toLowerCase();
                        String thisValue = attributes.item(idxValueCols).getNodeValue();
                        if (thisName.equals("queryid")) {
                            tempKey = thisValue;
                        }
                        thisRecord.values.put(thisName, thisValue);
                    }
                    if (tempKey.length() != 0) { // Queries without a queryid are skipped.

                        // Iterate through the tblqueryfield children of this query.
                        NodeList nlQueryFields = ((Element) nlSubjectQueryVar)
                                .getElementsByTagName("tblqueryfield");
                        for (int idxQueryFields = 0; idxQueryFields < nlQueryFields.getLength(); idxQueryFields++) {
                            NamedNodeMap nnmQueryFieldAttributes = nlQueryFields
                                    .item(idxQueryFields).getAttributes();
                            String innerReceptor = "";
                            ResultMapHolder fieldHolder = new ResultMapHolder();
                            for (int jdx = 0; jdx < nnmQueryFieldAttributes.getLength(); jdx++) {
                                String innerKeyname = nnmQueryFieldAttributes.item(jdx)
                                        .getNodeName().toLowerCase();
                                String innerKeyvalue = nnmQueryFieldAttributes.item(jdx)
                                        .getNodeValue();
                                if (innerKeyname.equals("queryfieldid")) {
                                    innerReceptor = innerKeyvalue;
                                }
                                fieldHolder.entries.put(innerKeyname, innerKeyvalue);
                            }
                            if (innerReceptor.length() != 0) {
                                thisRecord.options.put(innerReceptor, fieldHolder);
                            }
                        }

                        xQueryInfos.put(tempKey, thisRecord);

                    }
                }
            }

        } catch (Exception e) {
            logMessage(3, "EXCEPTION.XGetHashMainSubjectQueryInfo: " + e.toString(), context);
            e.printStackTrace();
            xQueryInfos = null;
        }
        return xQueryInfos;
    }

    public static boolean isOutOfWindow(Context context, QueryRecord mainCollector) {

        boolean result = false;
        logMessage(3, "STARTING: XAmIHardCheck", context);

        try {
            boolean matchFound = false;
            for (Map.Entry entry : (Set<Map.Entry>) mainCollector.syncTask.roles.entrySet()) {
                if (!matchFound) {

                    DualMapHolder senderHolder = (DualMapHolder) entry.getValue();
                    String upperRoleCode = (String) senderHolder.primaryMap.get("rolecode");
                    if (upperRoleCode == null) {
                        upperRoleCode = "null";
                    }
                    String upperRoleName = (String) senderHolder.primaryMap.get("rolename");
                    if (upperRoleName == null) {
                        upperRoleName = "null";
                    }
                    if (upperRoleCode.toLowerCase().equals(mainCollector.roleCode.toLowerCase())
                            || upperRoleName.toLowerCase().equals(mainCollector.roleCode.toLowerCase())) {

                        String rr_allowoverduevisit = (String) senderHolder.primaryMap.get("allowoverduevisit");
                        if (rr_allowoverduevisit == null) {
                            rr_allowoverduevisit = "";
                        }
                        if (rr_allowoverduevisit.equals("1")) {
                            result = false;
                        } else {
                            result = true;
                        }
                        matchFound = true;
                    }
                }
            }
        } catch (Exception e) {
            logMessage(3, "EXCEPTION: " + e.toString(), context);
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    public static float getFontSetting(Context context, QueryRecord mainCollector,
                                            String modestr) {

        float result = 10.0f;
        try {

            if (modestr.equals("2reg")) {
                result = mainCollector.delaySeconds;
            } else if (modestr.equals("2big")) {
                result = mainCollector.delaySeconds * 3.0f / 2.0f;
            } else if (modestr.equals("2tiny")) {
                result = mainCollector.delaySeconds * 2.0f / 3.0f;
            } else if (modestr.equals("2xl")) {
                result = mainCollector.delaySeconds * 4.0f / 3.0f;
            } else if (modestr.equals("2xxl")) {
                result = mainCollector.delaySeconds * 5.0f / 3.0f;
            } else if (modestr.equals("2xxxl")) {
                result = mainCollector.delaySeconds * 6.0f / 3.0f;
            } else if (modestr.equals("2regminus")) {
                result = mainCollector.delaySeconds * 3.0f / 4.0f;
            } else {
                logMessage(3, "EXCEPTION.XGetAdjustedDefaultFontSize.modestr: " + modestr,
                        context);
            }

        } catch (Exception e) {
            logMessage(3, "EXCEPTION.XGetAdjustedDefaultFontSize: " + e.toString(), context);
            e.printStackTrace();
        }

        return result;
    }

    public static LinkedHashMap loadStudyMap(Context context, String fbs) {

        LinkedHashMap newSparse = null;
        try {
            newSparse = new LinkedHashMap<Integer, ResultMapHolder>();
            String thisXml = readTextFile(context, fbs, true);
            ByteArrayInputStream xinvbais = new ByteArrayInputStream(thisXml.getBytes());
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder newDBuilder = dbFactory.newDocumentBuilder();
            InputSource inputSource = new InputSource(xinvbais);
            Document doc = newDBuilder.parse(inputSource);
            NodeList nlMainStudyInfo = doc.getElementsByTagName("studyinfo");
            for (int idxMainStudyInfo = 0; idxMainStudyInfo < nlMainStudyInfo.getLength(); idxMainStudyInfo++) {
                Element elMainStudyInfo = (Element) nlMainStudyInfo.item(idxMainStudyInfo);
                NodeList nlStudies = elMainStudyInfo.getElementsByTagName("tblstudy");
                for (int idxStudy = 0; idxStudy < nlStudies.getLength(); idxStudy++) {
                    NamedNodeMap attributes = nlStudies.item(idxStudy).getAttributes();
                    ResultMapHolder thisRecord = new ResultMapHolder();
                    String tempKey = "";
                    for (int idxValueCols = 0; idxValueCols < attributes.getLength(); idxValueCols++) {
                        String thisName = attributes.item(idxValueCols).getNodeName()
                                .toLowerCase();
                        String thisValue = attributes.item(idxValueCols).getNodeValue();
                        if (thisName.equals("studyid")) {
                            tempKey = thisValue;
                        }
                        thisRecord.entries.put(thisName, thisValue);
                    }

                    if (tempKey.length() != 0) { // The studyid is mandatory. Return null if the value
                                                 // is missing.
                        newSparse.put(Integer.parseInt(tempKey), thisRecord);
                    } else {
                        newSparse = null;
                        break;
                    }
                }
                if (newSparse == null) {
                    break;
                }
            }

        } catch (Exception e) {
            logMessage(3, "EXCEPTION: " + e.toString(), context);
            e.printStackTrace();
            newSparse = null;
        }

        return newSparse;

    }

    public static boolean areUsernamesEmail(Context context, QueryRecord mainCollector) {

        logMessage(3, "STARTING: XAreUsernamesEmail", context);

        try {
            String trycount = queryFirstString("select count(1) from tbluser;", context);
            String emailcount = queryFirstString("select count(1) from tbluser where username"
                    + " like '%@%';", context);

            logMessage(3, "trycount: " + trycount + ", emailcount: " + emailcount,
                    context);

            if (trycount.equals("0") | !trycount.equals(emailcount)) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            logMessage(3, "EXCEPTION: " + e.toString(), context);
            e.printStackTrace();
            return false;
        }
    }

    public static String getVisitLongPressInfo(Context context, QueryRecord mainCollector) {

        String result = "";
        logMessage(3, "STARTING: XGetVisitLongPressInfoStr", context);

        try {

            int formCount = 1;
            for (Map.Entry entry : (Set<Map.Entry>) mainCollector.connectionInfo.visits.entrySet()) {

                DataHolder info = (DataHolder) entry.getValue();
                entry.getKey().toString();

                String thisSessionId = (String) info.visitAttributes.get("subjectvisitid");
                logMessage(3, "comparing svid: " + thisSessionId + " to xsvid: "
                        + mainCollector.subjectVisitId, context);

                if (thisSessionId.equals(mainCollector.subjectVisitId)) {
                    for (Map.Entry fieldEntry : info.answersByField.entrySet()) {
                        SurveyXmlParser val = (SurveyXmlParser) fieldEntry.getValue();
                        String formName = (String) val.visitAttributes.get("altsurveyname");
                        if (formName == null) {
                            formName = "";
                        }
                        if ((formName.length() == 0)) {
                            formName = (String) val.visitAttributes.get("aliasname");
                        }
                        if (formName == null) {
                            formName = "[formname]";
                        }
                        result += formCount + ". " + formName;
                        formCount++;
                        String statusString = (String) val.visitAttributes.get("status");
                        if (statusString == null) {
                            statusString = "";
                        }
                        String statusLabel = statusCodeToLabel(statusString);
                        result += "<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</big>Status: "
                                + statusLabel + "<big>";

                        if (val.answersByField.size() > 0) {
                            String answerTxtString = "";
                            for (Map.Entry answerFieldEntry : (Set<Map.Entry>) val.answersByField.entrySet()) {
                                ResultMapHolder valhldr = (ResultMapHolder) answerFieldEntry.getValue();
                                String fieldname = (String) valhldr.entries.get("fieldname");
                                if (fieldname == null) {
                                    fieldname = "";
                                }
                                if (fieldname.toLowerCase().startsWith("ness_visitdisplay")) {
                                    String answervalue = (String) valhldr.entries.get("answervalue");
                                    if (answervalue == null) {
                                        answervalue = "";
                                    }
                                    if (answervalue.length() > 0) {
                                        if (answerTxtString.length() == 0) {
                                            answerTxtString = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"
                                                    + "&nbsp;" + answervalue;
                                        } else {
                                            answerTxtString += "<br>&nbsp;&nbsp;&nbsp;"
                                                    + "&nbsp;&nbsp;&nbsp;" + answervalue;
                                        }
                                    }
                                }
                            }
                            if (answerTxtString.length() > 0) {
                                result += "<br></big>" + answerTxtString + "<big>";
                            }
                        }

                        result += "<br><br>";
                    }
                    // Only the first matching visit is described.
                    break;
                }
            }
        } catch (Exception e) {
            logMessage(3, "EXCEPTION.XGetVisitLongPressInfoStr: " + e.toString(), context);
            e.printStackTrace();
            result = "null";
        }

        return result;
    }

    public static String getLangCodeFromFriendlyName(Context context, QueryRecord mainCollector,
                                              String confusedLang) {
        // Determines the language code for the given friendly name.
        String result = "";

        logMessage(3, "STARTING: XGetLangCodeFromFriendlyName", context);

        try {
            for (Map.Entry isItReally : (Set<Map.Entry>) mainCollector.languageSettings.entries.entrySet()) {
                ListItem thisDevil = (ListItem) isItReally.getValue();
                if (thisDevil.language.text2.equals(confusedLang)) {
                    result = thisDevil.language.text3;
                    break;
                }
            }
        } catch (Exception e) {
            logMessage(3, "EXCEPTION.XGetLangCodeFromFriendlyName: " + e.toString(), context);
            e.printStackTrace();
            result = "";
        }
        return result;
    }

    public static LinkedHashMap parseFsrResources(Context context, String fbs) {

        logMessage(3, "STARTING: XGetHashMainFSRInfo", context);
        LinkedHashMap xQueryResources = null;
        try {

            xQueryResources = new LinkedHashMap<String, Bitmap>();
            String thisXml = readTextFile(context, fbs, true);
            ByteArrayInputStream xinvbais = new ByteArrayInputStream(thisXml.getBytes());
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder newDBuilder = dbFactory.newDocumentBuilder();
            InputSource inputSource = new InputSource(xinvbais);
            Document doc = newDBuilder.parse(inputSource);

            NodeList nlMainFsrInfo = doc.getElementsByTagName("fsrinfo");

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = bitmapConfig;
            options.inDither = true;
            options.inScaled = false;

            for (int idxMainFsrInfo = 0; idxMainFsrInfo < nlMainFsrInfo.getLength(); idxMainFsrInfo++) {

                Element temp = (Element) nlMainFsrInfo.item(idxMainFsrInfo);

                NodeList nlFsrResources = temp.getElementsByTagName("tblstudyresource");
                for (int idxFsrResources = 0; idxFsrResources < nlFsrResources.getLength(); idxFsrResources++) {

                    Node nFsrResources = nlFsrResources.item(idxFsrResources);
                    NamedNodeMap nnmFsrResources = nFsrResources.getAttributes();
                    String resourceName = nnmFsrResources.getNamedItem("resourcename").getNodeValue();
                    String resourceData = nnmFsrResources.getNamedItem("resourcedata").getNodeValue();
                    if ((resourceName.length() > 0) && (resourceData.length() > 0)) {
                        // The resource data is a Base64-encoded image.
                        xQueryResources.put(
                                resourceName,
                                BitmapFactory.decodeByteArray(
                                        Base64.decode(resourceData, Base64.DEFAULT),
                                        0,
                                        Base64.decode(resourceData, Base64.DEFAULT).length,
                                        options));
                    }
                }
            }
        } catch (Exception e) {
            logMessage(3, "EXCEPTION: " + e.toString(), context);
            e.printStackTrace();
            xQueryResources = null;
        }

        return xQueryResources;

    }


	



	/**
	 * Only 19- or 23-character values (yyyy-MM-dd HH:mm:ss, optionally with .SSS) are reformatted;
	 * anything else comes back unchanged. Fields are read by fixed position, and the separators
	 * are not checked.
	 */
	public static String formatDisplayDateTime(String t,boolean timeOnly,boolean twelveHr,boolean militaryFormat)
	{
		String ret = t;
		if (t.length() == 23 || t.length() == 19) {
			String yr = t.substring(0,4);
			String mo = t.substring(5,7);
			String day = t.substring(8,10);
			String hr = t.substring(11,13);
			String mi = t.substring(14,16);
			// an unknown month leaves the whole input in place of the month name
			String moname = t;
			if (mo.equals("01")) {moname = "Jan";}
			else if (mo.equals("02")) {moname = "Feb";}
			else if (mo.equals("03")) {moname = "Mar";}
			else if (mo.equals("04")) {moname = "Apr";}
			else if (mo.equals("05")) {moname = "May";}
			else if (mo.equals("06")) {moname = "Jun";}
			else if (mo.equals("07")) {moname = "Jul";}
			else if (mo.equals("08")) {moname = "Aug";}
			else if (mo.equals("09")) {moname = "Sep";}
			else if (mo.equals("10")) {moname = "Oct";}
			else if (mo.equals("11")) {moname = "Nov";}
			else if (mo.equals("12")) {moname = "Dec";}
			String tm = hr+":"+mi;
			if (twelveHr) {
				String ap = "AM";
				// A non-numeric hour throws NumberFormatException to the caller.
				int hrint = Integer.parseInt(hr.trim());
				// Hour 00 becomes "12 AM", 12 stays "12 PM", and 14 becomes "02 PM".
				if (hrint == 12) {
					ap = "PM";
				}
				else if (hrint > 12) {
					ap = "PM";
					hrint = hrint - 12;
				}
				else if (hrint == 0) {
					hrint = 12;
				}
				hr = String.valueOf(hrint);
				if (hr.length() == 1) {hr = "0"+hr;}
				tm = hr+":"+mi+" "+ap;
			}
			else {
				hr = String.valueOf(Integer.parseInt(hr.trim()));
				if (hr.length() == 1) {hr = "0"+hr;}
				tm = hr+":"+mi;
			}
			if (militaryFormat) {
				ret = day+moname+yr+" "+tm;
			}
			else {
				ret = moname + " " + day + " " + yr+ " " + tm;
			}
			// timeOnly still needs the full-length input, then drops the date.
			if (timeOnly) {ret = tm;}
		}
		return ret;
	}
	private static String formatTimestamp(Date date) {
		String pattern1 = "yyyy-MM-dd HH:mm:ss.SSS";
		// A new formatter on each call, because SimpleDateFormat holds mutable state and is not
		// thread safe. Its output is the 23-character form formatDisplayDateTime accepts.
		SimpleDateFormat formatter1 = new SimpleDateFormat(pattern1);
		return formatter1.format(date);
	}
	private static String sqlLiteral(Object v) {
		// A null value becomes the quoted text 'null', not SQL NULL.
		return DatabaseUtils.sqlEscapeString(String.valueOf(v));
	}
	private static Date addSecondsToDate(int sec, Date date){
		long t= date.getTime();
		// The long factor keeps the product from overflowing int; 3600 seconds adds 3,600,000 ms.
		Date result = new Date(t + (sec * 1000L));
		return result;
	}

	/**
	 * Returns a map from integer site ID to that site's attributes, or null on any parse or query
	 * failure. With allSites set, no access check runs.
	 */
	public static LinkedHashMap loadSitesForUser(Context context, String t, QueryRecord qr, boolean allSites) {
		LinkedHashMap ret = null;
		try {
			ret = new LinkedHashMap();
			String c = readTextFile(context, t, true);
			String ur = c;
			InputStream input;
			input = new ByteArrayInputStream(ur.getBytes());
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			Document doc = builder.parse(new InputSource(input));
			NodeList nl1 = doc.getElementsByTagName("siteinfo");
			for (int ac = 0;ac<nl1.getLength();ac++) {
				Element ele = (Element)nl1.item(ac);
				NodeList nl2 = ele.getElementsByTagName("tblsite");
				for (int ic = 0;ic<nl2.getLength();ic++) {
					NamedNodeMap attrs = nl2.item(ic).getAttributes();
					ResultMapHolder rmh = new ResultMapHolder();
					String siteID = "";
					for (int i=0;i<attrs.getLength();i++) {
						// Names are lowercased, so "SiteID" and "siteid" share one key and the
						// later one overwrites.
						String n = attrs.item(i).getNodeName().toLowerCase();
						String v = attrs.item(i).getNodeValue();
						if (n.equals("siteid")) {siteID = v;}
						rmh.entries.put(n,v);
					}
					// One tblsite without a siteid discards every site already collected and makes
					// the whole call return null.
					if (siteID.length() == 0) {return null;}
					// A repeated siteid replaces the earlier value but keeps its first position in
					// the map.
					if (allSites) {ret.put(Integer.parseInt(siteID), rmh);}
					else {
						String lq = "select count(1) from tbluseraccess where userid="+sqlLiteral(qr.userId)+" and active='1' and siteid="+sqlLiteral(siteID);
						String countStr = queryFirstString(lq,context);
						// A count that does not parse as an integer throws, and the catch below
						// then returns null for all sites.
						if (Integer.parseInt(countStr) > 0) {
							//get expiration date
							String exp = queryFirstString("select expirationdate from tbluseraccess where userid="+sqlLiteral(qr.userId)+" and active='1' and siteid="+sqlLiteral(siteID),context);
							String fexp = queryFirstString("select finalexpirationdate from tbluseraccess where userid="+sqlLiteral(qr.userId)+" and active='1' and siteid="+sqlLiteral(siteID),context);
							boolean b1 = false;
							boolean b2 = false;
							if (exp.length() > 0) {
								b1 = isDateNotPast(context,exp);
							}
							if (fexp.length() > 0) {
								b2 = isDateNotPast(context,fexp);
							}
							// b1 is also false when no expiration date is set, so an unset
							// expiration with a future final date shows the warning too.
							if (b1 == false && b2 == true) {
								logMessage(3,"EXCEPTION.Near Expiration: "+qr.userId,context);
								Toast.makeText(context,"Near Expiration Date",Toast.LENGTH_SHORT).show();
							}
							boolean d = true;
							// A site is dropped only when both dates are set and the final
							// expiration is past. With only one date set, it is kept.
							if (b2 == false && exp.length() > 0 && fexp.length() > 0) {d = false;}
							if (d) {ret.put(Integer.parseInt(siteID), rmh);}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			String s = "EXCEPTION: "+e.toString();
			logMessage(3,s,context);
			e.printStackTrace();
			ret = null;
		}
		return ret;
	}

	/**
	 * lastUpdateHolder is in and out. Key 0 must hold a timestamp string on entry and holds the
	 * greatest lastupdate seen on return. On failure this returns null and the holder is left
	 * unchanged.
	 */
	public static LinkedHashMap loadSubjectDemographics(String sid, String sgid, Context context, LinkedHashMap lastUpdateHolder) {
		LinkedHashMap ret = null;
		try {
			ret = new LinkedHashMap();
			String dt = (String)lastUpdateHolder.get(0);
			DbAdapter dbconn = new DbAdapter(context);
			dbconn.openRead(context);
			Cursor d = dbconn.query("SELECT a.demofield,a.demovalue, a.lastupdate from tblsubjectdetail a, tblsubject b where a.subjectid=b.subjectid and b.siteid=" + sqlLiteral(sgid) + " and a.subjectid=" + sqlLiteral(sid) + ";");
			if (d.moveToFirst()) {
				do {
					String esriKey = d.getString((0));
					String esriValue = d.getString(1);
					String t = d.getString(2);
					// Plain string comparison orders timestamps only while all share one
					// fixed-width format. A null timestamp throws.
					if (t.compareTo(dt) > 0) {dt = t;}
					// A repeated demofield keeps the value from the last row read.
					ret.put(esriKey, esriValue);
				} while (d.moveToNext());
			}
			d.close();
			dbconn.close();
			lastUpdateHolder.put(0, dt);
		} catch (Exception e) {String s = "EXCEPTION84: " + e.toString();logMessage(3, s, context);e.printStackTrace();ret = null;}
		return ret;
	}

    /**
     * Only messages containing "exception", in any case, get past the filter below, and those
     * starting with "planned" are dropped. So "plannedexception" notes and plain trace lines like
     * the STARTING or coordchange ones record nothing.
     */
    public static void logMessage(int one1,String msg1,Context cont) {
		try
		{
			if (!msg1.toLowerCase().contains("exception"))
			{
				return;
			}
			if (msg1.toLowerCase().startsWith("planned"))
			{
				return;
			}
			// With no context the nested call passes a message without "exception", so it returns
			// at the first check and cannot recurse again.
			if (cont == null) {logMessage(3,"no cont",null);return;}
	
			try {String message="EXC: "+msg1; AnalyticsTracker.writeEventFile(cont,999999,null,message,message,"","","mlog.exception");} catch(Exception e000) {logMessage(3,"failed to launch safe error report event entry",null);}
            try {Toast.makeText(cont,"EXC: "+msg1,Toast.LENGTH_LONG).show(); Toast.makeText(cont,"EXC: "+msg1,Toast.LENGTH_LONG).show();} catch (Exception eww) {}
			try {CleanupThread ct = new CleanupThread(msg1,cont); ct.start();}
			catch (Exception e1) {logMessage(3,"failed to launch safe error report bg thread",null);}
		}
		catch (Exception e2)
		{
			Log.e("devlog","MLog had an issue: "+e2.getMessage());
			e2.printStackTrace();
		}
	}
	
	//actions
	//////////////////////////////////////////////////////////////////////////////////////
	public static void createNotificationAlarm(Context cont,QueryRecord qr,long t,String t1,String t2)
	{
		logMessage(3,"STARTING: XCreateNotificationAlarm, t: "+t+", t1: "+t1+", t2: "+t2,cont);
		try
		{
			Intent intent = new Intent(cont, NotificationPublisher.class);
			// The action carries qr.step so each alarm gets its own PendingIntent. With request
			// code 0 and FLAG_UPDATE_CURRENT, a repeated action would replace the earlier pending
			// alarm instead of adding one.
			intent.setAction("dummy_action_"+qr.step);
			intent.putExtra(NotificationPublisher.extraNotificationId, qr.step);
			Notification notification = buildNotification(cont,t1,t2);
			String sf = "speech_it_is_time_to_complete_the_next_scheduled_form";
			// Five-minute wording is checked before ten-minute; any other text gets the generic
			// prompt.
			if (t2.toLowerCase().contains("5 min") || t2.toLowerCase().contains("five min")) {sf = "speech_five_minutes_until_the_next_scheduled_form";}
			else if (t2.toLowerCase().contains("10 min") || t2.toLowerCase().contains("ten min")) {sf = "speech_ten_minutes_until_the_next_scheduled_form";}
			intent.putExtra("soundfile",sf);
			intent.putExtra(NotificationPublisher.extraNotification, notification);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(cont, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);
			// Advanced only after the intent is built, so the next call uses a fresh action.
			qr.step++;
			// t is a delay in milliseconds on the elapsed-realtime clock, so wall-clock changes do
			// not shift the alarm. The wakeup type fires it even while the device sleeps.
			long futureInMillis = SystemClock.elapsedRealtime() + t;
			AlarmManager alarmManager = (AlarmManager) cont.getSystemService(Context.ALARM_SERVICE);
			alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
		}
		catch (Exception e)
		{
			String s = "EXCEPTION.XCreateNotificationAlarm: "+e.toString();
			logMessage(3,s,cont);
			e.printStackTrace();
		}
	}
	
	/**
	 * w 702 sets entryrequired to "1"; 703 and any other code set "0". Only the first page of the
	 * matched survey that holds objid is changed.
	 */
	public static void setEntryRequiredFlag(Context cont,QueryRecord qr,String objid,int w)
	{
		try
		{
			String entryrequired = "1";
			if (w == 702) {entryrequired = "1";}
			else if (w == 703) {entryrequired = "0";}
			else {logMessage(3,"a.what",cont);entryrequired = "0";}
			if (entryrequired.toLowerCase().startsWith("js#"))
			{
				logMessage(3,"EXCEPTION.C.need to change JS before reaching here!!!",cont);
			}
			Iterator qvIT = qr.syncTask.studyVisits.entrySet().iterator(); boolean kontinue = true;
			while(qvIT.hasNext() && kontinue)
			{
				Map.Entry pair1 = (Map.Entry) qvIT.next();
				String thiskey1 = pair1.getKey().toString();
				ListSettings thisrd1 = (ListSettings) pair1.getValue();
				// Only the first visit matching qr.studyVisitId is searched, even if none of its surveys
				// match qr.visitSurveyId.
				if (((String)thisrd1.settings.get("studyvisitid")).equals(qr.studyVisitId))
				{
					Iterator qv2IT = thisrd1.options.entrySet().iterator(); boolean kontinue2 = true;
					while(qv2IT.hasNext() && kontinue2)
					{
						Map.Entry pair2 = (Map.Entry) qv2IT.next();
						String thiskey2 = pair2.getKey().toString();
						VisitSurvey thissv = (VisitSurvey) pair2.getValue();
						String thisssid = ((String)thissv.attributes.get("surveyid"));
						if (((String)thissv.attributes.get("visitsurveyid")).equals(qr.visitSurveyId))
						{
							Iterator qv3IT = thissv.survey.pages.entrySet().iterator(); int qv3C = 0; boolean kontinue3 = true; boolean success = false;
							while(qv3IT.hasNext() && kontinue3)
							{
								Map.Entry pair3 = (Map.Entry) qv3IT.next();
								String thiskey3 = pair3.getKey().toString();
								FilterMaps thisfa = (FilterMaps) pair3.getValue();
								qv3C+=1;
								if (thisfa.secondMap.containsKey(objid))
								{
									((ControlData)thisfa.secondMap.get(objid)).attributes.put("entryrequired",entryrequired);
									kontinue3 = false; success = true;
								}
							}
							if (!success) {logMessage(3," trying to operated on nonexistent object: "+objid,cont);}
							kontinue2 = false;
						}
					}
					kontinue = false;
				}
			}
		}
		catch (Exception e)
		{
			String s = "EXCEPTION110: "+e.toString();
			logMessage(3,s,cont);
			e.printStackTrace();
		}
	}

	public static void changeElementCoordinate(Context cont,QueryRecord qr,String objid,String newcoord,String xory,String what)
	{
		logMessage(3,"XSurveyElementChangeCoord, obj: "+objid+", newcoord: "+newcoord+", xory: "+xory,cont);
		try
		{
			if (newcoord.toLowerCase().startsWith("js#"))
			{
				logMessage(3,"EXCEPTION.E.need to change JS before reaching here!!!",cont);
			}
			Iterator qvIT = qr.syncTask.studyVisits.entrySet().iterator(); boolean kontinue = true;
			while(qvIT.hasNext() && kontinue)
			{
				Map.Entry pair1 = (Map.Entry) qvIT.next();
				String thiskey1 = pair1.getKey().toString();
				ListSettings thisrd1 = (ListSettings) pair1.getValue();
				if (((String)thisrd1.settings.get("studyvisitid")).equals(qr.studyVisitId))
				{
					Iterator qv2IT = thisrd1.options.entrySet().iterator(); boolean kontinue2 = true;
					while(qv2IT.hasNext() && kontinue2)
					{
						Map.Entry pair2 = (Map.Entry) qv2IT.next();
						String thiskey2 = pair2.getKey().toString();
						VisitSurvey thissv = (VisitSurvey) pair2.getValue();
						String thisssid = ((String)thissv.attributes.get("surveyid"));
						if (((String)thissv.attributes.get("visitsurveyid")).equals(qr.visitSurveyId))
						{
							Iterator qv3IT = thissv.survey.pages.entrySet().iterator(); int qv3C = 0; boolean kontinue3 = true; boolean success = false;
							while(qv3IT.hasNext() && kontinue3)
							{
								Map.Entry pair3 = (Map.Entry) qv3IT.next();
								String thiskey3 = pair3.getKey().toString();
								FilterMaps thisfa = (FilterMaps) pair3.getValue();
								qv3C+=1;
								if (thisfa.secondMap.containsKey(objid))
								{
									ControlData objcd = (ControlData)thisfa.secondMap.get(objid);
									String oldcoordvalstr = (String)objcd.attributes.get(xory);
									if (isNumeric(oldcoordvalstr) && isNumeric(newcoord)) {}
									else {logMessage(3,"Exception.a.changecoord integer check failed (origvalstr: "+oldcoordvalstr+", newcoord: "+newcoord+")",cont);kontinue3 = false; success = true;continue;}
									if (((String)objcd.attributes.get("parentx")).equals("0") && ((String)objcd.attributes.get("parenty")).equals("0"))
									{
										logMessage(3,"("+what+"."+objid+") coordchange.No Parent Adjust Needed (b), new newcoord is "+newcoord,cont);
									}
									else
									{
										int adjNum = 0;
										try
										{
											if (xory.equals("x")) {adjNum = Integer.parseInt((String)objcd.attributes.get("parentx"));}
											else if (xory.equals("y")) {adjNum = Integer.parseInt((String)objcd.attributes.get("parenty"));}
										}
										catch (Exception e2)
										{
											logMessage(3,"plannedexception.. (coordchange) maybe, MS190220",cont);
										}
										// A zero or negative offset, a parse failure, or an axis
										// other than "x" or "y" leaves newcoord unchanged.
										if (adjNum > 0)
										{
											newcoord = String.valueOf(Integer.parseInt(newcoord)+adjNum);
											logMessage(3,"("+what+"."+objid+") coordchange.from adj: "+adjNum+", new newcoord is "+newcoord,cont);
										}
										else
										{
											logMessage(3,"("+what+"."+objid+") coordchange.No Parent Adjust Needed (a), new newcoord is "+newcoord,cont);
										}
									}
									// Measured after the parent offset is added. For example, old
									// x "30", newcoord "10" and parentx "40" store "50" and give
									// movedBy 20, which is then added to every child.
									int movedBy = Integer.parseInt(newcoord) - Integer.parseInt(oldcoordvalstr);
									objcd.attributes.put(xory,newcoord);
									// Cleared so the position and layout are recomputed from the
									// new attributes.
									objcd.cachedX = -1; objcd.cachedY = -1; objcd.cachedLayout = null;
									int old_index = objcd.level;
									// controls following the moved one with a deeper level are its children and move with it
									Iterator qv4IT = thisfa.secondMap.entrySet().iterator(); boolean kontinue4 = true; boolean hitparent = false;
									while(qv4IT.hasNext() && kontinue4)
									{
										Map.Entry pair4 = (Map.Entry) qv4IT.next();
										if (!hitparent)
										{
											if (pair4.getKey().toString().equals(objid))
											{
												logMessage(3,"hitparent",cont);
												hitparent = true;
											}
											continue;
										}
										ControlData o2cd = (ControlData)pair4.getValue();
										// The scan ends at the first following control whose level
										// is not deeper, so children must sit directly after their
										// parent in secondMap's iteration order.
										if (old_index >= o2cd.level) {kontinue4 = false;continue;}
										String v = (String)o2cd.attributes.get("fieldname");
										logMessage(3,"child.need to update xory: "+v,cont);
										// A non-numeric child is skipped without ending the scan
										// of later children.
										if (isNumeric((String)o2cd.attributes.get(xory))) {}
										else {logMessage(3,"Exception.b.changecoord integer check failed",cont);continue;}
										int newcord =  Integer.parseInt((String)o2cd.attributes.get(xory)) + movedBy;
										o2cd.attributes.put(xory,String.valueOf(newcord));
										o2cd.cachedX = -1; o2cd.cachedY = -1; o2cd.cachedLayout = null;
									}
									kontinue3 = false; success = true;
								}
							}
							if (!success) {logMessage(3," trying to operated on nonexistent object: "+objid,cont);}
							kontinue2 = false;
						}
					}
					kontinue = false;
				}
			}
		}
		catch (Exception e)
		{
			String s = "EXCEPTION112: "+e.toString();
			logMessage(3,s,cont);
			e.printStackTrace();
		}
	}
	
	
	//study repository
	public static void insertSubjectVisit(Context cont,QueryRecord qr,String t1,String t2,String t3,String t4,String t5,String t6,String t7,String t8,String t9)
	{
		try
		{
			Vector sql = new Vector();
			String a3 = "'";
			String newsv = "insert into tblsubjectvisit (localnew,subjectvisitid,subjectid,studyvisitid,aliasname,itr,scheduledstartdate,scheduledenddate,status,active,lastdevice,lastupdate) values ('1',"+sqlLiteral(t1)+","+sqlLiteral(t2)+","+sqlLiteral(t3)+","+sqlLiteral(t4)+","+sqlLiteral(t5)+","+sqlLiteral(t6)+","+sqlLiteral(t7)+","+sqlLiteral(t8)+",'1',"+sqlLiteral(t9)+","+a3+currentDateString(qr,0,true,true)+a3+");";
			sql.add(newsv);
			String subj = "update tblsubject set localnew='1',lastupdate="+a3+currentDateString(qr,0,true,true)+a3+" where subjectid="+sqlLiteral(t2)+";";
			sql.add(subj);
			// Both statements run in one batch: the new visit row, and the subject's localnew flag
			// with a fresh lastupdate.
			DbAdapter dbconn = new DbAdapter(cont); dbconn.openWrite(cont);
			dbconn.executeBatch(sql);
			dbconn.close();
		}
		catch (Exception e)
		{
			String s = "EXCEPTION146: "+e.toString();
			logMessage(3,s,cont);
			e.printStackTrace();
		}
	}


    /**
     * ARGB_4444 uses 16 bits per pixel and keeps alpha, so a bitmap that is never filled stays
     * transparent.
     */
    public static float sizeFactor = 2.25F;
    public static int lightBackgroundColor = Color.rgb(240, 240, 255);
    public static int stateCode = 0;
    public static int modeCode = 0;
    public static final int lavenderColor = Color.rgb(217, 217, 255);

    // Strokes are separated by '|', points by '/', and each point is "x,y" on a 0..1000 scale.
    public static Bitmap drawSignatureBitmap(Context context, String str, int i, int i2, boolean z, SessionInfo paintSet, float f) {
        int i3 = i;
        try {
            // A zero or negative size throws here and also gives null.
            Bitmap createBitmap = Bitmap.createBitmap(i, i2, bitmapConfig);
            Canvas canvas = new Canvas(createBitmap);
            // z fills the whole bitmap with whitePaint before any stroke is drawn.
            if (z) {
                canvas.drawRect(new RectF(0.0f, 0.0f, (float) i3, (float) i2), paintSet.whitePaint);
            }
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(true);
            // Opaque blue, the same value as Color.BLUE.
            paint.setColor(-16776961);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            // f is the stroke width in pixels and is not scaled with the bitmap size.
            paint.setStrokeWidth(f);
            float f3 = 0.0f;
            float f4 = f3;
            int i4 = 0;
            // An empty string, a point without a comma or a non-numeric value throws here. The
            // whole call then returns null, with no partial image.
            for (String split : str.split("\\|")) {
                float f5 = f3;
                int sqlsequence = 0;
                for (String split2 : split.split("/")) {
                    int attachedflag;
                    // The first point of a stroke only places the pen. Each later point draws a
                    // segment from the previous one, so a one-point stroke draws nothing.
                    if (sqlsequence == 0) {
                        attachedflag = sqlsequence;
                        // Coordinates are scaled from 0..1000 to pixels. On a 400x200 bitmap, the
                        // point "500,250" lands at (200, 50).
                        f4 = (float) ((((double) Float.parseFloat(split2.split(",")[0])) / 1000.0d) * ((double) i3));
                        f5 = (float) ((((double) Float.parseFloat(split2.split(",")[1])) / 1000.0d) * ((double) i2));
                    } else {
                        float parseFloat = (float) ((((double) Float.parseFloat(split2.split(",")[0])) / 1000.0d) * ((double) i3));
                        float parseFloat2 = (float) ((((double) Float.parseFloat(split2.split(",")[1])) / 1000.0d) * ((double) i2));
                        canvas.drawLine(f4, f5, parseFloat, parseFloat2, paint);
                        f5 = parseFloat2;
                        f4 = parseFloat;
                        attachedflag = sqlsequence;
                    }
                    sqlsequence = attachedflag + 1;
                }
                i4 += sqlsequence;
                f3 = 0.0f;
            }
            return createBitmap;
        } catch (Exception e) {
            // The loop body runs once: it logs the error and returns null.
            while (true) {
                logMessage(3, "EXCEPTION134: " + e.toString(), context);
                e.printStackTrace();
                try {
                    return null;
                } catch (Exception e2) {
                    e = e2;
                }
            }
        }
    }

    public static View getScheduleHeaderLLStyleStandard(Context context, int i, int i2, int i3) {
        logMessage(3, "STARTING: GetScheduleHeaderLLStyleStandard", context);
        LinearLayout createLinearLayout;
        try {
            // Builds one row of four centered cells (gravity 17 is CENTER): Visit at width i2,
            // then Start, End and Status at width i3 each. The cells alternate dark and light gray
            // backgrounds, each with text in the opposite shade.
            createLinearLayout = createLinearLayout(context, "hor", i, 0, 17, 0, 0);
            LinearLayout createLinearLayout2 = createLinearLayout(context, "vert", i2, 0, 17, -12303292, 0);
            TextView textView = new TextView(context);
            textView.setTextColor(-3355444);
            textView.setText(Html.fromHtml("<b>Visit</b>"));
            textView.setGravity(17);
            createLinearLayout2.addView(textView);
            createLinearLayout.addView(createLinearLayout2);
            LinearLayout createLinearLayout3 = createLinearLayout(context, "vert", i3, 0, 17, -3355444, 0);
            TextView textView2 = new TextView(context);
            textView2.setTextColor(-12303292);
            textView2.setText(Html.fromHtml("<b>Start</b>"));
            textView2.setGravity(17);
            createLinearLayout3.addView(textView2);
            createLinearLayout.addView(createLinearLayout3);
            LinearLayout createLinearLayout4 = createLinearLayout(context, "vert", i3, 0, 17, -12303292, 0);
            TextView textView3 = new TextView(context);
            textView3.setTextColor(-3355444);
            textView3.setText(Html.fromHtml("<b>End</b>"));
            textView3.setGravity(17);
            createLinearLayout4.addView(textView3);
            createLinearLayout.addView(createLinearLayout4);
            LinearLayout createLinearLayout5 = createLinearLayout(context, "vert", i3, 0, 17, -3355444, 0);
            TextView textView4 = new TextView(context);
            textView4.setTextColor(-12303292);
            textView4.setText(Html.fromHtml("<b>Status</b>"));
            textView4.setGravity(17);
            createLinearLayout5.addView(textView4);
            createLinearLayout.addView(createLinearLayout5);
        } catch (Exception e) {
            logMessage(3, "EXCEPTION.GetScheduleHeaderLLStyleStandard: " + e.toString(), context);
            e.printStackTrace();
            createLinearLayout = null;
        }
        return createLinearLayout;
    }

    public static View getEllipsisHeader(Context context, int i, int i2, QueryRecord w, int i3) {
        LinearLayout createLinearLayout;
        try {
            String str2 = w.studyId;
            createLinearLayout = createLinearLayout(context, "hor", i, i3, 17, w.tableHeaderBackgroundColor, 0);
            // A background of -1 leaves the cell unset, so the row's color shows through.
            LinearLayout createLinearLayout2 = createLinearLayout(context, "vert", i2, 0, 17, -1, 0);
            TextView textView = new TextView(context);
            textView.setTextColor(w.tableHeaderFontColor);
            // A fixed id lets the text view be found later by id.
            textView.setId(300021);
            textView.setText(Html.fromHtml("<big><b>" + "..." + "</b></big>"));
            textView.setGravity(17);
            createLinearLayout2.addView(textView);
            createLinearLayout.addView(createLinearLayout2);
        } catch (Exception e) {
            logMessage(1, "EXCEPTION93: " + e.toString(), context);
            e.printStackTrace();
            createLinearLayout = null;
        }
        return createLinearLayout;
    }

    public static LinearLayout createTitleSection(Context context, QueryRecord w, String str, int i, int i2, boolean z, boolean z2) {
        int i3ototal_Pages;
        LinearLayout containingLinearLayout;
        if (w != null) {
            i3ototal_Pages = w.headerBackgroundColor;
        } else {
            i3ototal_Pages = Color.rgb(64, 64, 64);
        }
        Color.rgb(229, 229, 242);
        // The width is i percent of i2, so i=80 and i2=1000 give 800. The background is
        // w.headerBackgroundColor, or dark gray when w is null.
        containingLinearLayout = createLinearLayout(context, "vert", (i * i2) / 100, 0, 17, i3ototal_Pages, 0);
        // When z is set, the empty container is returned with no title.
        if (!z) {
            TextView textView_altTitle = new TextView(context);
            textView_altTitle.setPadding(10, 15, 10, 15);
            // z2 only centers the title; the text is the same either way.
            if (z2) {
                textView_altTitle.setGravity(17);
                textView_altTitle.setText(Html.fromHtml("<big><b>" + localizeLabel(context, w, str, 0, "", false) + "</b></big>"));
            } else {
                textView_altTitle.setText(Html.fromHtml("<big><b>" + localizeLabel(context, w, str, 0, "", false) + "</b></big>"));
            }
            textView_altTitle.setTextColor(w.headerFontColor);
            textView_altTitle.setId(300022);
            containingLinearLayout.addView(textView_altTitle);
        }
        return containingLinearLayout;
    }

    public static Button createStyledButton(Context context, QueryRecord w, int i, int i2, int i3, String str, boolean z, boolean z2, boolean z3) {
        Button button = new Button(context);
        // Removes the default all-caps transform so the text shows exactly as given.
        button.setTransformationMethod(null);
        if (i > 0) {
            button.setMinimumWidth(i);
        }
        // The size rules are the same as in createLinearLayout.
        if (i == 0) {
            i = -2;
        } else if (i == -1) {
            i = -1;
        }
        if (i2 == 0) {
            i2 = -2;
        } else if (i2 == -1) {
            i2 = -1;
        }
        button.setLayoutParams(new LinearLayout.LayoutParams(i, i2));
        if (i3 != 0) {
            button.setId(i3);
        }
        button.setText(formatHtml(str, z, z2, z3));
        // Without settings, the button keeps the platform's default background and text color.
        if (w != null) {
            Drawable drawable = context.getResources().getDrawable(R.drawable.button_background);
            // DARKEN keeps, per channel, the darker of the drawable and w.backgroundColor.
            drawable.setColorFilter(new PorterDuffColorFilter(w.backgroundColor, PorterDuff.Mode.DARKEN));
            button.setBackground(drawable);
            button.setTextColor(w.buttonFontColor);
        } else {
            logMessage(3, "DIDNT SET BUTTON BG", context);
        }
        return button;
    }

    public static LinearLayout createSizedLayout(Context context, int i, int i2) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(i, i2));
        return linearLayout;
    }

    public static LinearLayout createLinearLayout(Context context, String str, int i, int i2, int i3, int i4, int i5) {
        LinearLayout linearLayout = new LinearLayout(context);
        // Any orientation string starting with "hor" gives a horizontal layout; everything else is
        // vertical.
        if (str.startsWith("hor")) {
            linearLayout.setOrientation(0);
        } else {
            linearLayout.setOrientation(1);
        }
        // A positive width is also set as the minimum width.
        if (i > 0) {
            linearLayout.setMinimumWidth(i);
        }
        // A size of 0 means WRAP_CONTENT (-2) and -1 is MATCH_PARENT. Any other value passes
        // through as a pixel size.
        if (i == 0) {
            i = -2;
        } else if (i == -1) {
            i = -1;
        }
        if (i2 == 0) {
            i2 = -2;
        } else if (i2 == -1) {
            i2 = -1;
        }
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(i, i2));
        linearLayout.setGravity(i3);
        // -1 means the background is left unset. Because -1 is also opaque white, white cannot be
        // set through this parameter.
        if (i4 != -1) {
            linearLayout.setBackgroundColor(i4);
        }
        // An id of 0 leaves the view without an id.
        if (i5 != 0) {
            linearLayout.setId(i5);
        }
        return linearLayout;
    }

    public static ControlData findControlData(Context context, SurveyLoader controlSet, String str) {
        ControlData controlData;
        try {
            // Returns the entry from the first group, in the map's iteration order, that has the
            // key. Returns null when no group has it or on an exception.
            Iterator it = controlSet.pages.entrySet().iterator();
            while (it.hasNext()) {
                FilterMaps filterMaps = (FilterMaps) ((Map.Entry) it.next()).getValue();
                if (filterMaps.secondMap.containsKey(str)) {
                    return (ControlData) filterMaps.secondMap.get(str);
                }
            }
            return null;
        } catch (Exception e) {
            logMessage(3, "EXCEPTION: " + e.toString(), context);
            e.printStackTrace();
            controlData = null;
        }
        return controlData;
    }

    public static Long saveLiveErrorCount(Context context, long j) {
        try {
            SharedPreferences.Editor edit = context.getSharedPreferences("MyPrefs", 0).edit();
            edit.putLong("liveerrorcount", j);
            // commit() writes synchronously before returning.
            edit.commit();
        } catch (Exception kdvar) {
            logMessage(3, "EXCEPTION.globSetLiveErrorCount: " + kdvar.toString(), context);
            kdvar.printStackTrace();
        }
        // Always returns -1, never the stored value.
        return Long.valueOf(-1);
    }

    public static Long dateDiffInTicksAbs(Date date, Date date2, Context context) {
        long j;
        try {
            // The result is in milliseconds (from Date.getTime) and is never negative. A null date
            // gives -1.
            j = Long.valueOf(Math.abs(date.getTime() - date2.getTime()));
        } catch (Exception e) {
            j = -1;
            logMessage(3, "EXCEPTION.DateDiffInTicksAbs: " + e.toString(), context);
            e.printStackTrace();
        }
        return j;
    }

    public static String getCurrentTimeHHmm() {
        // 24-hour time with no separator, in the default time zone: 14:05 gives "1405".
        return new SimpleDateFormat("HHmm").format(Calendar.getInstance().getTime());
    }

    /**
     * Left-pads to three digits: 7 gives "007" and 42 gives "042". Four or more digits are
     * returned unchanged.
     */
    public static String padToThreeDigits(int i) {
        String valueOf = String.valueOf(i);
        if (valueOf.length() == 0) {
            return "000";
        }
        if (valueOf.length() == 1) {
            return "00" + valueOf;
        }
        if (valueOf.length() == 2) {
            return "0" + valueOf;
        }
        return valueOf;
    }

    public static String getSiteGroup(Context context) {
        String c = getServerKey(context);
        String str = "c";
        // Wrapping both the list and the key in commas forces whole-key matches, so "ma" does not
        // match "mar". A key found in no list, including null (which concatenates as "null"),
        // gives "c".
        if (",plabeta,maruat,marbeta,socuat,fab,pla,dar,soc,mar,".contains("," + c + ",")) {
            return "d";
        }
        if (",vol,sak,".contains("," + c + ",")) {
            return str;
        }
        if (",lin,p,".contains("," + c + ",")) {
            return "b";
        }
        return str;
    }

    public static String buildSaveId(Context context, QueryRecord w, String str) {
        try {
            String str2 = str + "-";
            try {
                // If reading the user id fails, that part is left out instead of failing the whole
                // id.
                str2 = str2 + w.userId + "-";
            } catch (Exception e) {
            }
            // The id is "<str>-<userId>-<date>". Spaces, colons and dots in the date become
            // hyphens, so the id uses a single separator.
            str = str2 + currentDateString(w, 0, true, false).replace(" ", "-").replace(":", "-").replace(".", "-");
            try {
                // If the id equals the last one issued (kept in w.statusOne), "a" is appended so
                // that two calls within the same timestamp still differ.
                if (w.statusOne.equals(str)) {
                    str = str + "a";
                }
            } catch (Exception e2) {
            }
            try {
                // Stored so that the next call can detect a repeat.
                w.statusOne = str;
                return str;
            } catch (Exception e3) {
                return str;
            }
        } catch (Exception e4) {
            logMessage(3, "EXCEPTION.GetNewSaveID: " + e4.toString(), context);
            e4.printStackTrace();
            return null;
        }
    }

    // Uses the downloaded language table when one is loaded, otherwise the built-in French labels.
    public static String localizeLabel(Context context, QueryRecord w, String str, int i, String str2, boolean z) {
        try {
            // The built-in table is used whenever there is no language key or no downloaded
            // settings.
            if (w.languageKey.length() <= 0 || w.languageSettings == null || "NEForm".startsWith("PIER")) {
                String langKey = getSavedLangKey(context);
                // A missing, empty or "english" key, or any language other than French, returns
                // the label unchanged.
                if (langKey != null && langKey.length() != 0 && !langKey.equals("english")) {
                    if (langKey.equals("french")) {
                        String str3;
                        // "NESS" is first mapped to the study name so that it gets the study
                        // name's French form.
                        if (str.equals("NESS")) {
                            str3 = "PIER Cold Study";
                        } else {
                            str3 = str;
                        }
                        // Exact labels are checked first. The contains checks below replace the
                        // whole label, except the last two, which replace only the matching phrase
                        // and keep the rest.
                        if (str3.equals("Login")) {
                            str = "Connexion";
                        } else if (str3.equals("Sync")) {
                            str = "Synchroniser";
                        } else if (str3.equals("Close")) {
                            str = "Fermer";
                        } else if (str3.equals("E-mail")) {
                            str = "Courriel";
                        } else if (str3.equals("Password")) {
                            str = "Mot de passe";
                        } else if (str3.equals("OK")) {
                            str = "OK";
                        } else if (str3.equals("Cancel")) {
                            str = "Annuler";
                        } else if (str3.equals("Refresh")) {
                            str = "Actualiser";
                        } else if (str3.equals("Retry")) {
                            str = "R\u00e9essayer";
                        } else if (str3.equals("Please wait until complete")) {
                            str = "Veuillez patienter";
                        } else if (str3.equals("Loading")) {
                            str = "Chargement";
                        } else if (str3.equals("Thank you.")) {
                            str = "Merci.";
                        } else if (str3.equals("Exit")) {
                            str = "Quitter";
                        } else if (str3.equals("Logout")) {
                            str = "D\u00e9connexion";
                        } else if (str3.equals("PIER Cold Study")) {
                            str = "\u00c9tude\u00a0PIER";
                        } else if (str3.contains("Confirm 8 Hours Dose")) {
                            str = "Confirmer la dose devant \u00eatre prise toutes les 8 heures";
                        } else if (str3.contains("Confirm 12 Hours Dose")) {
                            str = "Confirmer la dose devant \u00eatre prise toutes les 12 heures";
                        } else if (str3.contains("Report Cold Symptoms")) {
                            str = "Signaler des sympt\u00f4mes du rhume";
                        } else if (str3.contains("Schedule Appointment")) {
                            str = "Prendre un rendez-vous";
                        } else if (str3.contains("Confirm Study Completion")) {
                            str = "Confirmer que vous avez termin\u00e9 l\u2019\u00e9tude";
                        } else if (str3.contains("Study Complete")) {
                            str = "Termin\u00e9 l\u2019\u00e9tude";
                        } else if (str3.contains("Information")) {
                            str = "Renseignements";
                        } else if (str3.contains("Ineligible")) {
                            str = "Inadmissible";
                        } else if (str3.contains("Eligibility")) {
                            str = str3.replace("Eligibility", "Admissibilit\u00e9");
                        } else if (str3.contains("Confirm Assessment")) {
                            str = str3.replace("Confirm Assessment", "Confirmer l\u2019\u00e9valuation");
                        }
                    }
                }
            } else {
                // Tags and &nbsp; are stripped so the lookup compares plain text. "<br>" becomes a
                // space, and double spaces are collapsed once before trimming.
                String str6 = str.replace("&nbsp;", "").replace("<big>", "").replace("</big>", "").replace("<b>", "").replace("</b>", "").replace("<i>", "").replace("</i>", "").replace("<br>", " ").replace("  ", " ").trim();
                String str4 = str2.replace("&nbsp;", "").replace("<big>", "").replace("</big>", "").replace("<b>", "").replace("</b>", "").replace("<i>", "").replace("</i>", "").replace("<br>", " ").replace("  ", " ").trim();
                if (str4.length() == 0) {
                    // An empty alternate label is swapped for text that no table entry is expected
                    // to hold, so it cannot match an entry whose primaryText is empty.
                    str4 = "you're never going to match me!!!";
                }
                ListItem listItem = (ListItem) w.languageSettings.entries.get(w.languageKey);
                Iterator it;
                boolean z3;
                // If there is no table entry for the current language key, the label is returned
                // untranslated rather than null.
                try {
                    it = listItem.language.values.entrySet().iterator();
                    z3 = false;
                } catch (Exception e) {
                    return str;
                }
                // The first entry in the table's iteration order that meets any rule wins. In
                // modes 1 and 2, a partial hit on an early entry can beat an exact hit on a later
                // one.
                while (it.hasNext() && !z3) {
                    StringHolder label = (StringHolder) ((Map.Entry) it.next()).getValue();
                    if (label.primaryText.equals(str6) || label.primaryText.equals(str4)) {
                        // For these five fixed words, the translation is also kept on the settings
                        // object.
                        if (str6.equals("Close")) {
                            w.closeLabel = label.tertiaryText;
                        } else if (str6.equals("Menu")) {
                            w.menuLabel = label.tertiaryText;
                        } else if (str6.equals("Logout")) {
                            w.logoutLabel = label.tertiaryText;
                        } else if (str6.equals("Exit")) {
                            w.exitLabel = label.tertiaryText;
                        } else if (str6.equals("Sync")) {
                            w.syncLabel = label.tertiaryText;
                        }
                        str6 = str6.replace(str6, label.tertiaryText);
                        z3 = true;
                    } else if (i == 1) {
                        // Mode 1 handles numbered months. For "Month 3" and an entry "Month [n]",
                        // the word "Month" is replaced by the translation with "[n]" removed, and
                        // the number is kept.
                        if (str6.startsWith("Month ") && isNumeric(str6.replace("Month ", "")) && label.primaryText.equals("Month [n]")) {
                            str6 = str6.replace("Month", label.tertiaryText.replace("[n]", ""));
                            z3 = true;
                        }
                    } else if (i == 2 && (label.primaryText.startsWith(str6) || label.primaryText.startsWith(str4))) {
                        str6 = str6.replace(str6, label.tertiaryText);
                        z3 = true;
                    }
                }
                // An empty translation falls back to the caller's label with its markup intact.
                if (str6.length() == 0) {
                    str6 = str;
                }
                // Only markup left after stripping gets rendered, and only when z asks for plain
                // text.
                if (z && str6.contains("<")) {
                    str = Html.fromHtml(str6).toString();
                } else {
                    str = str6;
                }
            }
            return str;
        } catch (Exception e2) {
            str = null;
            logMessage(3, "EXCEPTION.LangFlip: " + e2.toString(), context);
            e2.printStackTrace();
            return str;
        }
    }

    public static String getBestSurveyName(Context context, QueryRecord w, String str, String str2) {
        logMessage(3, "XGetBestSName, svsid: " + str + ", vsid: " + str2, context);
        try {
            String str3 = "null";
            // A non-empty svsid takes precedence over vsid.
            if (str.length() != 0) {
                str2 = str;
            }
            if (str2.length() == 0) {
                logMessage(3, "exception seeking bestsurveyname", context);
            }
            Iterator it = w.connectionInfo.visits.entrySet().iterator();
            boolean z = false;
            while (it.hasNext() && !z) {
                DataHolder visit = (DataHolder) ((Map.Entry) it.next()).getValue();
                // Only surveys of the visit whose subjectvisitid equals w.subjectVisitId are searched.
                // A survey matches on either its visitsurveyid or its subjectvisitsurveyid.
                if (w.subjectVisitId.equals((String) visit.visitAttributes.get("subjectvisitid"))) {
                    Iterator it2 = visit.answersByField.entrySet().iterator();
                    int i = 0;
                    while (it2.hasNext() && !z) {
                        i++;
                        SurveyXmlParser survey = (SurveyXmlParser) ((Map.Entry) it2.next()).getValue();
                        String str7 = (String) survey.visitAttributes.get("visitsurveyid");
                        String str8 = (String) survey.visitAttributes.get("subjectvisitsurveyid");
                        if (!str7.equals(str2) && !str8.equals(str2)) {
                            continue;
                        }
                        str3 = (String) survey.visitAttributes.get("aliasname");
                        String str9 = (String) survey.visitAttributes.get("altsurveyname");
                        String version = w.surveyId;
                        // A present aliasname wins even over altsurveyname. An empty alias falls
                        // back to w.surveyId.
                        if (str3 != null) {
                            if (str3.length() <= 0) {
                                str3 = version;
                            }
                            return str3;
                        }
                        // Without an alias, a non-empty altsurveyname is used, otherwise
                        // w.surveyId.
                        if (str9 != null && str9.length() > 0) {
                            return str9;
                        }
                        z = true;
                        str3 = version;
                    }
                }
            }
            // When nothing matches, the result is the four-letter string "null", not a null
            // reference. Only an exception returns null.
            return str3;
        } catch (Exception e) {
            logMessage(3, "EXCEPTION105: " + e.toString(), context);
            e.printStackTrace();
            return null;
        }
    }

    static String getStudyProperty(Context context, QueryRecord w, String name, String whoami, boolean silent) {
        logMessage(3, "STARTING: XGetStudyPoundProperty, whoami: " + whoami, context);
        String result;
        try {
            String str2 = (String) w.syncTask.studyAttributes.get(name);
            // A missing or empty label defaults to "Visit", and the result is trimmed. An
            // exception returns the string "null"; silent only suppresses the log.
            if (str2 == null || str2.length() <= 0) {
                str2 = "Visit";
            }
            result = str2.trim();
        } catch (Exception e) {
            if (!silent) {
                logMessage(3, "EXCEPTION80: " + e.toString(), context);
                e.printStackTrace();
            }
            result = "null";
        }
        return result;
    }

    public static String getSubjectAnswer(Context context, QueryRecord w, String questionId, boolean allowBenign) {
        String str2 = "";
        try {
            Iterator it = w.connectionInfo.visits.entrySet().iterator();
            while (it.hasNext()) {
                DataHolder visit = (DataHolder) ((Map.Entry) it.next()).getValue();
                if (((String) visit.visitAttributes.get("subjectvisitid")).equals(w.subjectVisitId)) {
                    Iterator it2 = visit.answersByField.entrySet().iterator();
                    while (it2.hasNext()) {
                        SurveyXmlParser survey = (SurveyXmlParser) ((Map.Entry) it2.next()).getValue();
                        String str3 = (String) survey.visitAttributes.get("subjectvisitsurveyid");
                        // The answer comes from the current visit's survey whose
                        // subjectvisitsurveyid equals w.subjectVisitSurveyId and that holds questionId. A
                        // missing answervalue reads as "".
                        if (str3.equals(w.subjectVisitSurveyId) && survey.answersByField.containsKey(questionId)) {
                            str2 = (String) ((ResultMapHolder) survey.answersByField.get(questionId)).entries.get("answervalue");
                            if (str2 == null) {
                                str2 = "";
                            }
                            return str2;
                        }
                    }
                }
            }
            // If no survey holds the answer, allowBenign substitutes the demo value. Otherwise,
            // and on any exception, the result is "".
            if (allowBenign) {
                return getDemoValueForVisit(context, w, questionId);
            }
            return "";
        } catch (Exception e) {
            logMessage(3, "EXCEPTION106: " + e.toString(), context);
            e.printStackTrace();
            str2 = "";
        }
        return str2;
    }

    public static String getPageNumberToRevertTo(Context context, QueryRecord w, String pageId, boolean findBackwardShortcut, String whoami) {
        logMessage(3, "STARTING: XGetPageNumberToRevertTo, whoami: " + whoami, context);
        try {
            String str5 = "";
            String str6 = str5;
            // Queue entries are "pageId,value". On each match, the previous last value shifts into
            // str5, so the loop keeps the last two matching values in queue order.
            Iterator it = w.queue.iterator();
            while (it.hasNext()) {
                String str7 = it.next().toString();
                // An entry without a comma throws, and the method returns null.
                String str8 = str7.split(",")[0];
                String str9 = str7.split(",")[1];
                if (str8.equals(pageId)) {
                    str5 = str6;
                    str6 = str9;
                }
            }
            // For ["p1,3","p2,5","p1,7"] and pageId "p1", this returns "3" when going backward and
            // "7" otherwise. With one match the backward result is "", and with none both are "".
            if (findBackwardShortcut) {
                return str5;
            }
            return str6;
        } catch (Exception e) {
            // Runs once: logs the error and returns null.
            while (true) {
                logMessage(3, "EXCEPTION: " + e.toString(), context);
                e.printStackTrace();
                try {
                    return null;
                } catch (Exception e2) {
                    e = e2;
                }
            }
        }
    }

    // The study flag "hotkeyacceptlist": "1" lets the next-form hot keys also stop on complete
    // (and N/A) forms. A missing value counts as off.
    private static String getHotKeyAcceptList(Context context, QueryRecord qrec) {
        String v = "";
        try {
            v = (String) qrec.syncTask.studyAttributes.get("hotkeyacceptlist");
            if (v == null) {
                v = "";
            }
        } catch (Exception e) {
            logMessage(3, "EXCEPTION: " + e.toString(), context);
            e.printStackTrace();
        }
        return v;
    }

    // The background part of opening a visit, after prepareGlobalsForFormLoad: the visit becomes
    // "In progress" if new, and the surveys of other study visits are released.
    public static void finishVisitLoad(Context context, QueryRecord qrec) {
        changeActiveVisitToPendingIfNew(context, qrec, "finishVisitLoad");
        clearNonActiveSurveyStructs(context, qrec);
    }

    // Percent of the required forms of the current visit that are complete; 100 when the visit
    // has no required form.
    public static int getVisitCompletionPercent(Context context, QueryRecord qrec) {
        int required = 0;
        int complete = 0;
        try {
            for (Map.Entry entry : (Set<Map.Entry>) qrec.connectionInfo.visits.entrySet()) {
                DataHolder visit = (DataHolder) entry.getValue();
                if (qrec.subjectVisitId.equals(visit.visitAttributes.get("subjectvisitid"))) {
                    for (Map.Entry<String, SurveyXmlParser> entry2 : visit.answersByField.entrySet()) {
                        String svsId = entry2.getValue().visitAttributes.get("subjectvisitsurveyid");
                        if (getSvsProperty(context, qrec, svsId, "required").equals("1")) {
                            required++;
                            if ("1".equals(entry2.getValue().visitAttributes.get("status"))) {
                                complete++;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            logMessage(3, "EXCEPTION: " + e.toString(), context);
            e.printStackTrace();
        }
        if (required == 0) {
            return 100;
        }
        return complete * 100 / required;
    }

    // A subject added through the add-new flow whose add-new visit (the one open now) was left
    // before it was completed.
    public static boolean hasAbortedNewSubject(Context context, QueryRecord qrec) {
        try {
            String addNewVisitId = getAddNewVisitId(context, qrec);
            if (addNewVisitId != null && addNewVisitId.length() > 0 && addNewVisitId.equals(qrec.subjectVisitId)) {
                String status = getVisitValue(context, qrec, addNewVisitId, "status");
                return status != null && !status.equals("1");
            }
        } catch (Exception e) {
            logMessage(3, "EXCEPTION: " + e.toString(), context);
            e.printStackTrace();
        }
        return false;
    }

    // The add-new flow opens the new subject's first visit, so the study must define a visit.
    public static boolean isNewSubjectForkSupported(Context context, QueryRecord qrec) {
        try {
            return qrec.syncTask.studyVisits.size() > 0;
        } catch (Exception e) {
            logMessage(3, "EXCEPTION: " + e.toString(), context);
            e.printStackTrace();
        }
        return false;
    }

    // The first form of the current visit still open for entry (no status, or 0, 2 or 5); ""
    // when every form is done.
    public static String getSignatureValue(Context context, QueryRecord qrec) {
        try {
            for (Map.Entry entry : (Set<Map.Entry>) qrec.connectionInfo.visits.entrySet()) {
                DataHolder visit = (DataHolder) entry.getValue();
                if (qrec.subjectVisitId.equals(visit.visitAttributes.get("subjectvisitid"))) {
                    for (Map.Entry<String, SurveyXmlParser> entry2 : visit.answersByField.entrySet()) {
                        String status = entry2.getValue().visitAttributes.get("status");
                        if (status == null || status.equals("") || status.equals("0") || status.equals("2") || status.equals("5")) {
                            return entry2.getValue().visitAttributes.get("subjectvisitsurveyid");
                        }
                    }
                }
            }
        } catch (Exception e) {
            logMessage(3, "EXCEPTION: " + e.toString(), context);
            e.printStackTrace();
        }
        return "";
    }

    // True while the study definition still holds the active study visit (notes) and its visit
    // survey (status); a subject scheduled under an older definition is out of date.
    public static boolean isScheduleCurrent(Context context, QueryRecord qrec) {
        try {
            for (Map.Entry entry : qrec.syncTask.studyVisits.entrySet()) {
                ListSettings currentOption = (ListSettings) entry.getValue();
                if (currentOption.settings.get("studyvisitid").equals(qrec.studyVisitId)) {
                    for (Map.Entry surveyEntry : currentOption.options.entrySet()) {
                        VisitSurvey currentSurvey = (VisitSurvey) surveyEntry.getValue();
                        if (currentSurvey.attributes.get("visitsurveyid").equals(qrec.visitSurveyId)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            logMessage(3, "EXCEPTION: " + e.toString(), context);
            e.printStackTrace();
        }
        return false;
    }

    // Debug dumps of the runTest JSON beans, as JSON text.
    public static String describeStudyJson(StudyJson study) {
        return new Gson().toJson(study);
    }

    public static String describeVisitGroupJson(VisitGroupJson visitGroup) {
        return new Gson().toJson(visitGroup);
    }
}
