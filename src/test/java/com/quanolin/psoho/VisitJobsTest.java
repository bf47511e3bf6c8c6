package com.quanolin.psoho;

import static com.quanolin.psoho.Screen.find;
import static com.quanolin.psoho.SyncJourneyTest.clickButton;
import static com.quanolin.psoho.SyncJourneyTest.idle;
import static com.quanolin.psoho.SyncJourneyTest.logIn;
import static com.quanolin.psoho.SyncJourneyTest.register;
import static com.quanolin.psoho.SyncJourneyTest.screen;
import static com.quanolin.psoho.SyncJourneyTest.texts;
import static com.quanolin.psoho.SyncJourneyTest.waitForNewDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.Cursor;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quanolin.psoho.stub.StartApp;
import com.quanolin.psoho.stub.StubServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The visit-schedule jobs, driven through the participant list, the schedule rows and the header. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class VisitJobsTest {

	private StubServer server;

	@Before
	public void startServer() throws Exception {
		server = StartApp.startServer(Files.createTempDirectory("psoho-visits"));
		// DEMO-001 with a password-protected visit in a group of its own, a visit past its window, and a
		// folder per visit with its form records
		Path study = server.stateDir().resolve("tree/STUDY_1/study1.xml");
		Files.writeString(study, Files.readString(study).replace("</studyvisits>", "<studyvisit id=\"13\" name=\"Closeout\" visitgroup=\"Closeout\" passwordprotected=\"1\" repeatcount=\"0\""
				+ " availableafterexit=\"1\" startpoint=\"0\" endpoint=\"14\" triggervisitid=\"\" synconcompletion=\"0\" formbuttonvisible=\"1\"><visitsurvey id=\"131\" surveyid=\"102\""
				+ " required=\"1\" recordaudio=\"0\" altsurveyname=\"\"/></studyvisit></studyvisits>"));
		Path subject = server.stateDir().resolve("tree/STUDY_1/SITE_1/SUBJECT_1001");
		Path visits = subject.resolve("subjectvisitinfo.xml");
		Files.writeString(visits, Files.readString(visits)
				.replace("</subjectvisitinfo>", visit("100103", "13", "Closeout", "002", "2099-12-31") + visit("100104", "12", "Week 2", "003", "2026-01-31") + "</subjectvisitinfo>"));
		svs(subject, "100101", "1001011", "111", "101", "001");
		svs(subject, "100102", "1001021", "121", "102", "001");
		svs(subject, "100102", "1001022", "122", "101", "002");
		svs(subject, "100103", "1001031", "131", "102", "001");
		svs(subject, "100104", "1001041", "121", "102", "001");
	}

	private static String visit(String id, String studyVisit, String name, String itr, String windowEnd) {
		return "<tblsubjectvisit subjectvisitid=\"" + id + "\" subjectid=\"1001\" studyvisitid=\"" + studyVisit + "\" aliasname=\"" + name + "\" itr=\"" + itr
				+ "\" scheduledstartdate=\"2026-01-05 00:00:00.000\" scheduledenddate=\"" + windowEnd + " 23:59:00.000\" userscheduledate=\"\" actualstartdate=\"\" actualenddate=\"\" status=\"2\" active=\"1\""
				+ " lastupdate=\"2026-01-05 09:00:00.000\"/>";
	}

	private static void svs(Path subject, String visit, String id, String visitSurvey, String survey, String itr) throws Exception {
		Path dir = Files.createDirectories(subject.resolve("SV_" + visit));
		Files.writeString(dir.resolve("SVS_" + id + ".xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><subjectvisitsurvey><tblsubjectvisitsurvey subjectvisitsurveyid=\"" + id
				+ "\" subjectvisitid=\"" + visit + "\" visitsurveyid=\"" + visitSurvey + "\" surveyid=\"" + survey + "\" aliasname=\"\" itr=\"" + itr
				+ "\" status=\"2\" startdate=\"\" enddate=\"\" required=\"1\" recordaudio=\"0\" altsurveyname=\"\" lastupdate=\"2026-01-05 09:00:00.000\"></tblsubjectvisitsurvey></subjectvisitsurvey>");
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
		FileUtils.deleteDirectory(server.stateDir().toFile());
	}

	/** A row of the participant list, confirmed, opens that participant's visit schedule (the anchor visit has no row). */
	@Test
	public void rowOpensVisitSchedule() throws Exception {
		Default app = scheduleOf("DEMO-001");
		assertEquals("1001", app.appState.subjectId);
		assertEquals(View.VISIBLE, row(app, "Follow-up").getVisibility());
		assertFalse(screen(app).contains("Screening"));
	}

	/** The quick search keeps the participants whose list values contain the text, and the count line says how many; Clear shows all again. */
	@Test
	public void quickSearchFiltersList() throws Exception {
		register();
		Default app = logIn("coordinator", "Demo2026a");
		((EditText) app.findViewById(8999)).setText("002");
		app.findViewById(9000).performClick();
		List<String> found = waitForList(app, false);
		assertTrue(found.toString(), found.contains("DEMO-002") && found.contains("There is 1 record(s) below"));
		app.findViewById(9001).performClick();
		assertTrue(waitForList(app, true).contains("There are 2 record(s) below"));
	}

	/** Filters & Sorting from the list header: a filter made and set there narrows the list and shows in the panel; the panel's Clear shows all again. */
	@Test
	public void filterFromHeaderNarrowsList() throws Exception {
		register();
		Default app = logIn("coordinator", "Demo2026a");
		clickStarting(app, "Filters & Sorting");
		Dialog settings = waitForNewDialog(10000);
		clickButton(settings, "Filters");
		Dialog filters = waitForNewDialog(10000);
		clickButton(filters, "Create/Edit Filters");
		Dialog picker = waitForNewDialog(10000);
		clickButton(picker, "Create New Filter");
		clickButton(waitForNewDialog(10000), "Initials");
		Dialog edit = waitForNewDialog(10000);
		((EditText) edit.findViewById(1000)).setText("XYZ");
		clickButton(edit, "OK");
		clickButton(picker, "OK");
		clickButton(filters, "Filter Slot 1");
		clickButton(waitForNewDialog(10000), "Initials is XYZ");
		clickButton(waitForNewDialog(10000), "OK");
		clickButton(settings, "OK");
		List<String> found = waitForList(app, false);
		assertTrue(found.toString(), found.contains("DEMO-002") && found.contains("1) Initials is XYZ") && found.contains("There is 1 record(s) below"));
		clickStarting(app, "Clear"); // the panel's Clear comes before the quick search's
		found = waitForList(app, true);
		assertTrue(found.toString(), found.contains("Show all records") && found.contains("There are 2 record(s) below"));
	}

	/** Reports, Calendar, Inventory and Recent visits open from the left menu with their header, and the screen is left usable. */
	@Test
	public void leftMenuOpensPages() throws Exception {
		register();
		Default app = logIn("coordinator", "Demo2026a");
		Object[][] pages = { { "Reports", ReportsFragment.class, "Report Site" }, { "Calendar", CalendarFragment.class, "Calendar" },
				{ "Inventory", InventoryFragment.class, "Inventory" }, { "Recent visits", RecentVisitFragment.class, "Recent Visits" } };
		for (Object[] page : pages) {
			clickStarting(app, (String) page[0]);
			for (int i = 0; i < 200 && !(((Class<?>) page[1]).isInstance(app.getFragmentManager().findFragmentByTag("f3")) && !app.screenDimmed); i++) {
				idle(50);
			}
			assertTrue(state(app), ((Class<?>) page[1]).isInstance(app.getFragmentManager().findFragmentByTag("f3")) && !app.screenDimmed);
			assertTrue(state(app), Screen.texts(app.getFragmentManager().findFragmentByTag("f2").getView()).contains(page[2]));
		}
	}

	/** The list once it shows DEMO-001 (all) or no longer does (narrowed). */
	private static List<String> waitForList(Default app, boolean all) throws Exception {
		for (int i = 0; i < 200 && screen(app).contains("DEMO-001") != all; i++) {
			idle(50);
		}
		idle(200);
		List<String> found = Screen.texts(app.getWindow().getDecorView());
		assertEquals(found.toString(), all, found.contains("DEMO-001"));
		return found;
	}

	/** Header "New" makes a subject and opens its add-new visit form; a Participant ID already taken is refused; ID and initials typed,
	 * Submit: the list shows the new participant and Upload stores it on the server. */
	@Test
	public void newParticipantOpensAddNewForm() throws Exception {
		register();
		Default app = logIn("coordinator", "Demo2026a");
		clickStarting(app, "New");
		waitForForm(app);
		assertEquals("3", AppUtils.queryFirstString("select count(1) from tblsubject", app));
		assertEquals("1", AppUtils.queryFirstString("select localnew from tblsubject where subjectid='" + app.appState.subjectId + "'", app));
		assertEquals(AppUtils.getAddNewVisitId(app, app.appState), app.appState.subjectVisitId);
		assertEquals("11", app.appState.studyVisitId);
		assertEquals(105, app.appState.scrollPosition);
		assertEquals("111", app.appState.visitSurveyId);
		Dialog taken = type(app, 790, "DEMO-002");
		assertTrue(taken.isShowing());
		assertEquals("Record with ID DEMO-002 already exists", ShadowToast.getTextOfLatestToast());
		taken.dismiss();
		type(app, 790, "NEW-0042");
		type(app, 870, "QZ");
		FormJobsTest.tapForm(app, 995, 1395); // the page's ">", then the last page's "Submit"
		FormJobsTest.tapForm(app, 995, 1395);
		Screen.clickButton(waitForNewDialog(10000), "OK");
		waitForSchedule(app);
		clickStarting(app, "Home");
		FormJobsTest.settle(app);
		assertTrue(state(app), screen(app).contains("NEW-0042") && screen(app).contains("QZ"));
		String subject = app.appState.subjectId;
		FormJobsTest.tap(app.getWindow().getDecorView(), "Upload");
		assertTrue(SyncJourneyTest.waitForResult(waitForNewDialog(20000)).contains("Success. Thank you."));
		Path site = server.stateDir().resolve("tree/STUDY_1/SITE_1");
		assertTrue(Files.readString(site.resolve("subjectinfo.xml")).contains("subjectid=\"" + subject + "\""));
		String details = Files.readString(site.resolve("SUBJECT_" + subject + "/subjectdetailinfo.xml"));
		assertTrue(details, details.contains("demovalue=\"NEW-0042\"") && details.contains("demovalue=\"QZ\""));
		String visits = Files.readString(site.resolve("SUBJECT_" + subject + "/subjectvisitinfo.xml"));
		assertTrue(visits, visits.contains("itr=\"000\"") && visits.contains("status=\"1\""));
	}

	/** The schedule starts on the first open visit's group; "Change group" shows another group, then the full schedule. */
	@Test
	public void visitGroupFiltersSchedule() throws Exception {
		Default app = scheduleOf("DEMO-001");
		assertEquals("Follow-up", app.appState.visitGroup);
		assertEquals(View.GONE, row(app, "Closeout").getVisibility());
		clickStarting(app, "Change group");
		Dialog groups = waitForNewDialog(10000);
		assertTrue(texts(groups).toString(), texts(groups).contains("Closeout") && texts(groups).contains("Follow-up"));
		clickButton(groups, "Closeout");
		waitForSchedule(app);
		assertEquals(View.GONE, row(app, "Follow-up").getVisibility());
		assertEquals(View.VISIBLE, row(app, "Closeout").getVisibility());
		clickStarting(app, "Change group");
		clickButton(waitForNewDialog(10000), "Show complete schedule");
		waitForSchedule(app);
		assertEquals(View.VISIBLE, row(app, "Follow-up").getVisibility());
		assertEquals(View.VISIBLE, row(app, "Closeout").getVisibility());
	}

	/** A visit past its window only shows its window; a tap on an open row loads the visit and opens its first form. */
	@Test
	public void scheduleRowOpensForm() throws Exception {
		Default app = scheduleOf("DEMO-001");
		row(app, "Week 2").performClick();
		Dialog alert = waitForNewDialog(10000);
		assertTrue(texts(alert).toString(), texts(alert).toString().contains("Window end: 31-Jan-26"));
		alert.dismiss();
		assertTrue(app.getFragmentManager().findFragmentByTag("f3") instanceof VisitScheduleFragment);
		row(app, "Follow-up").performClick();
		waitForForm(app);
		assertEquals("100102", app.appState.subjectVisitId);
		assertEquals("1001021", app.appState.subjectVisitSurveyId);
		assertEquals("121", app.appState.visitSurveyId);
	}

	/** An answer given on the form, then header Close: the visit is saved and the schedule comes back. */
	@Test
	public void closeSavesForm() throws Exception {
		Default app = scheduleOf("DEMO-001");
		row(app, "Follow-up").performClick();
		waitForForm(app);
		// a tap on the radio "Good" of the 1000-wide page
		FormView form = find(app.getWindow().getDecorView(), FormView.class);
		float scale = form.getWidth() / 1000f;
		form.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 160 * scale, 200 * scale, 0));
		form.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 160 * scale, 200 * scale, 0));
		for (int i = 0; i < 100 && (form.touchProcessMode != 0 || form.busyFlag != 0); i++) {
			idle(20);
		}
		assertEquals(105, app.appState.scrollPosition);
		clickStarting(app, "Close");
		waitForSchedule(app);
		String svs = XabHelper.xabToXmlString(app, AppUtils.getStoragePath(app) + "/main/STUDY_1/SITE_1/SUBJECT_1001/SV_100102/SVS_1001021.xab");
		assertTrue(svs, svs.contains("wellbeing"));
		assertEquals("1", AppUtils.queryFirstString("select localnew from tblsubjectvisit where subjectvisitid='100102'", app));
		assertEquals("1", AppUtils.queryFirstString("select localnew from tblsubject where subjectid='1001'", app));
	}

	/** A password-protected visit asks for the user's password (a wrong one asks again) and opens in kiosk mode; leaving it saves and asks for the password again. */
	@Test
	public void protectedVisitOpensInKioskMode() throws Exception {
		Default app = scheduleOf("DEMO-001");
		clickStarting(app, "Change group");
		clickButton(waitForNewDialog(10000), "Closeout");
		waitForSchedule(app);
		row(app, "Closeout").performClick();
		Dialog pin = waitForNewDialog(10000);
		assertTrue(texts(pin).toString(), texts(pin).contains("Enter Kiosk Mode"));
		((EditText) pin.findViewById(1000)).setText("wrong");
		Screen.clickButton(pin, "OK");
		assertEquals("Password not correct", ShadowToast.getTextOfLatestToast());
		pin = waitForNewDialog(10000);
		((EditText) pin.findViewById(1000)).setText("Demo2026a");
		Screen.clickButton(pin, "OK");
		waitForForm(app);
		assertEquals("100103", app.appState.subjectVisitId);
		clickStarting(app, "Leave Kiosk Mode");
		Dialog leave = waitForNewDialog(20000);
		assertTrue(texts(leave).toString(), texts(leave).contains("Leave Kiosk Mode"));
		((EditText) leave.findViewById(1000)).setText("Demo2026a");
		Screen.clickButton(leave, "OK");
		waitForSchedule(app);
		assertEquals("1", AppUtils.queryFirstString("select localnew from tblsubjectvisit where subjectvisitid='100103'", app));
	}

	/** A visit answered and closed twice keeps Menu on its form and its participant; then its form submitted, the participant is still listed with the answer. */
	@Test
	public void savedVisitKeepsParticipant() throws Exception {
		Default app = scheduleOf("DEMO-001");
		for (String answer : new String[] { "Headache", "Headache on 3 Feb" }) {
			row(app, "Follow-up").performClick();
			waitForForm(app);
			assertTrue(state(app), Screen.findButton(app.getWindow().getDecorView(), "Menu") != null);
			type(app, 430, answer);
			clickStarting(app, "Close");
			waitForSchedule(app);
		}
		row(app, "Follow-up").performClick();
		waitForForm(app);
		FormJobsTest.tapForm(app, 995, 1395); // the page's "Submit"
		Screen.clickButton(waitForNewDialog(10000), "OK");
		waitForSchedule(app);
		clickStarting(app, "Home");
		FormJobsTest.settle(app);
		assertTrue(state(app), screen(app).contains("DEMO-001"));
		String svs = XabHelper.xabToXmlString(app, AppUtils.getStoragePath(app) + "/main/STUDY_1/SITE_1/SUBJECT_1001/SV_100102/SVS_1001021.xab");
		assertTrue(svs, svs.contains("Headache on 3 Feb") && svs.contains("status=\"1\""));
	}

	/** Log in, tap the participant's row of the list, confirm, and wait for the schedule. */
	private Default scheduleOf(String participant) throws Exception {
		register();
		Default app = logIn("coordinator", "Demo2026a");
		ListView list = find(app.getWindow().getDecorView(), ListView.class);
		int position = -1;
		for (int i = 0; i < list.getCount() && position < 0; i++) {
			Cursor cursor = (Cursor) list.getItemAtPosition(i);
			for (int c = 0; c < cursor.getColumnCount(); c++) {
				if (participant.equals(cursor.getString(c))) {
					position = i;
				}
			}
		}
		assertTrue(participant, position >= 0);
		idle(400); // the list ignores a touch within 300 ms of the previous one
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		Dialog confirm = waitForNewDialog(10000);
		assertTrue(texts(confirm).toString(), texts(confirm).toString().contains("Open record " + participant));
		clickButton(confirm, "Confirm");
		waitForSchedule(app);
		return app;
	}

	static void waitForForm(Default app) throws Exception {
		for (int i = 0; i < 200 && !(app.getFragmentManager().findFragmentByTag("f3") instanceof SvsFormFragment && !app.mypd.isShowing() && !app.screenDimmed); i++) {
			idle(50);
		}
		idle(200);
		assertTrue(state(app), app.getFragmentManager().findFragmentByTag("f3") instanceof SvsFormFragment);
	}

	static void waitForSchedule(Default app) throws Exception {
		for (int i = 0; i < 200; i++) {
			idle(50);
			if (app.getFragmentManager().findFragmentByTag("f3") instanceof VisitScheduleFragment && !app.mypd.isShowing() && !app.screenDimmed) {
				break;
			}
		}
		idle(200);
		assertTrue(state(app), app.getFragmentManager().findFragmentByTag("f3") instanceof VisitScheduleFragment);
	}

	/** What the screen shows, for failure messages. */
	private static String state(Default app) {
		return app.getFragmentManager().findFragmentByTag("f3") + " " + app.appState.modeRight + " " + ShadowToast.getTextOfLatestToast() + " " + screen(app);
	}

	/** A tap on the form's text field at y of its 1000-wide page, the text typed in the field's dialog, OK; that dialog. */
	private static Dialog type(Default app, float y, String text) throws Exception {
		FormJobsTest.tapForm(app, 500, y);
		Dialog entry = waitForNewDialog(10000);
		find(entry.getWindow().getDecorView(), EditText.class).setText(text);
		Screen.clickButton(entry, "OK");
		FormJobsTest.settle(app);
		return entry;
	}

	/** The schedule row (id 1000 + n) whose first cell shows the visit name. */
	private static View row(Default app, String visit) {
		for (int id = VisitScheduleFragment.BUTTON_GRIDSTYLE1; id < VisitScheduleFragment.BUTTON_GRIDSTYLE1 + 250; id++) {
			View row = app.findViewById(id);
			if (row instanceof ViewGroup && visit.equals(Html.fromHtml(((TextView) app.findViewById((id + 2000) * 10)).getText().toString()).toString().trim())) {
				return row;
			}
		}
		throw new AssertionError("no row " + visit + " " + state(app));
	}

	private static void clickStarting(Default app, String label) throws Exception {
		android.widget.Button button = Screen.findButton(app.getWindow().getDecorView(), label);
		assertTrue(label + " " + state(app), button != null && button.performClick());
		idle(0);
	}
}
