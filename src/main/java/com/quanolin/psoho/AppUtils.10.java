package com.quanolin.psoho;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.Log;
import java.io.ByteArrayInputStream;
import java.util.Date;
import java.util.Iterator;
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

// Shared helpers: saved preference values (pause time, live error count, time travel),
// parsing of the user, subject, subject detail and device XML files, and lookups of
// properties of visits and visit surveys.
public class AppUtils {

	public static float scale = 1.00f;
	
	
	public static float lineWidth = 2.25f;
	
	public static boolean stateFlag = false;
	
	public static boolean auditEnabled = false;
	public static boolean debugLogging = false;
	public static boolean autoSyncEnabled = false;
	
	public static boolean isDrawing = false;
	
	public static boolean debugMode = false;
	
	public static boolean optionFlag = false;
	
	public static final int colorOrange = Color.rgb(255, 90, 0);

	public static final int colorPeriwinkle = Color.rgb(175, 175, 255);

	public static final int colorLavender = Color.rgb(175, 125, 255);

	public static final int colorGrey = Color.rgb(132, 131, 129);

	public static final int colorGrayAlt = Color.rgb(132, 131, 129);
	
	
	
	public static String getSubjectAliasName(Context context, SyncSettings syncSettings, String lastLoaded_subjectvisitid) {

		try {
			String aliasName = null;

			for (Map.Entry entry : (Set<Map.Entry>) syncSettings.connectionInfo.subjectVisits.entrySet()) {
				DataHolder childVisitSurvey = (DataHolder) entry.getValue();
				String xjaveypath = entry.getKey().toString();
				// A matching visit without an aliasname does not end the search, and later entries
				// are still checked. A null id throws and leads to a null return.
				if (lastLoaded_subjectvisitid.equals(childVisitSurvey.visitAttributes.get("subjectvisitid"))) {
					aliasName = (String) childVisitSurvey.visitAttributes.get("aliasname");
					if (aliasName != null)
						return aliasName;
				}
			}
			// With no alias found, this returns the four-letter string "null", not a null
			// reference. A real null means an exception occurred.
			return "null";
		}

		catch (Exception e) {
			logMessage(3, "EXCEPTION: " + e.toString(), context);
			e.printStackTrace();
			return null;
		}
	}
	
	public static LinkedHashMap parseUsers(Context context, String sfilePath) {
		
		try {
			LinkedHashMap xml_users = new LinkedHashMap();
			String S_userinfo_XML_resp = readTextFile(context,sfilePath, true);
			
			// getBytes() uses the platform default charset, which the parser then has to read back
			// correctly.
			ByteArrayInputStream bais = new ByteArrayInputStream(S_userinfo_XML_resp.getBytes());
			DocumentBuilderFactory bldf_registerDeviceXml = DocumentBuilderFactory.newInstance();
			DocumentBuilder bld_registerDeviceXml = bldf_registerDeviceXml.newDocumentBuilder();
			Document doc_registerDeviceXml = bld_registerDeviceXml.parse(new InputSource(bais));
			NodeList xmlNodes_userinfo = doc_registerDeviceXml.getElementsByTagName("userinfo");
			for (int i = 0; i < xmlNodes_userinfo.getLength(); i++) {
				Element xmlEl_userinfo = (Element) xmlNodes_userinfo.item(i);
				NodeList nlay = xmlEl_userinfo.getElementsByTagName("tbluser");
				for (int j = 0; j < nlay.getLength(); j++){
					Node nsubs = nlay.item(j);
					NamedNodeMap nnMap_tbluser = nsubs.getAttributes();
					String iuserid = "";
					SurveyIndex mm_tbluser = new SurveyIndex();
					for (int k = 0; k < nnMap_tbluser.getLength(); k++){
						// Attribute names are lowercased, so callers must look up fields with
						// lowercase keys.
						String sfield = nnMap_tbluser.item(k).getNodeName().toLowerCase();	
						String sfieldvalue = nnMap_tbluser.item(k).getNodeValue();
						if (sfield.equals("userid")){ iuserid = sfieldvalue; }															
						mm_tbluser.byName.put(sfield.toLowerCase(), sfieldvalue);				
					}
					// One tbluser without a userid makes the whole parse return null, not a
					// partial map. A repeated userid replaces the earlier entry but keeps the
					// earlier position in the LinkedHashMap.
					if (iuserid.length()==0) { return null; }	//Illegal, here finish wrong
					// getElementsByTagName searches all descendants, not only direct children of
					// this tbluser.
					NodeList xmlNodes_tbluseraccess = ((Element) nsubs).getElementsByTagName("tbluseraccess");
					for (int l = 0; l < xmlNodes_tbluseraccess.getLength(); l++){
						Node nn = xmlNodes_tbluseraccess.item(l);
						NamedNodeMap nnm_usergroupaccess = nn.getAttributes();
						String uuseraccessid = "";
						ResultMapHolder mm_currentAccess = new ResultMapHolder();
						for (int ii = 0; ii < nnm_usergroupaccess.getLength(); ii++){
							String currFieldName = nnm_usergroupaccess.item(ii).getNodeName().toLowerCase();				
							String currFieldValue = nnm_usergroupaccess.item(ii).getNodeValue();
							if (currFieldName.equals("useraccessid")){ uuseraccessid = currFieldValue; }
							mm_currentAccess.entries.put(currFieldName, currFieldValue);
						}
						// Same rule for access rows. A repeated useraccessid overwrites the
						// earlier row for that user.
						if (uuseraccessid.length()==0) { return null; }	//Illegal, here finish wrong
						mm_tbluser.byCode.put(uuseraccessid, mm_currentAccess);					
					}
					xml_users.put(iuserid, mm_tbluser);
				}			
			}
			return xml_users;
						
		} catch (Exception e) {
			logMessage(3, "EXCEPTION: " + e.toString(), context);
			e.printStackTrace();
			return null;
		}
	}
	
	// Bookkeeping is not saved yet; the call is only logged.
	public static boolean saveStepBookkeeping(Context context, SyncSettings syncSettings){
		// Stays true unless the logging call itself throws.
		boolean blnSuc = true;	
		try{				
			logMessage(3, "TBW -> XSaveStepBookkeeping", context);
		}
		catch(Exception e) {
			logMessage(3, "EXCEPTION140: " + e.toString(), context);
			e.printStackTrace();
			
			blnSuc = false;
		}
		return blnSuc;
	}
	
	// True unless a visit of the given visit group, met before the given subject visit,
	// has a status other than 1 or 7.
	public static boolean isVisitGroupComplete(Context context, SyncSettings syncSettings, String pvisitgroup,
			String psk_subjectvisitsurveyid) {
		logMessage(Log.DEBUG, "STARTING: XVisitGroupIsCompleteToThisPoint", context);
		try {
			Iterator it = syncSettings.connectionInfo.subjectVisits.entrySet().iterator();
			boolean ifound = false;
			// Entries are read in map order, and only those before the entry for
			// psk_subjectvisitsurveyid are checked. If that id is absent, every visit is checked.
			while (it.hasNext() && ifound == false) {
				Map.Entry pairs = (Map.Entry) it.next();
				DataHolder childVisitSurveyHolder = (DataHolder) pairs.getValue();
				String vsvid = (String) childVisitSurveyHolder.visitAttributes.get("subjectvisitid");
				if (vsvid.equals(psk_subjectvisitsurveyid)) {
					ifound = true;
				} else {
					String l_visitgroup = (String) childVisitSurveyHolder.visitAttributes.get("studyvisitid");
					// The visit's study visit id is replaced by that study visit's visitgroup
					// before the comparison.
					l_visitgroup = getStudyVisitField(context, syncSettings, l_visitgroup,"visitgroup");
					if (l_visitgroup.equals(pvisitgroup)) {
						String l_status = (String) childVisitSurveyHolder.visitAttributes.get("status");
						// Statuses 1 and 7 pass. Any other value, including an empty one, makes
						// the group incomplete. A missing status or visit id throws, and the catch
						// block also returns false.
						if (l_status.equals("1") || l_status.equals("7")) {

						} else {
							return false;
						}

					}
				}

			}
			return true;
		} catch (Exception e) {
			logMessage(Log.DEBUG, "EXCEPTION.XVisitGroupIsCompleteToThisPoint: " + e.toString(), context);
			e.printStackTrace();
			return false;
		}

	}

	public static Long clearTimeTravel(Context context) {
		try {
			SharedPreferences sharedpreferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
			Date currentDate = new Date();
			SharedPreferences.Editor edit = sharedpreferences.edit();
			// Stores the current wall-clock time in milliseconds. The method returns -1 whether or
			// not the write succeeds.
			edit.putLong("timetravel", currentDate.getTime());
			edit.commit();
			return (long) -1;
		} catch (Exception e) {
			logMessage(Log.DEBUG, "EXCEPTION.globClearTimeTravel: " + e.toString(), context);
			e.printStackTrace();
		}
		return (long) -1;
	}
	
	public static String getVisitDisplayName(Context context, SyncSettings syncSettings, String studyVisitId) {

		try {
			for (Map.Entry entry : (Set<Map.Entry>) syncSettings.syncTask.studyVisits.entrySet()) {
				RecordData currentOption = (RecordData) entry.getValue();
				if (currentOption.settings.get("studyvisitid").equals(studyVisitId)) {
					String name = (String) currentOption.settings.get("name");
					String displayName = (String) currentOption.settings.get("displayname");
					if (name == null) {
						name = "";
					}
					if (displayName == null) {
						displayName = "";
					}
					// displayname wins over name. When both are empty, the search goes on to later
					// study visits.
					if (displayName.length() > 0) {
						return displayName;
					} else if (name.length() > 0) {
						return name;
					}

				}
			}
			// The string "null" means not found. A real null means an exception occurred.
			return "null";

		} catch (Exception e) {
			logMessage(Log.DEBUG, "EXCEPTION: " + e.toString(), context);
			e.printStackTrace();
			return null;
		}
	}

	public static String getSvsProperty(Context context, SyncSettings syncSettings, String psubjectsurveyvisitid,
			String psoughtprop) {
		logMessage(Log.DEBUG, "STARTING: XGetPropertyFromSVSID", context);
		try {
			for (Map.Entry entry : (Set<Map.Entry>) syncSettings.connectionInfo.subjectVisits.entrySet()) {
				DataHolder currentSubjectVisit = (DataHolder) entry.getValue();
				String enwatchdogvisitsurveyid = syncSettings.sessionId;
				// The subject visit is matched by syncSettings.sessionId and the visit survey by
				// syncSettings.lastError.
				if (currentSubjectVisit.visitAttributes.get("subjectvisitid").equals(enwatchdogvisitsurveyid)) {
					for (Map.Entry entryVisitSurvey : (Set<Map.Entry>) currentSubjectVisit.answersByField
							.entrySet()) {
						SurveyXmlParser currentVisitSurvey = (SurveyXmlParser) entryVisitSurvey.getValue();
						if (currentVisitSurvey.visitAttributes.get("subjectvisitsurveyid").equals(syncSettings.lastError)) {
							String result = (String) currentVisitSurvey.visitAttributes.get(psoughtprop);
							if (result == null) {
								result = "";
							}
							return result;
						}
					}
				}
			}
			logMessage(Log.DEBUG, "plannedEXCEPTION,svs prop not found: " + psoughtprop, context);
			// An empty string means no match or a missing property. null is returned only after an
			// exception.
			return "";
		} catch (Exception e) {
			logMessage(Log.DEBUG, "EXCEPTION.XGetPropertyFromSVSID: " + e.toString(), context);
			e.printStackTrace();
			return null;
		}
	}	
	
	public static LinkedHashMap parseSubjects(Context context, String sfilePath) {
			
			try {
				LinkedHashMap xml_subjects = new LinkedHashMap();
				String S_subjectinfo_XML_resp = readTextFile(context,sfilePath, true);

				ByteArrayInputStream bais = new ByteArrayInputStream(S_subjectinfo_XML_resp.getBytes());
				DocumentBuilderFactory bldf_registerDeviceXml = DocumentBuilderFactory.newInstance();
				DocumentBuilder bld_registerDeviceXml = bldf_registerDeviceXml.newDocumentBuilder();
				Document doc_registerDeviceXml = bld_registerDeviceXml.parse(new InputSource(bais));
				NodeList xmlNodes_subjectinfo = doc_registerDeviceXml.getElementsByTagName("subjectinfo");

				for (int i = 0; i < xmlNodes_subjectinfo.getLength(); i++) {
					Element xmlEl_subjectinfo = (Element) xmlNodes_subjectinfo.item(i);
					NodeList nlay = xmlEl_subjectinfo.getElementsByTagName("tblsubject");

					for (int j = 0; j < nlay.getLength(); j++){

					        
						Node nsubs = nlay.item(j);
						NamedNodeMap nnMap_tblsubject = nsubs.getAttributes();
						
							String isubjectid = "";
						    ResultMapHolder mapSubj = new ResultMapHolder();
						    
							for (int k = 0; k < nnMap_tblsubject.getLength(); k++){
								String sfield = nnMap_tblsubject.item(k).getNodeName().toLowerCase();	
								String sfieldvalue = nnMap_tblsubject.item(k).getNodeValue();
								if (sfield.equals("subjectid")){ isubjectid = sfieldvalue; }															
							    mapSubj.entries.put(sfield.toLowerCase(), sfieldvalue);
							}		    							    							    							    			
							
							// A tblsubject without subjectid makes the whole parse return null. A
							// repeated subjectid replaces the earlier entry.
							if (isubjectid.length()==0) { return null; }	//Illegal, here finish wrong
							xml_subjects.put(isubjectid, mapSubj);					
						
					}
				}
				return xml_subjects;
			} catch (Exception e) {
				logMessage(3, "EXCEPTION: " + e.toString(), context);
				e.printStackTrace();
				return null;
			}
		}
	
	public static void registerAudioEnd(Context context, SyncSettings syncSettings) {
		logMessage(Log.DEBUG, "STARTING: XAudioRecordRegisterEnd", context);
		try {
			String sql1 = "";
			String strCurrDateString = currentDateString(syncSettings,
					0, true, false);
			String caption = syncSettings.caption;
			
			// sqlEscapeString wraps the value in single quotes and doubles any quote inside it.
			// String.valueOf turns a null into the text "null" before escaping.
			String dateLiteral = DatabaseUtils.sqlEscapeString(String.valueOf(strCurrDateString));
			// endtime and lastupdate receive the same timestamp, and localnew is set to '1'.
			sql1 = "update tblsurveymedia set localnew='1'," + " length='', endtime="
					+ dateLiteral + "," + " lastupdate="
					+ dateLiteral + " where mediaid="
					+ DatabaseUtils.sqlEscapeString(String.valueOf(caption)) + ";";

			executeSqlWithRetry(sql1, context, true);

			// Runs after the update, so the refreshed record reflects the new end time.
			refreshAudioRecord(context, syncSettings, caption);
		} catch (Exception e) {
			logMessage(Log.DEBUG, "EXCEPTION143: " + e.toString(), context);
			e.printStackTrace();
		}
	}
	
	public static Long getPauseTime(Context context) {
		try {
			SharedPreferences sharedpreferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
			// -1 means the pause time was never stored.
			return sharedpreferences.getLong("pausetime", -1);
		} catch (Exception e) {
			logMessage(Log.DEBUG, "EXCEPTION.globGetPauseTime: " + e.toString(), context);
			e.printStackTrace();
		}
		return (long) -1;
	}
	
	public static String getSubjectVisitSurveyId(Context context, SyncSettings syncSettings,
			String psurveyid_respectrules) {

		try {
			for (Map.Entry entry : (Set<Map.Entry>) syncSettings.connectionInfo.subjectVisits.entrySet()) {
				DataHolder currentSubjectVisit = (DataHolder) entry.getValue();
				String xjaveypath = entry.getKey().toString();
				if (currentSubjectVisit.visitAttributes.get("subjectvisitid").equals(syncSettings.sessionId)) {
					for (Map.Entry entryVisitSurvey : (Set<Map.Entry>) currentSubjectVisit.answersByField
							.entrySet()) {
						SurveyXmlParser currentVisitSurvey = (SurveyXmlParser) entryVisitSurvey.getValue();
						// visitsurveyid may be a comma-separated list, so both sides are wrapped
						// in commas to match whole items only. For example ",12,34," contains
						// ",34," but not ",3,".
						String xjaveyfsvsid = "," + (String) currentVisitSurvey.visitAttributes.get("visitsurveyid")
								+ ",";
						if (xjaveyfsvsid.contains("," + psurveyid_respectrules + ",")) {
							return (String) currentVisitSurvey.visitAttributes.get("subjectvisitsurveyid");
						}
					}
				}
			}
			return "";
		} catch (Exception e) {
			logMessage(3, "EXCEPTION: " + e.toString(), context);
			e.printStackTrace();
			return null;
		}
	}

	private static String getVisitSurveyProperty(Context context, SyncSettings syncSettings, String psubjectsurveyvisitid,
			String psoughtprop) {
		logMessage(Log.DEBUG, "STARTING: XGetPropertyFromVisitSurveyID", context);
		try {

			Iterator it = syncSettings.syncTask.studyVisits.entrySet().iterator();
			right: while (it.hasNext()) {

				Map.Entry pairs = (Map.Entry) it.next();
				RecordData currentVisit = (RecordData) pairs.getValue();
				Iterator it_surveypage = currentVisit.options.entrySet().iterator();
				while (it_surveypage.hasNext()) {
					Map.Entry pairs_surveypage = (Map.Entry) it_surveypage.next();
					ResponseMap currentSurveyPage = (ResponseMap) pairs_surveypage.getValue();
					String S_visitsurveyid = (String) currentSurveyPage.attributes.get("visitsurveyid");

					// The id is compared with visitsurveyid across the surveys of every study
					// visit.
					if (S_visitsurveyid.equals(psubjectsurveyvisitid)) {
						String result = (String) currentSurveyPage.attributes.get(psoughtprop);
						if (result == null) {
							result = "";
						}
						return result;
					}

				}

			}
			logMessage(Log.DEBUG, "EXCEPTION no hit in XGetPropertyFromVisitSurveyID", context);
			return "";
		} catch (Exception e) {
			logMessage(3, "EXCEPTION: " + e.toString(), context);
			e.printStackTrace();
			// Unlike the public lookups, this returns an empty string both on no match and on an
			// exception.
			return "";
		}

	}
	
	public static LinkedHashMap parseSubjectDetails(Context context, String sfilePath) {
		
		try {
			LinkedHashMap xml_subjectdetails = new LinkedHashMap();
			String S_subjectdetailinfo_XML_resp = readTextFile(context,sfilePath, true);

			ByteArrayInputStream bais = new ByteArrayInputStream(S_subjectdetailinfo_XML_resp.getBytes());
			DocumentBuilderFactory bldf_registerDeviceXml = DocumentBuilderFactory.newInstance();
			DocumentBuilder bld_registerDeviceXml = bldf_registerDeviceXml.newDocumentBuilder();
			Document doc_registerDeviceXml = bld_registerDeviceXml.parse(new InputSource(bais));
			NodeList xmlNodes_subjectdetailinfo = doc_registerDeviceXml.getElementsByTagName("subjectdetailinfo");
			for (int i = 0; i < xmlNodes_subjectdetailinfo.getLength(); i++) {
				Element xmlEl_subjectdetailinfo = (Element) xmlNodes_subjectdetailinfo.item(i);
				NodeList nlay = xmlEl_subjectdetailinfo.getElementsByTagName("tblsubjectdetail");
				for (int j = 0; j < nlay.getLength(); j++){
					Node nsubs = nlay.item(j);
					NamedNodeMap nnMap_tblsubjectdetail = nsubs.getAttributes();
					String isubjectdetailid = "";
					ResultMapHolder mapSubj = new ResultMapHolder();					    
					for (int k = 0; k < nnMap_tblsubjectdetail.getLength(); k++){
						String sfield = nnMap_tblsubjectdetail.item(k).getNodeName().toLowerCase();
						String sfieldvalue = nnMap_tblsubjectdetail.item(k).getNodeValue();
						if (sfield.equals("subjectdetailid")){ isubjectdetailid = sfieldvalue; }																		   
					    mapSubj.entries.put(sfield.toLowerCase(), sfieldvalue);
					}		    	

					// A tblsubjectdetail without subjectdetailid makes the whole parse return
					// null. A repeated id replaces the earlier entry.
					if (isubjectdetailid.length()==0) { return null; }	//Illegal, here finish wrong
					xml_subjectdetails.put(isubjectdetailid, mapSubj);
		           					
				}
			}
			return xml_subjectdetails;
		} catch (Exception e) {
			logMessage(3, "EXCEPTION: " + e.toString(), context);
			e.printStackTrace();
			return null;
		}
	}
	
	public static boolean isSurveyPageDrawable(Context context, SyncSettings syncSettings) {
		try {
			loop: for (Map.Entry entry : (Set<Map.Entry>) syncSettings.syncTask.studyVisits.entrySet()) {
				RecordData currentOption = (RecordData) entry.getValue();

				// The study visit is matched by syncSettings.notes and the survey by
				// syncSettings.version.
				if (currentOption.settings.get("studyvisitid").equals(syncSettings.notes)) {
					for (Map.Entry surveyIterator : (Set<Map.Entry>) currentOption.options.entrySet()) {
						ResponseMap currentSurvey = (ResponseMap) surveyIterator.getValue();
						if (currentSurvey.attributes.get("surveyid").equals(syncSettings.version)) {
							// The survey is loaded first because surveyAttributes are read right
							// after.
							currentSurvey.survey.loadSurveyIfNeeded("XIsThisSurveyPageDrawable");
							if (currentSurvey.survey.surveyAttributes.containsKey("drawablepages")) {
								// Only the exact value "1" counts as drawable. The answer comes
								// from the first matching survey.
								return ((String) currentSurvey.survey.surveyAttributes.get("drawablepages")).equals("1") ? true : false;
							} else {
								return false;
							}
						}
					}
				}

			}
		} catch (Exception e) {
			logMessage(3, "EXCEPTION: " + e.toString(), context);
			e.printStackTrace();

		}
		return false;
	}
	
	public static Long setPauseTime(Context context) {
		try {
			SharedPreferences sharedpreferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
			Date currentDate = new Date();
			SharedPreferences.Editor edit = sharedpreferences.edit();
			// Stores elapsedRealtime, which counts from boot. The value restarts after a reboot
			// and is not comparable with wall-clock times such as the one clearTimeTravel stores.
			edit.putLong("pausetime", SystemClock.elapsedRealtime());
			edit.commit();
			return (long) -1;
		}catch(Exception e) {
			logMessage(3, "EXCEPTION.globSetPauseTime: " + e.toString(), context);
			e.printStackTrace();
		}
		return (long) -1;
	}
	
	// An unset, empty or "0" status is reported as "2".
	public static String getSubjectVisitStatus(Context context, SyncSettings syncSettings, String subjectvisitid) {
		String result;
		try {
			for (Map.Entry entry : (Set<Map.Entry>) syncSettings.connectionInfo.subjectVisits.entrySet()) {
				DataHolder currentChild = (DataHolder) entry.getValue();
				String xjaveypath = entry.getKey().toString();
				if (currentChild.visitAttributes.get("subjectvisitid").equals(syncSettings.sessionId)) {
					for (Map.Entry entryVisitSurvey : (Set<Map.Entry>) currentChild.answersByField
							.entrySet()) {
						SurveyXmlParser currentVisitSurvey = (SurveyXmlParser) entryVisitSurvey.getValue();
						// The subjectvisitid argument is compared with each visit survey's
						// subjectvisitsurveyid, within the subject visit selected by sessionId.
						if (currentVisitSurvey.visitAttributes.get("subjectvisitsurveyid").equals(subjectvisitid)) {
							result = (String) currentVisitSurvey.visitAttributes.get("status");
							if (result != null) {
								if (result.equals("0") || result.equals("")) {
									return "2";
								} else {
									return result;
								}
							}
							return "2";
						}
					}
				}

			}
		} catch (Exception e) {
			logMessage(3, "EXCEPTION: " + e.toString(), context);
			e.printStackTrace();
		}
		// null means no matching visit survey or an exception, which callers can tell apart from
		// the default "2".
		return null;
	}

	public static LinkedHashMap parseDevices(Context context, String sfilePath) {
		
		
		try {
			LinkedHashMap xml_devices = new LinkedHashMap();
			String S_deviceinfo_XML_resp = readTextFile(context,sfilePath, true);

			ByteArrayInputStream bais = new ByteArrayInputStream(S_deviceinfo_XML_resp.getBytes());
			DocumentBuilderFactory bldf_registerDeviceXml = DocumentBuilderFactory.newInstance();
			DocumentBuilder bld_registerDeviceXml = bldf_registerDeviceXml.newDocumentBuilder();
			Document doc_registerDeviceXml = bld_registerDeviceXml.parse(new InputSource(bais));
			NodeList xmlNodes_deviceinfo = doc_registerDeviceXml.getElementsByTagName("deviceinfo");

			for (int i = 0; i < xmlNodes_deviceinfo.getLength(); i++) {
				Element xmlEl_deviceinfo = (Element) xmlNodes_deviceinfo.item(i);
				NodeList nlay = xmlEl_deviceinfo.getElementsByTagName("tbldevice");

				for (int j = 0; j < nlay.getLength(); j++) {
					
					Node nsubs = nlay.item(j);
					NamedNodeMap nnMap_tbldevice = nsubs.getAttributes();
					String idevice = "";
					
					ResultMapHolder mapSubj = new ResultMapHolder();
					
					for (int k = 0; k < nnMap_tbldevice.getLength(); k++) {
						String f = nnMap_tbldevice.item(k).getNodeName().toLowerCase();
						String v = nnMap_tbldevice.item(k).getNodeValue();
						if (f.equals("deviceid")){ idevice = v; }
						mapSubj.entries.put(f, v);
					}

					// A tbldevice without deviceid makes the whole parse return null. A repeated
					// deviceid replaces the earlier entry.
					if (idevice.length()==0) { return null; }	//Illegal, here finish wrong
					xml_devices.put(idevice, mapSubj);
		            
				}
			}
			return xml_devices;
		} catch (Exception e) {
			logMessage(3, "EXCEPTION: " + e.toString(), context);
			e.printStackTrace();
			return null;
		}
	}

	public static boolean loadSurveyFromXml(Context context, SyncSettings syncSettings) {

		logMessage(Log.DEBUG, "STARTING: XInitializeLoadSurveyFromXML", context);

		try {
			
			logMessage(Log.DEBUG, "STARTING: XInitializeLoadSurveyFromXML.xvisitsurveyid: " + syncSettings.status, context);

			Iterator it = syncSettings.syncTask.studyVisits.entrySet().iterator();
			right: while (it.hasNext()) {
				Map.Entry pairs = (Map.Entry) it.next();
				String xjaveypath = pairs.getKey().toString();

				RecordData currentOption = (RecordData) pairs.getValue();

				if (currentOption.settings.get("studyvisitid").equals(syncSettings.notes)) {
					Iterator it_svisit = currentOption.options.entrySet().iterator();
					while (it_svisit.hasNext()) {
						Map.Entry pairs_svisit = (Map.Entry) it_svisit.next();
						String xjaveypath_svisit = pairs_svisit.getKey().toString();
						ResponseMap currentSurvey = (ResponseMap) pairs_svisit.getValue();
						String sstudyvisitid = (String) currentSurvey.attributes.get("surveyid");
						// The study visit is matched by syncSettings.notes and the survey by
						// syncSettings.status compared with visitsurveyid.
						if (currentSurvey.attributes.get("visitsurveyid").equals(syncSettings.status)) {
							currentSurvey.survey.loadSurveyIfNeeded("XInitializeLoadSurveyFromXML");
							// Returns true at the first match, once loadSurveyIfNeeded has
							// returned without throwing.
							return true;
						}
					}
				}

			}
			logMessage(3, "looks like im returning false", context);
			return false;
		} catch (Exception e) {
			logMessage(3, "EXCEPTION: " + e.toString(), context);
			e.printStackTrace();
		}
		return false;

	}	
	
	// Page height divided by width of the active survey form, inverted when rotation is allowed.
	public static Double getActiveFormHeightToWidthRatio(Context context, SyncSettings syncSettings) {
		// Stays 100.0 when no visit survey matches. A missing or non-numeric page size throws and
		// makes the method return null.
		Double result = 100.0;
		try {
			Iterator it = syncSettings.syncTask.studyVisits.entrySet().iterator();
			right: while (it.hasNext()) {
				Map.Entry pairs = (Map.Entry) it.next();
				String xjaveypath = pairs.getKey().toString();
				RecordData currentOption = (RecordData) pairs.getValue();

				if (currentOption.settings.get("studyvisitid").equals(syncSettings.notes)) {
					Iterator it_svisit = currentOption.options.entrySet().iterator();
					while (it_svisit.hasNext()) {
						Map.Entry pairs_svisit = (Map.Entry) it_svisit.next();
						String xjaveypath_svisit = pairs_svisit.getKey().toString();
						ResponseMap currentSurvey = (ResponseMap) pairs_svisit.getValue();
						String sstudyvisitid = (String) currentSurvey.attributes.get("surveyid");
						if (currentSurvey.attributes.get("visitsurveyid").equals(syncSettings.status)) {
							currentSurvey.survey.loadSurveyIfNeeded("XGetActiveFormHeightToWidthRatio");
							String spageheight = (String) currentSurvey.survey.surveyAttributes.get("pageheight");
							String spagewidth = (String) currentSurvey.survey.surveyAttributes.get("pagewidth");

							// Worked example: pageheight "1100" and pagewidth "850" give about
							// 1.294; with allowrotation "1" the inverse, about 0.773. A "0" width
							// gives Infinity rather than an exception, because this is double
							// division.
							result = Double.parseDouble(spageheight) / Double.parseDouble(spagewidth);
							
							if(currentSurvey.survey.surveyAttributes.containsKey("allowrotation") && ((String) currentSurvey.survey.surveyAttributes.get("allowrotation")).equals("1")) { 
								logMessage(3, "XGetActiveFormHeightToWidthRatio.wsvs.rotation activated", context);
								result = Double.parseDouble(spagewidth)/Double.parseDouble(spageheight);
							}
						    
							// Leaves both loops at the first matching visit survey, so later
							// matches are never read.
							break right;
						}
					}

				}

			}
		} catch (Exception e) {
			logMessage(3, "EXCEPTION.getactiveformheighttowidthratio: " + e.toString(), context);
			e.printStackTrace();
			return null;
		}
		return result;
	}
	
	public static Long getLiveErrorCount(Context context) {
		try {
			SharedPreferences sharedpreferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
			// -1 means no error count was ever stored. A failure also gives -1.
			return sharedpreferences.getLong("liveerrorcount", -1);

		} catch (Exception e) {
			logMessage(Log.DEBUG, "EXCEPTION.globGetLiveErrorCount: " + e.toString(), context);
			e.printStackTrace();

		}
		return (long) -1;
	}	

}
