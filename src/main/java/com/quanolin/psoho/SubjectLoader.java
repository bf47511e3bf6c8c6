/*
 * Builds an in-memory picture of one subject. Demographic detail rows come from the subject detail
 * table, padded with empty rows for every study subject field that is not stored locally, and
 * visits come from the subject visit table. The constructor runs loadProperties once. For visits
 * matching the filter, it reads the svs_ form files and svsubjectdetailinfo.xab from each visit's
 * SV_ folder, or rebuilds missing forms with fixMissingSvs. It then calls addFreshVisits, which
 * uses the per-study-visit counts and highestItr to create, save and record new visits. rows and
 * visits hold the results.
 */
package com.quanolin.psoho;

import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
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

public class SubjectLoader
{
	public Context context;
	public String studyId, siteId, subjectId;
	public StudyXmlLoader study;
	/**
	 * Detail rows keyed by the Integer subjectCount at insertion, so keys run 0, 1, 2 in load
	 * order. Each value is a ResultMapHolder with demofield, demovalue, localonly, subjectvisitid
	 * and lastupdate entries.
	 */
	public LinkedHashMap rows = new LinkedHashMap();
	/**
	 * Visits keyed by Integer itr: loaded visits by their row position, fresh ones by highestItr
	 * after it is raised. Each DataHolder keeps the visit columns in visitAttributes and its forms
	 * in answersByField.
	 */
	public LinkedHashMap visits = new LinkedHashMap();

	/**
	 * Either one subjectvisitid, whose visit alone gets its form files read, or ALL for every
	 * visit; with the empty default no visit's files are read.
	 */
	private String filterSvId = "";
	/**
	 * Largest itr among loaded visits. With three loaded visits (itr 0 to 2) the next fresh visit
	 * gets 3, and with none the first gets 1.
	 */
	private int highestItr=0;
	private QueryRecord idGenerator;
	private String userName;

	/**
	 * Stores the arguments and then loads everything at once. If loading reports failure,
	 * idGenerator is set to null. Any exception is only logged, leaving rows and visits as far as
	 * they were filled.
	 */
	public SubjectLoader(Context c, String sid, String sbid, String subid, StudyXmlLoader loadedStudy, String usrnme, String svIdF, QueryRecord idg, String whoami)
	{
		try
		{
			context = c;
			AppUtils.logMessage(3,"STARTING ClassSubject Load, whoami: " + whoami + ", filterdetail: " + svIdF,context); 
			studyId = sid;
			siteId = sbid;
			subjectId = subid;
			study = loadedStudy;
			userName = usrnme;
			filterSvId = svIdF;
			idGenerator = idg;

			boolean b = loadProperties();
			if (!b) { idGenerator = null; }
		}
		catch (Exception err)
		{
			AppUtils.logMessage(3,"EXCEPTION.classsubject: " + err.toString(),c);
			err.printStackTrace();				
		}
	}
	
	/**
	 * Reads the XML text of an svsubjectdetailinfo.xab file and appends one row per
	 * tblsubjectdetail element found under each svsubjectdetailinfo element. It continues the
	 * shared subjectCount, so these rows follow the database rows. Attributes are matched by
	 * lowercased name after passThrough: unknown ones are ignored, missing ones stay empty, and
	 * localonly is always empty here. A read or parse failure is logged and ends only this file,
	 * keeping the rows already added.
	 */
	private void parseDetailInfo(String subjectVisitId, String fileName)
	{
		try
		{	
			String xml = AppUtils.readTextFile(context, fileName, true);
			  
			InputStream fromString = new ByteArrayInputStream(xml.getBytes());
        	DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        	Document doc = builder.parse(new InputSource(fromString));

			// ### application parent loop
			NodeList svsdetail_list = doc.getElementsByTagName(AppUtils.asIs("svsubjectdetailinfo",1));
			int rowcount=0;				
			for (int i = 0; i < svsdetail_list.getLength(); i++)
			{	
				NodeList tblsubjectdetail_list = ((Element)svsdetail_list.item(i)).getElementsByTagName(AppUtils.asIs("tblsubjectdetail",1));				

				// detail column loop
				for (int a = 0; a < tblsubjectdetail_list.getLength(); a++)
				{
					NamedNodeMap atts = tblsubjectdetail_list.item(a).getAttributes();

					String demofield="", demovalue="", localonly="", svId = "", lastUpdate = "";
					for (int j = 0; j < atts.getLength();j++)
					{
						String key = atts.item(j).getNodeName().toLowerCase();
						String value = atts.item(j).getNodeValue();
						
						key = AppUtils.passThrough(key, 2);
						// An attribute named id is only logged; it fills no column.
						if (key.toLowerCase().equals("id"))
						{
							AppUtils.logMessage(3,"b.unspecific 'id' tag hit",context);
						}
						
						if (key.equals("demofield"))
							{ demofield = value; }
						else if (key.equals("demovalue"))
							{ demovalue = value; }
						else if (key.equals("subjectvisitid"))
							{ svId = value; }	
						else if (key.equals("lastupdate"))
							{ lastUpdate = value; }
					}
					
					// grab and add all rows to array
					ResultMapHolder rmh = new ResultMapHolder();
					rmh.entries.put("demofield",demofield);
					rmh.entries.put("demovalue",demovalue);
					rmh.entries.put("localonly",localonly);
					rmh.entries.put("subjectvisitid",svId);
					rmh.entries.put("lastupdate",lastUpdate);					
					rows.put(subjectCount++, rmh);
					rowcount++;
					
				}
			}
		}
		catch (Exception smx)
		{
			AppUtils.logMessage(3,"EXCEPTION.seekandaddsvsubjectdetailinfofromxmltohashmap: " + smx.toString(),context);
			smx.printStackTrace();
		}			
	}
	
	/**
	 * Next key for rows. loadProperties resets it to zero and parseDetailInfo runs inside it, so
	 * all rows get distinct, consecutive keys.
	 */
	private int subjectCount;
	/**
	 * Fills rows and visits, then appends fresh visits. Returns false if fixMissingSvs or
	 * addFreshVisits fails or anything throws, and true otherwise. The order matters: loaded
	 * visits must set highestItr and the per-study-visit counts before addFreshVisits reads them.
	 */
	private boolean loadProperties() // called on object creation
	{
		AppUtils.logMessage(3,"STARTING ClassSubject.LoadProperties",context);	

		try{
			subjectCount=0;
			// Names of the fields found in the local table; padding with study fields skips these.
			Vector localFields = new Vector();

			// ### load columns to temp array, will merge for data return
			String sql = "SELECT demofield,demovalue,localonly,subjectvisitid,lastupdate from tblsubjectdetail where " +
					"subjectid='" + String.valueOf(subjectId).replace("'", "''") + "' and (subjectvisitid='');";
			
			DbAdapter db = new DbAdapter(context);
			db.openRead(context);
			Cursor cur = db.query(sql);
			
			String demofield;
			if (cur.moveToFirst())
			{
				do
				{
					demofield = cur.getString(0);
					String demovalue = cur.getString(1);					
					String localonly = cur.getString(2);
					String svId = cur.getString(3);
					String lastUpdate = cur.getString(4);

					// The query already restricts subjectvisitid to empty, so every field loaded
					// here is recorded.
					if (svId.length()==0)
						{ localFields.add(demofield); }
					
					// A null or literal "null" localonly is stored as empty.
					if (localonly==null) { localonly = ""; }
					else if (localonly.equals("null")) { localonly = ""; }
					
					//grab and add all rows to array
					ResultMapHolder rmh = new ResultMapHolder();
					rmh.entries.put("demofield",demofield);
					rmh.entries.put("demovalue",demovalue);
					rmh.entries.put("localonly",localonly);
					rmh.entries.put("subjectvisitid",svId);
					rmh.entries.put("lastupdate",lastUpdate);
					rows.put(subjectCount++, rmh);
				}
				while (cur.moveToNext());
			}

			cur.close();
			db.close();
			
			// ### all right, now add all other empty subjectdetail fields
			Iterator it = study.subjectItems.entrySet().iterator();
			while (it.hasNext())
			{
				@SuppressWarnings("rawtypes")
				Map.Entry pairs = (Map.Entry)it.next();
				demofield = pairs.getKey().toString();
				ResultMapHolder drr = (ResultMapHolder)pairs.getValue();
				if (!localFields.contains(demofield))
				{
					ResultMapHolder rmh = new ResultMapHolder(); // Holds subjectdetail table's field list, and data.
					rmh.entries.put("demofield",demofield);
					rmh.entries.put("demovalue","");
					rmh.entries.put("localonly","");
					rmh.entries.put("subjectvisitid","");
					String dt = AppUtils.currentDateString(idGenerator, 0, false, true);
					rmh.entries.put("lastupdate",dt);
					rows.put(subjectCount++, rmh);
				}
			}
			
			
			// ### Now Load Subject Visits
			LinkedHashMap visitIdsAndNumberCountsHash = new LinkedHashMap();
			// Ordered by itr, then subjectvisitid. Position in this order, not the stored itr
			// column, becomes each visit's itr below.
			sql = "SELECT subjectvisitid,studyvisitid,aliasname,scheduledstartdate,scheduledenddate,userscheduledate," +
					"actualstartdate,actualenddate,status,active,removefromdevice,removefrommaster " +
					"from tblsubjectvisit where subjectid='" + String.valueOf(subjectId).replace("'", "''") + "' " +
					"order by itr,subjectvisitid;";		

			db = new DbAdapter(context);
			db.openRead(context);
			cur = db.query(sql);
						
			// Folders follow main/STUDY_<study>/SITE_<site>/SUBJECT_<subject>/SV_<subjectvisitid>;
			// main is created if absent.
			String storagePath = AppUtils.getStoragePath(context);
			String mainPath = storagePath + "/main";
			AppUtils.createDirIfNotExists(context, mainPath);

			String studyPath = mainPath + "/STUDY_" + studyId;
			String sitePath = studyPath + "/SITE_" + siteId;
			String sbPath = sitePath + "/SUBJECT_" + subjectId;
			String svPath = "", itr = "";
			
			// ### populate the visit names
			int row=0;
			// The finally closes cursor and database even when a failed fixMissingSvs returns
			// early or a row throws.
			try {
			if (cur.moveToFirst())
			{
				do
				{
					String vId = cur.getString(0); // this is actual svisitid
					String studyVis = cur.getString(1);
					String aliasName = cur.getString(2);
					// itr is the zero-based row position, so the first visit gets 0 and the third
					// gets 2. highestItr therefore ends as the last position.
					itr = AppUtils.padToThreeDigits(String.valueOf(row));
					row++;
					
					String schedstt = cur.getString(3); 
					String schedende = cur.getString(4);
					String schedsched = cur.getString(5);
					String actstt = cur.getString(6);
					String actende = cur.getString(7);
					String status = cur.getString(8); 
					String active = cur.getString(9); 
					String removefromdevice = cur.getString(10);
					String removefrommaster = cur.getString(11);

					if (!visitIdsAndNumberCountsHash.containsKey(studyVis))
						{ visitIdsAndNumberCountsHash.put(studyVis, 0); }
					
					int incrVC = (Integer)visitIdsAndNumberCountsHash.get(studyVis); 
					visitIdsAndNumberCountsHash.put(studyVis, (incrVC+1));
					
					int itrNumeric = Integer.parseInt(itr);
					if (itrNumeric > highestItr)
						{ highestItr = itrNumeric; }

					AppUtils.getRepeatCount(context, study, studyVis);
					
					DataHolder dh = new DataHolder(context);
					
					dh.visitAttributes.put("subjectvisitid",vId);
					dh.visitAttributes.put("studyvisitid",studyVis);
					dh.visitAttributes.put("aliasname",aliasName);
						 
					dh.visitAttributes.put("itr",itr);

					dh.visitAttributes.put("scheduledstartdate",schedstt);
					dh.visitAttributes.put("scheduledenddate",schedende);
					dh.visitAttributes.put("userscheduledate",schedsched);
						 
					dh.visitAttributes.put("actualstartdate",actstt);
					dh.visitAttributes.put("actualenddate",actende);
					dh.visitAttributes.put("status",status);
					dh.visitAttributes.put("active",active);  
					dh.visitAttributes.put("removefromdevice",removefromdevice);
					dh.visitAttributes.put("removefrommaster",removefrommaster);  
					
					// Only the filtered visit, or every visit with ALL, has its form files read.
					// Other visits are kept with their attributes and no forms from files.
					if (filterSvId.equals(vId) || filterSvId.equals("ALL")) // load up the SV_ form xmls
					{
							AppUtils.logMessage(3,"SVSLoad LOADING SVSes for SVID: " + filterSvId,context);

							svPath = sbPath + "/SV_" + vId;
							
							// A missing SV_ folder leaves the visit without forms and also skips
							// the rebuild.
							if (AppUtils.fileExists(svPath))
							{	
								AppUtils.logMessage(3,"SVSLoad now loading in order file dir order",context);
								File directory = new File(svPath);
								File[] files = directory.listFiles();
								String svPathFile="",fileName="";
								// listFiles gives no defined order, so forms are first collected
								// here by itr and then walked in numeric order.
								LinkedHashMap lHm = new LinkedHashMap();
								// The minimum starts high and the maximum low, so the first form's
								// itr sets both bounds.
								int svPathMin=100, svPathTMin; 
								String svPathString="";
								int svPathMax=0;
								
								for(File tfile : files)
								{
									if (tfile.isFile())
									{
										fileName = tfile.getName();
										if (fileName.toLowerCase().startsWith("svs_"))
										{	
											svPathFile = svPath + "/" + fileName;
											SurveyXmlParser svs = new SurveyXmlParser(context,svPathFile);
											svPathString = (String)svs.visitAttributes.get("itr");
											// A form whose itr attribute is not numeric is logged
											// and left out.
											if (!AppUtils.isNumeric(svPathString))
											{
												AppUtils.logMessage(3,"EXCEPTION.loadprops: svs_itr not number",context);
												continue;
											}
											// move a duplicate itr up to the next free one
											while (lHm.containsKey(svPathString))
											{
												// Example: files with itr 001, 001 and 002, read in
												// that order, end up as 001, 002 and 003.
												svPathTMin = Integer.parseInt(svPathString);
												svPathTMin++; 
												svPathString = AppUtils.padToThreeDigits(String.valueOf(svPathTMin));
											}
											
											svPathTMin = Integer.parseInt(svPathString);
											if (svPathTMin < svPathMin)	{ svPathMin = svPathTMin; }
											if (svPathTMin > svPathMax)	{ svPathMax = svPathTMin; }
											
											lHm.put(svPathString, svs);
										}
										else if (fileName.toLowerCase().equals("svsubjectdetailinfo.xab"))
										{
											// The visit's detail file adds its rows to rows, after
											// the subject-level ones.
											String filePath = svPath + "/" + fileName;
											parseDetailInfo(vId, filePath);
										}
									} 
								} // end files loop loading svs_ files and svsubjectdetailinfo.xab files
								
								// Walking from lowest to highest itr fills answersByField in
								// numeric order. A gap, such as itrs 000 and 002 with no 001, is
								// logged and skipped.
								if (lHm.size() > 0)
								{
									// center on fresh svs_*.xml files and preload them into main iterator array
									for(int f=svPathMin; f<=svPathMax; f++)
									{ 
				          				svPathString = AppUtils.padToThreeDigits(String.valueOf(f)); //counting up
										if (lHm.containsKey(svPathString)) 
										{
								          	dh.answersByField.put(svPathString, (SurveyXmlParser)lHm.get(svPathString));
										} 
										else
										{
											AppUtils.logMessage(3,"plannedEXCEPTION.svs itr integrity issue B, itrpad: " + svPathString + ", subjid: " + subjectId,context);
										}
									}
								}
								else // no svs_ files in the SV_ folder
								{ 
								  	AppUtils.logMessage(3,"SVSLoad.starting manual fix",context);
									// The folder exists but holds no svs_ forms, so forms are
									// rebuilt from the study definition into this visit. A failure
									// ends the whole load with false.
									boolean b = fixMissingSvs(vId, studyVis, dh.answersByField);
									if (!b)
									{ return false; }
								}
							}								
						}
						
						// Every row is stored under its row position, whether filtered or not.
						visits.put(itrNumeric, dh); 
				}
				while (cur.moveToNext());
			}

			} finally {
			  cur.close();
			  db.close();
			}

			// Empty hint, name hint and status leave the repeat-count rules to decide which study
			// visits get a fresh visit.
			boolean b = addFreshVisits(visitIdsAndNumberCountsHash, "", "",
					"", "ClassSubject.LoadProperties.NeedAFresh");
			if (!b)
			{ return false; }
		}
		catch (Exception err)
		{
			
			AppUtils.logMessage(3,"EXCEPTION.loadprops: " + err.toString(),context);
			err.printStackTrace();
			return false;				
		}
		
		return true;
	}
	
	/**
	 * Uses the first study visit whose studyvisitid equals d_studyvisitid. For each of its form
	 * definitions in order, it builds a form, puts it into answersByField keyed by the padded
	 * position from 0, saves a new svs record in the SV_ folder and writes event 1080. Returns
	 * true after that first match. Returns false when no study visit matches, when a save or event
	 * write fails, or on an exception; forms done before a failure stay on disk and in the map.
	 */
	private boolean fixMissingSvs(String subjectVisitId, String d_studyvisitid, LinkedHashMap answersByField) // creates the forms of a visit whose SV_ folder holds no svs_ files
	{
		try
		{
			Iterator it = study.studyVisits.entrySet().iterator();
			String mainPath = AppUtils.getStoragePath(context) + "/main";
			AppUtils.createDirIfNotExists(context, mainPath);
			String svPath = mainPath + "/STUDY_" + studyId + "/SITE_" + siteId + "/SUBJECT_" + subjectId + "/SV_" + subjectVisitId;
			// The SV_ folder is created before any record is saved into it.
			AppUtils.createDirIfNotExists(context, svPath);
			while (it.hasNext())
			{
				@SuppressWarnings("rawtypes")
				Map.Entry pairs = (Map.Entry)it.next();
				ListSettings ols = (ListSettings)pairs.getValue();
				
				String sId = "";
				if (ols.settings.containsKey("studyvisitid"))
				{	sId = (String)ols.settings.get("studyvisitid"); }
										
									String myd_visitsurveyid = "";
									
									if (sId.equals(d_studyvisitid)) // (studyVisId as rendered in UI header actually is studyvisitid, NOT subjectvisitid)
									{
										int qct = 0;
										
										// iterate the forms within the matched visits record
										Iterator qcs = ols.options.entrySet().iterator();
										while (qcs.hasNext())
										{
					              			@SuppressWarnings("rawtypes")
											Map.Entry qcPairs = (Map.Entry)qcs.next();
					              			String sesKey = qcPairs.getKey().toString();
					              			VisitSurvey vs = (VisitSurvey)qcPairs.getValue();
				
					              			myd_visitsurveyid = (String)vs.attributes.get("visitsurveyid");
		
					              			SurveyXmlParser svs = new SurveyXmlParser(context,"");

					              			String mysubjectvisitsurveyid = AppUtils.buildSaveId(context, idGenerator, userName);
											svs.visitAttributes.put("subjectvisitsurveyid",mysubjectvisitsurveyid);
											svs.visitAttributes.put("visitsurveyid",myd_visitsurveyid);

									        String visitSurveyAliasName = "";
											if (vs.attributes.containsKey("name"))
											{	visitSurveyAliasName = (String)vs.attributes.get("name");  }
											svs.visitAttributes.put("aliasname",visitSurveyAliasName);
											
								          	String surveyid = "";
								        	if (vs.attributes.containsKey("surveyid"))
											{	surveyid = (String)vs.attributes.get("surveyid"); }
											svs.visitAttributes.put("surveyid",surveyid);

								          	String altSurveyName = "";
								        	if (vs.attributes.containsKey("altsurveyname"))
											{	altSurveyName = (String)vs.attributes.get("altsurveyname"); }
											svs.visitAttributes.put("altsurveyname",altSurveyName);

								          	String required = "";
								        	if (vs.attributes.containsKey("required"))
											{	required = (String)vs.attributes.get("required"); }
											svs.visitAttributes.put("required",required);

											String mystatus="";
								        	if (vs.attributes.containsKey("status"))
											{	mystatus = (String)vs.attributes.get("status"); }
											svs.visitAttributes.put("status",mystatus);

								        	// a given subjectvisitsurveyid replaces the generated one in the form's attributes only
								        	if (vs.attributes.containsKey("subjectvisitsurveyid"))
								        	{ 
								        		String givenSubjectVisitSurveyId = (String)vs.attributes.get("subjectvisitsurveyid"); 
								        		svs.visitAttributes.put("subjectvisitsurveyid",givenSubjectVisitSurveyId);
								        	}
											
							          		
											// startdate and enddate enter the in-memory form
											// empty. The current date assigned to startDate
											// afterwards reaches only the saved record.
											String startDate = "", endDate = "", recordaudio = "";
								            if (vs.attributes.containsKey("recordaudio"))
								            {
								            	recordaudio = (String)vs.attributes.get("recordaudio");
								            	if (recordaudio==null) { recordaudio = ""; }
								            }
											svs.visitAttributes.put("startdate",startDate);
											svs.visitAttributes.put("enddate",endDate);
											svs.visitAttributes.put("recordaudio",recordaudio);
											
											String itrPad = String.valueOf(AppUtils.padToThreeDigits(qct));

				              				// The form is in the map before its save is attempted.
				              				answersByField.put(itrPad, svs);

				              				startDate = AppUtils.currentDateString(idGenerator,0,true,true);
				              				
											boolean b = AppUtils.saveNewSvsRecord(context,svPath,mysubjectvisitsurveyid,subjectVisitId,myd_visitsurveyid,surveyid,visitSurveyAliasName,itrPad,mystatus,"","",required,recordaudio,altSurveyName,startDate);																											
											if (b==false)
											{ return false; }
											
											// ###
											b = AnalyticsTracker.writeEventFile(context, 1080, study.studyConfig,  "svsid: " + mysubjectvisitsurveyid + ", subjectvisitid: " + subjectVisitId + ", d_visitsurveyid: " + myd_visitsurveyid,
													"Creating form called: TBD", "", "", "ManuallyFixSubjectVisitThatsMissingSVS");
											if (b==false)
											{ return false; }				

											qct++;
				              			} // end each perVsForm
				              			
										// Only the first matching study visit is used; later
										// matches are never reached.
										return true; 

									} // end this is matching visit
									else
									{
										continue;
									}
							} // loop of each master list visit record
			// Reached only when no study visit has this studyvisitid.
			AppUtils.logMessage(3,"exception ManuallyFixSubjectVisitThatsMissingSVS. should not reach here",context);
			return false;
		}
		catch (Exception err2)
		{
			AppUtils.logMessage(3,"EXCEPTION.manuallyfixsubjectvisitthatsmissing: " + err2.toString(),context);
			err2.printStackTrace();
		}

		return false;
	}

	
	/**
	 * Walks every study visit definition and decides whether to add a new visit for it. An added
	 * visit gets a new subjectvisitid, the next itr after highestItr, a database row and event
	 * 1075, and one saved form per definition with event 1080. vimp selects visits by display name
	 * instead of repeat rules, visitnamehint is stored as scheduledstartdate, and a non-empty
	 * visitstatus overrides the status. Returns false at the first failed save or event write, or
	 * on an exception, keeping earlier additions.
	 */
	public boolean addFreshVisits(LinkedHashMap visitIdsAndNumberCountsHash, String vimp, String visitnamehint, String visitstatus, String whoami)
	{
		AppUtils.logMessage(3,"STARTING: AddAFreshVisit whoami: " + whoami,context);
		boolean b;
		try { 
			
			long totalstt = SystemClock.uptimeMillis();
			Iterator it = study.studyVisits.entrySet().iterator(); 
			// ### compile visits meeting search or constraint parms, if any
			long elapsedMillis=0;
			int counter = -1;
			while (it.hasNext())
			{
 			
				counter++;
				if (counter < 0)
				{
					it.next();
					continue;
				}
				
				boolean goahead;			
				Map.Entry pairs = (Map.Entry)it.next();
				ListSettings ols = (ListSettings)pairs.getValue();
				
				String displayname="";
				if (ols.settings.containsKey("displayname"))
				{	
					displayname = (String)ols.settings.get("displayname");
					if (displayname==null) { displayname = ""; }
				}		

				DataHolder visitrow = new DataHolder(context);

				String studyvisitid = "";
				if (ols.settings.containsKey("studyvisitid"))
				{
					studyvisitid = (String)ols.settings.get("studyvisitid");
					visitrow.visitAttributes.put("studyvisitid",studyvisitid);
				}						

				String repeatCount="";
				if (ols.settings.containsKey("repeatcount"))
				{	
					repeatCount = (String)ols.settings.get("repeatcount");
					if (repeatCount==null) { repeatCount = ""; }
				}
				
				// With a hint, any study visit whose display name contains it, ignoring case, is
				// added with no repeat check; for example, hint "week" matches "Week 4".
				if (vimp.length()>0)
				{
					goahead = true;
					//subject UI list hint, any visit containing hint word
					if (!displayname.toLowerCase().contains(vimp.toLowerCase()))
					{ goahead = false; }
				}
				else 
				{
					goahead = true;

					// simple algorithm for repeatcount
					if (repeatCount.equals("1"))
					{
						// Repeat count 1 is blocked once the loaded visits already include one for
						// this study visit; the counts are not raised here.
						if (visitIdsAndNumberCountsHash.containsKey(studyvisitid)) // only one visit ever
						{
							int ct = (Integer)visitIdsAndNumberCountsHash.get(studyvisitid);
							if (ct >= 1)
							{ goahead = false; }
						}
					}
					else if (repeatCount.equals("-1"))
					{
						// No upper limit is checked for -1; a visit is added only when none of
						// this study visit's visits is incomplete.
						if (AppUtils.countIncompleteVisits(context,visits,studyvisitid) != 0)
						{	goahead = false; } // just blocks if there is any PENDING visit
					}
					else if (AppUtils.isNumeric(repeatCount))
					{
						if (AppUtils.countIncompleteVisits(context,visits,studyvisitid) != 0)
						{	goahead = false; } // just blocks if there is any PENDING visit
						else
						{
							// Other numbers are also blocked by any incomplete visit, then by the
							// complete count. With a repeat count of 2, three complete visits
							// block, while two complete still add one.
							int repCt = AppUtils.countCompleteVisits(context,this.visits,studyvisitid);
							int repN = Integer.parseInt(repeatCount);
							if (repN < repCt)
							{	goahead = false; }
						}
					}
					else
					{ goahead = false; } // technically, input value should be numeric AT THIS POINT
				}	
				
				if (goahead)
				{
								
					AppUtils.logMessage(3,"deciding to add a visit: " + displayname,context);
					
					String subjectvisitid = AppUtils.buildSaveId(context, idGenerator, userName);
					visitrow.visitAttributes.put("subjectvisitid",subjectvisitid);

					visitrow.visitAttributes.put("aliasname",displayname);

					// Raised before use so the stored itr and the visits key are the same number
					// and never reuse a loaded position.
					highestItr++;
					String itr = AppUtils.padToThreeDigits(String.valueOf(highestItr));
					visitrow.visitAttributes.put("itr",itr);

					visitrow.visitAttributes.put("scheduledstartdate",visitnamehint);

					visitrow.visitAttributes.put("scheduledenddate","");
					visitrow.visitAttributes.put("actualstartdate","");
					visitrow.visitAttributes.put("actualenddate","");

					String stat = "";
					if (ols.settings.containsKey("status"))
					{
						stat = (String)ols.settings.get("status");
					}
					if (stat==null) { stat = "2"; } // default status when none is set

					// A non-empty caller status replaces the study visit's status.
					if (visitstatus.length()>0)
					{ 
						stat = visitstatus;
					}
									
					visitrow.visitAttributes.put("status",stat);
					visitrow.visitAttributes.put("active","1");

					visitrow.visitAttributes.put("removefromdevice","");
					visitrow.visitAttributes.put("removefrommaster","");

					// The visit row is inserted before its forms are written. If a form step then
					// fails, the row stays in the database while visits never receives it.
					AppUtils.insertSubjectVisit(context, idGenerator, subjectvisitid, subjectId, studyvisitid, displayname, itr, visitnamehint, "", stat, userName);									

					boolean b2 = AnalyticsTracker.writeEventFile(context, 1075, study.studyConfig,  "subjectvisitid: " + subjectvisitid + ", studyvisitid: " + studyvisitid + ", itr: " + itr,
							"Creating " + AppUtils.getVisitLabel(context) + " called " + displayname, "", "", "AddAFreshVisit");
					if (!b2)
					{ return false; }

					// ### a new visit gets its forms created here
			    	Iterator qcs = ols.options.entrySet().iterator();
					int qct = 0;
	      			while (qcs.hasNext())
					{	// ### add the visit's forms
	              			Map.Entry qcPairs = (Map.Entry)qcs.next();
	              			String sesKey = qcPairs.getKey().toString();
	              			VisitSurvey vs = (VisitSurvey)qcPairs.getValue();
				
	              			String visitSurveyId = (String)vs.attributes.get("visitsurveyid");

	              			SurveyXmlParser svs = new SurveyXmlParser(context,"");

	              			String mysubjectvisitsurveyid = AppUtils.buildSaveId(context, idGenerator, userName);
							svs.visitAttributes.put("subjectvisitsurveyid",mysubjectvisitsurveyid);
							svs.visitAttributes.put("visitsurveyid",visitSurveyId);

					        String visitSurveyAliasName = "";
							if (vs.attributes.containsKey("name"))
							{	visitSurveyAliasName = (String)vs.attributes.get("name");  }
							svs.visitAttributes.put("aliasname",visitSurveyAliasName);
							
				          	String surveyid = "";
				        	if (vs.attributes.containsKey("surveyid"))
							{	surveyid = (String)vs.attributes.get("surveyid"); }
							svs.visitAttributes.put("surveyid",surveyid);
							
				          	String altSurveyName = "";
				        	if (vs.attributes.containsKey("altsurveyname"))
							{	altSurveyName = (String)vs.attributes.get("altsurveyname"); }
							svs.visitAttributes.put("altsurveyname",altSurveyName);

				          	String required = "";
				        	if (vs.attributes.containsKey("required"))
							{	required = (String)vs.attributes.get("required"); }
							svs.visitAttributes.put("required",required);

				          	String svstatus = "";
				        	if (vs.attributes.containsKey("status"))
							{	svstatus = (String)vs.attributes.get("status"); } 
							svs.visitAttributes.put("status",svstatus);
				        	
				        	// a given subjectvisitsurveyid replaces the generated one in the form's attributes only
				        	if (vs.attributes.containsKey("subjectvisitsurveyid"))
				        	{ 
				        		String givenSubjectVisitSurveyId = (String)vs.attributes.get("subjectvisitsurveyid"); 
				        		svs.visitAttributes.put("subjectvisitsurveyid",givenSubjectVisitSurveyId);
				        	}

							String startDate = "", endDate = "", recordaudio = "";
				            if (vs.attributes.containsKey("recordaudio"))
				            {
				            	recordaudio = (String)vs.attributes.get("recordaudio");
				            	if (recordaudio==null) { recordaudio = ""; }
				            }
							// As in fixMissingSvs, only the saved record receives the current
							// start date.
							svs.visitAttributes.put("startdate",startDate);
							svs.visitAttributes.put("enddate",endDate);
							svs.visitAttributes.put("recordaudio",recordaudio);
							
							String itrPad = String.valueOf(AppUtils.padToThreeDigits(qct));

				            visitrow.answersByField.put(itrPad,svs);

							startDate = AppUtils.currentDateString(idGenerator,0,true,true);
				            String svPath = AppUtils.getStoragePath(context) + "/main/STUDY_" + studyId + "/SITE_" + siteId + "/SUBJECT_" + subjectId + "/SV_" + subjectvisitid;
							AppUtils.createDirIfNotExists(context,svPath);

				            b = AppUtils.saveNewSvsRecord(context,svPath,mysubjectvisitsurveyid,subjectvisitid,visitSurveyId,surveyid,visitSurveyAliasName,itrPad,svstatus,"","",required,recordaudio,altSurveyName,startDate);																		
				            if (!b)
				            { return false; }
				            
							// Falls back to the form name only for the event text; the record was
							// already saved with the original altSurveyName.
							if (altSurveyName.length()<=0) { altSurveyName = visitSurveyAliasName; }
				            b = AnalyticsTracker.writeEventFile(context, 1080, study.studyConfig,  "svsid: " + mysubjectvisitsurveyid + ", subjectvisitid: " + subjectvisitid + ", d_visitsurveyid: " + visitSurveyId,
									"Creating " + AppUtils.getFormLabel(context) + " called " + altSurveyName, "", "", "AddAFreshVisit");
				            if (!b)
				            { return false; }
				            qct++;
	              		} // ### end loop of the visit's form definitions
					
					AppUtils.logMessage(3,"OK, adding visit to highestitr: " + highestItr,context);
					
					// Added only after every form of the visit was saved and logged.
					visits.put(highestItr, visitrow);
				}
			}
						
			// now post full report in ms to logcat
			elapsedMillis = SystemClock.uptimeMillis() - totalstt;
			
			AppUtils.logMessage(3,"addafreshvisit time: " + String.valueOf(elapsedMillis),context);
			
			return true;
		 }
		catch (Exception err)
		{
			AppUtils.logMessage(3,"EXCEPTION.addafreshvisit: " + err.toString(),context);
			err.printStackTrace();
			return false;
		}			
	}
}
