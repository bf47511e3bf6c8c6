package com.quanolin.psoho;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.Base64;
import java.io.ByteArrayInputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class AppUtils {

    public static final Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_4444;

    public static float scale = 1.0f;
    public static float lineWidth = 2.25f;

    public static int errorCount = 0;
    public static boolean flagG = false;
    public static boolean debugLogging = false;
    public static boolean autoSyncEnabled = false;
    public static boolean debugMode = false;
    public static boolean flagP = false;

    public static final int colorOrange = Color.rgb(255, 90, 0);
    public static final int colorPeriwinkle = Color.rgb(175, 175, 255);
    public static final int colorGrey = Color.rgb(132, 131, 129);
    public static final int colorLightGrey = Color.rgb(232, 231, 229);
    public static final int colorDarkRed = Color.rgb(102, 0, 0);
    public static final int colorLightGreen = Color.rgb(195, 253, 184);
    public static final int colorYellow = Color.rgb(255, 255, 153);
    public static final int colorPink = Color.rgb(255, 153, 153);
    

    public static int convertHhmmToMinutes(Context context, String hhmm) {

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
            for (Map.Entry recMainSubjectId : (Set<Map.Entry>) mainCollector.syncTask.records.entrySet()) {
                RecordData bundler = (RecordData) recMainSubjectId.getValue();
                String thisSvid = (String) bundler.settings.get("studyvisitid");
                if (!thisSvid.equals(mainCollector.notes)) {
                    // The active study visit is skipped; only non-active ones are reset.
                    for (Map.Entry preserv : (Set<Map.Entry>) bundler.options.entrySet()) {
                        BundleSet subBundler = (BundleSet) preserv.getValue();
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
            for (Map.Entry subject : (Set<Map.Entry>) mainCollector.connectionInfo.subjectVisits.entrySet()) {
                ParamMap subj = (ParamMap) subject.getValue();
                String subjectVisitId = (String) subj.visitAttributes.get("subjectvisitid");
                if (subjectVisitId.equals(mainCollector.sessionId)) {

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
                if (mainCollector.pendingRequests.contains(mainCollector.version)) {
                    result = 0;
                } else {
                    if (mainCollector.failedRequests.contains(mainCollector.version)) {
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

    public static String convertAmPmToHhmm(Context context, QueryRecord mainCollector, String ampmString) {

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
            for (Map.Entry recMainSubjectId : (Set<Map.Entry>) mainCollector.syncTask.records.entrySet()) {

                RecordData setti = (RecordData) recMainSubjectId.getValue();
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

    public static boolean amIHardCheck(Context context, QueryRecord mainCollector) {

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
                    if (upperRoleCode.toLowerCase().equals(mainCollector.subtitle.toLowerCase())
                            || upperRoleName.toLowerCase().equals(mainCollector.subtitle.toLowerCase())) {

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

    public static float getAdjustedDefaultFontSize(Context context, QueryRecord mainCollector,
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

    public static LinkedHashMap parseStudies(Context context, String fbs) {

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
            for (Map.Entry entry : (Set<Map.Entry>) mainCollector.connectionInfo.subjectVisits.entrySet()) {

                ParamMap info = (ParamMap) entry.getValue();
                entry.getKey().toString();

                String thisSessionId = (String) info.visitAttributes.get("subjectvisitid");
                logMessage(3, "comparing svid: " + thisSessionId + " to xsvid: "
                        + mainCollector.sessionId, context);

                if (thisSessionId.equals(mainCollector.sessionId)) {
                    for (Map.Entry fieldEntry : (Set<Map.Entry>) info.answersByField.entrySet()) {
                        QueryParams val = (QueryParams) fieldEntry.getValue();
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
            for (Map.Entry isItReally : (Set<Map.Entry>) mainCollector.languageSettings.languages.entrySet()) {
                ListItem thisDevil = (ListItem) isItReally.getValue();
                if (thisDevil.detail.friendlyName.equals(confusedLang)) {
                    result = thisDevil.detail.langCode;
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

}
