package com.quanolin.psoho;

import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Shared static settings and helpers for loading forms. The statics are plain mutable fields with
 * no synchronization.
 */
public class AppUtils {

    public static float scale = 1f;
    public static float lineWidth = 2.25f;
    public static int backgroundColor = Color.rgb(240, 240, 255);

    public static int errorCount = 0;
    public static boolean stateFlag = false;
    public static boolean debugEnabled = false;
    public static boolean demoModeEnabled = false;
    public static boolean auditEnabled = false;
    public static boolean debugMode = false;
    public static boolean isDebugMode = false;
    public static boolean modeFlag = false;

    public static final int colorOrange = Color.rgb(255, 90, 0);
    public static final int colorLightBlue = Color.rgb(217, 217, 255);
    public static final int colorGrey = Color.rgb(132, 131, 129);
    public static final int colorLightGreen = Color.rgb(195, 253, 184);

    /**
     * Rebuilds connectionInfo for visit sid, picks one of its surveys and makes it current in
     * syncSettings, then switches to it by its subjectvisitsurveyid. Exceptions are logged, not
     * thrown.
     */
    public static void prepareGlobalsForFormLoad(Context context, SyncSettings syncSettings,
                                                 String callerTag, String sid,
                                                 boolean forceStart, String specificSvsId) {
        logMessage(3, "STARTING: XSuperPrepareGlobalsForFormLoad, whoami: " + callerTag +
                ", subjectvisitid: " + sid + ", forceloadfirstform: " + String.valueOf(forceStart), context);
        try {
            // sessionId is set first because the SubjectLoader built next is given it.
            syncSettings.sessionId = sid;
            syncSettings.connectionInfo = new SubjectLoader(context, syncSettings.phone,
                    syncSettings.clinicName, syncSettings.visitId, syncSettings.syncTask,
                    syncSettings.deviceId, syncSettings.sessionId, syncSettings,
                    "XSuperPrepareGlobalsForFormLoad");
            String currentVisitStatus = getSubjectVisitStatus(context, syncSettings);
            logMessage(3, "currentsubjectvisitstatus: " + currentVisitStatus, context);

            boolean visitMatched = false;
            String matchedSubjectVisitId = "";
            Iterator vIt = syncSettings.connectionInfo.visits.entrySet().iterator();
            // Only the first visit whose subjectvisitid equals sid is used. A visit without that
            // attribute throws, and the outer catch ends the whole load with sessionId and
            // connectionInfo already replaced.
            while (vIt.hasNext() && !visitMatched) {
                Map.Entry vPair = (Map.Entry) vIt.next();
                DataHolder vHolder = (DataHolder) vPair.getValue();
                String subjectvisitid = (String) vHolder.visitAttributes.get("subjectvisitid");
                if (subjectvisitid.equals(sid)) {
                    visitMatched = true;
                    matchedSubjectVisitId = subjectvisitid;
                    syncSettings.notes = (String) vHolder.visitAttributes.get("studyvisitid");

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
                                String mainStudyDirExists = mainDirExists + "/STUDY_" + syncSettings.phone;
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
                            syncSettings.version = (String) currentSurveyHolder.visitAttributes.get("surveyid");
                            syncSettings.status = visitsurveyid;
                            syncSettings.lastError = subjectvisitsurveyid;
                            syncSettings.token = "0";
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
                if (syncSettings.lastError.length() == 0 && !callerTag.equals("XSuperPrepareGlobalsForFormLoadRecursiveCatcher")) {
                    logMessage(3, "SUPERGLOBAL RECOVERY ATTEMPT TRIGGERED", context);
                    String currentSID = matchedSubjectVisitId;
                    prepareGlobalsForFormLoad(context, syncSettings, "XSuperPrepareGlobalsForFormLoadRecursiveCatcher", currentSID, true, specificSvsId);
                } else {
                    // After a hit the switch is keyed on lastError, the subjectvisitsurveyid
                    // chosen above.
                    smartSwitchByVisitSurveyId(syncSettings, "", syncSettings.lastError, context, "XSuperPrepareGlobalsForFormLoad");
                    syncSettings.siteId = "HIDELEFT";
                    syncSettings.siteName = "SVSNEW";
                    syncSettings.patientId = "SVSNEW";
                    syncSettings.patientName = "";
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
    public static void loadLanguageList(Context context, SyncSettings syncSettings, LinkedHashMap targetList) {
        logMessage(3, "STARTING: XLoadLangList", context);
        try {
            Iterator langIt = syncSettings.languageSettings.entries.entrySet().iterator();
            int locali = 1;
            while (langIt.hasNext()) {
                Map.Entry lPair = (Map.Entry)langIt.next();
                ListItem languageitem = (ListItem)lPair.getValue();
                String thisLabel = languageitem.entry.label;
                logMessage(3, "cla lang: " + thisLabel, context);
                targetList.put(locali, languageitem.entry.attributes);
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
    public static void loadPickerOptions(Context context, LinkedHashMap options, String pickerName, SyncSettings syncSettings, int optionPackageIndex) {
        try {
            boolean surveyMatchHit = false;
            //step1 iterate on visits
            Iterator sv = syncSettings.syncTask.studyVisits.entrySet().iterator();
            while (sv.hasNext() && !surveyMatchHit) {
                Map.Entry vPair = (Map.Entry) sv.next();
                String studyVisitName = vPair.getKey().toString();
                ListSettings currentListSettings = (ListSettings) vPair.getValue();
                String studyvisitid = (String) currentListSettings.settings.get("studyvisitid");
                if (studyvisitid.equals(syncSettings.notes)) {
                    //step2 iterate on surveys.
                    Iterator sd = currentListSettings.options.entrySet().iterator();
                    while (sd.hasNext() && !surveyMatchHit) {
                        Map.Entry sPair = (Map.Entry) sd.next();
                        String surveyName = sPair.getKey().toString();
                        VisitSurvey surveys = (VisitSurvey) sPair.getValue();
                        String surveyid = (String) surveys.attributes.get("surveyid");
                        String visitsurveyid = (String) surveys.attributes.get("visitsurveyid");
                        if (visitsurveyid.equals(syncSettings.status)) {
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
                                    FieldMapHolder targetOptionsPackagePackage = (FieldMapHolder)thisPickerHolder.indexes.get(Integer.valueOf(optionPackageIndex));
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
    public static void updateDependentVisitScheduling(SyncSettings syncSettings, Context context, String svisitid, String basedate, String startpoint, String endpoint) {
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
    public static void changeZOrder(SyncSettings syncSettings, String fieldname, String zordercommand, Context context) {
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
                if (studyvisitid.equals(syncSettings.notes)) {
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
                        if (visitsurveyid.equals(syncSettings.status)) {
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
                    mDbHelper.openDatabase(context);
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
    private static void applyAliasesOnFormLoad(String whoami, SyncSettings syncSettings, Context context) {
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
                    if (studyvisitid.equals(syncSettings.notes)) {
                        //step2 iterate on surveys.
                        Iterator sd = currentListSettings.options.entrySet().iterator();
                        while (sd.hasNext()) {
                            Map.Entry sPair = (Map.Entry) sd.next();
                            String surveyName = sPair.getKey().toString();
                            VisitSurvey surveys = (VisitSurvey) sPair.getValue();
                            String surveyid = (String) surveys.attributes.get("surveyid");
                            String visitsurveyid = (String) surveys.attributes.get("visitsurveyid");
                            if (visitsurveyid.equals(syncSettings.status)) {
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
     * whose subjectvisitsurveyid equals lastError, within the visit whose subjectvisitid equals
     * sessionId. Any earlier answer is replaced. Without a match, nothing is stored or logged.
     */
    public static void applyFieldAnswer(String fieldname, String fieldvalue, SyncSettings syncSettings, Context context, boolean forceUserDefined, String whoami) {
        try {
            boolean areWeCool = false;
            Iterator pi = syncSettings.connectionInfo.visits.entrySet().iterator();
            while (pi.hasNext() && !areWeCool) {
                Map.Entry pPair = (Map.Entry) pi.next();
                String visitLabel = pPair.getKey().toString();
                DataHolder visitdata = (DataHolder) pPair.getValue();
                String sid = (String) visitdata.visitAttributes.get("subjectvisitid");
                if (sid.equals(syncSettings.sessionId)) {
                    // current visit has been found, iterate its surveys.
                    Iterator ii = visitdata.answersByField.entrySet().iterator();
                    boolean targetAnswerIndex = false;
                    while (ii.hasNext() && !targetAnswerIndex) {
                        Map.Entry iPair = (Map.Entry) ii.next();
                        String questionaireKey = iPair.getKey().toString();
                        SurveyXmlParser currentQuestionaire = (SurveyXmlParser)iPair.getValue();
                        String visitsurveyid = (String) currentQuestionaire.visitAttributes.get("subjectvisitsurveyid");
                        if (visitsurveyid.equals(syncSettings.lastError)) {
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
                                EventLogWriter.writeEventFile(context, 1105, syncSettings, "from XCompleteAnswerChangePostAlias", "Form field " + fieldname + "'s value set to [" + fieldvalue + "] (by user)", "user.form." + fieldname, fieldvalue, "Started by " + whoami + ", then XCompleteAnswerChangePostAlias");
                            } else {
                                EventLogWriter.writeEventFile(context, 1105, syncSettings, "from XCompleteAnswerChangePostAlias", "Form field " + fieldname + "'s value set to [" + fieldvalue + "] (by auto)", "auto.form." + fieldname, fieldvalue, "Started by " + whoami + ", then XCompleteAnswerChangePostAlias");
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
    public static boolean isPointInFormBounds(Context context, int x, int y, SyncSettings syncSettings) {
        boolean result = false;
        try {
            if (((x >= 0 && x <= syncSettings.retryCount) || (x >= (syncSettings.sortOrder - syncSettings.retryCount) && x <= syncSettings.sortOrder)) && (y >= (syncSettings.sortColumn - syncSettings.maxRetries) && y <= syncSettings.sortColumn)) {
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


}
