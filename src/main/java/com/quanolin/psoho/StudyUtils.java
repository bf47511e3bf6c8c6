package com.quanolin.psoho;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

//utility
public class StudyUtils {
	
	public static float scale = 1;
	public static float lineWidth = 2.25f;

	public static boolean debugEnabled = false;
	public static boolean demoModeEnabled = false;
	public static boolean debugMode = false;

	public final static int colorGrey = Color.rgb(132, 131, 129);
	public final static int colorLightGreen = Color.rgb(195, 253, 184);

	/**
	 * Only 19- or 23-character values (yyyy-MM-dd HH:mm:ss, optionally with .SSS) are reformatted;
	 * anything else comes back unchanged. Fields are read by fixed position, and the separators
	 * are not checked.
	 */
	public static String formatDisplayDateTime(String t,boolean timeOnly,boolean twelveHr,boolean militaryFormat)
	{
		String ret = t;
		if (t.length() == 23 || t.length() == 19) {
			String yr = t.substring(0,4);
			String mo = t.substring(5,7);
			String day = t.substring(8,10);
			String hr = t.substring(11,13);
			String mi = t.substring(14,16);
			// an unknown month leaves the whole input in place of the month name
			String moname = t;
			if (mo.equals("01")) {moname = "Jan";}
			else if (mo.equals("02")) {moname = "Feb";}
			else if (mo.equals("03")) {moname = "Mar";}
			else if (mo.equals("04")) {moname = "Apr";}
			else if (mo.equals("05")) {moname = "May";}
			else if (mo.equals("06")) {moname = "Jun";}
			else if (mo.equals("07")) {moname = "Jul";}
			else if (mo.equals("08")) {moname = "Aug";}
			else if (mo.equals("09")) {moname = "Sep";}
			else if (mo.equals("10")) {moname = "Oct";}
			else if (mo.equals("11")) {moname = "Nov";}
			else if (mo.equals("12")) {moname = "Dec";}
			String tm = hr+":"+mi;
			if (twelveHr) {
				String ap = "AM";
				// A non-numeric hour throws NumberFormatException to the caller.
				int hrint = Integer.parseInt(hr.trim());
				// Hour 00 becomes "12 AM", 12 stays "12 PM", and 14 becomes "02 PM".
				if (hrint == 12) {
					ap = "PM";
				}
				else if (hrint > 12) {
					ap = "PM";
					hrint = hrint - 12;
				}
				else if (hrint == 0) {
					hrint = 12;
				}
				hr = String.valueOf(hrint);
				if (hr.length() == 1) {hr = "0"+hr;}
				tm = hr+":"+mi+" "+ap;
			}
			else {
				hr = String.valueOf(Integer.parseInt(hr.trim()));
				if (hr.length() == 1) {hr = "0"+hr;}
				tm = hr+":"+mi;
			}
			if (militaryFormat) {
				ret = day+moname+yr+" "+tm;
			}
			else {
				ret = moname + " " + day + " " + yr+ " " + tm;
			}
			// timeOnly still needs the full-length input, then drops the date.
			if (timeOnly) {ret = tm;}
		}
		return ret;
	}
	private static String formatTimestamp(Date date) {
		String pattern1 = "yyyy-MM-dd HH:mm:ss.SSS";
		// A new formatter on each call, because SimpleDateFormat holds mutable state and is not
		// thread safe. Its output is the 23-character form formatDisplayDateTime accepts.
		SimpleDateFormat formatter1 = new SimpleDateFormat(pattern1);
		return formatter1.format(date);
	}
	private static String sqlLiteral(Object v) {
		// A null value becomes the quoted text 'null', not SQL NULL.
		return DatabaseUtils.sqlEscapeString(String.valueOf(v));
	}
	private static Date addSecondsToDate(int sec, Date date){
		long t= date.getTime();
		// The long factor keeps the product from overflowing int; 3600 seconds adds 3,600,000 ms.
		Date result = new Date(t + (sec * 1000L));
		return result;
	}

	/**
	 * Returns a map from integer site ID to that site's attributes, or null on any parse or query
	 * failure. With allSites set, no access check runs.
	 */
	public static LinkedHashMap loadSitesForUser(Context context, String t, QueryRecord qr, boolean allSites) {
		LinkedHashMap ret = null;
		try {
			ret = new LinkedHashMap();
			String c = readTextFile(context, t, true);
			String ur = c;
			InputStream input;
			input = new ByteArrayInputStream(ur.getBytes());
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			Document doc = builder.parse(new InputSource(input));
			NodeList nl1 = doc.getElementsByTagName("siteinfo");
			for (int ac = 0;ac<nl1.getLength();ac++) {
				Element ele = (Element)nl1.item(ac);
				NodeList nl2 = ele.getElementsByTagName("tblsite");
				for (int ic = 0;ic<nl2.getLength();ic++) {
					NamedNodeMap attrs = nl2.item(ic).getAttributes();
					ResultMapHolder rmh = new ResultMapHolder();
					String siteID = "";
					for (int i=0;i<attrs.getLength();i++) {
						// Names are lowercased, so "SiteID" and "siteid" share one key and the
						// later one overwrites.
						String n = attrs.item(i).getNodeName().toLowerCase();
						String v = attrs.item(i).getNodeValue();
						if (n.equals("siteid")) {siteID = v;}
						rmh.fields.put(n,v);
					}
					// One tblsite without a siteid discards every site already collected and makes
					// the whole call return null.
					if (siteID.length() == 0) {return null;}
					// A repeated siteid replaces the earlier value but keeps its first position in
					// the map.
					if (allSites) {ret.put(Integer.parseInt(siteID), rmh);}
					else {
						String lq = "select count(1) from tbluseraccess where userid="+sqlLiteral(qr.userId)+" and active='1' and siteid="+sqlLiteral(siteID);
						String countStr = queryFirstString(lq,context);
						// A count that does not parse as an integer throws, and the catch below
						// then returns null for all sites.
						if (Integer.parseInt(countStr) > 0) {
							//get expiration date
							String exp = queryFirstString("select expirationdate from tbluseraccess where userid="+sqlLiteral(qr.userId)+" and active='1' and siteid="+sqlLiteral(siteID),context);
							String fexp = queryFirstString("select finalexpirationdate from tbluseraccess where userid="+sqlLiteral(qr.userId)+" and active='1' and siteid="+sqlLiteral(siteID),context);
							boolean b1 = false;
							boolean b2 = false;
							if (exp.length() > 0) {
								b1 = isDateNotPast(context,exp);
							}
							if (fexp.length() > 0) {
								b2 = isDateNotPast(context,fexp);
							}
							// b1 is also false when no expiration date is set, so an unset
							// expiration with a future final date shows the warning too.
							if (b1 == false && b2 == true) {
								logMessage(3,"EXCEPTION.Near Expiration: "+qr.userId,context);
								Toast.makeText(context,"Near Expiration Date",Toast.LENGTH_SHORT).show();
							}
							boolean d = true;
							// A site is dropped only when both dates are set and the final
							// expiration is past. With only one date set, it is kept.
							if (b2 == false && exp.length() > 0 && fexp.length() > 0) {d = false;}
							if (d) {ret.put(Integer.parseInt(siteID), rmh);}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			String s = "EXCEPTION: "+e.toString();
			logMessage(3,s,context);
			e.printStackTrace();
			ret = null;
		}
		return ret;
	}

	/**
	 * lastUpdateHolder is in and out. Key 0 must hold a timestamp string on entry and holds the
	 * greatest lastupdate seen on return. On failure this returns null and the holder is left
	 * unchanged.
	 */
	public static LinkedHashMap loadSubjectDemographics(String sid, String sgid, Context context, LinkedHashMap lastUpdateHolder) {
		LinkedHashMap ret = null;
		try {
			ret = new LinkedHashMap();
			String dt = (String)lastUpdateHolder.get(0);
			DbAdapter dbconn = new DbAdapter(context);
			dbconn.openRead(context);
			Cursor d = dbconn.query("SELECT a.demofield,a.demovalue, a.lastupdate from tblsubjectdetail a, tblsubject b where a.subjectid=b.subjectid and b.siteid=" + sqlLiteral(sgid) + " and a.subjectid=" + sqlLiteral(sid) + ";");
			if (d.moveToFirst()) {
				do {
					String esriKey = d.getString((0));
					String esriValue = d.getString(1);
					String t = d.getString(2);
					// Plain string comparison orders timestamps only while all share one
					// fixed-width format. A null timestamp throws.
					if (t.compareTo(dt) > 0) {dt = t;}
					// A repeated demofield keeps the value from the last row read.
					ret.put(esriKey, esriValue);
				} while (d.moveToNext());
			}
			d.close();
			dbconn.close();
			lastUpdateHolder.put(0, dt);
		} catch (Exception e) {String s = "EXCEPTION84: " + e.toString();logMessage(3, s, context);e.printStackTrace();ret = null;}
		return ret;
	}

    /**
     * Only messages containing "exception", in any case, get past the filter below, and those
     * starting with "planned" are dropped. So "plannedexception" notes and plain trace lines like
     * the STARTING or coordchange ones record nothing.
     */
    public static void logMessage(int one1,String msg1,Context cont) {
		try
		{
			if (!msg1.toLowerCase().contains("exception"))
			{
				return;
			}
			if (msg1.toLowerCase().startsWith("planned"))
			{
				return;
			}
			// With no context the nested call passes a message without "exception", so it returns
			// at the first check and cannot recurse again.
			if (cont == null) {logMessage(3,"no cont",null);return;}
	
			try {String message="EXC: "+msg1; EventLogWriter.writeEventFile(cont,999999,null,message,message,"","","mlog.exception");} catch(Exception e000) {logMessage(3,"failed to launch safe error report event entry",null);}
            try {Toast.makeText(cont,"EXC: "+msg1,Toast.LENGTH_LONG).show(); Toast.makeText(cont,"EXC: "+msg1,Toast.LENGTH_LONG).show();} catch (Exception eww) {}
			try {CleanupThread ct = new CleanupThread(msg1,cont); ct.start();}
			catch (Exception e1) {logMessage(3,"failed to launch safe error report bg thread",null);}
		}
		catch (Exception e2)
		{
			Log.e("devlog","MLog had an issue: "+e2.getMessage());
			e2.printStackTrace();
		}
	}
	
	//actions
	//////////////////////////////////////////////////////////////////////////////////////
	public static void createNotificationAlarm(Context cont,QueryRecord qr,long t,String t1,String t2)
	{
		logMessage(3,"STARTING: XCreateNotificationAlarm, t: "+t+", t1: "+t1+", t2: "+t2,cont);
		try
		{
			Intent intent = new Intent(cont, NotificationPublisher.class);
			// The action carries qr.step so each alarm gets its own PendingIntent. With request
			// code 0 and FLAG_UPDATE_CURRENT, a repeated action would replace the earlier pending
			// alarm instead of adding one.
			intent.setAction("dummy_action_"+qr.step);
			intent.putExtra(NotificationPublisher.extraNotificationId, qr.step);
			Notification notification = buildNotification(cont,t1,t2);
			String sf = "speech_it_is_time_to_complete_the_next_scheduled_form";
			// Five-minute wording is checked before ten-minute; any other text gets the generic
			// prompt.
			if (t2.toLowerCase().contains("5 min") || t2.toLowerCase().contains("five min")) {sf = "speech_five_minutes_until_the_next_scheduled_form";}
			else if (t2.toLowerCase().contains("10 min") || t2.toLowerCase().contains("ten min")) {sf = "speech_ten_minutes_until_the_next_scheduled_form";}
			intent.putExtra("soundfile",sf);
			intent.putExtra(NotificationPublisher.extraNotification, notification);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(cont, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);
			// Advanced only after the intent is built, so the next call uses a fresh action.
			qr.step++;
			// t is a delay in milliseconds on the elapsed-realtime clock, so wall-clock changes do
			// not shift the alarm. The wakeup type fires it even while the device sleeps.
			long futureInMillis = SystemClock.elapsedRealtime() + t;
			AlarmManager alarmManager = (AlarmManager) cont.getSystemService(Context.ALARM_SERVICE);
			alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
		}
		catch (Exception e)
		{
			String s = "EXCEPTION.XCreateNotificationAlarm: "+e.toString();
			logMessage(3,s,cont);
			e.printStackTrace();
		}
	}
	
	/**
	 * w 702 sets entryrequired to "1"; 703 and any other code set "0". Only the first page of the
	 * matched survey that holds objid is changed.
	 */
	public static void setEntryRequiredFlag(Context cont,QueryRecord qr,String objid,int w)
	{
		try
		{
			String entryrequired = "1";
			if (w == 702) {entryrequired = "1";}
			else if (w == 703) {entryrequired = "0";}
			else {logMessage(3,"a.what",cont);entryrequired = "0";}
			if (entryrequired.toLowerCase().startsWith("js#"))
			{
				logMessage(3,"EXCEPTION.C.need to change JS before reaching here!!!",cont);
			}
			Iterator qvIT = qr.studyData.visits.entrySet().iterator(); boolean kontinue = true;
			while(qvIT.hasNext() && kontinue)
			{
				Map.Entry pair1 = (Map.Entry) qvIT.next();
				String thiskey1 = pair1.getKey().toString();
				RecordData thisrd1 = (RecordData) pair1.getValue();
				// Only the first visit matching qr.notes is searched, even if none of its surveys
				// match qr.status.
				if (((String)thisrd1.settings.get("studyvisitid")).equals(qr.notes))
				{
					Iterator qv2IT = thisrd1.options.entrySet().iterator(); boolean kontinue2 = true;
					while(qv2IT.hasNext() && kontinue2)
					{
						Map.Entry pair2 = (Map.Entry) qv2IT.next();
						String thiskey2 = pair2.getKey().toString();
						ResponseMap thissv = (ResponseMap) pair2.getValue();
						String thisssid = ((String)thissv.attributes.get("surveyid"));
						if (((String)thissv.attributes.get("visitsurveyid")).equals(qr.status))
						{
							Iterator qv3IT = thissv.survey.pages.entrySet().iterator(); int qv3C = 0; boolean kontinue3 = true; boolean success = false;
							while(qv3IT.hasNext() && kontinue3)
							{
								Map.Entry pair3 = (Map.Entry) qv3IT.next();
								String thiskey3 = pair3.getKey().toString();
								FilterMaps thisfa = (FilterMaps) pair3.getValue();
								qv3C+=1;
								if (thisfa.secondMap.containsKey(objid))
								{
									((ControlData)thisfa.secondMap.get(objid)).attributes.put("entryrequired",entryrequired);
									kontinue3 = false; success = true;
								}
							}
							if (!success) {logMessage(3," trying to operated on nonexistent object: "+objid,cont);}
							kontinue2 = false;
						}
					}
					kontinue = false;
				}
			}
		}
		catch (Exception e)
		{
			String s = "EXCEPTION110: "+e.toString();
			logMessage(3,s,cont);
			e.printStackTrace();
		}
	}

	public static void changeElementCoordinate(Context cont,QueryRecord qr,String objid,String newcoord,String xory,String what)
	{
		logMessage(3,"XSurveyElementChangeCoord, obj: "+objid+", newcoord: "+newcoord+", xory: "+xory,cont);
		try
		{
			if (newcoord.toLowerCase().startsWith("js#"))
			{
				logMessage(3,"EXCEPTION.E.need to change JS before reaching here!!!",cont);
			}
			Iterator qvIT = qr.studyData.visits.entrySet().iterator(); boolean kontinue = true;
			while(qvIT.hasNext() && kontinue)
			{
				Map.Entry pair1 = (Map.Entry) qvIT.next();
				String thiskey1 = pair1.getKey().toString();
				RecordData thisrd1 = (RecordData) pair1.getValue();
				if (((String)thisrd1.settings.get("studyvisitid")).equals(qr.notes))
				{
					Iterator qv2IT = thisrd1.options.entrySet().iterator(); boolean kontinue2 = true;
					while(qv2IT.hasNext() && kontinue2)
					{
						Map.Entry pair2 = (Map.Entry) qv2IT.next();
						String thiskey2 = pair2.getKey().toString();
						ResponseMap thissv = (ResponseMap) pair2.getValue();
						String thisssid = ((String)thissv.attributes.get("surveyid"));
						if (((String)thissv.attributes.get("visitsurveyid")).equals(qr.status))
						{
							Iterator qv3IT = thissv.survey.pages.entrySet().iterator(); int qv3C = 0; boolean kontinue3 = true; boolean success = false;
							while(qv3IT.hasNext() && kontinue3)
							{
								Map.Entry pair3 = (Map.Entry) qv3IT.next();
								String thiskey3 = pair3.getKey().toString();
								FilterMaps thisfa = (FilterMaps) pair3.getValue();
								qv3C+=1;
								if (thisfa.secondMap.containsKey(objid))
								{
									ControlData objcd = (ControlData)thisfa.secondMap.get(objid);
									String oldcoordvalstr = (String)objcd.attributes.get(xory);
									if (isNumeric(oldcoordvalstr) && isNumeric(newcoord)) {}
									else {logMessage(3,"Exception.a.changecoord integer check failed (origvalstr: "+oldcoordvalstr+", newcoord: "+newcoord+")",cont);kontinue3 = false; success = true;continue;}
									if (((String)objcd.attributes.get("parentx")).equals("0") && ((String)objcd.attributes.get("parenty")).equals("0"))
									{
										logMessage(3,"("+what+"."+objid+") coordchange.No Parent Adjust Needed (b), new newcoord is "+newcoord,cont);
									}
									else
									{
										int adjNum = 0;
										try
										{
											if (xory.equals("x")) {adjNum = Integer.parseInt((String)objcd.attributes.get("parentx"));}
											else if (xory.equals("y")) {adjNum = Integer.parseInt((String)objcd.attributes.get("parenty"));}
										}
										catch (Exception e2)
										{
											logMessage(3,"plannedexception.. (coordchange) maybe, MS190220",cont);
										}
										// A zero or negative offset, a parse failure, or an axis
										// other than "x" or "y" leaves newcoord unchanged.
										if (adjNum > 0)
										{
											newcoord = String.valueOf(Integer.parseInt(newcoord)+adjNum);
											logMessage(3,"("+what+"."+objid+") coordchange.from adj: "+adjNum+", new newcoord is "+newcoord,cont);
										}
										else
										{
											logMessage(3,"("+what+"."+objid+") coordchange.No Parent Adjust Needed (a), new newcoord is "+newcoord,cont);
										}
									}
									// Measured after the parent offset is added. For example, old
									// x "30", newcoord "10" and parentx "40" store "50" and give
									// movedBy 20, which is then added to every child.
									int movedBy = Integer.parseInt(newcoord) - Integer.parseInt(oldcoordvalstr);
									objcd.attributes.put(xory,newcoord);
									// Cleared so the position and layout are recomputed from the
									// new attributes.
									objcd.cachedX = -1; objcd.cachedY = -1; objcd.cachedLayout = null;
									int old_index = objcd.level;
									// controls following the moved one with a deeper level are its children and move with it
									Iterator qv4IT = thisfa.secondMap.entrySet().iterator(); boolean kontinue4 = true; boolean hitparent = false;
									while(qv4IT.hasNext() && kontinue4)
									{
										Map.Entry pair4 = (Map.Entry) qv4IT.next();
										if (!hitparent)
										{
											if (pair4.getKey().toString().equals(objid))
											{
												logMessage(3,"hitparent",cont);
												hitparent = true;
											}
											continue;
										}
										ControlData o2cd = (ControlData)pair4.getValue();
										// The scan ends at the first following control whose level
										// is not deeper, so children must sit directly after their
										// parent in secondMap's iteration order.
										if (old_index >= o2cd.level) {kontinue4 = false;continue;}
										String v = (String)o2cd.attributes.get("fieldname");
										logMessage(3,"child.need to update xory: "+v,cont);
										// A non-numeric child is skipped without ending the scan
										// of later children.
										if (isNumeric((String)o2cd.attributes.get(xory))) {}
										else {logMessage(3,"Exception.b.changecoord integer check failed",cont);continue;}
										int newcord =  Integer.parseInt((String)o2cd.attributes.get(xory)) + movedBy;
										o2cd.attributes.put(xory,String.valueOf(newcord));
										o2cd.cachedX = -1; o2cd.cachedY = -1; o2cd.cachedLayout = null;
									}
									kontinue3 = false; success = true;
								}
							}
							if (!success) {logMessage(3," trying to operated on nonexistent object: "+objid,cont);}
							kontinue2 = false;
						}
					}
					kontinue = false;
				}
			}
		}
		catch (Exception e)
		{
			String s = "EXCEPTION112: "+e.toString();
			logMessage(3,s,cont);
			e.printStackTrace();
		}
	}
	
	
	//study repository
	public static void insertSubjectVisit(Context cont,QueryRecord qr,String t1,String t2,String t3,String t4,String t5,String t6,String t7,String t8,String t9)
	{
		try
		{
			Vector sql = new Vector();
			String a3 = "'";
			String newsv = "insert into tblsubjectvisit (localnew,subjectvisitid,subjectid,studyvisitid,aliasname,itr,scheduledstartdate,scheduledenddate,status,active,lastdevice,lastupdate) values ('1',"+sqlLiteral(t1)+","+sqlLiteral(t2)+","+sqlLiteral(t3)+","+sqlLiteral(t4)+","+sqlLiteral(t5)+","+sqlLiteral(t6)+","+sqlLiteral(t7)+","+sqlLiteral(t8)+",'1',"+sqlLiteral(t9)+","+a3+currentDateString(qr,0,true,true)+a3+");";
			sql.add(newsv);
			String subj = "update tblsubject set localnew='1',lastupdate="+a3+currentDateString(qr,0,true,true)+a3+" where subjectid="+sqlLiteral(t2)+";";
			sql.add(subj);
			// Both statements run in one batch: the new visit row, and the subject's localnew flag
			// with a fresh lastupdate.
			DbAdapter dbconn = new DbAdapter(cont); dbconn.openWrite(cont);
			dbconn.executeBatch(sql);
			dbconn.close();
		}
		catch (Exception e)
		{
			String s = "EXCEPTION146: "+e.toString();
			logMessage(3,s,cont);
			e.printStackTrace();
		}
	}
	
}
