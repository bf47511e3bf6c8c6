package com.quanolin.psoho;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.SystemClock;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

public class AppUtils
{
    public static float scale = 1.0f;
    public static float lineWidth = 2.25f;
    public static boolean flagG = false;
    public static boolean debugEnabled = false;
    public static boolean autoSyncEnabled = false;
    public static boolean debugMode = false;
    public static boolean flagP = false;
    // Pre-defined colour constants
    public static final int colorOrange     = Color.rgb(255, 90, 0);
    public static final int colorLightBlue  = Color.rgb(217, 217, 255);
    public static final int colorPeriwinkle = Color.rgb(175, 175, 255);
    public static final int colorGrey       = Color.rgb(132, 131, 129);
    public static final int colorLightGrey  = Color.rgb(232, 231, 229);
    public static final int colorDarkRed    = Color.rgb(102, 0, 0);
    public static final int colorLightGreen = Color.rgb(195, 253, 184);

    public static boolean isAudioRecorded(Context context, SyncSettings syncData)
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

                // Only surveys under the visit whose subjectvisitid equals sessionId are checked.
                if (syncData.sessionId.equals(subjectVisitID))  {


                    Iterator surveysIterator = currentVisit.answersByField.entrySet().iterator();

                    while(surveysIterator.hasNext() && foundRecord == false)
                    {
                        Map.Entry surveyEntry = (Map.Entry)surveysIterator.next();

                        SurveyXmlParser currentSurvey = (SurveyXmlParser)surveyEntry.getValue();


                        String subjectVisitSurveyID = (String)currentSurvey.visitAttributes.get("subjectvisitsurveyid");

                        // The search stops at the first survey whose subjectvisitsurveyid equals
                        // syncData.lastError. A missing recordaudio counts as not "1". With no
                        // match, or on any exception, the result is false.
                        if (subjectVisitSurveyID.equals(syncData.lastError)){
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


    private static boolean addSurveyAfterCurrent(Context context, SyncSettings VARS, SurveyXmlParser svs, String targetTaskId, String xObjectId, String syncTask)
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

            Iterator mapIterator = ((SyncSettings)VARS).syncTask.studyVisits.entrySet().iterator();

            // Only the first visit whose studyvisitid equals VARS.notes is scanned.
            while (mapIterator.hasNext() && visitIsFound == false)
            {
                Map.Entry visitEntry = (Map.Entry)mapIterator.next();

                String mapEntryKey = visitEntry.getKey().toString();

                ListSettings currentVisit = (ListSettings) visitEntry.getValue();

                String itValue = (String)currentVisit.settings.get("studyvisitid");

                if (itValue.equals(((SyncSettings)VARS).notes))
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
                targetSVSId = buildSaveId(context, (SyncSettings)VARS, ((SyncSettings)VARS).deviceId);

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


    
    public static boolean changeTargetSurveyStatus(Context context, SyncSettings VARS, String newStatus, String surveyIdentifier, String callingFunction)
    {
        logMessage(3, "STARTING: XChangeTargetVisitSurveyStatus (whoami:" + callingFunction + "), " + surveyIdentifier + ", " + newStatus, context);
        
        boolean match_found = false;
        
        boolean found_good = false;
        
        try
        {
            Iterator itr = ((SyncSettings)VARS).connectionInfo.visits.entrySet().iterator();

            while (itr.hasNext() && found_good == false)
            {
                Map.Entry entr = (Map.Entry)itr.next();

                String kie = entr.getKey().toString();

                DataHolder q1 = (DataHolder) entr.getValue();

                // A visit without "subjectvisitid" throws here. The catch then ends the search and
                // returns whatever match_found holds.
                if (((String)q1.visitAttributes.get("subjectvisitid")).equals(((SyncSettings)VARS).sessionId))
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
                            if (newStatus.equals("1") && getVisitSurveyProperty(context, (SyncSettings)VARS,((SyncSettings)VARS).status, "synconcompletion").equals("1"))
                            {
                                logMessage(3, "Setting AN_AUTO_SYNC_IS_REQUESTED.B",context);
                                ((SyncSettings)VARS).flagOne = true;
                            }

                            // match_found is set before the event write, so an exception after
                            // this point still returns true.
                            found_good = true;

                            match_found = true;

                            ((SyncSettings)VARS).extraG = ss;

                            ((SyncSettings)VARS).extraF = newStatus;

                            String aliasname = (String)(v1.visitAttributes.get("aliasname"));

                            String cDesc = ((String)(v1.visitAttributes.get("altsurveyname")));

                            // Name precedence is aliasname first, then altsurveyname, then
                            // VARS.version.
                            String displayable_name = "";

                            if (cDesc != null && cDesc.length() > 0)
                            {
                                displayable_name = cDesc;
                            }
                            else
                            {
                                displayable_name = ((SyncSettings)VARS).version;
                            }

                            if (aliasname != null && aliasname.length() > 0)
                            {
                                displayable_name = aliasname;
                            }

                            EventLogWriter.writeEventFile(context, 1115, (SyncSettings)VARS, "", "Form, " + displayable_name + ", status set to: " + statusCodeToLabel(newStatus), "", "", "XChangeTargetVisitSurveyStatus");


                            // Marks the state for follow-up when the changed survey is one of the
                            // identifiers held in VARS. The value 105 is set without further
                            // explanation here.
                            if (surveyIdentifier.equals(((SyncSettings)VARS).status) || surveyIdentifier.equals(((SyncSettings)VARS).lastError) || surveyIdentifier.equals(((SyncSettings)VARS).version))
                            {
                                logMessage(3, "DIRTY.DangerXChangeTargetVisitSurveyStatus=DIRTY", context);

                                ((SyncSettings)VARS).scrollPosition = 105;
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
}
