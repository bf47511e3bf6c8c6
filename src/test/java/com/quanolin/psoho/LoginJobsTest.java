package com.quanolin.psoho;

import static com.quanolin.psoho.Screen.*;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.EditText;

import com.quanolin.psoho.stub.StartApp;
import com.quanolin.psoho.stub.StubServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The login dialog's jobs on a registered device, with the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class LoginJobsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private StubServer server;
	private Default activity;

	@Before
	public void startServer() throws Exception {
		server = StartApp.startServer(folder.newFolder("stub").toPath());
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	/** "ness:" in either box runs a console command instead of a login. */
	@Test
	public void consoleCommands() throws Exception {
		// the server has a hidden visit (status 7) for DEMO-001
		Path visits = server.stateDir().resolve("tree/STUDY_1/SITE_1/SUBJECT_1001/subjectvisitinfo.xml");
		Files.writeString(visits, Files.readString(visits).replace("</subjectvisitinfo>", "<tblsubjectvisit subjectvisitid=\"100103\" subjectid=\"1001\" studyvisitid=\"12\""
				+ " aliasname=\"Week 2\" itr=\"002\" scheduledstartdate=\"2026-01-05 00:00:00.000\" status=\"7\" active=\"1\"/></subjectvisitinfo>"));
		LoginDialog login = registered();
		type(login, 1000, "ness:open!");
		click(login, 1003);
		assertEquals("all visits new (and unhidden)", ShadowToast.getTextOfLatestToast());
		assertEquals("2|7/31/2018", AppUtils.queryFirstString("select status || '|' || scheduledstartdate from tblsubjectvisit where subjectvisitid='100103'", activity));

		SharedPreferences prefs = activity.getSharedPreferences("MyPrefs", 0);
		prefs.edit().putLong("timetravel", 5L).commit();
		type(login, 1000, "coordinator");
		type(login, 2000, "ness:whatistime");
		click(login, 1003);
		assertEquals("time check reset", ShadowToast.getTextOfLatestToast());
		assertTrue(prefs.getLong("timetravel", 0L) > 5L);

		// export: the app's storage copied out, .xab files (the deviceinfo.xab of the registration) as plain .xml
		type(login, 2000, "ness:export");
		click(login, 1003);
		File exported = new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.app_name) + "/main/deviceinfo.xml");
		assertTrue(new String(Files.readAllBytes(exported.toPath()), StandardCharsets.UTF_8).contains("deviceid=\"DEV0001\""));
		assertTrue(login.isShowing());
		assertEquals("", activity.appState.username);
	}

	/** The Language button lists the languages of the stand-in's langinfo; a pick relabels the dialog and is kept. */
	@Test
	public void languageSwitch() throws Exception {
		LoginDialog login = registered();
		assertEquals("Language: English", label(login.findViewById(1005)));
		assertEquals("Login", label(login.findViewById(1003)));

		login.findViewById(1005).performClick();
		idle();
		Dialog choice = ShadowDialog.getLatestDialog();
		assertTrue(choice instanceof ChoiceDialog);
		assertEquals("Fran\u00e7ais", label(choice.findViewById(1001)));
		choice.findViewById(1001).performClick();
		idle();
		assertEquals("Connexion", label(login.findViewById(1003)));
		assertEquals("Nom d'utilisateur", label(login.findViewById(1001)));
		assertEquals("Langue: Fran\u00e7ais", label(login.findViewById(1005)));
		assertEquals("fr", activity.appState.languageKey);
		assertEquals("fr", AppUtils.getSavedLangKey(activity));

		// the next start keeps the language
		login = restart();
		assertEquals("Connexion", label(login.findViewById(1003)));
	}

	/** Options, e-mail, Reset password: the server mails a temporary code and the local password expires. */
	@Test
	public void resetPassword() throws Exception {
		LoginDialog login = registered();
		SplashDialog options = openOptions(login);
		type(options, 1000, "nobody@127.0.0.1");
		click(options, 3);
		MessageDialog note = waitForDialog(MessageDialog.class, null);
		assertTrue(note.description, note.description.contains("Please try again later"));
		assertTrue(note.description, note.description.contains("No user with the e-mail address nobody@127.0.0.1"));
		assertEquals("2099-12-31 00:00:00.000", expiration("coordinator"));

		activity.showLoginDialog("onReadyListenerForDialogSplash2", "", "");
		options = openOptions((LoginDialog) ShadowDialog.getLatestDialog());
		type(options, 1000, "coordinator@127.0.0.1");
		click(options, 3);
		note = waitForDialog(MessageDialog.class, note);
		assertTrue(note.description, note.description.contains("A temporary password has been sent to: coordinator@127.0.0.1"));
		assertEquals("2000-01-01 00:00:00.000", expiration("coordinator"));
		assertEquals("2099-12-31 00:00:00.000", expiration("dataentry"));
		assertTrue(Files.exists(server.stateDir().resolve("mail/coordinator.txt")));
		clickButton(note, "OK");
		assertTrue(activity.isFinishing());
	}

	/**
	 * Reset password on a subject device with three security questions: the answers are asked instead (spaces, dots, apostrophes
	 * and case ignored); passing opens the password change, three misses on one question close the app.
	 */
	@Test
	public void resetPasswordBySecurityQuestions() throws Exception {
		// the server makes this a subject device of DEMO-001 (its device settings), whose details hold the questions
		Files.writeString(server.stateDir().resolve("server.properties"), "device.subjectdevice=1\ndevice.subjectid=1001\n", StandardOpenOption.APPEND);
		String[][] details = { { "id_al", "1001" }, { "SecQues1_al", "First pet?" }, { "SecQues2_al", "Home town?" }, { "SecQues3_al", "Colour?" },
				{ "SecQuesAns1_al", "Rex" }, { "SecQuesAns2_al", "St. John's" }, { "SecQuesAns3_al", "Blue" } };
		String rows = "";
		for (String[] detail : details) {
			rows += "<tblsubjectdetail subjectdetailid=\"1001_" + detail[0] + "\" demofield=\"" + detail[0] + "\" demovalue=\"" + detail[1] + "\"/>";
		}
		Path file = server.stateDir().resolve("tree/STUDY_1/SITE_1/SUBJECT_1001/subjectdetailinfo.xml");
		Files.writeString(file, Files.readString(file).replace("</subjectdetailinfo>", rows + "</subjectdetailinfo>"));
		LoginDialog login = registered();
		click(openOptions(login), 3);
		NoteEditDialog question = waitForDialog(NoteEditDialog.class, null);
		assertEquals("First pet?", question.description);
		question = answer(question, "Cat");
		assertEquals("First pet?", question.description);
		question = answer(question, " rex ");
		assertEquals("Home town?", question.description);
		question = answer(question, "stjohns");
		assertEquals("Colour?", question.description);
		answer(question, "BLUE");
		UpdatePasswordDialog change = waitForDialog(UpdatePasswordDialog.class, null);
		assertTrue(change.isShowing());
		assertEquals("2099-12-31 00:00:00.000", expiration("coordinator"));

		login = (LoginDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof LoginDialog).reduce((a, b) -> b).get();
		click(openOptions(login), 3);
		question = waitForDialog(NoteEditDialog.class, question);
		question = answer(question, "Tom");
		question = answer(question, "Tim");
		assertFalse(activity.isFinishing());
		answer(question, "Tam");
		assertTrue(activity.isFinishing());
	}

	/** An expired password is checked by the server: a wrong code is refused, the right one opens the password change. */
	@Test
	public void expiredPasswordNeedsTemporaryCode() throws Exception {
		// the server has the coordinator's (the first user's) password expired
		Path users = server.stateDir().resolve("userinfo.xml");
		Files.writeString(users, Files.readString(users).replaceFirst("2099-12-31 00:00:00.000", "2000-01-01 00:00:00.000"));
		LoginDialog login = registered();
		type(login, 1000, "coordinator");
		type(login, 2000, "Wrong2026x");
		click(login, 1003);
		MessageDialog expired = waitForDialog(MessageDialog.class, null);
		assertEquals("Password Expired: Invalid username or temporary password", expired.title);
		clickButton(expired, "OK");
		assertEquals("", text(login, 2000));

		type(login, 2000, "Demo2026a");
		click(login, 1003);
		UpdatePasswordDialog change = waitForDialog(UpdatePasswordDialog.class, null);
		assertTrue(change.isShowing());
		assertEquals("", activity.appState.username);

		// without the server the code cannot be checked
		server.stop();
		click(login, 1003);
		expired = waitForDialog(MessageDialog.class, expired);
		assertEquals("Password Expired: Internet required", expired.title);
	}

	/** The logged-in user's header button: switching users is not enabled, Close keeps the user. */
	@Test
	public void quickUserSwitch() throws Exception {
		LoginDialog login = registered();
		type(login, 1000, "coordinator");
		type(login, 2000, "Demo2026a");
		click(login, 1003);
		long end = System.currentTimeMillis() + 20000;
		while (!"OK1".equals(activity.selectedRecord) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals("coordinator", activity.appState.username);

		// what the header's ButtonHandler does for the button labelled with the username
		activity.quickUserSwitcher(false);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ChoiceDialog);
		List<String> texts = texts(dialog.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.contains("coordinator is the current logged-in user"));
		assertTrue(texts.toString(), texts.contains("On-the-fly username switching is not enabled for this study."));
		assertEquals(null, dialog.findViewById(1000));
		clickButton(dialog, "Close");
		assertFalse(dialog.isShowing());
		assertEquals("coordinator", activity.appState.username);
		assertEquals("1", activity.appState.userId);
		String events = DeviceJobsTest.eventsToday(activity);
		assertTrue(events, events.matches("(?s).*<event code=\"1020\"[^>]* humanlog=\"Login successful for user: coordinator\"[^>]* userid=\"1\".*"));
	}

	/** On the first start after registration, Options, Privacy opens the privacy page the server's colours name, then the app exits. */
	@Test
	public void privacyPage() throws Exception {
		// the first start after registration fetches the colours before the login dialog shows
		SplashDialog options = openOptions(registered());
		click(options, 4);
		Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://127.0.0.1/privacy.html", intent.getDataString());
		assertTrue(activity.isFinishing());
	}

	/** A fresh device registered with the stand-in (its data as the test left it) through the sync dialog, then started again: its login dialog. */
	private LoginDialog registered() throws Exception {
		SyncJourneyTest.register();
		return restart();
	}

	/** Starts Default (again) and runs the main looper until its login dialog shows. */
	private LoginDialog restart() throws Exception {
		Dialog before = ShadowDialog.getLatestDialog();
		activity = Robolectric.buildActivity(Default.class).setup().get();
		return waitForDialog(LoginDialog.class, before);
	}

	private SplashDialog openOptions(LoginDialog login) throws Exception {
		click(login, 1004);
		return waitForDialog(SplashDialog.class, null);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Dialog> T waitForDialog(Class<T> type, Dialog not) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (type.isInstance(dialog) && dialog != not && dialog.isShowing()) {
				return (T) dialog;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no " + type.getSimpleName() + " shown; latest: " + ShadowDialog.getLatestDialog());
	}

	/** Types an answer, presses OK and returns the next question asked (or the same dialog when none is). */
	private static NoteEditDialog answer(NoteEditDialog question, String text) throws InterruptedException {
		type(question, 1000, text);
		click(question, 998);
		Dialog next = ShadowDialog.getLatestDialog();
		return next instanceof NoteEditDialog && next != question ? (NoteEditDialog) next : question;
	}

	private String expiration(String username) throws Exception {
		return AppUtils.queryFirstString("select passwordexpiration from tbluser where username='" + username + "'", activity);
	}

	private static void type(Dialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	private static String text(Dialog dialog, int id) {
		return ((EditText) dialog.findViewById(id)).getText().toString();
	}

	private static void click(Dialog dialog, int id) {
		assertTrue(dialog.findViewById(id).performClick());
		idle();
	}
}
