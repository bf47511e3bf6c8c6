/*
 * Writes app activity as one-line XML event records on device storage. Callers pass an event code
 * and a QueryRecord holding the current ids. writeEventFile gets a readable name from
 * getFriendlyName and uses the code to choose which QueryRecord fields become attributes. It then
 * appends time-zone, date and time attributes and hands the element to AppUtils.writeTextFile
 * under a per-date events folder. The int constants define the named codes, and writeEventFile
 * also has branches for the bare codes 1071, 1072 and 3010. The class keeps no state, so each call
 * builds its record only from its own arguments.
 */
package com.quanolin.psoho;

import android.content.Context;
import android.widget.Toast;

public class AnalyticsTracker {

    /**
     * Written with no id attributes: its branch in writeEventFile leaves every add flag false, so
     * only the code, friendly name, optional texts and time fields appear.
     */
    public static final int EVENT_EXCEPTION = 999999;

    /**
     * Like APP_CLOSE, WIPE_DEVICE and REGISTER_DEVICE, this code has an empty branch in
     * writeEventFile, so its record carries no user, device or study ids.
     */
    public static final int EVENT_APP_START = 1000;

    public static final int EVENT_APP_CLOSE = 1005;

    public static final int EVENT_WIPE_DEVICE = 1010;

    public static final int EVENT_REGISTER_DEVICE = 1015;

                                    //userid
                                    //deviceid
    public static final int EVENT_LOGIN_ATTEMPT = 1020;

    /**
     * writeEventFile attaches the full page-level id set for this code, from userid and deviceid
     * through pageindex, the same flags as EVENT_FORMPAGE_OPEN.
     */
    public static final int EVENT_LOGIN_QUICKSWITCH = 1022;

                                    //userid
                                    //timestamp
    public static final int EVENT_SYNC_DONE = 1025;

                                    //userid
                                    //studyid
    public static final int EVENT_SELECT_STUDY = 1030;

                                    //userid
                                    //studyid
                                    //siteid
    public static final int EVENT_SELECT_SITE = 1035;

                                    //userid
                                    //studyid
                                    //siteid
    public static final int EVENT_OPEN_MAINMENU = 1040;

                                    //userid
                                    //studyid
                                    //siteid
    public static final int EVENT_OPEN_SYNCMENU = 1045;

                                    //userid
                                    //studyid
                                    //siteid
    public static final int EVENT_OPEN_SUBJECTLIST = 1050;

                                    //userid
                                    //studyid
                                    //siteid
    public static final int EVENT_OPEN_VISITLIST = 1055;

    /**
     * Valued 1056, between the visit-list and subject codes; writeEventFile gives it the visit and
     * survey ids plus queryid, but no pageindex.
     */
    public static final int EVENT_OPEN_QUERYLIST = 1056;


                                    //userid
                                    //studyid
                                    //siteid
                                    //subjectid
    public static final int EVENT_SUBJECT_CREATE = 1060;

                                    //userid
                                    //studyid
                                    //siteid
                                    //subjectid
    public static final int EVENT_SUBJECT_DELETE = 1065;

                                    //userid
                                    //studyid
                                    //siteid
                                    //subjectid
    public static final int EVENT_SUBJECT_OPEN = 1070;

                                    //userid
                                    //studyid
                                    //siteid
                                    //subjectid
    public static final int EVENT_VISIT_CREATE = 1075;

                                    //userid
                                    //studyid
                                    //siteid
                                    //subjectid
    public static final int EVENT_VISIT_FORM_CREATE = 1080;

                                    //userid
                                    //studyid
                                    //siteid
                                    //subjectid
                                    //subjectvisitid
                                    //studyvisitid
    public static final int EVENT_VISIT_OPEN = 1085;

                                    //userid
                                    //studyid
                                    //siteid
                                    //subjectid
                                    //subjectvisitid
                                    //studyvisitid
                                    //svsid
                                    //visitsurveyid
                                    //pageindex
    public static final int EVENT_FORMPAGE_OPEN = 1090;

                                    //userid
                                    //studyid
                                    //siteid
                                    //subjectid
                                    //subjectvisitid
                                    //studyvisitid
                                    //svsid
                                    //visitsurveyid
                                    //pageindex
    public static final int EVENT_FORMELEMENT_HIT = 1095;

    /**
     * Shares the page-level id set of EVENT_FORMPAGE_OPEN; any answer text arrives through
     * directFieldName and directFieldValue, which writeEventFile emits for every code when they
     * are non-empty.
     */
    public static final int EVENT_ANSWER_SET_DETAIL = 1100;



                //userid
                //studyid
                //siteid
                //subjectid
                //subjectvisitid
                //studyvisitid
                //svsid
                //visitsurveyid
                //pageindex
                //triggerid

    public static final int EVENT_FORMTRIGGER_RUNEXEC = 1106;


    /**
     * Declared after 1106 although its value is lower; both lookups compare values with ==, so
     * declaration order has no effect. It gets the same ids as EVENT_ANSWER_SET_DETAIL.
     */
    public static final int EVENT_ANSWER_SET_FORM = 1105;

    /**
     * Adds a status attribute read from qr.extraF on top of the ids down to studyvisitid.
     */
    public static final int EVENT_VISIT_STATUS_CHANGE = 1110;
    /**
     * Both date-change codes get the ids down to studyvisitid but, unlike
     * EVENT_VISIT_STATUS_CHANGE, no status attribute.
     */
    public static final int EVENT_VISIT_ACTUALSTARTDATE_CHANGE = 1111;
    public static final int EVENT_VISIT_ACTUALENDDATE_CHANGE = 1112;

    /**
     * Emits ids down to subjectid plus an svsid attribute taken from qr.extraG rather than
     * subjectVisitSurveyId; no subjectvisitid or studyvisitid is written.
     */
    public static final int EVENT_FORM_STATUS_CHANGE = 1115;


    /**
     * Adds pdfsavepath from qr.lastSyncName to the ids through visitsurveyid, with no pageindex.
     */
    public static final int EVENT_PDF_CREATED = 1120;

    /**
     * The two date/time check codes carry userid, deviceid, studyid and siteid only;
     * writeEventFile gives the bare code 3010 the same set.
     */
    public static final int EVENT_MISC_DATETIMECHECK_PASS = 3000;
    public static final int EVENT_MISC_DATETIMECHECK_FAIL = 3005;

    /**
     * The kiosk codes and EVENT_AUTH_SCHEDULE_OOW_OVERRIDE carry ids down to subjectid in
     * writeEventFile.
     */
    public static final int EVENT_AUTH_KIOSK_ENTER_USER = 2001;
    public static final int EVENT_AUTH_KIOSK_ENTER_SUBJECT = 2002;
    public static final int EVENT_AUTH_KIOSK_LEAVE_USER = 2003;
    public static final int EVENT_AUTH_SCHEDULE_OOW_OVERRIDE = 2004;
    /**
     * Adds subjectvisitid through visitsurveyid; the whole-visit variant below stops at
     * studyvisitid.
     */
    public static final int EVENT_AUTH_MARKNA_OVERRIDE = 2005;
    public static final int EVENT_AUTH_MARKNA_WHOLEVISIT_OVERRIDE = 2006;


    /**
     * Maps a code back to its constant's name by testing each constant in turn; the context is
     * used only for logging. A value with no branch, including 1071, 1072 and 3010 that
     * writeEventFile accepts, is logged and returns placeholder text instead of throwing. Every
     * branch assigns a non-empty string, so the friendly attribute is never empty.
     */
    private static String getFriendlyName(Context context, int eventCode){
        String retval = "";

        //***************************************************
        if(eventCode == AnalyticsTracker.EVENT_APP_START){
            retval = "EVENT_APP_START";
        }
        else if(eventCode == AnalyticsTracker.EVENT_APP_CLOSE){
            retval = "EVENT_APP_CLOSE";
        }
        else if(eventCode == AnalyticsTracker.EVENT_WIPE_DEVICE){
            retval = "EVENT_WIPE_DEVICE";
        }
        else if(eventCode == AnalyticsTracker.EVENT_REGISTER_DEVICE){
            retval = "EVENT_REGISTER_DEVICE";
        }
        else if(eventCode == AnalyticsTracker.EVENT_LOGIN_ATTEMPT){
            retval = "EVENT_LOGIN_ATTEMPT";
        }
        else if(eventCode == AnalyticsTracker.EVENT_LOGIN_QUICKSWITCH){
            retval = "EVENT_LOGIN_QUICKSWITCH";
        }
        else if(eventCode == AnalyticsTracker.EVENT_SYNC_DONE){
            retval = "EVENT_SYNC_DONE";
        }
        else if(eventCode == AnalyticsTracker.EVENT_SELECT_STUDY){
            retval = "EVENT_SELECT_STUDY";
        }
        else if(eventCode == AnalyticsTracker.EVENT_SELECT_SITE){
            retval = "EVENT_SELECT_SITE";
        }
        else if(eventCode == AnalyticsTracker.EVENT_OPEN_MAINMENU){
            retval = "EVENT_OPEN_MAINMENU";
        }
        else if(eventCode == AnalyticsTracker.EVENT_OPEN_SYNCMENU){
            retval = "EVENT_OPEN_SYNCMENU";
        }
        else if(eventCode == AnalyticsTracker.EVENT_OPEN_SUBJECTLIST){
            retval = "EVENT_OPEN_SUBJECTLIST";
        }
        else if(eventCode == AnalyticsTracker.EVENT_OPEN_VISITLIST){
            retval = "EVENT_OPEN_VISITLIST";
        }
        else if(eventCode == AnalyticsTracker.EVENT_OPEN_QUERYLIST){
            retval = "EVENT_OPEN_QUERYLIST";
        }
        else if(eventCode == AnalyticsTracker.EVENT_SUBJECT_CREATE){
            retval = "EVENT_SUBJECT_CREATE";
        }
        else if(eventCode == AnalyticsTracker.EVENT_SUBJECT_DELETE){
            retval = "EVENT_SUBJECT_DELETE";
        }
        else if(eventCode == AnalyticsTracker.EVENT_SUBJECT_OPEN){
            retval = "EVENT_SUBJECT_OPEN";
        }
        else if(eventCode == AnalyticsTracker.EVENT_VISIT_CREATE){
            retval = "EVENT_VISIT_CREATE";
        }
        else if(eventCode == AnalyticsTracker.EVENT_VISIT_FORM_CREATE){
            retval = "EVENT_VISIT_FORM_CREATE";
        }
        else if(eventCode == AnalyticsTracker.EVENT_VISIT_OPEN){
            retval = "EVENT_VISIT_OPEN";
        }
        else if(eventCode == AnalyticsTracker.EVENT_FORMPAGE_OPEN){
            retval = "EVENT_FORMPAGE_OPEN";
        }
        else if(eventCode == AnalyticsTracker.EVENT_FORMELEMENT_HIT){
            retval = "EVENT_FORMELEMENT_HIT";
        }
        else if(eventCode == AnalyticsTracker.EVENT_ANSWER_SET_DETAIL){
            retval = "EVENT_ANSWER_SET_DETAIL";
        }
        else if(eventCode == AnalyticsTracker.EVENT_ANSWER_SET_FORM){
            retval = "EVENT_ANSWER_SET_FORM";
        }
        else if(eventCode == AnalyticsTracker.EVENT_FORMTRIGGER_RUNEXEC){
            retval = "EVENT_FORMTRIGGER_RUNEXEC";
        }
        else if(eventCode == AnalyticsTracker.EVENT_VISIT_STATUS_CHANGE){
            retval = "EVENT_VISIT_STATUS_CHANGE";
        }
        else if(eventCode == AnalyticsTracker.EVENT_VISIT_ACTUALSTARTDATE_CHANGE){
            retval = "EVENT_VISIT_ACTUALSTARTDATE_CHANGE";
        }
        else if(eventCode == AnalyticsTracker.EVENT_VISIT_ACTUALENDDATE_CHANGE){
            retval = "EVENT_VISIT_ACTUALENDDATE_CHANGE";
        }
        else if(eventCode == AnalyticsTracker.EVENT_FORM_STATUS_CHANGE){
            retval = "EVENT_FORM_STATUS_CHANGE";
        }
        else if(eventCode == AnalyticsTracker.EVENT_PDF_CREATED){
            retval = "EVENT_PDF_CREATED";
        }
        else if(eventCode == AnalyticsTracker.EVENT_MISC_DATETIMECHECK_PASS){
            retval = "EVENT_MISC_DATETIMECHECK_PASS";
        }
        else if(eventCode == AnalyticsTracker.EVENT_MISC_DATETIMECHECK_FAIL){
            retval = "EVENT_MISC_DATETIMECHECK_FAIL";
        }
        else if(eventCode == AnalyticsTracker.EVENT_AUTH_KIOSK_ENTER_USER){
            retval = "EVENT_AUTH_KIOSK_ENTER_USER";
        }
        else if(eventCode == AnalyticsTracker.EVENT_AUTH_KIOSK_ENTER_SUBJECT){
            retval = "EVENT_AUTH_KIOSK_ENTER_SUBJECT";
        }
        else if(eventCode == AnalyticsTracker.EVENT_AUTH_KIOSK_LEAVE_USER){
            retval = "EVENT_AUTH_KIOSK_LEAVE_USER";
        }
        else if(eventCode == AnalyticsTracker.EVENT_AUTH_SCHEDULE_OOW_OVERRIDE){
            retval = "EVENT_AUTH_SCHEDULE_OOW_OVERRIDE";
        }
        else if(eventCode == AnalyticsTracker.EVENT_AUTH_MARKNA_OVERRIDE){
            retval = "EVENT_AUTH_MARKNA_OVERRIDE";
        }
        else if(eventCode == AnalyticsTracker.EVENT_AUTH_MARKNA_WHOLEVISIT_OVERRIDE){
            retval = "EVENT_AUTH_MARKNA_WHOLEVISIT_OVERRIDE";
        }

        //***************************************************

        else if(eventCode == AnalyticsTracker.EVENT_EXCEPTION){
            // Checked after the others, but every test is an exact match, so its position does not
            // change the result.
            retval = "EVENT_EXCEPTION";
        }
        else {
            // The unmatched code is logged at level 3, and the caller still receives a string, so
            // writing the event goes on.
            AppUtils.logMessage(3, "plannedEXCEPTION.EVENTS.GetFriendly needs branch for eventcode: " + eventCode, context);

            AppUtils.logMessage(3, "plannedEXCEPTION.EVENTS.GetFriendly needs branch for eventcode: " + eventCode, context);

            AppUtils.logMessage(3, "plannedEXCEPTION.EVENTS.GetFriendly needs branch for eventcode: " + eventCode, context);

            AppUtils.logMessage(3, "plannedEXCEPTION.EVENTS.GetFriendly needs branch for eventcode: " + eventCode, context);

            AppUtils.logMessage(3, "plannedEXCEPTION.EVENTS.GetFriendly needs branch for eventcode: " + eventCode, context);

            retval = "UPDATE GETFRIENDLY WITH EVENTCODE";
        }
        return retval;
    }

    /**
     * Builds one self-closing event element and passes it to AppUtils.writeTextFile at a path
     * derived from the event date. Returns true only when that call reports success. humanLog,
     * inlineComment, directFieldName and directFieldValue are read with length(), so a null among
     * them throws inside the try and yields false. Each id attribute appears only when the branch
     * for the code sets its flag.
     */
    public static boolean writeEventFile(Context context, int eventCode, QueryRecord qr,
                                         String inlineComment,
                                         String humanLog,
                                         String directFieldName,
                                         String directFieldValue,
                                         String lastCallback){

        boolean retval = false;

        try {

            StringBuilder wsb = new StringBuilder();
            // The numeric code and its friendly name open every record, e.g. code 1000 gives
            // code="1000" friendly="EVENT_APP_START".
            wsb.append("<event code=\"" +eventCode+"\"");
            wsb.append(" friendly=\"" + getFriendlyName(context,eventCode)+ "\"");

            // Double quotes in free text become underscores so the attribute value cannot end
            // early; a humanLog of say "ok" is written as humanlog="say _ok_".
            if (humanLog.length()>0){
                wsb.append(" humanlog=\"" + humanLog.replace("\"","_") + "\"");
            }
            // One flag per optional attribute. All start false, and the branch below switches on
            // only those the event carries, so attributes always come out in the fixed order of
            // the append steps further down.
            boolean addUserId = false;
            boolean addSiteId = false;
            boolean addStudyId = false;
            boolean addSubjectId = false;
            boolean addSubjectVisitId = false;
            boolean addStudyVisitId = false;
            boolean addSvsId = false;
            boolean addVisitSurveyId = false;
            boolean addPageIndex = false;
            boolean addTriggerId = false;
            boolean addStatus = false;
            boolean addSvsId2 = false;
            boolean addPdfName = false;
            boolean addQueryId = false;

            // The same quote replacement applies; for EVENT_LOGIN_ATTEMPT this text also decides
            // below whether userid is written.
            if (inlineComment.length() > 0){
                wsb.append(" inlinecomment=\"" + inlineComment.replace("\"","_")+ "\"");
            }

            // An exact-match chain with one branch per code; codes with identical id sets still
            // get separate branches, so a new code needs a branch here and in getFriendlyName.
            if (eventCode == EVENT_EXCEPTION)
            {
                // Already false; the branch keeps the exception code out of the unknown-code
                // fallback at the end.
                addUserId = false;
            }
            else if (eventCode == EVENT_APP_START) // do nothing no ids
            {
            }
            else if (eventCode == EVENT_APP_CLOSE) // do nothing no ids
            {
            }
            else if (eventCode == EVENT_WIPE_DEVICE) // do nothing no ids
            {
            }
            else if (eventCode == EVENT_REGISTER_DEVICE) // do nothing no ids
            {
            }
            else if (eventCode == EVENT_LOGIN_ATTEMPT)
            {
                // Only a login whose inline comment contains the case-sensitive substring good
                // gets userid and deviceid; any other text, including empty, leaves the record
                // without ids.
                if (inlineComment.contains("good")){
                    addUserId = true;
                }
            }
            else if (eventCode == EVENT_LOGIN_QUICKSWITCH)
            {

                addUserId = true;
                addStudyId = true;
                addSiteId = true;
                addSubjectId = true;
                addSubjectVisitId = true;
                addStudyVisitId = true;
                addSvsId = true;
                addVisitSurveyId = true;
                addPageIndex = true;
            }
            else if (eventCode == EVENT_SYNC_DONE)
            {
                // A sync record names only the user and the device.
                addUserId = true;
            }
            else if (eventCode == EVENT_SELECT_STUDY)
            {
                addUserId = true;
                addStudyId = true;
            }
            else if (eventCode == EVENT_SELECT_SITE)
            {
                addUserId = true;
                addStudyId = true;
                addSiteId = true;
            }
            else if (eventCode == EVENT_OPEN_MAINMENU)
            {
                addUserId = true;
                addStudyId = true;
                addSiteId = true;
            }
            else if (eventCode == EVENT_OPEN_SYNCMENU)
            {
                addUserId = true;
                addStudyId = true;
                addSiteId = true;
            }
            else if (eventCode == EVENT_OPEN_SUBJECTLIST)
            {
                addUserId = true;
                addStudyId = true;
                addSiteId = true;
            }
            else if (eventCode == EVENT_OPEN_VISITLIST)
            {
                addUserId = true;
                addStudyId = true;
                addSiteId = true;
            }
            else if (eventCode == EVENT_SUBJECT_CREATE)
            {
                addUserId = true;
                addStudyId = true;
                addSiteId = true;
                addSubjectId = true;
            }
            else if (eventCode == EVENT_SUBJECT_DELETE)
            {
                addUserId = true;
                addStudyId = true;
                addSiteId = true;
                addSubjectId = true;
            }
            else if (eventCode == EVENT_SUBJECT_OPEN)
            {
                addUserId = true;
                addStudyId = true;
                addSiteId = true;
                addSubjectId = true;
            }
            else if (eventCode == EVENT_VISIT_CREATE)
            {
                addUserId = true;
                addStudyId = true;
                addSiteId = true;
                addSubjectId = true;
            }
            else if (eventCode == EVENT_VISIT_FORM_CREATE)
            {
                addUserId = true;
                addStudyId = true;
                addSiteId = true;
                addSubjectId = true;
            }
            else if (eventCode == EVENT_VISIT_OPEN)
            {
                // From this code on, subjectvisitid and studyvisitid are added; the form-level
                // codes below also add svsid, visitsurveyid and pageindex.
                addUserId = true;
                addStudyId = true;
                addSiteId = true;
                addSubjectId = true;
                addSubjectVisitId = true;
                addStudyVisitId = true;
            }
            else if (eventCode == EVENT_FORMPAGE_OPEN)
            {
                addUserId = true;
                addStudyId = true;
                addSiteId = true;
                addSubjectId = true;
                addSubjectVisitId = true;
                addStudyVisitId = true;
                addSvsId = true;
                addVisitSurveyId = true;
                addPageIndex = true;
            }
            else if (eventCode == EVENT_FORMELEMENT_HIT)
            {
                addUserId = true;
                addStudyId = true;
                addSiteId = true;
                addSubjectId = true;
                addSubjectVisitId = true;
                addStudyVisitId = true;
                addSvsId = true;
                addVisitSurveyId = true;
                addPageIndex = true;
            }
            else if (eventCode == EVENT_ANSWER_SET_DETAIL)
            {
                addUserId = true;
                addStudyId = true;
                addSiteId = true;
                addSubjectId = true;
                addSubjectVisitId = true;
                addStudyVisitId = true;
                addSvsId = true;
                addVisitSurveyId = true;
                addPageIndex = true;
            }
            else if (eventCode == EVENT_ANSWER_SET_FORM)
            {
                addUserId = true;
                addStudyId = true;
                addSiteId = true;
                addSubjectId = true;
                addSubjectVisitId = true;
                addStudyVisitId = true;
                addSvsId = true;
                addVisitSurveyId = true;
                addPageIndex = true;
            }
            else if (eventCode == EVENT_FORMTRIGGER_RUNEXEC)
            {
                addUserId = true;
                addStudyId = true;
                addSiteId = true;
                addSubjectId = true;
                addSubjectVisitId = true;
                addStudyVisitId = true;
                addSvsId = true;
                addVisitSurveyId = true;
                addPageIndex = true;
                // Only this code reads qr.tempPath into triggerid, on top of the page-level ids.
                addTriggerId = true;

            }
            else if (eventCode == EVENT_VISIT_STATUS_CHANGE)
            {
                addUserId = true;
                addStudyId = true;
                addSiteId = true;
                addSubjectId = true;
                addSubjectVisitId = true;
                addStudyVisitId = true;
                addStatus = true;
            }
            else if (eventCode == EVENT_VISIT_ACTUALSTARTDATE_CHANGE)
            {
                addUserId = true;
                addStudyId = true;
                addSiteId = true;
                addSubjectId = true;
                addSubjectVisitId = true;
                addStudyVisitId = true;
            }
            else if (eventCode == EVENT_VISIT_ACTUALENDDATE_CHANGE)
            {
                addUserId = true;
                addStudyId = true;
                addSiteId = true;
                addSubjectId = true;
                addSubjectVisitId = true;
                addStudyVisitId = true;
            }
            else if (eventCode == EVENT_FORM_STATUS_CHANGE)
            {
                addUserId = true;
                addStudyId = true;
                addSiteId = true;
                addSubjectId = true;
                addSvsId2 = true;
            }
            else if (eventCode == EVENT_PDF_CREATED)
            {
                addUserId = true;
                addStudyId = true;
                addSiteId = true;
                addSubjectId = true;
                addSubjectVisitId = true;
                addStudyVisitId = true;
                addSvsId = true;
                addVisitSurveyId = true;
                addPdfName = true;
            }

            else if (eventCode == EVENT_OPEN_QUERYLIST){
                addUserId = true;
                addStudyId = true;
                addSiteId = true;
                addSubjectId = true;
                addSubjectVisitId = true;
                addStudyVisitId = true;
                addSvsId = true;
                addVisitSurveyId = true;

                addQueryId = true;
            }
            else if (eventCode == 1071) {
                // The bare codes 1071 and 1072 have no named constants but get the same ids as
                // EVENT_OPEN_QUERYLIST, including queryid.
                addUserId = true;
                addStudyId = true;
                addSiteId = true;
                addSubjectId = true;
                addSubjectVisitId = true;
                addStudyVisitId = true;
                addSvsId = true;
                addVisitSurveyId = true;

                addQueryId = true;
            }

            else if (eventCode == 1072) {
                addUserId = true;
                addStudyId = true;
                addSiteId = true;
                addSubjectId = true;
                addSubjectVisitId = true;
                addStudyVisitId = true;
                addSvsId = true;
                addVisitSurveyId = true;

                addQueryId = true;
            }


            else if (eventCode == EVENT_AUTH_KIOSK_ENTER_USER){

                addUserId = true;
                addStudyId = true;
                addSiteId = true;
                addSubjectId = true;
            }


            else if (eventCode == EVENT_AUTH_KIOSK_ENTER_SUBJECT){

                addUserId = true;
                addStudyId = true;
                addSiteId = true;
                addSubjectId = true;
            }

            else if (eventCode == EVENT_AUTH_KIOSK_LEAVE_USER){

                addUserId = true;
                addStudyId = true;
                addSiteId = true;
                addSubjectId = true;
            }

            else if (eventCode == EVENT_AUTH_SCHEDULE_OOW_OVERRIDE){

                addUserId = true;
                addStudyId = true;
                addSiteId = true;
                addSubjectId = true;
            }

            else if (eventCode == EVENT_AUTH_MARKNA_OVERRIDE){

                addUserId = true;
                addStudyId = true;
                addSiteId = true;
                addSubjectId = true;
                addSubjectVisitId = true;
                addStudyVisitId = true;
                addSvsId = true;
                addVisitSurveyId = true;
            }

            else if (eventCode == EVENT_AUTH_MARKNA_WHOLEVISIT_OVERRIDE){

                addUserId = true;
                addStudyId = true;
                addSiteId = true;
                addSubjectId = true;
                addSubjectVisitId = true;
                addStudyVisitId = true;
            }

            else if (eventCode == EVENT_MISC_DATETIMECHECK_PASS){

                addUserId = true;
                addStudyId = true;
                addSiteId = true;
            }

            else if (eventCode == EVENT_MISC_DATETIMECHECK_FAIL){

                addUserId = true;
                addStudyId = true;
                addSiteId = true;
            }

            else if (eventCode == 3010){

                // 3010 mirrors the two date/time check codes.
                addUserId = true;
                addStudyId = true;
                addSiteId = true;
            }


            else
            {
                // An unknown code is logged and shown as a long Toast, but the method carries on
                // and writes a record with only the base, text and time attributes.
                AppUtils.logMessage(3, "EXCEPTION DEFINE NEW REGISTEREVENT CODE: " + eventCode, context);
                Toast.makeText(context,"EXCEPTION DEFINE NEW REGISTEREVENT CODE: " + eventCode,
                        Toast.LENGTH_LONG).show();
            }

            // QueryRecord fields act as carriers with different meanings. tempPath holds triggerid,
            // extraF holds status, extraG holds the form-status svsid and lastSyncName holds the
            // PDF path. Callers must fill them that way.
            if (addUserId)
            {
                // deviceid is tied to addUserId, so any record with a userid also names the device
                // from qr.savedDeviceId.
                wsb.append(" userid=\"" + qr.userId+ "\"");
                wsb.append(" deviceid=\"" + qr.savedDeviceId + "\"");
            }

            if (addStudyId)
            {
                wsb.append( " studyid=\"" + qr.studyId + "\"");
            }

            if (addSiteId)
            {
                wsb.append(" siteid=\"" + qr.siteId + "\"");
            }

                        //visit id = subjectid
            if (addSubjectId)
            {
                wsb.append(" subjectid=\"" + qr.subjectId + "\"");
            }

                        //session id == subjectvisitid
            if (addSubjectVisitId)
            {
                wsb.append(" subjectvisitid=\"" + qr.subjectVisitId + "\"");
            }

                        //notes = studyvisitid
            if (addStudyVisitId)
            {
                wsb.append(" studyvisitid=\"" + qr.studyVisitId + "\"");
            }

                        //last_error = svsid
            if (addSvsId)
            {
                // This and the extraG svsid below share the attribute name; no branch sets both
                // flags, so a record holds at most one svsid.
                wsb.append(" svsid=\"" + qr.subjectVisitSurveyId + "\"");
            }

                        //status = visitSurveyId
            if (addVisitSurveyId)
            {
                wsb.append(" visitsurveyid=\"" + qr.visitSurveyId + "\"");
            }

            if (addPageIndex)
            {
                wsb.append(" pageindex=\"" + qr.pageIndex + "\"");
            }

            if (addTriggerId)
            {
                wsb.append(" triggerid=\"" + qr.tempPath+"\"");
            }

            if (addStatus)
            {
                wsb.append(" status=\"" + qr.extraF+"\"");
            }

            if (addSvsId2)
            {
                wsb.append(" svsid=\"" + qr.extraG+"\"");
            }

            if (addPdfName){
                wsb.append(" pdfsavepath=\"" + qr.lastSyncName+"\"");
            }

            if(addQueryId){
                wsb.append(" queryid=\"" + qr.queryId+"\"");
            }


            if (directFieldName.length() > 0)
            {
                // Appended for any code when non-empty, after all id attributes.
                wsb.append(" directfield=\"" + directFieldName+"\"");
            }

            if (directFieldValue.length() > 0)
            {
                wsb.append(" directanswer=\"" + directFieldValue.replace("\"","_")+"\"");
            }
            // The time zone comes from the context, while the date and time below come from
            // AppUtils.currentDateString.
            wsb.append(" tmz=\"" + AppUtils.getTimeZone(context) + "\"");
            // The string is split at its first space: the part before it becomes eventdate and the
            // trimmed rest becomes eventtime, so a value shaped like D T yields date D and time T.
            // With no space, indexOf returns -1, substring throws, and the catch turns the call
            // into a false return.
            String currentGMTDate = AppUtils.currentDateString(qr, 0, true, false);
            String eventTime = currentGMTDate.substring( currentGMTDate.indexOf(" ") ).trim();
            String eventDate  = currentGMTDate.substring( 0, currentGMTDate.indexOf(" ") ).trim();

            wsb.append(" eventdate=\"" + eventDate+"\"");
            wsb.append(" eventtime=\"" + eventTime+"\"");
            // A second call with the last argument true fills eventtimestampgmt; only the first
            // call's result feeds the folder name.
            wsb.append(" eventtimestampgmt=\"" + AppUtils.currentDateString(qr, 0, true, true)+"\"");

            wsb.append(" />");

            // The file name comes from AppUtils.getTimeHHmm, so events whose calls return the same
            // value target the same path; how a repeated path is handled depends on the two true
            // flags passed to writeTextFile.
            String timestamp_now = AppUtils.getTimeHHmm(context);

            // Records are grouped into one folder per eventdate value under the events directory
            // of the storage path.
            String events_dir_path =  AppUtils.getStoragePath(context) + "/events/"
                    + eventDate;

            // The folder is created first because the write below targets a path inside it.
            AppUtils.createDirIfNotExists(context, events_dir_path);

            // An empty time part skips the write and returns false, e.g. a date string ending in a
            // single space leaves a blank that trim removes.
            if (eventTime.length() > 0)
            {
                String tempEventPath = events_dir_path + "/"
                        + timestamp_now + ".xcc";

                // The result of writeTextFile is the method's result.
                retval = AppUtils.writeTextFile(context,
                        wsb.toString(),
                        tempEventPath,
                        true, true);

            }
            else
            {
                AppUtils.logMessage(3, "EXCEPTION.event_file_create_handler." +
                                "should not reach here",context);
                retval = false;
            }
        }
        catch(Exception e){
            // Any exception, such as a null text argument or a date string without a space, is
            // logged at level 3 and leaves retval false, since retval is assigned only by the
            // write or the else branch.
            AppUtils.logMessage(3, "EXCEPTION: " + e.toString(),context);e.printStackTrace();
        }
        finally{
            // Returning from finally makes every path, including the caught ones, end with retval.
            return retval;
        }
    }
}
