package com.quanolin.psoho;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import java.io.File;
import java.util.Map;

import org.a.a.c.a_2;

public class AppUtils {
    public static float scale = 1;
    public static float lineWidth = 2.25f;
    public static boolean optionEnabled = false;
    public static boolean debugEnabled = false;
    public static boolean debugMode = false;
    public static boolean isDebugMode = false;
    public static boolean featureEnabled = false;

    /**
     * Color.rgb always gives an opaque colour (alpha 255).
     */
    public static final int colorOrange = Color.rgb(255, 90, 0);
    public static final int colorPeriwinkle = Color.rgb(175, 175, 255);
    public static final int colorGrey = Color.rgb(132, 131, 129);
    public static final int colorLightGreen = Color.rgb(195, 253, 184);
    public static final int colorOffWhiteAlt = Color.rgb(232, 231, 229);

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
            for (Map.Entry<String, RecordData> mr : qc.studyProtocol.visitDefinitions.entrySet()) {
                String key = mr.getKey();
                RecordData v = mr.getValue();
                if (v.settings.get("studyvisitid").equals(qc.studyVisitId)) {
                    for (Map.Entry<String, ResponseMap> vsr : v.options.entrySet()) {
                        String surveyInstanceUniqueId = vsr.getKey();
                        ResponseMap visitSurveyResponses = vsr.getValue();
                        String surveyName = visitSurveyResponses.attributes.get("surveyid");
                        if (visitSurveyResponses.attributes.get("visitsurveyid").equals(qc.visitSurveyId)) {
                            int pageIndex = 0;
                            boolean foundElement = false;
                            for (Map.Entry<String, ReplacementSet> se : visitSurveyResponses.survey.pages.entrySet()) {
                                String pageTitle = se.getKey();
                                ReplacementSet pageElements = se.getValue();
                                pageIndex++;
                                if (pageElements.elements.containsKey(elementName)) {
                                    foundElement = true;
                                    AppUtils.logMessage(3, "updating survey element " + elementName + " font color to: " + fontColor, context);
                                    LookupResult le = pageElements.elements.get(elementName);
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
            for (Map.Entry<String, ParamMap> sv : qc.subjectData.paramMaps.entrySet()) {
                String visitUniqueId = sv.getKey();
                ParamMap visitData = sv.getValue();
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
                qc.querySqlByField.put(field, genericSql);
                AppUtils.logMessage(3, "x_gen.sql: " + genericSql, context);
            } else if (eventName.equals("[QUERYEXECCOMPLETE]")) {
                AppUtils.processQueryComplete(context, qc, eventData);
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
        DatabaseHelper databaser = new DatabaseHelper(context);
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
                                a_2.a(new File(fileSource), new File(fileDestination));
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
            androidId1 = readAndroidId(c);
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
            for (Map.Entry<String, ParamMap> sv : c.subjectData.paramMaps.entrySet()) {
                ParamMap visitData = sv.getValue();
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
            for (Map.Entry<String, ParamMap> sv : qc.subjectData.paramMaps.entrySet()) {
                String visitUniqueId = sv.getKey();
                ParamMap visitData = sv.getValue();
                String visitId = visitData.visitAttributes.get("subjectvisitid");
                if (visitId.equals(qc.subjectVisitId)) {
                    for (Map.Entry<String, QueryParams> vsr : visitData.answersByField.entrySet()) {

                        QueryParams visitSurvey = vsr.getValue();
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
            for (Map.Entry<String, ParamMap> sv : c.subjectData.paramMaps.entrySet()) {
                ParamMap visitData = sv.getValue();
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
                    for (Map.Entry<String, ParamMap> sv : c.subjectData.paramMaps.entrySet()) {
                        ParamMap visitData = sv.getValue();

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
    public static String getWelcomeMessage(Context context, String thisSiteGroup, QueryRecord c) {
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
            if (forceLiveUrl.length() > 0) {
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
            for (Map.Entry<String, RecordData> mr : qc.studyProtocol.visitDefinitions.entrySet()) {
                String key = mr.getKey();
                RecordData v = mr.getValue();
                if (v.settings.get("studyvisitid").equals(qc.studyVisitId)) {
                    for (Map.Entry<String, ResponseMap> vsr : v.options.entrySet()) {
                        String surveyInstanceUniqueId = vsr.getKey();
                        ResponseMap visitSurveyResponses = vsr.getValue();
                        String surveyName = visitSurveyResponses.attributes.get("surveyid");
                        if (visitSurveyResponses.attributes.get("visitsurveyid").equals(qc.visitSurveyId)) {
                            int pageIndex = 0;
                            boolean foundElement = false;
                            for (Map.Entry<String, ReplacementSet> se : visitSurveyResponses.survey.pages.entrySet()) {
                                String pageTitle = se.getKey();
                                ReplacementSet pageElements = se.getValue();
                                pageIndex++;
                                if (pageElements.elements.containsKey(elementName)) {
                                    foundElement = true;
                                    LookupResult le = pageElements.elements.get(elementName);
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
        DatabaseHelper databaser = new DatabaseHelper(context);
        databaser.openWrite(context);
        databaser.execSql(someString);
        databaser.close();
    }

}
