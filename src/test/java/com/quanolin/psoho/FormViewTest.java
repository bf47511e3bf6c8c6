/*
 * Drives a survey form end to end under Robolectric. openForm writes the study, survey and
 * visit-survey files, builds the loaders and the visit by hand, and lets Default open the form
 * fragment. The tests then tap points given in survey-page units, answer the dialogs that open,
 * and check the stored answers, control attributes, drawn pixels and page index. A listener
 * records every progress string the form reports, and idle uses those records together with the
 * form's touch and busy flags to decide when the main looper has settled. Every test calls
 * openForm first, because every helper reads form, scale, state or act.
 */
package com.quanolin.psoho;

import static com.quanolin.psoho.Screen.noServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Native graphics mode makes form.draw produce real pixels for the colour checks, and the fixed
 * mdpi 1280x800 screen fixes the view size that scale is derived from.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-mdpi")
public class FormViewTest {

	/**
	 * One study visit, sv1, whose visit survey vs1 points at survey 55; smartSwitchByVisitSurveyId
	 * later resolves vs1 through this file.
	 */
	static final String STUDY = "<?xml version=\"1.0\"?><study id=\"7\" name=\"Test\"><studyvisits>"
			+ "<studyvisit id=\"sv1\" name=\"Visit 1\"><visitsurvey id=\"vs1\" surveyid=\"55\"/></studyvisit>"
			+ "</studyvisits></study>";

	// one control of each kind (901-909) on page 0, two text boxes on page 1
	static final String SURVEY = "<?xml version=\"1.0\"?><survey id=\"55\" surveyname=\"Test form\" pagewidth=\"600\" pageheight=\"800\">"
			+ "<controls><page pageindex=\"0\">"
			+ "<label fieldname=\"lbl\" x=\"10\" y=\"0\" width=\"300\" height=\"30\" text=\"Weight\"/>"
			+ "<textbox fieldname=\"f_text\" x=\"10\" y=\"40\" width=\"200\" height=\"40\" entryrequired=\"1\"/>"
			+ "<textbox fieldname=\"f_num\" x=\"10\" y=\"100\" width=\"200\" height=\"40\" inputtype=\"2\"/>"
			+ "<textbox fieldname=\"f_date\" x=\"10\" y=\"160\" width=\"200\" height=\"40\" inputtype=\"3\"/>"
			+ "<textview fieldname=\"f_choice\" x=\"10\" y=\"220\" width=\"200\" height=\"40\" pickername=\"colors\"/>"
			+ "<radiolist fieldname=\"rl\" x=\"10\" y=\"280\" width=\"300\" height=\"60\">"
			+ "<radio fieldname=\"r1\" radiolistid=\"A\" x=\"0\" y=\"0\" width=\"40\" height=\"40\"/></radiolist>"
			+ "<graphic fieldname=\"g1\" x=\"300\" y=\"40\" width=\"50\" height=\"50\" fillcolor=\"#FF0000\"/>"
			+ "<image fieldname=\"im\" x=\"300\" y=\"100\" width=\"50\" height=\"50\" imagefilename=\"blue.png\"/>"
			+ "<drawzone fieldname=\"dz\" x=\"300\" y=\"160\" width=\"200\" height=\"100\"/>"
			+ "<picturezone fieldname=\"pz\" x=\"300\" y=\"280\" width=\"200\" height=\"100\"/>"
			+ "</page><page pageindex=\"1\">"
			+ "<textbox fieldname=\"f2\" x=\"10\" y=\"40\" width=\"200\" height=\"40\"/>"
			+ "<textbox fieldname=\"f_late\" x=\"10\" y=\"100\" width=\"200\" height=\"40\"/>"
			+ "</page></controls>"
			+ "<pickers><picker pickername=\"colors\" columncount=\"1\"><pickercolumn>"
			+ "<pickeroption optionvalue=\"red\"/><pickeroption optionvalue=\"blue\"/></pickercolumn></picker></pickers>"
			+ "<triggers><fieldtriggers><trigger triggerid=\"1\" triggername=\"big number\"><prereqs>"
			+ "<triggercondition groupid=\"0\" objecttype=\"4\" objectname=\"f_num\" operator=\"&gt;\" value=\"5\"/></prereqs><results>"
			+ "<triggercondition objecttype=\"706\" objectname=\"f2\" value=\"js#-|-f_num-|- * 2\"/>"
			+ "<triggercondition objecttype=\"702\" objectname=\"f_late\"/>"
			+ "<triggercondition objecttype=\"704\" objectname=\"f_date\"/>"
			+ "<triggercondition objecttype=\"700\" objectname=\"g1\"/>"
			+ "<triggercondition objecttype=\"707\" objectname=\"lbl\" value=\"#00FF00\"/>"
			+ "</results></trigger></fieldtriggers></triggers>"
			+ "<imagefiles><imagefile imagefilename=\"blue.png\" imageblob=\"" + bluePng() + "\"/></imagefiles>"
			+ "</survey>";

	/**
	 * Visit-survey record tying subject visit v1 to visit survey vs1 with status 2 on page 0;
	 * after a submit the test expects the status "1".
	 */
	static final String SVS = "<?xml version=\"1.0\"?><subjectvisitsurvey><tblsubjectvisitsurvey subjectvisitsurveyid=\"svs1\""
			+ " subjectvisitid=\"v1\" visitsurveyid=\"vs1\" surveyid=\"55\" status=\"2\" lastpageloaded=\"0\"/></subjectvisitsurvey>";

	Context app;
	Default act;
	QueryRecord state;
	FormView form;
	/**
	 * Ratio of view pixels to the survey's 600-unit page width; a 900-pixel-wide view gives 1.5,
	 * so tap(110, 60) lands at (165, 90).
	 */
	float scale;
	/**
	 * Every value the form hands its action listener, in order; reported and idle count entries
	 * here.
	 */
	List<String> progress = new ArrayList<String>();

	/**
	 * A 4x4 pure-blue PNG, Base64 without line breaks so it can sit in one XML attribute; the
	 * image control drawn from it is expected at Color.BLUE.
	 */
	static String bluePng() {
		Bitmap blue = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		blue.eraseColor(Color.BLUE);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		blue.compress(Bitmap.CompressFormat.PNG, 100, out);
		return android.util.Base64.encodeToString(out.toByteArray(), android.util.Base64.NO_WRAP);
	}

	/** The study, survey and visit-survey files as a sync leaves them, then the form opened as the schedule and Default open it. */
	void openForm() throws Exception {
		app = RuntimeEnvironment.getApplication();
		noServer();
		act = Robolectric.buildActivity(Default.class).setup().get();
		state = act.appState;
		// what login and study choice leave: the paint set (normalAppLoad) and the study id
		act.menuState = new SessionInfo(app);
		state.studyId = "7";
		String study = AppUtils.getStoragePath(app) + "/main/STUDY_7";
		// The subject-visit folder must exist before the visit-survey file is written into it.
		new java.io.File(study + "/SITE_1/SUBJECT_s1/SV_v1").mkdirs();
		AppUtils.writeTextFile(app, STUDY, study + "/study7.xab", false, false);
		AppUtils.writeTextFile(app, SURVEY, study + "/55.xab", false, false);
		String svsFile = study + "/SITE_1/SUBJECT_s1/SV_v1/SVS_svs1.xab";
		AppUtils.writeTextFile(app, SVS, svsFile, false, false);
		// the study definition and the visit with its survey answers (SubjectLoader finds no tables here)
		state.syncTask = new StudyXmlLoader(app, "Test", "7", state);
		state.connectionInfo = new SubjectLoader(app, "7", "1", "s1", state.syncTask, "u", "v1", state, "FormViewTest");
		DataHolder visit = new DataHolder(app);
		visit.visitAttributes.put("subjectvisitid", "v1");
		visit.answersByField.put("svs1", new SurveyXmlParser(app, svsFile));
		// Only the hand-built visit v1 remains, holding the answers parsed from the SVS file under
		// svs1.
		state.connectionInfo.visits.clear();
		state.connectionInfo.visits.put("v1", visit);
		state.subjectVisitId = "v1";
		state.studyVisitId = "sv1";
		// The switch reports success as a boolean; asserting it stops the test here rather than
		// later at a missing fragment.
		assertTrue(AppUtils.smartSwitchByVisitSurveyId(state, "vs1", "", app, "FormViewTest"));
		state.modeRight = "SVSNEW";
		// The fragment tagged f3 appears only after idle runs the pending work; form is still null
		// then, so idle just makes its minimum passes.
		act.fragRight();
		idle();
		form = ((SvsFormFragment) act.getFragmentManager().findFragmentByTag("f3")).formView;
		assertNotNull(form);
		// Replaces the listener; every value except a [SAVECLOSE] one is forwarded to the
		// fragment, so navigation and redraws still happen while the save stays untriggered.
		form.setOnUserActionListener(new ValueCallback() {
			public void onValue(android.view.View v, String value) {
				// the save that follows a submit is Default's job, not the form's
				progress.add(value);
				if (!value.startsWith("[SAVECLOSE]")) ((SvsFormFragment) act.getFragmentManager().findFragmentByTag("f3")).handleProgress(value);
			}
		});
		scale = form.getWidth() / 600f;
	}

	/**
	 * Counts exact matches only, so "[SAVECLOSE]|101" and "[SAVECLOSE]" are different values.
	 */
	int reported(String value) {
		int n = 0;
		for (String p : progress) if (p.equals(value)) n++;
		return n;
	}

	/** Runs the main looper until the touch process is done and every page redraw Default started has finished (as its progress dialog waits for). */
	void idle() {
		// At most 300 passes of about 10 ms each, and at least three even when already settled, so
		// that work posted during a pass gets to run; reaching the limit does not fail, so the
		// next assertion catches a hang.
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// Each redraw reported before the screen redraw must be matched by an [UNDIM] before
			// the form counts as settled.
			boolean done = form == null || (form.touchProcessMode == 0 && form.busyFlag == 0
					&& reported("[FORM_ACTION_BASIC_NAVIGATION_HOOK_BEFORE_SCREEN_REDRAW]") == reported("[UNDIM]"));
			if (done && i > 2) break;
			try { Thread.sleep(10); } catch (InterruptedException e) { }
		}
	}

	/** A tap at a point of the 600 x 800 survey page. */
	void tap(float x, float y) {
		// Both events use time 0 and the same scaled point, so the form sees a tap rather than a
		// drag.
		form.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x * scale, y * scale, 0));
		form.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x * scale, y * scale, 0));
		idle();
	}

	void tapNext() {
		// Sends only an up event, two pixels inside the bottom-right corner, in view pixels rather
		// than survey units; tapPrevious does the same at the bottom-left.
		form.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, form.getWidth() - 2, form.getHeight() - 2, 0));
		idle();
	}

	void tapPrevious() {
		form.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 2, form.getHeight() - 2, 0));
		idle();
	}

	<T> T latest(Class<T> kind) {
		// Walks backwards, so it returns the newest dialog of that kind that is still showing;
		// null lets a test assert that no such dialog opened.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (kind.isInstance(shown.get(i)) && shown.get(i).isShowing()) return kind.cast(shown.get(i));
		}
		return null;
	}

	String answer(String field) {
		return AppUtils.getSubjectAnswer(app, state, field, false);
	}

	/**
	 * Survey units are scaled and rounded to the nearest pixel, the same mapping tap uses.
	 */
	int pixel(Bitmap page, float x, float y) {
		return page.getPixel(Math.round(x * scale), Math.round(y * scale));
	}

	/** Job 13/14: the form page shows its controls, and text, numeric, date and choice fields take their answers from their dialogs. */
	@Test
	public void opensFormPageAndTakesAnswersFromFieldDialogs() throws Exception {
		openForm();
		assertEquals(2, form.getPageCount());
		assertTrue(form.getWidth() > 0 && form.getHeight() > 0);
		Bitmap page = Bitmap.createBitmap(form.getWidth(), form.getHeight(), Bitmap.Config.ARGB_8888);
		form.draw(new Canvas(page));
		// (325, 65) is the centre of graphic g1 (300..350, 40..90), and (325, 125) is the centre
		// of image im; (110, 60) is inside the white text box f_text.
		assertEquals(Color.RED, pixel(page, 325, 65));
		assertEquals(Color.BLUE, pixel(page, 325, 125));
		assertEquals(Color.WHITE, pixel(page, 110, 60));

		tap(110, 60);
		NoteEditDialog note = latest(NoteEditDialog.class);
		assertNotNull(note);
		((EditText) note.findViewById(1000)).setText("Anna");
		note.findViewById(998).performClick();
		idle();
		assertEquals("Anna", answer("f_text"));

		tap(110, 120);
		NumericKeyboardDialog numeric = latest(NumericKeyboardDialog.class);
		assertNotNull(numeric);
		numeric.callback.onInput("3");
		idle();
		assertEquals("3", answer("f_num"));

		tap(110, 180);
		KeyboardDatePicker date = latest(KeyboardDatePicker.class);
		assertNotNull(date);
		// The picker's "2024-3-5" is stored as "03/05/2024", with month and day padded to two
		// digits.
		date.resultCallback.onResult("2024-3-5");
		idle();
		assertEquals("03/05/2024", answer("f_date"));

		tap(110, 240);
		ChoiceDialog choice = latest(ChoiceDialog.class);
		assertNotNull(choice);
		// View 1001 gives "blue", the second option of the colors picker.
		choice.findViewById(1001).performClick();
		idle();
		assertEquals("blue", answer("f_choice"));

		// a radio answers its radio list; a dialog's Clear blanks the field
		tap(30, 300);
		// The radio's radiolistid A is stored as the answer of its list field rl.
		assertEquals("A", answer("rl"));
		tap(110, 60);
		latest(NoteEditDialog.class).callback.onResult("[CLEARNOTE]");
		idle();
		assertEquals("", answer("f_text"));
	}

	ControlData control(String page, String field) {
		// Pages are keyed by their pageindex string, and the controls of a page by their field
		// name.
		return form.pageState.pages.get(page).secondMap.get(field);
	}

	Bitmap drawPage() {
		Bitmap page = Bitmap.createBitmap(form.getWidth(), form.getHeight(), Bitmap.Config.ARGB_8888);
		form.draw(new Canvas(page));
		return page;
	}

	/** True when some pixel of the label's box is drawn green. */
	boolean labelIsGreen(Bitmap page) {
		// Scans the label's box, 10..310 by 0..30 survey units; the loose green test also accepts
		// antialiased text pixels that are not pure green.
		for (int x = Math.round(10 * scale); x < Math.round(310 * scale); x++) {
			for (int y = 0; y < Math.round(30 * scale); y++) {
				int c = page.getPixel(x, y);
				if (Color.green(c) > 150 && Color.red(c) < 100 && Color.blue(c) < 100) return true;
			}
		}
		return false;
	}

	/** Job 14: a field trigger applies its results (answer by script, required, uneditable, hidden, font colour) only when its condition holds. */
	@Test
	public void fieldTriggerResultsApplyOnlyWhenConditionHolds() throws Exception {
		openForm();
		// 3 fails the trigger's "> 5" condition on f_num, so none of its results may show yet.
		tap(110, 120);
		latest(NumericKeyboardDialog.class).callback.onInput("3");
		idle();
		assertEquals("", answer("f2"));
		assertFalse("1".equals(control("1", "f_late").attributes.get("entryrequired")));
		assertFalse(labelIsGreen(drawPage()));

		tap(110, 120);
		// 7 passes the condition: the script answers f2 with 7 * 2 = 14, f_late becomes required,
		// g1 is no longer drawn so its centre is white, and the label turns green.
		latest(NumericKeyboardDialog.class).callback.onInput("7");
		idle();
		assertEquals("14", answer("f2"));
		assertEquals("1", control("1", "f_late").attributes.get("entryrequired"));
		Bitmap page = drawPage();
		assertEquals(Color.WHITE, pixel(page, 325, 65));
		assertTrue(labelIsGreen(page));
		// the date field is now uneditable: a tap tells so instead of opening the date picker
		tap(110, 180);
		assertEquals(null, latest(KeyboardDatePicker.class));
		assertNotNull(latest(MessageDialog.class));
	}

	/** Jobs 14/16: the pages go forward and back within the survey; a required field left empty blocks the next page and the submit, on whatever page it is. */
	@Test
	public void requiredFieldsBlockNextPageAndSubmit() throws Exception {
		openForm();
		// Previous on page 0 stays on page 0, and Next is refused while the required f_text is
		// empty.
		tapPrevious();
		assertEquals("0", state.pageIndex);
		tapNext();
		assertEquals("0", state.pageIndex);
		assertTrue(form.asteriskFields.containsKey("f_text"));

		// the form navigator jumps to the last page; submitting there goes back to the empty field
		form.switchToPage("1", "");
		idle();
		assertEquals("1", state.pageIndex);
		// Next on the last page attempts the submit, which sends the user back to page 0 instead
		// of showing the submit dialog.
		tapNext();
		assertEquals("0", state.pageIndex);
		assertEquals(null, latest(SubmitFormDialog.class));

		tap(110, 60);
		latest(NoteEditDialog.class).callback.onResult("Anna");
		idle();
		tapNext();
		assertEquals("1", state.pageIndex);
		tapPrevious();
		assertEquals("0", state.pageIndex);
		tapNext();
		assertEquals("1", state.pageIndex);
		tapNext();
		SubmitFormDialog submit = latest(SubmitFormDialog.class);
		assertNotNull(submit);
		// Confirming the submit reports [SAVECLOSE]|101, which the listener records without
		// forwarding, and the stored survey status changes from 2 to 1.
		submit.callback.onAction("[OK]");
		idle();
		assertTrue(progress.contains("[SAVECLOSE]|101"));
		assertEquals("1", AppUtils.getCurrentSurveyStatus(app, state, ""));
	}
}
