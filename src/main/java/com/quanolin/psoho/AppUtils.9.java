package com.quanolin.psoho;
import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.SystemClock;
import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

public class AppUtils {

    public static float scale = 1;
    public static float lineWidth = 2.25f;
    public static int backgroundColor = Color.rgb(240,240,255);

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
    public static void applyVisitStartDate(Context context, SyncSettings syncSettings, String dateVal) {
        try {
            boolean bFound = false;
            for (Iterator xiterator = syncSettings.subjectTree.visits.entrySet().iterator(); xiterator.hasNext() && !bFound;) {
                Map.Entry Pair = (Map.Entry)xiterator.next();
                Pair.getKey().toString();
                DataHolder currentCSEPhase = (DataHolder) Pair.getValue();

                String a_subjectvisitid = currentCSEPhase.visitFields.get("subjectvisitid").toString();
                if (a_subjectvisitid.equals(syncSettings.currentSubjectVisitId)) {
                    if (currentCSEPhase.visitFields.get("actualstartdate").toString().length() == 0) {
                        currentCSEPhase.visitFields.put("actualstartdate", dateVal);
                        String ts4 = "Setting visit start date/time to " + dateVal;
                        String ts5 = "";
                        EventLogWriter.writeEventFile(context, 1111, syncSettings, new StringBuilder("subjectvisitid: ").append(a_subjectvisitid).toString(), ts4, "", ts5, "XChangeVisitActualStartDate");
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
    private static void sendErrorAlert(String a_message, Context context) {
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
    public static boolean saveSubjectAndDetails(Context context, SyncSettings syncSettings) {
        try {
            long start = SystemClock.uptimeMillis();
            String lastupdate = AppUtils.currentDateString(syncSettings, 0, true, true);

            Iterator iterator = syncSettings.subjectTree.details.entrySet().iterator();
            Vector rawSql = new Vector();
            int i = 0;
            while (iterator.hasNext()) {
                i++;
                Map.Entry pair = (Map.Entry) iterator.next();
                pair.getKey().toString();
                ResultMapHolder demo = (ResultMapHolder) pair.getValue();

                String subjectid = syncSettings.subjectId;
                String demofield = (String) demo.values.get("demofield");
                String demovalue = (String) demo.values.get("demovalue");
                String subjectvisitid = (String) demo.values.get("subjectvisitid");
                // visit-bound details are keyed by visit, the others by subject
                String subjectdetailid = subjectid + "_" + demofield;
                if (subjectvisitid != null && subjectvisitid.length() > 0) {
                    subjectdetailid = subjectvisitid + "_" + demofield;
                }
                String lastdevice = syncSettings.deviceId;
                String lastupdn = (String) demo.values.get("lastupdate");
                String c1 = "delete from tblsubjectdetail where subjectid=" + sqlText(subjectid) + " and demofield='" + demofield.replace("'", "''") + "';";
                rawSql.add(c1);
                String c2 = "insert into tblsubjectdetail (localnew,subjectdetailid,subjectid,demofield,demovalue,subjectvisitid,lastdevice,active,lastupdate) values (";
                c2 += "'1', ";
                c2 += sqlText(subjectdetailid) + ", ";
                c2 += sqlText(subjectid) + ", ";
                c2 += "'" + demofield.replace("'", "''") + "', ";
                c2 += "'" + demovalue.replace("'", "''") + "', ";
                c2 += sqlText(subjectvisitid) + ", ";
                c2 += sqlText(lastdevice) + ", ";
                c2 += "'" + "1" + "', ";
                c2 += sqlText(lastupdn) + ");";
                rawSql.add(c2);
            }
            logMessage(3, "XSaveStepSubjectAndDetail.i: " + i, context);
            if (rawSql.size() > 0) {
                String c3 = "update tblsubject set localnew='1',lastupdate=" + sqlText(lastupdate) + " where subjectid=" + sqlText(syncSettings.subjectId) + ";";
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
    private static String sqlText(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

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
    public static String getVisitValue(Context context, SyncSettings syncSettings, String aField, String bField) {
        try {
            Iterator xiterator = syncSettings.subjectTree.visits.entrySet().iterator();
            while (xiterator.hasNext()) {
                Map.Entry pair = (Map.Entry) xiterator.next();
                DataHolder currentCSEPhase = (DataHolder) pair.getValue();
                String a_subjectvisitid = currentCSEPhase.visitFields.get("subjectvisitid").toString();
                if (a_subjectvisitid.equals(aField)) {
                    String a_subtle = (String) currentCSEPhase.visitFields.get(bField);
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
    public static void applyVisitEndDate(Context context, SyncSettings syncSettings, String dateVal) {
        try {
            boolean bFound = false;
            for (Iterator xiterator = syncSettings.subjectTree.visits.entrySet().iterator(); xiterator.hasNext() && !bFound;) {
                Map.Entry Pair = (Map.Entry)xiterator.next();
                Pair.getKey().toString();
                DataHolder currentCSEPhase = (DataHolder) Pair.getValue();

                String a_subjectvisitid = currentCSEPhase.visitFields.get("subjectvisitid").toString();
                if (a_subjectvisitid.equals(syncSettings.currentSubjectVisitId)) {
                    currentCSEPhase.visitFields.put("actualenddate", dateVal);
                    String ts4 = "Setting visit end date/time to " + dateVal;
                    String ts5 = "";
                    EventLogWriter.writeEventFile(context, 1112, syncSettings, new StringBuilder("subjectvisitid: ").append(a_subjectvisitid).toString(), ts4, "", ts5, "XChangeVisitActualEndDate");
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
    public static boolean saveVisitAndSurvey(Context context, SyncSettings syncSettings) {
        try {
            long start = SystemClock.uptimeMillis();
            String st_path = getStoragePath(context);
            st_path += "/main";

            createDirIfNotExists(context, st_path);

            String st_path2 = st_path + "/" + "STUDY_" + syncSettings.studyId;
            String st_path3 = st_path2 + "/" + "SITE_" + syncSettings.siteId;
            String st_path4 = st_path3 + "/" + "SUBJECT_" + syncSettings.subjectId;

            Iterator iterator = syncSettings.subjectTree.visits.entrySet().iterator();
            boolean meSurvey = true;
            while (iterator.hasNext() && meSurvey) {
                Map.Entry pairs = (Map.Entry)iterator.next();
                DataHolder currentCSEPhase = (DataHolder) pairs.getValue();
                String subjectvisitid = currentCSEPhase.visitFields.get("subjectvisitid").toString();

                // only the current visit is saved
                if (!subjectvisitid.equals(syncSettings.currentSubjectVisitId)) {
                    continue;
                }

                String st_path5 = st_path4 + "/" + "SV_" + subjectvisitid;
                String subjectid = syncSettings.subjectId;
                String subjectvisitid2 = syncSettings.studyVisitId;
                String aliasname = (String)currentCSEPhase.visitFields.get("aliasname");
                logMessage(3, "save alias: " + aliasname, context);
                String itr = (String)currentCSEPhase.visitFields.get("itr");
                String scheduledstartdate = (String)currentCSEPhase.visitFields.get("scheduledstartdate");
                String scheduledenddate = (String)currentCSEPhase.visitFields.get("scheduledenddate");
                String actualstartdate = (String)currentCSEPhase.visitFields.get("actualstartdate");
                String actualenddate = (String)currentCSEPhase.visitFields.get("actualenddate");
                String xstatus = (String)currentCSEPhase.visitFields.get("status");
                logMessage(3, "zzz.saving subjectvisitid: " + subjectvisitid
                        + ", status: " + xstatus + ", alias: " + aliasname, context);
                String active = (String)currentCSEPhase.visitFields.get("active");
                String lastdevice = syncSettings.deviceId;
                String d1 = "";
                d1 = "delete from tblsubjectvisit where subjectvisitid=" + sqlText(subjectvisitid) + ";";
                String d2 = "";
                d2 = "insert into tblsubjectvisit (localnew,subjectvisitid,subjectid,studyvisitid,aliasname,itr,scheduledstartdate,scheduledenddate,userscheduledate,actualstartdate,actualenddate,status,active,lastdevice,lastupdate) values (";
                d2 = d2 + "'" + "1" + "', ";
                d2 = d2 + sqlText(subjectvisitid) + ", ";
                d2 = d2 + sqlText(subjectid) + ", ";
                d2 = d2 + sqlText(subjectvisitid2) + ", ";
                d2 = d2 + "'" + aliasname.replace("'", "''") + "', ";
                d2 = d2 + sqlText(itr) + ", ";
                d2 = d2 + sqlText(scheduledstartdate) + ", ";
                d2 = d2 + sqlText(scheduledenddate) + ", ";
                d2 = d2 + "'" + "" + "', ";
                d2 = d2 + sqlText(actualstartdate) + ", ";
                d2 = d2 + sqlText(actualenddate) + ", ";
                d2 = d2 + sqlText(xstatus) + ", ";
                d2 = d2 + sqlText(active) + ", ";
                d2 = d2 + sqlText(lastdevice) + ", ";
                d2 = d2 + sqlText(AppUtils.currentDateString(syncSettings, 0, true, true)) + ");";

                Vector rawSql = new Vector();
                rawSql.add(d1);
                rawSql.add(d2);
                // runs the sql
                DatabaseHelper dhelp = new DatabaseHelper(context);
                dhelp.open(context);
                dhelp.executeBatch(rawSql);
                // close things
                dhelp.close();

                if (subjectvisitid.equals(syncSettings.currentSubjectVisitId)) {
                    Iterator iterator2 = currentCSEPhase.visitSurveys.entrySet().iterator();
                    while (iterator2.hasNext()) {
                        Map.Entry pairs2 = (Map.Entry)iterator2.next();
                        String a = pairs2.getKey().toString();
                        QueryParams subjectExecParameters = (QueryParams) pairs2.getValue();
                        String a_subjectvisitsurveyid = (String)subjectExecParameters.surveyFields.get("subjectvisitsurveyid");
                        String a_subjectvisitid = syncSettings.currentSubjectVisitId;
                        String a_visitsurveyid = (String)subjectExecParameters.surveyFields.get("visitsurveyid");
                        String a_surveyid = (String)subjectExecParameters.surveyFields.get("surveyid");
                        String a_aliasname = (String)subjectExecParameters.surveyFields.get("aliasname");
                        String a_status = (String)subjectExecParameters.surveyFields.get("status");
                        String a_startdatetime = (String)subjectExecParameters.surveyFields.get("startdate");
                        String a_enddatetime = (String)subjectExecParameters.surveyFields.get("enddate");
                        String a_required = (String)subjectExecParameters.surveyFields.get("required");
                        String a_recordaudio = (String)subjectExecParameters.surveyFields.get("recordaudio");
                        String a_altsurveyname = "";
                        String a_lastdevice = syncSettings.deviceId;
                        String a_lastupdate = AppUtils.currentDateString(syncSettings, 0, true, true);
                        String a_lastpageloaded = (String)subjectExecParameters.surveyFields.get("lastpageloaded");
                        if (a_lastpageloaded == null) {
                            a_lastpageloaded = "";
                        }

                        QueryParams cgans = subjectExecParameters;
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

                        Iterator iterator3 = cgans.surveyAnswers.entrySet().iterator();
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

                            String s_fieldname = ((String)cgans2.values.get("fieldname")).toString();
                            String s_subjectvisitsurveyid3 = a_subjectvisitsurveyid + "_" + s_fieldname;
                            String p_fieldname = s_fieldname;
                            String s_answervalue = "";
                            try {
                                s_answervalue = ((String) cgans2.values.get("answervalue")).toString();
                            } catch(Exception exx) {
                                logMessage(3, "plannedEXCEPTION.null_to_blank_converstion_for: " + p_fieldname, context);
                                s_answervalue = "";
                            }

                            String s_userid = "-1";
                            try {
                                s_userid = ((String) cgans2.values.get("userid")).toString();
                            } catch(Exception exx) {
                                s_userid = "-1";
                            }
                            if (s_userid == null) {
                                s_userid = "-1";
                            }

                            String s_lastupdate = ((String) cgans2.values.get("lastupdate")).toString();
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
            DatabaseHelper dhelp = new DatabaseHelper(context);
            dhelp.open(context);
            String st = dhelp.executeScript(rawSQL);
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
    public static String getCurrentSurveyStatus(Context context, SyncSettings syncSettings, String currentQS) {
        String ret = null;
        try {
            // without an identifier the current survey is used
            if (currentQS.length() == 0 && syncSettings != null) {
                currentQS = syncSettings.currentSubjectVisitSurveyId;
            }
            if (syncSettings == null) {
                logMessage(3, "xgetcurrentsurveystat: null patient, returning no status", context);
                return "";
            }
            if (syncSettings.subjectTree == null) {
                logMessage(3, "xgetcurrentsurveystat: null patient, returning no status", context);
                return "";
            }
            if (syncSettings.subjectTree.visits == null) {
                logMessage(3, "xgetcurrentsurveystat: null patient, returning no status", context);
                return "";
            }

            boolean mActivity = false;
            String a_status = "";

            Iterator iterator = syncSettings.subjectTree.visits.entrySet().iterator();
            while (iterator.hasNext() && !mActivity) {
                Map.Entry pairs = (Map.Entry)iterator.next();
                DataHolder currentCSEPhase = (DataHolder) pairs.getValue();
                String subjectvisitid = (String) currentCSEPhase.visitFields.get("subjectvisitid");

                if (syncSettings.currentSubjectVisitId.equals(subjectvisitid)) {

                    Iterator iterator2 = currentCSEPhase.visitSurveys.entrySet().iterator();
                    while (iterator2.hasNext() && mActivity == false) {
                        Map.Entry pairs2 = (Map.Entry)iterator2.next();
                        QueryParams a_cmd4 = (QueryParams) pairs2.getValue();
                        String a_subjectvisitsurveyid = (String) a_cmd4.surveyFields.get("subjectvisitsurveyid");
                        String a_visitsurveyid = (String) a_cmd4.surveyFields.get("visitsurveyid");
                        String a_surveyid = (String) a_cmd4.surveyFields.get("surveyid");
                        // the identifier may be a subject visit survey, visit survey or survey id
                        if (currentQS.equals(a_subjectvisitsurveyid) || currentQS.equals(a_visitsurveyid) || currentQS.equals(a_surveyid)) {
                            a_status = (String) a_cmd4.surveyFields.get("status");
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
    public static boolean saveStepAnswers(Context context, SyncSettings syncSettings) {
        logMessage(3, "STARTING: XSaveStepAnswers", context);
        return true;
    }

    /**
     * Adds a new survey record after the current survey in the visit cascade.
     */
    public static boolean addSurveyAfterCurrent(Context context, SyncSettings syncSettings, 
            String a_subjectvisitid, String a_visitsurveyid) {
        logMessage(3, "STARTING: XTriggerExec_AddNewSVSAfterCurrentOne", context);
        try {
            // get object for the current visit, fail if not found
            DataHolder targVisaCSE = null;
            boolean success = false;
            Iterator iterator = syncSettings.subjectTree.visits.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry pair = (Map.Entry) iterator.next();
                targVisaCSE = (DataHolder) pair.getValue();
                pair.getKey().toString();
                String visitId = targVisaCSE.visitFields.get("subjectvisitid").toString();
                if (visitId.equals(syncSettings.currentSubjectVisitId)) {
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
            LinkedHashMap<String, QueryParams> cmd4ids2 = new LinkedHashMap<String, QueryParams>();
            int aanum = 1;
            Iterator iterator2 = targVisaCSE.visitSurveys.entrySet().iterator();
            while (iterator2.hasNext()) {
                Map.Entry pairs2 = (Map.Entry)iterator2.next();
                QueryParams a_cmd4 = (QueryParams) pairs2.getValue();
                String cmd4id = (String) pairs2.getKey();
                String a_subjectvisitsurveyid = (String) a_cmd4.surveyFields.get("subjectvisitsurveyid");
                String im_surveyid = (String) a_cmd4.surveyFields.get("surveyid");

                // keep all that is before and including the current survey
                if (!itr_after) {
                    cmd4ids2.put(cmd4id, a_cmd4);
                    if (a_subjectvisitsurveyid.equals(syncSettings.currentSubjectVisitSurveyId)) {
                        // add a new record here
                        String xn = AppUtils.padToThreeDigits(String.valueOf(Integer.parseInt(cmd4id) + aanum));
                        aanum += 1;
                        QueryParams oa_cmd4 = new QueryParams(context, "");

                        boolean bob = AppUtils.populateNewVisitSurvey(context, syncSettings, oa_cmd4, a_subjectvisitid, xn, a_visitsurveyid);
                        if (bob == false) {
                            logMessage(3, "EXCEPTION.XTriggerExec_AddNewSVSAfterCurrentOne.branchb", context);
                            return false;
                        }
                        logMessage(3, "new svs: " + AppUtils.ns(oa_cmd4), context);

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

            targVisaCSE.visitSurveys = cmd4ids2;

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
}
