package com.quanolin.psoho;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.Html;
import android.text.TextPaint;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The form engine. Draws the current page of the loaded survey (controls 901-909) scaled to the
 * given width with the answers of the current visit survey, takes touches through
 * TouchProcessHandler (mode 1 init, 2 worker, 3 resolve the pending actions), opens the field
 * dialogs and puts their answers back into the fields. Progress strings for the hosting fragment
 * go out through the user action listener.
 * Control attributes read: x, y, width, height, hidden, text, textformat (labels), pickername
 * (choice), inputtype ("2" numeric, "3" date, "4" time, otherwise text with NoteEditDialog's
 * types "1" multi-line and "6" hidden), mask, maxlength, minvalue, maxvalue, decimal, is24hour,
 * title, entryrequired, uneditable, barcode, imagefilename, and the colours fillcolor, backcolor,
 * bordercolor and forecolor (fontcolor, set by a trigger, first) from the attributes, which hold
 * the current values that triggers change and StudyXmlLoader.restoreStatic resets; a radio
 * answers its radiolist with its radiolistid.
 */
public class FormView extends View implements Runnable {

	static Context logContext;

	Activity activity;
	SessionInfo paints;
	LinkedHashMap studyImages;
	QueryRecord formState;
	LinkedHashMap formSettings;

	// touch processor
	int touchProcessMode = 0;
	int busyFlag = 0;
	String threadState = "";
	boolean skipRefresh = false;
	LinkedHashMap pendingActions = new LinkedHashMap();
	TouchProcessHandler touchHandler;
	private float touchX = 0;
	private float touchY = 0;

	// form
	SurveyLoader pageState;
	LinkedHashMap asteriskFields = new LinkedHashMap();
	String formStatus = "";
	boolean readOnly = false;
	int submitMode = 0;
	boolean forceExit = false;
	private boolean showRequired = false;
	private String activeField = "";
	private String webCallField = "";
	private ValueCallback userActionListener;

	// layout, in pixels
	private float screenWidth;
	private float screenHeight;
	private float formWidth;
	private float scale = 1;
	private int formHeight = 0;
	private LinkedHashMap regions = new LinkedHashMap();
	private StrokeTracker pageStrokes = null;

	/**
	 * images holds the study resource images by name, formState is the app state with the loaded
	 * visit survey, formWidthIn is the width the form is scaled to and settings the page colours.
	 * The paints are the activity's paint set.
	 */
	public FormView(Activity activityIn, LinkedHashMap images, QueryRecord state, float width, float height, float formWidthIn, LinkedHashMap settings) {
		super(activityIn);
		activity = activityIn;
		logContext = activityIn.getApplicationContext();
		paints = ((Default) activityIn).menuState;
		studyImages = images;
		formState = state;
		formSettings = settings;
		screenWidth = width;
		screenHeight = height;
		formWidth = formWidthIn;
		touchHandler = new TouchProcessHandler(this);
		try {
			pageState = findCurrentSurvey();
			layoutPage();
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.FormView: " + e.toString(), logContext);
			e.printStackTrace();
		}
	}

	public void setOnUserActionListener(ValueCallback listener) {
		userActionListener = listener;
	}

	private void report(String value) {
		try {
			if (userActionListener != null) userActionListener.onValue(this, value);
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.FormView.report: " + e.toString(), logContext);
			e.printStackTrace();
		}
	}

	/**
	 * The survey of the current visit survey: study visit matched by notes (studyvisitid), visit
	 * survey by status (visitsurveyid).
	 */
	private SurveyLoader findCurrentSurvey() {
		Iterator sv = formState.syncTask.studyVisits.entrySet().iterator();
		while (sv.hasNext()) {
			ListSettings visit = (ListSettings) ((Map.Entry) sv.next()).getValue();
			if (((String) visit.settings.get("studyvisitid")).equals(formState.studyVisitId)) {
				Iterator sd = visit.options.entrySet().iterator();
				while (sd.hasNext()) {
					VisitSurvey survey = (VisitSurvey) ((Map.Entry) sd.next()).getValue();
					if (((String) survey.attributes.get("visitsurveyid")).equals(formState.visitSurveyId)) {
						survey.survey.loadSurveyIfNeeded("FormView");
						return survey.survey;
					}
				}
			}
		}
		AppUtils.logMessage(3, "EXCEPTION.FormView no survey for visitsurveyid: " + formState.visitSurveyId, logContext);
		return null;
	}

	private Vector pageKeys() {
		Vector keys = new Vector();
		if (pageState != null) {
			for (Object key : pageState.pages.keySet()) keys.add(key.toString());
		}
		return keys;
	}

	private FilterMaps currentPage() {
		if (pageState == null) return null;
		return (FilterMaps) pageState.pages.get(formState.pageIndex);
	}

	private ControlData findControl(String fieldName) {
		FilterMaps page = currentPage();
		if (page == null) return null;
		return AppUtils.findLabelCc(logContext, pageState, page, fieldName);
	}

	private static String attr(ControlData control, String name) {
		String value = (String) control.attributes.get(name);
		return value == null ? "" : value;
	}

	private static int intAttr(ControlData control, String name) {
		String value = attr(control, name);
		return AppUtils.isNumeric(value) ? Integer.parseInt(value) : 0;
	}

	/**
	 * Scale, height, the navigation button size and the field regions of the current page. The
	 * form bounds (sortOrder/sortColumn) and button size (retryCount/maxRetries) go into the app
	 * state in pixels, as isPointInFormBounds and StrokeTracker read them.
	 */
	private void layoutPage() {
		if (pageState == null) return;
		String pageWidth = (String) pageState.surveyAttributes.get("pagewidth");
		String pageHeight = (String) pageState.surveyAttributes.get("pageheight");
		if (AppUtils.isNumeric(pageWidth) && Integer.parseInt(pageWidth) > 0) scale = formWidth / Integer.parseInt(pageWidth);
		formHeight = AppUtils.isNumeric(pageHeight) ? Math.round(Integer.parseInt(pageHeight) * scale) : Math.round(screenHeight);
		formState.pageWidth = Math.round(formWidth);
		formState.pageHeight = formHeight;
		formState.navButtonWidth = AppUtils.navButtonWidth(logContext, Math.round(formWidth), false, false, formState);
		formState.navButtonHeight = formState.navButtonWidth / 2;
		// a page index the survey lacks falls back to its first page
		if (!pageState.pages.containsKey(formState.pageIndex) && pageState.pages.size() > 0) formState.pageIndex = pageKeys().get(0).toString();
		regions.clear();
		FilterMaps page = currentPage();
		if (page == null) return;
		for (Iterator it = page.secondMap.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			ControlData control = (ControlData) entry.getValue();
			int type = intAttr(control, "type");
			if (attr(control, "hidden").equals("1")) continue;
			if (type == 901 || type == 904 || type == 908 || type == 909) {
				RectF box = boxOf(control);
				regions.put(entry.getKey().toString(), new ScreenRegion(entry.getKey().toString(), (int) box.left, (int) box.top, (int) box.right, (int) box.bottom, type));
			}
		}
		pageStrokes = null;
		if (AppUtils.isSurveyPageDrawable(logContext, formState)) {
			pageStrokes = new StrokeTracker(logContext, Math.round(formWidth), formHeight, AppUtils.getSubjectAnswer(logContext, formState, pageDrawingField(), true), null, true, 3);
		}
	}

	private RectF boxOf(ControlData control) {
		float x = intAttr(control, "x") * scale;
		float y = intAttr(control, "y") * scale;
		return new RectF(x, y, x + intAttr(control, "width") * scale, y + intAttr(control, "height") * scale);
	}

	private String pageDrawingField() {
		return "drawpage" + formState.pageIndex;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(Math.round(formWidth), formHeight > 0 ? formHeight : Math.round(screenHeight));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		try {
			canvas.drawColor(Color.WHITE);
			FilterMaps page = currentPage();
			if (page == null) return;
			// thirdMap holds the z-order that changeZOrder rearranges
			for (Iterator it = page.thirdMap.keySet().iterator(); it.hasNext();) {
				String fieldName = it.next().toString();
				ControlData control = (ControlData) page.secondMap.get(fieldName);
				if (control == null || attr(control, "hidden").equals("1")) continue;
				drawControl(canvas, fieldName, control);
			}
			if (pageStrokes != null) {
				for (Object path : pageStrokes.finishedPaths.values()) canvas.drawPath((Path) path, pageStrokes.paint);
				canvas.drawPath(pageStrokes.path, pageStrokes.paint);
			}
			drawNavigation(canvas);
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.FormView.onDraw: " + e.toString(), logContext);
			e.printStackTrace();
		}
	}

	private void drawControl(Canvas canvas, String fieldName, ControlData control) {
		try {
			drawControlBody(canvas, fieldName, control);
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.FormView.drawControl " + fieldName + ": " + e.toString(), logContext);
			e.printStackTrace();
		}
	}

	private void drawControlBody(Canvas canvas, String fieldName, ControlData control) {
		int type = intAttr(control, "type");
		RectF box = boxOf(control);
		Paint fill = new Paint();
		fill.setStyle(Paint.Style.FILL);
		Paint border = new Paint(paints.blackStrokePaint);
		String answer = "";
		if (type == 901 || type == 905 || type == 908 || type == 909) answer = AppUtils.getSubjectAnswer(logContext, formState, fieldName, true);
		if (attr(control, "backcolor").length() > 0 || attr(control, "fillcolor").length() > 0) {
			fill.setColor(AppUtils.parseFillColor(logContext, attr(control, "fillcolor").length() > 0 ? attr(control, "fillcolor") : attr(control, "backcolor"), Color.WHITE));
			canvas.drawRect(box, fill);
		}
		if (attr(control, "bordercolor").length() > 0) border.setColor(AppUtils.parseFillColor(logContext, attr(control, "bordercolor"), Color.BLACK));
		TextPaint text = new TextPaint(paints.blackText);
		String foreColor = attr(control, "fontcolor").length() > 0 ? attr(control, "fontcolor") : attr(control, "forecolor");
		if (foreColor.length() > 0) text.setColor(AppUtils.parseFillColor(logContext, foreColor, Color.BLACK));
		text.setTextSize(Math.max(8, Math.min(box.height() * 0.6f, 40 * scale + 8)));
		if (type == 901) {
			canvas.drawRect(box, border);
			drawText(canvas, answer, box, text);
		} else if (type == 902) {
			String label = AppUtils.doFieldReplacements(logContext, attr(control, "text"), formState, false);
			if (attr(control, "textformat").length() > 0) label = AppUtils.applyTextFormatting(logContext, label, attr(control, "textformat"));
			drawText(canvas, Html.fromHtml(label).toString(), box, text);
		} else if (type == 904) {
			String radioList = attr(control, "radiobutton");
			boolean chosen = radioList.length() > 0 && AppUtils.getSubjectAnswer(logContext, formState, radioList, true).equals(attr(control, "radiolistid"));
			float radius = Math.min(box.width(), box.height()) / 2;
			canvas.drawCircle(box.left + radius, box.centerY(), radius * 0.8f, border);
			if (chosen) canvas.drawCircle(box.left + radius, box.centerY(), radius * 0.5f, paints.blackPaint);
			if (attr(control, "text").length() > 0) drawText(canvas, attr(control, "text"), new RectF(box.left + 2 * radius, box.top, box.right, box.bottom), text);
		} else if (type == 906) {
			if (attr(control, "fillcolor").length() == 0) canvas.drawRect(box, border);
		} else if (type == 907) {
			Bitmap image = (Bitmap) formState.entriesByKey.get(attr(control, "imagefilename"));
			if (image == null) image = (Bitmap) studyImages.get(attr(control, "imagefilename"));
			if (image != null) canvas.drawBitmap(image, null, box, null);
		} else if (type == 908) {
			canvas.drawRect(box, border);
			if (answer.length() > 0) {
				Bitmap drawing = AppUtils.drawSignatureBitmap(logContext, answer, Math.round(box.width()), Math.round(box.height()), false, paints, scale);
				if (drawing != null) canvas.drawBitmap(drawing, box.left, box.top, null);
			}
		} else if (type == 909) {
			canvas.drawRect(box, border);
			if (answer.length() > 0) {
				byte[] jpeg = Base64.decode(answer, 0);
				Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
				if (photo != null) canvas.drawBitmap(photo, null, box, null);
			}
		}
		if (showRequired && asteriskFields.containsKey(fieldName)) canvas.drawRect(box, paints.redStrokePaint);
		if (formState.queryFieldNames.contains(fieldName)) canvas.drawRect(box, paints.blueStrokePaint);
	}

	private void drawText(Canvas canvas, String value, RectF box, TextPaint text) {
		canvas.save();
		canvas.clipRect(box);
		canvas.drawText(value, box.left + 4, box.centerY() + text.getTextSize() / 3, text);
		canvas.restore();
	}

	private void drawNavigation(Canvas canvas) {
		int width = formState.navButtonWidth;
		int height = formState.navButtonHeight;
		Vector keys = pageKeys();
		int index = keys.indexOf(formState.pageIndex);
		TextPaint text = new TextPaint(paints.blackText);
		text.setTextSize(height / 2);
		RectF left = new RectF(0, formHeight - height, width, formHeight);
		RectF right = new RectF(formWidth - width, formHeight - height, formWidth, formHeight);
		if (index > 0) {
			canvas.drawRect(left, paints.lightGrayPaint);
			drawText(canvas, "<", left, text);
		}
		canvas.drawRect(right, paints.lightGrayPaint);
		drawText(canvas, index < keys.size() - 1 ? ">" : "Submit", right, text);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			float x = event.getX();
			float y = event.getY();
			boolean drawing = pageStrokes != null && isEditable(null);
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (drawing) pageStrokes.touchStart(x, y);
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				if (drawing) { pageStrokes.touchMove(x, y, false); invalidate(); }
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				if (drawing) {
					pageStrokes.touchUp();
					if (formState.isBusy) {
						// erase mode: the circle drawn and every stroke it meets go
						pageStrokes.undoLast(true);
						saveStrokes();
						return true;
					}
					// a stroke that reaches a field or the navigation buttons is a tap, not a drawing
					if (!pageStrokes.validateTrack(formState, regions, false, "FormView")) {
						saveStrokes();
						return true;
					}
				}
				if (touchProcessMode == 0) {
					touchX = x;
					touchY = y;
					touchProcessMode = 1;
					touchHandler.sendEmptyMessage(0);
				}
			}
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.FormView.onTouchEvent: " + e.toString(), logContext);
			e.printStackTrace();
		}
		return true;
	}

	private void saveStrokes() {
		AppUtils.applyFieldAnswer(pageDrawingField(), pageStrokes.getOutput(), formState, logContext, true, "FormView.saveStrokes");
		invalidate();
	}

	int getStrokeCount() {
		return pageStrokes == null ? 0 : pageStrokes.finishedPaths.size();
	}

	void undoLastStroke() {
		if (pageStrokes == null) return;
		pageStrokes.undoLast(false);
		saveStrokes();
	}

	void initTouchProcessor(String whoami) {
		AppUtils.logMessage(3, "STARTING: initTouchProcessor, whoami: " + whoami, logContext);
		threadState = "init";
		touchProcessMode = 2;
		touchHandler.sendEmptyMessage(0);
	}

	/**
	 * Tries the worker step again a little later, while a previous worker is still busy.
	 */
	void restartTouchProcessor(boolean delayed) {
		touchProcessMode = 2;
		threadState = "restart";
		touchHandler.sendEmptyMessageDelayed(0, delayed ? 100 : 0);
	}

	void endTouchProcess() {
		touchProcessMode = 0;
		threadState = "done";
		invalidate();
	}

	void clearPending() {
		pendingActions.clear();
	}

	/**
	 * The worker: resolves the touch into pending actions, then hands back to the handler (mode
	 * 3).
	 */
	@Override
	public void run() {
		busyFlag = 1;
		threadState = "running";
		try {
			if (touchProcessMode == 3) resolveTouch();
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.FormView.run: " + e.toString(), logContext);
			e.printStackTrace();
		}
		busyFlag = 0;
		threadState = "resolved";
		touchHandler.sendEmptyMessage(0);
	}

	private void resolveTouch() {
		if (AppUtils.isPointInFormBounds(logContext, Math.round(touchX), Math.round(touchY), formState)) {
			Vector keys = pageKeys();
			int index = keys.indexOf(formState.pageIndex);
			if (touchX <= formState.navButtonWidth) {
				if (index > 0) {
					formState.pageIndex = keys.get(index - 1).toString();
					pendingActions.put("[PREVPAGE]", 815);
				}
			} else {
				asteriskFields.clear();
				if (isEditable(null)) checkRequired(formState.pageIndex);
				if (asteriskFields.size() > 0) {
					pendingActions.put("[REQUIRED]", 805);
				} else if (index < keys.size() - 1) {
					formState.pageIndex = keys.get(index + 1).toString();
					skipRefresh = true;
					pendingActions.put("[NEXTPAGE]", 800);
				} else {
					// last page: every page's required fields first, then the submit dialog
					if (isEditable(null)) checkRequired("");
					if (asteriskFields.size() > 0) {
						formState.pageIndex = asteriskFields.values().iterator().next().toString();
						pendingActions.put("[REQUIRED]", 805);
					} else {
						activeField = "[SUBMIT]";
						pendingActions.put(activeField, 807);
					}
				}
			}
			return;
		}
		String hit = "";
		float hitArea = 0;
		for (Iterator it = regions.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			ScreenRegion region = (ScreenRegion) entry.getValue();
			int x1 = (Integer) region.coords.get("x1");
			int y1 = (Integer) region.coords.get("y1");
			int x2 = (Integer) region.coords.get("x2");
			int y2 = (Integer) region.coords.get("y2");
			if (touchX >= x1 && touchX <= x2 && touchY >= y1 && touchY <= y2) {
				// the smallest box wins where boxes overlap
				float area = (float) (x2 - x1) * (y2 - y1);
				if (hit.length() == 0 || area < hitArea) {
					hit = entry.getKey().toString();
					hitArea = area;
				}
			}
		}
		if (hit.length() > 0) {
			activeField = hit;
			pendingActions.put(hit, 807);
		}
	}

	/**
	 * Fills asteriskFields with the required (entryrequired "1"), visible fields without an
	 * answer, field name to page, on the given page or, for "", on every page.
	 */
	private void checkRequired(String onlyPage) {
		asteriskFields.clear();
		if (pageState == null) return;
		for (Iterator pi = pageState.pages.entrySet().iterator(); pi.hasNext();) {
			Map.Entry pageEntry = (Map.Entry) pi.next();
			String pageKey = pageEntry.getKey().toString();
			if (onlyPage.length() > 0 && !onlyPage.equals(pageKey)) continue;
			FilterMaps page = (FilterMaps) pageEntry.getValue();
			for (Iterator it = page.secondMap.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				ControlData control = (ControlData) entry.getValue();
				String fieldName = entry.getKey().toString();
				if (attr(control, "entryrequired").equals("1") && !attr(control, "hidden").equals("1")
						&& AppUtils.getSubjectAnswer(logContext, formState, fieldName, true).length() == 0) {
					asteriskFields.put(fieldName, pageKey);
				}
			}
		}
	}

	private boolean isEditable(ControlData control) {
		if (readOnly) return false;
		if (formStatus.equals("1") && formState.progressPercent != 103) return false;
		return control == null || !attr(control, "uneditable").equals("1");
	}

	/**
	 * Opens what the touched field needs (action 807): the submit dialog, a query selection, a
	 * radio answer or the field's input dialog.
	 */
	void performAction() {
		AppUtils.logMessage(3, "STARTING: FormView.performAction, field: " + activeField, logContext);
		try {
			if (activeField.equals("[SUBMIT]")) {
				showSubmitDialog();
				return;
			}
			ControlData control = findControl(activeField);
			if (control == null) return;
			if (formState.progressPercent == 101) {
				// query creation: taps select and unselect the fields of the query
				if (formState.queryFieldNames.contains(activeField)) formState.queryFieldNames.remove(activeField);
				else formState.queryFieldNames.add(activeField);
				invalidate();
				return;
			}
			if (!isEditable(control)) {
				MessageDialog dialog = new MessageDialog(activity, activeField, new DialogNoOpListener(this), formState, formSettings);
				dialog.title = "This field cannot be changed";
				dialog.show();
				return;
			}
			int type = intAttr(control, "type");
			String answer = AppUtils.getSubjectAnswer(logContext, formState, activeField, true);
			String title = attr(control, "title").length() > 0 ? attr(control, "title") : activeField;
			String inputType = attr(control, "inputtype");
			int dialogWidth = Math.round(screenWidth * 0.8f);
			if (type == 904) {
				activeField = attr(control, "radiobutton");
				handleResult(attr(control, "radiolistid"));
			} else if (type == 908) {
				KeyboardDrawDialog dialog = new KeyboardDrawDialog(activity, answer, new DrawZoneListener(this), formState, dialogWidth,
						Math.round(boxOf(control).width()), Math.round(boxOf(control).height()), null, false, true, formSettings);
				dialog.title = title;
				dialog.setOnCancelListener(new DialogCancelListener(this));
				dialog.show();
			} else if (type == 909) {
				CameraDialog dialog = new CameraDialog(activity, activeField, new DialogCameraListener(this), formState, formSettings);
				dialog.title = title;
				dialog.setOnCancelListener(new DialogCancelListener(this));
				dialog.show();
			} else if (attr(control, "pickername").length() > 0) {
				LinkedHashMap options = new LinkedHashMap();
				AppUtils.loadPickerOptions(logContext, options, attr(control, "pickername"), formState, 0);
				ChoiceDialog dialog = new ChoiceDialog(activity, answer, new ValueListener(this), options, true, formSettings);
				dialog.theme = formState;
				dialog.title = title;
				dialog.dialogWidth = dialogWidth;
				dialog.showClear = true;
				dialog.setOnCancelListener(new DialogCancelListener(this));
				dialog.show();
			} else if (inputType.equals("2")) {
				NumericKeyboardDialog dialog = new NumericKeyboardDialog(activity, answer, new ReadyListener2(this), formState, attr(control, "minvalue"), attr(control, "maxvalue"),
						"", attr(control, "maxlength"), attr(control, "decimal").equals("1"), formSettings);
				dialog.title = title;
				dialog.dialogWidth = dialogWidth;
				dialog.setOnCancelListener(new DialogCancelListener(this));
				dialog.show();
			} else if (inputType.equals("3")) {
				KeyboardDatePicker dialog = new KeyboardDatePicker(activity, activeField, new DatePickerListener(this), true, formState,
						attr(control, "minvalue"), attr(control, "maxvalue"), "", true, true, false, formSettings);
				dialog.title = title;
				dialog.width = dialogWidth;
				dialog.initialValue = answer;
				dialog.setOnCancelListener(new DialogCancelListener(this));
				dialog.show();
			} else if (inputType.equals("4")) {
				TimePickerDialog dialog = new TimePickerDialog(activity, answer, new ReturnListener(this), formState, attr(control, "minvalue"), attr(control, "maxvalue"),
						title, attr(control, "is24hour").equals("1"), answer, formSettings);
				dialog.title = title;
				dialog.width = dialogWidth;
				dialog.setOnCancelListener(new DialogCancelListener(this));
				dialog.show();
			} else {
				NoteEditDialog dialog = new NoteEditDialog(activity, activeField, new TextInputListener(this), formState, inputType,
						attr(control, "maxlength"), attr(control, "mask"), -1, "FormView.performAction", formSettings);
				dialog.title = title;
				dialog.text = answer;
				dialog.sourceFieldName = activeField;
				dialog.dialogWidth = dialogWidth;
				dialog.setOnCancelListener(new DialogCancelListener(this));
				dialog.show();
			}
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.FormView.performAction: " + e.toString(), logContext);
			e.printStackTrace();
		}
	}

	private void showSubmitDialog() {
		FormActionCallback callback;
		if (formStatus.equals("1") || readOnly) {
			callback = new FormCompleteNoSaveListener(this);
		} else {
			callback = new FormCompleteNavListener(this);
		}
		SubmitFormDialog dialog = new SubmitFormDialog(activity, "", callback, formState, formSettings);
		dialog.title = "Form complete";
		dialog.dialogWidth = Math.round(screenWidth * 0.8f);
		dialog.setOnCancelListener(new DialogCancelListener(this));
		dialog.show();
	}

	/**
	 * Puts a dialog's answer into the active field. "[CANCEL]" changes nothing and "[CLEARNOTE]"
	 * blanks the field.
	 */
	public void handleResult(String result) {
		AppUtils.logMessage(3, "STARTING: FormView.handleResult, field: " + activeField + ", result: " + result, logContext);
		try {
			if (result.equals("[CANCEL]")) {
				endTouchProcess();
				return;
			}
			String value = result.equals("[CLEARNOTE]") ? "" : result;
			AppUtils.applyFieldAnswer(activeField, value, formState, logContext, true, "FormView.handleResult");
			ControlData control = findControl(activeField);
			if (control != null && control.detailAlias.length() > 0) {
				AppUtils.XMassUpdaterFromDetailAliasAnswerChange(control.detailAlias, value, formState, logContext);
				// the answer is that detail of the participant too, which the save stores
				for (Object row : formState.connectionInfo.rows.values()) {
					if (control.detailAlias.equals(((ResultMapHolder) row).entries.get("demofield"))) ((ResultMapHolder) row).entries.put("demovalue", value);
				}
			}
			if (formState.progressPercent == 103) {
				// a changed answer of a query is signed and commented before it is kept for the query
				ReasonDialog dialog = new ReasonDialog(activity, AppUtils.currentDateString(formState, 0, true, false), new QueryAnswerSignListener(formState, activeField, value), formState, "query", true, formSettings);
				dialog.dialogWidth = Math.round(screenWidth);
				dialog.dialogHeight = Math.round(screenHeight);
				dialog.title = "Reason for the changed answer";
				dialog.description = "";
				dialog.show();
			}
			((Default) activity).dirtyFlag = 1;
			// the first answer puts an open form In progress, which marks it for saving on Close (105)
			if (formState.scrollPosition != 105 && !formStatus.equals("1")) AppUtils.changeTargetSurveyStatus(logContext, formState, "5", formState.subjectVisitSurveyId, "FormView.handleResult");
			runFormAction(logContext, activeField, "FormView.handleResult", true, true, false, false);
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.FormView.handleResult: " + e.toString(), logContext);
			e.printStackTrace();
		}
	}

	/**
	 * redraw invalidates the view; runFieldTriggers runs the field triggers of fieldName;
	 * pageChanged lays out the (new) current page, runs its page triggers and tells Default a
	 * page is about to be drawn; markRequired outlines the required fields still empty.
	 */
	public void runFormAction(Context context, String fieldName, String whoami, boolean redraw, boolean runFieldTriggers, boolean pageChanged, boolean markRequired) {
		AppUtils.logMessage(3, "STARTING: FormView.runFormAction, whoami: " + whoami, context);
		try {
			showRequired = markRequired;
			formStatus = AppUtils.getCurrentSurveyStatus(logContext, formState, "");
			if (formStatus == null) formStatus = "";
			if (runFieldTriggers) runTriggers("FIELD", fieldName);
			if (pageChanged || markRequired) layoutPage();
			if (pageChanged) {
				formState.queue.add(formState.subjectVisitSurveyId + "," + formState.pageIndex);
				runTriggers("PAGE", "");
				requestLayout();
				report("[FORM_ACTION_BASIC_NAVIGATION_HOOK_BEFORE_SCREEN_REDRAW]");
			}
			if (redraw) invalidate();
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.FormView.runFormAction: " + e.toString(), context);
			e.printStackTrace();
		}
	}

	/**
	 * Resolves the pending actions (the handler's mode 3).
	 */
	void reloadForm() {
		touchProcessMode = 3;
		touchHandler.sendEmptyMessage(0);
	}

	/**
	 * Reloads the whole form panel, for example after a switch to another form.
	 */
	void refreshForm() {
		report("[FRAGACTION]");
	}

	void launchFormNavigator() {
		report("[REQUESTFORMNAVIGATOR]");
	}

	/**
	 * 102 prints on submit, 103 saves and closes with a kiosk exit (password protected visit),
	 * 101 saves and closes.
	 */
	int getWhatToDo() {
		if ("1".equals(pageState.surveyAttributes.get("printonsubmit"))) return 102;
		if (!forceExit && "1".equals(AppUtils.getStudyVisitField(logContext, formState, formState.studyVisitId, "passwordprotected"))) return 103;
		return 101;
	}

	/**
	 * Marks the form complete when submitMode is 1 (complete triggers, status "1"), then asks for
	 * the save and close; 100 only refreshes.
	 */
	void submitWithAction(int whatToDo) {
		AppUtils.logMessage(3, "STARTING: FormView.submitWithAction: " + whatToDo + ", submitmode: " + submitMode, logContext);
		try {
			if (whatToDo == 100) {
				refreshForm();
				return;
			}
			if (submitMode == 1 && !readOnly && !formStatus.equals("1")) {
				runTriggers("COMPLETE", "");
				AppUtils.changeTargetSurveyStatus(logContext, formState, "1", formState.subjectVisitSurveyId, "FormView.submitWithAction");
				formStatus = "1";
				// the visit's last open form submitted completes the visit, as a form marked N/A does (MarkNaSignListener)
				if (AppUtils.getSignatureValue(logContext, formState).length() == 0) {
					AppUtils.applyVisitEndDate(logContext, formState, AppUtils.currentDateString(formState, 0, true, false));
					AppUtils.changeVisitStatus(logContext, formState, "1", "FormView.submitWithAction");
				}
			}
			submitMode = 0;
			endTouchProcess();
			report("[SAVECLOSE]|" + whatToDo);
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.FormView.submitWithAction: " + e.toString(), logContext);
			e.printStackTrace();
		}
	}

	/**
	 * force submits at once; otherwise the required fields are checked and the submit dialog
	 * offered.
	 */
	void submit(boolean force) {
		if (force) {
			submitWithAction(getWhatToDo());
			return;
		}
		checkRequired("");
		if (asteriskFields.size() > 0) {
			formState.pageIndex = asteriskFields.values().iterator().next().toString();
			runFormAction(logContext, "", "FormView.submit", true, false, true, true);
		} else {
			showSubmitDialog();
		}
	}

	/**
	 * Runs the triggers of one type ("START", "FIELD", "PAGE", "COMPLETE"). Field triggers run
	 * only where the field is one of their objects (calculateRelevantTriggers). A trigger fires
	 * when all conditions of one of its groups hold.
	 */
	private void runTriggers(String triggerType, String fieldName) {
		if (pageState == null) return;
		ControlData field = fieldName.length() > 0 ? findControl(fieldName) : null;
		for (Iterator it = pageState.triggers.values().iterator(); it.hasNext();) {
			SurveyRegistry trigger = (SurveyRegistry) it.next();
			if (!triggerType.equals(trigger.visitsById.get("triggertype"))) continue;
			String triggerId = (String) trigger.visitsById.get("triggerid");
			if (field != null && !field.triggerNames.contains(triggerId)) continue;
			if (conditionsHold(trigger)) {
				AppUtils.logMessage(3, "trigger fired: " + trigger.visitsById.get("triggername"), logContext);
				for (Iterator ri = trigger.formsById.values().iterator(); ri.hasNext();) {
					applyTriggerResult(((ResultMapHolder) ri.next()).entries);
				}
			}
		}
	}

	/**
	 * A prereq condition compares objectname's answer (objecttype "4") or value with its value by
	 * operator ("=" when absent, "!=", or compareValues' "<", "<=", ">", ">=").
	 */
	private boolean conditionsHold(SurveyRegistry trigger) {
		if (trigger.surveysById.size() == 0) return true;
		for (int group = trigger.nextId; group <= trigger.maxRecords; group++) {
			boolean groupSeen = false;
			boolean groupHolds = true;
			for (Iterator it = trigger.surveysById.values().iterator(); it.hasNext();) {
				LinkedHashMap condition = ((ResultMapHolder) it.next()).entries;
				String groupId = (String) condition.get("groupid");
				if (groupId == null || groupId.length() == 0) groupId = "0";
				if (!groupId.equals(String.valueOf(group))) continue;
				groupSeen = true;
				String left = "4".equals(condition.get("objecttype"))
						? AppUtils.getSubjectAnswer(logContext, formState, (String) condition.get("objectname"), true)
						: resolveValue((String) condition.get("objectname"));
				String right = resolveValue((String) condition.get("value"));
				String operator = (String) condition.get("operator");
				if (operator == null || operator.length() == 0 || operator.equals("=") || operator.equals("==")) {
					if (!left.equals(right)) groupHolds = false;
				} else if (operator.equals("!=") || operator.equals("<>")) {
					if (left.equals(right)) groupHolds = false;
				} else if (!AppUtils.compareValues(logContext, operator, left, right)) {
					groupHolds = false;
				}
			}
			if (groupSeen && groupHolds) return true;
		}
		return false;
	}

	/**
	 * "js#" values are JavaScript: field tokens are replaced first, then Rhino evaluates.
	 */
	private String resolveValue(String value) {
		if (value == null) return "";
		if (value.toLowerCase().startsWith("js#")) {
			return ScriptEvaluator.evaluate(AppUtils.doFieldReplacements(logContext, value.substring(3), formState, false), true);
		}
		return value;
	}

	/**
	 * objecttype: 700/701 hide/show, 702/703 required on/off, 704/705 uneditable on/off, 706 set
	 * the answer, 707 font colour, 708 picker, 709 z-order, 710 web call into objectname, 711
	 * sync.
	 */
	private void applyTriggerResult(LinkedHashMap result) {
		String code = (String) result.get("objecttype");
		String name = (String) result.get("objectname");
		String value = resolveValue((String) result.get("value"));
		int action = AppUtils.isNumeric(code) ? Integer.parseInt(code) : 0;
		if (action == 700 || action == 701) {
			ControlData control = AppUtils.findLabelCc(logContext, pageState, currentPage(), name);
			if (control != null) control.attributes.put("hidden", action == 700 ? "1" : "");
			layoutPage();
		} else if (action == 702 || action == 703) {
			AppUtils.setEntryRequiredFlag(logContext, formState, name, action);
		} else if (action == 704 || action == 705) {
			AppUtils.setFieldUneditable(logContext, formState, name, action);
		} else if (action == 706) {
			AppUtils.applyFieldAnswer(name, value, formState, logContext, false, "FormView.runTriggers");
		} else if (action == 707) {
			AppUtils.setSurveyElementFontColor(logContext, formState, name, value);
		} else if (action == 708) {
			AppUtils.setPickerName(logContext, formState, name, value);
		} else if (action == 709) {
			AppUtils.changeZOrder(formState, name, value, logContext);
		} else if (action == 710) {
			webCallField = name;
			formState.logPath = value;
			report("[WEBCALL]");
		} else if (action == 711) {
			report("[SIMULATESYNCBUTTON]");
		} else {
			AppUtils.logMessage(3, "unknown trigger result: " + code, logContext);
		}
	}

	/**
	 * Called once the fragment's activity exists: reads the form status and access, runs the
	 * start triggers of a form not yet complete and shows the current page.
	 */
	public void initialize(Context context) {
		AppUtils.logMessage(3, "STARTING: FormView.initialize", context);
		try {
			if (pageState == null) pageState = findCurrentSurvey();
			pageState.calculateRelevantTriggers();
			formStatus = AppUtils.getCurrentSurveyStatus(logContext, formState, "");
			if (formStatus == null) formStatus = "";
			readOnly = AppUtils.hookForFormAccess(logContext, formState) != 100;
			if (!formStatus.equals("1") && !readOnly) runTriggers("START", "");
			layoutPage();
			formState.queue.add(formState.subjectVisitSurveyId + "," + formState.pageIndex);
			runTriggers("PAGE", "");
			requestLayout();
			invalidate();
			// the form is up: ends the load's dimmed screen and progress
			((Default) activity).fragTerminate("formview.initialize");
			// a form marked N/A asks whether to change it back to new
			if (formStatus.equals("3")) report("[StartPromptToChangeNAFormToNew]");
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.FormView.initialize: " + e.toString(), context);
			e.printStackTrace();
		}
	}

	public void switchToPage(String xPageIndex, String yPageIndex) {
		AppUtils.logMessage(3, "STARTING: FormView.switchToPage: " + xPageIndex + ", " + yPageIndex, logContext);
		if (pageState != null && pageState.pages.containsKey(xPageIndex)) {
			formState.pageIndex = xPageIndex;
			runFormAction(logContext, "", "FormView.switchToPage", true, false, true, false);
		}
	}

	public int getPageCount() {
		return pageState == null ? 0 : pageState.pages.size();
	}

	/**
	 * Leaves the current page: keeps its drawing.
	 */
	public void finishPage() {
		if (pageStrokes != null) saveStrokes();
	}

	public void finishRedraw() {
		invalidate();
		endTouchProcess();
		report("[UNDIM]");
		// closes the progress that Default.formActionRedraw showed for the page change
		((Default) activity).fragTerminate("formview.finishredraw");
	}

	/**
	 * True when a visible text field of the current page takes barcodes (barcode "1").
	 */
	public boolean hasBarcodeField() {
		return barcodeField().length() > 0;
	}

	private String barcodeField() {
		FilterMaps page = currentPage();
		if (page == null) return "";
		for (Iterator it = page.secondMap.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			ControlData control = (ControlData) entry.getValue();
			if (intAttr(control, "type") == 901 && attr(control, "barcode").equals("1") && !attr(control, "hidden").equals("1")) return entry.getKey().toString();
		}
		return "";
	}

	public void barcodeResult(String result) {
		activeField = barcodeField();
		if (activeField.length() > 0) handleResult(result);
		((Default) activity).fragTerminate("formview.barcoderesult");
	}

	/**
	 * The result of the web call a trigger asked for goes into that trigger's field.
	 */
	public void onWebCallInitialized(String message, String result, boolean succeeded) {
		AppUtils.logMessage(3, "STARTING: FormView.onWebCallInitialized: " + message + ", ok: " + succeeded, logContext);
		if (succeeded && webCallField.length() > 0) {
			activeField = webCallField;
			handleResult(result);
		}
		((Default) activity).fragTerminate("formview.onwebcallinitialized");
	}

	/**
	 * The answers of every field of the form, one "field: answer" line each, for testers.
	 */
	public String getAnswersHtml() {
		StringBuilder html = new StringBuilder();
		if (pageState == null) return "";
		for (Iterator pi = pageState.pages.values().iterator(); pi.hasNext();) {
			FilterMaps page = (FilterMaps) pi.next();
			for (Iterator it = page.secondMap.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				int type = intAttr((ControlData) entry.getValue(), "type");
				if (type == 901 || type == 905 || type == 908 || type == 909) {
					String fieldName = entry.getKey().toString();
					html.append(fieldName + ": " + AppUtils.getSubjectAnswer(logContext, formState, fieldName, true) + "<br>");
				}
			}
		}
		return html.toString();
	}
}
