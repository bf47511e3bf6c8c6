package com.quanolin.psoho;

import static com.quanolin.psoho.Screen.*;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.quanolin.psoho.stub.StartApp;
import com.quanolin.psoho.stub.StubServer;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Device jobs: reformat / server key, mock time, debug menu, time check, audit events, reminder notification, exit. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class DeviceJobsTest {

	@Rule
	public TemporaryFolder stubState = new TemporaryFolder();

	private StubServer server;
	private Default activity;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	/** Back key in the sync dialog (login's Options, Sync) → Reformat → confirm → PIN; the key changer saves the key and wipes the device. */
	@Test
	public void reformatChangesServerKeyAndWipes() throws Exception {
		registered();
		File mainFile = new File(AppUtils.getStoragePath(activity) + "/main/studyinfo.xab");
		clickButton(ShadowDialog.getLatestDialog(), "Options");
		clickButton(SyncJourneyTest.waitForNewDialog(10000), "Sync");
		SyncDialog sync = (SyncDialog) SyncJourneyTest.waitForNewDialog(10000);
		assertEquals(null, sync.findViewById(1));
		sync.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertEquals("Reformat", label(sync.findViewById(1)));

		// "No" on the confirmation asks for no PIN
		sync.findViewById(1).performClick();
		idle();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(confirm instanceof ChoiceDialog);
		assertEquals("No", label(confirm.findViewById(1001)));
		confirm.findViewById(1001).performClick();
		idle();
		assertTrue(ShadowDialog.getLatestDialog() == confirm);

		// "Yes" asks for the PIN; a wrong one is refused and nothing changes
		sync.findViewById(1).performClick();
		idle();
		ShadowDialog.getLatestDialog().findViewById(1000).performClick();
		idle();
		Dialog pin = ShadowDialog.getLatestDialog();
		assertTrue(pin instanceof NoteEditDialog);
		assertTrue(texts(pin.getWindow().getDecorView()).contains("Reformat pin:"));
		((EditText) pin.findViewById(1000)).setText("1234");
		pin.findViewById(998).performClick();
		idle();
		assertEquals("Pin not correct", ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowDialog.getLatestDialog() == pin);
		assertEquals("pla", AppUtils.getServerKey(activity));
		assertTrue(mainFile.exists());

		// the right PIN (hidden from this copy) opens the key changer
		sync.showKeyChanger();
		idle();
		Dialog changer = ShadowDialog.getLatestDialog();
		assertEquals("pla", ((EditText) changer.findViewById(1000)).getText().toString());
		((EditText) changer.findViewById(1000)).setText("Mar");
		changer.findViewById(998).performClick();
		idle();
		assertEquals("mar", AppUtils.getServerKey(activity));
		assertEquals("Complete", ShadowToast.getTextOfLatestToast());
		assertEquals("0", AppUtils.queryFirstString("select count(1) from sqlite_master where name like 'tbl%';", activity));
		assertFalse(mainFile.exists());
		assertFalse(sync.isShowing());
		assertTrue(activity.isFinishing());
	}

	/** The mock-time dialog's buttons shift the time every app timestamp uses. */
	@Test
	public void mockTimeShiftsAppTime() throws Exception {
		activity = startWithoutServer();
		activity.startDialogMockTime();
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof TimeShiftDialog);
		dialog.findViewById(204).performClick();
		dialog.findViewById(202).performClick();
		dialog.findViewById(207).performClick();
		assertEquals(1085, activity.appState.timeShiftMinutes);
		assertEquals("Add this many days to the system time: 0", label(dialog.findViewById(100)));
		assertEquals("Add this many hours to the system time: 18", label(dialog.findViewById(101)));
		assertEquals("Add this many minutes to the system time: 5", label(dialog.findViewById(102)));
		clickButton(dialog, "Close");
		assertFalse(dialog.isShowing());

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		long shifted = format.parse(AppUtils.currentDateString(activity.appState, 0, true, true)).getTime();
		long expected = System.currentTimeMillis() + 1085 * 60000L;
		assertTrue(Math.abs(shifted - expected) < 60000);
	}

	/** The back key opens the debug menu only when the admin flag is on; its mock-time item opens the time dialog. */
	@Test
	public void debugMenuOnlyWithAdminFlag() throws Exception {
		activity = startWithoutServer();
		Dialog before = ShadowDialog.getLatestDialog();
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertTrue(ShadowDialog.getLatestDialog() == before);

		// set by the quick search box on its admin codes (hidden from this copy)
		activity.appState.adminDebugMenu = true;
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		Dialog menu = ShadowDialog.getLatestDialog();
		assertTrue(menu instanceof ChoiceDialog);
		List<String> texts = texts(menu.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.contains("Debug Menu only for Test Devices"));
		assertTrue(label(menu.findViewById(1002)).startsWith("Adjust mock time (now: "));
		assertEquals("Zip Screenshots", label(menu.findViewById(1003)));
		menu.findViewById(1002).performClick();
		idle();
		assertTrue(ShadowDialog.getLatestDialog() instanceof TimeShiftDialog);
	}

	/** The first return on a clinician landscape device asks for the time check; the answer is audited, "not correct" exits. */
	@Test
	public void timeCheckAnswers() throws Exception {
		registered();
		activity.returnFromRight("test");
		idle();
		Dialog check = ShadowDialog.getLatestDialog();
		assertTrue(texts(check.getWindow().getDecorView()).contains("Time and timezone check"));
		assertEquals("Time and zone is correct", label(check.findViewById(1000)));
		assertFalse(activity.prefs.contains("timetravel"));
		check.findViewById(1000).performClick();
		idle();
		assertTrue(eventsToday(activity).contains("<event code=\"3000\" friendly=\"EVENT_MISC_DATETIMECHECK_PASS\" humanlog=\"Time and timezone confirmed by user: "));
		assertTrue(activity.prefs.contains("timetravel"));
		assertFalse(activity.isFinishing());

		// the check is asked once per start; asked again, "NOT correct" closes the app
		java.lang.reflect.Field firstPass = Default.class.getDeclaredField("isFirstPass");
		firstPass.setAccessible(true);
		firstPass.setBoolean(activity, true);
		activity.returnFromRight("test");
		idle();
		ShadowDialog.getLatestDialog().findViewById(1001).performClick();
		idle();
		assertTrue(eventsToday(activity).contains("<event code=\"3005\" friendly=\"EVENT_MISC_DATETIMECHECK_FAIL\""));
		assertTrue(activity.isFinishing());
	}

	/** An event written by the tracker is shown by the audit review viewer. */
	@Test
	public void writtenEventIsShownInAuditReview() throws Exception {
		activity = startWithoutServer();
		assertTrue(AnalyticsTracker.writeEventFile(activity, AnalyticsTracker.EVENT_APP_CLOSE, null, "", "App \"closed\" & done", "", "", "test"));
		String events = eventsToday(activity);
		assertTrue(events, events.contains("<event code=\"1005\" friendly=\"EVENT_APP_CLOSE\" humanlog=\"App _closed_ &#038; done\""));

		activity.startDialogAuditReview();
		idle();
		// the viewer shows a spinner over itself while it reads the files
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		Dialog viewer = shown.get(shown.size() - 2);
		assertTrue(viewer instanceof EventsDialog);
		TextView list = (TextView) viewer.findViewById(1000);
		long end = System.currentTimeMillis() + 10000;
		while (list.getText().length() == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			idle();
		}
		String line = list.getText().toString().replace('\u00a0', ' ');
		assertTrue(line, line.matches("(?s).*" + AppUtils.currentDateString(null, 0, false, false) + " \\d\\d:\\d\\d +App _closed_ & done\n.*"));
		assertFalse(shown.get(shown.size() - 1).isShowing());
	}

	/** The exit dialog's "Don't Exit" keeps the session; "Yes, Exit" clears the credentials and closes. */
	@Test
	public void exitClearsCredentials() throws Exception {
		server = StartApp.startServer(stubState.getRoot().toPath());
		SyncJourneyTest.register();
		activity = SyncJourneyTest.logIn("coordinator", "Demo2026a");
		String device = AppUtils.queryFirstString("select deviceid from tblandroid;", activity);
		activity.startDialogExit("b", true);
		idle();
		clickButton(ShadowDialog.getLatestDialog(), "Don't Exit");
		assertFalse(activity.isFinishing());
		assertEquals("coordinator", AppUtils.queryFirstString("select userstr from tblandroid;", activity));

		activity.startDialogExit("b", true);
		idle();
		Dialog exit = ShadowDialog.getLatestDialog();
		assertTrue(texts(exit.getWindow().getDecorView()).contains("Exit?"));
		clickButton(exit, "Yes, Exit");
		assertEquals("", AppUtils.queryFirstString("select userstr||passstr||userid from tblandroid;", activity));
		assertEquals(device, AppUtils.queryFirstString("select deviceid from tblandroid;", activity));
		assertTrue(eventsToday(activity).contains("<event code=\"1005\""));
		assertTrue(activity.isFinishing());
	}

	/** A reminder set up by createNotificationAlarm: when the alarm fires, its notification is posted and its raw sound plays. */
	@Test
	public void notificationAlarmPostsAndPlaysItsSound() throws Exception {
		activity = startWithoutServer();
		AppUtils.createNotificationAlarm(activity, activity.appState, 60000L, "Reminder", "5 minutes until the next scheduled form");
		AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = Shadows.shadowOf(alarms).peekNextScheduledAlarm();
		Uri sound = Uri.parse("android.resource://com.quanolin.psoho/" + R.raw.speech_five_minutes_until_the_next_scheduled_form);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
		List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		Shadows.shadowOf(alarms).fireAlarm(alarm);
		idle();
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("5 minutes until the next scheduled form", Shadows.shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
		assertEquals(1, players.size());
		assertEquals(ShadowMediaPlayer.State.STARTED, Shadows.shadowOf(players.get(0)).getState());
		try (InputStream in = activity.getResources().openRawResource(R.raw.speech_five_minutes_until_the_next_scheduled_form)) {
			assertEquals("RIFF", new String(in.readNBytes(4), "US-ASCII"));
		}
	}

	/** A fresh device registered with the server stand-in, started again: its login dialog. */
	private void registered() throws Exception {
		server = StartApp.startServer(stubState.getRoot().toPath());
		activity = startRegistered();
	}

	/** All event lines written today (local date folder). */
	static String eventsToday(Context activity) throws Exception {
		File dir = new File(AppUtils.getStoragePath(activity) + "/events/" + AppUtils.currentDateString(null, 0, false, false));
		StringBuilder all = new StringBuilder();
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				all.append(FileUtils.readFileToString(f, "UTF-8"));
			}
		}
		return all.toString();
	}
}
