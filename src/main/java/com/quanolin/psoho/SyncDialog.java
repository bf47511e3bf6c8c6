/*
 * Runs device registration and data sync as a numbered job behind a dialog. The UI side builds the
 * view in redraw, and run executes one step (101 to 112) on a background Thread, moving step
 * forward only when that step returns "OK". The steps write local records to XML in an export
 * folder, zip the folder and split it into parts, upload the parts and poll the server. They then
 * download the reply parts, join and unpack them into an import folder, copy the contents into the
 * main storage folder and rebuild the user, subject, visit and query tables. The worker and UI
 * share statusText, busy, step, the folder fields and the part counters; setStatus with waitForUi
 * makes the worker pause until busy is cleared after each status post.
 */
package com.quanolin.psoho;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SyncDialog extends Dialog implements java.lang.Runnable {
	/**
	 * Set when the server status reply begins with "OKSD|". closeSync passes it to
	 * acknowledgeSyncSuccess and uses it to pick the event text.
	 */
	boolean selfDestruct = false;
	/**
	 * Defaults for the dialog size. redraw sizes its sections as percentages of dialogWidth, and
	 * each child dialog opened from here copies both values.
	 */
	public int dialogWidth=400;
	public int dialogHeight=400;
	public String title = "dialog title";
	public String description = "dialog desc";
	/**
	 * Holds the latest step's outcome. run overwrites it with every step result, including "OK",
	 * and the copy checks set it to their own failure text before returning false.
	 */
	public String lastError = "";
	/**
	 * The show* flags choose which sections redraw builds. resetFlags clears all of them, and
	 * callers then turn on only the ones the next screen needs.
	 */
	public boolean showBottomClose = true;
	public boolean showTopClose = false;
	public boolean showPlainClose = false;
	public boolean showRetry = false;
	public boolean showSync = false;
	public boolean showExtra = false;
	public boolean showRegistration = false;
	public boolean showProgress = false;
	public boolean startedSync = false;
	
	public boolean showReformat = false;
	public boolean showProgressBar = false;
    
    boolean rooted = false;

	/**
	 * Replaced by the constructor argument. redraw reads "pageBackgroundColor" from it, and it is
	 * forwarded to the ChoiceDialog and NoteEditDialog instances opened here.
	 */
	public LinkedHashMap properties = new LinkedHashMap();  
    public QueryRecord settings;
    /**
     * Last text passed to setStatus. redraw shows it as is only in the cases it tests; otherwise
     * it shows dots.
     */
    public String statusText = "";
    /**
     * Set true by setStatus after posting a status update. waitForUi spins until it is false
     * again, and this class never clears it.
     */
    public boolean busy = false;
    /**
     * Current job step. 101 prepares registration, 102 prepares a sync, and 103 to 112 are the
     * shared steps dispatched in run. 113 is reached once closeSync succeeds and only changes how
     * redraw shows progress and status.
     */
    public int step = 101;
    /**
     * A non-empty value marks a registration run. It starts as the typed code without its server
     * prefix, and prepareRegistration rewrites it into KEY=value lines that processRegistration
     * writes out.
     */
    public String regCode = "";
    public String registerIniPath = "";
    public String authIniPath = "";
    /**
     * exportDir is <storage>/exp and exportName is the per-run folder inside it. zipName is
     * exportName plus ".zip", and zipPath is the full path of that zip.
     */
    public String exportDir = "";
    public String exportName = "";
    public String zipName = "";
    public String zipPath = "";
    /**
     * partCount parts come from splitting the zip, and partsSent counts successful uploads.
     * partsSent is not reset between runs, so a retried upload starts at the first part not yet
     * sent.
     */
    public int partCount = 0;
    public int partsSent = 0;
    /**
     * Maps each Integer index from 0 to partCount - 1 to that part's file name. zipExport fills
     * it; sendPart and getLatestServerStatus read it.
     */
    public LinkedHashMap partNames = new LinkedHashMap();  
    /**
     * chunkTotal is the number of reply parts the server reports in waitForServer. chunksFetched
     * counts parts downloaded so far, so a retried download resumes.
     */
    public int chunkTotal = 0;
    public String importDir = "";
    public int chunksFetched = 0;
    /**
     * Set in fetchPart to "s_" plus zipName without ".zip". It names the reply parts, the joined
     * .zab archive and the folder it is unpacked into.
     */
    public String importFolder = "";
    /**
     * Constructor options. skipAutoSync, autoStart and forceAutoSync are read only in
     * onAttachedToWindow; presetCode is read there and in redraw.
     */
    private boolean skipAutoSync = false;
    private boolean autoStart = false;
    private boolean forceAutoSync = false;
    private String presetCode = "";
    /**
     * Set by closeSync when acknowledgeSyncSuccess answers "UP".
     */
    boolean syncUp = false;
    private boolean silentMode = false;
    /**
     * Animation counter. It rises by 2 on each redraw that draws the progress bar and is reset to
     * 0 by startSync and by run after a successful step.
     */
    public int animTick = 0;
    /**
     * One shared gradient, light grey at the top to black at the bottom, reused as the background
     * of the filled part of the bar on every redraw.
     */
    android.graphics.drawable.GradientDrawable progressGradient = new android.graphics.drawable.GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0xFFBFBFBF,0xFF000000});

    /**
     * Stores the collaborators and options only; the step and visible sections are chosen later in
     * onCreate.
     */
    public SyncDialog(Context context, String regSms, TextCallback cb, QueryRecord s, boolean skipAutoSync, boolean autoStart, String presetCode, boolean forceAutoSync, boolean silentMode, LinkedHashMap properties) {
        super(context,R.style.ThemeDialogCustom);
        this.context = context;
        initialText = regSms;
        // Receives "[QUIT]" from wipeDevice and from the rooted branch of handleRegister.
        listener = cb;
        this.skipAutoSync = skipAutoSync;
        this.autoStart = autoStart;
        this.presetCode = presetCode;
        settings = s;
        this.forceAutoSync = forceAutoSync;
        this.silentMode = silentMode;
        this.properties = properties;
    }
    
    /**
     * run posts empty message 0 here after each step, and setStatus posts it after each status
     * change.
     */
    private Handler uiHandler = new LoginHandler2(this);
    TextCallback listener;
    Context context;
    private String initialText;

    /**
     * Step 8 of runSyncSteps. For each study in main/studyinfo.xab, and each site loadSitesForUser
     * returns for settings, it copies the downloaded subjectinfo.xab into
     * main/STUDY_<study>/SITE_<site>. A site whose import folder has no subjectinfo.xab keeps its
     * current file. A bad site key or any exception sets lastError and returns false, which stops
     * runSyncSteps.
     */
    private boolean copyStudySubjectInfo() { 
    	try {
    		String mainpath = AppUtils.getStoragePath(context)+"/main";
    		AppUtils.createDirIfNotExists(context,mainpath);
    		String studyinfoPath = mainpath+"/studyinfo.xab";
    		// Reads the studyinfo.xab that copyStudyInfo placed in main during step 5, so this
    		// must run after that step.
    		LinkedHashMap studyMap = AppUtils.loadStudyMap(context,studyinfoPath);
    		// for each study
    		for (Map.Entry studyMapEntry : (Set<Map.Entry>) studyMap.entrySet()) {
    			String studyKey = studyMapEntry.getKey().toString();
    			String masterstudypath = mainpath+"/STUDY_"+studyKey;
    			String siteinfoPath = masterstudypath+"/siteinfo.xab";
    			// Reads the siteinfo.xab that copyStudyDetails copied into the study folder in
    			// step 6.
    			LinkedHashMap siteMap = AppUtils.loadSitesForUser(context,siteinfoPath,settings,true);
        		// for each site
    			for (Map.Entry siteMapEntry : (Set<Map.Entry>) siteMap.entrySet()) {
    				String siteKey = siteMapEntry.getKey().toString();
    				String mastersitepath = masterstudypath+"/SITE_"+siteKey;
    				// Site keys come from downloaded data and are joined into a path. A key like
    				// "1/../../x" resolves outside the study folder, so isInsideFolder returns
    				// false and the whole step fails.
    				if (!isInsideFolder(masterstudypath, mastersitepath)) {
    					lastError = "issue with [siteinfo] object";
    					AppUtils.logMessage(3, "invalid site key: "+siteKey, context);
    					return false;
    				}
    				AppUtils.createDirIfNotExists(context,mastersitepath);
    				// The import side mirrors the main layout under importDir/importFolder.
    				String subjectinfoxabsrcPath = importDir+"/"+importFolder+"/STUDY_"+studyKey+"/SITE_"+siteKey+"/subjectinfo.xab";    				
    				if (AppUtils.fileExists(subjectinfoxabsrcPath)) {
    				    String subjectinfoxabdestPath = mastersitepath+"/subjectinfo.xab";
    				    File subjectinfoxabdest = new File(subjectinfoxabdestPath);
    				    // The old file is removed before the copy, so the destination holds only
    				    // the downloaded version.
    				    if (subjectinfoxabdest.exists()) { subjectinfoxabdest.delete(); }
    				    AppUtils.copyFile(new File(subjectinfoxabsrcPath),subjectinfoxabdest);
    				}
    			}
    		}
    		return true;
    	} catch (Exception e) {
    		lastError = e.toString();
    		AppUtils.logMessage(3, "EXCEPTION: "+e.toString(), context);
    		e.printStackTrace();
    		return false;
    	}
    }
    
    /**
     * Step 9 of runSyncSteps. Each directory in the import site folder replaces the subject folder
     * of the same name under main/STUDY_<study>/SITE_<site>. Only directories are copied here;
     * plain files such as subjectinfo.xab were handled in step 8. An existing target is deleted
     * first, so old files in a subject folder are not kept alongside the new ones.
     */
    private boolean copySubjectFolders() { 
    	try {
    		String mainpath = AppUtils.getStoragePath(context)+"/main";
    		AppUtils.createDirIfNotExists(context,mainpath);
    		String studyinfoPath = mainpath+"/studyinfo.xab";
    		LinkedHashMap studyMap = AppUtils.loadStudyMap(context,studyinfoPath);
    		// for each study
    		for (Map.Entry studyMapEntry : (Set<Map.Entry>) studyMap.entrySet()) {
    			String studyKey = studyMapEntry.getKey().toString();
    			String masterstudypath = mainpath+"/STUDY_"+studyKey;
    			String siteinfoPath = masterstudypath+"/siteinfo.xab";
    			LinkedHashMap siteMap = AppUtils.loadSitesForUser(context,siteinfoPath,settings,true);
        		// for each site
    			for (Map.Entry siteMapEntry : (Set<Map.Entry>) siteMap.entrySet()) {
    				String siteKey = siteMapEntry.getKey().toString();
    				String mastersitepath = masterstudypath+"/SITE_"+siteKey;
    				// Source folder for this site's subject directories inside the unpacked reply.
    				String importsitepath = importDir+"/"+importFolder+"/STUDY_"+studyKey+"/SITE_"+siteKey;
    				if (!isInsideFolder(masterstudypath, mastersitepath)) {
    					lastError = "issue with [siteinfo] object";
    					AppUtils.logMessage(3, "invalid site key: "+siteKey, context);
    					return false;
    				}
    				File folder = new File(importsitepath);
    				int numfolders = 0;
    				int curfolder = 0;
    				// listFiles returns null when the import site folder does not exist, and the
    				// null check below then skips the site instead of failing.
    				File[] listOfFiles = folder.listFiles();
        			// for each subjectfolder
    				if (listOfFiles != null) {
                		for (File file : listOfFiles) {
                		    if (file.isDirectory()) { numfolders = numfolders + 1; }
                		}
            			for (File file : listOfFiles) {
            			    if (file.isDirectory()) {
            			    	String subjectfolder = file.getName();
		        			    String source = importsitepath+"/"+subjectfolder;
		        			    String target = mastersitepath+"/"+subjectfolder;
		        			    // remove any existing
		        			    if (AppUtils.fileExists(target)) { AppUtils.deleteDirectory(context,new File(target)); }
		        			    curfolder = curfolder + 1;
		        			    // Flags true and false are passed to copyDirectory; a result other
		        			    // than true ends the step.
		        			    boolean copied = AppUtils.copyDirectory(context,source,target,true,false);            			    
				    			// Stops at the first failed copy. Folders already replaced for
				    			// earlier subjects or sites stay replaced.
				    			if (copied != true) { AppUtils.logMessage(3, "issue in ability to navigate file system", context); lastError = "issue in ability to navigate file system"; return false; }
            			    }
            			}
    				}
    			}
    		}
    		return true;
    	} catch (Exception e) {
    		lastError = e.toString();
    		AppUtils.logMessage(3, "EXCEPTION: "+e.toString(), context);
    		e.printStackTrace();
    		return false;
    	}
    }
    
    /**
     * Step 110. First it empties tbluser and tbluseraccess and refills them from
     * main/userinfo.xab, then deletes that file. Then it empties tblandroid3, tblsubject,
     * tblsubjectdetail and tblsubjectvisit and refills them per study and site from
     * subjectinfo.xab and each subject's detail, visit and query files. It returns "OK" or an
     * error text that stops run from advancing. Text values go into SQL in single quotes with each
     * quote doubled, so it's becomes 'it''s'.
     */
    private String applyUserDatabase() { 
     	try {

    		String mainpath = AppUtils.getStoragePath(context)+"/main";
    		AppUtils.createDirIfNotExists(context,mainpath);
			// The status "(1/2)" covers the user phase and "(2/2)" the subject phase. waitForUi
			// lets the dialog redraw before the work starts.
			setStatus("(1/2)");waitForUi();
            // remove any users
            AppUtils.storeRecord(context,"delete from tbluser;");
            AppUtils.storeRecord(context,"delete from tbluseraccess;");
            String userinfoPath = mainpath+"/userinfo.xab";
			// A null map skips all user inserts, which leaves both user tables empty after the
			// deletes above.
			LinkedHashMap userMap = AppUtils.parseUsers(context,userinfoPath);
			if (userMap != null) {		    			
				// for each user
				for (Map.Entry userMapEntry : (Set<Map.Entry>) userMap.entrySet()) {
					String userObject = userMapEntry.getKey().toString();
					// Each value is a SurveyIndex: byName holds the user's columns, and byCode
					// holds one ResultMapHolder per access record.
					SurveyIndex userObjectMap = (SurveyIndex) userMapEntry.getValue();					
					// userid and username get no empty-string default. If either is missing,
					// replace throws in both insert forms and the outer catch returns the
					// exception text.
					String userid = (String) userObjectMap.byName.get("userid");
					String username = (String) userObjectMap.byName.get("username");
					String password = (String) userObjectMap.byName.get("password");
					String fullname = (String) userObjectMap.byName.get("fullname");
					if (fullname == null) { fullname = ""; }
					String initials = (String) userObjectMap.byName.get("initials");
					if (initials == null) { initials = ""; }
					String passwordexpiration = (String) userObjectMap.byName.get("passwordexpiration");
					if (password == null) { password = ""; }
					if (passwordexpiration == null) { passwordexpiration = ""; }
					// Every T is removed from the password expiration, so "aTb" becomes "ab". The
					// other date columns below turn T into a space instead.
					passwordexpiration = passwordexpiration.replace("T", "");
					String emailaddress = "";					
					if (userObjectMap.byName.containsKey("emailaddress")) {
						emailaddress = (String) userObjectMap.byName.get("emailaddress");
						if (emailaddress == null) { emailaddress = ""; }
					}
					String updateSQL = "";		
					// The full insert is tried first. If storeRecord throws, the shorter insert
					// without emailaddress and passwordexpiration is used for this user.
					try {
						AppUtils.storeRecord(context,"insert into tbluser (userid,username,password,fullname,initials,emailaddress,active,passwordexpiration) values ('"+userid.replace("'", "''")+"', '"+username.replace("'", "''")+"', '"+password.replace("'", "''")+"','"+fullname.replace("'", "''")+"','"+initials.replace("'", "''")+"','"+emailaddress.replace("'", "''")+"','1','"+passwordexpiration.replace("'", "''")+"');");					
					} catch (Exception e) {
						// fall back for databases without the newer columns
						AppUtils.storeRecord(context,"insert into tbluser (userid,username,password,fullname,initials,active) values ('"+userid.replace("'", "''")+"', '"+username.replace("'", "''")+"', '"+password.replace("'", "''")+"','"+fullname.replace("'", "''")+"','"+initials.replace("'", "''")+"','1');");
					}
					// for each user:access record
					for (Map.Entry userAccessMapEntry : (Set<Map.Entry>) userObjectMap.byCode.entrySet()) {
						ResultMapHolder userAccessObjectMap = (ResultMapHolder) userAccessMapEntry.getValue();
						// useraccessid is also used without a default, so an access record lacking
						// it aborts the whole method.
						String useraccessid = (String) userAccessObjectMap.entries.get("useraccessid");
						String siteid = (String) userAccessObjectMap.entries.get("siteid");
						String allowcreatequery = (String) userAccessObjectMap.entries.get("allowcreatequery");
						String allowreceivequery = (String) userAccessObjectMap.entries.get("allowreceivequery");
						String role = (String) userAccessObjectMap.entries.get("role");
						String expirationdate = (String) userAccessObjectMap.entries.get("expirationdate");
						String finalexpirationdate = (String) userAccessObjectMap.entries.get("finalexpirationdate");
						if (siteid == null) { siteid = ""; }
						if (allowcreatequery == null) { allowcreatequery = ""; }
						if (allowreceivequery == null) { allowreceivequery = ""; }
						if (role == null) { role = ""; }
						if (expirationdate == null) { expirationdate = ""; }
						if (finalexpirationdate == null) { finalexpirationdate = ""; }
						// Both expiration dates have T replaced by a space, and every access row
						// is stored with active '1'.
						updateSQL = "insert into tbluseraccess (id, userid, siteid, allowcreatequery,allowreceivequery,role, expirationdate, finalexpirationdate,active) values ('"+useraccessid.replace("'", "''")+"', "+"'"+userid.replace("'", "''")+"', "+"'"+siteid.replace("'", "''")+"', "+"'"+allowcreatequery.replace("'", "''")+"', "+"'"+allowreceivequery.replace("'", "''")+"', "+"'"+role.replace("'", "''")+"', "+"'"+expirationdate.replace("'", "''").replace("T", " ")+"', "+"'"+finalexpirationdate.replace("'", "''").replace("T", " ")+"'"+",'"+"1"+"');";
		    			AppUtils.storeRecord(context,updateSQL);
					}
				}
			}
            // clean up
            File userFile = new File(userinfoPath);
            // The file is deleted once applied, so the next sync needs the fresh copy that
            // copyUserInfo writes.
            if (userFile.exists()) { userFile.delete(); }
			setStatus("(2/2)");waitForUi();
            // These tables are cleared before the loop because the rows below are only inserted.
            // tblquery and tblqueryfield are not cleared; each of their rows gets a delete by id
            // just before its insert.
            AppUtils.storeRecord(context,"delete from tblandroid3;");
            // Wipe existing subject data
            AppUtils.storeRecord(context,"delete from tblsubject;");
            AppUtils.storeRecord(context,"delete from tblsubjectdetail;");
            AppUtils.storeRecord(context,"delete from tblsubjectvisit;");

            //
            // Process subjectinfo.xab, subjectdetailinfo.xab, subjectvisitinfo.xab and subjectqueryinfo.xab
            //
    		String studyinfoPath = mainpath+"/studyinfo.xab";
    		// Same study and site walk as copyStudySubjectInfo, so it reads the subjectinfo.xab
    		// files that step 8 put in place.
    		LinkedHashMap studyMap = AppUtils.loadStudyMap(context,studyinfoPath);
    		// for each study
			for (Map.Entry studyMapEntry : (Set<Map.Entry>) studyMap.entrySet()) {
				String studyKey = studyMapEntry.getKey().toString();
    			String masterstudypath = mainpath+"/STUDY_"+studyKey;
    			String siteinfoPath = masterstudypath+"/siteinfo.xab";
    			LinkedHashMap siteMap = AppUtils.loadSitesForUser(context,siteinfoPath,settings,true);
        		// for each site
    			for (Map.Entry siteMapEntry : (Set<Map.Entry>) siteMap.entrySet()) {
    				String siteKey = siteMapEntry.getKey().toString();
    				String mastersitepath = masterstudypath+"/SITE_"+siteKey;
    				String subjectinfoPath = mastersitepath+"/subjectinfo.xab";
    				// A site without subjectinfo.xab adds no subjects.
    				if (AppUtils.fileExists(subjectinfoPath)) {
    					LinkedHashMap subjectMap = AppUtils.parseSubjects(context,subjectinfoPath);
    					if (subjectMap != null) {
    						int curObject = 0;
    						int numObjects = 0;
    		    			numObjects = subjectMap.size();
    						// for each subject
    						for (Map.Entry subjectMapEntry : (Set<Map.Entry>) subjectMap.entrySet()) {
    			    			curObject = curObject + 1;
    							String resultObject = subjectMapEntry.getKey().toString();
    							ResultMapHolder resultObjectMap = (ResultMapHolder) subjectMapEntry.getValue();
    							String subjectid = (String) resultObjectMap.entries.get("subjectid");
    							String lastupdate = (String) resultObjectMap.entries.get("lastupdate");
    							if (lastupdate == null) { lastupdate = ""; }
    							String updateSQL = "";
    							// siteid is the site key from the folder walk, not a value from
    							// the file, and each T in lastupdate becomes a space.
    							updateSQL = "insert into tblsubject (subjectid,siteid,active,lastupdate) values ('"+subjectid.replace("'", "''")+"', '"+siteKey.replace("'", "''")+"', "+"'"+"1"+"', "+"'"+lastupdate.replace("'", "''").replace("T", " ")+"' );";
			    				AppUtils.storeRecord(context,updateSQL);
			    				boolean subjectdetailinfoExists = false;
			    				boolean subjectvisitinfoExists = false;
			    				boolean subjectqueryinfoExists = false;
			    				// Per-subject files sit in SUBJECT_<subjectid> folders, which
			    				// copySubjectFolders filled in step 9.
			    				String mastersubjectdetailinfoPath = mastersitepath+"/SUBJECT_"+subjectid+"/subjectdetailinfo.xab";	    											
			    				String mastersubjectvisitinfoPath = mastersitepath+"/SUBJECT_"+subjectid+"/subjectvisitinfo.xab";
			    				String mastersubjectqueryinfoPath = mastersitepath+"/SUBJECT_"+subjectid+"/subjectqueryinfo.xab";
			    				if (AppUtils.fileExists(mastersubjectdetailinfoPath)) { subjectdetailinfoExists = true; }
			    				if (AppUtils.fileExists(mastersubjectvisitinfoPath)) { subjectvisitinfoExists = true; }
			    				if (AppUtils.fileExists(mastersubjectqueryinfoPath)) { subjectqueryinfoExists = true; }
			    				if (subjectdetailinfoExists == true) {
			    					// One subject's detail inserts are collected and run as a
			    					// single executeBatch call.
			    					Vector allQueries = new Vector();		    					
					    			LinkedHashMap subjectDetailMap = AppUtils.parseSubjectDetails(context,mastersubjectdetailinfoPath);
									for (Map.Entry subjectDetailMapEntry : (Set<Map.Entry>) subjectDetailMap.entrySet()) {
                                        String subjectdetailid = subjectDetailMapEntry.getKey().toString();								
										ResultMapHolder subjectDetailMapObject = (ResultMapHolder) subjectDetailMapEntry.getValue();
										String demofield = (String) subjectDetailMapObject.entries.get("demofield");
										String demovalue = (String) subjectDetailMapObject.entries.get("demovalue");
										String localonly = (String) subjectDetailMapObject.entries.get("localonly");
										String subjectvisitid = (String) subjectDetailMapObject.entries.get("subjectvisitid");
										String lastupdate2 = (String) subjectDetailMapObject.entries.get("lastupdate");
										if (demofield == null) { demofield = ""; }
										if (demovalue == null) { demovalue = ""; }
										if (localonly == null) { localonly = ""; }
										if (subjectvisitid == null) { subjectvisitid = ""; }
										if (lastupdate2 == null) { lastupdate2 = ""; }
										// The map key is used as subjectdetailid, and missing
										// fields become empty strings.
										updateSQL = "insert into tblsubjectdetail (subjectdetailid,subjectid,demofield,demovalue,localonly,subjectvisitid,lastupdate) values ('"+subjectdetailid.replace("'", "''")+"', '"+subjectid.replace("'", "''")+"', '"+demofield.replace("'", "''")+"', '"+demovalue.replace("'", "''")+"', '"+localonly.replace("'", "''")+"', '"+subjectvisitid.replace("'", "''")+"', '"+lastupdate2.replace("'", "''").replace("T", " ")+"');";
										allQueries.add(updateSQL);
									}
									DbAdapter dbA = new DbAdapter(context);
									dbA.openWrite(context);
									// executeBatch must return exactly "OK". Anything else closes
									// the adapter and returns a tagged error, and rows written for
									// earlier subjects are not removed here.
									String result = dbA.executeBatch(allQueries);
				            		if (!result.equals("OK")) {
				            			AppUtils.logMessage(3, "safebatchexec error EXCEPTION", context);
				            			dbA.close();
				            			return "Error exception in safebatchexec.a";
				            		}
				            		dbA.close();
			    				}
			    				if (subjectvisitinfoExists == true) {
			    					Vector allQueries = new Vector();
					    			LinkedHashMap subjectVisitMap = AppUtils.parseSubjectVisits(context,mastersubjectvisitinfoPath);
									for (Map.Entry subjectVisitMapEntry : (Set<Map.Entry>) subjectVisitMap.entrySet()) {
										String subjectvisitid = subjectVisitMapEntry.getKey().toString();								
										ResultMapHolder subjectVisitMapObject = (ResultMapHolder) subjectVisitMapEntry.getValue();
										String studyvisitid = (String) subjectVisitMapObject.entries.get("studyvisitid");
										String aliasname = (String) subjectVisitMapObject.entries.get("aliasname");
										String itr = (String) subjectVisitMapObject.entries.get("itr");
										String scheduledstartdate = (String) subjectVisitMapObject.entries.get("scheduledstartdate");
										String scheduledenddate = (String) subjectVisitMapObject.entries.get("scheduledenddate");
										String userscheduledate = (String) subjectVisitMapObject.entries.get("userscheduledate");
										String actualstartdate = (String) subjectVisitMapObject.entries.get("actualstartdate");
										String actualenddate = (String) subjectVisitMapObject.entries.get("actualenddate");
										String status = (String) subjectVisitMapObject.entries.get("status");
										String lastupdate2 = (String) subjectVisitMapObject.entries.get("lastupdate");
										if (studyvisitid == null) { studyvisitid = ""; }
										if (aliasname == null) { aliasname = ""; }
										if (itr == null) { itr = ""; }
										if (scheduledstartdate == null) { scheduledstartdate = ""; }
										if (scheduledenddate == null) { scheduledenddate = ""; }
										if (userscheduledate == null) { userscheduledate = ""; }
										if (actualstartdate == null) { actualstartdate = ""; }
										if (actualenddate == null) { actualenddate = ""; }
										if (status == null) { status = ""; }
										if (lastupdate2 == null) { lastupdate2 = ""; }
										// Visit dates are converted with utcToLocal before T
										// becomes a space. exportXmlFiles applies localToUtc to
										// the same columns when sending them back.
										scheduledstartdate = AppUtils.utcToLocal(context, scheduledstartdate);
										scheduledenddate = AppUtils.utcToLocal(context, scheduledenddate);
										userscheduledate = AppUtils.utcToLocal(context, userscheduledate);
										actualstartdate = AppUtils.utcToLocal(context, actualstartdate);
										actualenddate = AppUtils.utcToLocal(context, actualenddate);
										// Each visit row is linked to the subject from the outer
										// loop, with the visit id taken from the map key.
										updateSQL = "insert into tblsubjectvisit (subjectvisitid,subjectid,studyvisitid,aliasname,itr,scheduledstartdate,scheduledenddate,userscheduledate,actualstartdate,actualenddate,status,lastupdate) values ('"+subjectvisitid.replace("'", "''")+"', "+"'"+subjectid.replace("'", "''")+"', "+"'"+studyvisitid.replace("'", "''")+"', "+"'"+aliasname.replace("'", "''")+"', "+"'"+itr.replace("'", "''")+"', "+"'"+scheduledstartdate.replace("'", "''").replace("T", " ")+"', "+"'"+scheduledenddate.replace("'", "''").replace("T", " ")+"', "+"'"+userscheduledate.replace("'", "''").replace("T", " ")+"', "+"'"+actualstartdate.replace("'", "''").replace("T", " ")+"', "+"'"+actualenddate.replace("'", "''").replace("T", " ")+"', "+"'"+status.replace("'", "''")+"', "+"'"+lastupdate2.replace("'", "''").replace("T", " ")+"'"+");";
										allQueries.add(updateSQL);
									}
									DbAdapter dbA = new DbAdapter(context);
									dbA.openWrite(context);
									String result = dbA.executeBatch(allQueries);
				            		if (!result.equals("OK")) {
				            			AppUtils.logMessage(3, "safebatchexec error EXCEPTION", context);
				            			dbA.close();
				            			return "Error exception in safebatchexec.b1";
				            		}
				            		dbA.close();
			    				}
			    				if (subjectqueryinfoExists == true) {
			    					Vector allQueries = new Vector();
					    			LinkedHashMap subjectQueryMap = AppUtils.parseSubjectQueries(context,mastersubjectqueryinfoPath);
									for (Map.Entry subjectQueryMapEntry : (Set<Map.Entry>) subjectQueryMap.entrySet()) {
										String subjectQueryObject = subjectQueryMapEntry.getKey().toString();								
										// Each entry is a FormData3: values holds the query
										// columns and options holds one ResultMapHolder per query
										// field.
										FormData3 subjectQueryMapObject = (FormData3) subjectQueryMapEntry.getValue();
										String queryid = (String) subjectQueryMapObject.values.get("queryid");
										String querytitle = (String) subjectQueryMapObject.values.get("querytitle");
										String querydesc = (String) subjectQueryMapObject.values.get("querydesc");
										String fromuserid = (String) subjectQueryMapObject.values.get("fromuserid");
										String touserid = (String) subjectQueryMapObject.values.get("touserid");
										String siteid = (String) subjectQueryMapObject.values.get("siteid");
										String subjectid2 = (String) subjectQueryMapObject.values.get("subjectid");
										String studyvisitid = (String) subjectQueryMapObject.values.get("studyvisitid");
										String surveyid = (String) subjectQueryMapObject.values.get("surveyid");
										String subjectvisitsurveyid = (String) subjectQueryMapObject.values.get("subjectvisitsurveyid");
										String comment = (String) subjectQueryMapObject.values.get("comment");
										String signature = (String) subjectQueryMapObject.values.get("signature");
										String resolvestatus = (String) subjectQueryMapObject.values.get("resolvestatus");
										String querycreatedate = (String) subjectQueryMapObject.values.get("querycreatedate");
										String queryresolvedate = (String) subjectQueryMapObject.values.get("queryresolvedate");
										String lastdevice = (String) subjectQueryMapObject.values.get("lastdevice");
										String active = (String) subjectQueryMapObject.values.get("active");
										String lastupdate2 = (String) subjectQueryMapObject.values.get("lastupdate");
										if (queryid == null) { queryid = ""; }
										if (querytitle == null) { querytitle = ""; }
										if (querydesc == null) { querydesc = ""; }
										if (fromuserid == null) { fromuserid = ""; }
										if (touserid == null) { touserid = ""; }
										if (siteid == null) { siteid = ""; }
										if (subjectid2 == null) { subjectid2 = ""; }
										if (studyvisitid == null) { studyvisitid = ""; }
										if (surveyid == null) { surveyid = ""; }
										if (subjectvisitsurveyid == null) { subjectvisitsurveyid = ""; }
										if (comment == null) { comment = ""; }
										if (signature == null) { signature = ""; }
										if (resolvestatus == null) { resolvestatus = ""; }
										if (querycreatedate == null) { querycreatedate = ""; }
										if (queryresolvedate == null) { queryresolvedate = ""; }
										if (lastdevice == null) { lastdevice = ""; }
										if (active == null) { active = ""; }
										if (lastupdate2 == null) { lastupdate2 = ""; }
										updateSQL = "insert into tblquery (queryId,queryTitle,queryDesc,fromUserId,toUserId,siteId,subjectId,studyVisitId,surveyId,subjectVisitSurveyId,comment,signature,resolveStatus,queryCreateDate,queryResolveDate,lastDevice,active,lastUpdate) values ('"+queryid.replace("'", "''")+"', "+"'"+querytitle.replace("'", "''")+"', "+"'"+querydesc.replace("'", "''")+"', "+"'"+fromuserid.replace("'", "''")+"', "+"'"+touserid.replace("'", "''")+"', "+"'"+siteid.replace("'", "''")+"', "+"'"+subjectid2.replace("'", "''")+"', "+"'"+studyvisitid.replace("'", "''")+"', "+"'"+surveyid.replace("'", "''")+"', "+"'"+subjectvisitsurveyid.replace("'", "''")+"', "+"'"+comment.replace("'", "''")+"', "+"'"+signature.replace("'", "''")+"', "+"'"+resolvestatus.replace("'", "''")+"', "+"'"+querycreatedate.replace("'", "''")+"', "+"'"+queryresolvedate.replace("'", "''")+"', "+"'"+lastdevice.replace("'", "''")+"', "+"'"+active.replace("'", "''")+"', "+"'"+lastupdate2.replace("'", "''").replace("T", " ")+"'"+");";
										// Because tblquery is not emptied first, a delete by
										// queryid is queued before each insert so an existing
										// query is replaced rather than duplicated. Query fields
										// below use the same delete-then-insert pair.
										String sql000 = "delete from tblquery where queryid='"+queryid.replace("'", "''")+"';";
										allQueries.add(sql000);
										allQueries.add(updateSQL);
										for (Map.Entry subjectQueryFieldEntry : (Set<Map.Entry>) subjectQueryMapObject.options.entrySet()) {
											String subjectQueryFieldObject = subjectQueryFieldEntry.getKey().toString();								
											ResultMapHolder subjectQueryFieldObjectMap = (ResultMapHolder) subjectQueryFieldEntry.getValue();
											String queryfieldid = (String) subjectQueryFieldObjectMap.entries.get("queryfieldid");
											String fieldname = (String) subjectQueryFieldObjectMap.entries.get("fieldname");
											String oldanswer = (String) subjectQueryFieldObjectMap.entries.get("oldanswer");
											String newanswer = (String) subjectQueryFieldObjectMap.entries.get("newanswer");
											String comment2 = (String) subjectQueryFieldObjectMap.entries.get("comment");
											String signature2 = (String) subjectQueryFieldObjectMap.entries.get("signature");
											String lastdevice2 = (String) subjectQueryFieldObjectMap.entries.get("lastdevice");
											String active2 = (String) subjectQueryFieldObjectMap.entries.get("active");
											String lastupdate3 = (String) subjectQueryFieldObjectMap.entries.get("lastupdate");
											if (queryfieldid == null) { queryfieldid = ""; }
											if (fieldname == null) { fieldname = ""; }
											if (oldanswer == null) { oldanswer = ""; }
											if (newanswer == null) { newanswer = ""; }
											if (comment2 == null) { comment2 = ""; }
											if (signature2 == null) { signature2 = ""; }
											if (lastdevice2 == null) { lastdevice2 = ""; }
											if (active2 == null) { active2 = ""; }
											if (lastupdate3 == null) { lastupdate3 = ""; }
											// The field row takes queryid from its parent query,
											// not from the field record.
											updateSQL = "insert into tblqueryfield (queryfieldid,queryid,fieldname,oldanswer,newanswer,comment,signature,lastDevice,active,lastUpdate) values ('"+queryfieldid.replace("'", "''")+"', "+"'"+queryid.replace("'", "''")+"', "+"'"+fieldname.replace("'", "''")+"', "+"'"+oldanswer.replace("'", "''")+"', "+"'"+newanswer.replace("'", "''")+"', "+"'"+comment2.replace("'", "''")+"', "+"'"+signature2.replace("'", "''")+"', "+"'"+lastdevice2.replace("'", "''")+"', "+"'"+active2.replace("'", "''")+"', "+"'"+lastupdate3.replace("'", "''").replace("T", " ")+"'"+");";
											sql000 = "delete from tblqueryfield where queryfieldid='"+queryfieldid.replace("'", "''")+"';";
											allQueries.add(sql000);
											allQueries.add(updateSQL);
										}
									}
									DbAdapter dbA = new DbAdapter(context);
									dbA.openWrite(context);
									String result = dbA.executeBatch(allQueries);
				            		if (!result.equals("OK")) {
				            			AppUtils.logMessage(3, "safebatchexec error EXCEPTION", context);
				            			dbA.close();
				            			return "Error exception in safebatchexec.b2";
				            		}
				            		dbA.close();
			    				}
    						}
    					}
    				}
    			}
			}
    		
			return "OK";
    	} catch (Exception e) {
    		AppUtils.logMessage(3, "EXCEPTION: "+e.toString(), context);
    		e.printStackTrace();
    		return e.toString();
    	}
    }
    
    /**
     * Step 111. It deletes the export folder, the import folder and an events folder, then calls
     * ProgressHelper.clearLocalNewFlags. Status updates "(1/4)" to "(4/4)" and the short sleeps
     * give the dialog time to redraw between deletions. It returns "OK" unless a call throws.
     */
    private String clearWorkFolders() { 
    	try {
			String result = "OK";
			Thread.sleep(100);
			setStatus("(1/4)");waitForUi();
			Thread.sleep(100);
			AppUtils.deleteDirectory(context,new File(exportDir));
			Thread.sleep(100);
			setStatus("(2/4)");waitForUi();
			Thread.sleep(100);
			AppUtils.deleteDirectory(context,new File(importDir));    		
			Thread.sleep(100);
			setStatus("(3/4)");waitForUi();
			Thread.sleep(100);
			// downloadParts and prepareRegistration set importDir to <storage>/imp, so replacing
			// "imp" with "events" points at the events folder whose contents processRegistration
			// copied into the export.
			AppUtils.deleteDirectory(context,new File(importDir.replace("imp", "events")));
			setStatus("(4/4)");waitForUi();
			ProgressHelper.clearLocalNewFlags(context);
			Thread.sleep(100);
			return result;
    	} catch (Exception e) {
    		AppUtils.logMessage(3, "EXCEPTION: "+e.toString(), context);
    		e.printStackTrace();
    		return e.toString();
    	}
    }
    
    /**
     * Step 112. It stores the current date string as lastsynctime, writes an analytics event (1015
     * for registration, 1025 for sync) and calls acknowledgeSyncSuccess. An "UP" reply sets
     * syncUp. The method returns "OK" whatever the acknowledgement says, unless something throws.
     */
    private String closeSync() { 
    	try {
			setStatus("Closing");waitForUi();
			AppUtils.saveAndroidValue(context,"lastsynctime",AppUtils.currentDateString(settings,0,true,false));
			String result = "";
			// prepareRegistration fills regCode, so a non-empty value means this run began with
			// registration.
			if (regCode.length() > 0) {
				AnalyticsTracker.writeEventFile(context,1015,settings,"","Device registration/reformat completed","","","A.bgGo_Sync_CloseSync");
				result = AppUtils.acknowledgeSyncSuccess(context,true,selfDestruct);
			} else {
				// The two sync branches differ only in the event text and tag; both pass
				// selfDestruct along.
				if (selfDestruct) {
					AnalyticsTracker.writeEventFile(context,1025,settings,"","Device sync completed (SD VARIANT)","","","B.bgGo_Sync_CloseSync.SDVARIANT");
					result = AppUtils.acknowledgeSyncSuccess(context,false,selfDestruct);
				} else {
					AnalyticsTracker.writeEventFile(context,1025,settings,"","Device sync completed","","","B.bgGo_Sync_CloseSync");
					result = AppUtils.acknowledgeSyncSuccess(context,false,selfDestruct);
				}
			}
			if (result.equals("UP")) {
				syncUp = true;
			}
			return "OK";
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.bgGo_Sync_CloseSync: "+e.toString(), context);
			e.printStackTrace();
			return e.toString();
		}		
    }

	// Writes the locally created subjects, visits, media and queries as XML into the export folder
	private String exportXmlFiles() {
		// Called from processRegistration on an ordinary sync. Under exportDir/exportName it
		// writes, for each study and site, subjectinfo.xml listing every subject of the site.
		// Subjects flagged localnew='1' also get SUBJECT_<id>/subjectdetailinfo.xml,
		// subjectvisitinfo.xml and copied SV_ folders. At the top level it writes
		// surveymediainfo.xml, queryinfo.xml and queryfieldinfo.xml from rows with localnew='1'.
		// It returns "OK" or the first error met.
		String result;
		try {
			String exportPath = exportDir+"/"+exportName;
			String mainpath = AppUtils.getStoragePath(context)+"/main";
			String studyinfoPath = mainpath+"/studyinfo.xab";
			LinkedHashMap studyMap;
			try {
				// If the study map cannot be loaded from the normal storage path, a fixed folder
				// under the app's internal files directory is tried. mainpath is switched first,
				// so every later path in this method uses that folder.
				studyMap = AppUtils.loadStudyMap(context,studyinfoPath);
			} catch (Exception e) {
				AppUtils.logMessage(3, "EXCEPTION.SYNC_FILLER_RECOVERY_PATH_ENGAGED", context);
				mainpath = context.getApplicationContext().getFilesDir().getPath()+"/NE4MAXS/main";
				String recoveryStudyinfoPath = mainpath+"/studyinfo.xab";
				studyMap = AppUtils.loadStudyMap(context,recoveryStudyinfoPath);
				AppUtils.logMessage(3, "EXCEPTION.SYNC_FILLER_CONT_MAYBE_OK", context);
			}
			// for each study
			for (Map.Entry studyMapEntry : (Set<Map.Entry>) studyMap.entrySet()) {
				String studyKey = studyMapEntry.getKey().toString();
				String masterstudypath = mainpath+"/STUDY_"+studyKey;
				// A study or site listed in the data but missing on disk ends the export with an
				// error instead of writing a partial tree.
				if (!AppUtils.fileExists(masterstudypath)) {
					return "Error exception accessing masterstudypath";
				}
				String siteinfoPath = masterstudypath+"/siteinfo.xab";
				// for each site
				for (Map.Entry siteMapEntry : (Set<Map.Entry>) AppUtils.loadSitesForUser(context,siteinfoPath,settings,true).entrySet()) {
					String siteKey = siteMapEntry.getKey().toString();
					String mastersitepath = masterstudypath+"/SITE_"+siteKey;
					if (!AppUtils.fileExists(mastersitepath)) {
						return "Error exception accessing mastersitepath";
					}
					AppUtils.logMessage(3, "Examining sitepath: "+mastersitepath, context);
					Vector newSubjects = new Vector();
					Vector allSubjects = new Vector();
					DbAdapter dbA = new DbAdapter(context);
					dbA.openRead(context);
					// One pass collects every subject id of the site and, separately, those
					// flagged localnew='1'.
					Cursor cursor = dbA.query("SELECT subjectid,localnew from tblsubject where siteid='"+siteKey.replace("'", "''")+"'");
					if (cursor.moveToFirst()) {
						do {
							String subjectid = cursor.getString(0);
							String localnew = cursor.getString(1);
							allSubjects.add(subjectid);
							if (localnew.equals("1")) {
								newSubjects.add(subjectid);
							}
						} while (cursor.moveToNext());
					}
					cursor.close();
					// Cursor and adapter are closed before the file work, so no database handle
					// stays open while XML is written.
					dbA.close();
					String exportSitePath = exportPath+"/STUDY_"+studyKey+"/SITE_"+siteKey;
					AppUtils.createDirIfNotExists(context, exportSitePath);
					String subjectinfoXmlPath = exportSitePath+"/subjectinfo.xml";
					StringBuilder subjectXml = new StringBuilder();
					subjectXml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
					subjectXml.append("<subjectinfo>");
					for (String subjectid : (Vector<String>) allSubjects) {
						// getTblSubjectXml returns either an XML fragment or text starting with
						// error or exception in any case. That text is passed up as the result and
						// aborts the export.
						result = AppUtils.getTblSubjectXml(context, subjectid);
						if (result.toLowerCase().startsWith("error") || result.toLowerCase().startsWith("exception")) {
							return result;
						}
						subjectXml.append(result);
					}
					subjectXml.append("</subjectinfo>");
					// Each XML write that returns false gives a lettered filesystem error. The
					// letter, D to H here and A to C in processRegistration, tells which write
					// failed.
					if (!AppUtils.writeTextFile(context, subjectXml.toString(), subjectinfoXmlPath, true, false)) {
						return "ERR: D.FileSystem Unavailable";
					}
					AppUtils.logMessage(3, "is subjectinfo.xml ok?", context);
					for (String subjectid : (Vector<String>) newSubjects) {
						String exportSubjectPath = exportSitePath+"/SUBJECT_"+subjectid;
						AppUtils.createDirIfNotExists(context, exportSubjectPath);
						String detailXmlPath = exportSubjectPath+"/subjectdetailinfo.xml";
						String detailXabPath = mainpath+"/STUDY_"+studyKey+"/SITE_"+siteKey+"/SUBJECT_"+subjectid+"/subjectdetailinfo.xab";
						// A subject with no detail file is skipped. Only a failed .xab to .xml
						// conversion ends the export.
						if (new File(detailXabPath).exists() && !XabHelper.writeXmlString(context, detailXabPath, detailXmlPath)) {
							return "-1.xab2xml.hellooo";
						}
					}
					AppUtils.logMessage(3, "is subjectdetailinfo.xml ok?", context);
					for (String subjectid : (Vector<String>) newSubjects) {
						String exportSubjectPath = exportSitePath+"/SUBJECT_"+subjectid;
						AppUtils.createDirIfNotExists(context, exportSubjectPath);
						String visitXmlPath = exportSubjectPath+"/subjectvisitinfo.xml";
						StringBuilder visitXml = new StringBuilder();
						visitXml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
						visitXml.append("<subjectvisitinfo>");
						DbAdapter visitDb = new DbAdapter(context);
						visitDb.openRead(context);
						// For each new subject, only visits still flagged localnew='1' are
						// exported.
						Cursor visitCursor = visitDb.query("SELECT subjectvisitid, studyvisitid, aliasname, itr, scheduledstartdate, scheduledenddate, userscheduledate,actualstartdate,actualenddate,status,active,lastupdate from tblSubjectVisit where subjectid='"+subjectid.replace("'", "''")+"' and localnew='1'");
						if (visitCursor.moveToFirst()) {
							do {
								String subjectvisitid = visitCursor.getString(0);
								String studyvisitid = visitCursor.getString(1);
								String aliasname = visitCursor.getString(2);
								String itr = visitCursor.getString(3);
								String scheduledstartdate = visitCursor.getString(4);
								String scheduledenddate = visitCursor.getString(5);
								String userscheduledate = visitCursor.getString(6);
								String actualstartdate = visitCursor.getString(7);
								String actualenddate = visitCursor.getString(8);
								String status = visitCursor.getString(9);
								String active = visitCursor.getString(10);
								String lastupdate = visitCursor.getString(11);
								// Dates go back to UTC, mirroring the utcToLocal conversion
								// applyUserDatabase does on import.
								scheduledstartdate = AppUtils.localToUtc(context, scheduledstartdate);
								scheduledenddate = AppUtils.localToUtc(context, scheduledenddate);
								userscheduledate = AppUtils.localToUtc(context, userscheduledate);
								actualstartdate = AppUtils.localToUtc(context, actualstartdate);
								actualenddate = AppUtils.localToUtc(context, actualenddate);
								visitXml.append("<tblsubjectvisit subjectvisitid=\""+subjectvisitid+"\" ");
								visitXml.append("subjectid=\""+subjectid+"\" ");
								visitXml.append("studyvisitid=\""+studyvisitid+"\" ");
								visitXml.append("aliasname=\""+aliasname+"\" ");
								visitXml.append("itr=\""+itr+"\" ");
								visitXml.append("scheduledstartdate=\""+scheduledstartdate+"\" ");
								visitXml.append("scheduledenddate=\""+scheduledenddate+"\" ");
								visitXml.append("userscheduledate=\""+userscheduledate+"\" ");
								visitXml.append("actualstartdate=\""+actualstartdate+"\" ");
								visitXml.append("actualenddate=\""+actualenddate+"\" ");
								visitXml.append("status=\""+status+"\" ");
								visitXml.append("active=\""+active+"\" ");
								visitXml.append("lastupdate=\""+lastupdate+"\"/>");
								String exportVisitPath = exportSubjectPath+"/SV_"+subjectvisitid;
								String masterVisitPath = mainpath+"/STUDY_"+studyKey+"/SITE_"+siteKey+"/SUBJECT_"+subjectid+"/SV_"+subjectvisitid;
								// Each visit's SV_ folder is copied with its row. A missing folder
								// is only logged, and the visit row is still exported.
								if (AppUtils.fileExists(masterVisitPath)) {
									AppUtils.copyDirectory(context,masterVisitPath,exportVisitPath,false,true);
								} else {
									AppUtils.logMessage(3, "planned EXCEPTION.sv_copy_directory_start: missing "+masterVisitPath, context);
								}
							} while (visitCursor.moveToNext());
						}
						visitCursor.close();
						visitDb.close();
						visitXml.append("</subjectvisitinfo>");
						if (!AppUtils.writeTextFile(context, visitXml.toString(), visitXmlPath, true, false)) {
							return "ERR: E.FileSystem Unavailable";
						}
					}
					AppUtils.logMessage(3, "did SV folders copy ok?", context);
				}
			}
			String surveymediaXmlPath = exportPath+"/surveymediainfo.xml";
			StringBuilder mediaXml = new StringBuilder();
			mediaXml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			mediaXml.append("<surveymediainfo>");
			DbAdapter mediaDb = new DbAdapter(context);
			mediaDb.openRead(context);
			// Media rows are not filtered by site: every localnew='1' row of tblSurveyMedia goes
			// into one file, ordered by mediaid.
			Cursor mediaCursor = mediaDb.query("SELECT mediaid, subjectvisitsurveyid, pageindex, filename, datatype, length, starttime, endtime, deviceid,userid,active, lastupdate from tblSurveyMedia where localnew='1' order by mediaid");
			if (mediaCursor.moveToFirst()) {
				do {
					mediaXml.append("<tblsurveymedia mediaid=\""+mediaCursor.getString(0)+"\" ");
					mediaXml.append("subjectvisitsurveyid=\""+mediaCursor.getString(1)+"\" ");
					mediaXml.append("pageindex=\""+mediaCursor.getString(2)+"\" ");
					mediaXml.append("filename=\""+mediaCursor.getString(3)+"\" ");
					mediaXml.append("datatype=\""+mediaCursor.getString(4)+"\" ");
					mediaXml.append("length=\""+mediaCursor.getString(5)+"\" ");
					mediaXml.append("starttime=\""+mediaCursor.getString(6)+"\" ");
					mediaXml.append("endtime=\""+mediaCursor.getString(7)+"\" ");
					mediaXml.append("deviceid=\""+mediaCursor.getString(8)+"\" ");
					mediaXml.append("userid=\""+mediaCursor.getString(9)+"\" ");
					mediaXml.append("active=\""+mediaCursor.getString(10)+"\" ");
					mediaXml.append("lastupdate=\""+mediaCursor.getString(11)+"\"/>");
				} while (mediaCursor.moveToNext());
			}
			mediaCursor.close();
			mediaDb.close();
			mediaXml.append("</surveymediainfo>");
			if (!AppUtils.writeTextFile(context, mediaXml.toString(), surveymediaXmlPath, true, false)) {
				return "ERR: F.FileSystem Unavailable";
			}
			String queryXmlPath = exportPath+"/queryinfo.xml";
			StringBuilder queryXml = new StringBuilder();
			queryXml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			queryXml.append("<queryinfo>");
			DbAdapter queryDb = new DbAdapter(context);
			queryDb.openRead(context);
			Cursor queryCursor = queryDb.query("SELECT queryid, querytitle, querydesc, fromuserid, touserid, siteid, subjectid, studyvisitid, surveyid, subjectvisitsurveyid, comment, signature, resolvestatus, querycreatedate, queryresolvedate, lastdevice,active, lastupdate from tblQuery where localnew='1' order by queryid");
			if (queryCursor.moveToFirst()) {
				do {
					queryXml.append("<tblquery queryid=\""+queryCursor.getString(0)+"\" ");
					queryXml.append("querytitle=\""+queryCursor.getString(1)+"\" ");
					queryXml.append("querydesc=\""+queryCursor.getString(2)+"\" ");
					queryXml.append("fromuserid=\""+queryCursor.getString(3)+"\" ");
					queryXml.append("touserid=\""+queryCursor.getString(4)+"\" ");
					queryXml.append("siteid=\""+queryCursor.getString(5)+"\" ");
					queryXml.append("subjectid=\""+queryCursor.getString(6)+"\" ");
					queryXml.append("studyvisitid=\""+queryCursor.getString(7)+"\" ");
					queryXml.append("surveyid=\""+queryCursor.getString(8)+"\" ");
					queryXml.append("subjectvisitsurveyid=\""+queryCursor.getString(9)+"\" ");
					queryXml.append("comment=\""+queryCursor.getString(10)+"\" ");
					queryXml.append("signature=\""+queryCursor.getString(11)+"\" ");
					queryXml.append("resolvestatus=\""+queryCursor.getString(12)+"\" ");
					queryXml.append("querycreatedate=\""+queryCursor.getString(13)+"\" ");
					queryXml.append("queryresolvedate=\""+queryCursor.getString(14)+"\" ");
					queryXml.append("lastdevice=\""+queryCursor.getString(15)+"\" ");
					queryXml.append("active=\""+queryCursor.getString(16)+"\" ");
					queryXml.append("lastupdate=\""+queryCursor.getString(17)+"\"/>");
				} while (queryCursor.moveToNext());
			}
			queryCursor.close();
			queryDb.close();
			queryXml.append("</queryinfo>");
			if (!AppUtils.writeTextFile(context, queryXml.toString(), queryXmlPath, true, false)) {
				return "ERR: G.FileSystem Unavailable";
			}
			String queryfieldXmlPath = exportPath+"/queryfieldinfo.xml";
			StringBuilder queryfieldXml = new StringBuilder();
			queryfieldXml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			queryfieldXml.append("<queryfieldinfo>");
			DbAdapter queryfieldDb = new DbAdapter(context);
			queryfieldDb.openRead(context);
			Cursor queryfieldCursor = queryfieldDb.query("SELECT queryfieldid, queryid, fieldname, oldanswer, newanswer, comment, signature, lastdevice, active, lastupdate from tblQueryField where localnew='1' order by queryfieldid");
			if (queryfieldCursor.moveToFirst()) {
				do {
					queryfieldXml.append("<tblqueryfield queryfieldid=\""+queryfieldCursor.getString(0)+"\" ");
					queryfieldXml.append("queryid=\""+queryfieldCursor.getString(1)+"\" ");
					queryfieldXml.append("fieldname=\""+queryfieldCursor.getString(2)+"\" ");
					queryfieldXml.append("oldanswer=\""+queryfieldCursor.getString(3)+"\" ");
					queryfieldXml.append("newanswer=\""+queryfieldCursor.getString(4)+"\" ");
					queryfieldXml.append("comment=\""+queryfieldCursor.getString(5)+"\" ");
					queryfieldXml.append("signature=\""+queryfieldCursor.getString(6)+"\" ");
					queryfieldXml.append("lastdevice=\""+queryfieldCursor.getString(7)+"\" ");
					queryfieldXml.append("active=\""+queryfieldCursor.getString(8)+"\" ");
					queryfieldXml.append("lastupdate=\""+queryfieldCursor.getString(9)+"\"/>");
				} while (queryfieldCursor.moveToNext());
			}
			queryfieldCursor.close();
			queryfieldDb.close();
			queryfieldXml.append("</queryfieldinfo>");
			if (!AppUtils.writeTextFile(context, queryfieldXml.toString(), queryfieldXmlPath, true, false)) {
				return "ERR: H.FileSystem Unavailable";
			}
			// Query and query-field rows are marked as sent only after every file has been
			// written. If the export fails earlier, they stay flagged and are exported again next
			// time. Other tables' flags are not changed here.
			AppUtils.executeSqlWithRetry("update tblquery set localnew='0' where localnew='1';", context, false);
			AppUtils.executeSqlWithRetry("update tblqueryfield set localnew='0' where localnew='1';", context, false);
			return "OK";
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION: "+e.toString(), context);
			e.printStackTrace();
			result = "Error exception: "+e.toString();
		}
		return result;
	}
    
    /**
     * Opens an SmsPollDialog sized like this dialog. handleRegister reaches it when a fixed code
     * string is typed.
     */
    private void showSmsUtil() {
    	SmsPollDialog ld = new SmsPollDialog(context,AppUtils.currentDateString(settings,0,true,false),new NoOpListener2(this),settings);
        ld.width = dialogWidth;
        ld.height = dialogHeight;
        ld.title = "NESS SMS UTIL (MUST RUN ON SERVER C) "+AppUtils.getSiteGroup(context);
        ld.description = "NESS SMS UTIL (MUST RUN ON SERVER C) "+AppUtils.getSiteGroup(context);
        ld.show();
     }
    
	/**
	 * Opens a NoteEditDialog prefilled with the current server key, in plain text without Clear or
	 * Cancel. The result goes to a KeyChangeListener holding this dialog.
	 */
	final void showKeyChanger() {
		String method = "StartDialogKeyChanger";
		AppUtils.logMessage(3, "STARTING: "+method, context);
		try {
        	NoteEditDialog ld = new NoteEditDialog(context,AppUtils.currentDateString(settings,0,true,false),new KeyChangeListener(this),settings,"0","","",-1.0F,"DialogSync.StartDialogKeyChanger",properties);
  	        ld.dialogWidth = dialogWidth;
	        ld.dialogHeight = dialogHeight;
	        ld.title = "Server Key";
	        ld.description = "Debug option: you can change the server key (or leave the same):";
	        ld.text = AppUtils.getServerKey(context);
	        ld.passwordMode = false;
	        ld.showClear = false;
	        ld.showCancel = false;
	        ld.show();
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION."+method+": "+e.toString(), context);
			e.printStackTrace();
		}		
	}

    /**
     * Rebuilds the whole dialog content on every call. It adds the title, then the registration,
     * progress bar, sync, status and close sections chosen by the show* flags, then a bottom row
     * of buttons, all inside a ScrollView that replaces the content view. Since every view is new,
     * a redraw also creates a new registration field, holding only the preset code if there is
     * one.
     */
    void redraw(int maxTextareaHeight, int refreshid) {
    	LinearLayout linearLayout;
    	String method = "RedrawMe";
    	AppUtils.logMessage(3, "STARTING: "+method, context);
		try {
			
			// Maps step to a completion threshold on the progress bar
			int stepPercentage = 0;
			// Step 113, reached after closeSync, also maps to 100, and any other value leaves 0.
			// For example, step 106 fills 60 percent of the bar before animation.
			if (step == 101) {stepPercentage = 10; } else  
			if (step == 102) {stepPercentage = 20; } else  
			if (step == 103) {stepPercentage = 30; } else  
			if (step == 104) {stepPercentage = 40; } else  
			if (step == 105) {stepPercentage = 50; } else  
			if (step == 106) {stepPercentage = 60; } else  
			if (step == 107) {stepPercentage = 70; } else  
			if (step == 108) {stepPercentage = 80; } else 
			if (step == 109) {stepPercentage = 85; } else  
			if (step == 110) {stepPercentage = 90; } else 
			if (step == 111) {stepPercentage = 95; } else 
			if (step == 112) {stepPercentage = 100; } else
			if (step == 113) {stepPercentage = 100; }
			
			linearLayout = new LinearLayout(context);
	        linearLayout.setGravity(Gravity.CENTER);
	        linearLayout.setOrientation(LinearLayout.VERTICAL);
	        // The content width is 90 percent of dialogWidth, so the default 400 gives 360 pixels.
	        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(dialogWidth*90/100, LinearLayout.LayoutParams.WRAP_CONTENT)); 
			
			if (properties.containsKey("pageBackgroundColor")) {
				// A pageBackgroundColor property, parsed with white as the fallback, overrides the
				// theme's dialog background.
				linearLayout.setBackgroundColor(AppUtils.parseFillColor(context, ((String) properties.get("pageBackgroundColor")).toString(), Color.WHITE));
			} else {
				linearLayout.setBackgroundColor(settings.dialogBackgroundColor);
			}
			
	        // The title is replaced by the registration title whenever showRegistration is set or
	        // the lowercased title lacks "(<serverkey>.<sitegroup>)". The new title carries that
	        // tag with the key in upper case, and the check lowercases both sides, so a replaced
	        // title passes next time.
	        if (showRegistration || !title.toLowerCase().contains("("+AppUtils.getServerKey(context).toLowerCase()+"."+AppUtils.getSiteGroup(context).toLowerCase()+")")) 
	        { title = "NEForm <small>(v 2.188)</small>: Register <small>("+AppUtils.getServerKey(context).toUpperCase()+"."+AppUtils.getSiteGroup(context)+")</small>"; }
			
	        AppUtils.logMessage(3, "dialogtitle: "+title, context);

	        linearLayout.addView(AppUtils.createTitleSection(context, settings, title, dialogWidth, 90, false, false));
	        linearLayout.addView(AppUtils.createSizedLayout(context, 5,5));
	        linearLayout.addView(AppUtils.createSizedLayout(context, 10,10));
	        
        if (showRegistration)
        {	
	        LinearLayout mediumLayout = AppUtils.createLinearLayout(context,"vert", dialogWidth*66/100, 0,Gravity.CENTER,0,0);
	        TextView tempTV = new TextView(context);
	        tempTV.setTextColor(settings.textColor);
	        tempTV.setText(Html.fromHtml("<big>Registration code:</big>"));
	        mediumLayout.addView(tempTV);
	        EditText et = new EditText(context);
	        et.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	        et.setBackgroundColor(AppUtils.backgroundColor);
	        et.setTextColor(Color.BLUE);
	        // Id 100 is how handleRegister finds this field again.
	        et.setId(100);
			et.setTextSize(26.0F);
			// A preset code from the constructor is placed in the field, so onAttachedToWindow can
			// submit it through handleRegister without typing.
			if (presetCode.length() > 0) {
				et.setText(presetCode);
			}
	        mediumLayout.addView(et);
	        mediumLayout.addView(AppUtils.createSizedLayout(context, 20,20));
	        
	        LinearLayout innerMediumLayout = AppUtils.createLinearLayout(context,"vert", 0, 0,Gravity.CENTER,0,0);
	        Button okButton = AppUtils.createStyledButton(context,settings,0,0,997,"Register",false,true,false);
	        okButton.setGravity(Gravity.CENTER);
	        okButton.setOnClickListener(new RetryClickListener(this));
	        innerMediumLayout.addView(okButton);
	        mediumLayout.addView(innerMediumLayout);
	        linearLayout.addView(mediumLayout);
	        linearLayout.addView(AppUtils.createSizedLayout(context, 25,25));
        }
        
    	if (showProgressBar) {	        
    		LinearLayout baseLayout = AppUtils.createLinearLayout(context,"vert", 0, 0,Gravity.LEFT,0,0);
    		baseLayout.addView(AppUtils.createLinearLayout(context, "vert", AppUtils.percentOf(dialogWidth,70), 2, Gravity.CENTER, Color.BLACK, 0));
    		LinearLayout barLayout = AppUtils.createLinearLayout(context, "hor", 0, 60, Gravity.LEFT, 0, 0);
    		barLayout.addView(AppUtils.createLinearLayout(context, "hor", 2, 60, Gravity.LEFT, Color.BLACK, 0));
    		// Two 2-pixel black borders flank the bar, so the fill area is the bar width minus 4.
    		int progressWidth = AppUtils.percentOf(dialogWidth,70) - 4;
    		// The fill is the step's percentage of the fill area plus animTick, capped at the
    		// area. With a 280-pixel bar (276 to fill), step 105 (50 percent) and animTick 6, the
    		// fill is 138 + 6 = 144 pixels.
    		int thisBlockWidth = (int) (Float.parseFloat(String.valueOf(progressWidth))*stepPercentage/100.0F) + animTick;
    		if (thisBlockWidth > progressWidth) { thisBlockWidth = progressWidth; }
    		// animTick grows by 2 per redraw and run resets it after each successful step, so the
    		// bar creeps forward during a step and drops back to the new step's percentage
    		// afterwards.
    		animTick = animTick + 2;
    		LinearLayout filledProgressLayout = AppUtils.createLinearLayout(context, "vert",thisBlockWidth, 60, Gravity.LEFT, Color.BLUE, 0);
    		filledProgressLayout.setBackground(progressGradient);
    		barLayout.addView(filledProgressLayout);
    		// The white remainder keeps the bar's total width constant.
    		barLayout.addView(AppUtils.createLinearLayout(context, "vert", progressWidth - thisBlockWidth, 60, Gravity.LEFT, Color.WHITE, 0));
    		barLayout.addView(AppUtils.createLinearLayout(context, "hor", 2, 60, Gravity.LEFT, Color.BLACK, 0));
    		
    		baseLayout.addView(barLayout);
    		
    		baseLayout.addView(AppUtils.createLinearLayout(context, "vert", AppUtils.percentOf(dialogWidth,70), 2, Gravity.CENTER, Color.BLACK, 0));
    		linearLayout.addView(baseLayout);
	        linearLayout.addView(AppUtils.createSizedLayout(context, 5,5));
    	} 
        
        if (showSync)
        {	
	        LinearLayout mediumLayout = AppUtils.createLinearLayout(context,"vert", dialogWidth*66/100, 0,Gravity.CENTER,0,0);

	        LinearLayout innerMediumLayout = AppUtils.createLinearLayout(context,"vert", 0, 0,Gravity.CENTER,0,0);
	        Button okButton = AppUtils.createStyledButton(context,settings,0,0,0,AppUtils.localizeLabel(context,settings, "Sync", 0,"",false),false,true,true);
	        okButton.setGravity(Gravity.CENTER);
	        okButton.setId(0);
	        okButton.setOnClickListener(new SyncClickListener2(this));
	        innerMediumLayout.addView(okButton);
	        mediumLayout.addView(innerMediumLayout);
	        linearLayout.addView(mediumLayout);
	        linearLayout.addView(AppUtils.createSizedLayout(context, 25,25));
        }
        if (showProgress)
        {	
	        LinearLayout mediumLayout = AppUtils.createLinearLayout(context,"vert", dialogWidth*75/100, 0,Gravity.CENTER,0,0);
	        TextView tempTV = new TextView(context);
	        tempTV.setTextColor(settings.textColor);
	        tempTV.setText(Html.fromHtml("<big>"+ProgressHelper.percentLabel(step)+"</big>"));
	        mediumLayout.addView(tempTV);
	        mediumLayout.addView(AppUtils.createSizedLayout(context, 5,5));
	        LinearLayout statusLayout = AppUtils.createLinearLayout(context,"hor", 0, 0,Gravity.LEFT,0,0);
	        TextView textViewForDialogSync = new TextView(context);
	        textViewForDialogSync.setPadding(15, 15, 15, 15);
	        textViewForDialogSync.setTextColor(settings.pageSize);
	        // Status text is shown as is after completion (step 113), when it mentions error or
	        // success, or when it contains a parenthesis, as counters like "(3/10)" do. Anything
	        // else is replaced by dots.
	        if ((step == 113) || statusText.toLowerCase().contains("error") || statusText.toLowerCase().contains("success") || statusText.toLowerCase().contains("(")) {
		        textViewForDialogSync.setText(Html.fromHtml("<big>"+statusText+"</big>"));
	        } else {
	        	// animated dots while waiting
	        	if (animTick % 4 == 0) {
	    	        // Dot count follows animTick modulo 4: 0 gives one dot, 1 gives two, 2 gives
	    	        // three, and 3 gives none.
	    	        textViewForDialogSync.setText(Html.fromHtml("."));
	        	} else if (animTick % 4 == 1) {
	    	        textViewForDialogSync.setText(Html.fromHtml(".."));	        		
	        	} else if (animTick % 4 == 2) {
	    	        textViewForDialogSync.setText(Html.fromHtml("..."));	        		
	        	} else {
	    	        textViewForDialogSync.setText(Html.fromHtml(""));	        		
	        	}
	        }
	        statusLayout.addView(textViewForDialogSync);
	        mediumLayout.addView(statusLayout);
	        mediumLayout.addView(AppUtils.createSizedLayout(context, 5,5));
	        linearLayout.addView(mediumLayout);
	        linearLayout.addView(AppUtils.createSizedLayout(context, 5,5));
        }
    	
    		// The three Close variants differ only in where they sit and their listener:
    		// CancelClickListener6 here, QuitClickListener for the top close, and OkClickListener3
    		// in the bottom row.
    		if (showPlainClose)
            {	
    	        LinearLayout mediumLayout = AppUtils.createLinearLayout(context,"vert", dialogWidth*66/100, 0,Gravity.CENTER,0,0);
    	        LinearLayout innerMediumLayout = AppUtils.createLinearLayout(context,"vert", 0, 0,Gravity.CENTER,0,0);
    	        Button okButton = AppUtils.createStyledButton(context,settings,0,0,0,AppUtils.localizeLabel(context,settings, "Close", 0,"",false),false,true,false);
    	        okButton.setOnClickListener(new CancelClickListener6(this));
    	        innerMediumLayout.addView(okButton);
    	        mediumLayout.addView(innerMediumLayout);
    	        linearLayout.addView(mediumLayout);
    	        linearLayout.addView(AppUtils.createSizedLayout(context, 25,25));
    	    }
    	if (showTopClose)
        {	
	        LinearLayout mediumLayout = AppUtils.createLinearLayout(context,"vert", dialogWidth*66/100, 0,Gravity.CENTER,0,0);
	        LinearLayout innerMediumLayout = AppUtils.createLinearLayout(context,"vert", 0, 0,Gravity.CENTER,0,0);
	        Button okButton = AppUtils.createStyledButton(context,settings,0,0,0,AppUtils.localizeLabel(context,settings, "Close", 0,"",false),false,true,false);
	        okButton.setGravity(Gravity.CENTER);
			okButton.setOnClickListener(new QuitClickListener(this));		
	        innerMediumLayout.addView(okButton);
	        mediumLayout.addView(innerMediumLayout);
	        linearLayout.addView(mediumLayout);
	        linearLayout.addView(AppUtils.createSizedLayout(context, 25,25));
	    }
    	
    	// Now give all our buttons a container and some padding
    	LinearLayout buttonLayout = new LinearLayout(context);	   
    	int pad = 5;
    	buttonLayout.setPadding(pad, pad, pad, pad);
    	buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
    	buttonLayout.setGravity(Gravity.CENTER);
    	buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    	
    	// Retry is wired to SetupClickListener. partsSent and chunksFetched survive between runs,
    	// so re-running the upload or download step starts with the first part not yet done.
    	if (showRetry)
        {	
	        Button okButton = AppUtils.createStyledButton(context,settings,0,0,0,AppUtils.localizeLabel(context,settings, "Retry", 0,"",false),false,true,false);
	        okButton.setGravity(Gravity.CENTER);
	        okButton.setOnClickListener(new SetupClickListener(this));
	        buttonLayout.addView(okButton);
	        buttonLayout.addView(AppUtils.createSizedLayout(context, 15,15));
	    }
    	if (showBottomClose)
        {	
	        Button okButton = AppUtils.createStyledButton(context,settings,0,0,998,AppUtils.localizeLabel(context,settings, "Close", 0,"",false),false,true,false);
	        okButton.setGravity(Gravity.CENTER);
	        okButton.setOnClickListener(new OkClickListener3(this));
	        buttonLayout.addView(okButton);	        
	    }
    	
    	// Test Internet appears only together with Retry, and only when settings.portrait is
    	// false.
    	if (showRetry && (!settings.portrait)) {
	        buttonLayout.addView(AppUtils.createSizedLayout(context, 15,15));
	        Button okButton = AppUtils.createStyledButton(context,settings,0,0,0,AppUtils.localizeLabel(context,settings, "Test Internet",0,"",false),false,true,false);
	        okButton.setGravity(Gravity.CENTER);
	        okButton.setOnClickListener(new InternetTestListener(this));
	        buttonLayout.addView(okButton);
	        buttonLayout.addView(AppUtils.createSizedLayout(context, 15,15));
    	}
    	
    	if (showReformat)
        {	
    		buttonLayout.addView(AppUtils.createSizedLayout(context, 15,15));
	        // Reformat gets id 1 and appears after BACK is pressed at step 101 or 102 (see
	        // onKeyDown).
	        Button okButton = AppUtils.createStyledButton(context,settings,0,0,1,"Reformat",false,true,false);
			okButton.setGravity(Gravity.CENTER);
	        okButton.setOnClickListener(new ContinueClickListener(this));
	        buttonLayout.addView(okButton);	        
	        buttonLayout.addView(AppUtils.createSizedLayout(context, 15,15));
	    }

	    linearLayout.addView(buttonLayout);
	    linearLayout.addView(AppUtils.createSizedLayout(context, 20,20));
	    ScrollView sv = new ScrollView(context);
	    sv.addView(linearLayout);
	    // Replaces the previous content view entirely.
	    this.setContentView(sv);
	    
		String endMethod = "ENDING: RedrawME";
		AppUtils.logMessage(1, endMethod, context);
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION: "+e.toString(), context);
			e.printStackTrace();
		}
    } // end redraw

	/**
	 * Hands a status line to the UI. It first waits until any earlier update has cleared busy,
	 * then stores the text, sets busy and posts message 0. In this class it is called only from
	 * step methods run on the worker thread, which then call waitForUi so they do not continue
	 * until busy is cleared again.
	 */
	final void setStatus(String text) {
		try {
			AppUtils.logMessage(3, "statstr: " + text, context);
			waitForUi(); 
			statusText = text;
			busy = true;
			uiHandler.sendEmptyMessage(0);
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION: "+e.toString(), context);
			e.printStackTrace();
		}
	}
	
    /**
     * Uploads part i. It reads exportDir/<partNames[i]>, Base64-encodes the bytes and sends them
     * with the file name and a lastfile flag, "1" for the final part and "0" otherwise. Any reply
     * other than exactly "OK" is stored in lastError and gives false; an exception also gives
     * false.
     */
    private boolean sendPart(int i, boolean last) { 
    	boolean result = false;
    	try {
      		// partNames keys are boxed Integers put there by zipExport, so the int index autoboxes
      		// to a matching key.
      		String partName = (String) partNames.get(i);
      		String pathname = exportDir+"/"+partName;
      		// Base64.DEFAULT inserts line breaks into the encoded text.
      		String base64 = Base64.encodeToString(FileUtils.readFileToByteArray(new File(pathname)), Base64.DEFAULT);
      		String last2 = "0";
      		if (last) { last2 = "1"; }
      		String roger = "";
       		// The request body is a sequence of key/str pairs: filename, lastfile and comparam,
       		// which carries the data.
       		roger = roger + "    <key>filename</key>\n";
       		roger = roger + "    <str>"+partName+"</str>\n";
       		roger = roger + "    <key>lastfile</key>\n";
       		roger = roger + "    <str>"+last2+"</str>\n";
       		roger = roger + "    <key>comparam</key><array>\n";
      		roger = roger + "    <str>"+base64+"</str>\n";
	  		String response = "";
	  		response = AppUtils.launchBlobToServer(roger,context,"bgSendSyncPartAtIndex","",false);
      		if (!response.equals("OK")) {
      			lastError = response;
      			result = false;
      		}	
      		else {
      			result = true;
      		}
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION: "+e.toString(), context);
			e.printStackTrace();
			result = false;
		}
    	return result;
    }
    
    /**
     * Hides every optional section and clears startedSync; callers then set the few flags they
     * want before the next redraw.
     */
    final void resetFlags() {
        this.showBottomClose = false;
        this.showTopClose = false;
        this.showPlainClose = false;
        this.showRetry = false;
        this.showSync = false;
    	this.showExtra = false;
    	this.showRegistration = false;
    	this.showProgress = false;
    	this.startedSync = false;
    	this.showReformat = false;
    	this.showProgressBar = false;
    }
        
    /**
     * Downloads reply part i into importDir. It returns whether the bytes were written and, for
     * every part but the last, whether the size was accepted. The name is
     * s_<exportName>_sub<padToFiveDigits(i+1)>.part, the same names unzipParts reads when joining.
     */
    private boolean fetchPart(int i, boolean last) {
    	boolean result = false;
    	String method = "bgFetchSyncPartAtIndex";
    	AppUtils.logMessage(3, "STARTING: "+method+": "+i, context);
		try {
			// importFolder depends only on zipName, so it is the same for every part; it also
			// names the folder unzipParts extracts into.
			importFolder = "s_"+zipName.replace(".zip", "");
	  		String chunkName = importFolder+"_sub"+AppUtils.padToFiveDigits(String.valueOf(i+1))+".part";
	  		String roger = "";
	   		roger = roger + "    <key>fileget</key>\n";
	   		roger = roger + "    <str>"+chunkName+"</str>\n";
	  		// The server's reply bytes are written straight to the part file, and result is
	  		// whatever writeBytesToFile reports.
	  		result = AppUtils.writeBytesToFile(context, AppUtils.sendBlobToServer(roger,context),importDir+"/"+chunkName);
	  		// Ensure we are only interested in correctly-sized parts
	  		if (!last) {
	  			AppUtils.logMessage(3, "checking "+importDir+"/"+chunkName, context);
	  			File tempFile = new File(importDir+"/"+chunkName);
	  			long chunkSize = tempFile.length();
	  			// Every part except the last must be exactly 262144 or 524288 bytes. Any other
	  			// size deletes the file and returns false, so downloadParts stops and a retry
	  			// fetches this part again.
	  			if (chunkSize != 262144L) {
	  				if (chunkSize != 524288L) {
	  		  			tempFile.delete();
	  		  			result = false;
	  		  			AppUtils.logMessage(3, "INTERCEPTED BAD CHUNK, REJECTING (expected 262144, got "+chunkSize+")", context);
	  				}
	  			}
	  		}
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION."+method+": "+e.toString(), context);
			e.printStackTrace();
		}
    	return result;    	
    }
    
    /**
     * Asks for confirmation before erasing, with choices keyed 1 (erase) and 2 (no) and no close
     * button. The answer goes to ConfirmListener.
     */
    final void confirmErase() {
        LinkedHashMap ls = new LinkedHashMap();
        ls.put(1,"Yes, Erase Tablet Database and Reset App");
        ls.put(2,"No");
        ChoiceDialog ld = new ChoiceDialog(context,AppUtils.currentDateString(settings,0,true,false),new ConfirmListener(this),ls, false,properties);
        ld.dialogWidth = dialogWidth;
        ld.dialogHeight = dialogHeight;
        ld.title = "Confirm";
        ld.description = "Caution: this is to be used to resolve problems or upgrade the tablet.<br>Data collected on this tablet that has not been sent to the server could be lost here.";
        ld.theme = settings;
        ld.showClose = false;
        ld.show();
    }
    
    /**
     * Asks for the reformat pin in a password-mode NoteEditDialog with Cancel. The entry goes to
     * PinListener.
     */
    final void showReformatPin() {
    	String method = "StartDialogGetReformatPin";
    	AppUtils.logMessage(3, "STARTING: "+method, context);
		try {
        	NoteEditDialog ld = new NoteEditDialog(context,AppUtils.currentDateString(settings,0,true,false),new PinListener(this),settings,"0","","",-1.0F,"DialogSync.StartDialogGetReformatPin",properties);
  	        ld.dialogWidth = dialogWidth;
	        ld.dialogHeight = dialogHeight;
	        ld.title = "Reformat pin:";
	        ld.description = "Please enter reformat pin or tap 'Cancel':";
	        ld.text = "";
	        ld.passwordMode = true;
	        ld.showClear = false;
	        ld.showCancel = true;
	        ld.show();
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION: "+e.toString(), context);
			e.printStackTrace();
		}
    }
    
    /**
     * Erases app data with wipeData(true, true), shows a toast, sends "[QUIT]" to the listener and
     * closes the dialog.
     */
    final void wipeDevice() {
    	String method = "GoWipeDevice";
    	AppUtils.logMessage(3, "STARTING: "+method, context);
		try {
			// The event is written before the wipe, with null settings.
			AnalyticsTracker.writeEventFile(context,1010,null,"","App reset/format command received","","","DialogSync.OnReadyListenerForDialogAdminConfirm");
			AppUtils.wipeData(context,true,true);
			Toast.makeText(context, "Complete",Toast.LENGTH_SHORT).show();
			listener.onResult("[QUIT]");
			dismiss();  		
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION: "+e.toString(), context);
			e.printStackTrace();
		}
    }
    
    /**
     * Starts an ordinary sync. It sets the waiting title, shows only the status and progress bar,
     * and starts the worker at the current step, which onCreate sets to 102 on a registered
     * device.
     */
    final void startSync() {
    	String method = "SyncStart";
    	AppUtils.logMessage(3, "STARTING: "+method, context);
		try {
			title = AppUtils.localizeLabel(context,settings, "Please wait until complete",0,"",false);
			resetFlags();
			showProgress = true;
			startedSync = true;
			showProgressBar = true;
			animTick = 0;
			startWorker();
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION."+method+": "+e.toString(), context);
			e.printStackTrace();
		}
    }
    
    /**
     * Acts on the code typed in field 100. "serial" puts the Android id into the field, a fixed
     * service code opens the SMS utility, and a blank code gives a toast. Otherwise the keyboard
     * is hidden, a known server prefix is stripped and saved, and the rest becomes regCode before
     * the worker starts at the current step.
     */
    final void handleRegister() {
    	try{
 			if (rooted) {
 				Toast.makeText(context, "Root detected. Please contact coordinator for loaner device.",Toast.LENGTH_LONG).show();
				listener.onResult("[QUIT]");
				dismiss();  
 			} else {
 			// Field 100 is the EditText that redraw builds when showRegistration is set.
 			EditText et = (EditText) findViewById(100);
 	    	String registrationCode = et.getText().toString();

     	    if (registrationCode.equals("serial")) {
     	    	et.setText(AppUtils.getAndroidId(context));
     	    } else {
     	    if (registrationCode.equals("nesssms123")) 
     	    {
     	    	showSmsUtil();
     	    }
     	    else
     		{
		    	// A blank code only shows a toast; the dialog stays on the form.
		    	if (registrationCode.length() == 0) {  
					Toast.makeText(context, "Reg code can't be blank",Toast.LENGTH_SHORT).show();
		    	} else {  
		    		((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(et.getWindowToken(), 0);
 		    		// The host server can be identified by a prefix of the registration code
 		    		String[] hexPrefixArray = ("plabeta,maruat,marbeta,socuat,fab,pla,dar,soc,mar,vol,sak,lin,p").split(",");
					// Prefixes are tried in list order and the first match wins, so longer
					// prefixes sharing a start come first: "plabeta7" matches plabeta, not pla,
					// and "p" is tried last. A prefix counts only when the next character passes
					// isNumeric, so "soc42" saves server key soc with code "42", while "social"
					// matches nothing and is kept whole.
					for (String hexPrefix : hexPrefixArray) {	
					 	if ((hexPrefix.length() > 0) && 
					 	(registrationCode.startsWith(hexPrefix)) && 
					 	(registrationCode.replace(hexPrefix, "").length() > 0) && 
					 	(AppUtils.isNumeric(registrationCode.replace(hexPrefix, "").substring(0,1)))) {
					 		AppUtils.logMessage(3, "190613." + "serverkey set to: " + hexPrefix.toLowerCase(), context);
					 		AppUtils.saveServerKey(context, hexPrefix.toLowerCase());
					 		// replace drops every occurrence of the prefix, not only the leading
					 		// one; prefix p on "p1p2" leaves "12".
					 		registrationCode = registrationCode.replace(hexPrefix, "");
					 		AppUtils.logMessage(3, "190613." + "continuing reg with: " + registrationCode, context);
					 		break;
					 	}
					}
		    		// prepareRegistration later wraps this code in ANDROIDID= and REGCODE= lines.
		    		regCode = registrationCode;
			    	resetFlags();
					showProgress = true;
					startedSync = true;        		
			    	showProgressBar = true;
					startWorker();
		    	}
     		}
			}
 			}
    	} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.reggo: " + e.toString(), context);
			e.printStackTrace();
		}
    }
    
    /**
     * Shows the new flag state with redraw on the calling thread, then runs run() once on a new
     * Thread to execute the current step.
     */
    final void startWorker() {
		try {
			redraw(0, 0);
			(new Thread(this)).start();
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION: " + e.toString(), context);
			e.printStackTrace();
		}  
	}
    
    /**
     * Sleeps 25 ms, then polls busy every 25 ms. The worker stays here until busy is set false
     * outside this class; if that never happens, the loop does not end.
     */
    private void waitForUi() {
		try {
			Thread.sleep(25);
			while (busy == true) {
				Thread.sleep(25);
			}
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION: "+e.toString(), context);
			e.printStackTrace();
		}
	}
    
    /**
     * Step 101. It sets exportDir and importDir under the storage path, clears main, exp and imp,
     * and turns regCode into newline-separated KEY=value lines: ANDROIDID and REGCODE, then MAN,
     * MOD, SDK and TMZ where they can be read. Each device line has its own try, so one failure
     * only leaves out that line.
     */
    private String prepareRegistration() {
		String result = "OK";
		try {
			setStatus("Registration");waitForUi();
			String masterstoragepath = AppUtils.getStoragePath(context);
			exportDir = masterstoragepath+"/exp";
			AppUtils.createDirIfNotExists(context, exportDir);
			
			importDir = masterstoragepath+"/imp";
			AppUtils.createDirIfNotExists(context, importDir);
			
			File currentDir = null;
			currentDir = new File(masterstoragepath+"/main");
			// Clearing main removes all previously synced study data before registering anew.
			AppUtils.deleteDirectory(context, currentDir);
			
			currentDir = new File(exportDir);
			AppUtils.deleteDirectory(context, currentDir);
			
			currentDir = new File(importDir);
			AppUtils.deleteDirectory(context, currentDir);
			// With the code "42", regCode becomes ANDROIDID=<id>, a newline, REGCODE=42, followed
			// by the device lines.
			regCode = "ANDROIDID="+AppUtils.getAndroidId(context)+"\n"+"REGCODE="+regCode;
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION: " + e.toString(), context);
			e.printStackTrace();
			result = e.toString();
			return result;
		}
			try {
		    	regCode = regCode + "\n" + "MAN=" + android.os.Build.MANUFACTURER;
			} catch (Exception e) {
			}
			try {
		    	regCode = regCode + "\n" + "MOD=" + android.os.Build.MODEL;
			} catch (Exception e) {
			}
			try {
		    	regCode = regCode + "\n" + "SDK=" + String.valueOf(android.os.Build.VERSION.SDK_INT);
			} catch (Exception e) {
			}
			try {
		    	regCode = regCode + "\n" + "TMZ=" + AppUtils.getTimeZone(context);
			} catch (Exception e) {
			}
			return result;
    }
    
    /**
     * Step 102, also reached by registration after 101. It clears the export folder and creates
     * exportDir/exportName. The name is settings.deviceId when non-empty, else the Android id,
     * then "_exp_" and the current date string with spaces, colons and dots turned into hyphens,
     * so "a b:c.d" becomes "a-b-c-d". A failed create throws LoadException, and its text is
     * returned.
     */
    private String prepareExportFolder() {
    	String result = "OK";
    	try {			
			setStatus("Preparing");waitForUi();
			exportDir = AppUtils.getStoragePath(context)+"/exp";
			AppUtils.createDirIfNotExists(context, exportDir);							
			// Leftovers from an earlier run are removed before the new export folder is created.
			AppUtils.deleteDirectory(context, new File(exportDir));
			String processedGroupName = AppUtils.getAndroidId(context);
    		if (settings != null) { 
    			if (settings.deviceId != null) { 
    				if (settings.deviceId.length() > 0) { 
    					processedGroupName = settings.deviceId;
    				}
    			}
    		}
    		exportName = processedGroupName+"_exp_"+AppUtils.currentDateString(settings,0,true,false).replace(" ", "-").replace(":", "-").replace(".", "-");
			if (AppUtils.createDirIfNotExists(context, exportDir+"/"+exportName) != true) { throw new LoadException("dir io error"); }
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION: "+e.toString(), context);
			e.printStackTrace();
			result = e.toString();
			return result;
		}
		return result;
    }

	/**
	 * Step 103 fills the export folder. For registration it writes regCode to both register.ini
	 * and auth.ini. For a sync, auth.ini gets ANDROIDID, REGCODE from settings.registration, SID
	 * and the device lines, and exportXmlFiles adds the local changes. In both cases the storage
	 * events folder, if it is a directory, is copied into export/events.
	 */
	private String processRegistration() {
		String result = "OK";
		try {
			setStatus("Processing");waitForUi();
			File tempFile = null;
			  // For registration/reformat requests
			  if (regCode.length() > 0) {
				// Both files get the same regCode text.
				registerIniPath = exportDir+"/"+exportName+"/register.ini";
				authIniPath = exportDir+"/"+exportName+"/auth.ini";
				if (AppUtils.writeTextFile(context, regCode, registerIniPath, false, false)!=true) { return "ERR: A.FileSystem Unavailable"; }
				if (AppUtils.writeTextFile(context, regCode, authIniPath, false, false)!=true) { return "ERR: B.FileSystem Unavailable"; }
				
			  } else { 
				authIniPath = exportDir+"/"+exportName+"/auth.ini";
				// Device lines are appended one by one, each in its own try, as in
				// prepareRegistration.
				String writeString = "ANDROIDID="+AppUtils.getAndroidId(context)+"\n"+"REGCODE="+settings.registration+"\n"+"SID=2.188";
				try {
					writeString = writeString + "\n" + "MAN=" + android.os.Build.MANUFACTURER;
				} catch (Exception e) {
				}
				try {
					writeString = writeString + "\n" + "MOD=" + android.os.Build.MODEL;
				} catch (Exception e) {
				}
				try {
					writeString = writeString + "\n" + "SDK=" + String.valueOf(android.os.Build.VERSION.SDK_INT);
				} catch (Exception e) {
				}
				try {
					writeString = writeString + "\n" + "TMZ=" + AppUtils.getTimeZone(context);
				} catch (Exception e) {
				}

				if (AppUtils.writeTextFile(context, writeString, authIniPath, false, false)!=true) { return "ERR: C.FileSystem Unavailable"; }

				// An export error is returned at once, and the events folder is not copied.
				result = exportXmlFiles();
				if (!result.equals("OK")) {
					return result;
				}
			  }

				String eventsFolderPath = AppUtils.getStoragePath(context)+"/events";
				tempFile = new File(eventsFolderPath);
				// A missing or non-directory events path is only logged, not treated as an error.
				if (tempFile.exists()) {
					if (tempFile.isDirectory()) {
	  			  		String zipFolderPath = exportDir+"/"+exportName+"/events";
						AppUtils.createDirIfNotExists(context, zipFolderPath);
						AppUtils.copyDirectory(context,eventsFolderPath,zipFolderPath,false,true);
					} else {
						AppUtils.logMessage(3, "no events to send up", context);
					}
				} else {
					AppUtils.logMessage(3, "no events to send up", context);
				}
				result = "OK";
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION: "+e.toString(), context);
			e.printStackTrace();
			result = e.toString();
			return result;
		}
		return result;
  }    

	/**
	 * Step 104. It zips exportDir/exportName into exportDir/<exportName>.zip with entries under
	 * "root", then splits the zip into partCount part files. Each index i maps to
	 * <exportName>_sub<padToFiveDigits(i+1)>.part, the names sendPart reads from exportDir.
	 */
	private String zipExport() { 
		String result = "OK";
		try {
			setStatus("Processing");waitForUi();
			
			zipName = exportName+".zip";
			zipPath = exportDir+"/"+zipName;
			
			FileOutputStream fos = new FileOutputStream(zipPath);
			// The parts must share basePath with the names built below, or sendPart will not find
			// them.
			FileZipper.zipDirectory(new File(exportDir+"/"+exportName), "root", fos);
			  String basePath = exportDir+"/"+exportName+"_sub";
			  // splitFileIntoParts returns the part count, and partNames is cleared first so no
			  // names from an earlier run remain.
			  partCount = AppUtils.splitFileIntoParts(new File(zipPath), basePath);
			  partNames.clear();
			  for (int i=0;i<partCount;i++)
			  {
				  String partName = exportName+"_sub"+AppUtils.padToFiveDigits(String.valueOf(i+1))+".part";
				  partNames.put(i,partName);
			  }
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION: "+e.toString(), context);
			e.printStackTrace();
			result = e.toString();
			return result;
		}
	return result;
	}
  
	/**
	 * Step 105 uploads parts from partsSent up to partCount - 1, with a status before and after
	 * each. partsSent counts successes and is not reset here. After a failure on part 3 of 5, a
	 * retry starts again with part 3. A failure returns a message with the part number and
	 * lastError.
	 */
	private String sendAllParts() { 
		String result = "OK";
		try {
			setStatus("Sending");waitForUi();
				// Starting at partsSent skips parts the server already accepted.
				for (int i = partsSent; i < partCount; i++) {					
					setStatus("-> ("+String.valueOf(i+1)+"/"+partCount+")");waitForUi();
					boolean last = false;
					// Only the final index sends lastfile as "1".
					if (i == partCount - 1) {
						last = true;
					}
					boolean syncResponse = sendPart(i,last);
					if (syncResponse != true) {
						return "error sending part "+String.valueOf(i+1)+",<br>check internet and tap 'retry'<br>debug: "+lastError;
					} 
					setStatus("-> ("+String.valueOf(i+1)+"/"+partCount+") OK");waitForUi();
					partsSent++;
				}
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION: "+e.toString(), context);
			e.printStackTrace();
			result = e.toString();
			return result;
		}
		return result;
	}	
	
	/**
	 * Step 106 polls the status of the last uploaded part until the server gives the number of
	 * reply parts, reports an error, or 50 polls pass. Each poll waits 3 s, and a null status is
	 * retried twice after 1 s each, so the wait can reach about 250 s. "OK|n" with a numeric n
	 * stores chunkTotal.
	 */
	private String waitForServer() {
		String result = "OK";
		try {
			setStatus("Standby");
			waitForUi();
			
			int waitingi = 0;
			int completed = 0;
			int safetynet = 0;
			// poll the server until it reports the number of parts to download or an error
			while (completed == 0) {
				// safetynet counts polls, so the pass after the 50th stops with a retry message.
				if (safetynet >= 50) {
					AppUtils.logMessage(2, "while.c", context);
					result = "error waiting for server,<br>check internet and tap 'retry'";
					break;
				}
				safetynet++;
				
				Thread.sleep(3000);
				String  readString = getLatestServerStatus();
				// Three attempts in all. If every one gives null, startsWith throws below and the
				// outer catch returns the exception text.
				if (readString == null) {
					Thread.sleep(1000);
					readString = getLatestServerStatus();
					if (readString == null) {
						Thread.sleep(1000);
						readString = getLatestServerStatus();
					}	
				}
				
				// "OKSD|3" becomes "OK|3" and step is set to 110. When this returns "OK", run's
				// increment lands on 111, so download, unpack, import checks and table rebuild are
				// skipped.
				if (readString.startsWith("OKSD|")) {
					AppUtils.logMessage(3, "selfdestruct engaged", context);
					selfDestruct = true;
					readString = readString.replace("OKSD|","OK|");
					this.step = 110;
				}
				
				if (readString.startsWith("OK|")) {
					// "OK|4" splits into "OK" and "4", so chunkTotal becomes 4.
					String[] nameValPair = readString.split("\\|");
					String value = nameValPair[1];
					if (AppUtils.isNumeric(value)) {
						chunkTotal = Integer.parseInt(value);
						completed = 1;
					} else {
						completed = 1;
						result = "unexpected feedback from server: "+readString;
					}
				} else if (readString.toLowerCase().contains("error")) {
					// A reply containing "error" in any case ends the wait and becomes the result.
					completed = 1;
					result = readString;
				} else {
					// Any other reply means the server is not ready yet; the status shows the
					// waiting count, such as "(3)".
					waitingi = waitingi + 1;
					setStatus("("+waitingi+")");waitForUi();
				}
			}
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION: "+e.toString(), context);
			e.printStackTrace();
			result = e.toString();
			return result;
		}
		return result;
	}
	
	/**
	 * Asks for the filestatus of the last name in partNames and returns the server's reply, or
	 * null if the call throws. It relies on zipExport having filled partNames; with partCount 0
	 * the looked-up name is null.
	 */
	private String getLatestServerStatus() {
		String readString = null;
		try {
		  String ticket = "Internal error exception 101a: "+AppUtils.currentDateString(settings,0,true,false);
		  String requestedPartName = (String) partNames.get(partCount - 1);
		  String xmlRoot = "";
		  xmlRoot += "    <key>filestatus</key>\n";
		  xmlRoot += "    <str>"+requestedPartName+"</str>\n";
		  readString = AppUtils.launchBlobToServer(xmlRoot, context,"bgGetLatestServerStatus","",false);
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION: "+e.toString(), context);
			e.printStackTrace();
			return null;
		}
		return readString;
	}
	
	/**
	 * Step 107 fetches reply parts from chunksFetched to chunkTotal - 1 into <storage>/imp. A
	 * first attempt, with chunksFetched at 0, empties the folder. A retry keeps the parts already
	 * fetched and continues with the first missing one. A failed part returns a message naming its
	 * 1-based number.
	 */
	private String downloadParts() { 
		String result = "OK";
		try {
			setStatus("Downloading");waitForUi();
				importDir = AppUtils.getStoragePath(context)+"/imp";
				AppUtils.createDirIfNotExists(context, importDir);
					// Keeping the folder when chunksFetched is above 0 is what lets a retry
					// resume.
					if (chunksFetched == 0) {
						AppUtils.deleteDirectory(context, new File(importDir));
					}
					AppUtils.createDirIfNotExists(context, importDir);
					// chunksFetched rises only after a successful fetch, so the failed index is
					// the one tried again.
					for (int i = chunksFetched; i < chunkTotal; i++) {
						setStatus("("+String.valueOf(i+1)+"/"+chunkTotal+")");waitForUi();
						boolean last = false;
						if (i == chunkTotal - 1) {
							last = true;
						}
						boolean fetchResult = fetchPart(i,last);
						if (fetchResult != true) { 
							return "Lost internet ["+String.valueOf(i+1)+"],<br>check connection and tap 'retry'";
						} else {
							chunksFetched = chunksFetched + 1;
						}
					} 				
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION: "+e.toString(), context);
			e.printStackTrace();
			result = e.toString();
			return result;
		}
		return result;
	}	
  
	/**
	 * Step 108 joins parts 1 to chunkTotal, in order, into importDir/<importFolder>.zab, then
	 * extracts it with ZipExtractor into importDir/<importFolder>/. A missing part stops the
	 * joining and sets an error result, but extraction is still tried. The missing-part error is
	 * returned unless extraction fails with its own message.
	 */
	private String unzipParts() { 
		String result = "OK";
		try {
			setStatus("(1/2)");waitForUi();
			
			String zipTarget = importDir+"/"+importFolder+".zab";
			AppUtils.logMessage(3, "ziptarget: " + zipTarget, context);
			
		File zabFile = new File(zipTarget);
		// Any earlier archive is deleted before the joined one is written.
		if(zabFile.exists()) {
		    zabFile.delete();
		}
		                      
		FileOutputStream fos = new FileOutputStream(zabFile);
		byte[] buffer = new byte[8000];
		  // join the downloaded parts into one archive
		  for (int i = 1; i <= chunkTotal; i++)
		  {
			  AppUtils.logMessage(3, "i: "+i+"/"+chunkTotal, context);
			  // Uses the same naming as fetchPart, with i already 1-based.
			  String partDataSource = importDir+"/"+importFolder+"_sub"+AppUtils.padToFiveDigits(String.valueOf(i))+".part";
			  File partRef = new File(partDataSource);
			  if (partRef.exists()) {
	          FileInputStream in = new FileInputStream(partRef);
		      int len;
		      while ((len = in.read(buffer)) > 0) {
		          fos.write(buffer, 0, len);
		      }
		      in.close();
			  } else {
				  	result = "103) Internal error exception regarding file system";
				  	AppUtils.logMessage(3, new StringBuilder("EXCEPTION.A: ").append("103) Internal error exception regarding file system").toString(), context);
				    break;
			  } 
		  }
		  
		  fos.close();
		  
		  setStatus("(2/2)");waitForUi();
		  String zipDest = importDir+"/"+importFolder;
		  AppUtils.logMessage(3, "zip dest: " + zipDest, context);
		  
		  File target = new File(zipDest);

			try {
				ZipExtractor z=new ZipExtractor(context, zipTarget,zipDest+"/");
				// A false from unzip replaces result with an error; otherwise result keeps "OK" or
				// the missing-part message.
				if(!z.unzip()){
					result = "Err, exception unz18 (no exc msg)";
				}
				return result;
			} catch (Exception e ){
				AppUtils.logMessage(3, "EXCEPTION.2018unzip."+e.getMessage().toString(), context);
				return "Err, exception unz18 ("+e.getMessage().toString()+")";
			}

		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.B: "+e.toString(), context);
			e.printStackTrace();
			result = e.toString();
			return result;
		}
	}	
  
	/**
	 * Step 109 runs the import checks and copies in a fixed order, each after a status (n/10) and
	 * short sleeps so the dialog can redraw. It returns lastError from the first one that fails.
	 * checkRegistrationFile may wipe data and load a database first. copyStudyInfo must put
	 * studyinfo.xab in main before copyStudyDetails reads it, and copyStudyDetails creates the
	 * STUDY_ folders and siteinfo.xab that steps 8 and 9 walk.
	 */
	private String runSyncSteps() { 
		String result = "OK";
		try {
				Thread.sleep(100);
				setStatus("(1/10)");Thread.sleep(100);waitForUi();Thread.sleep(100);
				// An error.ini is checked only after any registration reply has been handled.
				if (checkRegistrationFile() != true) { 
					return lastError;
				}
				
				setStatus("(2/10)");Thread.sleep(100);waitForUi();Thread.sleep(100);
				if (checkErrorFile() != true) { 
					return lastError; 
				}			
				
				setStatus("(3/10)");Thread.sleep(100);waitForUi();Thread.sleep(100);
				if (copyDeviceInfo() != true) { 
						return lastError; 
				}

				setStatus("(4/10)");Thread.sleep(100);waitForUi();Thread.sleep(100);
				if (copyUserInfo() != true) { 
						return lastError; 
				}

				setStatus("(5/10)");Thread.sleep(100);waitForUi();Thread.sleep(100);
				if (copyStudyInfo() != true) { 
						return lastError; 
				} 

				setStatus("(6/10)");Thread.sleep(100);waitForUi();Thread.sleep(100);
				if (copyStudyDetails() != true) { 
						return lastError; 
				}
 
				setStatus("(7/10)");Thread.sleep(100);waitForUi();Thread.sleep(100);
				if (isReady() != true) { 
					return lastError; 
				}
				
				setStatus("(8/10)");Thread.sleep(100);waitForUi();Thread.sleep(100);
				if (copyStudySubjectInfo() != true) { 
					return lastError; 
				}
				
				setStatus("(9/10)");Thread.sleep(100);waitForUi();Thread.sleep(100);
				if (copySubjectFolders() != true) { 
					return lastError; 
				}
				
			} catch (Exception e) {
				AppUtils.logMessage(3, "EXCEPTION: "+e.toString(), context);
				e.printStackTrace();
				result = e.toString();
				return result;
			}
			return result;
		}

	/**
	 * Handles a register.ini in the reply. Without one, this is an ordinary sync and the check
	 * passes. With one, the text must be non-empty and contain neither "error" nor "exception" in
	 * any case. Then app data is wiped and, if the reply has androiddb.xab, that file is run as a
	 * SQL batch. Failures set lastError and return false, and so does an exception.
	 */
	private boolean checkRegistrationFile() {
		boolean result = false;
		String method = "bgRegistrationCheck";
		AppUtils.logMessage(1, "STARTING: "+method, context);
		try {
			File tempFile = null;
			String zipTarget = importDir+"/"+importFolder+"/register.ini";
			AppUtils.logMessage(3, "responseregfile: " + zipTarget, context);
		tempFile = new File(zipTarget);
		// The file is present only in a registration or reformat reply.
		if (tempFile.exists()) {
			AppUtils.logMessage(3, "file exists", context);
			// apply and validate it
			String regInfoString = AppUtils.readTextFile(context, zipTarget, true);
			if (regInfoString.length() == 0) {
				lastError = "Error201 exception: unexpected server r.e.g. response";
				result = false;
			} else {
				// Error text from the server in the file becomes lastError as is.
				if (regInfoString.toLowerCase().contains("error") || regInfoString.toLowerCase().contains("exception")) {
					lastError = regInfoString;
					result = false;
				} else {
					// wipeData is called with true and false here, while wipeDevice passes true
					// and true.
					if (AppUtils.wipeData(context,true,false) != true) {
						lastError = "Error301 exception: commandwipe failed";
						result = false;
					} else {
						String dbfile = importDir+"/"+importFolder+"/"+"androiddb.xab";
						File tempFile2 = new File(dbfile);
						if (tempFile2.exists()) {
							// A missing androiddb.xab still passes; only a failed batch run fails
							// the step.
							if (AppUtils.executeBatchSql(context, dbfile) != true) {
								lastError = "Error303 exception: internal database setup problem encountered";
								result = false;
							} else {
								result = true;
							}
						} else {
							result = true;
						}
					}
				}
			}
		} else {
			AppUtils.logMessage(3, "no reg file", context);
			result = true;
		}
		} catch (Exception e) {
			lastError = e.toString();
			AppUtils.logMessage(3, "EXCEPTION: "+e.toString(), context);
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Fails when the reply holds error.ini, with its text in lastError; passes when the file is
	 * absent.
	 */
	private boolean checkErrorFile() {
		boolean result = false;
		try {
			String testPath = importDir+"/"+importFolder+"/"+"error.ini";
			File tempFile2 = new File(testPath);
			if (tempFile2.exists()) {
				lastError = AppUtils.readTextFile(context, testPath, true);
			} else {
				result = true;
			}	
		} catch (Exception e) {
			lastError = e.toString();
			AppUtils.logMessage(3, "EXCEPTION: "+e.toString(), context);
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Replaces main/deviceinfo.xab with the downloaded copy, and main/langinfo.xab as well when
	 * the reply includes it. Any exception sets lastError and returns false.
	 */
	private boolean copyDeviceInfo() {
		boolean result = true;
		try {
			String mainpath = AppUtils.getStoragePath(context)+"/main";
			AppUtils.createDirIfNotExists(context,mainpath);
			String studyinfoPath = mainpath+"/deviceinfo.xab";
			File studyinfo = new File(studyinfoPath);
			if (studyinfo.exists()) { studyinfo.delete(); }
			AppUtils.copyFile(new File(importDir+"/"+importFolder+"/"+"deviceinfo.xab"),studyinfo);

			// langinfo is optional
			File langinfoXab = new File(importDir+"/"+importFolder+"/"+"langinfo.xab");
			// Without langinfo.xab in the reply, the local copy is left as it is.
			if (langinfoXab.exists())
			{
				String languageCacheOutputPath = mainpath+"/langinfo.xab";
				File localLanguageCacheInfo = new File(languageCacheOutputPath);
				if (localLanguageCacheInfo.exists()) { localLanguageCacheInfo.delete(); }
				AppUtils.copyFile(langinfoXab,localLanguageCacheInfo);
				AppUtils.logMessage(3, "LANGINFO UPDATED", context);
			}
		} catch (Exception e) {
			lastError = e.toString();
			AppUtils.logMessage(3, "EXCEPTION: "+e.toString(), context);
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	/**
	 * Replaces main/userinfo.xab with the downloaded copy. applyUserDatabase reads and then
	 * deletes it in step 110.
	 */
	private boolean copyUserInfo() { 
    	boolean result = true;
		try {
			String masterstoragepath = AppUtils.getStoragePath(context)+"/main";
			AppUtils.createDirIfNotExists(context, masterstoragepath);

			String masteruserinfopathdest = masterstoragepath+"/userinfo.xab";
			File tempFileB = new File(masteruserinfopathdest);
			if (tempFileB.exists()) { tempFileB.delete(); }
			AppUtils.copyFile(new File(importDir+"/"+importFolder+"/userinfo.xab"),tempFileB);
		} catch (Exception e) {
			lastError = e.toString();
			AppUtils.logMessage(3, "EXCEPTION: "+e.toString(), context);
			e.printStackTrace();
			result = false;
		}
		return result;
    }

    /**
     * Replaces main/studyinfo.xab, which later steps and applyUserDatabase use as the list of
     * studies. main/studyresource.xab is replaced too when the reply includes one.
     */
    private boolean copyStudyInfo() { 
    	boolean result = true;
		try {
			String masterstoragepath = AppUtils.getStoragePath(context)+"/main";
			AppUtils.createDirIfNotExists(context, masterstoragepath);

			String masterstudypathdest = masterstoragepath+"/studyinfo.xab";
			File tempFile3 = new File(masterstudypathdest);
			if (tempFile3.exists()) { tempFile3.delete(); }
			AppUtils.copyFile(new File(importDir+"/"+importFolder+"/studyinfo.xab"),tempFile3);

			// studyresource is optional
			File studyresourcexab = new File(importDir+"/"+importFolder+"/studyresource.xab");
			if (studyresourcexab.exists())
			{
				String languageCacheOutputPath = masterstoragepath+"/studyresource.xab";
				File localLanguageCacheInfo = new File(languageCacheOutputPath);
				if (localLanguageCacheInfo.exists()) { localLanguageCacheInfo.delete(); }
				AppUtils.copyFile(studyresourcexab,localLanguageCacheInfo);
				AppUtils.logMessage(3, "copied studyresource to "+languageCacheOutputPath, context);
			}
		} catch (Exception e) {
			lastError = e.toString();
			AppUtils.logMessage(3, "EXCEPTION: "+e.toString(), context);
			e.printStackTrace();
			result = false;
		}			
		return result;
    }
    
    /**
     * Parses main/studyinfo.xab as XML. For each tblstudy inside studyinfo it sets up
     * main/STUDY_<studyid>: it copies the required study<studyid>.xab and siteinfo.xab, then every
     * other plain file from the downloaded study folder. An empty or escaping studyid, or a
     * missing required file, sets lastError and returns false.
     */
    private boolean copyStudyDetails() { 
    	String method = "bgStudyDetailCheck";
		AppUtils.logMessage(3, "STARTING: "+method, context);		
		try {
			String mainpath = AppUtils.getStoragePath(context)+"/main";
    		AppUtils.createDirIfNotExists(context,mainpath);
			String studyinfoPath = mainpath+"/studyinfo.xab";
			String resultXML = "";
			resultXML = AppUtils.readTextFile(context,studyinfoPath,true);
			AppUtils.logMessage(3, "studyinfo xmlfetch ran, size: "+resultXML.length(), context);

        InputStream inputStream = new ByteArrayInputStream(resultXML.getBytes());
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        // Parses from the bytes of the text read above.
        Document document = builder.parse(new InputSource(inputStream));
        
        NodeList nodeList1 = document.getElementsByTagName("studyinfo");
          for (int outer = 0; outer < nodeList1.getLength(); outer++) {
            Element outerElement = (Element) nodeList1.item(outer);
            NodeList nodeList2 = outerElement.getElementsByTagName("tblstudy");               
            for (int map = 0; map < nodeList2.getLength(); map++) {
              // the study key is the value of the studyid attribute
              NamedNodeMap attrs = nodeList2.item(map).getAttributes();
              String studyKey = "";
              // Attribute names are compared in lower case, so "StudyID" also counts; if several
              // match, the last one wins.
              for (int attr = 0; attr < attrs.getLength(); attr++) {
                  if (attrs.item(attr).getNodeName().toLowerCase().equals("studyid")) {
                      studyKey = attrs.item(attr).getNodeValue();
                  }
              }
              if (studyKey.length() == 0)
              {
             	lastError = "Error901a exception: issue with [studyinfo] object";
            	return false;
              }
              else
              {
                  String masterstudypath = mainpath+"/STUDY_"+studyKey;
                  // The id becomes a folder name, so a value like "../x" resolves outside main and
                  // is rejected.
                  if (!isInsideFolder(mainpath, masterstudypath)) {
                	lastError = "Error901a exception: issue with [studyinfo] object";
                	return false;
                  }
                  AppUtils.createDirIfNotExists(context,masterstudypath);
                  
                  // Both required files must exist in the downloaded study folder, or the step
                  // fails before anything else is copied for this study.
                  String masterstudypathsrc = importDir+"/"+importFolder+"/STUDY_"+studyKey+"/study"+studyKey+".xab";				
                  if (AppUtils.fileExists(masterstudypathsrc)) {
                  String masterstudypathdest = masterstudypath +"/study"+studyKey+".xab";
                  AppUtils.copyFile(new File(masterstudypathsrc),new File(masterstudypathdest));
                  } else {
         			lastError = "InternalError901b exception: issue with [studypoundsrc] object";
         			return false;
                  }
                  String masterstudypathsrc2 = importDir+"/"+importFolder+"/STUDY_"+studyKey+"/siteinfo.xab";				
                  if (AppUtils.fileExists(masterstudypathsrc2)) {
                  String masterstudypathdest2 = masterstudypath +"/siteinfo.xab";
                  AppUtils.copyFile(new File(masterstudypathsrc2),new File(masterstudypathdest2));
                  } else {
         			lastError = "InternalError901b exception: issue with [siteinfosrc] object";
         			return false;
                  }
                  
                  String surveysrcdir = importDir+"/"+importFolder+"/STUDY_"+studyKey;
                  // Copy all remaining files of the study folder (the surveys)
                  String directoryPath = surveysrcdir;
                  File directory = new File(directoryPath);
                  File[] files = directory.listFiles();
                  for (File file : files) {
                      if (file.isDirectory()) {
                          continue;
                      } else {
                    	  String fileName = file.getName();                    	  
                    	  // Names starting with "study" or "site" in any case are skipped, because
                    	  // the two required files were already copied; subfolders are skipped as
                    	  // well.
                    	  if (fileName.toLowerCase().startsWith("study") || fileName.toLowerCase().startsWith("site")) {
                    		  continue;
                    	  } else {                    	  
                	  String solosrc = surveysrcdir+"/"+fileName;
                      String solodest = masterstudypath+"/"+fileName;
                      AppUtils.logMessage(3, "SURVEY.1."+solosrc, context);
                      AppUtils.logMessage(3, "SURVEY.2."+solodest, context);
                      AppUtils.copyFile(new File(solosrc),new File(solodest));
                    	  }
                      }
                  }
              }
          }
          }   
		} catch (Exception e) {
			lastError = e.toString();
			AppUtils.logMessage(3, "EXCEPTION: "+e.toString(), context);
			e.printStackTrace();
			return false;
		}
    	return true;
    }
     
    private boolean isReady() {
    	return true;
    }
    
    /**
     * Compares canonical paths, which resolve ".." segments, and requires the child to start with
     * the base plus a separator. /m/STUDY_1 counts as inside /m, while /m itself and /m2/x do not.
     */
    private static boolean isInsideFolder(String base, String path) throws java.io.IOException {
    	String basePath = new File(base).getCanonicalPath();
    	String childPath = new File(path).getCanonicalPath();
    	return childPath.startsWith(basePath + File.separator);
    }
    
    /**
     * Shows a single-choice dialog with "Update App" and no close button; the choice goes to
     * StoreListener.
     */
    protected void showAppUpdatePrompt() {
    	String method = "StartDialogPromptAppUpdate";
    	AppUtils.logMessage(3, "STARTING: "+method, context);
   		try {
	        LinkedHashMap ls = new LinkedHashMap();
	        ls.put(1,"Update App");
	        ChoiceDialog ld = new ChoiceDialog(context,AppUtils.currentDateString(settings,0,true,false),new StoreListener(this),ls, false, properties);
	        ld.dialogWidth = dialogWidth;
	        ld.dialogHeight = dialogHeight;
	        ld.title = "Note";
	        ld.description = "An app update is available in the Google Play Store, please update.";
	        ld.theme = settings;
	        ld.showClose = false;
	        ld.show();
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION."+method+": "+e.toString(), context);
			e.printStackTrace();
		}
    }
    
    /**
     * Starts work automatically once the window is attached. With autoStart set and skipAutoSync
     * unset, a sync starts when forceAutoSync is set, the autosync study property is "1", reading
     * that property throws, or settings.portrait is true. Otherwise a non-empty preset code is
     * submitted through handleRegister as if the user had tapped Register.
     */
    @Override
    public void onAttachedToWindow () {
    	super.onAttachedToWindow();
        try {
    	if ((skipAutoSync == false) && (autoStart == true)) {
    		String autoSyncSetting = "";
    		if (forceAutoSync) { autoSyncSetting = "1"; } else {
				try {
				// A failure to read the property counts as "1", so auto sync still starts.
				autoSyncSetting = AppUtils.getStudyProperty(context, settings, "autosync","Dialogsync.onAttachedToWindow",true);
				} catch (Exception ex) { autoSyncSetting = "1"; }
			}    				
    		if (autoSyncSetting.equals("1") || settings.portrait) {
    			startSync();
    		}
    	} else {
        	// The preset code is already in field 100 because redraw placed it there.
        	if (presetCode.length() > 0) {
        		handleRegister();
        	}
    	}
        } catch (Exception e) {
        	AppUtils.logMessage(3, "EXCEPTION.dsync.onAttachedToWindow: "+e.toString(), context);
        	e.printStackTrace();
        }
    }
    
    /**
     * Keeps the screen on, removes the title and picks the first step. A stored android record
     * means the device is registered, so the Sync button and step 102 are used; otherwise colours
     * are reset and the registration form is shown with step 101.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            // This choice decides whether run begins with prepareRegistration or
            // prepareExportFolder.
            if (AppUtils.hasAndroidRecord(context)) {
            	// already registered, skip registration
            	step = 102;
        		showSync = true;
            } else {
            	AppUtils.saveColors(context,"");
                step = 101;
    	        showRegistration = true;
            }
            redraw(0, 0);
        } catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION: " + e.toString(), context);
			e.printStackTrace();
        }
    }
    
    /**
     * Key codes 3, 4 and 5 are Android's HOME, BACK and CALL. For these it returns false and for
     * every other key true, and super.onKeyDown is not called.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        if ((keyCode == 5) || (keyCode == 4) || (keyCode == 3)) { 
        	// back press on the first steps offers the reformat option
        	if ((keyCode == 4) && ((step == 101) || (step == 102)))
        	{
        		// BACK at step 101 or 102 adds the Reformat button to the bottom row.
        		showReformat = true;
        		redraw(0, 0);
        	}
        	result = false; 
        }
        return result;
    }
    
    /**
     * Executes the single step named by step on the worker thread. Every step first needs the
     * device to be online, and steps 101 and 102 also need the server-services check to pass. The
     * result goes into lastError; "OK" advances step by one and resets animTick. Either way,
     * message 0 is posted to uiHandler.
     */
    @Override
    public void run() {
        AppUtils.logMessage(3, "STARTING: " + "run" + " ("+step+")", context);
        try {
        	String result = "OK";
        	boolean stopSteps = false;
        	// Offline, no step runs, and the localized "Internet required" text becomes the
        	// result.
        	if (!AppUtils.isOnline(context,"dialogsync.run")) { 
        		stopSteps = true;
        		result = "Err: "+AppUtils.localizeLabel(context,settings, "Internet required",0,"",false);
        	}
        	if (!stopSteps && ((step == 101) || (step == 102))) {
        		// Only the two entry steps check the server services, before any local folders are
        		// cleared.
        		if (!AppUtils.XIsServerServicesRunning(context)) { 
        			stopSteps = true;
        			result = "Err: "+AppUtils.localizeLabel(context,settings, "Please try again later",0,"",false);
        		}
        	}

        	if (!stopSteps) {
    			// Registration enters at 101 and a sync at 102; both then share steps 103 to 112.
    			if (step == 101) { result = prepareRegistration(); 
    			} else if (step == 102) result = prepareExportFolder();
    			else if (step == 103) result = processRegistration();
    			else if (step == 104) result = zipExport();
    			else if (step == 105) result = sendAllParts();
    			else if (step == 106) result = waitForServer();
    			else if (step == 107) result = downloadParts();
    			else if (step == 108) result = unzipParts();
    			else if (step == 109) result = runSyncSteps();
    			else if (step == 110) result = applyUserDatabase();
    			else if (step == 111) result = clearWorkFolders();
    			else if (step == 112) result = closeSync();
        	}
    		
        	// Even "OK" is stored here, so lastError always reflects the most recent step.
        	lastError = result;
    		if (result.equals("OK")) {
    			step = step + 1;
    			animTick = 0;
    		}
    		// Posted on failure too, so the UI can show the error and the current step stays set
    		// for a retry.
    		uiHandler.sendEmptyMessage(0);
        } catch (Exception e) {
        	AppUtils.logMessage(3, "EXCEPTION: " + e.toString(), context);
			e.printStackTrace();
        } 
    }
}
