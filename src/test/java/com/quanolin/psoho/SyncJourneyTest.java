/*
 * Runs whole user journeys against the stub server on a landscape 1280x800 screen: register a
 * fresh device through the sync dialog, start the app again, log in, edit a form and upload. Each
 * test gets a new stub server in its own temporary directory, which is deleted afterwards. Every
 * wait polls by draining the main looper and then sleeping, so background work can post back to
 * the UI. The static last holds the dialog already handed out, so waitForNewDialog returns only
 * one not seen before. The helpers are static so Screen and other tests can reuse them.
 */
package com.quanolin.psoho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quanolin.psoho.stub.StartApp;
import com.quanolin.psoho.stub.StubServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Register, log in, list and sync against the server stand-in, driven through the app's dialogs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class SyncJourneyTest {

	private StubServer server;
	/**
	 * This is set by waitForNewDialog each time it returns a dialog, and the tests also use it to
	 * press buttons on the dialog currently open.
	 */
	static Dialog last;

	@Before
	public void startServer() throws Exception {
		// A fresh state directory per test keeps registered devices and uploads from one test out
		// of the next.
		server = StartApp.startServer(Files.createTempDirectory("psoho-journey"));
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
		// The server is stopped before its state directory is deleted.
		deleteTree(server.stateDir());
	}

	@Test
	public void registerLogInListSync() throws Exception {
		// After registering, the first activity finishes, and the row counts below match the
		// stub's data set: two users, two participants, eight detail rows and four visits.
		Activity first = register();
		assertTrue(first.isFinishing());
		assertEquals("2", AppUtils.queryFirstString("select count(1) from tbluser", first));
		assertEquals("2", AppUtils.queryFirstString("select count(1) from tbluseraccess", first));
		assertEquals("2", AppUtils.queryFirstString("select count(1) from tblsubject", first));
		assertEquals("8", AppUtils.queryFirstString("select count(1) from tblsubjectdetail", first));
		assertEquals("4", AppUtils.queryFirstString("select count(1) from tblsubjectvisit", first));
		String main = AppUtils.getStoragePath(first) + "/main";
		// Each study file arrives as an encrypted .xab under main.
		for (String f : new String[] { "studyinfo.xab", "STUDY_1/study1.xab", "STUDY_1/siteinfo.xab", "STUDY_1/101.xab", "STUDY_1/102.xab" }) {
			assertTrue(f, new File(main, f).exists());
		}

		// the first start after registration: the colours fetched at its start, the study and participant labels of the study
		Default app = logIn("coordinator", "Demo2026a");
		List<String> list = screen(app);
		assertTrue(list.toString(), list.contains("There are 2 record(s) below") && list.contains("DEMO-001") && list.contains("DEMO-002"));
		assertTrue(list.toString(), list.contains("Participant List"));
		assertEquals(Color.parseColor("#0B3C5D"), ((ColorDrawable) app.findViewById(300004).getBackground()).getColor());
		assertEquals("Demo Study", app.appState.studyName);

		// DEMO-001's schedule, its Follow-up form, an answer typed in the field's dialog, header Close saves
		FormJobsTest.pickRow(app, "DEMO-001");
		// Picking a participant row first opens a confirmation dialog, and the schedule loads only
		// after Confirm.
		clickButton(waitForNewDialog(10000), "Confirm");
		VisitJobsTest.waitForSchedule(app);
		FormJobsTest.tap(app.getWindow().getDecorView(), "Follow-up");
		VisitJobsTest.waitForForm(app);
		// The tap at form coordinates 500,430 has to open an entry dialog holding an EditText,
		// which the next lines wait for and fill.
		FormJobsTest.tapForm(app, 500, 430);
		Dialog entry = waitForNewDialog(10000);
		Screen.find(entry.getWindow().getDecorView(), EditText.class).setText("Headache on 3 Feb");
		FormJobsTest.tap(entry.getWindow().getDecorView(), "OK");
		FormJobsTest.settle(app);
		FormJobsTest.tap(app.getWindow().getDecorView(), "Close");
		VisitJobsTest.waitForSchedule(app);
		// localnew of 1 marks the visit as changed on the device once header Close has saved the
		// form.
		assertEquals("1", AppUtils.queryFirstString("select localnew from tblsubjectvisit where subjectvisitid='100102'", app));
		FormJobsTest.tap(app.getWindow().getDecorView(), "Home");
		FormJobsTest.settle(app);

		assertTrue(sync(app).contains("Success. Thank you."));
		// The stub stores the uploaded form as XML under tree folders named by study, site,
		// subject, visit and form.
		assertTrue(Files.readString(server.stateDir().resolve("tree/STUDY_1/SITE_1/SUBJECT_1001/SV_100102/SVS_1001021.xml")).contains("Headache on 3 Feb"));
		// last is the sync dialog returned within sync, and closing it finishes the activity.
		clickButton(last, "Close");
		assertTrue(app.isFinishing());
		Default next = logIn("coordinator", "Demo2026a");
		// After the upload and a new login, the visit is no longer marked local, and the device
		// keeps the answer in its own .xab copy.
		assertEquals("0", AppUtils.queryFirstString("select localnew from tblsubjectvisit where subjectvisitid='100102'", next));
		assertTrue(AppUtils.readTextFile(next, AppUtils.getStoragePath(next) + "/main/STUDY_1/SITE_1/SUBJECT_1001/SV_100102/SVS_1001021.xab", true).contains("Headache on 3 Feb"));
	}

	/** Right after registration, before anyone logged in: the login dialog's Options, Sync syncs instead of asking to register again. */
	@Test
	public void syncFromLoginOptionsAfterRegistration() throws Exception {
		Screen.startRegistered();
		clickButton(last, "Options");
		clickButton(waitForNewDialog(10000), "Sync");
		Dialog sync = waitForNewDialog(10000);
		// No view with id 100, the registration-code field, means the dialog opened in sync mode
		// rather than registration.
		assertEquals(null, sync.findViewById(100));
		Screen.clickButton(sync, "Sync");
		List<String> done = waitForResult(sync);
		assertTrue(done.toString(), done.contains("Success. Thank you."));
	}

	/** A part the server does not take stops the sync with Retry; the retried upload gets the server's error.ini. */
	@Test
	public void failedPartThenErrorIniKeepLocalData() throws Exception {
		register();
		Default app = logIn("dataentry", "Demo2026b");
		changeInitials(app, "QRS");
		// Replacing the uploads folder with a plain file leaves the stub unable to store parts, so
		// the first part is refused.
		Path uploads = server.stateDir().resolve("uploads");
		deleteTree(uploads);
		Files.writeString(uploads, "the server cannot store uploads");
		List<String> failed = sync(app);
		assertTrue(failed.toString(), failed.toString().contains("error sending part 1") && failed.contains("Retry"));

		// Restoring the folder and deleting devices makes the stub forget this device, so the
		// retried upload is refused as unregistered.
		Files.delete(uploads);
		deleteTree(server.stateDir().resolve("devices"));
		clickButton(last, "Retry");
		String refused = waitForResult(last).toString();
		assertTrue(refused, refused.contains("is not registered with the server"));
		// Neither failure drops local changes: the edited initials stay marked localnew and both
		// participants remain.
		assertEquals("QRS|1", AppUtils.queryFirstString("select demovalue||'|'||localnew from tblsubjectdetail where subjectdetailid='1001_initials'", app));
		assertEquals("2", AppUtils.queryFirstString("select count(1) from tblsubject", app));
	}

	/** OKSD: the upload goes up, then the device is wiped. */
	@Test
	public void oksdWipesTheDeviceAfterUpload() throws Exception {
		register();
		Default app = logIn("coordinator", "Demo2026a");
		changeInitials(app, "QRS");
		// Each device record the stub keeps is switched from wipe=0 to wipe=1, so the next sync
		// answers with the wipe instruction.
		try (Stream<Path> devices = Files.list(server.stateDir().resolve("devices"))) {
			for (Path device : (Iterable<Path>) devices::iterator) {
				Files.writeString(device, Files.readString(device).replace("wipe=0", "wipe=1"));
			}
		}
		clickStarting(app.getWindow().getDecorView(), "Upload");
		Dialog sync = waitForNewDialog(20000);
		// This polls up to 600 rounds of 100 ms, about a minute, until the sync dialog closes by
		// itself.
		for (int i = 0; i < 600 && sync.isShowing(); i++) {
			idle(100);
		}
		assertFalse(sync.isShowing());
		assertTrue(Files.readString(server.stateDir().resolve("tree/STUDY_1/SITE_1/SUBJECT_1001/subjectdetailinfo.xml")).contains("demovalue=\"QRS\""));
		// After the wipe, the main folder is gone, the database check fails and the activity is
		// finishing.
		assertFalse(new File(AppUtils.getStoragePath(app) + "/main").exists());
		assertEquals("DBFAIL", AppUtils.checkDatabase(app));
		assertTrue(app.isFinishing());
	}

	/** A fresh device: the registration step of the sync dialog, code typed, Register, then Close. */
	static Activity register() throws Exception {
		Activity activity = Robolectric.buildActivity(Default.class).setup().get();
		// On a fresh device the first dialog is the sync dialog in registration form, and its code
		// field has id 100.
		Dialog dialog = waitForNewDialog(20000);
		((EditText) dialog.findViewById(100)).setText("1234");
		clickButton(dialog, "Register");
		// waitForResult returns once Close appears, on success or error, and the texts are the
		// assertion's message if it fails.
		List<String> done = waitForResult(dialog);
		assertTrue(done.toString(), done.contains("Success. Thank you."));
		clickButton(dialog, "Close");
		return activity;
	}

	/** The next start: login dialog, then the site choice, then the participant list. */
	static Default logIn(String username, String password) throws Exception {
		Default app = Robolectric.buildActivity(Default.class).setup().get();
		Dialog login = waitForNewDialog(20000);
		assertTrue(login instanceof LoginDialog);
		((EditText) login.findViewById(1000)).setText(username);
		((EditText) login.findViewById(2000)).setText(password);
		// The login button is pressed by its id after the username and password fields, ids 1000
		// and 2000, are filled.
		login.findViewById(1003).performClick();
		Dialog site = waitForNewDialog(20000);
		assertTrue(texts(site).toString(), texts(site).contains("Select Site"));
		clickButton(site, "Demo Site");
		// This waits up to 200 rounds of 50 ms for the participant list, after which a time and
		// zone check dialog must be confirmed.
		for (int i = 0; i < 200 && !screen(app).contains("Participant ID"); i++) {
			idle(50);
		}
		Dialog check = waitForNewDialog(10000);
		clickButton(check, "Time and zone is correct");
		return app;
	}

	/** A participant's detail changed and saved by the app's save code, as a form save does. */
	private static void changeInitials(Default app, String initials) {
		QueryRecord state = app.appState;
		state.subjectId = "1001";
		// The subject is loaded with the app's own state, so the save below goes through the same
		// code a form save uses.
		state.connectionInfo = new SubjectLoader(Default.appContext, state.studyId, state.siteId, state.subjectId, state.syncTask, state.deviceId, "", state, "SyncJourneyTest");
		for (Object row : state.connectionInfo.rows.values()) {
			if ("initials".equals(((ResultMapHolder) row).entries.get("demofield"))) {
				((ResultMapHolder) row).entries.put("demovalue", initials);
			}
		}
		// The save marks the changed detail as local, which the failure test later reads back as
		// "QRS|1".
		assertTrue(AppUtils.saveSubjectAndDetails(Default.appContext, state));
	}

	/** The left menu's Upload: the sync dialog starts by itself; its texts once it ends (success or error, with Close). */
	private List<String> sync(Default app) throws Exception {
		// Buttons match by label prefix, so a longer label that begins with "Upload" is still
		// found.
		clickStarting(app.getWindow().getDecorView(), "Upload");
		return waitForResult(waitForNewDialog(20000));
	}

	static List<String> waitForResult(Dialog dialog) throws Exception {
		// This polls up to 1200 rounds of 50 ms, about a minute. If Close never shows, the last
		// texts are still returned so the caller's assertion prints them.
		for (int i = 0; i < 1200; i++) {
			idle(50);
			List<String> texts = texts(dialog);
			if (texts.contains("Close")) {
				return texts;
			}
		}
		return texts(dialog);
	}

	static Dialog waitForNewDialog(long millis) throws Exception {
		// The deadline is wall-clock time, and each round drains the looper and sleeps 50 ms.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			idle(50);
			Dialog dialog = ShadowDialog.getLatestDialog();
			// It skips the dialog already returned, any dialog no longer showing and progress
			// dialogs, so only a new working dialog counts.
			if (dialog != null && dialog != last && dialog.isShowing() && !(dialog instanceof ProgressDialog)) {
				// One more drain lets the new dialog's content settle before the caller reads it.
				idle(0);
				last = dialog;
				return dialog;
			}
		}
		throw new AssertionError("no new dialog");
	}

	static void idle(long millis) throws InterruptedException {
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		// Sleeping with the looper drained gives background threads time to finish and post their
		// results.
		Thread.sleep(millis);
	}

	static List<String> screen(Activity activity) {
		List<String> texts = new ArrayList<>();
		StartApp.collectTexts(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	static List<String> texts(Dialog dialog) {
		List<String> texts = new ArrayList<>();
		StartApp.collectTexts(dialog.getWindow().getDecorView(), texts);
		return texts;
	}

	static void clickButton(Dialog dialog, String label) throws Exception {
		clickStarting(dialog.getWindow().getDecorView(), label);
	}

	private static void clickStarting(View root, String label) throws Exception {
		// Unlike Screen.clickButton, this takes any view root, matches by prefix and drains the
		// looper once without sleeping.
		Button button = button(root, label);
		assertTrue("no button " + label, button != null);
		button.performClick();
		idle(0);
	}

	private static Button button(View view, String label) {
		// The search is depth-first and returns the first button whose trimmed label starts with
		// the given text.
		if (view instanceof Button && ((TextView) view).getText().toString().trim().startsWith(label)) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = button(((ViewGroup) view).getChildAt(i), label);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void deleteTree(Path dir) throws Exception {
		try (Stream<Path> files = Files.walk(dir)) {
			// Reverse path order visits children before their parents, so each directory is
			// already empty when its turn comes.
			files.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		}
	}
}
