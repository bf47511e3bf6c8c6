package com.quanolin.psoho;

import static com.quanolin.psoho.Screen.find;
import static com.quanolin.psoho.SyncJourneyTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.quanolin.psoho.stub.StartApp;
import com.quanolin.psoho.stub.StubServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class FormJobsTest {

	@Rule
	public TemporaryFolder stubState = new TemporaryFolder();

	private StubServer server;

	@Before
	public void startServer() throws Exception {
		server = StartApp.startServer(stubState.getRoot().toPath());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** A radio picked and the form submitted; the visit opened again shows its next form; Menu opens the navigator, each row with its own Required flag; Open switches to the submitted form, which kept the radio's answer. */
	@Test
	public void formNavigatorSwitchesForm() throws Exception {
		Default app = followUpDone();
		assertEquals("1001022", app.appState.subjectVisitSurveyId);
		Dialog nav = navigator(app);
		String rows = texts(nav).toString();
		assertTrue(rows, rows.contains("Follow-up Questionnaire, Status:\nComplete\nRequired,") && rows.contains("Visit Form (repeat), Status:\nNew, Currently Open"));
		tap(nav.getWindow().getDecorView(), "Open");
		settle(app);
		assertEquals("1001021", app.appState.subjectVisitSurveyId);
		assertTrue(app.getFragmentManager().findFragmentByTag("f3") instanceof SvsFormFragment);
		assertEquals("Good", AppUtils.getSubjectAnswer(app, app.appState, "wellbeing", true));
	}

	/** The navigator's Mark N/A, signed in the reason dialog, sets the open form to status 3; opened again, it asks to change it, and Yes makes it New. */
	@Test
	public void markFormNaThenNew() throws Exception {
		Default app = followUpDone();
		tap(navigator(app).getWindow().getDecorView(), "Mark N/A");
		sign(waitForNewDialog(10000));
		settle(app);
		assertEquals("3", AppUtils.getCurrentSurveyStatus(app, app.appState, ""));
		Dialog prompt = waitForNewDialog(10000);
		assertTrue(texts(prompt).toString(), texts(prompt).contains("This form has been marked 'NOT APPLICABLE'"));
		tap(prompt.getWindow().getDecorView(), "Yes, change form status");
		settle(app);
		assertEquals("2", AppUtils.getCurrentSurveyStatus(app, app.appState, ""));
	}

	/** Form Options on a complete form: create a query, tap a field, submit it with a title, text and recipient. */
	@Test
	public void createQuery() throws Exception {
		Default app = submitQuery("Adverse events", "Please give the dates");
		assertEquals("Adverse events|Please give the dates|1|2|1001021|1", AppUtils.queryFirstString(
				"select querytitle||'|'||querydesc||'|'||touserid||'|'||resolvestatus||'|'||subjectvisitsurveyid||'|'||localnew from tblquery", app));
		assertEquals("adverseevents", AppUtils.queryFirstString("select fieldname from tblqueryfield", app));
		assertEquals(100, app.appState.progressPercent);
	}

	/** A query whose title holds quotes and an ampersand goes up with the next Upload. */
	@Test
	public void queryWithQuotesUploads() throws Exception {
		Default app = submitQuery("Dates & \"start\" times", "Please give the dates");
		tap(app.getWindow().getDecorView(), "Close");
		VisitJobsTest.waitForSchedule(app);
		tap(app.getWindow().getDecorView(), "Home");
		waitFor(app, "DEMO-001");
		tap(app.getWindow().getDecorView(), "Upload");
		assertTrue(waitForResult(waitForNewDialog(20000)).contains("Success. Thank you."));
		String queries = Files.readString(server.stateDir().resolve("tree/STUDY_1/SITE_1/SUBJECT_1001/subjectqueryinfo.xml"));
		assertTrue(queries, queries.contains("querytitle=\"Dates &amp; &amp;#34;start&amp;#34; times\""));
	}

	/** On the completed follow-up, Form Options' "Create query for this form", a field tapped and "Submit query" with this title and text, sent to coordinator. */
	private Default submitQuery(String title, String text) throws Exception {
		Default app = followUpDone();
		tap(navigator(app).getWindow().getDecorView(), "Open");
		settle(app);
		tap(app.getWindow().getDecorView(), "Menu");
		tap(waitForNewDialog(10000).getWindow().getDecorView(), "Create query for this form");
		settle(app);
		tapForm(app, 500, 430);
		assertEquals("[adverseevents]", app.appState.queryFieldNames.toString());
		tap(app.getWindow().getDecorView(), "Menu");
		tap(waitForNewDialog(10000).getWindow().getDecorView(), "Submit query");
		Dialog query = waitForNewDialog(10000);
		assertTrue(query instanceof QueryDialog);
		((EditText) query.findViewById(1000)).setText(title);
		((EditText) query.findViewById(2000)).setText(text);
		tap(query.getWindow().getDecorView(), "List");
		tap(waitForNewDialog(10000).getWindow().getDecorView(), "coordinator");
		tap(query.getWindow().getDecorView(), "OK");
		settle(app);
		return app;
	}

	/** The left menu's Queries lists the site's queries; the status filter keeps the matching ones. */
	@Test
	public void listAndFilterQueries() throws Exception {
		Default app = queryList();
		List<String> all = screen(app);
		assertTrue(all.toString(), all.contains("Weight check") && all.contains("Date check") && all.contains("Not started") && all.contains("Complete"));
		tap(app.getWindow().getDecorView(), "Filter by Status");
		tap(waitForNewDialog(10000).getWindow().getDecorView(), "Not started");
		waitFor(app, "Status = Not started");
		List<String> filtered = screen(app);
		assertTrue(filtered.toString(), filtered.contains("Weight check") && !filtered.contains("Date check"));
	}

	/** A query tapped in the list opens its preview, then the form in query mode; the answer changed and Complete query, each signed, resolve it and save the form; a form opened next from the schedule is out of query mode. */
	@Test
	public void answerAndCompleteQuery() throws Exception {
		Default app = queryList();
		pickRow(app, "Weight check");
		Dialog preview = waitForNewDialog(10000);
		assertTrue(texts(preview).toString(), preview instanceof QueryPreviewDialog);
		tap(preview.getWindow().getDecorView(), "Open form");
		for (int i = 0; i < 300 && !(app.getFragmentManager().findFragmentByTag("f3") instanceof SvsFormFragment); i++) {
			idle(50);
		}
		settle(app);
		assertEquals(103, app.appState.progressPercent);
		assertEquals("1001021", app.appState.subjectVisitSurveyId);
		tapForm(app, 500, 430);
		Dialog entry = waitForNewDialog(10000);
		find(entry.getWindow().getDecorView(), EditText.class).setText("Headache on 3 Feb");
		tap(entry.getWindow().getDecorView(), "OK");
		sign(waitForNewDialog(10000));
		settle(app);
		tap(app.getWindow().getDecorView(), "Menu");
		tap(waitForNewDialog(10000).getWindow().getDecorView(), "Complete query");
		sign(waitForNewDialog(10000));
		waitFor(app, "Filter by Status");
		assertEquals("1", AppUtils.queryFirstString("select resolvestatus from tblquery where queryid='Q1'", app));
		assertEquals("Not done at this visit", AppUtils.queryFirstString("select comment from tblquery where queryid='Q1'", app));
		assertEquals("Headache on 3 Feb|Not done at this visit [username: coordinator]", AppUtils.queryFirstString("select newanswer||'|'||comment from tblqueryfield where queryfieldid='Q1_1'", app));
		assertTrue(AppUtils.readTextFile(app, AppUtils.getStoragePath(app) + "/main/STUDY_1/SITE_1/SUBJECT_1001/SV_100102/SVS_1001021.xab", true).contains("Headache on 3 Feb"));

		tap(app.getWindow().getDecorView(), "Participants");
		waitFor(app, "DEMO-001");
		schedule(app);
		assertTrue(screen(app).toString(), clickable(app.getWindow().getDecorView(), "Close") != null);
		navigator(app);
	}

	/** On a form that records audio, the header's record button records and stops; play lists the page's recordings and hands the file to the header's player; delete is refused. */
	@Test
	public void audioRecordPlayAndDelete() throws Exception {
		Path svs = server.stateDir().resolve("tree/STUDY_1/SITE_1/SUBJECT_1001/SV_100102/SVS_1001021.xml");
		Files.writeString(svs, Files.readString(svs).replace("recordaudio=\"0\"", "recordaudio=\"1\""));
		Default app = openFollowUp();
		// the record button acts a moment after the tap; the recording lasts five seconds, into the file the app gave the
		// recorder (which writes nothing under Robolectric: a few bytes stand in for its sound)
		settle(app);
		app.findViewById(300010).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		for (int i = 0; i < 200 && AppUtils.queryFirstString("select count(1) from tblsurveymedia", app).equals("0"); i++) {
			idle(50);
		}
		String audio = AppUtils.getStoragePath(app) + "/main/STUDY_1/SITE_1/SUBJECT_1001/SV_100102/audio/" + AppUtils.queryFirstString("select filename from tblsurveymedia", app);
		Files.write(Path.of(audio), new byte[] { 1, 2, 3 });
		idle(5000);
		app.findViewById(300010).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(5000, 0));
		app.findViewById(300011).performClick();
		Dialog list = waitForNewDialog(10000);
		assertTrue(texts(list).toString(), list instanceof AudioRecordsDialog && texts(list).toString().contains("Length: "));
		list.findViewById(1000).performClick();
		settle(app);
		assertEquals(audio, app.appState.serverName);
		assertEquals(5000, ((SeekBar) app.findViewById(300015)).getMax());

		app.findViewById(300011).performClick();
		waitForNewDialog(10000).findViewById(2000).performClick();
		assertEquals("Protocol does not allow deleting audio", ShadowToast.getTextOfLatestToast());
	}

	/** A scan from Form Options lands in the form's barcode field, a cancelled one changes nothing; a radio whose trigger makes a web call gets the server's answer into its field; each leaves the form usable, and Close saves it. */
	@Test
	public void scanAndWebCallLeaveFormUsable() throws Exception {
		Path survey = server.stateDir().resolve("tree/STUDY_1/102.xml");
		Files.writeString(survey, Files.readString(survey).replace("fieldname=\"adverseevents\"", "fieldname=\"adverseevents\" barcode=\"1\"").replace("<fieldtriggers/>",
				"<fieldtriggers><trigger triggerid=\"1\" triggername=\"lookup\"><prereqs><triggercondition objecttype=\"4\" objectname=\"wellbeing\" value=\"Poor\"/></prereqs>"
				+ "<results><triggercondition objecttype=\"710\" objectname=\"adverseevents\" value=\"lookup\"/></results></trigger></fieldtriggers>"));
		Files.createDirectories(server.stateDir().resolve("webcall"));
		Files.writeString(server.stateDir().resolve("webcall/1001021.txt"), "Reported by phone");
		Default app = openFollowUp();
		scan(app, "Headache");
		scan(app, null);
		assertEquals("Headache", AppUtils.getSubjectAnswer(app, app.appState, "adverseevents", true));
		tapForm(app, 760, 200);
		for (int i = 0; i < 100 && !AppUtils.getSubjectAnswer(app, app.appState, "adverseevents", true).startsWith("Reported"); i++) {
			idle(50);
		}
		settle(app);
		assertFalse(app.screenDimmed || app.mypd.isShowing());
		tap(app.getWindow().getDecorView(), "Close");
		VisitJobsTest.waitForSchedule(app);
		assertTrue(AppUtils.readTextFile(app, AppUtils.getStoragePath(app) + "/main/STUDY_1/SITE_1/SUBJECT_1001/SV_100102/SVS_1001021.xab", true).contains("Reported by phone"));
	}

	/** Form Options, Scan with Camera, and the scanner's answer: its code, or a cancel for null. */
	private static void scan(Default app, String code) throws Exception {
		tap(app.getWindow().getDecorView(), "Menu");
		tap(waitForNewDialog(10000).getWindow().getDecorView(), "Scan with Camera");
		Intent scanner = Shadows.shadowOf(app).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", scanner.getAction());
		Shadows.shadowOf(app).receiveResult(scanner, code == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, code == null ? null : new Intent().putExtra("SCAN_RESULT", code));
		settle(app);
		assertFalse(app.screenDimmed || app.mypd.isShowing());
	}

	/** The server has two queries on DEMO-001's Follow-up Questionnaire; logged in, the left menu's Queries is tapped. */
	private Default queryList() throws Exception {
		Path subject = server.stateDir().resolve("tree/STUDY_1/SITE_1/SUBJECT_1001");
		Files.writeString(subject.resolve("subjectqueryinfo.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><subjectqueryinfo>"
				+ query("Q1", "Weight check", "2") + query("Q2", "Date check", "1") + "</subjectqueryinfo>");
		Default app = openFollowUp();
		tap(app.getWindow().getDecorView(), "Close");
		settle(app);
		tap(app.getWindow().getDecorView(), "Home");
		waitFor(app, "Queries");
		tap(app.getWindow().getDecorView(), "Queries");
		waitFor(app, "Date check");
		return app;
	}

	private static String query(String id, String title, String status) {
		return "<tblquery queryid=\"" + id + "\" querytitle=\"" + title + "\" querydesc=\"Please check\" fromuserid=\"1\" touserid=\"1\" siteid=\"1\" subjectid=\"1001\""
				+ " studyvisitid=\"12\" surveyid=\"102\" subjectvisitsurveyid=\"1001021\" comment=\"\" signature=\"\" resolvestatus=\"" + status + "\" querycreatedate=\"2026-02-01 10:00:00.000\""
				+ " queryresolvedate=\"\" lastdevice=\"x\" active=\"1\" lastupdate=\"2026-02-01 10:00:00.000\"><tblqueryfield queryfieldid=\"" + id + "_1\" queryid=\"" + id
				+ "\" fieldname=\"adverseevents\" oldanswer=\"\" newanswer=\"\" comment=\"\" signature=\"\" lastdevice=\"x\" active=\"1\" lastupdate=\"2026-02-01 10:00:00.000\"/></tblquery>";
	}

	/** Runs the looper until a text on screen starts with text. */
	private static void waitFor(Default app, String text) throws Exception {
		for (int i = 0; i < 300 && !shows(app, text); i++) {
			idle(50);
		}
		settle(app);
		assertTrue(screen(app).toString(), shows(app, text));
	}

	private static boolean shows(Default app, String text) {
		for (String s : screen(app)) {
			if (s.replace('\u00a0', ' ').trim().startsWith(text)) {
				return true;
			}
		}
		return false;
	}

	/** A tap on the open form at a point of its 1000-wide survey page; waits for the form's touch process. */
	static void tapForm(Default app, float x, float y) throws Exception {
		FormView form = ((SvsFormFragment) app.getFragmentManager().findFragmentByTag("f3")).formView;
		float scale = form.getWidth() / 1000f;
		form.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x * scale, y * scale, 0));
		form.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x * scale, y * scale, 0));
		for (int i = 0; i < 100 && (form.touchProcessMode != 0 || form.busyFlag != 0); i++) {
			idle(20);
		}
	}

	private static Dialog navigator(Default app) throws Exception {
		tap(app.getWindow().getDecorView(), "Menu");
		Dialog nav = waitForNewDialog(10000);
		assertTrue(nav instanceof SurveyNavDialog);
		return nav;
	}

	/** Fills the reason dialog: a reason typed, a stroke in the signature box, OK. */
	private static void sign(Dialog reason) throws Exception {
		assertTrue(reason instanceof ReasonDialog);
		((EditText) reason.findViewById(1000)).setText("Not done at this visit");
		View box = reason.findViewById(3000);
		box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		box.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 40, 20, 0));
		box.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 60, 10, 0));
		tap(reason.getWindow().getDecorView(), "OK");
	}

	/** Registered, logged in as the coordinator, DEMO-001's schedule open, the Follow-up visit tapped: its open form shows. */
	private Default openFollowUp() throws Exception {
		register();
		return schedule(logIn("coordinator", "Demo2026a"));
	}

	/** DEMO-001's row of the participant list confirmed, the Follow-up visit tapped: its first open form shows. */
	private static Default schedule(Default app) throws Exception {
		pickRow(app, "DEMO-001");
		tap(waitForNewDialog(10000).getWindow().getDecorView(), "Confirm");
		View root = app.getWindow().getDecorView();
		for (int i = 0; i < 200 && clickable(root, "Follow-up") == null; i++) {
			idle(50);
		}
		tap(root, "Follow-up");
		VisitJobsTest.waitForForm(app);
		return app;
	}

	/** The Follow-up Questionnaire answered "Good" and submitted (back to the schedule), and the Follow-up visit opened again: its next form shows. */
	private Default followUpDone() throws Exception {
		Default app = openFollowUp();
		tapForm(app, 160, 200);
		tapForm(app, 990, 1395);
		tap(waitForNewDialog(10000).getWindow().getDecorView(), "OK");
		VisitJobsTest.waitForSchedule(app);
		tap(app.getWindow().getDecorView(), "Follow-up");
		VisitJobsTest.waitForForm(app);
		return app;
	}

	/** Runs the looper until the app's screen is no longer dimmed (its work for the last tap is done). */
	static void settle(Default app) throws Exception {
		idle(100);
		for (int i = 0; i < 200 && app.screenDimmed; i++) {
			idle(50);
		}
	}

	static void pickRow(Default app, String label) throws Exception {
		ListView list = find(app.getWindow().getDecorView(), ListView.class);
		for (int i = 0; i < list.getChildCount(); i++) {
			List<String> row = new java.util.ArrayList<>();
			StartApp.collectTexts(list.getChildAt(i), row);
			if (row.contains(label)) {
				list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
				idle(0);
				return;
			}
		}
		throw new AssertionError("no row " + label);
	}

	/** Clicks the first clickable view (with a listener) whose text starts with label. */
	static void tap(View root, String label) throws Exception {
		View view = clickable(root, label);
		assertTrue("nothing to tap: " + label, view != null);
		view.performClick();
		idle(0);
	}

	static View clickable(View view, String label) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view.hasOnClickListeners()) {
			List<String> texts = new java.util.ArrayList<>();
			StartApp.collectTexts(view, texts);
			if (texts.size() > 0 && texts.get(0).replace('\u00a0', ' ').trim().startsWith(label)) {
				return view;
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = clickable(((ViewGroup) view).getChildAt(i), label);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
