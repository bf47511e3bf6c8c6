package com.quanolin.psoho;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.os.SystemClock;
import android.text.Html;
import android.text.Spanned;
import android.widget.Toast;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

// Static helpers that look up pages, visits and subjects, render paths and HTML,
// read files and handle sync state and field updates.
@SuppressWarnings("unchecked")
public class AppUtils {

    public static float scale = 1;
    public static float lineWidth = (float) 2.25;
    public static int backgroundColor = Color.rgb(240, 240, 255);
    public static boolean flagG = false;
    public static boolean debugEnabled = false;
    public static boolean debugMode = false;
    public static boolean isDebugMode = false;
    public static boolean flagP = false;

    public final static int colorOrange = Color.rgb(255, 90, 0);
    public final static int colorLightBlue = Color.rgb(217, 217, 255);
    public final static int colorPeriwinkle = Color.rgb(175, 175, 255);
    public final static int colorGrey = Color.rgb(132, 131, 129);
    public final static int darkRedColor = Color.rgb(102,0,0);

    public static boolean smartSwitchByVisitSurveyId(SyncSettings syncSettings, String xSVisitSurveyId, String xSVisitSurveyAliasList, Context context, String whoami)
    {

        logMessage(3, "STARTING: XSmartSwitchByVisitSurveyID, vs:" + xSVisitSurveyId + ", svs:" + xSVisitSurveyAliasList+ ", whoami: " + whoami,context);
        try
        {
            boolean actionWasTaken = false;
            boolean hit = false;
            //looking in all subjects for each subjectVisitID
            //looking through each visitSurvey for this subjectVisitID
            //looking through each of these visitSurveys and searching by visitSurveyID, subjectVisitID or surveyID, or aliasName

            Iterator mit = syncSettings.connectionInfo.subjectVisits.entrySet().iterator();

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
                // searched. A null sessionId throws here, and the method returns false.
                if (syncSettings.sessionId.equals(testSubjectVisitId)) //they are the same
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
                            syncSettings.token = "0";
                            // The token stays "0" when the status is not "1" and lastpageloaded is
                            // missing.
                            String xSVisitStatusValue = (String)classVisitSurvey.visitAttributes.get("status");
                            if (xSVisitStatusValue == null) xSVisitStatusValue = "";
                            if (xSVisitStatusValue.equals("1"))
                            {
                                syncSettings.token = "0";
                            }
                            else
                            {
                                if (classVisitSurvey.visitAttributes.containsKey("lastpageloaded")) //just in case
                                {
                                    syncSettings.token = (String)classVisitSurvey.visitAttributes.get("lastpageloaded");
                                }
                                else {logMessage(3,"NOT FOUND lastpageloaded",context);}
                            }

                            // A progressPercent of 103 is kept, and the token is replaced by
                            // findFirstPageWithQueryFields. Any other value is overwritten with
                            // 100.
                            if (syncSettings.progressPercent == 103)
                            {
                                //survey flagged for last page returning
                                syncSettings.token = findFirstPageWithQueryFields(context,syncSettings);
                                logMessage(3, "xpageindex: "+ syncSettings.token, context);
                            }
                            else
                                syncSettings.progressPercent = 100;

                            // These fields hold the matched ids for later steps. The status field
                            // is what setFieldUneditable compares against visitsurveyid.
                            syncSettings.lastError = xSubjectVisitSurveyId;
                            syncSettings.version = xSurveyId;
                            syncSettings.status = xSVisitSurveyIdCurrent;
                            actionWasTaken = true;
                        }
                    }
                }
            }
            // applyAliasesOnFormLoad runs before runAction, so the action sees the aliases
            // together with the token and ids set above.
            if (actionWasTaken)
            {
                applyAliasesOnFormLoad("XSmartSwitchByVisitSurveyIDorSVSID", syncSettings, context); //always run
                syncSettings.syncTask.runAction("XSVSSwitchFromFormMenu");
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
            // Any failure returns false. Fields already assigned above, such as the token, keep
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


	
	public static String getFieldNames(Context context, SyncSettings syncSettings)
	{
		try
		{
			String title = "";
			Iterator mit = syncSettings.syncTask.fieldValues.entrySet().iterator();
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

	public static String seekStudyVisitIdAtIndex(Context context, SyncSettings syncSettings, int index)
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
	public static String doFieldReplacements(Context context, String text, SyncSettings syncSettings, boolean logResult)
	{
		try
		{
			long startTime = SystemClock.uptimeMillis();
			String result;
			// && binds tighter than ||. Text of 40 or more characters is always token-replaced.
			// Shorter text starting with "$ne" or "-|-$ne" is handed whole to buildQueryString,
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
						// buildQueryString before resolving. Quotes are stripped from every value.
						String fieldValue = resolveValue(context,
								parts[i].toLowerCase().startsWith("$ne.") ? buildQueryString(context, syncSettings, parts[i].toLowerCase()) : parts[i])
								.replace("'", "").replace("\"", "");
						result = replaceText(result, "-|-" + parts[i] + "-|-", fieldValue);
					}
				}
				long endTime = SystemClock.uptimeMillis();
				if (endTime - startTime > 50L)
					logMessage(3, "XDoFieldReplacementsExpressVersion took time: " + String.valueOf(endTime - startTime), context);
				if (logResult)
					logMessage(3, "XDoFieldReplacementsExpressVersion returning: " + result, context);
				return result;
			}
			result = buildQueryString(context, syncSettings, text.toLowerCase().replace("-|-", ""));
			return result;
		}
		catch(Exception e)
		{
			logMessage(3, "EXCEPTION.XDoFieldReplacementsExpressVersion: "+ e.toString(), context);
			e.printStackTrace();
		}

		return null;
	}

	public static String encodeText(Context context, String text, String key, int method)
	{
		try
		{
			String result = "";
			if (method == 1) result = encryptToBase64(context, text, key);
			else if (method == 2) result = encodeWithKey(text, key);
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
			// Only a ".xab" name, in any case, together with decodeXab, goes to XabFileReader.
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
			return XabFileReader.readText(context, filePath);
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
			String res = sendRequest("    <key>syncack</key>\n" + entry, context, "XAcknowlegeSyncSuccess", "", false);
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

	public static void updateParticipantHeader(Context context, SyncSettings syncSettings, String whoami)
	{
		logMessage(3,"STARTING: XUpdateParticipantHeader.whoami: "+ whoami,context);
		try
		{
			Iterator mit = syncSettings.syncTask.fieldValues.entrySet().iterator();
			String title = "";
			while (mit.hasNext())
			{
				Map.Entry pairs = (Map.Entry)mit.next();
				String mainObjectName = pairs.getKey().toString();
				ResultMapHolder classStudyVisit  = (ResultMapHolder) pairs.getValue();

				// Values of fields flagged inname "1" are joined with single spaces in map order.
				// On failure, visitDate keeps its old value.
				if (classStudyVisit.entries.get("inname") != null && ((String)classStudyVisit.entries.get("inname")).equals("1"))
				{
					if (title.length() > 0) title = title + " ";
					title = title + getDemoValue(context, syncSettings, mainObjectName) ;
				}
			}

			syncSettings.visitDate = title;
		}
		catch(Exception e)
		{
			logMessage(3,"EXCEPTION100.XUpdateParticipantHeader: "+ e.toString(), context);
			e.printStackTrace();
		}
	}

	
	
	public static void setFieldUneditable(Context context, SyncSettings syncSettings, String targetName, int setUneditableTrueOrFalse)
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
	
					if (((String)classStudyVisit.settings.get("studyvisitid")).equals(syncSettings.notes))
					{
						Iterator aza = classStudyVisit.options.entrySet().iterator();
						int loopsvs = 0;
						while (aza.hasNext() && loopsvs == 0) //for each of the visit surveys
						{
							Map.Entry pairs3 = (Map.Entry)aza.next();
							VisitSurvey classVisitSurvey  = (VisitSurvey)pairs3.getValue();
	
							// syncSettings.status holds the visitsurveyid stored by
							// smartSwitchByVisitSurveyId. syncSettings.notes must hold the
							// studyvisitid. Only the first match is used at each level.
							if (((String)classVisitSurvey.attributes.get("visitsurveyid")).equals(syncSettings.status))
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



}
