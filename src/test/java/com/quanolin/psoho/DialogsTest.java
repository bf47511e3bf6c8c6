/*
 * Robolectric tests that drive the app's dialogs by view id and by label through the helpers
 * imported from Screen. They cover the registration step after a fresh install, the login dialog,
 * the new-password rules and the server's accepted reply, the filter operator being saved and then
 * used in a where clause, and the date picker's unknown day and month rules. Tests that need a
 * registered device start the stub server in a temporary folder through registered(), and
 * stopServer shuts it down after each test.
 */
package com.quanolin.psoho;

import static com.quanolin.psoho.Screen.*;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Message;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.quanolin.psoho.stub.StartApp;
import com.quanolin.psoho.stub.StubServer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The qualifiers give a landscape 1280x800 dp screen at mdpi density.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class DialogsTest {

	/**
	 * Each test gets an empty directory for the stub server's state, which is deleted afterwards.
	 */
	@Rule
	public TemporaryFolder stubState = new TemporaryFolder();

	/**
	 * Stays null in tests that never start the server, which is why stopServer checks it before
	 * stopping.
	 */
	private StubServer server;
	private Default activity;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	/** A fresh install: its InitThread ends in SyncDialog's registration step. */
	@Test
	public void freshInstallShowsRegistrationStep() throws Exception {
		startWithoutServer();
		// The latest dialog is the one the start-up left showing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof SyncDialog);
		assertTrue(dialog.isShowing());
		List<String> texts = texts(dialog.getWindow().getDecorView());
		// The first collected text is the dialog's title.
		assertTrue(texts.toString(), texts.get(0).contains("Register"));
		assertTrue(texts.contains("Registration code:"));
		assertEquals("Register", label(dialog.findViewById(997)));
		assertEquals("Close", label(dialog.findViewById(998)));
		// a blank code is refused before anything is sent
		assertNotNull(dialog.findViewById(100));
		// With the code left empty, Register only raises a toast, and showRegistration stays true,
		// so the dialog remains on the registration step.
		dialog.findViewById(997).performClick();
		assertEquals("Reg code can't be blank", ShadowToast.getTextOfLatestToast());
		assertTrue(((SyncDialog) dialog).showRegistration);
	}

	@Test
	public void loginDialogShowsFieldsAndButtons() throws Exception {
		// Ends with a registered device showing its login dialog.
		registered();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof LoginDialog);
		assertTrue(dialog.isShowing());
		assertTrue(label(dialog.findViewById(300022)).startsWith("NEForm"));
		assertEquals("Username", label(dialog.findViewById(1001)));
		assertEquals("Password", label(dialog.findViewById(1002)));
		// The username field already holds the registered user's name.
		assertEquals("coordinator", label(dialog.findViewById(1000)));
		assertEquals("Login", label(dialog.findViewById(1003)));
		assertEquals("Options", label(dialog.findViewById(1004)));
	}

	/** A reset answered right (QAROK) opens the new-password box from the login dialog. */
	@Test
	public void newPasswordPolicy() throws Exception {
		registered();
		// This first argument takes the login dialog straight to the new-password dialog, as the
		// next assertion checks.
		activity.showLoginDialog("FirstDialogStarterWithQAROK", "", "");
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof UpdatePasswordDialog);
		UpdatePasswordDialog update = (UpdatePasswordDialog) dialog;
		TextView message = (TextView) update.findViewById(300023);
		// Each candidate is refused with the same message: "Abcde1" has only 6 characters,
		// "abcdefg1" has no capital, "Abcdefgh" has no digit, and "ABCDEFG1" has no lowercase
		// letter, so a lowercase letter is needed as well.
		for (String weak : new String[] {"Abcde1", "abcdefg1", "ABCDEFG1", "Abcdefgh"}) {
			((EditText) update.findViewById(1000)).setText(weak);
			clickButton(update, "OK");
			assertEquals(weak, "Please use 8 or more characters with numbers and capital letters", message.getText().toString());
			// After each refusal, result is still empty.
			assertEquals("", update.result);
		}
		// a good password passes the rules; busy keeps it from being sent to the server here
		update.busy = true;
		((EditText) update.findViewById(1000)).setText("Abcdefg1");
		// The password passes the rules and the message is cleared, while busy keeps the click
		// from going further.
		clickButton(update, "OK");
		assertEquals("", message.getText().toString());
	}

	/** The server's accepted reply stores the new password, and the login goes on with it. */
	@Test
	public void acceptedNewPasswordLogsIn() throws Exception {
		registered();
		activity.showLoginDialog("FirstDialogStarterWithQAROK", "", "");
		idle();
		UpdatePasswordDialog update = (UpdatePasswordDialog) ShadowDialog.getLatestDialog();
		((EditText) update.findViewById(1000)).setText("Abcdefg1");
		// The hash is computed with the same transform the app uses (UTF-16LE, one round), so the
		// stored value can be compared directly.
		String hash = AppUtils.applyTransformRounds(activity, "Abcdefg1", "UTF-16LE", 1);
		// This sets a reply as the server would give it: "OK", user id 1, the hash and a
		// timestamp, separated by "|".
		update.result = "OK|1|" + hash + "|2099-06-01 00:00:00.000";
		// Calls the handler directly with an empty message instead of waiting for a real reply.
		new UpdatePasswordHandler(update).handleMessage(Message.obtain());
		assertEquals(hash, AppUtils.queryFirstString("select password from tbluser where userid='1';", activity));
		assertFalse(update.isShowing());
		// The login goes on without this test running the looper, so selectedRecord is polled
		// every 50 ms for up to 10 seconds.
		long end = System.currentTimeMillis() + 10000;
		while (!activity.selectedRecord.equals("OK1") && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals("OK1", activity.selectedRecord);
		assertEquals("1", activity.appState.userId);
	}

	/** The operator button's choice is what the saved filter and its where clause use. */
	@Test
	public void filterOperatorIsSavedAndUsed() throws Exception {
		registered();
		// Lets the saved filter row be found by studyid='7'.
		activity.appState.studyId = "7";
		// a new filter reports only its name back, which the picker does not hand on
		FilterPickerDialog picker = new FilterPickerDialog(activity, AppUtils.currentDateString(activity.appState, 0, true, false), new FilterEditorResultListener(null), activity.appState);
		// An empty name opens a new filter on the field "age".
		picker.openFilterDetails("", "age", "0", "", 0);
		idle();
		FilterEditDialog dialog = (FilterEditDialog) ShadowDialog.getLatestDialog();
		Button operator = (Button) dialog.findViewById(80);
		assertTrue(operator.getText().toString().startsWith("Is Equal To"));
		// One click moves the operator from "Is Equal To" to "Contains".
		operator.performClick();
		assertTrue(operator.getText().toString().startsWith("Contains"));
		((EditText) dialog.findViewById(1000)).setText("3");
		// View 2000 shows the filter name built from the field, the operator and the value.
		assertEquals("age contains 3", label(dialog.findViewById(2000)));
		clickButton(dialog, "OK");
		// Contains is stored as opmode 1.
		assertEquals("1", AppUtils.queryFirstString("select opmode from tblandroid4 where studyid='7' and filtername='age contains 3' and fieldnamestr='age' and criteriavalue='3';", activity));

		// Maps the field's display name to its column, vfield2.
		LinkedHashMap map = new LinkedHashMap();
		map.put("age", "vfield2");
		// getWhereStr is private, so the test reaches it by reflection.
		java.lang.reflect.Method where = Default.class.getDeclaredMethod("getWhereStr", String.class, LinkedHashMap.class);
		where.setAccessible(true);
		// Contains becomes a like with % on both sides of the value, followed by a trailing space.
		assertEquals("[vfield2] like '%3%' ", where.invoke(activity, "age contains 3", map));
	}

	/** Unknown month or day may not be used for the current year (month) when the form asks for the check. */
	@Test
	public void unknownDayAndMonthRule() throws Exception {
		activity = startWithoutServer();
		final List<String> answers = new ArrayList<>();
		// Collects every date the picker hands back.
		ResultCallback4 callback = new ResultCallback4() {
			public void onResult(String output) {
				answers.add(output);
			}
		};
		KeyboardDatePicker picker = datePicker(callback, "03/14/2019");
		((CheckBox) picker.findViewById(4442)).performClick();
		// Checkbox 4442 turns the day into "__".
		assertEquals("03/__/2019", label(picker.findViewById(4444)));
		((CheckBox) picker.findViewById(4441)).performClick();
		// Checkbox 4441 also turns the month into "__".
		assertEquals("__/__/2019", label(picker.findViewById(4444)));
		clickButton(picker, "OK");
		// 2019 is not the current year, so both unknowns are accepted and exactly one answer is
		// returned.
		assertEquals("[__/__/2019]", answers.toString());

		Calendar now = Calendar.getInstance();
		String year = String.valueOf(now.get(Calendar.YEAR));
		// Month is padded to two digits, e.g. March becomes "03".
		String month = AppUtils.padZero(String.valueOf(now.get(Calendar.MONTH) + 1));
		// An unknown month in the current year is refused with a toast.
		picker = datePicker(callback, "__/01/" + year);
		clickButton(picker, "OK");
		assertEquals("Current year requires a specific month", ShadowToast.getTextOfLatestToast());
		// An unknown day in the current month of the current year is refused too.
		picker = datePicker(callback, month + "/__/" + year);
		clickButton(picker, "OK");
		assertEquals("Current year and current month requires a specific day", ShadowToast.getTextOfLatestToast());
		assertTrue(picker.isShowing());
		// Neither refusal calls the callback, so the only answer is still the one from 2019.
		assertEquals(1, answers.size());
	}

	/** A fresh device registered with the server stand-in, started again: its login dialog. */
	private void registered() throws Exception {
		server = StartApp.startServer(stubState.getRoot().toPath());
		activity = startRegistered();
	}

	/** Opens the date picker as the form opens it for a date field (unknowns and smart check on). */
	private KeyboardDatePicker datePicker(ResultCallback4 callback, String answer) {
		KeyboardDatePicker dialog = new KeyboardDatePicker(activity, "visitdate", callback, true, activity.appState, "", "", "", true, true, false, activity.mycolors);
		// Title, width and initial value are set before show().
		dialog.title = "Visit date";
		dialog.width = 800;
		dialog.initialValue = answer;
		dialog.show();
		// Runs pending main-looper work so the caller can read the picker's views.
		idle();
		return dialog;
	}
}
