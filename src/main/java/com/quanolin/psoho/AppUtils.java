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
    public static final int colorOrange = Color.rgb(255, 90, 0);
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
            final Iterator<Map.Entry<String, DataHolder>> iteratorsv = qrec.connectionInfo.entries.entrySet().iterator();
            while (iteratorsv.hasNext()) {
                Map.Entry<String, DataHolder> entrysv = iteratorsv.next();
                final String sv_id = entrysv.getValue().visitAttributes.get("subjectvisitid");
                if (sv_id.equals(qrec.subjectVisitId)) {
                    for (Map.Entry<String, QueryParams> entry : entrysv.getValue().answersByField.entrySet()) {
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
            dirname += "/STUDY_" + qrec.studyCode;
            dirname += "/SITE_" + qrec.siteCode;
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
            final Iterator<Map.Entry<String, DataHolder>> iteratorsv = qrec.connectionInfo.entries.entrySet().iterator();
            while (iteratorsv.hasNext()) {
                Map.Entry<String, DataHolder> entry = iteratorsv.next();
                logMessage(1, "csv: " + toKeyValueString(entry.getValue()), context);
                String subjectvisitid = entry.getValue().visitAttributes.get("subjectvisitid");
                if (qrec.subjectVisitId.equals(subjectvisitid)) {
                    logMessage(2, "SV HIT", context);
                    // loop through the forms of this visit, returning the first one in an accepted state
                    final Iterator<Map.Entry<String, QueryParams>> iteratuh = entry.getValue().answersByField.entrySet().iterator();
                    while (iteratuh.hasNext()) {
                        final Map.Entry<String, QueryParams> entry2 = iteratuh.next();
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
            final Iterator<Map.Entry<String, DataHolder>> iteratorsv = qrec.connectionInfo.entries.entrySet().iterator();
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

    private static String getHotKeyReplacement(Context context, QueryRecord qrec, String dat) {
        try {
            String response = "";
            if (dat.endsWith(".user.initials")) {
                response = qrec.initials;
            } else if (dat.endsWith(".page.currentindex")) {
                response = qrec.currentPageIndex;
            } else if (dat.endsWith(".page.count")) {
                response = String.valueOf(qrec.pageCount);
            } else if (dat.endsWith(".user.username")) {
                response = qrec.userName;
            } else if (dat.endsWith(".user.userid")) {
                response = qrec.userId;
            } else if (dat.endsWith(".user.fullname")) {
                response = qrec.fullName;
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
                    response = getDeviceLanguage(context);
                } catch (Exception e) {
                    return dat;
                }
            } else if (dat.endsWith(".app.language")) {
                try {
                    response = qrec.appLanguage;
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
                response = qrec.formId;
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
            final Iterator<Map.Entry<String, DataHolder>> iteratorsv = qrec.connectionInfo.entries.entrySet().iterator();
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
            final String value = getStudyVisitField(context, qrec, qrec.currentStudyVisitId, "visitgroup");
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
            final Iterator<Map.Entry<String, DataHolder>> iteratorsv = qrec.connectionInfo.entries.entrySet().iterator();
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
            final Iterator<Map.Entry<String, DataHolder>> iteratorsv = qrec.connectionInfo.entries.entrySet().iterator();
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
        logMessage(3, "STARTING: XUpdateRole, user: " + qrec.userId + ", site: " + qrec.siteCode, context);
        try {
            String query = "select role from tbluseraccess where userid='" + qrec.userId + "' and siteid='" + qrec.siteCode + "';";
            qrec.roleCode = queryFirstString(query, context);
            logMessage(3, "xrole: " + qrec.roleCode, context);
        } catch (Exception e) {
            logMessage(3, "EXCEPTION.XUpdateRole: " + e.toString(), context);
            e.printStackTrace();
        }
    }

    public static String getCurrentFriendlyLanguageName(Context context, QueryRecord qrec) {
        logMessage(3, "STARTING: XGetCurrentFriendlyLanguageName", context);
        try {
            final Iterator<Map.Entry<String, ListItem>> iteratorsv = qrec.languageSettings.entries.entrySet().iterator();
            while (iteratorsv.hasNext()) {
                Map.Entry<String, ListItem> entry = iteratorsv.next();
                ListItem value = entry.getValue();
                if (value.language.code.equals(qrec.appLanguage)) {
                    return value.language.name;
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
                return value.language.code;
            } else {
                return "";
            }
        } catch (Exception e) {
            logMessage(3, "EXCEPTION.XGetLangCodeJustGrabFirstOneForNow: " + e.toString(), context);
            e.printStackTrace();
        }
        return "";
    }
}
