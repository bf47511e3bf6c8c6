/*
 * Runs the app's only screen: a row of panels filled by fragments tagged f1 (left), f2 (header)
 * and f3 (content), chosen from the mode strings modeLeft, modeTop, modeRight and modeDialog held
 * in the shared QueryRecord appState. Navigation works by writing those modes and calling
 * fragmentAction, which saves the state, dims the screen and hands off to PostResumeLeftThread;
 * fragLeft, fragTop and fragRight rebuild each panel from the current modes. dispatchDialogMode
 * turns a modeDialog marker into a dialog or a background job. Methods prefixed bg run off the UI
 * thread, report progress through statusMessage plus statusMessageRunnable, and hand results back
 * by posting one of the Runnable fields with runOnUiThread. Dialogs get listener objects holding
 * this activity, which call back into its public methods, and most data moves through SQLite
 * statements built as strings. onCreate must run first, because it sets appContext, appState, mypd
 * and the screen size that the other methods read.
 */
package com.quanolin.psoho;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.text.Html;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

public class Default extends Activity {
	/**
	 * Set to the newest activity in onCreate so code outside this class can reach it; a later
	 * onCreate replaces it.
	 */
	public static Default instance;
	/**
	 * Set to this activity at the start of onCreate and passed to every helper, dialog and toast
	 * here, so no other method may run before onCreate has assigned it.
	 */
	static Context appContext;
	static Uri uriy = null;
	/**
	 * Static, so it outlives a single activity object; it is non-null from a successful prepare
	 * until stopRecording releases it, and stopRecording uses that null test to decide whether
	 * there is anything to stop.
	 */
	private static MediaRecorder mrec = null;
	/**
	 * Built in onCreate with a transparent window; the show methods replace it with a fresh
	 * ProgressDialog only when the current one is not showing, and fragTerminate dismisses it, so
	 * this class keeps at most one progress dialog visible.
	 */
	ProgressDialog mypd;
	/**
	 * Uptime stamps written before and after each save step of bgSaveVisit.
	 */
	private long saveStart;
	private long saveEnd;
	AlarmManager alarmMgr;
	/**
	 * Shared state for the whole screen: panel modes, study, site, subject and visit ids, user
	 * data and colors; fragments and dialogs receive this same object, and saveState persists it.
	 */
	public QueryRecord appState;
	/**
	 * Recreated by normalAppLoad and handed to the splash dialog.
	 */
	public SessionInfo menuState;
	public String deviceId;
	public String deviceKey;
	/**
	 * The MyPrefs store opened in onCreate; the keys serverkey, langkey, androidid2019 and
	 * timetravel are read or seeded in this class.
	 */
	public SharedPreferences prefs;
	/**
	 * Text shown by statusMessageRunnable; background methods overwrite it and then post that
	 * runnable, so the screen shows whichever value is current when the runnable runs.
	 */
	public String statusMessage = "";
	/**
	 * Display width and height read once in onCreate; every dialog gets them as its size, and the
	 * layout arithmetic in fragTop and fragRight starts from them.
	 */
	private int screenWidth = 0;
	private int screenHeight = 0;
	/**
	 * Carries a value from one step to the next and changes meaning by caller:
	 * confirmRecordSelection keeps the chosen record id, tryLogin keeps its outcome code (OK1,
	 * BAD1 or a BAD2 variant) for loginResultRunnable, and quickUserSwitchExec keeps the username
	 * whose password is being asked.
	 */
	String selectedRecord = "";
	private String pendingAction = "";
	/**
	 * Message for visitLoadFailedRunnable, set by bgLoadVisit only when loading fails.
	 */
	String errorStr = "";
	private long method32start = 0L;
	private long method32prequit_end = 0L;
	private String tickertoken = "0";
	public ArrayList pendingItems = new ArrayList<>();
	public boolean databaseReady = true;
	/**
	 * Reset to zero at the start of every fragmentAction.
	 */
	public int actionCounter = 0;
	String lastTag = "";
	private String pendingMode = "";
	/**
	 * Raised by dimScreen; fragTerminate calls restoreScreen only while it is true, and
	 * fragmentAction and dispatchDialogMode dim only while it is false.
	 */
	public boolean screenDimmed = false;
	public int dirtyFlag = 0;
	/**
	 * View id and kind of the last highlighted item, consumed by restoreRunId, which puts
	 * restoreState back to 0 after resetting the color.
	 */
	public int restoreImgId = 0;
	public int restoreState = 0;
	private String pendingStatus = "";
	public int confirmMode = 1;
	/**
	 * True from a successful prepare in startRecording until stopRecording finishes; onPause asks
	 * the form fragment to stop the recorder while it is true.
	 */
	public boolean recording = false;
	private String xevent = "";
	/**
	 * Set to 3 by startDialogKioskExitPart2 before its password dialog opens.
	 */
	public int dialogChoice = 0;
	/**
	 * True until the first returnFromRight, which runs the one-time time or sync check; onResume
	 * skips its inactivity check while it is still true.
	 */
	private boolean isFirstPass = true;
	/**
	 * Holds the username typed in the last tryLogin.
	 */
	String pendingvisitdate = "";
	protected boolean subjectsLoaded = false;
	/**
	 * Raised when the sync dialog opens; onResume skips its long-pause logout dialog while it is
	 * true.
	 */
	boolean dialogShowing = false;
	boolean sessionFlag = false;
	/**
	 * Raw color plist: loaded from storage in onCreate and fetched from the server by
	 * bgPause3SecThenContinue only while it is still empty.
	 */
	private String savedColorsXml = "";
	/**
	 * Color and setting keys parsed from savedColorsXml; reloadColors copies them into appState,
	 * and most dialogs receive the map itself.
	 */
	public LinkedHashMap mycolors = new LinkedHashMap<>();
	/**
	 * Parsed from main/studyresource.xab when that file exists, and passed to the login dialog.
	 */
	public LinkedHashMap studyResources = new LinkedHashMap<>();
	/**
	 * Study metadata keyed by integer study id, loaded by startDialogSelectStudy to label each
	 * study choice.
	 */
	public LinkedHashMap studyInfo_keyvalue = new LinkedHashMap<>();
	/**
	 * Input and output of the password reset: first the address taken from the [CHGPW] marker,
	 * then the server's reply or error text.
	 */
	String emailStr = "";
	/**
	 * Number of the security question (1 to 3) that resetPwQuestionAnswer asks; any other value
	 * gives an empty question.
	 */
	int pwchallenge = 0;
	int pwAnswerIndex = 0;
	/**
	 * Each Runnable below is built once per activity and keeps this activity; code on background
	 * threads posts one with runOnUiThread to run its next step on the UI thread.
	 */
	private Runnable splashDoneRunnable = new FirstDialogRunnable(this);
	Runnable leftFragmentRunnable = new LoadTopFragmentRunnable(this);
	public Runnable statusMessageRunnable = new SetMessageRunnable(this);
	Runnable closeRunnable = new DeferredUiTask(this);
	Runnable saveRunnable = new ExitBackgroundRunnable(this);
	private Runnable postedUiRunnable = new PostedUiTask(this);
	Runnable resumeFragLeftRunnable = new ResumeFragLeftTask(this);
	private Runnable scheduledUiRunnable = new ResetFlagRunnable(this);
	Runnable audioRunnable = new ExitBackgroundRunnable(this);
	Runnable subjectRunnable = new DialogReturnBadRunnable(this);
	private Runnable standbyRunnable = new ReturnFromRightRunnable(this);
	private Runnable cacheUpdatedRunnable = new LoadPatientListRunnable(this);
	private Runnable reserveRunnable = new ReserveTask(this);
	private Runnable saveSucceededRunnable = new SaveFailedRunnable(this);
	private Runnable kioskSaveSucceededRunnable = new SaveSucceededRunnable(this);
	private Runnable saveFailedRunnable = new SaveExceptionToastRunnable(this);
	private Runnable kioskSaveFailedRunnable = new SaveExceptionRetryRunnable(this);
	private Runnable visitLoadedRunnable = new FragmentRefreshRunnable(this);
	private Runnable visitLoadFailedRunnable = new WarningDialogRunnable(this);
	public Runnable loginResultRunnable = new ExitCheckRunnable(this);
	private Runnable formRedrawRunnable = new BeforeRedrawRunnable(this);
	private Runnable webCallOfflineRunnable = new WebCallFailedRunnable(this);
	private Runnable webCallDoneRunnable = new WebCallSucceededRunnable(this);
	private Runnable zipDoneRunnable = new ZipScreenshotsRunnable(this);
	private Runnable passwordResetSentRunnable = new PasswordSentRunnable(this);
	private Runnable passwordResetFailedRunnable = new PasswordFailedRunnable(this);

	/**
	 * Prepares and starts a microphone recording for the current visit and returns true only when
	 * MediaRecorder.start succeeded and the file was registered through insertSurveyMedia. It
	 * needs appState's study, site, subject and visit ids, and it assigns appState.mediaId, which
	 * also names the file. When start throws, the recorder is rebuilt one setter at a time with
	 * 150 ms pauses and the method still returns false, leaving a prepared but unstarted recorder
	 * in mrec.
	 */
	private boolean startRecording() {
		boolean started = true;
		AppUtils.logMessage(3, "STARTING: startRecording", appContext);
		try {
			String mainPath = AppUtils.getStoragePath(appContext) + "/main";
			AppUtils.createDirIfNotExists(appContext, mainPath);
			// Folder layout is main/STUDY_<study>/SITE_<site>/SUBJECT_<subject>/SV_<visit>/audio;
			// only the main folder and the final audio folder are created explicitly here.
			String studyPath = mainPath + "/STUDY_" + this.appState.studyId;
			String sitePath = studyPath + "/SITE_" + this.appState.siteId;
			String subjectPath = sitePath + "/SUBJECT_" + this.appState.subjectId;
			String visitPath = subjectPath + "/SV_" + this.appState.subjectVisitId;
			String audioPath = visitPath + "/audio";
			AppUtils.createDirIfNotExists(appContext, audioPath);
			// The new media id is built before the file name, so the file name and the media
			// record stored by insertSurveyMedia carry the same id.
			this.appState.mediaId = AppUtils.buildSaveId(appContext, this.appState, this.appState.deviceId);
			String fileName = "audio_" + this.appState.mediaId + ".3gp";
			String filePath = audioPath + "/" + fileName;
			AppUtils.logMessage(3, "audio mfilepath: " + filePath, appContext);
			File file = new File(filePath);
			// A file of the same name is removed first so the recorder starts with an empty output
			// file.
			if (file.exists()) {
				file.delete();
			}
			long delay;
			try {
				// MediaRecorder needs this order: audio source, then output format, then output
				// file and encoder, then prepare; calling the setters out of order throws
				// IllegalStateException.
				mrec = new MediaRecorder();
				mrec.setAudioSource(MediaRecorder.AudioSource.MIC);
				mrec.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				mrec.setOutputFile(filePath);
				mrec.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				mrec.prepare();
				// The flag is raised after prepare and before start; the start-failure branch
				// lowers it again.
				recording = true;
				delay = 250;
			} catch (IOException e) {
				AppUtils.logMessage(3, "AUDIOCAPTURE prepare() failed", appContext);
				// A failed prepare releases the recorder and clears mrec, so a later stopRecording
				// finds nothing to stop.
				mrec.release();
				mrec = null;
				return false;
			}
			boolean recorderStarted;
			try {
				// The prepared recorder gets 250 ms before start is called.
				Thread.sleep(delay);
				mrec.start();
				recorderStarted = true;
			} catch (Exception e) {
				// the recorder did not start in time: tear it down and prepare it again step by step
				recording = false;
				AppUtils.logMessage(3, "EXCEPTION: delay of " + 250 + "ms for prepare to finish, attempting restart", appContext);
				// These sleeps sit inside the catch block, so an interruption here escapes to the
				// outer catch, which logs it and returns false.
				Thread.sleep(150L);
				try {
					mrec.stop();
				} catch (Exception e1) {
					AppUtils.logMessage(3, "mRec.A." + e1.toString(), appContext);
					e1.printStackTrace();
				}
				Thread.sleep(150L);
				try {
					mrec.release();
				} catch (Exception e1) {
					AppUtils.logMessage(3, "mRec.B" + e1.toString(), appContext);
					e1.printStackTrace();
				}
				Thread.sleep(150L);
				try {
					mrec = null;
				} catch (Exception e1) {
					AppUtils.logMessage(3, "mRec.C" + e1.toString(), appContext);
					e1.printStackTrace();
				}
				Thread.sleep(150L);
				try {
					mrec = new MediaRecorder();
				} catch (Exception e1) {
					AppUtils.logMessage(3, "mRec.D" + e1.toString(), appContext);
					e1.printStackTrace();
				}
				Thread.sleep(150L);
				try {
					mrec.setAudioSource(MediaRecorder.AudioSource.MIC);
				} catch (Exception e1) {
					AppUtils.logMessage(3, "mRec.E" + e1.toString(), appContext);
					e1.printStackTrace();
				}
				Thread.sleep(150L);
				try {
					mrec.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				} catch (Exception e1) {
					AppUtils.logMessage(3, "mRec.F" + e1.toString(), appContext);
					e1.printStackTrace();
				}
				Thread.sleep(150L);
				try {
					mrec.setOutputFile(filePath);
				} catch (Exception e1) {
					AppUtils.logMessage(3, "mRec.G" + e1.toString(), appContext);
					e1.printStackTrace();
				}
				Thread.sleep(150L);
				try {
					mrec.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				} catch (Exception e1) {
					AppUtils.logMessage(3, "mRec.H" + e1.toString(), appContext);
					e1.printStackTrace();
				}
				Thread.sleep(150L);
				try {
					mrec.prepare();
				} catch (Exception e1) {
					AppUtils.logMessage(3, "mRec.I" + e1.toString(), appContext);
					e1.printStackTrace();
				}
				Thread.sleep(150L);
				// The rebuilt recorder stays prepared but not started, with recording false, and
				// control falls through to return false.
				recorderStarted = false;
			}
			if (recorderStarted) {
				// Only a started recording is registered, and only the file name, not the full
				// path, is stored.
				AppUtils.insertSurveyMedia(appContext, fileName, this.appState);
				return started;
			}
			AppUtils.logMessage(3, "EXCEPTION: it appears microphone starter timed out", appContext);
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.19: " + e.toString(), appContext);
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Stops and releases the active recorder and then records the end of the audio through
	 * registerAudioEnd. Returns true also when nothing was recording; it returns false only when
	 * stop or release throws, and then mrec and the recording flag keep their previous values.
	 */
	private boolean stopRecording() {
		boolean stopped = false;
		AppUtils.logMessage(3, "STARTING: stopRecording", appContext);
		try {
			if (mrec != null) {
				mrec.stop();
				mrec.release();
				mrec = null;
				recording = false;
				AppUtils.registerAudioEnd(appContext, appState);
			}
			stopped = true;
		} catch (Exception e) {
			AppUtils.logMessage(3, "planned.EXCEPTION.20: " + e.toString(), appContext);
			e.printStackTrace();
		}
		return stopped;
	}

	/**
	 * Copies color settings from mycolors into appState, using fixed defaults for missing keys; it
	 * must run after mycolors is filled, as onCreate and bgPause3SecThenContinue do. When
	 * buttonBackgroundColor or privacyURL is absent, the matching appState values keep what they
	 * held before instead of being reset.
	 */
	private void reloadColors() {
		// Dialog background, text color and pageSize get fixed values whatever mycolors holds.
		this.appState.dialogBackgroundColor = Color.rgb(255, 255, 255);
		if (mycolors.containsKey("buttonFontColor")) {
			// parseFillColor receives -1 as the fallback color for each parsed key.
			this.appState.buttonFontColor = AppUtils.parseFillColor(appContext, ((String) mycolors.get("buttonFontColor")).toString(), -1);
		} else {
			this.appState.buttonFontColor = -1;
		}
		this.appState.textColor = -16777216;
		this.appState.pageSize = Color.rgb(0, 0, 50);
		if (mycolors.containsKey("buttonBackgroundColor")) {
			this.appState.backgroundColor = AppUtils.parseFillColor(appContext, ((String) mycolors.get("buttonBackgroundColor")).toString(), -1);
			this.appState.foregroundColor = 0;
		}
		if (mycolors.containsKey("headerBackgroundColor")) {
			this.appState.headerBackgroundColor = AppUtils.parseFillColor(appContext, ((String) mycolors.get("headerBackgroundColor")).toString(), -1);
		} else {
			this.appState.headerBackgroundColor = -16777216;
		}
		if (mycolors.containsKey("headerFontColor")) {
			this.appState.headerFontColor = AppUtils.parseFillColor(appContext, ((String) mycolors.get("headerFontColor")).toString(), -1);
		} else {
			this.appState.headerFontColor = -1;
		}
		if (mycolors.containsKey("tableHeaderBackgroundColor")) {
			this.appState.tableHeaderBackgroundColor = AppUtils.parseFillColor(appContext, ((String) mycolors.get("tableHeaderBackgroundColor")).toString(), -1);
		} else {
			this.appState.tableHeaderBackgroundColor = 0;
		}
		if (mycolors.containsKey("tableHeaderFontColor")) {
			this.appState.tableHeaderFontColor = AppUtils.parseFillColor(appContext, ((String) mycolors.get("tableHeaderFontColor")).toString(), -1);
		} else {
			this.appState.tableHeaderFontColor = -16777216;
		}
		if (mycolors.containsKey("privacyURL")) {
			this.appState.privacyUrl = (String) mycolors.get("privacyURL");
		}
	}

	/**
	 * Chooses what follows the splash: with no usable database it shows the splash again, which
	 * with bypass false moves on to a startup sync dialog; with a stored user id, username and
	 * password all non-empty it paints the content panel and runs fragmentAction; otherwise it
	 * opens the login dialog.
	 */
	final void firstDialogStarter() {
		AppUtils.logMessage(3, "STARTING: FirstDialogStarter", appContext);
		try {
			if (!databaseReady) {
				startSplash("firstdialogstarter.!dbok", false, false, "");
			} else if (appState.userId.length() != 0 && appState.username.length() != 0 && appState.password.length() != 0) {
				AppUtils.logMessage(3, "c.fragaction", appContext);
				// View id 3 is the bottom-right content panel built in onCreate.
				LinearLayout layout = (LinearLayout) findViewById(3);
				if (mycolors.containsKey("pageBackgroundColor")) {
					layout.setBackgroundColor(AppUtils.parseFillColor(appContext, ((String) mycolors.get("pageBackgroundColor")).toString(), -1));
				} else {
					layout.setBackgroundColor(appState.dialogBackgroundColor);
				}
				fragmentAction("FirstDialogStarter");
			} else {
				showLoginDialog("FirstDialogStarter", "", "");
			}
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.FirstDialogStarter: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Opens the filters and sorting settings at screen size; FilterSortListener receives the
	 * result.
	 */
	private void startDialogFiltersSorting() {
		SettingsDialog dialog = new SettingsDialog(appContext, AppUtils.currentDateString(appState, 0, true, false), new FilterSortListener(this), appState);
		dialog.width = screenWidth;
		dialog.height = screenHeight;
		dialog.title = "Filters & Sorting";
		dialog.description = "";
		dialog.show();
	}

	/**
	 * Builds the form options menu as numbered choices and shows it, or acts on the only choice
	 * directly when just one exists. progressPercent 103 yields the query completion pair;
	 * otherwise the form navigator comes first, then scanning and query items when access level,
	 * survey status and permissions allow. Example: an incomplete form with accessLevel 100, a
	 * barcode field and no password protection gives 1 navigator and 2 Scan with Camera; a
	 * complete editable form with CREATEQUERY permission and progressPercent 101 is cleared down
	 * to 1 Submit query and 2 Cancel query.
	 */
	private void startDialogSvsMenu() {
		AppUtils.logMessage(3, "STARTING: StartDialogSVSMenu", appContext);
		try {
			LinkedHashMap map = new LinkedHashMap<>();
			if (appState.progressPercent != 103) {
				map.put(1, "Show form navigator");
				int accessLevel = AppUtils.hookForFormAccess(appContext, appState);
				int nextKey;
				// Scanning is offered only on a form with access level 100 that is not complete
				// and whose loaded page has a barcode field; nextKey then moves past it.
				if (accessLevel == 100 && !AppUtils.getCurrentSurveyStatus(appContext, appState, "").equals("1") && doesCurrentlyLoadedPageHaveBarcode()) {
					map.put(2, "Scan with Camera");
					nextKey = 3;
				} else {
					nextKey = 2;
				}
				String passwordProtected = AppUtils.getVisitSurveyProperty(appContext, appState, appState.visitSurveyId, "passwordprotected");
				AppUtils.logMessage(3, "passwordprotected: " + passwordProtected, appContext);
				if (!passwordProtected.equals("1")) {
					AppUtils.logMessage(3, "xuserpermissions.[createquery]: " + AppUtils.hasUserPermission(appContext, appState, "[CREATEQUERY]"), appContext);
					// The cast assumes fragment f3 is the form fragment; a different fragment
					// makes the cast throw, and the outer catch logs it without showing a menu.
					if (AppUtils.hasUserPermission(appContext, appState, "[CREATEQUERY]") && AppUtils.getCurrentSurveyStatus(appContext, appState, "").equals("1") && accessLevel == 100
							&& !((SvsFormFragment) getFragmentManager().findFragmentByTag("f3")).formView.readOnly) {
						if (appState.progressPercent == 100) {
							map.put(nextKey, "Create query for this form");
						} else {
							// Any progressPercent other than 100 here means fields are being
							// picked for a query, and the whole menu is replaced, so the navigator
							// choice disappears.
							map.clear();
							map.put(1, "Submit query<br><small><i>(" + appState.queryFieldNames.size() + " field(s) selected)</i></small>");
							map.put(2, "Cancel query");
						}
					}
				}
			} else {
				map.put(1, "Complete query");
				map.put(2, "Cancel and return to query list");
			}
			// With a single entry the menu is skipped and svsMenuChoiceProcessor receives that
			// label, for example Show form navigator.
			if (map.size() == 1) {
				svsMenuChoiceProcessor((String) map.get(Integer.valueOf(1)));
			} else {
				ChoiceDialog dialog = new ChoiceDialog(appContext, AppUtils.currentDateString(appState, 0, true, false), new FormActionListener(this), map, false, mycolors);
				dialog.theme = appState;
				dialog.dialogWidth = screenWidth;
				dialog.dialogHeight = screenHeight;
				dialog.title = "Form Options";
				dialog.description = "<b></b>";
				dialog.setOnCancelListener(new DismissOnCancelListener(this));
				dialog.show();
			}
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.StartDialogSVSMenu: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Shows the subject's storage folder in a toast, then opens a fixed external file manager
	 * package, or that package's store listing through a market URI when it is not installed.
	 */
	private void openVisitRawFiles() {
		try {
			String mainPath = AppUtils.getStoragePath(appContext) + "/main";
			AppUtils.createDirIfNotExists(appContext, mainPath);
			String studyPath = mainPath + "/STUDY_" + appState.studyId;
			String sitePath = studyPath + "/SITE_" + appState.siteId;
			String subjectPath = sitePath + "/SUBJECT_" + appState.subjectId;
			Toast.makeText(appContext, "Files at: " + subjectPath, Toast.LENGTH_LONG).show();
			Toast.makeText(appContext, "Files at: " + subjectPath, Toast.LENGTH_LONG).show();
			Intent launchIntentForPackage = appContext.getPackageManager().getLaunchIntentForPackage("com.metago.astro");
			if (launchIntentForPackage != null) {
				launchIntentForPackage.addFlags(268435456);
				startActivity(launchIntentForPackage);
			} else {
				Intent intent = new Intent("android.intent.action.VIEW");
				intent.addFlags(268435456);
				intent.setData(Uri.parse("market://details?id=" + "com.metago.astro"));
				startActivity(intent);
			}
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.23: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Runs off the UI thread: builds a StudyXmlLoader for the current study and site into
	 * appState.syncTask, the object fragLeft tests for null, then posts resumeFragLeftRunnable; on
	 * an exception only a log entry is written.
	 */
	final void bgLoadNewDbStaticThenResumeFragLeft() {
		AppUtils.logMessage(3, "STARTING bgLoadNewDBStaticThenResumeFragLeft", appContext);
		try {
			appState.syncTask = new StudyXmlLoader(appContext, appState.studyId, appState.siteId, appState);
			AppUtils.logMessage(3, "dbstatic load finished", appContext);
			runOnUiThread(resumeFragLeftRunnable);
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.24: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Joins up to three sort keys into an ORDER BY list, turning each display name into its view
	 * column through map and adding COLLATE NOCASE and its direction; empty keys are skipped
	 * without leaving stray commas. Example: sort1 Name (vfield1, ASC), sort2 empty and sort3 Age
	 * (vfield3, DESC) give "vfield1 COLLATE NOCASE ASC, vfield3 COLLATE NOCASE DESC"; three empty
	 * keys give an empty string, and remakePatView then adds no order clause.
	 */
	private String getOrderByStr(String sort1, String sort2, String sort3, String sort1Dir, String sort2Dir, String sort3Dir, LinkedHashMap map) {
		String orderBy = "";
		try {
			if (sort1.length() > 0) {
				orderBy = "" + (String) map.get(sort1) + " COLLATE NOCASE " + sort1Dir;
			}
			if (sort2.length() > 0) {
				if (orderBy.length() > 0) {
					orderBy = orderBy + ", ";
				}
				orderBy = orderBy + (String) map.get(sort2) + " COLLATE NOCASE " + sort2Dir;
			}
			if (sort3.length() > 0) {
				if (orderBy.length() > 0) {
					orderBy = orderBy + ", ";
				}
				orderBy = orderBy + (String) map.get(sort3) + " COLLATE NOCASE " + sort3Dir;
			}
		} catch (Exception e) {
			Toast.makeText(appContext, "EXCEPTION 0003461: " + e.toString(), Toast.LENGTH_LONG).show();
		}
		return orderBy;
	}

	/**
	 * Turns a saved filter from tblandroid4, matched by study and filter name, into a condition on
	 * a vwPatList column. The stored field name is mapped through map to its vfield alias and
	 * wrapped in brackets, {blank} in the criteria becomes an empty string, quotes are doubled,
	 * and opmode picks the operator. Example: field Site mapped to vfield2, opmode 1 and criteria
	 * ab give "[vfield2] like '%ab%' ". Only the first matching row is used.
	 */
	private String getWhereStr(String filterName, LinkedHashMap map) {
		String where = "[";
		try {
			String fieldName = "";
			String opMode = "";
			String criteria = "";
			DbAdapter db = new DbAdapter(appContext);
			db.openRead(appContext);
			// Single quotes in the filter name are doubled so the name stays inside its string
			// literal.
			Cursor cursor = db.query("SELECT fieldnamestr,opmode,criteriavalue from tblandroid4 where studyid=" + appState.studyId
					+ " and filtername='" + filterName.replace("'", "''") + "';");
			if (cursor.moveToFirst()) {
				fieldName = cursor.getString(0);
				opMode = cursor.getString(1);
				criteria = cursor.getString(2).replace("{blank}", "");
				if (fieldName != null) {
					AppUtils.logMessage(1, "tblandroid4.fieldnamestr: " + fieldName, appContext);
				}
				if (opMode != null) {
					AppUtils.logMessage(1, "tblandroid4.opmode: " + opMode, appContext);
				}
				if (criteria != null) {
					AppUtils.logMessage(1, "tblandroid4.criteriavalue: " + criteria, appContext);
				}
			}
			cursor.close();
			db.close();
			where = "[" + (String) map.get(fieldName) + "]";
			// opmode: 0 equals, 1 contains, 2 not equal, 3 does not contain
			if (opMode.equals("0")) {
				where = where + "='" + criteria.replace("'", "''") + "' ";
			} else if (opMode.equals("1")) {
				where = where + " like '%" + criteria.replace("'", "''") + "%' ";
			} else if (opMode.equals("2")) {
				where = where + "<>'" + criteria.replace("'", "''") + "' ";
			} else if (opMode.equals("3")) {
				where = where + " not like '%" + criteria.replace("'", "''") + "%' ";
			}
		} catch (Exception e) {
			Toast.makeText(appContext, "EXCEPTION.GetWhereStr.0003460: " + e.toString(), Toast.LENGTH_LONG).show();
		}
		return where;
	}

	/**
	 * Shows a one-button dialog offering a sync; it has no close button, so it is left through the
	 * choice itself or through the back-key cancel listener.
	 */
	private void startDialogRecentSyncPromptCheck(int dayDiff) {
		AppUtils.logMessage(3, "STARTING: StartDialogRecentSyncPromptCheck", appContext);
		try {
			LinkedHashMap map = new LinkedHashMap<>();
			map.put(1, AppUtils.localizeLabel(appContext, appState, "Sync", 0, "", false));
			ChoiceDialog dialog = new ChoiceDialog(appContext, AppUtils.currentDateString(appState, 0, true, false), new SyncPromptListener(this), map, true, mycolors);
			dialog.theme = appState;
			dialog.dialogWidth = screenWidth;
			dialog.dialogHeight = screenHeight;
			dialog.title = AppUtils.localizeLabel(appContext, appState, "NEForm", 0, "", false);
			dialog.description = AppUtils.localizeLabel(appContext, appState, "Sync", 0, "", false);
			dialog.showClose = false;
			dialog.setOnCancelListener(new BackCancelListener(this));
			dialog.show();
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.StartDialogRecentSyncPromptCheck: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds one subject's row in the tblandroid3 cache by deleting the old row and inserting a
	 * fresh one in a single caret-separated script. It runs on a background thread and shows a
	 * countdown in statusMessage. Only fields whose demographic name appears in details get a
	 * column, which keeps the column list and the value list aligned.
	 */
	private void updateSubjectCache(String subjectId, String lastUpdate, int fieldCount, LinkedHashMap fieldMap, int remaining) {
		statusMessage = "Updating cache (" + remaining + " record(s) to update)..";
		runOnUiThread(statusMessageRunnable);
		DbAdapter db = new DbAdapter(appContext);
		try {
			db.openWrite(appContext);
			String deleteSql = "delete from tblandroid3 where subjectid='" + subjectId + "' and siteid='" + appState.siteId + "';";
			// A one-entry map acts as an in-out argument: the value read back from key 0 after
			// loadSubjectDemographics is what the insert stores as lastupdate.
			LinkedHashMap lastUpdateHolder = new LinkedHashMap<>();
			lastUpdateHolder.put(0, lastUpdate);
			LinkedHashMap details = AppUtils.loadSubjectDemographics(subjectId, appState.siteId, appContext, lastUpdateHolder);
			String latestUpdate = (String) lastUpdateHolder.get(0);
			StringBuilder columns = new StringBuilder("INSERT INTO tblandroid3 (siteid,subjectid,lastupdate");
			StringBuilder values = new StringBuilder();
			values.append(") VALUES (" + appState.siteId + ",'" + subjectId + "','" + latestUpdate + "'");
			// fieldMap maps field1 to fieldN onto demographic names. Example: field1 to Name and
			// field2 to DOB, with details holding only Name, gives INSERT INTO tblandroid3
			// (siteid,subjectid,lastupdate,field1) VALUES (5,'S1','<time>','Ann');
			for (int i = 0; i < fieldCount; i++) {
				if (details.containsKey(fieldMap.get("field" + String.valueOf(i + 1)))) {
					columns.append(",field" + String.valueOf(i + 1));
					values.append(",'"
							+ ((String) details.get(fieldMap.get("field" + String.valueOf(i + 1)))).replace("'", "''") + "'");
				}
			}
			// The values part, closed with ");", is appended to the column list to form the full
			// statement.
			StringBuilder insertSql = columns.append(values.append(");"));
			String result = db.executeCaretScript(deleteSql + "^" + insertSql.toString());
			// A failed script leaves its error on screen and waits 10 seconds before the next
			// subject's countdown message replaces it.
			if (!result.equals("OK")) {
				statusMessage = "EXCEPTION 78374837: " + result;
				runOnUiThread(statusMessageRunnable);
				Thread.sleep(10000L);
			}
			db.close();
		} catch (Exception e) {
			db.close();
			e.printStackTrace();
			Toast.makeText(appContext, "EXCEPTION 0003458: " + e.toString(), Toast.LENGTH_LONG).show();
			Toast.makeText(appContext, "EXCEPTION 0003458: " + e.toString(), Toast.LENGTH_LONG).show();
			Toast.makeText(appContext, "EXCEPTION 0003458: " + e.toString(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Paints the content panel and then shows either a startup sync dialog, when the database is
	 * not ready and bypass is false, or the splash dialog with an optional message.
	 * loginEngineStarter passes bypass true, so a cancelled login reaches the splash even when the
	 * database is not ready.
	 */
	private void startSplash(String whoami, boolean bypass, boolean showMessage, String message) {
		AppUtils.logMessage(3, "startsplash start, whoami: " + whoami + ", dbok: " + String.valueOf(databaseReady) + ", bypass: " + String.valueOf(bypass),
				appContext);
		((LinearLayout) findViewById(3)).setBackgroundColor(-16777216);
		if (!databaseReady && !bypass) {
			startDialogSync(true, "", "StartSplash", false, "", false, false);
		} else {
			SplashDialog dialog = new SplashDialog(appContext, AppUtils.currentDateString(appState, 0, true, false), new SplashListener(this), menuState, mycolors, showMessage, message);
			dialog.dialogWidth = screenWidth;
			dialog.dialogHeight = screenHeight;
			dialog.title = AppUtils.localizeLabel(appContext, appState, "Options", 0, "", false);
			dialog.message = "";
			dialog.appState = appState;
			dialog.setOnCancelListener(new BackCancelListener(this));
			dialog.show();
		}
	}

	/**
	 * Opens the sync dialog, passing startup, fromMenu, extra, showOptions and autoStart straight
	 * to SyncDialog. dialogShowing is raised before show so onResume does not open its long-pause
	 * logout dialog over the sync dialog.
	 */
	void startDialogSync(boolean startup, String message, String whoami, boolean fromMenu, String extra, boolean showOptions, boolean autoStart) {
		AppUtils.logMessage(3, "STARTING: StartDialogSync, whoami: " + whoami, appContext);
		try {
			SyncDialog dialog = new SyncDialog(appContext, AppUtils.currentDateString(appState, 0, true, false), new SyncExitListener(this), appState, startup, fromMenu, extra, showOptions, autoStart, mycolors);
			dialog.dialogWidth = screenWidth;
			dialog.dialogHeight = screenHeight;
			dialog.title = AppUtils.localizeLabel(appContext, appState, "Sync", 0, "", false);
			dialog.description = "<big>" + message + "</big>";
			dialog.setOnCancelListener(new StartDialogCancelListener(this));
			dialogShowing = true;
			dialog.show();
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.StartDialogSync: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Asks security question number pwchallenge in a text dialog whose title is that number;
	 * AnswerCheckListener receives the typed answer, and a number outside 1 to 3 gives an empty
	 * question.
	 */
	final void resetPwQuestionAnswer() {
		AppUtils.logMessage(3, "STARTING: ResetPWQuestionAnswer: " + pwchallenge, appContext);
		try {
			String question = pwchallenge == 1 ? appState.securityQuestion1 : pwchallenge == 2 ? appState.securityQuestion2 : pwchallenge == 3 ? appState.securityQuestion3 : "";
			NoteEditDialog dialog = new NoteEditDialog(appContext, AppUtils.currentDateString(appState, 0, true, false), new AnswerCheckListener(this), appState, "0", "", "", AppUtils.getFontSetting(appContext, appState, "2big"),
					"Default.ResetPWQuestionAnswer", mycolors);
			dialog.dialogWidth = screenWidth;
			dialog.dialogHeight = screenHeight;
			dialog.title = String.valueOf(pwchallenge);
			dialog.description = question;
			dialog.text = "";
			dialog.passwordMode = false;
			dialog.showClear = false;
			dialog.showCancel = true;
			dialog.show();
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.ResetPWQuestionAnswer: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Starts SaveParticipantThread; dispatchDialogMode uses this for the SAVE marker.
	 */
	private void startSaveThread() {
		new SaveParticipantThread(this).start();
	}

	/**
	 * Second half of opening the subject list: if the view cannot be rebuilt the app exits with a
	 * toast, otherwise returnFromRight runs and the list fragment is added to container 4 under
	 * tag f4. The subject count in the left menu is refreshed only when appState.loggedIn is
	 * false.
	 */
	final void loadPatListFragmentPart2() {
		if (!remakePatView()) {
			AppUtils.logMessage(3, "EXCEPTION.error in subjectitems likely", appContext);
			properExit();
			Toast.makeText(appContext, "Cannot load study (check subject items definition?)", Toast.LENGTH_LONG).show();
		} else {
			returnFromRight("default.loadpatlistfragmentpart2");
			PatientListFragment fragment = PatientListFragment.newInstance();
			getFragmentManager().beginTransaction().add(4, fragment, "f4").commit();
			if (!appState.loggedIn) {
				safeRunSubjectCountUpdater();
			}
		}
	}

	/**
	 * Rebuilds the vwPatList view from the study's filter and sort settings in tblandroid5, then
	 * writes the row count into TextView 999 of fragment f3. Returns true on success and false on
	 * any exception, which loadPatListFragmentPart2 reports as a broken subject item definition.
	 * The steps run in order: read settings, drop the old view, build the select list and search
	 * clause, add filters, add ordering, create the view, count its rows.
	 */
	private boolean remakePatView() {
		boolean result;
		try {
			String filter1 = "";
			String filter2 = "";
			String filter3 = "";
			String filter4 = "";
			String sort1 = "";
			String sort2 = "";
			String sort3 = "";
			String sort1Dir = "";
			String sort2Dir = "";
			String sort3Dir = "";
			String newSql = "SELECT _id";
			LinkedHashMap map = new LinkedHashMap<>();
			try {
				DbAdapter db = new DbAdapter(appContext);
				db.openRead(appContext);
				Cursor cursor = db.query("SELECT filter1,filter2,filter3,filter4,sort1,sort2,sort3,sort1type,sort2type,sort3type,sort1dir,sort2dir,sort3dir from tblandroid5 where studyid='"
						+ appState.studyId + "'");
				if (cursor.moveToFirst()) {
					filter1 = cursor.getString(0);
					filter2 = cursor.getString(1);
					filter3 = cursor.getString(2);
					filter4 = cursor.getString(3);
					sort1 = cursor.getString(4);
					sort2 = cursor.getString(5);
					sort3 = cursor.getString(6);
					cursor.getString(7);
					cursor.getString(8);
					cursor.getString(9);
					sort1Dir = cursor.getString(10);
					sort2Dir = cursor.getString(11);
					sort3Dir = cursor.getString(12);
				}
				cursor.close();
				db.close();
				// fieldNames and fieldIndexes are parallel comma lists: the display name at
				// position i shows the cache column numbered by the index at position i plus one.
				String fieldNames = AppUtils.getInListValues(appContext, appState, false, "RemakePatView.a");
				String fieldIndexes = AppUtils.getInListValues(appContext, appState, true, "RemakePatView.b");
				db.openWrite(appContext);
				db.dropView("vwPatList");
				db.close();
				StringBuilder searchClause = new StringBuilder(" and (");
				// Example: names "Name,DOB" with indexes "0,3" give SELECT _id,tblandroid3.field1
				// as vfield1,tblandroid3.field4 as vfield2, and map then holds Name to vfield1 and
				// DOB to vfield2 for the filter and sort helpers.
				String[] names = fieldNames.split(",");
				for (int i = 0; i < names.length; i++) {
					String name = names[i];
					String column = String.valueOf(i + 1);
					map.put(name, "vfield" + column);
					String index = fieldIndexes.split(",")[i];
					String sourceField = "tblandroid3.field" + String.valueOf(Integer.parseInt(index) + 1);
					newSql = newSql + "," + sourceField + " as vfield" + column;
					// The search text is matched against every listed column joined by OR; for x
					// over two columns the clause becomes " and (vfield1 like '%x%' or vfield2
					// like '%x%')".
					if (appState.searchText.length() > 0) {
						// " and (" is 6 characters, so anything longer already holds a condition
						if (searchClause.length() > 8) {
							searchClause.append(" or ");
						}
						searchClause.append("vfield" + column + " like '%" + appState.searchText.replace("'", "''") + "%'");
					}
				}
				searchClause.append(")");
				String filterClause = " ";
				int filterCount = 0;
				// Filters are ANDed in order 1 to 4; an empty filter name is skipped, and
				// filterCount records whether any condition was added.
				if (filter1.length() > 0) {
					String prefix = " " + " and ";
					filterCount = 1;
					filterClause = prefix + getWhereStr(filter1, map);
				}
				if (filter2.length() > 0) {
					String prefix = filterClause + " and ";
					filterCount++;
					filterClause = prefix + getWhereStr(filter2, map);
				}
				if (filter3.length() > 0) {
					String prefix = filterClause + " and ";
					filterCount++;
					filterClause = prefix + getWhereStr(filter3, map);
				}
				if (filter4.length() > 0) {
					String prefix = filterClause + " and ";
					filterCount++;
					filterClause = prefix + getWhereStr(filter4, map);
				}
				String orderBy = getOrderByStr(sort1, sort2, sort3, sort1Dir, sort2Dir, sort3Dir, map);
				// Only rows of the current site with a non-empty field1 enter the list.
				newSql = newSql + " from tblandroid3 where siteid=" + appState.siteId + " and length(tblandroid3.field1)>0 ";
				if (filterCount > 0) {
					newSql = newSql + filterClause;
				}
				if (appState.searchText.length() > 0) {
					newSql = newSql + searchClause.toString();
				}
				// The statement ends with a semicolon only when there is an order clause.
				if (orderBy.length() > 0) {
					newSql = newSql + " order by " + orderBy + ";";
				}
				String createSql = "CREATE VIEW vwPatList AS " + newSql;
				db.openWrite(appContext);
				db.execSql(createSql);
				db.close();
				db.openRead(appContext);
				Cursor countCursor = db.query("SELECT count(_id) from vwpatlist;");
				countCursor.moveToFirst();
				String count = countCursor.getString(0);
				countCursor.close();
				db.close();
				// TextView 999 lives in fragment f3's view; a count of exactly "1" gets the
				// singular sentence.
				TextView view = (TextView) getFragmentManager().findFragmentByTag("f3").getView().findViewById(999);
				if (count.equals("1")) {
					view.setText(Html.fromHtml("<big><i>There is <b>1</b> record(s) below</i></big>"));
				} else {
					view.setText(Html.fromHtml("<big><i>There are <b>" + count + "</b> record(s) below</i></big>"));
				}
				return true;
			} catch (Exception e) {
				result = false;
				AppUtils.logMessage(3, "EXCEPTION 0003459: " + e.toString() + "\nnewsql: " + newSql, appContext);
				e.printStackTrace();
			}
		} catch (Exception e) {
			result = false;
			AppUtils.logMessage(3, "EXCEPTION.26: " + e.toString(), appContext);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Adds a tblandroid5 row for the current study with only studyid filled, so the filter and
	 * sort columns take their table defaults.
	 */
	private void insertDefaultSortRow() {
		try {
			DbAdapter db = new DbAdapter(appContext);
			db.openWrite(appContext);
			db.execSql("insert into tblandroid5 (studyid) values (" + appState.studyId + ");");
			db.close();
		} catch (Exception e) {
			Toast.makeText(appContext, "EXCEPTION 0003462: " + e.toString(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Makes sure the current study has a tblandroid5 settings row before the subject list reads
	 * it; fragRight calls this just before creating ParticipantListFragment.
	 */
	private void ensureDefaultSorting() {
		try {
			if (Integer.parseInt(AppUtils.queryFirstString("select count(studyid) from tblandroid5 where studyid=" + appState.studyId + ";", appContext)) == 0) {
				insertDefaultSortRow();
			}
			DbAdapter db = new DbAdapter(appContext);
			db.openWrite(appContext);
			Cursor cursor = db.query("SELECT sort1,sort2,sort3 from tblandroid5 where studyid=" + appState.studyId + ";");
			if (cursor.moveToFirst()) {
				String sort1 = cursor.getString(0);
				String sort2 = cursor.getString(1);
				String sort3 = cursor.getString(2);
				StringTokenizer tokenizer = new StringTokenizer("", ",");
				if (sort1.length() == 0 && tokenizer.hasMoreTokens()) {
					db.execSql("update tblandroid5 set sort1='" + tokenizer.nextToken().replace("'", "''")
							+ "',sort1type=1, sort1dir='ASC' where studyid='" + appState.studyId + "';");
				}
				if (sort2.length() == 0 && tokenizer.hasMoreTokens()) {
					db.execSql("update tblandroid5 set sort2='" + tokenizer.nextToken().replace("'", "''")
							+ "',sort2type=1, sort2dir='ASC' where studyid='" + appState.studyId + "';");
				}
				if (sort3.length() == 0 && tokenizer.hasMoreTokens()) {
					db.execSql("update tblandroid5 set sort3='" + tokenizer.nextToken().replace("'", "''")
							+ "',sort3type=1, sort3dir='ASC' where studyid='" + appState.studyId + "';");
				}
			}
			cursor.close();
			db.close();
		} catch (Exception e) {
			Toast.makeText(appContext, "EXCEPTION 0003463: " + e.toString(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Stops any media player in the header first, then lists the page's audio recordings;
	 * AudioPlaybackListener handles the dialog's result.
	 */
	final void startDialogAudioPlayback() {
		((HeaderFragment) getFragmentManager().findFragmentByTag("f2")).killMediaPlayer();
		AudioRecordsDialog dialog = new AudioRecordsDialog(appContext, AppUtils.currentDateString(appState, 0, true, false), new AudioPlaybackListener(this), appState);
		dialog.dialogWidth = screenWidth;
		dialog.dialogHeight = screenHeight;
		dialog.title = appState.subjectLabel + " Audio Recordings";
		dialog.description = "<b>Listing of audio recordings associated with this page. (Minimum length: 5 seconds)</b>";
		dialog.setOnCancelListener(new DismissOnCancelListener(this));
		dialog.show();
	}

	/**
	 * Redraws the header's audio icon with false; a failure is only logged.
	 */
	final void refreshHeaderNoSave() {
		try {
			((HeaderFragment) getFragmentManager().findFragmentByTag("f2")).updateAudioIcon(false);
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION35: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Starts the ordinary session after a site is chosen: paints the content panel, creates a new
	 * SessionInfo, puts all three panels into SUBJECTLIST with no dialog marker, saves that state,
	 * and then shows progress and starts PostSaveRunnableThread through showProgressThenStart.
	 */
	private void normalAppLoad() {
		AppUtils.logMessage(3, "STARTING: NormalAppLoad", appContext);
		try {
			LinearLayout layout = (LinearLayout) findViewById(3);
			if (mycolors.containsKey("pageBackgroundColor")) {
				layout.setBackgroundColor(AppUtils.parseFillColor(appContext, ((String) mycolors.get("pageBackgroundColor")).toString(), -1));
			} else {
				layout.setBackgroundColor(appState.dialogBackgroundColor);
			}
			menuState = new SessionInfo(appContext);
			appState.modeLeft = "SUBJECTLIST";
			appState.modeTop = "SUBJECTLIST";
			appState.modeRight = "SUBJECTLIST";
			appState.modeDialog = "";
			appState.saveState(appContext);
			showProgressThenStart(false);
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION46: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Creates a new subject from the add-new screen and returns "OK" or a string starting with
	 * "FAIL". It runs on a background thread and posts each stage to statusMessage. The tblsubject
	 * row is written and committed on its own first; one tblsubjectdetail insert per add-new item
	 * is then collected and run as a single pipe-separated script.
	 */
	final String saveParticipant() {
		AppUtils.logMessage(3, "Default.SaveParticipant START", appContext);
		DbAdapter db = new DbAdapter(this);
		String now = AppUtils.currentDateString(appState, 0, true, true);
		statusMessage = "Adding subject record..";
		runOnUiThread(statusMessageRunnable);
		// The new subject id comes from buildSaveId and stays in appState.subjectId for the steps
		// that follow.
		appState.subjectId = AppUtils.buildSaveId(appContext, appState, appState.deviceId);
		try {
			String insertSql = "insert into tblsubject (localnew,subjectid,siteid,active,lastdevice,lastupdate)"
					+ " SELECT '1','" + appState.subjectId + "','" + appState.siteId + "','1','" + appState.deviceId
					+ "','" + now + "';";
			AppUtils.logMessage(3, "default.java.saveparticipant.sql2=" + insertSql, appContext);
			db.openWrite(appContext);
			db.execSql(insertSql);
			db.close();
		} catch (Exception e) {
			return "FAIL, error EXCEPTION 778b: " + e.toString();
		}
		statusMessage = "Seeking ID..";
		runOnUiThread(statusMessageRunnable);
		appState.subjectLabel = "";
		StringBuilder batch = new StringBuilder();
		statusMessage = "Creating header..";
		runOnUiThread(statusMessageRunnable);
		try {
			Iterator iterator = appState.syncTask.subjectItems.entrySet().iterator();
			int rowCount = 0;
			// the add-new buttons carry ids counting up from 1000
			int buttonId = 1000;
			// The button counter advances only on items with inaddnew "1", so the add-new buttons
			// must follow the same item order. Example: items A (inaddnew 1), B (0) and C (1) read
			// buttons 1000 for A and 1001 for C.
			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry) iterator.next();
				entry.getKey().toString();
				ResultMapHolder value = (ResultMapHolder) entry.getValue();
				String fieldName = (String) value.entries.get("fieldname");
				if (fieldName == null) {
					fieldName = "null";
				}
				if ((String) value.entries.get("displayname") == null) {}
				if ((String) value.entries.get("required") == null) {}
				String inAddNew = (String) value.entries.get("inaddnew");
				if (inAddNew == null) {
					inAddNew = "null";
				}
				if (inAddNew.equals("1")) {
					String fieldValue = ((Button) findViewById(buttonId)).getText().toString().trim();
					statusMessage = "Adding detail row." + fieldName;
					runOnUiThread(statusMessageRunnable);
					// Each detail row id is <subjectid>_<fieldname>; the typed value has its
					// quotes doubled, and localonly is stored as the text null.
					String detailSql = "insert into tblsubjectdetail (localnew,subjectdetailid,subjectid,demofield,demovalue,localonly,lastdevice,lastupdate) SELECT '1','"
							+ appState.subjectId + "_" + fieldName + "','" + appState.subjectId + "','" + fieldName + "','" + fieldValue.replace("'", "''") + "','null','"
							+ appState.deviceId + "','" + AppUtils.currentDateString(appState, 0, true, true) + "';";
					AppUtils.logMessage(3, "sql1: " + detailSql, appContext);
					batch.append(detailSql).append("|");
					rowCount++;
					buttonId++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "FAIL, error exception 00449380: " + e.toString();
		}
		statusMessage = "Logging event..";
		runOnUiThread(statusMessageRunnable);
		String result;
		try {
			// Detail rows are written only here, so a failure in the loop above returns FAIL with
			// just the tblsubject row in place.
			db.openWrite(appContext);
			db.executeScript(batch.toString());
			db.close();
			result = "OK";
		} catch (Exception e) {
			db.close();
			result = "FAIL, error EXCEPTION 2323: " + e.toString();
		}
		return result;
	}

	/**
	 * Shows the debug menu only when appState.adminDebugMenu is set; keys are handed out in order
	 * so they stay consecutive. Example: in SVSNEW with an incomplete form and trigger reports
	 * present, keys 1 to 3 are fixed, 4 is submit, 5 view data, 6 trigger reporter and 7 zip;
	 * outside SVSNEW with no reports, Zip Screenshots takes key 4.
	 */
	private void startDialogDebugMenu() {
		try {
			if (appState != null && appState.adminDebugMenu) {
				LinkedHashMap map = new LinkedHashMap<>();
				map.put(1, "Shutdown App (no save)");
				map.put(2, "View Audit Event Log");
				int nextKey = 4;
				map.put(3, "Adjust mock time (now: " + AppUtils.currentDateString(appState, 0, true, false) + ")");
				if (appState.modeRight.equals("SVSNEW")) {
					int formKey;
					if (!AppUtils.getCurrentSurveyStatus(appContext, appState, "").equals("1")) {
						formKey = 5;
						map.put(4,
								"Submit currently loaded form NOW\n(note: no triggers will be run so it might affect workflow relying on that)");
					} else {
						formKey = 4;
					}
					nextKey = formKey + 1;
					map.put(formKey, "View data on this form");
				}
				int zipKey;
				if (appState.triggerReports.size() > 0) {
					zipKey = nextKey + 1;
					map.put(nextKey, "Trigger Reporter has information to see");
				} else {
					zipKey = nextKey;
				}
				map.put(zipKey, "Zip Screenshots");
				ChoiceDialog dialog = new ChoiceDialog(appContext, AppUtils.currentDateString(appState, 0, true, false), new MenuActionListener(this), map, false, mycolors);
				dialog.theme = appState;
				dialog.dialogWidth = screenWidth;
				dialog.dialogHeight = screenHeight;
				dialog.title = "Debug Menu only for Test Devices";
				dialog.description = "Tap 'Close' if you reached here inadvertently";
				dialog.setOnCancelListener(new DismissOnCancelListener(this));
				dialog.show();
			}
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION51: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Shows recent audit events; AuditReviewListener handles the dialog's result.
	 */
	final void startDialogAuditReview() {
		try {
			EventsDialog dialog = new EventsDialog(appContext, AppUtils.currentDateString(appState, 0, true, false), new AuditReviewListener(this), appState);
			dialog.dialogWidth = screenWidth;
			dialog.dialogHeight = screenHeight;
			dialog.title = "Audit Review";
			dialog.description = "<b>Recent audit events:</b>";
			dialog.setOnCancelListener(new DismissOnCancelListener(this));
			dialog.show();
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION52: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Opens the query submission dialog for the current subject; QueryCreateListener receives its
	 * outcome.
	 */
	private void startDialogQueryCreateSubmit() {
		AppUtils.logMessage(3, "STARTING: StartDialogQueryCreateSubmit", appContext);
		try {
			QueryDialog dialog = new QueryDialog(appContext, AppUtils.currentDateString(appState, 0, true, false), new QueryCreateListener(this), appState);
			dialog.width = screenWidth;
			dialog.height = screenHeight;
			dialog.title = "Submit Query for " + appState.subjectLabel;
			dialog.description = "";
			dialog.setOnCancelListener(new DismissOnCancelListener(this));
			dialog.show();
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION58: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Drops and recreates vwQueryList: site queries joined to their cached subject row, with the
	 * recipient's username from tbluser through an outer join, so queries without a matching user
	 * still appear, or All for touserid -1. resolvestatus 1 to 5 become Complete, Not started,
	 * Marked NA, Missed and In progress, and any other code passes through unchanged. The optional
	 * subject and status filters compare against b.field1 and that label, the same values the
	 * query list filter dialogs offer.
	 */
	private void remakeQueryView() {
		AppUtils.logMessage(3, "STARTING: RemakeQueryView", appContext);
		try {
			String sql = "SELECT a._id, a.querytitle as vfield1, b.field1 as vfield2, CASE a.touserid WHEN '-1' THEN 'All' ELSE c.username END as vfield3,  CASE a.resolvestatus WHEN '1' THEN 'Complete' WHEN '2' THEN 'Not started' WHEN '3' THEN 'Marked NA' WHEN '4' THEN 'Missed' WHEN '5' THEN 'In progress' ELSE a.resolvestatus END  as vfield4 from tblquery a, tblandroid3 b LEFT OUTER JOIN tbluser c on a.touserid=c.userid where a.subjectid=b.subjectid and a.siteid='"
					+ appState.siteId + "' ";
			if (appState.queryFilterSubject.length() > 0) {
				sql = sql + " and b.field1='" + appState.queryFilterSubject.replace("'", "''") + "' ";
			}
			String filteredSql = appState.queryFilterStatus.length() > 0
					? sql + " and vfield4='" + appState.queryFilterStatus.replace("'", "''") + "' " : sql;
			String createSql = "CREATE VIEW vwQueryList AS "
					+ filteredSql + "order by b.field1, a.querycreatedate;";
			DbAdapter db = new DbAdapter(appContext);
			db.openWrite(appContext);
			db.dropView("vwQueryList");
			db.close();
			db.openWrite(appContext);
			db.execSql(createSql);
			db.close();
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION61: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Loads the subject into appState.connectionInfo and refreshes the visit schedule before
	 * opening the preview, with the soft keyboard kept hidden.
	 */
	private void startDialogQueryPreview() {
		AppUtils.logMessage(3, "STARTING: StartDialogQueryPreview", appContext);
		try {
			appState.connectionInfo = new SubjectLoader(appContext, appState.studyId, appState.siteId, appState.subjectId, appState.syncTask, appState.deviceId, "", appState, "StartDialogQueryPreview");
			AppUtils.refreshVisitSchedule(appContext, appState, "StartDialogQueryPreview");
			QueryPreviewDialog dialog = new QueryPreviewDialog(appContext, AppUtils.currentDateString(appState, 0, true, false), new QueryPreviewListener(this), appState);
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			dialog.dialogWidth = screenWidth;
			dialog.dialogHeight = screenHeight;
			dialog.title = "Preview Query for " + appState.subjectLabel;
			dialog.message = "";
			dialog.setOnCancelListener(new DismissOnCancelListener(this));
			dialog.show();
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION62: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Opens the reason dialog in query mode to complete a query; QueryFinalizerListener receives
	 * the result.
	 */
	private void startDialogQueryExecFinalizer() {
		AppUtils.logMessage(3, "STARTING: StartDialogQueryExecFinalizer", appContext);
		try {
			ReasonDialog dialog = new ReasonDialog(appContext, AppUtils.currentDateString(appState, 0, true, false), new QueryFinalizerListener(this), appState, "query", true, mycolors);
			dialog.dialogWidth = screenWidth;
			dialog.dialogHeight = screenHeight;
			dialog.title = "Complete Query Form";
			dialog.description = "";
			dialog.setOnCancelListener(new DismissOnCancelListener(this));
			dialog.show();
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION64: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Finishes query execution: records the sign-and-comment step under the [QUERYEXECCOMPLETE]
	 * marker and event 1072, leaves query mode by setting progressPercent back to 100, and
	 * switches all three panels to QUERYLIST.
	 */
	private void queryResumeQueryCompleteProcess() {
		AppUtils.logMessage(3, "STARTING: Query_Resume_QueryComplete_Process", appContext);
		try {
			AppUtils.processSignAndCommentForm(appContext, appState, "", "", appState.serverUrl, "[QUERYEXECCOMPLETE]");
			AnalyticsTracker.writeEventFile(appContext, 1072, appState, "", "Query. " + appState.username + " completing query: " + appState.queryId, "", "",
					"Query_Resume_QueryComplete_Process");
			appState.progressPercent = 100;
			appState.modeLeft = "QUERYLIST";
			appState.modeTop = "QUERYLIST";
			appState.modeRight = "QUERYLIST";
			appState.modeDialog = "";
			fragmentAction("Query_Resume_QueryComplete_Process");
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION66: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Asks for the user's password to leave kiosk mode, with neither cancel nor clear button;
	 * dialogChoice becomes 3 and KioskExitListener handles the input. The localized title and
	 * description assigned last are the ones shown.
	 */
	final void startDialogKioskExitPart2() {
		AppUtils.logMessage(3, "STARTING: StartDialogKioskExitPart2", appContext);
		try {
			dialogChoice = 3;
			NoteEditDialog dialog = new NoteEditDialog(appContext, AppUtils.currentDateString(appState, 0, true, false), new KioskExitListener(this), appState, "0", "", "", AppUtils.getFontSetting(appContext, appState, "2big"),
					"Default.StartDialogKioskExitPart2", mycolors);
			dialog.dialogWidth = screenWidth;
			dialog.dialogHeight = screenHeight;
			dialog.title = "Leaving kiosk mode";
			dialog.description = "<big><b>To the Clinician: </b><br><br>Please enter your user password to leave kiosk mode:</big>";
			dialog.title = AppUtils.localizeLabel(appContext, appState, "Leave Kiosk Mode", 0, "", false);
			dialog.description = "<big>" + AppUtils.localizeLabel(appContext, appState, "Password", 0, "", false) + "</big>";
			dialog.text = "";
			dialog.passwordMode = true;
			dialog.showClear = false;
			dialog.showCancel = false;
			dialog.show();
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION67: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Asks the user to confirm the app's current time and time zone as formatted from the app
	 * clock; there is no close button, and TimeCheckListener takes the answer.
	 */
	private void startTimeCheckToUser() {
		AppUtils.logMessage(3, "STARTING: StartTimeCheckToUser", appContext);
		try {
			String now = AppUtils.currentDateString(appState, 0, true, false);
			String displayTime = AppUtils.formatDisplayDateTime(now, false, true, false) + " " + AppUtils.getTimeZone(appContext);
			LinkedHashMap map = new LinkedHashMap<>();
			map.put(1, "Time and zone is correct");
			map.put(2, "Time and zone is NOT correct");
			ChoiceDialog dialog = new ChoiceDialog(appContext, AppUtils.currentDateString(appState, 0, true, false), new TimeCheckListener(this), map, false, mycolors);
			dialog.theme = appState;
			dialog.dialogWidth = screenWidth;
			dialog.dialogHeight = screenHeight;
			dialog.title = "Time and timezone check";
			dialog.description = "&nbsp;<br>Please verify the time and zone is:<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<b>"
					+ displayTime + "</b><br>&nbsp;";
			dialog.showClose = false;
			dialog.setOnCancelListener(new BackCancelListener(this));
			dialog.show();
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.StartTimeCheckToUser: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Runs the start-of-session checks in order and stops at the first one that fails: clock not
	 * moved backwards, device uptime, then time since the last sync. The last accepted wall-clock
	 * time is kept in preference timetravel, seeded on first use and advanced on every pass. A
	 * failed clock check opens the violation dialog only in landscape; in portrait the uptime and
	 * sync checks still run.
	 */
	final void startRecentSyncPromptCheck() {
		AppUtils.logMessage(3, "STARTING: StartRecentSyncPromptCheck", appContext);
		try {
			boolean timeOk;
			if (!this.prefs.contains("timetravel")) {
				Date date = new Date();
				AppUtils.logMessage(3, "TimeTravel.init to " + date.getTime(), appContext);
				SharedPreferences.Editor editor = this.prefs.edit();
				editor.putLong("timetravel", date.getTime());
				editor.commit();
				timeOk = true;
			} else {
				Long lastCheck = AppUtils.getTimeTravelOffset(appContext);
				AppUtils.logMessage(3, "TimeTravel.retrieved " + lastCheck, appContext);
				// A stored value of 0 is treated as unreadable and lets the check pass without
				// updating the preference.
				if (lastCheck.longValue() == 0L) {
					AppUtils.logMessage(3, "TimeTravel.bad reading, " + lastCheck + ", allow continue", appContext);
					timeOk = true;
				} else {
					Date date = new Date();
					// the clock went back more than 6 hours since the last check
					if (date.getTime() < lastCheck && Math.abs(date.getTime() - lastCheck.longValue()) > 21600000L) {
						AppUtils.logMessage(3, "TimeTravel.detect bogie", appContext);
						AnalyticsTracker.writeEventFile(appContext, 3010, this.appState, "", "FLAG FOR TIME TRAVEL BACKWARDS DETECTED", "", "",
								"StartRecentSyncPromptCheck");
						timeOk = false;
					} else {
						SharedPreferences.Editor editor = this.prefs.edit();
						editor.putLong("timetravel", date.getTime());
						AppUtils.logMessage(3, "TimeTravel.pass and update to " + date.getTime(), appContext);
						editor.commit();
						timeOk = true;
					}
				}
			}
			if (!timeOk && !this.appState.portrait) {
				startDialogTimeTravelViolation();
			} else {
				boolean uptimeOk;
				// Uptime is checked only on landscape devices that are not in subject-device mode;
				// all others pass.
				if (!this.appState.loggedIn && !this.appState.portrait) {
					long elapsedRealtime = SystemClock.elapsedRealtime();
					AppUtils.logMessage(3, "machineUptimeMillis: " + elapsedRealtime, appContext);
					// more than 7 days since boot
					if (elapsedRealtime > 604800000L) {
						uptimeOk = false;
					} else {
						uptimeOk = true;
					}
				} else {
					uptimeOk = true;
				}
				if (!uptimeOk) {
					startDialogUptimeViolation();
				} else {
					String lastSync;
					try {
						lastSync = AppUtils.queryFirstString("select valstr from tblandroid6 where fieldstr='lastsynctime';", appContext);
					} catch (Exception e) {
						AppUtils.logMessage(3, "EXCEPTION.StartRecentSyncPromptCheck.a: " + e.toString(), appContext);
						e.printStackTrace();
						lastSync = "";
					}
					// With no recorded last sync nothing else happens, so neither the prompt nor
					// continueAfterSyncPromptCheck runs.
					if (lastSync.length() > 0) {
						// An empty requirement defaults to 604800 seconds, which is 7 days.
						if (this.appState.syncRequiredSeconds.length() == 0) {
							this.appState.syncRequiredSeconds = "604800";
						}
						AppUtils.logMessage(3, "lastsync: " + lastSync + ", syncrequiredtime: " + this.appState.syncRequiredSeconds, appContext);
						// Integer division to whole days: "259200" gives 3, and "300000" also
						// gives 3.
						long syncDays = Long.parseLong(this.appState.syncRequiredSeconds) / 60L / 60L / 24L;
						Date date;
						// The last sync time is parsed with milliseconds first and without them as
						// a fallback.
						try {
							date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(lastSync);
						} catch (Exception e) {
							date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(lastSync);
						}
						Long difference = AppUtils.dateDiffInTicksAbs(date, new Date(), appContext);
						if (difference > 0L) {
							// Whole days since the last sync, rounded down. Example: 3.5 days ago
							// with a 3-day requirement gives 3, which meets the limit, so the
							// prompt opens unless this is a subject device showing a form in
							// SVSNEW, where nothing opens.
							int dayDiff = (int) (difference / 1000L / 60L / 60L / 24L);
							AppUtils.logMessage(3, "daydiff: " + dayDiff + " vs " + syncDays, appContext);
							if (dayDiff >= syncDays) {
								if (!this.appState.subjectDevice.equals("1") || !this.appState.modeRight.equals("SVSNEW")) {
									startDialogRecentSyncPromptCheck(dayDiff);
								}
							} else {
								// Below the limit the flow moves on to the role access check.
								continueAfterSyncPromptCheck();
							}
						}
					}
				}
			}
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.StartRecentSyncPromptCheck: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	private void continueAfterSyncPromptCheck() {
		startNoteToUserAboutRoleAccessIfNecessary();
	}

	/**
	 * Sorts the study's form access rules into appState.viewOnlySurveys and
	 * appState.pendingRequests for the current role, after replacing both lists. A rule counts
	 * only when it has a survey id, at least one access list, and the role is not in
	 * allowfullaccess. Such a survey becomes view-only when the role is in allowview or
	 * allowviewaftercomplete and otherwise goes to pendingRequests; surveys with full access or
	 * with no lists go into neither list.
	 */
	final void startNoteToUserAboutRoleAccessIfNecessary() {
		AppUtils.logMessage(3, "STARTING StartNoteToUserAboutRoleAccessIfNecessary: role: " + appState.roleCode, appContext);
		try {
			appState.pendingRequests = new Vector<>();
			appState.viewOnlySurveys = new Vector<>();
			for (Map.Entry entry : (Set<Map.Entry>) appState.syncTask.formAccesses.entrySet()) {
				FormEntry value = (FormEntry) entry.getValue();
				String fullAccess = (String) value.attributes.get("allowfullaccess");
				String viewAccess = (String) value.attributes.get("allowview");
				String viewAfterComplete = (String) value.attributes.get("allowviewaftercomplete");
				String surveyId = (String) value.attributes.get("surveyid");
				if (fullAccess == null) {
					fullAccess = "";
				}
				if (viewAccess == null) {
					viewAccess = "";
				}
				if (viewAfterComplete == null) {
					viewAfterComplete = "";
				}
				if (surveyId == null) {
					surveyId = "";
				}
				// Lists are lowercased, stripped of spaces and wrapped in commas so a role matches
				// only a whole entry. Example: role CRC with allowfullaccess "PI, Admin" and
				// allowview "crc" gives ",pi,admin," without ",crc,", then ",crc," in the view
				// list, so the survey is view-only.
				if (surveyId.length() > 0 && (fullAccess.length() > 0 || viewAccess.length() > 0 || viewAfterComplete.length() > 0)
						&& !("," + fullAccess.toLowerCase().replace(" ", "") + ",").contains("," + appState.roleCode.toLowerCase() + ",")) {
					if (("," + viewAccess.toLowerCase().replace(" ", "") + ",").contains("," + appState.roleCode.toLowerCase() + ",")) {
						appState.viewOnlySurveys.add(surveyId);
						continue;
					}
					if (("," + viewAfterComplete.toLowerCase().replace(" ", "") + ",").contains("," + appState.roleCode.toLowerCase() + ",")) {
						appState.viewOnlySurveys.add(surveyId);
						continue;
					}
					appState.pendingRequests.add(surveyId);
				}
			}
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.StartNoteToUserAboutRoleAccessIfNecessary: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Logs the user and time, then shows the backwards-clock message; the logging step has its own
	 * catch so the dialog still opens if it fails.
	 */
	private void startDialogTimeTravelViolation() {
		AppUtils.logMessage(3, "STARTING: StartDialogTimeTravelViolation", appContext);
		try {
			AppUtils.logMessage(3, "EXCEPTION.TimeT: " + appState.username + ", time: " + AppUtils.currentDateString(appState, 0, true, false), appContext);
		} catch (Exception e) {}
		try {
			MessageDialog dialog = new MessageDialog(appContext, AppUtils.currentDateString(appState, 0, true, false), new TimeTravelViolationListener(this), appState, mycolors);
			dialog.width = Math.round(screenWidth);
			dialog.title = "It appears the time has gone backwards";
			dialog.description = "<big>Please correct the time, or reach Examplecorp if this note persists.</big>";
			dialog.setOnCancelListener(new BackCancelListener(this));
			dialog.show();
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.StartDialogTimeTravelViolation: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Same dialog type and listener as the time violation, asking for a reboot when uptime
	 * exceeded the limit in startRecentSyncPromptCheck.
	 */
	private void startDialogUptimeViolation() {
		AppUtils.logMessage(3, "STARTING: StartDialogUptimeViolation", appContext);
		try {
			MessageDialog dialog = new MessageDialog(appContext, AppUtils.currentDateString(appState, 0, true, false), new TimeTravelViolationListener(this), appState, mycolors);
			dialog.width = Math.round(screenWidth);
			dialog.title = "Device uptime over 168 hours";
			dialog.description = "<big>Please reboot the tablet by holding the power button for 2 seconds and choosing 'Power down' or 'Restart/Reboot'</big>";
			dialog.setOnCancelListener(new BackCancelListener(this));
			dialog.show();
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.StartDialogUptimeViolation: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Opened by onResume after a long pause; the title and text come from the localized Logout and
	 * Close labels, and it shares TimeTravelViolationListener with the other violation dialogs.
	 */
	private void startDialogSleepTooLongViolation() {
		AppUtils.logMessage(3, "STARTING: StartDialogSleepTooLongViolation", appContext);
		try {
			MessageDialog dialog = new MessageDialog(appContext, AppUtils.currentDateString(appState, 0, true, false), new TimeTravelViolationListener(this), appState, mycolors);
			dialog.width = Math.round(screenWidth);
			dialog.title = AppUtils.localizeLabel(appContext, appState, "Logout", 0, "", false);
			dialog.description = "<big>" + AppUtils.localizeLabel(appContext, appState, "Close", 0, "", false) + "</big>";
			dialog.setOnCancelListener(new BackCancelListener(this));
			dialog.show();
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.StartDialogSleepTooLongViolation: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Lists trigger reports other than those containing Language, one per line, in a message
	 * dialog closed through ShutdownListener.
	 */
	final void startDialogTriggerReporter() {
		try {
			StringBuilder builder = new StringBuilder();
			for (String report : (Vector<String>) appState.triggerReports) {
				if (!report.contains("Language")) {
					builder.append(report + "<br>");
				}
			}
			MessageDialog dialog = new MessageDialog(appContext, AppUtils.currentDateString(appState, 0, true, false), new ShutdownListener(this), appState, mycolors);
			dialog.width = Math.round(screenWidth);
			dialog.title = "Latest TriggerReporter Info";
			dialog.description = "</big>Hiding events containing 'Language':<br><br>" + builder.toString() + "<big>";
			dialog.show();
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION52: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Any failure reaching the form, such as f3 not being a form fragment, counts as no barcode.
	 */
	private boolean doesCurrentlyLoadedPageHaveBarcode() {
		AppUtils.logMessage(3, "STARTING: XDoesCurrentlyLoadedPageHaveBarcode", appContext);
		try {
			if (((SvsFormFragment) getFragmentManager().findFragmentByTag("f3")).formView.hasBarcodeField()) {
				return true;
			}
		} catch (Exception e) {
			AppUtils.logMessage(3, "planned.EXCEPTION.XDoesCurrentlyLoadedPageHaveBarcode: " + e.toString(), appContext);
		}
		return false;
	}

	/**
	 * Replaces the header panel, container 2 under tag f2, with a HeaderFragment showing the given
	 * title and button labels. Its width is the screen width minus the left panel's measured
	 * width, where measure(0, 0) asks for the panel's unconstrained size. The change is kept off
	 * the back stack.
	 */
	private void showHeader(String label, String leftButton, String rightButton) {
		LinearLayout layout = (LinearLayout) findViewById(1);
		layout.measure(0, 0);
		HeaderFragment fragment = HeaderFragment.newInstance(screenWidth - layout.getMeasuredWidth(), label, leftButton, rightButton, "0");
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		AppUtils.logMessage(3, "ftreplace:2", appContext);
		transaction.replace(2, fragment, "f2");
		transaction.disallowAddToBackStack();
		transaction.commit();
	}

	/**
	 * Stores the typed credentials in appState and fills user id, initials and full name from
	 * tbluser; the user id comes from a case-insensitive username match, and the other two lookups
	 * use that id.
	 */
	final void userAccountInfoUpdate(String username, String password) {
		AppUtils.logMessage(3, "STARTING: UserAccountInfoUpdate", appContext);
		try {
			appState.username = username;
			appState.password = password;
			appState.userId = AppUtils.queryFirstString("select userid from tbluser where username='" + username.replace("'", "''") + "' COLLATE NOCASE;", appContext);
			appState.userInitials = AppUtils.queryFirstString("select initials from tbluser where userid='" + appState.userId + "';", appContext);
			appState.userFullName = AppUtils.queryFirstString("select fullname from tbluser where userid='" + appState.userId + "';", appContext);
			AppUtils.logMessage(3, "userid: " + appState.userId, appContext);
			AppUtils.logMessage(3, "userinitials: " + appState.userInitials, appContext);
			AppUtils.logMessage(3, "userfullname: " + appState.userFullName, appContext);
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.UserAccountInfoUpdate: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Runs the five save steps in a fixed order on a background thread, each preceded by a status
	 * line with one more dot, from "Saving.." to "Saving......", so progress is visible. Every
	 * step runs even when an earlier one failed; afterwards one of four runnables is posted,
	 * chosen by overall success and by the kiosk flag.
	 */
	void bgSaveVisit(boolean kiosk) {
		try {
			statusMessage = "Saving..";
			runOnUiThread(statusMessageRunnable);
			saveStart = SystemClock.uptimeMillis();
			boolean visitSaved = AppUtils.saveStepRecovery(appContext, appState);
			saveEnd = SystemClock.uptimeMillis();
			statusMessage = "Saving...";
			runOnUiThread(statusMessageRunnable);
			saveStart = SystemClock.uptimeMillis();
			boolean answersSaved = AppUtils.saveSubjectAndDetails(appContext, appState);
			saveEnd = SystemClock.uptimeMillis();
			statusMessage = "Saving....";
			runOnUiThread(statusMessageRunnable);
			saveStart = SystemClock.uptimeMillis();
			boolean aliasesSaved = AppUtils.saveVisitAndSurvey(appContext, appState);
			saveEnd = SystemClock.uptimeMillis();
			statusMessage = "Saving.....";
			runOnUiThread(statusMessageRunnable);
			saveStart = SystemClock.uptimeMillis();
			boolean drawingsSaved = AppUtils.saveStepAnswers(appContext, appState);
			saveEnd = SystemClock.uptimeMillis();
			statusMessage = "Saving......";
			runOnUiThread(statusMessageRunnable);
			saveStart = SystemClock.uptimeMillis();
			boolean statusSaved = AppUtils.saveStepBookkeeping(appContext, appState);
			saveEnd = SystemClock.uptimeMillis();
			if (visitSaved && answersSaved && aliasesSaved && drawingsSaved && statusSaved) {
				if (kiosk) {
					runOnUiThread(kioskSaveSucceededRunnable);
				} else {
					runOnUiThread(saveSucceededRunnable);
				}
			} else if (kiosk) {
				runOnUiThread(kioskSaveFailedRunnable);
			} else {
				runOnUiThread(saveFailedRunnable);
			}
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.29: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Finishes a save on the UI thread. A completed survey (status "1") sets scrollPosition to
	 * 110, not the 105 value that onResume treats as unsaved. Kiosk mode then asks for the exit
	 * password; otherwise postSaveAction may route to printing, which returns early, or to query
	 * completion before the closing fragmentAction.
	 */
	void superSaverClose(boolean kiosk) {
		try {
			if (AppUtils.getCurrentSurveyStatus(appContext, appState, "").equals("1")) {
				AppUtils.logMessage(3, "xsupersaverclose . setting perpetual clean . X_ENFORCE_VISIT_TOTAL_LOCK_IF_COMPLETE_ON_SAVE",
						appContext);
				appState.scrollPosition = 110;
			}
			if (kiosk) {
				appState.modeDialog = "";
				startDialogKioskExitPart2();
			} else {
				if (appState.postSaveAction.length() > 0) {
					if (appState.postSaveAction.equals("XWHATTODO_PRINTONSUBMIT")) {
						AppUtils.logMessage(3, "print branch", appContext);
						appState.printFlag = "0";
						fragmentAction("xsupersaverclose.postsave.printonsubmit");
						return;
					}
					if (appState.postSaveAction.equals("XWHATTODO_QUERY_COMPLETER")) {
						queryResumeQueryCompleteProcess();
					} else {
						AppUtils.logMessage(3, "default.java unknown x_postsave_action: " + appState.postSaveAction, appContext);
					}
				}
				appState.modeDialog = "";
				fragmentAction("XSuperSaverClose.naturalend");
			}
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION30: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Leaves query field selection: progressPercent returns to 100 and the selected fields are
	 * cleared; with refreshForm the form view runs its form action again.
	 */
	private void queryCreateCancel(boolean refreshForm) {
		AppUtils.logMessage(3, "STARTING: QueryCreateCancel", appContext);
		try {
			appState.progressPercent = 100;
			appState.queryFieldNames.clear();
			Toast.makeText(appContext, "Query cancelled", Toast.LENGTH_SHORT).show();
			if (refreshForm) {
				((SvsFormFragment) getFragmentManager().findFragmentByTag("f3")).formView
						.runFormAction(appContext, "", "Default.QueryCancel", true, false, false, false);
			}
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION59: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Expects the "id. label" format built by startDialogSelectStudy and splits at the first dot:
	 * "12. Cardio Study" gives study id 12 and name Cardio Study. Logs event 1030, then moves on
	 * to site selection.
	 */
	final void studySelect(String choice) {
		AppUtils.logMessage(3, "STARTING: StudySelect", appContext);
		try {
			String studyId = choice.substring(0, choice.indexOf("."));
			String studyName = choice.substring(choice.indexOf(".") + 1).trim();
			appState.studyId = studyId;
			appState.studyName = studyName;
			AnalyticsTracker.writeEventFile(appContext, 1030, appState, "", "User " + appState.userId + " logging into study " + studyName, "", "", "OnReadyListenerForDialogStudy2");
			startDialogSelectSite();
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION43: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Maps a chosen site name back to its id from the study's siteinfo.xab, taking the first site
	 * whose name matches exactly. With no match it only logs; otherwise it flags test sites,
	 * updates the role, logs event 1035 with the role, starts the normal load and then launches
	 * SafeActionReportThread.
	 */
	final void siteSelect(String siteName) {
		AppUtils.logMessage(3, "STARTING: SiteSelect", appContext);
		try {
			String mainPath = AppUtils.getStoragePath(appContext) + "/main";
			String studyPath = mainPath + "/STUDY_" + appState.studyId;
			String siteInfoPath = studyPath + "/siteinfo.xab";
			Iterator iterator = AppUtils.loadSitesForUser(appContext, siteInfoPath, appState, false).entrySet().iterator();
			String siteId = "";
			while (iterator.hasNext() && siteId.length() == 0) {
				Map.Entry entry = (Map.Entry) iterator.next();
				String name = (String) ((ResultMapHolder) entry.getValue()).entries.get("name");
				if (name == null) {
					name = "";
				}
				if (name.equals(siteName)) {
					siteId = entry.getKey().toString();
				}
			}
			if (siteId.length() == 0) {
				AppUtils.logMessage(3, "EXCEPTION.SiteLoader exception encountered, please contact Examplecorp", appContext);
			} else {
				// A site counts as a test site when its name contains test or playground in any
				// letter case.
				if (!siteName.toLowerCase().contains("test") && !siteName.toLowerCase().contains("playground")) {
					appState.isTestSite = false;
				} else {
					appState.isTestSite = true;
				}
				appState.siteId = siteId;
				appState.siteName = siteName;
				AppUtils.updateRole(appContext, appState);
				AnalyticsTracker.writeEventFile(appContext, 1035, appState, "", "User " + appState.userId + " logging into site " + siteName + " as role " + appState.roleCode, "", "",
						"OnReadyListenerForDialogSite2");
				normalAppLoad();
				try {
					new SafeActionReportThread(this).start();
				} catch (Exception e) {
					AppUtils.logMessage(3, "failed to launch safe action report bg thread", null);
				}
			}
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION45: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Passes the post-navigation redraw step to the form fragment under tag f3.
	 */
	protected void formActionRedrawFinisher() {
		AppUtils.logMessage(3, "STARTING: uiDefault_Form_Action_Basic_Navigation_Hook_Before_Screen_Redraw_Finisher", appContext);
		try {
			((SvsFormFragment) getFragmentManager().findFragmentByTag("f3")).finishNavigationRedraw();
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.wsvsnew.g: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * The left panel is not a MenuFragment in every mode; when it is not, the cast fails and the
	 * log marks the exception as planned.
	 */
	public void safeRunSubjectCountUpdater() {
		AppUtils.logMessage(3, "STARTING: SafeRunSubjectCountUpdater", appContext);
		try {
			((MenuFragment) getFragmentManager().findFragmentByTag("f1")).UpdateSubjectListCount();
		} catch (Exception e) {
			AppUtils.logMessage(3, "planned EXCEPTION.SafeRunSubjectCountUpdater: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Sets the modeDialog marker that dispatchDialogMode sends to the header's
	 * addNewSubjectForkDecider, then shows a non-cancelable progress dialog and starts
	 * PostCloseRunnableThread.
	 */
	public void addNewSubjectForkDeciderStarter() {
		AppUtils.logMessage(3, "STARTING: AddNewSubjectForkDeciderStarter", appContext);
		try {
			appState.modeDialog = "AddNewSubjectForkDeciderStarter";
			showProgressThenBg(false);
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.AddNewSubjectForkDeciderStarter: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Offers to change a form marked not applicable; there is no close button, and
	 * ChangeNAFormListener takes the choice.
	 */
	public void startDialogChangeNAFormToNew() {
		AppUtils.logMessage(3, "STARTING: StartDialogChangeNAFormToNew", appContext);
		try {
			LinkedHashMap map = new LinkedHashMap<>();
			map.put(1, "Yes, change form status");
			map.put(2, "Cancel");
			ChoiceDialog dialog = new ChoiceDialog(appContext, AppUtils.currentDateString(appState, 0, true, false), new ChangeNAFormListener(this), map, false, mycolors);
			dialog.theme = appState;
			dialog.dialogWidth = screenWidth;
			dialog.dialogHeight = screenHeight;
			dialog.title = "This form has been marked 'NOT APPLICABLE'";
			dialog.description = "<br><br>Would you like to change the form status at this time?<br><br>";
			dialog.showClose = false;
			dialog.setOnCancelListener(new DismissOnCancelListener(this));
			dialog.show();
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.StartDialogChangeNAFormToNew: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Collects what ReasonDialog asks for before the loaded form is marked N/A; onlyloggedinuser
	 * is passed as its mode.
	 */
	public void startDialogSetLoadedFormToNAPrompt() {
		AppUtils.logMessage(3, "STARTING: StartDialogSetLoadedFormToNAPrompt", appContext);
		try {
			ReasonDialog dialog = new ReasonDialog(appContext, AppUtils.currentDateString(appState, 0, true, false), new MarkNaSignListener(this), appState, "onlyloggedinuser", false, mycolors);
			dialog.dialogWidth = screenWidth;
			dialog.dialogHeight = screenHeight;
			dialog.title = "Mark the current form as N/A (Not Applicable / Not Done)";
			dialog.description = "Please fill out this form to complete this action:";
			dialog.setOnCancelListener(new DismissOnCancelListener(this));
			dialog.show();
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.StartDialogSetLoadedFormToNAPrompt: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Same reason dialog as for a single form, with MarkNaVisitListener handling the visit-wide
	 * action.
	 */
	public void startDialogSetLoadedVisitToNAPrompt() {
		AppUtils.logMessage(3, "STARTING: StartDialogSetLoadedVsiitToNAPrompt", appContext);
		try {
			ReasonDialog dialog = new ReasonDialog(appContext, AppUtils.currentDateString(appState, 0, true, false), new MarkNaVisitListener(this), appState, "onlyloggedinuser", false, mycolors);
			dialog.dialogWidth = screenWidth;
			dialog.dialogHeight = screenHeight;
			dialog.title = "Mark remaining forms N/A (Not Applicable / Not Done), and set Visit Status to Complete";
			dialog.description = "Please fill out this form to complete this action, note this visit will be locked down once this action is done:";
			dialog.setOnCancelListener(new DismissOnCancelListener(this));
			dialog.show();
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.StartDialogSetLoadedVisitToNAPrompt: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Runs three of the save steps (subject and details, visit and survey, step answers) in that
	 * order and stops at the first failure, logging which step failed and the elapsed
	 * milliseconds. Returns true only when all three succeed, and false on any exception. onResume
	 * uses it to save a dirty form before the long-pause logout.
	 */
	public boolean quickSave() {
		AppUtils.logMessage(3, "STARTING: QuickSave", appContext);
		try {
			long uptimeMillis = SystemClock.uptimeMillis();
			boolean saved = true;
			if (AppUtils.saveSubjectAndDetails(appContext, appState)) {
				if (AppUtils.saveVisitAndSurvey(appContext, appState)) {
					if (!AppUtils.saveStepAnswers(appContext, appState)) {
						AppUtils.logMessage(3, "EXCEPTION at c.Form_Action_Basic_Navigation_Hook_Before_Screen_Redraw", appContext);
						saved = false;
					}
				} else {
					AppUtils.logMessage(3, "EXCEPTION at b1.Form_Action_Basic_Navigation_Hook_Before_Screen_Redraw", appContext);
					saved = false;
				}
			} else {
				AppUtils.logMessage(3, "EXCEPTION at a.Form_Action_Basic_Navigation_Hook_Before_Screen_Redraw", appContext);
				saved = false;
			}
			AppUtils.logMessage(3, "QuickSave took: " + String.valueOf(SystemClock.uptimeMillis() - uptimeMillis), appContext);
			return saved;
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.QuickSave: " + e.toString(), appContext);
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Information dialog selected by the [DRAWABLEPAGES] key; InstructionListener handles it, as
	 * it does for the audio instruction below.
	 */
	public void startDialogInstructDrawablePages() {
		AppUtils.logMessage(3, "STARTING: StartDialog_Instruct_DrawablePages", appContext);
		try {
			InfoDialog dialog = new InfoDialog(appContext, AppUtils.currentDateString(appState, 0, true, false), new InstructionListener(this), appState, "[DRAWABLEPAGES]", mycolors);
			dialog.dialogWidth = Math.round(screenWidth);
			dialog.title = "Form Feature";
			dialog.description = "This form features drawable pages, please use the fine tip stylus in the upper-right side of the tablet if you wish to hand-write notes in the form margins.";
			dialog.show();
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.StartDialog_Instruct_DrawablePages: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	public void startDialogInstructAudioRecord() {
		AppUtils.logMessage(3, "STARTING: StartDialog_Instruct_AudioRecord", appContext);
		try {
			InfoDialog dialog = new InfoDialog(appContext, AppUtils.currentDateString(appState, 0, true, false), new InstructionListener(this), appState, "[AUDIORECORD]", mycolors);
			dialog.dialogWidth = Math.round(screenWidth);
			dialog.title = "Form Feature";
			dialog.description = "This form features audio recording automatically from page 2, please follow these tips to ensure quality recordings:<br><br>Please turn off or have some distance between the tablet and loud appliances (i.e. fans).<br><br>Try not to cover the mic hole on the bottom edge with your hands or clothing.<br><br>Try not to have a large desk directly between the tablet and the subject; on top of a desk is fine.<br><br>For phone interview recordings, use the speakerphone on your phone and place within a few feet of the tablet at a comfortably loud volume (it does not have to be extra loud).";
			dialog.show();
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.StartDialog_Instruct_AudioRecord: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Background call to the server for the current form: clears the status, waits one second, and
	 * posts webCallOfflineRunnable when offline. Otherwise it sends a key/str fragment with device
	 * id, server key, site, user, subject-visit-survey id and appState.logPath, stores the reply
	 * in appState.webCallResult and posts webCallDoneRunnable.
	 */
	public void bgWebCallInitialize() {
		AppUtils.logMessage(3, "STARTING: bgWebCallInitialize", appContext);
		try {
			statusMessage = "";
			runOnUiThread(statusMessageRunnable);
			Thread.sleep(1000L);
			if (!AppUtils.isOnline(appContext, "bgWebCallInitialize")) {
				AppUtils.logMessage(3, "EXCEPTION.webcall for subject: " + appState.subjectId + " not running because tablet possibly offline", appContext);
				runOnUiThread(webCallOfflineRunnable);
			} else {
				StringBuilder builder = new StringBuilder().append("    <key>webcall</key>\n")
						.append("    <str>device: " + AppUtils.getAndroidId(appContext) + ", key: " + AppUtils.getServerKey(appContext) + ", site: " + appState.siteId + ", user: "
						+ appState.userId + ", svsid: " + appState.subjectVisitSurveyId + ", msg: " + appState.logPath + "</str>\n");
				try {
					appState.webCallResult = AppUtils.launchBlobToServer(builder.toString(), appContext, "bgWebCallInitialize", "", false);
					// The reply [empty] and a failed call both become an empty result, so
					// webCallDoneRunnable reads a string in either case.
					if (appState.webCallResult.equals("[empty]")) {
						AppUtils.logMessage(3, "webcall: converting control code [empty] to literal blank string", appContext);
						appState.webCallResult = "";
					}
				} catch (Exception e) {
					appState.webCallResult = "";
					AppUtils.logMessage(3, "EXCEPTION.webcall for subject: " + appState.subjectId
							+ " failed at server, setting result to empty string.", appContext);
				}
				runOnUiThread(webCallDoneRunnable);
			}
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.bgWebCallInitialize: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Sets the ZIPSCREENSHOTS marker, which dispatchDialogMode turns into ZipScreenshotsThread,
	 * and shows progress.
	 */
	public void zipScreenshots() {
		AppUtils.logMessage(3, "STARTING: ZipScreenshots", appContext);
		try {
			appState.modeDialog = "ZIPSCREENSHOTS";
			showProgressThenBg(false);
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.ZipScreenshots: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Zips the folder named after the app on external storage into dcim under the first unused
	 * name. zipDoneRunnable is posted both on success and on failure, so the UI leaves the
	 * progress state in either case.
	 */
	protected void bgZipScreenshots() {
		try {
			statusMessage = "Zip Screenshots..";
			runOnUiThread(statusMessageRunnable);
			String absolutePath = Environment.getExternalStorageDirectory().getAbsolutePath();
			String dcimPath = absolutePath + "/dcim";
			String zipPath = dcimPath + "/neform.zip";
			String screenshotPath = absolutePath + "/" + appContext.getString(com.quanolin.psoho.R.string.app_name);
			int suffix = 1;
			String finalPath = zipPath;
			// pick the first free name: neform.zip, neform1.zip, neform2.zip, ...
			while (AppUtils.fileExists(finalPath)) {
				// Example: with neform.zip and neform1.zip present, the loop tries neform1.zip and
				// then neform2.zip, which is free.
				finalPath = zipPath.replace(".zip", String.valueOf(suffix) + ".zip");
				suffix++;
			}
			AppUtils.logMessage(3, "zzz.finalpath: " + finalPath, appContext);
			FileOutputStream stream = new FileOutputStream(finalPath);
			FileZipper.zipDirectory(new File(screenshotPath), "root", stream);
			runOnUiThread(zipDoneRunnable);
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION3743gh: " + e.toString(), appContext);
			e.printStackTrace();
			runOnUiThread(zipDoneRunnable);
		}
	}

	/**
	 * Lists the distinct subject labels that have queries at this site, after Show all as key 1;
	 * empty labels are skipped so keys stay consecutive. The join is the one remakeQueryView uses,
	 * so each choice matches rows of the query view.
	 */
	public void queryListFilterChanger() {
		AppUtils.logMessage(3, "STARTING: QueryListFilterChanger", appContext);
		try {
			LinkedHashMap map = new LinkedHashMap<>();
			map.put(1, "Show all");
			DbAdapter db = new DbAdapter(appContext);
			db.openRead(appContext);
			Cursor cursor = db.query("SELECT distinct b.field1 as vfield2 from tblquery a, tblandroid3 b LEFT OUTER JOIN tbluser c on a.touserid=c.userid where a.subjectid=b.subjectid and a.siteid='"
					+ appState.siteId + "' order by b.field1");
			int nextKey = 2;
			if (cursor.moveToFirst()) {
				do {
					String subject = cursor.getString(0);
					if (subject.length() > 0) {
						map.put(nextKey, subject);
						nextKey++;
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
			db.close();
			ChoiceDialog dialog = new ChoiceDialog(appContext, AppUtils.currentDateString(appState, 0, true, false), new QueryFilterListener(this), map, false, mycolors);
			dialog.theme = appState;
			dialog.dialogWidth = screenWidth;
			dialog.dialogHeight = screenHeight;
			dialog.title = "Query List Filter";
			dialog.description = "<br><big>Filter query list for:</big><br>";
			dialog.showClose = true;
			dialog.setOnCancelListener(new DismissOnCancelListener(this));
			dialog.show();
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.QueryListFilterChanger: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Not started and Complete are two of the labels remakeQueryView produces for vfield4, so
	 * these choices filter that column directly.
	 */
	public void queryListFilterStatusChanger() {
		AppUtils.logMessage(3, "STARTING: QueryListFilterStatusChanger", appContext);
		try {
			LinkedHashMap map = new LinkedHashMap<>();
			map.put(1, "Show all");
			map.put(2, "Not started");
			map.put(3, "Complete");
			ChoiceDialog dialog = new ChoiceDialog(appContext, AppUtils.currentDateString(appState, 0, true, false), new QueryStatusFilterListener(this), map, false, mycolors);
			dialog.theme = appState;
			dialog.dialogWidth = screenWidth;
			dialog.dialogHeight = screenHeight;
			dialog.title = "Query List Filter";
			dialog.description = "<br><big>Filter query list for:</big><br>";
			dialog.showClose = true;
			dialog.setOnCancelListener(new DismissOnCancelListener(this));
			dialog.show();
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.QueryListFilterStatusChanger: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Asks an external barcode scanner for a result under request code 0, which onActivityResult
	 * matches, with SCAN_CAMERA_ID set to 1. If no app handles the intent, the exception is only
	 * logged.
	 */
	public void scanWithCamera() {
		AppUtils.logMessage(3, "STARTING: ScanWithCamera", appContext);
		try {
			Intent intent = new Intent("com.google.zxing.client.android.SCAN");
			intent.putExtra("SCAN_CAMERA_ID", 1);
			startActivityForResult(intent, 0);
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.ScanWithCamera: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * For testers: the form's answers as HTML followed by each alias row of
	 * appState.connectionInfo that has no visit id or belongs to the current visit, shown in a
	 * general note.
	 */
	public void showListOfFormAnswersToTesters() {
		AppUtils.logMessage(3, "STARTING: ShowListOfFormAnswersToTesters", appContext);
		try {
			String answers = ((SvsFormFragment) getFragmentManager().findFragmentByTag("f3")).formView.getAnswersHtml();
			String html = answers + "<br><br>ALIASES:<br><br>";
			for (Map.Entry entry : (Set<Map.Entry>) appState.connectionInfo.rows.entrySet()) {
				ResultMapHolder value = (ResultMapHolder) entry.getValue();
				String field = (String) value.entries.get("demofield");
				String visitId = (String) value.entries.get("subjectvisitid");
				if (visitId == null) {
					visitId = "";
				}
				if (visitId.length() != 0 && !visitId.equals(appState.subjectVisitId)) {
					continue;
				}
				html = html + field + " [" + visitId + "]: " + (String) value.entries.get("demovalue") + "<br>";
			}
			showGeneralNote("Quick list of answers on the currently loaded form", "<small>" + html + "</small>", false);
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.ShowListOfFormAnswersToTesters: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Background password reset for the address in emailStr. A reply starting with OK puts the
	 * text after "OK|" into emailStr and sets that user's local passwordexpiration to a fixed past
	 * date before passwordResetSentRunnable is posted; otherwise emailStr holds the reply or the
	 * error for passwordResetFailedRunnable.
	 */
	protected void bgSendPasswordReset() {
		try {
			statusMessage = "";
			runOnUiThread(statusMessageRunnable);
			String result = AppUtils.changePassword(appContext, emailStr);
			emailStr = "";
			if (!result.startsWith("OK")) {
				emailStr = result;
				runOnUiThread(passwordResetFailedRunnable);
			} else {
				emailStr = result.replace("OK|", "");
				AppUtils.executeSqlWithRetry("update tbluser set passwordexpiration='2000-01-01 00:00:00.000' where emailaddress='"
						+ emailStr.replace("'", "''") + "'", appContext, false);
				runOnUiThread(passwordResetSentRunnable);
			}
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION53118: " + e.toString(), appContext);
			e.printStackTrace();
			runOnUiThread(passwordResetFailedRunnable);
		}
	}

	/**
	 * Splash background step: fetches colors from the server when none are stored, loads study
	 * resources when the file exists, waits 1.5 seconds and posts splashDoneRunnable. Each load
	 * step catches its own failure, so a failed load does not stop the splash.
	 */
	protected void bgPause3SecThenContinue() {
		AppUtils.logMessage(3, "STARTING: bgPause3SecThenContinue", appContext);
		try {
			if (savedColorsXml.length() == 0) {
				try {
					AppUtils.logMessage(3, "need to get colors", appContext);
					String request = "    <str>" + AppUtils.getServerKey(appContext) + "</str>\n";
					String response = AppUtils.launchBlobToServer("    <key>colors</key>\n" + request, appContext, "colors", "RS1", false);
					// Only a reply that begins with an XML declaration is saved and applied;
					// anything else leaves the current colors.
					if (response.startsWith("<?xml version")) {
						AppUtils.saveColors(appContext, response);
						savedColorsXml = response;
						AppUtils.parseColorPlist(appContext, savedColorsXml, mycolors);
						reloadColors();
					}
					AppUtils.logMessage(3, "colorstr: " + response, appContext);
				} catch (Exception e) {
					AppUtils.logMessage(3, "EXCEPTION: could not load colorxml", appContext);
				}
			}
			AppUtils.logMessage(3, "FSR START", appContext);
			try {
				String mainPath = AppUtils.getStoragePath(appContext) + "/main";
				AppUtils.createDirIfNotExists(appContext, mainPath);
				String resourcePath = mainPath + "/studyresource.xab";
				if (new File(resourcePath).exists()) {
					studyResources = AppUtils.parseFsrResources(appContext, resourcePath);
				}
			} catch (Exception e) {
				AppUtils.logMessage(3, "EXCEPTION: could not load fsr", appContext);
			}
			Thread.sleep(1500L);
			runOnUiThread(splashDoneRunnable);
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.bgPause3SecThenContinue: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Only raises screenDimmed; fragTerminate reads it to decide whether restoreScreen runs.
	 */
	public void dimScreen(String whoami) {
		AppUtils.logMessage(3, "dimscreen.whoami: " + whoami, appContext);
		screenDimmed = true;
	}

	/**
	 * Forwards the save-and-close signal to the header fragment.
	 */
	public void sendSignalForSaveClose(String signal, String whoami) {
		AppUtils.logMessage(3, "XSendSignalForSaveClose.whoami: " + whoami, appContext);
		try {
			((HeaderFragment) getFragmentManager().findFragmentByTag("f2")).sendSignalForSaveClose(signal, "XSendSignalForSaveClose");
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION49: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Opens the login dialog; the title shows a fixed version label and the upper-cased server
	 * key. A whoami containing QAROK sets pendingPasswordChange on the dialog.
	 */
	public void showLoginDialog(String whoami, String previousUser, String message) {
		AppUtils.logMessage(3, "STARTING StartLogin: whoami: " + whoami, appContext);
		try {
			LoginDialog dialog = new LoginDialog(appContext, AppUtils.currentDateString(appState, 0, true, false), new LoginListener(this), mycolors, studyResources);
			dialog.dialogWidth = screenWidth;
			dialog.dialogHeight = screenHeight;
			dialog.title = AppUtils.localizeLabel(appContext, appState, "NEForm", 0, "", false) + " <small>(v "
					+ "2.188" + " " + AppUtils.getServerKey(appContext).toUpperCase() + ")</small>";
			dialog.description = "<big>" + message + "</big>";
			dialog.settings = appState;
			dialog.username = previousUser;
			if (whoami.contains("QAROK")) {
				dialog.pendingPasswordChange = true;
			}
			dialog.setOnCancelListener(new BackCancelListener(this));
			dialog.show();
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION40: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * exitAfter picks GeneralNoteExitListener instead of ShutdownListener for when the note is
	 * closed.
	 */
	public void showGeneralNote(String title, String message, boolean exitAfter) {
		AppUtils.logMessage(3, "STARTING: StartDialogGeneralNote", appContext);
		try {
			MessageDialog dialog;
			if (exitAfter) {
				dialog = new MessageDialog(appContext, AppUtils.currentDateString(appState, 0, true, false), new GeneralNoteExitListener(this), appState, mycolors);
			} else {
				dialog = new MessageDialog(appContext, AppUtils.currentDateString(appState, 0, true, false), new ShutdownListener(this), appState, mycolors);
			}
			dialog.width = Math.round(screenWidth);
			String currentUser = appState.username;
			if (appState.userFullName.length() > 0) {
				String fullName = appState.userFullName;
			}
			dialog.title = title;
			dialog.description = "<big>" + message + "</big>";
			dialog.setOnCancelListener(new DismissOnCancelListener(this));
			dialog.show();
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION77: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * With confirm false the app exits at once through properExit; otherwise an exit dialog opens,
	 * whose title asks the user to close the form first while SVSNEW is showing.
	 */
	public void startDialogExit(String whoami, boolean confirm) {
		try {
			if (!confirm) {
				properExit();
			} else {
				AppUtils.logMessage(3, "Start StartDialogExit whoami: " + whoami, appContext);
				ExitDialog dialog = new ExitDialog(appContext, AppUtils.currentDateString(appState, 0, true, false), new ExitListener(this), confirm, mycolors);
				dialog.width = screenWidth;
				dialog.title = "Exit?";
				if (appState.modeRight.equals("SVSNEW")) {
					dialog.title = "Please use the 'Close' button to save data before exiting";
				}
				dialog.description = "";
				dialog.theme = appState;
				dialog.show();
			}
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.25: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Starts or stops recording and returns true on success; a failed start shows a toast, while a
	 * failed stop is only logged.
	 */
	public boolean recordAction(boolean start) {
		boolean done = false;
		AppUtils.logMessage(3, "STARTING: RecordAction2, start: " + String.valueOf(start), appContext);
		try {
			if (start) {
				if (!startRecording()) {
					Toast.makeText(appContext, "a.Audio record could not start", Toast.LENGTH_SHORT).show();
					return done;
				}
			} else {
				if (!stopRecording()) {
					AppUtils.logMessage(3, "EXCEPTION.a.Audio record could not stop cleanly", appContext);
					return done;
				}
				AppUtils.logMessage(3, "stop recording ok", appContext);
			}
			done = true;
		} catch (Exception e) {
			Toast.makeText(appContext, "b.Audio record could not start", Toast.LENGTH_SHORT).show();
			AppUtils.logMessage(3, "EXCEPTION.18: " + e.toString(), appContext);
			e.printStackTrace();
		}
		return done;
	}

	/**
	 * Logs event 1005, clears stored credentials and finishes the activity; each of the first two
	 * steps has its own catch so finish still runs.
	 */
	public void properExit() {
		try {
			AnalyticsTracker.writeEventFile(appContext, 1005, null, "", "App closed", "", "", "ProperExit2");
		} catch (Exception e) {
			AppUtils.logMessage(3, "exception ERROR IN PROPEREXIT2", appContext);
			e.printStackTrace();
		}
		try {
			AppUtils.clearUserCredentials(appContext);
		} catch (Exception e) {
			AppUtils.logMessage(2, "planned exception ERROR IN PROPEREXIT2", appContext);
		}
		finish();
	}

	/**
	 * Starts DelayedCallThread; fragTerminate calls this while the screen is dimmed.
	 */
	public void restoreScreen(String whoami) {
		AppUtils.logMessage(3, "STARTING: RestoreScreen: " + whoami, appContext);
		try {
			new DelayedCallThread(this).start();
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.RestoreScreen: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Keeps the record id in selectedRecord for ConfirmRecordListener and asks to confirm opening
	 * the labelled record.
	 */
	public void confirmRecordSelection(String recordId, String label) {
		AppUtils.logMessage(3, "STARTING: PatListFragment_ConfirmRecordSelection", appContext);
		try {
			selectedRecord = recordId;
			LinkedHashMap map = new LinkedHashMap<>();
			map.put(1, "Confirm");
			ChoiceDialog dialog = new ChoiceDialog(appContext, AppUtils.currentDateString(appState, 0, true, false), new ConfirmRecordListener(this), map, false, mycolors);
			dialog.theme = appState;
			dialog.dialogWidth = screenWidth;
			dialog.dialogHeight = screenHeight;
			dialog.title = "Confirm";
			dialog.description = "<br><big>Open record <b><i>" + label + "</b></i>?</big><br>";
			dialog.showClose = true;
			dialog.setOnCancelListener(new DismissOnCancelListener(this));
			dialog.show();
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Shows the shared progress dialog unless one is already visible, then starts
	 * PostCloseRunnableThread; the methods here that set a modeDialog marker call this right
	 * after.
	 */
	public void showProgressThenBg(boolean cancelable) {
		AppUtils.logMessage(3, "STARTING: FragDialogWithPD", appContext);
		try {
			if (!mypd.isShowing()) {
				mypd = ProgressDialog.show(appContext, "", "", true, cancelable);
				mypd.setContentView(com.quanolin.psoho.R.layout.my_progress);
			}
			new PostCloseRunnableThread(this).start();
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.FragDialogWithPD: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	public void startRefreshThread() {
		new RefreshLeftUiThread(this).start();
	}

	/**
	 * Logs the caller and top mode, then starts UiPostThread; the logging has its own catch so the
	 * thread starts even when appState is missing.
	 */
	public void returnFromLeft(String whoami) {
		try {
			AppUtils.logMessage(3, "STARTING DEFAULT.returnfromleft, whoami: " + whoami + ", fragtop: " + appState.modeTop, appContext);
		} catch (Exception e) {}
		try {
			new UiPostThread(this).start();
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.ReturnFromLeft: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Same as showProgressThenBg but starts PostSaveRunnableThread; normalAppLoad and
	 * restartNormalLoad use it.
	 */
	public void showProgressThenStart(boolean cancelable) {
		if (!mypd.isShowing()) {
			mypd = ProgressDialog.show(appContext, "", "", true, cancelable);
			mypd.setContentView(com.quanolin.psoho.R.layout.my_progress);
		}
		new PostSaveRunnableThread(this).start();
	}

	public void postUiTask() {
		runOnUiThread(postedUiRunnable);
	}

	/**
	 * Runs after a right-hand view is loaded. On its first call only, it starts the time check
	 * (landscape, not subject-device mode) or else the recent sync check. Then, unless whodidit is
	 * the [WSVSNEW_RETURN_FROM_RIGHT] marker, a subject-device subject list load auto-advances and
	 * any other caller goes on to dispatchDialogMode.
	 */
	public void returnFromRight(String whodidit) {
		AppUtils.logMessage(3, "STARTING: ReturnFromRight, whodidit: " + whodidit, appContext);
		try {
			if (isFirstPass) {
				isFirstPass = false;
				if (!appState.loggedIn && !appState.portrait) {
					startTimeCheckToUser();
				} else {
					startRecentSyncPromptCheck();
				}
			}
			if (!whodidit.equals("[WSVSNEW_RETURN_FROM_RIGHT]")) {
				// Subject-device auto-advance: subjects without a visit in status 1 or 7, and
				// their cache rows, are deleted, then the remaining site count decides: 0 creates
				// a subject and loads the add-new visit, 1 opens that subject, and more than one
				// is only logged.
				if (whodidit.contains("loadpatlistfragmentpart2") && appState.loggedIn) {
					AppUtils.logMessage(3, "branch for auto-advancing", appContext);
					AppUtils.executeSqlWithRetry("delete from tblsubject where subjectid not in (select subjectid from tblsubjectvisit where status in ('1','7'))",
							appContext, true);
					AppUtils.executeSqlWithRetry("delete from tblandroid3 where subjectid not in (select subjectid from tblsubject)", appContext, true);
					String subjectCount = AppUtils.queryFirstString("select count(1) from tblsubject where siteid='" + appState.siteId + "';", appContext);
					AppUtils.logMessage(3, "hit a,testsubjcount=" + subjectCount, appContext);
					if (subjectCount.equals("0")) {
						AppUtils.logMessage(3, "route to addnew", appContext);
						appState.modeLeft = "HIDELEFT";
						appState.modeTop = "SVSNEW";
						appState.modeRight = "SVSNEW";
						appState.modeDialog = "";
						appState.saveState(appContext);
						appState.subjectId = "";
						AppUtils.XCreateSubject(appContext, appState, "");
						AppUtils.XLoadSubjectVisitsX(appContext, appState);
						headerPlumbingToAutoLoadAddNewVisit("ReturnFromRight");
					} else if (subjectCount.equals("1")) {
						AppUtils.logMessage(3, "route to subjects visit schedule", appContext);
						patientRowPickedFromList(AppUtils.queryFirstString("select _id from tblandroid3 where siteid='" + appState.siteId + "';", appContext));
					} else {
						AppUtils.logMessage(3, "EXCEPTION, why is there more than one subject", appContext);
					}
				} else {
					AppUtils.logMessage(3, "modedialog: " + appState.modeDialog, appContext);
					dispatchDialogMode("returnfromright.whodidit: " + whodidit);
				}
			}
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.21: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Shows the current user in a dialog with an empty choice list; the description assigned last,
	 * saying switching is not enabled, is the text shown.
	 */
	public void quickUserSwitcher(boolean wrongPassword) {
		AppUtils.logMessage(3, "STARTING: XQuickUserSwitcher", appContext);
		try {
			LinkedHashMap map = new LinkedHashMap<>();
			ChoiceDialog dialog = new ChoiceDialog(appContext, AppUtils.currentDateString(appState, 0, true, false), new ExitOrSubmitListener(this), map, false, mycolors);
			dialog.theme = appState;
			dialog.dialogWidth = screenWidth;
			dialog.dialogHeight = screenHeight;
			dialog.title = appState.username + " is the current logged-in user";
			if (wrongPassword) {
				dialog.description = "<br><font color=red><b>Password was not right (try again or tap 'Close' below)</b></font><br><br>Tap a username below to change the current user:<br>To cancel, tap 'Close' at the end of the list.<br><br>";
			} else {
				dialog.description = "<br>Tap a username below to change the current user:<br>To cancel, tap 'Close' at the end of the list.<br><br>";
			}
			dialog.description = "<br>On-the-fly username switching is not enabled for this study.<br><br>";
			dialog.showClose = true;
			dialog.setOnCancelListener(new DismissOnCancelListener(this));
			dialog.show();
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.XQuickUserSwitcher: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	public void postScheduledUiTask() {
		runOnUiThread(scheduledUiRunnable);
	}

	/**
	 * Turns the modeDialog marker into its action after dimming the screen. Most branches clear
	 * the marker before starting work so a later call does not repeat it; the three-question
	 * [CHGPW] branch and unknown markers leave it set. An empty marker ends the busy phase through
	 * fragTerminate, and an unknown one is shown in a toast.
	 */
	public void dispatchDialogMode(String whoami) {
		AppUtils.logMessage(3, "Starting FragDialog, whoami: " + whoami + ", modedialog: " + appState.modeDialog, appContext);
		try {
			if (!screenDimmed) {
				dimScreen("fragdialog");
			}
			if (appState.modeDialog.length() == 0) {
				fragTerminate("fragdialog where modedialog.length=0");
			} else if (appState.modeDialog.equals("SAVE")) {
				appState.modeDialog = "";
				startSaveThread();
			} else if (appState.modeDialog.equals("CANCEL")) {
				appState.modeDialog = "";
				appState.modeLeft = "SUBJECTLIST";
				// In subject-device mode the left panel is hidden instead of showing the subject
				// list.
				if (appState.loggedIn) {
					appState.modeLeft = "HIDELEFT";
				}
				appState.modeTop = "SUBJECTLIST";
				appState.modeRight = "SUBJECTLIST";
				appState.modeDialog = "";
				fragmentAction("fragdialog.cancel");
			} else if (appState.modeDialog.equals("AddNewSubjectForkDeciderStarter")) {
				appState.modeDialog = "";
				((HeaderFragment) getFragmentManager().findFragmentByTag("f2")).addNewSubjectForkDecider(appState.subjectId);
			} else if (appState.modeDialog.equals("FILTERSSORTING")) {
				appState.modeDialog = "";
				startDialogFiltersSorting();
			} else if (appState.modeDialog.startsWith("SVSSAVE")) {
				AppUtils.logMessage(3, "modedialog.svssave is: " + appState.modeDialog, appContext);
				// Whether the marker contains kiosk in any case picks EnableThread or
				// DisableThread.
				boolean kiosk = appState.modeDialog.toLowerCase().contains("kiosk");
				appState.modeDialog = "";
				if (kiosk) {
					new EnableThread(this).start();
				} else {
					new DisableThread(this).start();
				}
			} else if (appState.modeDialog.startsWith("AUDIOPLAYBACK")) {
				appState.modeDialog = "";
				startDialogAudioPlayback();
			} else if (appState.modeDialog.startsWith("SVSMENU")) {
				appState.modeDialog = "";
				startDialogSvsMenu();
			} else if (appState.modeDialog.startsWith("QUERYPREVIEW")) {
				appState.modeDialog = "";
				startDialogQueryPreview();
			} else if (appState.modeDialog.startsWith("SVS_MENU_SHOW_FORM_NAVIGATOR")) {
				appState.modeDialog = "";
				startDialogFormNavigator();
			} else if (appState.modeDialog.startsWith("SVS_WEBCALL")) {
				appState.modeDialog = "";
				new InitializeWebCallThread(this).start();
			} else if (appState.modeDialog.startsWith("LOADFULLDBSTATIC_THEN_RETURN_TO_WSCHEDULE")) {
				appState.modeDialog = "";
				new LoadVisitThread(this).start();
			} else if (appState.modeDialog.startsWith("[CHGPW]")) {
				// Three-question mode starts the question sequence at 1; otherwise the text after
				// [CHGPW] is stored in emailStr before CheckPasswordExpiryThread starts.
				if ((AppUtils.isThreeSecurityQa(appContext, appState) ? "[3QA]" : "[SERVER-SIDE-EMAIL-CODE]").equals("[3QA]")) {
					pwchallenge = 1;
					pwAnswerIndex = 0;
					resetPwQuestionAnswer();
				} else {
					emailStr = appState.modeDialog.replace("[CHGPW]", "");
					appState.modeDialog = "";
					new CheckPasswordExpiryThread(this).start();
				}
			} else if (appState.modeDialog.startsWith("ZIPSCREENSHOTS")) {
				appState.modeDialog = "";
				new ZipScreenshotsThread(this).start();
			} else {
				Toast.makeText(appContext, "dialoghandler: " + appState.modeDialog, Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			AppUtils.logMessage(3, "EXCEPTION.22: " + e.toString(), appContext);
		}
	}

	/**
	 * Fills the left panel, container 1 under tag f1: a hidden-panel fragment for HIDELEFT, a
	 * study load thread while appState.syncTask is still null, or a MenuFragment for modeLeft.
	 */
	public void fragLeft() {
		try {
			statusMessage = "";
			runOnUiThread(statusMessageRunnable);
			if (appState.modeLeft.equals("HIDELEFT")) {
				LeftPanelFragment fragment = LeftPanelFragment.newInstance(true);
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				AppUtils.logMessage(3, "ftreplace:1", appContext);
				transaction.replace(1, fragment, "f1");
				transaction.disallowAddToBackStack();
				transaction.commit();
			} else if (appState.syncTask == null) {
				new LoadStudyDbThread(this).start();
			} else {
				MenuFragment fragment = MenuFragment.newInstance(appContext, appState.modeLeft);
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				AppUtils.logMessage(3, "ftreplace:1", appContext);
				transaction.replace(1, fragment, "f1");
				transaction.disallowAddToBackStack();
				transaction.commit();
			}
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION 0005: fragleft", appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Acts on a form menu label from startDialogSvsMenu. Exact labels are tested first and
	 * lowercase substrings after, so "Submit query<br>...(2 field(s) selected)..." still matches
	 * submit query. Create query sets progressPercent 101, the field selection mode, and submit
	 * with no selected fields only warns. Unmatched labels and several branches end with
	 * restoreRunId, which undoes the highlight and closes progress.
	 */
	public void svsMenuChoiceProcessor(String choice) {
		AppUtils.logMessage(3, "STARTING: SVSMenuChoiceProcessor", appContext);
		try {
			if (choice.equals("Cancel and return to query list")) {
				appState.progressPercent = 100;
				appState.modeLeft = "QUERYLIST";
				appState.modeTop = "QUERYLIST";
				appState.modeRight = "QUERYLIST";
				appState.modeDialog = "";
				fragmentAction("svsmenuchoiceprocessor.returnstr: " + choice);
			} else if (choice.equals("Complete query")) {
				startDialogQueryExecFinalizer();
			} else if (choice.toLowerCase().contains("create query")) {
				appState.progressPercent = 101;
				appState.queryFieldNames.clear();
				Toast.makeText(appContext, "Select fields to query on this form", Toast.LENGTH_SHORT).show();
				Toast.makeText(appContext, "Select fields to query on this form", Toast.LENGTH_SHORT).show();
				Toast.makeText(appContext, "Select fields to query on this form", Toast.LENGTH_SHORT).show();
				fragmentAction("svsmenuchoicepro.returnstr: " + choice);
			} else if (choice.toLowerCase().contains("cancel query")) {
				queryCreateCancel(true);
				restoreRunId();
			} else if (choice.toLowerCase().contains("submit query")) {
				if (appState.queryFieldNames.size() == 0) {
					Toast.makeText(appContext, "Select at least 1 field to query on this form", Toast.LENGTH_SHORT).show();
					Toast.makeText(appContext, "Select at least 1 field to query on this form", Toast.LENGTH_SHORT).show();
					restoreRunId();
				} else {
					startDialogQueryCreateSubmit();
				}
			} else if (choice.toLowerCase().contains("visit's raw files")) {
				restoreRunId();
				openVisitRawFiles();
			} else if (choice.equals("Show form navigator")) {
				appState.modeDialog = "SVS_MENU_SHOW_FORM_NAVIGATOR";
				showProgressThenBg(true);
			} else if (choice.equals("Scan with Camera")) {
				scanWithCamera();
			} else {
				restoreRunId();
			}
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.SVSMenuChoiceProcessor: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Builds the header for modeTop. The header font size kept in appState.delaySeconds is
	 * computed once from the space below the header, and only when the status bar height reads
	 * above 10 pixels; otherwise it stays 4.0 and is tried again on the next call. Most modes map
	 * to a title and left and right button labels for showHeader; VISITSCHEDULE also loads the
	 * subject and its schedule first.
	 */
	public void fragTop() {
		try {
			statusMessage = "";
			runOnUiThread(statusMessageRunnable);
			// 4.0 means the header font size has not been worked out yet
			if (appState.delaySeconds == 4.0F) {
				LinearLayout layout = (LinearLayout) findViewById(2);
				layout.measure(0, 0);
				int width = screenWidth;
				int availableHeight = screenHeight - layout.getMeasuredHeight();
				int statusBarHeight = AppUtils.getStatusBarHeight(appContext);
				// Example: screen height 800, header 100 and status bar 25 give 675 as the form
				// height passed to figureHeaderFontSize.
				if (statusBarHeight > 10) {
					int svsHeight = availableHeight - statusBarHeight;
					appState.delaySeconds = AppUtils.figureHeaderFontSize(appContext, appState, svsHeight, screenHeight);
					AppUtils.logMessage(3, "figure out STANDARDHEADERFONTSIZE, svsheight_pre = " + svsHeight + ", height: " + screenHeight + ", result: "
							+ appState.delaySeconds, appContext);
				} else {
					AppUtils.logMessage(3, "cannot figure out standardheaderfontsize right now", appContext);
				}
			}
			if (appState.modeTop.equals("MENU")) {
				appState.welcomeName = "";
				try {
					String fullName = AppUtils.queryFirstString("select fullname from tbluser where userid='"
							+ AppUtils.queryFirstString("select userid from tblandroid;", appContext) + "';", appContext);
					if (fullName.trim().length() > 0) {
						appState.welcomeName = fullName;
					}
				} catch (Exception e) {}
				String username = appState.username;
				showHeader("Welcome, " + (appState.welcomeName.length() > 0 ? appState.welcomeName : username), "Exit", "");
			} else if (appState.modeTop.equals("CALENDAR")) {
				showHeader("Calendar", "Calendar<br>Options", "Home");
			} else if (appState.modeTop.equals("INVENTORYUTIL")) {
				showHeader("Inventory", "", "Home");
			} else if (appState.modeTop.equals("RECENTVISIT")) {
				showHeader("Recent Visits", "", "Home");
			} else if (appState.modeTop.equals("SUBJECTLIST")) {
				if (!subjectsLoaded) {
					subjectsLoaded = true;
				}
				if (!appState.loggedIn) {
					String subjectLabel = AppUtils.getSubjectLabel(appContext, appState.syncTask);
					String rightLabel = appState.modeLeft.equals("HIDELEFT") ? "Home" : "Filters & Sorting";
					showHeader(subjectLabel + " List", "New",
							AppUtils.localizeLabel(appContext, appState, rightLabel, 0, "", false));
				} else {
					showHeader("", "", "");
				}
			} else if (appState.modeTop.equals("QUERYLIST")) {
				showHeader("Query List", "", "");
			} else if (appState.modeTop.equals("SYNCTRIM")) {
				AppUtils.logMessage(3, "modetop.synctrim", appContext);
				showHeader("Sync", "", "Schedule");
			} else if (appState.modeTop.equals("SYNC")) {
				showHeader("Sync", "", "Home");
			} else if (appState.modeTop.equals("VIEWREPORTSITE")) {
				showHeader("Report Site", "Open In<br>Browser", "Home");
			} else if (appState.modeTop.equals("VISITSCHEDULESYNCTRIM")) {
				AppUtils.logMessage(3, "modetop.visitschedulesynctrim", appContext);
				showHeader("Schedule", "Sync", "");
			} else if (appState.modeTop.equals("VISITSCHEDULE")) {
				appState.connectionInfo = new SubjectLoader(appContext, appState.studyId, appState.siteId, appState.subjectId, appState.syncTask, appState.deviceId, "", appState, "fragtop.modetop=visitschedule");
				AppUtils.refreshVisitSchedule(appContext, appState, "FragTop.visitschedule");
				// AutoPickNeeded, set when a subject row is picked from the list, asks for the
				// visit group to be chosen here.
				if (appState.visitGroup.equals("AutoPickNeeded")) {
					AppUtils.logMessage(3, "Let's try to auto-pick the visit group", appContext);
					appState.visitGroup = AppUtils.scheduleAutoPickVisitGroup(appContext, appState);
				}
				if (appState.loggedIn) {
					showHeader(appState.subjectLabel, AppUtils.localizeLabel(appContext, appState, "Sync", 0, "", false), AppUtils.localizeLabel(appContext, appState, "Close", 0, "", false));
				} else if (appState.portrait) {
					showHeader(appState.subjectLabel, "", "<big>Home</big>");
				} else {
					showHeader(appState.subjectLabel, "", "<big>Home</big>");
				}
			} else if (appState.modeTop.equals("SVSNEW")) {
				AppUtils.refreshVisitSchedule(appContext, appState, "FragTop.svsnew");
				String surveyName = AppUtils.getBestSurveyName(appContext, appState, appState.subjectVisitSurveyId, "");
				String menuLabel = AppUtils.localizeLabel(appContext, appState, "Menu", 0, "", false);
				if (appState.loggedIn) {
					menuLabel = "";
				}
				// The menu button is hidden in subject-device mode and on the add-new visit; in
				// query completion (progressPercent 103) the title gets a prefix and the close
				// button is removed.
				String leftLabel = menuLabel.length() > 0 && appState.subjectVisitId.equals(AppUtils.getAddNewVisitId(appContext, appState)) ? "" : menuLabel;
				String title = AppUtils.localizeLabel(appContext, appState, surveyName, 0, "", false);
				String closeLabel = AppUtils.localizeLabel(appContext, appState, "Close", 0, "", false);
				if (appState.progressPercent == 103) {
					title = "Query for " + title;
					closeLabel = "";
				}
				showHeader(title, leftLabel, closeLabel);
			} else if (appState.modeTop.equals("SURVEYBARSWITCH")) {
				AppUtils.logMessage(3, "TBW: NEEDS TO BE UDPATED: SURVEYBARSWITCH REF TBLSVS", appContext);
			} else if (appState.modeTop.equals("ADDNEWPARTICIPANT")) {
				showHeader("Add " + AppUtils.getSubjectLabel(appContext, appState.syncTask), "Save", AppUtils.getSubjectLabel(appContext, appState.syncTask));
			} else if (appState.modeTop.equals("VISITLIST")) {
				showHeader("Form List&nbsp;&nbsp;", "", "Home");
			} else if (appState.modeTop.equals("SINGLEPARTICIPANT")) {
				String fullName = "-1";
				try {
					fullName = AppUtils.queryFirstString("select fullname from tbluser where userid='" + AppUtils.queryFirstString("select userid from tblandroid;", appContext)
							+ "';", appContext);
				} catch (Exception e) {}
				showHeader(AppUtils.getWelcomeTitle(appContext, fullName, appState), "Exit", "");
			} else if (appState.modeTop.equals("HIDETOP")) {
				LinearLayout layout = (LinearLayout) findViewById(1);
				layout.measure(0, 0);
				// Unlike showHeader, the header here gets "1" as its last argument and no labels.
				HeaderFragment fragment = HeaderFragment.newInstance(screenWidth - layout.getMeasuredWidth(), "", "", "", "1");
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				AppUtils.logMessage(3, "ftreplace:2", appContext);
				transaction.replace(2, fragment, "f2");
				transaction.disallowAddToBackStack();
				transaction.commit();
			} else if (appState.modeTop.equals("EXITSITE")) {
				String fullName = "-1";
				try {
					fullName = AppUtils.queryFirstString("select fullname from tbluser where userid='" + AppUtils.queryFirstString("select userid from tblandroid;", appContext)
							+ "';", appContext);
				} catch (Exception e) {}
				showHeader(AppUtils.getWelcomeTitle(appContext, fullName, appState), "Exit", "");
			} else {
				Toast.makeText(appContext, "new modetop: " + appState.modeTop, Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			Toast.makeText(appContext, "EXCEPTION 0006: " + e.toString(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Ends a busy phase: restores the screen if it is dimmed and dismisses the progress dialog if
	 * it is showing.
	 */
	public void fragTerminate(String whoami) {
		try {
			AppUtils.logMessage(3, "Starting FRAGTERMINATE, isdim: " + String.valueOf(screenDimmed) + ", whoami: " + whoami, appContext);
			if (screenDimmed) {
				restoreScreen("fragterminate." + whoami);
			}
			if (mypd.isShowing()) {
				mypd.dismiss();
			}
		} catch (Exception e) {
			Toast.makeText(appContext, "EXCEPTION 0003444: " + e.toString(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Fills the content panel, container 3 under tag f3, for modeRight, replacing the previous
	 * fragment outside the back stack. SYNC opens the sync dialog instead of a fragment, and
	 * EXITSITE shows the main menu and then exits without confirmation.
	 */
	public void fragRight() {
		try {
			statusMessage = "";
			runOnUiThread(statusMessageRunnable);
			if (appState.modeRight.equals("MENU")) {
				MainMenuFragment fragment = MainMenuFragment.newInstance();
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				AppUtils.logMessage(3, "ftreplace:3a", appContext);
				transaction.replace(3, fragment, "f3");
				transaction.disallowAddToBackStack();
				transaction.commit();
			} else if (appState.modeRight.equals("SVSNEW")) {
				LinearLayout layout = (LinearLayout) findViewById(2);
				layout.measure(0, 0);
				int width = screenWidth;
				// The form area is the screen height minus the header and the status bar; both
				// scales are fixed at 1, so the form starts from the full area.
				int height = screenHeight - layout.getMeasuredHeight() - AppUtils.getStatusBarHeight(appContext);
				appState.widthScale = 1;
				appState.heightScale = 1;
				int formWidth = width * appState.widthScale;
				int formHeight = appState.heightScale * height;
				// An out-of-date schedule stops here with a toast and no new fragment.
				if (!AppUtils.isScheduleCurrent(appContext, appState)) {
					AppUtils.logMessage(3, "EXCEPTION.OutOfDate Schedule: if testing, please use a new/newer subject, alert sent to Examplecorp",
							appContext);
					Toast.makeText(appContext,
							"OutOfDate Schedule: if testing, please use a new/newer subject, alert sent to Examplecorp", Toast.LENGTH_LONG)
							.show();
					fragTerminate("FragRight.SVSNEW.Exc");
				} else {
					// fit the form into the available area while keeping its aspect ratio
					Double ratio = Double.parseDouble(String.valueOf(formHeight)) / Double.parseDouble(String.valueOf(formWidth));
					Double formRatio = AppUtils.getActiveFormHeightToWidthRatio(appContext, appState);
					// Example: an area 1200 wide and 700 high with form ratio 1.294 gives 0.583,
					// below the ratio, so width becomes 700 / 1.294 = 540 and height stays 700; an
					// area 800 by 1200 gives 1.5, above it, so height becomes 1035 and width stays
					// 800.
					if (ratio > formRatio) {
						formHeight = (int) (formRatio * formWidth);
					} else {
						formWidth = (int) (formHeight / formRatio);
					}
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					SvsFormFragment fragment = SvsFormFragment.newInstance(width, height, formWidth, formHeight);
					AppUtils.logMessage(3, "ftreplace:3b", appContext);
					transaction.replace(3, fragment, "f3");
					transaction.disallowAddToBackStack();
					transaction.commit();
				}
			} else if (appState.modeRight.equals("QUERYLIST")) {
				QueryListFragment2 fragment = QueryListFragment2.newInstance(findViewById(3).getWidth());
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				AppUtils.logMessage(3, "ftreplace:3c", appContext);
				transaction.replace(3, fragment, "f3");
				transaction.disallowAddToBackStack();
				transaction.commit();
			} else if (appState.modeRight.equals("SUBJECTLIST")) {
				// The study's sort settings row is ensured before the list fragment reads it.
				ensureDefaultSorting();
				ParticipantListFragment fragment = ParticipantListFragment.newInstance(findViewById(3).getWidth());
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				AppUtils.logMessage(3, "ftreplace:3d", appContext);
				transaction.replace(3, fragment, "f3");
				transaction.disallowAddToBackStack();
				transaction.commit();
			} else if (appState.modeRight.equals("VISITSCHEDULE")) {
				VisitScheduleFragment fragment = VisitScheduleFragment.newInstance();
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				AppUtils.logMessage(3, "ftreplace:3e", appContext);
				transaction.replace(3, fragment, "f3");
				transaction.disallowAddToBackStack();
				transaction.commit();
			} else if (appState.modeRight.equals("SYNC")) {
				AnalyticsTracker.writeEventFile(appContext, 1045, appState, "", "Sync menu opened", "", "", "FragRight");
				startDialogSync(false, "", "fragright.moderight.sync", true, "", true, true);
			} else if (appState.modeRight.equals("CALENDAR")) {
				CalendarFragment fragment = CalendarFragment.newInstance();
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				AppUtils.logMessage(3, "ftreplace:3f", appContext);
				transaction.replace(3, fragment, "f3");
				transaction.disallowAddToBackStack();
				transaction.commit();
			} else if (appState.modeRight.equals("VIEWREPORTSITE")) {
				ReportsFragment fragment = ReportsFragment.newInstance();
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				AppUtils.logMessage(3, "ftreplace:3g", appContext);
				transaction.replace(3, fragment, "f3");
				transaction.disallowAddToBackStack();
				transaction.commit();
			} else if (appState.modeRight.equals("INVENTORYUTIL")) {
				InventoryFragment fragment = InventoryFragment.newInstance();
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				AppUtils.logMessage(3, "ftreplace:3h", appContext);
				transaction.replace(3, fragment, "f3");
				transaction.disallowAddToBackStack();
				transaction.commit();
			} else if (appState.modeRight.equals("RECENTVISIT")) {
				RecentVisitFragment fragment = RecentVisitFragment.newInstance();
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				AppUtils.logMessage(3, "ftreplace:3i", appContext);
				transaction.replace(3, fragment, "f3");
				transaction.disallowAddToBackStack();
				transaction.commit();
			} else if (appState.modeRight.equals("EXITSITE")) {
				MainMenuFragment fragment = MainMenuFragment.newInstance();
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				AppUtils.logMessage(3, "ftreplace:3j", appContext);
				transaction.replace(3, fragment, "f3");
				transaction.disallowAddToBackStack();
				transaction.commit();
				startDialogExit("a", false);
			} else {
				Toast.makeText(appContext, "new moderight: " + appState.modeRight, Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION 0007: suspended state caught i think, closing pd", appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Central step after changing modes: resets actionCounter, saves appState so the panel code
	 * reads the new modes, dims the screen once, and starts PostResumeLeftThread.
	 */
	public void fragmentAction(String whoami) {
		AppUtils.logMessage(3, "STARTING: fragaction.whoami: " + whoami, appContext);
		actionCounter = 0;
		try {
			appState.saveState(appContext);
			if (!screenDimmed) {
				dimScreen("fragaction");
			}
			new PostResumeLeftThread(this).start();
		} catch (Exception e) {
			AppUtils.logMessage(1, "fragaction exception caught", appContext);
			e.printStackTrace();
			Toast.makeText(appContext, "EXCEPTION 0004: " + e.toString(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Removes the highlight from the view at restoreImgId, if one is set, then ends the busy phase
	 * with fragTerminate even when the view lookup fails.
	 */
	public void restoreRunId() {
		try {
			if (restoreImgId > 0) {
				// 4: a highlighted layout, 3: a highlighted button
				if (restoreState == 4) {
					LinearLayout layout = (LinearLayout) findViewById(restoreImgId);
					restoreState = 0;
					layout.setBackgroundColor(0);
				} else if (restoreState == 3) {
					Button button = (Button) findViewById(restoreImgId);
					restoreState = 0;
					button.setBackgroundColor(-1);
				}
			}
		} catch (Exception e) {
			AppUtils.logMessage(3, "restorerunid encountered likely minor issue", appContext);
			e.printStackTrace();
		}
		fragTerminate("restorerunid()");
	}

	/**
	 * Shows a non-cancelable progress dialog with the given message unless one is already visible.
	 */
	public void showProgress(String message) {
		if (!mypd.isShowing()) {
			mypd = ProgressDialog.show(appContext, "", message, true, false);
			mypd.setContentView(com.quanolin.psoho.R.layout.my_progress);
		}
	}

	/**
	 * Decides whether the subject list cache needs work before the list opens. It counts site
	 * subjects missing from tblandroid3 or newer than their cache row, and deletes cache rows of
	 * inactive subjects. With nothing stale the list is built now; otherwise progress is shown and
	 * SyncSubjectCacheThread starts.
	 */
	public void checkSubjectCache() {
		try {
			int staleCount = Integer.parseInt(AppUtils.queryFirstString("SELECT count(subjectid) from tblsubject a where siteid=" + appState.siteId
					+ " and (subjectid not in (select subjectid from tblandroid3 where siteid='" + appState.siteId
					+ "') or (a.lastupdate>(select lastupdate from tblandroid3 where subjectid=a.subjectid and siteid='"
					+ appState.siteId + "')));", appContext));
			DbAdapter db = new DbAdapter(appContext);
			db.openWrite(appContext);
			db.execSql("delete from tblandroid3 where subjectid in (select subjectid from tblsubject where active=0) and siteid='"
					+ appState.siteId + "';");
			db.close();
			if (staleCount == 0) {
				loadPatListFragmentPart2();
			} else {
				if (!mypd.isShowing()) {
					mypd = ProgressDialog.show(appContext, "", "", true, false);
					mypd.setContentView(com.quanolin.psoho.R.layout.my_progress);
				}
				new SyncSubjectCacheThread(this).start();
			}
		} catch (Exception e) {
			Toast.makeText(appContext, "EXCEPTION 0003454: " + e.toString(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	/**
	 * Checks typed credentials against tbluser on a background thread and reports through
	 * selectedRecord and loginResultRunnable. An unknown username gives BAD2onlinecheckfail,
	 * refined when online by the server's answer: "1" to BAD2recommendsync, "2" to
	 * BAD2recommendcontact, anything else unchanged. Exactly one match on name and password gives
	 * OK1 after loading the account; any other count gives BAD1.
	 */
	public void tryLogin(String credentials) {
		try {
			// credentials arrive as "username|password|code"
			pendingvisitdate = credentials.split("\\|")[0];
			String password = credentials.split("\\|")[1];
			// The third part is read here, so input with fewer than three parts throws, and the
			// catch logs it without posting a result.
			String accessCode = credentials.split("\\|")[2];
			String userCount = AppUtils.queryFirstString("select count(1) from tbluser where username='" + pendingvisitdate.replace("'", "''")
					+ "' COLLATE NOCASE;", appContext);
			String matchCount = AppUtils.queryFirstString("select count(1) from tbluser where username='" + pendingvisitdate.replace("'", "''")
					+ "' COLLATE NOCASE and password='" + password.replace("'", "''") + "';", appContext);
			AppUtils.logMessage(3, "tryjustusercount: " + userCount, appContext);
			AppUtils.logMessage(3, "trycount: " + matchCount, appContext);
			if (userCount.equals("0")) {
				selectedRecord = "BAD2onlinecheckfail";
				if (!AppUtils.isOnline(appContext, "bgTryLogin")) {
					AppUtils.logMessage(3, "not online", appContext);
				} else {
					AppUtils.logMessage(3, "yes online", appContext);
					// The username is sent after the tryuser: prefix with its quotes doubled.
					String serverAnswer = AppUtils.sendQuickComms(appContext, "tryuser:" + pendingvisitdate.replace("'", "''"), "");
					if (serverAnswer.equals("1")) {
						selectedRecord = "BAD2recommendsync";
					} else if (serverAnswer.equals("2")) {
						selectedRecord = "BAD2recommendcontact";
					}
				}
			} else if (matchCount.equals("1")) {
				userAccountInfoUpdate(pendingvisitdate, password);
				AnalyticsTracker.writeEventFile(appContext, 1020, appState, "login good", "Login successful for user: " + pendingvisitdate, "", "", "TryLogin");
				selectedRecord = "OK1";
			} else {
				AnalyticsTracker.writeEventFile(appContext, 1020, appState, "login bad, user: " + pendingvisitdate, "Login failed for user: " + pendingvisitdate, "", "",
						"TryLogin");
				selectedRecord = "BAD1";
			}
			runOnUiThread(loginResultRunnable);
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION41: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Background refresh of the subject list cache. It first deletes cache rows of subjects that
	 * are not active and rows older than their tblsubject entry, then rebuilds each active subject
	 * still missing through updateSubjectCache, and finally posts cacheUpdatedRunnable. On an
	 * exception the cursor and database are closed and only a log entry is written.
	 */
	public void bgUpdateSubjectCache() {
		int index = 0;
		DbAdapter db = new DbAdapter(appContext);
		Cursor cursor = null;
		try {
			db.openWrite(appContext);
			db.execSql("delete from tblandroid3 where subjectid not in (select subjectid from tblsubject where active='1') and siteid='"
					+ appState.siteId + "';");
			db.execSql("delete from tblandroid3 where subjectid in (select a.subjectid from tblandroid3 a, tblsubject b where a.subjectid=b.subjectid and a.lastupdate<b.lastupdate and a.siteid='"
					+ appState.siteId + "') and siteid='" + appState.siteId + "';");
			db.close();
			db.openRead(appContext);
			cursor = db.query("SELECT subjectid,lastupdate from tblsubject a where siteid=" + appState.siteId
					+ " and active='1' and subjectid not in (select subjectid from tblandroid3 where siteid='" + appState.siteId
					+ "');");
			String fieldNames = AppUtils.getFieldNames(appContext, appState);
			LinkedHashMap map = new LinkedHashMap<>();
			// Field names become field1 to fieldN in order, the same numbering as the cache
			// columns.
			String[] names = fieldNames.split(",");
			int length = names.length;
			int fieldCount = 0;
			for (; index < length; index++) {
				String name = names[index];
				fieldCount++;
				map.put("field" + String.valueOf(fieldCount), name);
			}
			int remaining = Integer.parseInt(AppUtils.queryFirstString("SELECT count(subjectid) from tblsubject a where siteid=" + appState.siteId
					+ " and active='1' and subjectid not in (select subjectid from tblandroid3 where siteid='" + appState.siteId
					+ "');", appContext));
			if (cursor.moveToFirst()) {
				while (true) {
					String subjectId = cursor.getString(0);
					String lastUpdate = cursor.getString(1);
					// The count shown includes the current subject, so with three missing subjects
					// the messages read 3, 2 and 1.
					int next = remaining - 1;
					updateSubjectCache(subjectId, lastUpdate, fieldCount, map, remaining);
					if (!cursor.moveToNext()) {
						break;
					}
					remaining = next;
				}
			}
			cursor.close();
			db.close();
			runOnUiThread(cacheUpdatedRunnable);
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION 0003457: " + e.toString(), appContext);
			e.printStackTrace();
			if (cursor != null) {
				cursor.close();
			}
			db.close();
		}
	}

	/**
	 * Selects the subject and starts the add-new decision for it.
	 */
	public void addNewSubjectFor(String subjectId) {
		try {
			appState.subjectId = subjectId;
			addNewSubjectForkDeciderStarter();
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION50: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Returns the screen width minus the measured left panel width, the same width showHeader
	 * gives the header.
	 */
	public int leftWidth() {
		LinearLayout layout = (LinearLayout) findViewById(1);
		layout.measure(0, 0);
		int measuredWidth = layout.getMeasuredWidth();
		return screenWidth - measuredWidth;
	}

	/**
	 * Waits half a second on the calling thread, then opens the sync dialog as if chosen from the
	 * menu, with auto-start on and options off.
	 */
	public void simulateSyncButtonPushed(String whoami) {
		AppUtils.logMessage(3, "STARTING: SimulateTheSyncButtonWasPushed.whoami: " + whoami, appContext);
		try {
			Thread.sleep(500L);
			startDialogSync(false, "", "SimulateTheSyncButtonWasPushed", true, "", false, true);
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION69: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	public void restartNormalLoad() {
		showProgressThenStart(false);
	}

	/**
	 * Prepares the add-new visit's form as the next one to load, sets its survey status to 5,
	 * marks the form dirty through scrollPosition 105 and dirtyFlag 1, then restarts the normal
	 * load.
	 */
	public void headerPlumbingToAutoLoadAddNewVisit(String whoami) {
		AppUtils.logMessage(3, "STARTING: YHeaderPlumbingToAutoLoadAddNewVisit, whoami: " + whoami, appContext);
		try {
			String visitId = AppUtils.getAddNewVisitId(appContext, appState);
			AppUtils.prepareGlobalsForFormLoad(appContext, appState, "YHeaderPlumbingToAutoLoadAddNewVisit", visitId, true, "");
			AppUtils.changeTargetSurveyStatus(appContext, appState, "5", appState.subjectVisitSurveyId, "d");
			AppUtils.logMessage(3, "DIRTY.YHeaderPlumbingToAutoLoadAddNewVisit=DIRTY", appContext);
			appState.scrollPosition = 105;
			dirtyFlag = 1;
			restartNormalLoad();
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION73: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Undoes the last freehand stroke on the form when one exists, or says there is none; the busy
	 * phase ends either way.
	 */
	public void undoStroke() {
		try {
			SvsFormFragment fragment = (SvsFormFragment) getFragmentManager().findFragmentByTag("f3");
			int strokes = fragment.getStrokeCount();
			AppUtils.logMessage(2, "getstrokes: " + strokes, appContext);
			if (strokes <= 0) {
				Toast.makeText(appContext, "(no freehand strokes left to undo)", Toast.LENGTH_SHORT).show();
			} else {
				fragment.undoLastStroke();
			}
			fragTerminate("headeraction_undostroke()");
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.wsvsnew.a: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Opens a subject from the list by its row _id at the current site; a failed lookup shows a
	 * toast and stops. Otherwise the visit state is reset (no visit chosen, group to be
	 * auto-picked, entries cleared) and event 1070 is logged; a subject already started goes to
	 * the visit schedule with the left panel hidden, and a new one goes into the add-new flow.
	 */
	public void patientRowPickedFromList(String rowId) {
		AppUtils.logMessage(3, "STARTING: FullyEncapsulatedPatientRowPickedFromList", appContext);
		String subjectId;
		try {
			subjectId = AppUtils.queryFirstString("select subjectid from tblandroid3 where _id=" + rowId + " and siteid='" + appState.siteId + "';", appContext);
			AppUtils.logMessage(3, "selected subjectid: " + subjectId, appContext);
		} catch (Exception e) {
			try {
				Toast.makeText(appContext, "err000: " + e.toString(), Toast.LENGTH_LONG).show();
			} catch (Exception e2) {
				AppUtils.logMessage(3, "EXCEPTION74: " + e2.toString(), appContext);
				e2.printStackTrace();
			}
			return;
		}
		try {
			appState.visitSelected = false;
			appState.visitGroup = "AutoPickNeeded";
			appState.subjectId = subjectId;
			appState.entriesByKey.clear();
			AnalyticsTracker.writeEventFile(appContext, 1070, appState, "", "User " + appState.username + " opening records for: " + appState.subjectId, "", "", "onListItemClick");
			if (AppUtils.XHasThisPatientBeenStarted(appContext, appState, "FullyEncapsulatedPatientRowPickedFromList")) {
				appState.modeLeft = "HIDELEFT";
				if (appState.portrait) {
					appState.modeLeft = "HIDELEFT";
				}
				appState.modeTop = "VISITSCHEDULE";
				appState.modeRight = "VISITSCHEDULE";
				appState.modeDialog = "";
				fragmentAction("FullyEncapsulatedPatientRowPickedFromList");
				return;
			}
			addNewSubjectFor(appState.subjectId);
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION74: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * appState.isBusy serves as the erase-mode flag: with strokes present it is flipped, a toast
	 * names the new mode and the header's eraser icon is redrawn; without strokes nothing changes.
	 * The busy phase ends either way.
	 */
	public void toggleEraseMode() {
		try {
			int strokes = ((SvsFormFragment) getFragmentManager().findFragmentByTag("f3")).getStrokeCount();
			AppUtils.logMessage(2, "getstrokes: " + strokes, appContext);
			if (strokes <= 0) {
				Toast.makeText(appContext, "(no freehand strokes left to undo)", Toast.LENGTH_SHORT).show();
			} else {
				if (appState.isBusy) {
					Toast.makeText(appContext, "(back to regular drawing mode)", Toast.LENGTH_SHORT).show();
					appState.isBusy = false;
				} else {
					Toast.makeText(appContext, "CIRCLE WHAT YOU WANT TO ERASE", Toast.LENGTH_LONG).show();
					appState.isBusy = true;
				}
				refreshHeaderButtons();
			}
			fragTerminate("headeraction_undostroke()");
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.wsvsnew.b: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Opens the given URL, or this app's store page when the URL is empty, trying the market
	 * scheme first and the web address when no app handles it; the app then exits without
	 * confirmation.
	 */
	public void openStoreIntent(String url) {
		AppUtils.logMessage(3, "STARTING: StartIntentForGoogleStore", appContext);
		try {
			if (url.length() > 0) {
				startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
				startDialogExit("StartIntentForCustomURL", false);
			} else {
				String packageName = getPackageName();
				try {
					startActivity(new Intent("android.intent.action.VIEW",
							Uri.parse("market://details?id=" + packageName)));
				} catch (ActivityNotFoundException e) {
					startActivity(new Intent("android.intent.action.VIEW",
							Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
				}
				startDialogExit("StartIntentForGoogleStore", false);
			}
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.StartIntentForGoogleStore: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Only request code 0, from scanWithCamera, is handled; other requests are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0) {
			// -1 is the platform's RESULT_OK and 0 its RESULT_CANCELED; an empty scan result is
			// treated like a cancel, and the form view receives either the scanned text or
			// [CANCEL].
			if (resultCode == -1) {
				String contents = data.getStringExtra("SCAN_RESULT");
				data.getStringExtra("SCAN_RESULT_FORMAT");
				AppUtils.logMessage(3, "barcode:" + contents, appContext);
				if (contents.length() == 0) {
					AppUtils.logMessage(3, "barcode cancel", appContext);
					fragTerminate("barcode scanner cancel");
					((SvsFormFragment) getFragmentManager().findFragmentByTag("f3")).formView.barcodeResult("[CANCEL]");
				} else {
					((SvsFormFragment) getFragmentManager().findFragmentByTag("f3")).formView.barcodeResult(contents);
				}
			} else if (resultCode == 0) {
				AppUtils.logMessage(3, "barcode cancel", appContext);
				fragTerminate("barcode scanner cancel");
				((SvsFormFragment) getFragmentManager().findFragmentByTag("f3")).formView.barcodeResult("[CANCEL]");
			}
		}
	}

	/**
	 * Only adds a toast after the base handling of a configuration change.
	 */
	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		Toast.makeText(appContext, "hcc", Toast.LENGTH_LONG).show();
	}

	/**
	 * Sets up the activity in a fixed order: static references, theme, preference defaults and the
	 * stored device id, key material, window features, progress dialog, screen size, database
	 * check, appState, colors, the panel layout and its starting fragments, then InitThread. When
	 * the Android id is shorter than 8 characters, everything after that test is skipped and only
	 * an error is logged.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = this;
		instance = this;
		AppUtils.logMessage(3, "lang: " + AppUtils.getLocaleString(appContext), appContext);
		try {
			setTheme(android.R.style.Theme_Light);
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION A1.oncreate start error", appContext);
			e.printStackTrace();
		}
		try {
			this.prefs = getSharedPreferences("MyPrefs", 0);
			// Preference defaults are written only when a key is missing, so existing values
			// survive restarts.
			if (!this.prefs.contains("serverkey")) {
				SharedPreferences.Editor editor = this.prefs.edit();
				editor.putString("serverkey", "pla");
				editor.commit();
			}
			if (!this.prefs.contains("langkey")) {
				SharedPreferences.Editor editor = this.prefs.edit();
				editor.putString("langkey", "DEFAULT");
				editor.commit();
			}
			// androidid2019 is written once: the hardware serial in upper case, or, when that is
			// empty, contains unknown or cannot be read, a random code joined with the current
			// date digits.
			if (!this.prefs.contains("androidid2019")) {
				SharedPreferences.Editor editor = this.prefs.edit();
				// Spaces, colons and dots become dashes and then every dash is removed, leaving
				// only the remaining characters of the date string.
				String randomId = AppUtils.randomAlphaCode(appContext)
						+ AppUtils.currentDateString(this.appState, 0, true, true).replace(" ", "-").replace(":", "-").replace(".", "-")
						.replace("-", "");
				// prefer the hardware serial; fall back to the generated id
				String androidId;
				try {
					androidId = Build.SERIAL.toUpperCase();
					if (androidId.length() <= 0 || androidId.toLowerCase().contains("unknown")) {
						androidId = randomId;
					} else {
						try {
							AppUtils.logMessage(3, "190731.saving old serial before nov deadline: " + androidId, appContext);
						} catch (Exception e) {
						}
					}
				} catch (Exception e) {
					androidId = randomId;
				}
				AppUtils.logMessage(3, "190731.Setting AndroidID2: " + androidId, appContext);
				editor.putString("androidid2019", androidId);
				editor.commit();
			} else {
				try {
					AppUtils.logMessage(3, "190731.AndroidID2 detected: " + this.prefs.getString("androidid2019", "MSNOIDA")
							+ ", but using val: " + AppUtils.getAndroidId(appContext), appContext);
				} catch (Exception e) {
					AppUtils.logMessage(3, "EXCEPTION.androidid2: " + e.toString(), appContext);
				}
			}
			AppUtils.saveLiveErrorCount(appContext, 0L);
			deviceId = AppUtils.generateRandomId(appContext);
			String androidId = AppUtils.getAndroidId(appContext);
			if (androidId.length() < 8) {
				AppUtils.logMessage(3, "EXCEPTION andid error", appContext);
			} else {
				// Example: an Android id ending in WXYZ and a deviceId starting with 0123456789AB
				// give deviceKey WXYZ0123456789AB, 16 characters.
				String prefix = androidId.substring(androidId.length() - 4);
				deviceKey = prefix + deviceId.substring(0, 12);
				KeyMaterial km = new KeyMaterial(getApplicationContext());
				km.loadDeviceKey(deviceKey.getBytes());
				km.loadDeviceId(deviceId.getBytes());
				// Window features must be requested before setContentView, which runs further
				// down.
				requestWindowFeature(Window.FEATURE_NO_TITLE);
				getWindow().setFormat(1);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
				mypd = new ProgressDialog(this);
				mypd.getWindow().setBackgroundDrawable(new ColorDrawable(0));
				Display defaultDisplay = getWindowManager().getDefaultDisplay();
				screenWidth = defaultDisplay.getWidth();
				screenHeight = defaultDisplay.getHeight();
				if (!AppUtils.checkDatabase(appContext).equals("OK")) {
					databaseReady = false;
				}
				this.appState = new QueryRecord(appContext, screenWidth, screenHeight);
				this.appState.loadDeviceInfo(appContext);
				this.appState.loadLanguageXml(appContext);
				if (this.appState.languageKey.equals("")) {
					this.appState.languageKey = AppUtils.getSavedLangKey(appContext);
				}
				// A display at least as wide as it is high counts as landscape.
				if (screenWidth >= screenHeight) {
					this.appState.portrait = false;
				} else {
					this.appState.portrait = true;
				}
				if (this.appState.collectDataOnly.equals("1")) {
					this.appState.autoSync = true;
				} else {
					this.appState.autoSync = false;
				}
				// A subject device is treated as logged in from the start; other methods test
				// loggedIn to detect this mode.
				if (this.appState.subjectDevice.equals("1")) {
					this.appState.loggedIn = true;
				} else {
					this.appState.loggedIn = false;
				}
				try {
					this.appState.deviceId = this.appState.savedDeviceId;
				} catch (Exception e) {
					databaseReady = false;
				}
				savedColorsXml = AppUtils.getSavedColors(appContext);
				if (savedColorsXml.length() > 0) {
					AppUtils.logMessage(3, "need to process color xml", appContext);
					try {
						AppUtils.parseColorPlist(appContext, savedColorsXml, mycolors);
					} catch (Exception e) {
						AppUtils.logMessage(3, "EXCEPTION: could not read colorxml", appContext);
					}
				}
				reloadColors();
				// three panels: left (1), top right (2) and bottom right (3)
				LinearLayout llparent = new LinearLayout(this);
				llparent.setOrientation(0);
				llparent.setId(16);
				LinearLayout llleft = new LinearLayout(this);
				llleft.setBackgroundColor(-16777216);
				llleft.setLayoutParams(new LinearLayout.LayoutParams(-2, -1));
				llleft.setId(1);
				llparent.addView(llleft);
				LinearLayout llrightouter = new LinearLayout(this);
				llrightouter.setOrientation(1);
				if (mycolors.containsKey("pageBackgroundColor")) {
					llrightouter.setBackgroundColor(AppUtils.parseFillColor(appContext, ((String) mycolors.get("pageBackgroundColor")).toString(), -1));
				} else {
					llrightouter.setBackgroundColor(this.appState.dialogBackgroundColor);
				}
				llrightouter.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
				LinearLayout llrighttop = new LinearLayout(this);
				LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(-1, -2);
				llrighttop.setBackgroundColor(-16777216);
				llrighttop.setLayoutParams(lllp);
				llrighttop.setId(2);
				llrightouter.addView(llrighttop);
				LinearLayout llrightbottom = new LinearLayout(this);
				llrightbottom.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
				llrightbottom.setId(3);
				llrightbottom.setBackgroundColor(-16777216);
				llrightouter.addView(llrightbottom);
				llparent.addView(llrightouter);
				setContentView(llparent);
				// A fresh start adds the starting fragments; after a restart they are replaced, so
				// fragments restored by the system are not doubled.
				if (savedInstanceState == null) {
					// A credential reset that does not return OK also marks the database as not
					// ready.
					if (!AppUtils.clearUserCredentials(appContext).equals("OK")) {
						AppUtils.logMessage(1, "Device not yet setup (2nd test)", appContext);
						databaseReady = false;
					}
					LeftPanelFragment ourf = LeftPanelFragment.newInstance(false);
					getFragmentManager().beginTransaction().add(1, ourf, "f1").commit();
					EmptyPanelFragment ourf2 = EmptyPanelFragment.newInstance();
					getFragmentManager().beginTransaction().add(2, ourf2, "f2").commit();
					ButtonPanelFragment ourf3 = ButtonPanelFragment.newInstance();
					getFragmentManager().beginTransaction().add(3, ourf3, "f3").commit();
				} else {
					LeftPanelFragment ourf = LeftPanelFragment.newInstance(false);
					getFragmentManager().beginTransaction().replace(1, ourf, "f1").commit();
					EmptyPanelFragment ourf2 = EmptyPanelFragment.newInstance();
					getFragmentManager().beginTransaction().replace(2, ourf2, "f2").commit();
					ButtonPanelFragment ourf3 = ButtonPanelFragment.newInstance();
					getFragmentManager().beginTransaction().replace(3, ourf3, "f3").commit();
				}
				try {
					alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				} catch (Exception e) {
					AppUtils.logMessage(3, "EXCEPTION.oncreate.alartmmanager init failed", appContext);
				}
				new InitThread(this).start();
			}
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.default.oncreate: " + e.toString(), appContext);
			e.printStackTrace();
			Toast.makeText(appContext, "EXCEPTION 00043: " + e.toString(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Every key other than back, home and call returns true and is treated as consumed here.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		// back, home and call keys open the debug menu instead of their usual action
		if (keyCode != 4 && keyCode != 3 && keyCode != 5) {
			handled = true;
		} else {
			startDialogDebugMenu();
			handled = false;
		}
		return handled;
	}

	/**
	 * Records the pause time for onResume, stops an active recording through the form fragment and
	 * silences the header's media player; a failed stop clears the recording flag.
	 */
	@Override
	protected void onPause() {
		AppUtils.logMessage(3, "STARTING: onPause", appContext);
		try {
			AppUtils.setPauseTime(appContext);
			if (this.appState != null && appContext != null) {
				try {
					if (recording) {
						AppUtils.logMessage(3, "trying to stop recorder", appContext);
						((SvsFormFragment) getFragmentManager().findFragmentByTag("f3")).stopRecorder();
					}
				} catch (Exception e) {
					recording = false;
					AppUtils.logMessage(3, "planned EXCEPTION.wsvsnew.f.onPause.stopRecorder: " + e.toString(), appContext);
				}
				HeaderFragment header = (HeaderFragment) getFragmentManager().findFragmentByTag("f2");
				header.killMediaPlayer();
				header.updateAudioIcon(true);
			}
		} catch (Exception e) {
			AppUtils.logMessage(2, "planned exception: " + e.toString(), appContext);
			e.printStackTrace();
		}
		super.onPause();
	}

	/**
	 * After the first resume, a long pause with no sync dialog open saves a dirty form
	 * (scrollPosition 105) through quickSave and then shows the sleep logout dialog. shortPause
	 * also needs a stored pause time above 0 and below the current elapsed time, so a missing or
	 * larger value counts as a long pause. When appState or appContext is gone the app exits.
	 */
	@Override
	protected void onResume() {
		AppUtils.logMessage(3, "STARTING: onResume", appContext);
		try {
			if (!isFirstPass) {
				long elapsedRealtime = SystemClock.elapsedRealtime();
				long pauseTime = AppUtils.getPauseTime(appContext);
				// paused for 10 minutes or more (or unknown): save if needed and log out
				boolean shortPause = pauseTime > 0L && elapsedRealtime > pauseTime && elapsedRealtime - pauseTime < 600000L;
				if (!shortPause && !dialogShowing) {
					if (appState.modeRight.equals("SVSNEW")) {
						AppUtils.logMessage(3, "mode is svsnew", appContext);
						if (appState.scrollPosition == 105) {
							AppUtils.logMessage(3, "found dirty", appContext);
							if (appState != null && appContext != null) {
								AppUtils.logMessage(3, "singleton seems ok", appContext);
								quickSave();
							} else {
								AppUtils.logMessage(3, "bad singleton, abort save", appContext);
							}
						} else {
							AppUtils.logMessage(3, "found clean", appContext);
						}
					} else {
						AppUtils.logMessage(3, "mode not svsnew", appContext);
					}
					startDialogSleepTooLongViolation();
				}
				if (appState != null && appContext != null) {
					((HeaderFragment) getFragmentManager().findFragmentByTag("f2")).killMediaPlayer();
				} else {
					try {
						AppUtils.logMessage(3, "Exception.onresume: exiting because android threw out memory", appContext);
					} catch (Exception e) {}
					properExit();
				}
			}
		} catch (Exception e) {
			AppUtils.logMessage(2, "planned exception: " + e.toString(), appContext);
			e.printStackTrace();
		}
		super.onResume();
	}

	/**
	 * Redraws the header's eraser icon.
	 */
	public void refreshHeaderButtons() {
		try {
			((HeaderFragment) getFragmentManager().findFragmentByTag("f2")).updateEraserIcon();
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION36: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Asks for the named user's password only when exactly one tbluser row has that name, keeping
	 * the name in selectedRecord; otherwise it ends the busy phase.
	 */
	public void quickUserSwitchExec(String username) {
		AppUtils.logMessage(3, "STARTING: QuickUserSwitchExec", appContext);
		try {
			if (AppUtils.queryFirstString("select count(1) from tbluser where username='" + username.replace("'", "''") + "'", appContext).equals("1")) {
				selectedRecord = username;
				NoteEditDialog dialog = new NoteEditDialog(appContext, AppUtils.currentDateString(appState, 0, true, false), new QuickUserPasswordListener(this), appState, "0", "", "", AppUtils.getFontSetting(appContext, appState, "2big"),
						"Default.StartDialogKioskExitPart2", mycolors);
				dialog.dialogWidth = screenWidth;
				dialog.dialogHeight = screenHeight;
				dialog.title = "Password for " + username;
				dialog.description = "<big><b>To switch the current user, please enter the password for " + username + ": </b></big>";
				dialog.text = "";
				dialog.passwordMode = true;
				dialog.showClear = false;
				dialog.showCancel = true;
				dialog.show();
			} else {
				restoreRunId();
			}
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.QuickUserSwitchExec: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Background step: lets the visit schedule fragment in f3 finish loading, then posts
	 * visitLoadedRunnable; a failure sets errorStr and posts visitLoadFailedRunnable instead.
	 */
	protected void bgLoadVisit() {
		try {
			statusMessage = "";
			runOnUiThread(statusMessageRunnable);
			((VisitScheduleFragment) getFragmentManager().findFragmentByTag("f3")).continueLoadingInBackground();
			boolean subjectMode = appState.loggedIn;
			AppUtils.logMessage(3, "softlock: " + "", appContext);
			runOnUiThread(visitLoadedRunnable);
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION37: " + e.toString(), appContext);
			e.printStackTrace();
			errorStr = "EXCEPTION37:Unable to load visit";
			runOnUiThread(visitLoadFailedRunnable);
		}
	}

	/**
	 * A [CANCEL] prefix returns to the splash with bypass on, showing any text after the prefix;
	 * other input shows progress and starts LoginThread with the credentials.
	 */
	public void loginEngineStarter(String credentials) {
		try {
			if (credentials.startsWith("[CANCEL]")) {
				String message = credentials.replace("[CANCEL]", "");
				startSplash("loginenginestarter", true, message.length() > 0, message);
			} else {
				if (!mypd.isShowing()) {
					mypd = ProgressDialog.show(appContext, "", "", true, false);
					mypd.setContentView(com.quanolin.psoho.R.layout.my_progress);
				}
				new LoginThread(this, credentials).start();
			}
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.LoginEngineStarter: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Lists the studies the user may enter. Each STUDY_<id> folder with a siteinfo.xab counts when
	 * the user has a tbluseraccess row for at least one of its sites, labelled by studylabelmask
	 * or by the name when that is missing. One study is chosen automatically, none shows a toast
	 * and exits, and more open a chooser.
	 */
	public void startDialogSelectStudy() {
		try {
			LinkedHashMap map = new LinkedHashMap<>();
			String mainPath = AppUtils.getStoragePath(appContext) + "/main";
			AppUtils.createDirIfNotExists(appContext, mainPath);
			String studyInfoPath = mainPath + "/studyinfo.xab";
			studyInfo_keyvalue = AppUtils.loadStudyMap(appContext, studyInfoPath);
			File[] files = new File(mainPath).listFiles();
			int length = files.length;
			String addedStudies = "";
			int nextKey = 1;
			for (int index = 0; index < length; index++) {
				File file = files[index];
				if (file.isDirectory()) {
					String name = file.getName();
					if (name.toLowerCase().startsWith("study_")) {
						// The study id is the text after the last underscore of the folder name.
						String studyId = name.substring(name.lastIndexOf("_") + 1).trim();
						AppUtils.logMessage(3, "studyid: " + studyId, appContext);
						String siteInfoPath = mainPath + "/" + name + "/siteinfo.xab";
						if (new File(siteInfoPath).exists()) {
							for (Map.Entry entry : (Set<Map.Entry>) AppUtils.loadSitesForUser(appContext, siteInfoPath, appState, false).entrySet()) {
								String siteId = entry.getKey().toString();
								if (!AppUtils.queryFirstString("select count(1) from tbluseraccess where userid='" + appState.userId + "' and siteid='"
										+ siteId + "';", appContext).equals("0")) {
									ResultMapHolder study = (ResultMapHolder) studyInfo_keyvalue.get(Integer.parseInt(studyId));
									String studyName = (String) study.entries.get("name");
									String studyLabel = (String) study.entries.get("studylabelmask");
									if (studyName == null) {
										studyName = "null";
									}
									if (studyLabel == null) {
										studyLabel = studyName;
									}
									String choice = studyId + ". " + studyLabel;
									// Seen ids are kept as |id| pairs, so |1| does not match
									// inside |12| and each study is added once.
									if (!addedStudies.contains("|" + studyId + "|")) {
										map.put(nextKey, choice);
										addedStudies = addedStudies + "|" + studyId + "|";
										nextKey++;
									}
								}
							}
						}
					}
				}
			}
			AppUtils.logMessage(3, "hashchoices size: " + map.size(), appContext);
			if (map.size() == 1) {
				AppUtils.logMessage(3, "autoselecting: " + (String) map.get(Integer.valueOf(1)), appContext);
				studySelect((String) map.get(Integer.valueOf(1)));
				return;
			}
			if (map.size() == 0) {
				Toast.makeText(appContext, "Please contact Examplecorp for updating profile / expiration settings", Toast.LENGTH_LONG).show();
				properExit();
				return;
			}
			ChoiceDialog dialog = new ChoiceDialog(appContext, AppUtils.currentDateString(appState, 0, true, false), new StudyFormListener(this), map, false, mycolors);
			dialog.theme = appState;
			dialog.dialogWidth = screenWidth;
			dialog.dialogHeight = screenHeight;
			dialog.title = "Select Study";
			dialog.description = "<b></b>";
			dialog.setOnCancelListener(new BackCancelListener(this));
			dialog.show();
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION42: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Lists the current study's site names as numbered choices. A single site is selected
	 * automatically only in portrait or subject-device mode; otherwise the chooser opens even for
	 * one site. siteSelect maps the name back to an id, so two sites with the same name resolve to
	 * the first.
	 */
	public void startDialogSelectSite() {
		try {
			LinkedHashMap map = new LinkedHashMap<>();
			String mainPath = AppUtils.getStoragePath(appContext) + "/main";
			AppUtils.createDirIfNotExists(appContext, mainPath);
			String studyPath = mainPath + "/STUDY_" + appState.studyId;
			String siteInfoPath = studyPath + "/siteinfo.xab";
			LinkedHashMap sites = AppUtils.loadSitesForUser(appContext, siteInfoPath, appState, false);
			if (sites != null) {
				Iterator iterator = sites.entrySet().iterator();
				int nextKey = 1;
				while (iterator.hasNext()) {
					Map.Entry entry = (Map.Entry) iterator.next();
					entry.getKey().toString();
					String name = (String) ((ResultMapHolder) entry.getValue()).entries.get("name");
					String siteName = "null";
					if (name != null) {
						siteName = name;
					}
					map.put(nextKey, siteName);
					nextKey++;
				}
			}
			boolean autoSelect;
			if (map.size() == 1) {
				if (appState.portrait) {
					autoSelect = true;
				} else if (appState.loggedIn) {
					autoSelect = true;
				} else {
					autoSelect = false;
				}
			} else {
				autoSelect = false;
			}
			if (autoSelect) {
				AppUtils.logMessage(3, "autoselecting.site: " + (String) map.get(Integer.valueOf(1)), appContext);
				siteSelect((String) map.get(Integer.valueOf(1)));
			} else {
				ChoiceDialog dialog = new ChoiceDialog(appContext, AppUtils.currentDateString(appState, 0, true, false), new SiteFormListener(this), map, false, mycolors);
				dialog.theme = appState;
				dialog.dialogWidth = screenWidth;
				dialog.dialogHeight = screenHeight;
				dialog.title = "Select Site";
				dialog.description = "<b></b>";
				dialog.setOnCancelListener(new BackCancelListener(this));
				dialog.show();
			}
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION44: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Lists the forms of the current visit; FormNavigatorListener handles the pick.
	 */
	protected void startDialogFormNavigator() {
		try {
			SurveyNavDialog dialog = new SurveyNavDialog(appContext, AppUtils.currentDateString(appState, 0, true, false), new FormNavigatorListener(this), appState, mycolors);
			dialog.dialogWidth = screenWidth;
			dialog.dialogHeight = screenHeight;
			dialog.title = "Form Navigator";
			dialog.description = "<br>Here is the list of forms within this visit:<br>";
			dialog.setOnCancelListener(new DismissOnCancelListener(this));
			dialog.show();
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION48: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Test routine: reads main/test.json.txt with Gson into a StudyJson, logs it and each visit
	 * group, then ends the busy phase. A missing file is logged, and opening it then throws into
	 * the catch.
	 */
	public void runTest() {
		AppUtils.logMessage(3, "STARTING: TEST", appContext);
		try {
			Toast.makeText(appContext, "hi from test", Toast.LENGTH_LONG).show();
			String mainPath = AppUtils.getStoragePath(appContext) + "/main";
			String jsonPath = mainPath + "/test.json.txt";
			com.google.gson.Gson parser = new com.google.gson.Gson();
			AppUtils.logMessage(3, "read test start", appContext);
			if (!new File(jsonPath).exists()) {
				AppUtils.logMessage(3, "ERR EXCEPTION FILE NO EXIST", appContext);
			}
			BufferedReader reader = new BufferedReader(new FileReader(jsonPath));
			StudyJson study = (StudyJson) parser.fromJson(reader, new TestJsonTypeToken(this).getType());
			reader.close();
			AppUtils.logMessage(3, "read test done, dummy var: " + study.dummyValue, appContext);
			AppUtils.logMessage(3, "raw: " + AppUtils.describeStudyJson(study), appContext);
			int index = 0;
			Iterator iterator = study.visitGroups.entrySet().iterator();
			while (iterator.hasNext()) {
				AppUtils.logMessage(3, "j: " + index + ", " + AppUtils.describeVisitGroupJson((VisitGroupJson) ((Map.Entry) iterator.next()).getValue()), appContext);
				index++;
			}
			restoreRunId();
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION56: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Sets the header's audio icon with true.
	 */
	public void hideRecordingIndicator() {
		try {
			((HeaderFragment) getFragmentManager().findFragmentByTag("f2")).updateAudioIcon(true);
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION57: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds vwQueryList before returnFromRight runs and before the list fragment is added to
	 * container 4 as f4, so the view is current when the fragment arrives.
	 */
	public void loadQueryListFragment() {
		AppUtils.logMessage(3, "STARTING: LoadQueryListFragment", appContext);
		try {
			remakeQueryView();
			returnFromRight("default.loadquerylistfragment");
			QueryListFragment fragment = QueryListFragment.newInstance();
			getFragmentManager().beginTransaction().add(4, fragment, "f4").commit();
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION60: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Opens the app-clock shift dialog; MockTimeListener receives the chosen offset.
	 */
	public void startDialogMockTime() {
		AppUtils.logMessage(3, "STARTING: StartDialogMockTime", appContext);
		try {
			TimeShiftDialog dialog = new TimeShiftDialog(appContext, AppUtils.currentDateString(appState, 0, true, false), new MockTimeListener(this), appState);
			dialog.width = screenWidth;
			dialog.height = screenHeight;
			dialog.title = "Adjust the time the app thinks it is";
			dialog.description = "This setting will make the app think the time is different (but the system clock will not change). Restarting the app will reset adjustment to 0.";
			dialog.show();
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION68: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Shows progress with an audio processing message and starts AudioProcessingThread.
	 */
	public void formActionRedraw() {
		AppUtils.logMessage(3, "STARTING: Default_Form_Action_Basic_Navigation_Hook_Before_Screen_Redraw", appContext);
		try {
			showProgress("Processing audio recording");
			new AudioProcessingThread(this).start();
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION70: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}

	/**
	 * Waits 50 ms off the UI thread, then posts formRedrawRunnable.
	 */
	public void bgFormActionRedraw() {
		AppUtils.logMessage(3, "STARTING: bgDefault_Form_Action_Basic_Navigation_Hook_Before_Screen_Redraw", appContext);
		try {
			Thread.sleep(50L);
			runOnUiThread(formRedrawRunnable);
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION71: " + e.toString(), appContext);
			e.printStackTrace();
		}
	}
}
