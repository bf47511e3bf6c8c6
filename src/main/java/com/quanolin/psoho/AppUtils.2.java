package com.quanolin.psoho;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class AppUtils {

    public static float baseScale = 1.0F;
    public static float maxScale = 2.25F;
    public static boolean busy = false;
    public static boolean dirty = false;
    public static boolean paused = false;
    public static boolean locked = false;
    public static boolean pending = false;

    public static final int colorOrange = Color.rgb(255, 90, 0);
    /**
     * These are the built-in swatch colours used by colorFromSwatch when c.showHeader is false.
     */
    public static final int colorLightBlue = Color.rgb(217, 217, 255);
    public static final int colorPeriwinkle = Color.rgb(175, 175, 255);
    public static final int colorLavender = Color.rgb(175, 125, 255);
    public static final int colorGrey = Color.rgb(132, 131, 129);
    public static final int colorLightGrey = Color.rgb(232, 231, 229);
    public static final int colorDarkRed = Color.rgb(102, 0, 0);


    /**
     * Every form of the subject visit matching c.sessionId with status null, "", "0", "2" or "5"
     * gets an end date and then status "3".
     */
    public static void setRemainingFormsToNA(Context context, SyncSettings c){
        boolean flag = false;
        logMessage(3, "STARTING: XChangeRemainingEligibleFormsInCurrentVisitToNA", context);
        try {
            for (Map.Entry<String, DataHolder> currentHash : c.connectionInfo.subjects.entrySet()) {
                String currentKey = currentHash.getKey().toString();
                DataHolder currentSubjectVisits = currentHash.getValue();
                String currentSubjectVisitID = currentSubjectVisits.visitAttributes.get("subjectvisitid");
                flag = false;
                if (currentSubjectVisitID.equals(c.sessionId)) {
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
    public static boolean isThreeSecurityQa(Context context, SyncSettings c){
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
                    c.statusTwo = question1;
                } else {
                    flag = false;
                }
            }

            if (flag) {
                String question2 = queryFirstString("select demovalue from tblsubjectdetail where demofield='SecQues2_al';", context);
                if (question2.length() > 0) {
                    c.statusThree = question2;
                } else {
                    flag = false;
                }
            }

            if (flag) {
                String question3 = queryFirstString("select demovalue from tblsubjectdetail where demofield='SecQues3_al';", context);
                if (question3.length() > 0) {
                    c.statusFour = question3;
                } else {
                    flag = false;
                }
            }

            if (flag) {
                String answer1 = queryFirstString("select demovalue from tblsubjectdetail where demofield='SecQuesAns1_al';", context);
                if (answer1.length() > 0) {
                    c.statusFive = answer1;
                } else {
                    flag = false;
                }
            }

            if (flag) {
                String answer2 = queryFirstString("select demovalue from tblsubjectdetail where demofield='SecQuesAns2_al';", context);
                if (answer2.length() > 0) {
                    c.statusSix = answer2;
                } else {
                    flag = false;
                }
            }

            if (flag) {
                String answer3 = queryFirstString("select demovalue from tblsubjectdetail where demofield='SecQuesAns3_al';", context);
                if (answer3.length() > 0) {
                    c.statusSeven = answer3;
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
     * Writes main/STUDY_<phone>/SITE_<clinicName>/SUBJECT_<visitId>/subjectdetailinfo.xab, then
     * SV_<sessionId>/svsubjectdetailinfo.xab below that subject folder. It returns "OK", a
     * builder's error text unchanged, or null on exception.
     */
    private static String writeSubjectDetailFiles(Context context, SyncSettings c){
        String s = "";
        try {
            final long startTime = SystemClock.uptimeMillis();

            String mainDirectory = getStoragePath(context) + "/main";
            createDirIfNotExists(context, mainDirectory);

            String thisStudyFolder = mainDirectory + "/STUDY_" + c.phone;
            String thisSiteFolder = thisStudyFolder + "/SITE_" + c.clinicName;
            String thisSubjectFolder = thisSiteFolder + "/SUBJECT_" + c.visitId;
            String fullFilePath = thisSubjectFolder + "/subjectdetailinfo.xab";

            StringBuilder stringBuilder = new StringBuilder();

            String xml = "";
            stringBuilder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

            stringBuilder.append("<subjectdetailinfo>");
            xml = getSubjectDetailXml(context, c.visitId);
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

            String thisSVSFolder = thisSubjectFolder + "/SV_" + c.sessionId;
            String fullSvsFilePath = thisSVSFolder + "/svsubjectdetailinfo.xab";

            StringBuilder svsBuilder = new StringBuilder();
            svsBuilder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

            svsBuilder.append("<svsubjectdetailinfo>");
            // The subject file is already replaced when this runs. An error here leaves it written
            // with no matching SV file.
            String svsXml = buildSubjectDetailXml(context, c.visitId, c.sessionId);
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
     * field in c.history. This is not the page key. "0" is also returned when nothing matches.
     */
    private static String findFirstPageWithQueryFields(Context context, SyncSettings c){
        String f = "0";
        boolean flag = false;
        logMessage(3, "STARTING: XQuery_Find_First_Page_With_Selected_Query_Fields", context);
        try {
            int rowCounter = 0;
            for (Map.Entry<String, ListSettings> currentStudyVisit : c.syncTask.studyVisits.entrySet()) {
                String currentStudyVisitKey = currentStudyVisit.getKey().toString();
                ListSettings currentStudyVisitAttributes = currentStudyVisit.getValue();
                String thisStudyVisitID = currentStudyVisitAttributes.settings.get("studyvisitid");

                if (thisStudyVisitID.equals(c.notes)) {
                    flag = false;
                    for (Map.Entry<String, VisitSurvey> currentSubjectVisitSurveys : currentStudyVisitAttributes.options.entrySet()) {
                        String currentSubjectVisitSurveyKey = currentSubjectVisitSurveys.getKey().toString();
                        VisitSurvey currentSubjectVisitSurveyAttributes = currentSubjectVisitSurveys.getValue();
                        String surveyID = currentSubjectVisitSurveyAttributes.attributes.get("surveyid");
                        String visitSurveyID = currentSubjectVisitSurveyAttributes.attributes.get("visitsurveyid");
                        rowCounter = 0;
                        if (visitSurveyID.equals(c.version)) {
                            flag = true;

                            for (Map.Entry<String, FilterMaps> firstMap : currentSubjectVisitSurveyAttributes.survey.fourthMap.entrySet()) {
                                String firstKey = firstMap.getKey().toString();
                                FilterMaps screenAttributes = firstMap.getValue();
                                for (String thisQueryField : c.history) {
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
    public static float computePageScale(Context context, SyncSettings c, float p, float width) {
        float scale = 0;
        try {
            float desiredimagewidth, screenwidthtaken = 0;
            boolean flagtolandscape = false;

            for (Map.Entry<String, ListSettings> currentStudyVisit : c.syncTask.studyVisits.entrySet()) {
                ListSettings currentStudyVisitAttributes = currentStudyVisit.getValue();
                String thisStudyVisitID = currentStudyVisitAttributes.settings.get("studyvisitid");
                if (thisStudyVisitID.equals(c.notes)) {
                    for (Map.Entry<String, VisitSurvey> currentSubjectVisitSurveys : currentStudyVisitAttributes.options.entrySet()) {
                        VisitSurvey currentSubjectVisitSurveyAttributes = currentSubjectVisitSurveys.getValue();
                        String thisSubjectSurveyID = currentSubjectVisitSurveyAttributes.attributes.get("visitsurveyid");
                        if (thisSubjectSurveyID.equals(c.version)) {
                            // The loop does not stop at the first match, so the last matching
                            // survey's size wins. A missing or non-numeric pagewidth or pageheight
                            // throws and the method returns 0. sortOrder may already have been
                            // overwritten by then.
                            c.sortOrder = Integer.parseInt(currentSubjectVisitSurveyAttributes.survey.thirdMap.get("pagewidth"));
                            c.sortColumn = Integer.parseInt(currentSubjectVisitSurveyAttributes.survey.thirdMap.get("pageheight"));
                            if (currentSubjectVisitSurveyAttributes.survey.thirdMap.containsKey("allowrotation")) {
                                if (currentSubjectVisitSurveyAttributes.survey.thirdMap.get("allowrotation").equals("1")) {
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
                desiredimagewidth = (float) c.sortColumn / c.sortOrder * width;
                c.zoomLevel = c.sortColumn / desiredimagewidth;
                screenwidthtaken = (p - desiredimagewidth) / 2.0F;
                if (screenwidthtaken < 0) {
                    logMessage(3, "EXCEPTION.need to write branch 500c", context);
                    screenwidthtaken = 0;
                }
            } else {
                // Portrait example: pagewidth 600, pageheight 800, width 1000 and p 800 give
                // desired 750, zoomLevel 600 / 750 = 0.8 and margin (800 - 750) / 2 = 25.
                desiredimagewidth = (float) c.sortOrder / c.sortColumn * width;
                c.zoomLevel = c.sortOrder / desiredimagewidth;
                screenwidthtaken = (p - desiredimagewidth) / 2.0F;
                if (screenwidthtaken < 0) {
                    // If the page does not fit, zoom and text scale are refitted to p instead.
                    // With p = 700 in the example above, textScale = 800 * 700 / 600 = 933.3.
                    c.zoomLevel = c.sortOrder / (c.minPage * p);
                    c.textScale = c.sortColumn * p / c.sortOrder;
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
    public static float figureHeaderFontSize(Context context, SyncSettings c, int headerheight, int textheightdesired) {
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
    public static int navButtonWidth(Context c, int screenWidth, boolean forHeader, boolean isNavigationForm, SyncSettings task) {
        int navButtonWidth = 100;
        try {
            if (task.enabled) {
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
    public static int countVisibleFields(Context context, SyncSettings c, int pageNumber) {
        int i = -1;
        try {
            for (Map.Entry<String, ListSettings> currentStudyVisit : c.syncTask.studyVisits.entrySet()) {
                ListSettings currentStudyVisitAttributes = currentStudyVisit.getValue();
                String thisStudyVisitID = currentStudyVisitAttributes.settings.get("studyvisitid");
                if (thisStudyVisitID.equals(c.notes)) {
                    for (Map.Entry<String, VisitSurvey> currentSubjectVisitSurveys : currentStudyVisitAttributes.options.entrySet()) {
                        VisitSurvey currentSubjectVisitSurveyAttributes = currentSubjectVisitSurveys.getValue();
                        String thisSubjectSurveyID = currentSubjectVisitSurveyAttributes.attributes.get("visitsurveyid");
                        if (thisSubjectSurveyID.equals(c.version)) {
                            for (Map.Entry<String, FilterMaps> firstMap : currentSubjectVisitSurveyAttributes.survey.fourthMap.entrySet()) {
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
    public static int colorFromSwatch(Context context, String swatch, SyncSettings c) {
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
    public static int firstGroupId(Context context, LinkedHashMap<String, FieldValues> conditionList) {
        int i = 0;
        try {
            i = 10000;
            for (Map.Entry<String, FieldValues> currentCondition : conditionList.entrySet()){
                FieldValues conditionSettings = currentCondition.getValue();
                String thisGroupID = conditionSettings.attributes.get("groupid");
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
    public static int isNowInWindow(SyncSettings c, Context context, String startDay, String endDay) {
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
                                                              SyncSettings syncTask, Context context) {
        // for all fields of the current survey that share the same detail alias, apply the new answer
        int counter = 0;
        try {
            for (Map.Entry<String, ListSettings> currentStudyVisit : syncTask.syncTask.studyVisits.entrySet()) {
                String currentStudyVisitKey = currentStudyVisit.getKey().toString();
                ListSettings currentStudyVisitAttributes = currentStudyVisit.getValue();
                String thisStudyVisitID = currentStudyVisitAttributes.settings.get("studyvisitid");
                if (thisStudyVisitID.equals(syncTask.notes)) {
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

                            for (Map.Entry<String, FilterMaps> firstMap : currentSubjectVisitSurveyAttributes.survey.fourthMap.entrySet()) {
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
}
