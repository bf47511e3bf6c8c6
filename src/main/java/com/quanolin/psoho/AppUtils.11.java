package com.quanolin.psoho;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * Static helpers shared across screens: subject records and folders, study visit settings, server
 * calls and date/time formatting. Almost every method catches its own exceptions, logs them and
 * returns a fallback value instead of throwing.
 */
public class AppUtils {
	
	public static float scaleFactor = 1.0F;
	public static float spacingFactor = 2.25F;
	
	public static boolean debugMode = false;
	public static boolean isDebugMode = false;
	public static boolean featureEnabled = false;
	public static boolean modeActive = false;
	
    public static final int colorOrange = Color.rgb(255, 90, 0);
    public static final int colorLightBlue = Color.rgb(217, 217, 255);
	public static final int colorPeriwinkle = Color.rgb(175, 175, 255);
	public static final int colorLavender = Color.rgb(175, 125, 255);
	public static final int colorGrey = Color.rgb(132, 131, 129);
    public static final int colorLightGrey = Color.rgb(232, 231, 229);
    public static final int colorLightGreen = Color.rgb(195, 253, 184);
    public static final int colorYellow = Color.rgb(255, 255, 153);
	
	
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
    			
    			EventLogWriter.writeEventFile(context, 1060, qr, subjectvisitid, description, detail, subjectvisitsurveyid, "A.XDummySubjectCreate");
				    			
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
			EventLogWriter.writeEventFile(context, 1070, qr, subjectvisitid, description, detail, subjectvisitsurveyid, "B.XDummySubjectCreate");
			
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
	
	public static   String XGenerateRandomGUID(Context context)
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
	
	public static  boolean XUserPermissions(Context context, QueryRecord qr, String userpermissiontype)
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
	
	public static   boolean XIsOnlineCheck2(Context context, String whoami)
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
	
	
	public static  String getFirstSubjectVisitId(Context context, QueryRecord qr)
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
	
	
	public static   Date parseDateString(Context context, String s1) {
	    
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
	public static   String getStartPoint(Context context, QueryRecord qr, String studyvisitid)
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
	 * Removes the subject row, the visit row for qr.sessionId and the tblandroid3 rows, then
	 * deletes the subject folder. Each delete goes through executeSqlWithRetry.
	 */
	public static   void discardAbortedNewSubject(Context context, QueryRecord qr)
	{
		try
		{
			
			logMessage(3,"TBW: XDISCARDABORTEDNEWSUBJECT",context);
			
					String sql="";
					
					String subjectid=qr.subjectId;
					
					String lsubjectvisitid=qr.sessionId;
					
					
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
					// Unlike getStartPoint, a missing endpoint becomes "", not "0".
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
			qr.history.clear();

			String sql="";

			DbAdapter myDbHelper = new DbAdapter(context);
			myDbHelper.openRead(context);
			// Names come back sorted by fieldname.
			sql="SELECT fieldname from tblqueryfield where queryid='"+sqlText(qr.label)+"' order by fieldname;";

			Cursor cursor=myDbHelper.query(sql);
			if (cursor.moveToFirst()) 
			{ 
				do 
				{
					String fname=cursor.getString(0);
				
					 qr.history.add(fname);
				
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
	 * Stores qr.token as lastpageloaded on the survey whose id equals qr.lastError, inside the
	 * visit whose id equals qr.sessionId. It stops at the first match; with no match nothing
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
			 
				if (tsubjectvisitid.equals(qr.sessionId))
				{
					Iterator it1b = dd1a.answersByField.entrySet().iterator();
					while (it1b.hasNext()) 
					{
						Map.Entry pairs = (Map.Entry)it1b.next();

						SurveyXmlParser d1a=(SurveyXmlParser)pairs.getValue();

						String tsubjectvisitsurveyid=(String)d1a.visitAttributes.get("subjectvisitsurveyid");
				
						if (tsubjectvisitsurveyid.equals(qr.lastError))
						{
							d1a.visitAttributes.put("lastpageloaded", qr.token);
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
	
}
