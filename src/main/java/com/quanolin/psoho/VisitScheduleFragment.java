/*
 * Builds and fills a study visit schedule screen. onCreateView lays out one clickable row per
 * visit, giving each row, cell background and text view a numeric id. onActivityCreated then
 * starts a thread whose run calls buildSchedule. buildSchedule works out each visit's label,
 * dates, status text, colours, lock state and visibility, and writes them into the shared
 * LinkedHashMaps keyed by those same ids, never touching views. run then sends message 0 to
 * messageHandler. A chosen row is opened through continueLoadingViaSubjectId, an optional PIN
 * prompt, and the background and foreground load steps that follow.
 */
package com.quanolin.psoho;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Html;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The fragment is its own Runnable, so run executes on the worker thread started in
 * onActivityCreated.
 */
public class VisitScheduleFragment extends Fragment implements Runnable {
	
	/**
	 * Application context, assigned in onCreateView; it stays null until then, so the logging and
	 * AppUtils calls below rely on onCreateView having run first.
	 */
	Context context;

	private int displayWidth;
	private int displayHeight;
	/**
	 * Holds a row id (1000 upward) used as a key into visitIDs by continueLoadingViaSubjectId and
	 * continueLoadingInBackground. If no entry exists for it, the get returns null and those
	 * methods end in their catch.
	 */
	int autoScrollToRow;
	/**
	 * Count of unlocked rows except the first one inserted, recomputed at the end of
	 * buildSchedule, only in display style "1".
	 */
	private int numberOpenVisit;

	/**
	 * "1" selects the one-column layout (gridStyle 1); any other value, including the default "0"
	 * applied in onCreateView, gives four columns.
	 */
	private String visitDisplayStyle = "";
	private String visitLabelMask = "";
	private String visitRounding = "";
	/**
	 * When "1", visits that are not currently openable are put into noDisplay rather than shown
	 * locked.
	 */
	private String onlyShowAvailable = "";
	/**
	 * Chooses which description text showUserPinDialog uses and whether that dialog offers Cancel.
	 */
	boolean userPasswordMode = true;

	/**
	 * Row id to subjectvisitid. A trailing "lock" marks a row that is not opened directly; readers
	 * strip it with replace before looking the visit up.
	 */
	LinkedHashMap visitIDs = new LinkedHashMap();
	LinkedHashMap visitLabels = new LinkedHashMap();
	/**
	 * Row id to an HTML note, such as the window dates or an "Opens ..." message.
	 */
	LinkedHashMap visitNotes = new LinkedHashMap();
	/**
	 * When set, the next continueLoadingForeground clears it and shows the long-press override
	 * instead of the first form.
	 */
	boolean longPressMode = false;
	/**
	 * Filled in onCreateView from seekVisitGroupMap; a group bar is shown only when it holds more
	 * than one entry, and its values become the choices in showVisitGroupSelect.
	 */
	private LinkedHashMap visitGroups = new LinkedHashMap();
	/**
	 * Number of rows built in onCreateView, capped at 250. buildSchedule derives its reverse-order
	 * starting ids from it.
	 */
	private int numberVisit = 0;				
	/**
	 * Text view id times 10 plus column to HTML text: column 0 is the label, 1 the start date, 2
	 * the end date, 3 the status.
	 */
	LinkedHashMap labelText = new LinkedHashMap();
	/**
	 * Keyed by the cell base id (2000 + row index) itself, not multiplied by 10;
	 * setRowBackgroundColor adds the *10 + column part.
	 */
	LinkedHashMap labelColor = new LinkedHashMap();
	/**
	 * Used as a set of row ids (key and value equal) whose rows are to be hidden.
	 */
	LinkedHashMap noDisplay = new LinkedHashMap();
	/**
	 * Keyed by the text base id (3000 + row index); the value -1 is the int form of opaque white
	 * (0xFFFFFFFF).
	 */
	LinkedHashMap textColor = new LinkedHashMap();
	private int numberColumn = 4;
    /**
     * Base ids for row i: the row is 1000+i, cell backgrounds are (2000+i)*10+column and texts are
     * (3000+i)*10+column. With at most 250 rows, these span 1000-1249, 20000-22499 and
     * 30000-32499, so they never collide.
     */
    static final int BUTTON_GRIDSTYLE1 = 1000;
    static final int BUTTON_GRIDSTYLE4 = 2000;
    static final int BUTTON_STATUS = 3000;

	/**
	 * Built in the field initializer, so it is bound to the thread that constructs the fragment;
	 * run posts to it from the worker thread.
	 */
	private Handler messageHandler = new WScheduleHandler(this);

	static VisitScheduleFragment newInstance() {
		return new VisitScheduleFragment();
	}
	
	/**
	 * recursionIn counts rebuild passes. Dependent visits are scheduled only while it is below
	 * 250.
	 */
	private void buildSchedule(int recursionIn) {

		// Populate the visits schedule; runs again when visit dates had to be scheduled first

		AppUtils.logMessage(3, "STARTING UpdateScheduleUI." + "recursioncount: " + recursionIn, context);

		try {
			// Start time for the elapsed-time log written when the final pass finishes.
			final long updatescheduleui_start_time = SystemClock.uptimeMillis();
			labelText.clear();		// Empty these to allow for populating on a second pass 
			labelColor.clear();
			noDisplay.clear();
			textColor.clear();
						
			final int gridStyle;
			int gridStyleSelection;
			int gridStyleOffset;
			int gridStyleText;
			final boolean forwardOrder;
			boolean recursiveCallNeeded = false;
			
    		// gridStyle is only ever 1 or 4. The ">= 2" and ">= 3" tests below therefore pass only
    		// in four-column mode, where they fill the date columns.
    		if(visitDisplayStyle.equals("1")) {
    			gridStyle = 1;
    		} else {
    			gridStyle = 4;
    		} 	
    		
    		// Cleared on every pass, including recursive ones, so a rebuild never keeps entries
    		// from the pass that triggered it.
    		visitIDs.clear();
    		visitLabels.clear();
    		visitNotes.clear();
    		String visitSortStyle = (String) ((Default) getActivity()).appState.syncTask.studyAttributes.get("visitsortstyle");
			if(visitSortStyle == null){ visitSortStyle = "";}
    		// Reverse order starts at the last row and counts down. For example, with numberVisit
    		// 5 the first listed visit gets row 1004, cell 2004 and text 3004, and the next gets
    		// 1003, 2003 and 3003.
    		if(visitSortStyle.equals("1")) {
    			forwardOrder = false;
    			gridStyleSelection = BUTTON_GRIDSTYLE1 + (numberVisit - 1);
    			gridStyleOffset = BUTTON_GRIDSTYLE4 + (numberVisit - 1);
    			gridStyleText = BUTTON_STATUS + (numberVisit - 1);    				
    		} else {				
    			forwardOrder = true;
   				gridStyleSelection = BUTTON_GRIDSTYLE1; 
   				gridStyleOffset = BUTTON_GRIDSTYLE4;
    			gridStyleText = BUTTON_STATUS;
    		}

    		// Values of every visit by studyvisitid, used for the reference visit lookups below
    		LinkedHashMap visitsByStudyVisitId = new LinkedHashMap();
    		// x counts only visits that get a row, and the loop stops at 250 to match the row cap
    		// applied in onCreateView.
    		int x = 0;
    		Iterator iterator = ((Default)getActivity()).appState.connectionInfo.visits.entrySet().iterator();	
   			while (iterator.hasNext() && x < 250) {
   				Map.Entry me = (Map.Entry) iterator.next();
   				DataHolder visitRow = (DataHolder)me.getValue();
   				String status = (String)visitRow.visitAttributes.get("status");
   				// A missing or empty status is treated as "0", so the string comparisons below
   				// never see null here.
   				if (status == null) status = "0";
   				if (status.length() == 0) status = "0";
   				String studyVisitID = (String)visitRow.visitAttributes.get("studyvisitid");
   				// The first study visit and visits with status "7" get no row; the else branch
   				// only records them for reference lookups.
   				if (!studyVisitID.equals(((Default)getActivity()).appState.syncTask.firstStudyVisitId) && (!status.equals("7"))) {
   					x++;
   					String subjectvisitid = (String)visitRow.visitAttributes.get("subjectvisitid");
   					String aliasname = (String)visitRow.visitAttributes.get("aliasname");
   					if (aliasname == null) aliasname="";
   					// The alias falls back first to the study-level alias and then to "n/a".
   					// Multi-language text marked with "-|-" is resolved in between.
   					if (aliasname.length() == 0) { 
   						aliasname = AppUtils.getVisitAliasName(context,
   								((Default)getActivity()).appState, studyVisitID);
   					}
   					if (aliasname.contains("-|-") ) {
   						aliasname = AppUtils.resolveMultiText(context, aliasname, ((Default)getActivity()).appState, false, null, null);
   					}
   					if (aliasname.length() == 0) { 
   						aliasname = "n/a";
   					}
   					String b_status = status;
   					String b_astart = (String)visitRow.visitAttributes.get("actualstartdate");
   					if (b_astart == null) b_astart="";
   					String b_aend = (String)visitRow.visitAttributes.get("actualenddate");
   					if (b_aend == null) b_aend="";
   					ResultMapHolder sv = new ResultMapHolder();
   					sv.entries.put("status",b_status);
   					sv.entries.put("aliasname", aliasname);
   					sv.entries.put("actualstartdate", b_astart);
   					sv.entries.put("actualenddate", b_aend);
   					// Recorded as the loop goes. A later visit can therefore only find a reference
   					// visit that came earlier in iteration order.
   					visitsByStudyVisitId.put(studyVisitID, sv);
   					AppUtils.logMessage(3,"alias: " + aliasname + ", astart: " + b_astart ,context);
   					// First stored unlocked. Later branches overwrite the same key with a "lock"
   					// suffix, which keeps the entry's original insertion position.
   					visitIDs.put(gridStyleSelection, subjectvisitid);

   					// Key of the column 0 text view for this row; it is filled at the end of the
   					// iteration with displayLabel.
   					final int labelKey = gridStyleText * 10 + 0;
   					String displayLabel = "";
   					// gridStyle is 1 or 4, so this branch always runs.
   					if (gridStyle >= 1) {
   						if (aliasname == null) {
   							AppUtils.logMessage(3, "aliasname is null", context);
   						}
   						String bigLabel = "<big>" + aliasname + "</big>";
   						// On small screens a two-word label is split over two lines
   						displayLabel = ((Default)getActivity()).appState.portrait && aliasname.contains(" ")
   								&& aliasname.indexOf(" ") == aliasname.lastIndexOf(" ")
   								? aliasname.replace(" ", "<br>") : bigLabel;
   						// visitLabels keeps the plain alias, without the HTML line break or <big>
   						// tags used for display.
   						visitLabels.put(gridStyleSelection, aliasname);
   					}

   					// Status "1" gives Completed, and any other status with an actual start gives
   					// Pending. Status "2", and a visit with no actual start, stay New. For
   					// example, status "0" with actualstartdate set gives Pending.
   					String visitstatus = "New";
   					if (!b_status.equals("2")) { // if unlocked
   						if (b_status.equals("1")) {
   							visitstatus = "Completed";
   						} else {
   							if (b_astart.length() > 0) visitstatus = "Pending";
   						}
   					}
   					String scheduledstartdate = (String)visitRow.visitAttributes.get("scheduledstartdate");
   					String scheduledenddate = (String)visitRow.visitAttributes.get("scheduledenddate");
   					boolean quickUseScheduleTimes;
   					// A visit not yet started but with a scheduled start uses its scheduled window
   					// as its dates. From here on b_astart is empty only when both the actual and
   					// scheduled starts are empty.
   					if (b_astart.length() == 0 && scheduledstartdate.length() > 0) {
   						quickUseScheduleTimes = true;
   						b_aend = scheduledenddate;
   						b_astart = scheduledstartdate;
   					} else {
   						quickUseScheduleTimes = false;
   					}
   					boolean smallScreen;
   					if (((Default)getActivity()).appState.portrait) {
   						smallScreen = true;
   					} else {
   						smallScreen = false;
   					}
   					if (gridStyle >= 2) {
   						String startText;
   						if (quickUseScheduleTimes) {
   							startText = AppUtils.formatDate(context, b_astart, false, false);
   						} else {
   							// The two trailing flags differ from the scheduled-date call, and
   							// smallScreen (portrait) is passed to formatDate only for actual
   							// dates.
   							startText = AppUtils.formatDate(context, b_astart, true, smallScreen);
   						}
   						if (((Default)getActivity()).appState.portrait) {
   							labelText.put(gridStyleText * 10 + 1, "<i>" + startText + "&nbsp;</i>");
   						} else {
   							labelText.put(gridStyleText * 10 + 1, "<i><big>" + startText + "</big>&nbsp;</i>");
   						}
   					}
   					if (gridStyle >= 3) {
   						String endText;
   						if (quickUseScheduleTimes) {
   							endText = AppUtils.formatDate(context, b_aend, false, false);
   						} else {
   							endText = AppUtils.formatDate(context, b_aend, true, smallScreen);
   						}
   						if (((Default)getActivity()).appState.portrait) {
   							labelText.put(gridStyleText * 10 + 2, "<i>" + endText + "&nbsp;</i>");
   						} else {
   							labelText.put(gridStyleText * 10 + 2, "<i><big>" + endText + "</big>&nbsp;</i>");
   						}
   					}

   					// -1 before the window, 0 inside it, 1 after it
   					int isInWindow = 0;
   					// Only New visits decide colour or lock from the scheduled window here. Before
   					// the window they are locked with a note; after it they are hidden when
   					// hideLateVisits is set, or locked with a note otherwise.
   					if (quickUseScheduleTimes) {
   						isInWindow = AppUtils.getWindowPosition(((Default)getActivity()).appState, context, b_astart, b_aend);
   						AppUtils.logMessage(3, "a.isinwindow: " + isInWindow, context);
   						if (visitstatus.equals("New")) {
   							AppUtils.logMessage(3, "need to decide, astartdate: " + b_astart + ", aenddate: " + b_aend, context);
   							if (isInWindow == 0) {
   								labelColor.put(gridStyleOffset, AppUtils.colorFromSwatch(context, "NEW", ((Default)getActivity()).appState));
   							} else if (isInWindow == -1) {
   								visitIDs.put(gridStyleSelection, subjectvisitid + "lock");
   								if (((Default)getActivity()).appState.hideLateVisits) {
   									visitNotes.put(gridStyleSelection, AppUtils.formatDate(context, b_astart, false, false) + " to "
   											+ AppUtils.formatDate(context, b_aend, false, false));
   								} else {
   									visitNotes.put(gridStyleSelection, "Window start: " + AppUtils.formatDate(context, b_astart, false, false)
   											+ "<br>Window end: " + AppUtils.formatDate(context, b_aend, false, false));
   								}
   							} else if (isInWindow == 1) {
   								if (((Default)getActivity()).appState.hideLateVisits) {
   									AppUtils.logMessage(3, "ALEX181206 flag.B", context);
   									noDisplay.put(gridStyleSelection, gridStyleSelection);
   								} else {
   									visitIDs.put(gridStyleSelection, subjectvisitid + "lock");
   									if (((Default)getActivity()).appState.hideLateVisits) {
   										visitNotes.put(gridStyleSelection, AppUtils.formatDate(context, b_astart, false, false));
   									} else {
   										visitNotes.put(gridStyleSelection, "Window start: " + AppUtils.formatDate(context, b_astart, false, false)
   												+ "<br>Window end: " + AppUtils.formatDate(context, b_aend, false, false));
   									}
   								}
   							} else {
   								AppUtils.logMessage(3, "EXCEPTION: unhandled branch in scheduling", context);
   								visitIDs.put(gridStyleSelection, subjectvisitid + "lock");
   							}
   						}
   					}
   					// A started (Pending) visit is judged against its scheduled window. In the
   					// window it gets the in-progress colour, early it is locked with the early
   					// colour, and late it is hidden or locked with the late colour.
   					if (visitstatus.equals("Pending") && !quickUseScheduleTimes) {
   						AppUtils.logMessage(3, "new branch for pending windowed locker", context);
   						AppUtils.logMessage(3, "schedstart: " + scheduledstartdate + ", schedend: " + scheduledenddate, context);
   						isInWindow = AppUtils.getWindowPosition(((Default)getActivity()).appState, context, scheduledstartdate, scheduledenddate);
   						AppUtils.logMessage(3, "b.isinwindow: " + isInWindow, context);
   						if (isInWindow == 0) {
   							AppUtils.logMessage(3, "pending.ok", context);
   							labelColor.put(gridStyleOffset, AppUtils.colorFromSwatch(context, "INPROGRESS", ((Default)getActivity()).appState));
   						} else if (isInWindow == -1) {
   							AppUtils.logMessage(3, "pending.too early", context);
   							visitIDs.put(gridStyleSelection, subjectvisitid + "lock");
   							labelColor.put(gridStyleOffset, AppUtils.colorFromSwatch(context, "EARLY", ((Default)getActivity()).appState));
   						} else if (isInWindow == 1) {
   							if (((Default)getActivity()).appState.hideLateVisits) {
   								AppUtils.logMessage(3, "ALEX181206 flag", context);
   								noDisplay.put(gridStyleSelection, gridStyleSelection);
   							} else {
   								AppUtils.logMessage(3, "pending.late", context);
   								visitIDs.put(gridStyleSelection, subjectvisitid + "lock");
   								labelColor.put(gridStyleOffset, AppUtils.colorFromSwatch(context, "LATE", ((Default)getActivity()).appState));
   							}
   						} else {
   							AppUtils.logMessage(3, "EXCEPTION: unhandled branch in scheduling", context);
   							visitIDs.put(gridStyleSelection, subjectvisitid + "lock");
   						}
   					}
   					// In four columns, completed and late visits get white text. In one column,
   					// only completed visits do, and the window test is used to hide rows instead.
   					if (gridStyle >= 4) {
   						if (b_status.equals("1")) {
   							textColor.put(gridStyleText, -1);
   						} else if (isInWindow == 1) {
   							textColor.put(gridStyleText, -1);
   						}
   					} else if (gridStyle == 1) {
   						if (b_status.equals("1")) {
   							textColor.put(gridStyleText, -1);
   						}
   						// isInWindow stays 0 when no window was computed, so visits without dates
   						// are not hidden by this test.
   						if (onlyShowAvailable.equals("1") && isInWindow != 0) {
   							noDisplay.put(gridStyleSelection, gridStyleSelection);
   						}
   					}

   					if (visitstatus.equals("New")) {
   						// Reached only when neither an actual nor a scheduled start exists, so the
   						// opening date must come from the reference visit.
   						if (b_astart.length() == 0) {  // has never been opened
   							String currentStudyVisitID = (String)visitRow.visitAttributes.get("studyvisitid");
   							String referenceVisitID = AppUtils.getTriggerVisitId(context, ((Default)getActivity()).appState, currentStudyVisitID);
   							// An empty trigger visit id falls back to the first study visit, which
   							// was recorded in the hidden branch of this loop.
   							if (referenceVisitID.length() == 0) {
   								referenceVisitID = ((Default)getActivity()).appState.syncTask.firstStudyVisitId;
   							}
   							// When the reference visit has not been recorded yet, none of the
   							// branches below run and the row keeps its unlocked id.
   							if (visitsByStudyVisitId.containsKey(referenceVisitID)) {
   								ResultMapHolder reference = (ResultMapHolder) visitsByStudyVisitId.get(referenceVisitID);
   								String refStatus = (String)reference.entries.get("status");
   								String refAlias = (String)reference.entries.get("aliasname");
   								String refStart = (String)reference.entries.get("actualstartdate");
   								String refEnd = "";
   								try {
   									refEnd = (String)reference.entries.get("actualenddate");
   								} catch (Exception e) {}
   								// A reference with only an end date is measured from that end
   								// date.
   								if (refStart.length() == 0 && refEnd.length() > 0) {
   									refStart = refEnd;
   								}
   								// && binds tighter than ||. The reference counts as not yet done
   								// when it is not completed and is either not status "7", or is
   								// status "7" with no dates at all.
   								if (!refStatus.equals("1") && (!refStatus.equals("7") || refStart.length() <= 0 && refEnd.length() <= 0)) {
   									if (onlyShowAvailable.equals("1")) {
   										noDisplay.put(gridStyleSelection, gridStyleSelection);
   									} else {
   										String visitOffset = AppUtils.getVisitOffset(context, ((Default)getActivity()).appState, currentStudyVisitID);
   										if (AppUtils.isNumeric(visitOffset)) {
   											// offset is in seconds
   											String daysFrom = String.valueOf(Double.valueOf(Double.parseDouble(visitOffset) / 86400.0));
   											// Double.toString switches to exponent form below
   											// 10^-3 or from 10^7 upward; for example, an offset of
   											// 86 seconds gives 9.953703703703704E-4 and takes this
   											// branch.
   											if (daysFrom.contains("E")) {
   												visitstatus = "<small>0.000E days from<br>" + refAlias + "</small>";
   											} else {
   												// Truncation keeps the whole days, for example "7.0"
   												// becomes "7" and "0.041666..." becomes "0.041" and
   												// then "0".
   												if (daysFrom.length() > 5) {
   													daysFrom = daysFrom.substring(0, 5);
   												}
   												if (daysFrom.contains(".")) {
   													daysFrom = daysFrom.substring(0, daysFrom.indexOf("."));
   												}
   												visitstatus = "<small>" + daysFrom + " days from<br>" + refAlias + "</small>";
   												try {
   													// Any whole-day value below 1, such as "0" or "-1",
   													// is shown as "After <reference>" instead of a day
   													// count.
   													if (Integer.parseInt(daysFrom) < 1) {
   														visitstatus = "<small>After<br>" + refAlias + "</small>";
   													}
   												} catch (Exception e) {}
   											}
   											// The note repeats the status text on one line by
   											// turning the <br> into a space, then the row is
   											// locked.
   											visitNotes.put(gridStyleSelection, "<small>Opens </small>" + visitstatus.replace("<br>", " "));
   											visitIDs.put(gridStyleSelection, subjectvisitid + "lock");
   										}
   									}
   								} else if (AppUtils.isValidDateString(refStart) && recursionIn < 250) {
   									String visitOffset = AppUtils.getVisitOffset(context, ((Default)getActivity()).appState, currentStudyVisitID);
   									String visitWindow = AppUtils.getEndPoint(context, ((Default)getActivity()).appState, currentStudyVisitID);
   									if (AppUtils.isNumeric(visitOffset)) {
   										AppUtils.updateDependentVisitScheduling(((Default)getActivity()).appState, context, subjectvisitid, refStart, visitOffset, visitWindow);
   										// Not acted on until the loop ends, so every remaining
   										// visit is still processed in this pass before the
   										// rebuild.
   										recursiveCallNeeded = true;
   									} else {
   										AppUtils.logMessage(3, "EXCEPTION schedule.a.unhandled branch: " + displayLabel, context);
   										visitIDs.put(gridStyleSelection, subjectvisitid + "lock");
   										visitstatus = "Unhandled branch";
   									}
   								} else {
   									AppUtils.logMessage(3, "EXCEPTION schedule.b.unhandled branch", context);
   									visitIDs.put(gridStyleSelection, subjectvisitid + "lock");
   									visitstatus = "Unhandled branch";
   								}
   							}
   						}
   					} else if (visitstatus.equals("Completed")) {
   						// Completed rows always get the complete colour; the branches below only
   						// decide locking, hiding and notes.
   						labelColor.put(gridStyleOffset, AppUtils.colorFromSwatch(context, "COMPLETE", ((Default)getActivity()).appState));
   						if (visitDisplayStyle.equals("1")) {
   							if (onlyShowAvailable.equals("1")) {
   								visitIDs.put(gridStyleSelection, subjectvisitid + "lock");
   								noDisplay.put(gridStyleSelection, gridStyleSelection);
   							} else if (((Default)getActivity()).appState.hideOldCompleted.equals("1") && b_astart.length() > 0 && b_aend.length() > 0) {
   								// Compared by prefix, so a completed visit stays visible only when
   								// its actual start or end string begins with today's date string.
   								// An empty date string leaves the row as it is.
   								String today = AppUtils.currentDateString(((Default)getActivity()).appState, 0, false, false);
   								AppUtils.logMessage(3, "zzz.actualstart: " + b_astart + ", actualend: " + b_aend + ", today: " + today, context);
   								if (today.length() > 0) {
   									if (!b_astart.startsWith(today) && !b_aend.startsWith(today)) {
   										visitIDs.put(gridStyleSelection, subjectvisitid + "lock");
   										noDisplay.put(gridStyleSelection, gridStyleSelection);
   									} else {
   										visitNotes.put(gridStyleSelection, AppUtils.localizeLabel(context, ((Default)getActivity()).appState, "Complete", 0, "", false));
   										visitIDs.put(gridStyleSelection, subjectvisitid + "lock");
   									}
   								}
   							}
   						} else if (onlyShowAvailable.equals("1")) {
   							visitIDs.put(gridStyleSelection, subjectvisitid + "lock");
   							noDisplay.put(gridStyleSelection, gridStyleSelection);
   						} else if (((Default)getActivity()).appState.hideOldCompleted.equals("1") && !((Default)getActivity()).appState.portrait
   								&& b_astart.length() > 0 && b_aend.length() > 0) {
   							String today = AppUtils.currentDateString(((Default)getActivity()).appState, 0, false, false);
   							AppUtils.logMessage(3, "zzz.actualstart: " + b_astart + ", actualend: " + b_aend + ", today: " + today, context);
   							if (today.length() > 0 && !b_astart.startsWith(today) && !b_aend.startsWith(today)) {
   								visitIDs.put(gridStyleSelection, subjectvisitid + "lock");
   								noDisplay.put(gridStyleSelection, gridStyleSelection);
   							}
   						}
   					}
   					if (gridStyle >= 4) {
   						// A New visit outside its window gets an empty status cell, since its
   						// window note already carries the information.
   						if (isInWindow != 0 && visitstatus.equals("New")) {
   							labelText.put(gridStyleText * 10 + 3, "");
   						} else if (((Default)getActivity()).appState.portrait) {
   							labelText.put(gridStyleText * 10 + 3, "<i>" + visitstatus + "&nbsp;</i>");
   						} else {
   							labelText.put(gridStyleText * 10 + 3, "<i><big>" + visitstatus + "</big>&nbsp;</i>");
   						}
   					}
   					labelText.put(labelKey, displayLabel);
   					// Advances all three ids together, so the label, cell and text keys of the
   					// next visit stay on the same row.
   					if (!forwardOrder) {
   						gridStyleText--;
   						gridStyleOffset--;
   						gridStyleSelection--;
   					} else {
   						gridStyleText++;
   						gridStyleOffset++;
   						gridStyleSelection++;
   					}
   				} else {
   					// Hidden visits are still kept for the reference lookups
   					String aliasname = (String)visitRow.visitAttributes.get("aliasname");
   					if (aliasname == null) aliasname="";
   					if (aliasname.length() == 0) { 
   						aliasname = AppUtils.getVisitAliasName(context,
   								((Default)getActivity()).appState, studyVisitID);
   					}
   					if (aliasname.contains("-|-") ) {
   						aliasname = AppUtils.resolveMultiText(context, aliasname, ((Default)getActivity()).appState, false, null, null);
   					}
   					if (aliasname.length() == 0) { 
   						aliasname = "n/a";
   					}
   					String b_status = (String)visitRow.visitAttributes.get("status");
   					String b_astart = (String)visitRow.visitAttributes.get("actualstartdate");
   					if (b_astart == null) b_astart="";
   					String b_aend = (String)visitRow.visitAttributes.get("actualenddate");
   					if (b_aend == null) b_aend="";
   					ResultMapHolder sv = new ResultMapHolder();
   					sv.entries.put("status",b_status);
   					sv.entries.put("aliasname", aliasname);
   					sv.entries.put("actualstartdate", b_astart);
   					sv.entries.put("actualenddate", b_aend);
   					// This is how the firstStudyVisitId fallback at the reference lookup finds the
   					// first visit, which never gets a row.
   					visitsByStudyVisitId.put(studyVisitID, sv);
   				}
			}

			// Only the deepest pass reaches the else branch, so the header and the group filter
			// run once, on the final maps.
			if (recursiveCallNeeded) {
				// Visit dates were written by updateDependentVisitScheduling during this pass, so the whole
				// schedule is rebuilt from the visit data. The clears at the top of the method
				// reset every map first.
				buildSchedule(recursionIn + 1);
			} else {
				if (visitDisplayStyle.equals("1")) {
					// The header comes from the study's visit label mask, localized and with its
					// fields replaced. A literal "\n" in it becomes an HTML line break.
					String labelMask = AppUtils.getStudyProperty(context, ((Default)getActivity()).appState, "visitlabelmask",
							"WSchedule.UpdateScheduleUI", false).trim();
					String translatedMask = AppUtils.localizeLabel(context, ((Default)getActivity()).appState, labelMask, 0, "", false);
					String headerText = "<big>" + AppUtils.doFieldReplacements(context, translatedMask, ((Default)getActivity()).appState, false)
							.replace("\\n", "<br>") + "</big>";
					// Count the unlocked visits, leaving out the first row
					numberOpenVisit = 0;
					// Goes through visitIDs in insertion order, which is the order visits were
					// processed. Index 0 is the first processed visit, whatever its row id.
					Iterator rowIterator = visitIDs.entrySet().iterator();
					int row = 0;
					while (rowIterator.hasNext()) {
						if (!((Map.Entry) rowIterator.next()).getValue().toString().endsWith("lock") && row != 0) {
							numberOpenVisit++;
						}
						row++;
					}
					// Zero is shown in dark green and any other count in red. For exactly one,
					// "visits" and "entries" are made singular, so "You have [OPENVISITCOUNT]
					// visits" becomes "You have 1 visit".
					if (numberOpenVisit == 0) {
						labelText.put(300021, headerText.replace("[OPENVISITCOUNT]", "<font color=#006400><b>0</b></font>"));
					} else if (numberOpenVisit == 1) {
						labelText.put(300021, headerText.replace("visits", "visit").replace("entries", "entry")
								.replace("[OPENVISITCOUNT]", "<font color=red><b>" + numberOpenVisit + "</b></font>"));
					} else {
						labelText.put(300021, headerText.replace("[OPENVISITCOUNT]", "<font color=red><b>" + numberOpenVisit + "</b></font>"));
					}
				}
				// Runs after all other rules, so group filtering can only add rows to noDisplay,
				// never show a row hidden earlier.
				applyVisitGroupFilter();
				AppUtils.logMessage(3, "updatescheduleui time: " + String.valueOf(SystemClock.uptimeMillis() - updatescheduleui_start_time), context);
			}

	    } catch (Exception e) {
	        AppUtils.logMessage(3,"EXCEPTION.UpdateScheduleUI: " + e.toString(), context);
			e.printStackTrace();
		}
	}
	
	/**
	 * visit is the text base id (3000 + row index). Column 0 is always recoloured, and columns 1
	 * to 3 only in the four-column layout.
	 */
	final void setRowTextColor(int visit, int color) {

		try {
			final TextView labelTextLocal = (TextView) getActivity().findViewById(visit * 10);
			labelTextLocal.setTextColor(color);
			
			if(numberColumn == 4) {
				final TextView subjectvisitidTextLocal = (TextView) getActivity().findViewById((visit * 10) + 1);
				final TextView scheduledstartdateTextLocal = (TextView) getActivity().findViewById((visit * 10) + 2);
				final TextView statusTextLocal = (TextView) getActivity().findViewById((visit * 10) + 3);								
				
				subjectvisitidTextLocal.setTextColor(color);
				scheduledstartdateTextLocal.setTextColor(color);
				statusTextLocal.setTextColor(color);
			}
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION: " + e.toString(), context);
			e.printStackTrace();
		}
	}
	
	/**
	 * visit is the row id itself (1000 + row index), as used for the keys of noDisplay.
	 */
	final void hideRow(int visit) {
		try {
			final LinearLayout aGridButton = (LinearLayout) getActivity().findViewById(visit);
			aGridButton.setVisibility(View.GONE);
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.SubUpdateScheduleMakeInvisible: " + e.toString(), context);
			e.printStackTrace();
		}
	}
	
	/**
	 * visit is the cell base id (2000 + row index), the same key labelColor uses; the extra
	 * columns are coloured only in four-column style.
	 */
	final void setRowBackgroundColor(int visit, int color) {

		try {
    		int gridStyleDisplay; 
    		if(visitDisplayStyle.equals("1")) {
    			gridStyleDisplay = 1;
    		} else {
    			gridStyleDisplay = 4;
    		} 		
			
			final LinearLayout labelButton = (LinearLayout) getActivity().findViewById(visit * 10 + 0);
			
			if(gridStyleDisplay == 1) {
				labelButton.setBackgroundColor(color);
			} else {
				labelButton.setBackgroundColor(color);
			}
			
			if(gridStyleDisplay == 4) {
				final LinearLayout subjectvisitidButton = (LinearLayout) getActivity().findViewById(visit * 10 + 1);
				final LinearLayout scheduledstartdateButton = (LinearLayout) getActivity().findViewById(visit * 10 + 2);
				final LinearLayout statusButton = (LinearLayout) getActivity().findViewById(visit * 10 + 3);
				subjectvisitidButton.setBackgroundColor(color);
				scheduledstartdateButton.setBackgroundColor(color);
				statusButton.setBackgroundColor(color);
			}
			
		}  catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.UpdateScheduleRowBGColor: " + e.toString(), context);
			e.printStackTrace();
		}

	}
	
	/**
	 * Works on the row in autoScrollToRow. It asks for the password only when the study visit is
	 * password protected and the visit is not completed ("1"); otherwise it goes straight to
	 * endPatientModeAndOpen.
	 */
	final void continueLoadingViaSubjectId() {					// Sequence from clicking a grid button
		
		AppUtils.logMessage(3, "STARTING: ContinueLoadingVisitViaSubjectVisitID", context);
		try {
			final String subjectVisitID = ((String)visitIDs.get(autoScrollToRow)).replace("lock", "");
			final String studyVisitID = AppUtils.getVisitValue(context, ((Default)getActivity()).appState, subjectVisitID, "studyvisitid");

			// A null study visit id or status means the visit is no longer in the current
			// configuration; the user gets a toast and nothing opens.
			if (studyVisitID == null) {
				Toast.makeText(context, "A.Study configuration changes prevent loading this visit", Toast.LENGTH_LONG).show();
				AppUtils.logMessage(3, "EXCEPTION.A.Study_Config_Changes: " + subjectVisitID, context);
			} else {
				
				final String visitStatus = AppUtils.getVisitValue(context, ((Default)getActivity()).appState, subjectVisitID, "status");

				if (visitStatus == null) {
					Toast.makeText(context, "B.Study configuration changes prevent loading this visit", Toast.LENGTH_LONG).show();
					AppUtils.logMessage(3, "EXCEPTION.B.Study_Config_Changes: " + visitStatus, context);
				} else {
					final String passwordProtectedMode = AppUtils.getStudyVisitField(context, ((Default)getActivity()).appState, studyVisitID, "passwordprotected");
					if ((passwordProtectedMode.equals("1")) && (!visitStatus.equals("1"))) {
						promptPatientModeOk();

					} else {
						endPatientModeAndOpen();
					}
				}
			}

		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION: " + e.toString(), context);
			e.printStackTrace();
		}
	}

	/**
	 * Sets modeDialog and starts Default's progress-then-background sequence, which carries on the
	 * load outside this fragment.
	 */
	final void endPatientModeAndOpen() {							// End patient mode and open the form.

		AppUtils.logMessage(3, "STARTING: EndOfPatientModeIntercept", context);
		try {
			((Default)getActivity()).appState.modeDialog = "LOADFULLDBSTATIC_THEN_RETURN_TO_WSCHEDULE";
			((Default)getActivity()).showProgressThenBg(false);			
			
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION: " + e.toString(), context);
			e.printStackTrace();
		}
	}

	/**
	 * Sets userPasswordMode so the dialog offers Cancel, and sets dialogChoice 3 on the activity
	 * before showing it.
	 */
	private void promptPatientModeOk() {
		// prompt to end patient mode and then open the study

		AppUtils.logMessage(3, "STARTING: PromptPatientModeOK", context);
		try {
			userPasswordMode = true;
			((Default)getActivity()).dialogChoice = 3;

			showUserPinDialog();
			
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION: " + e.toString(), context);
			e.printStackTrace();
		}

	}

	/**
	 * The entered password goes to a PinPromptListener bound to this fragment. The dialog is sized
	 * from the display size captured in onCreateView.
	 */
	final void showUserPinDialog() {

		AppUtils.logMessage(3, "STARTING: StartDialogPromptForUserPin", context);
		try {
			NoteEditDialog noteEditor = new NoteEditDialog(getActivity(),
					AppUtils.currentDateString(((Default)getActivity()).appState, 0, true, false),
					new PinPromptListener(this),
					((Default)getActivity()).appState,
					"0",
					"",
					"",
					AppUtils.getFontSetting(context, ((Default)getActivity()).appState, "2big"),
					"StartDialogPromptForUserPin",
					((Default)getActivity()).mycolors);
			noteEditor.dialogWidth = displayWidth;
			noteEditor.dialogHeight = displayHeight;
			noteEditor.title = "Required Authentication Event";
			if (!userPasswordMode) {
				noteEditor.description = "<font color=red><big><b>To the Clinician:</b><br><br>The subject has cancelled their login, enter the clinician password to return to the visit schedule:</big></font>"; 
			} else {
				noteEditor.description = "<font color=red><big><b>To the Clinician:</b><br><br>Enter your user password to acknowledge the correct subject is taking control of the tablet in kiosk mode:</big></font>"; 
			}
			noteEditor.title = AppUtils.localizeLabel(context,
					((Default)getActivity()).appState, "Enter Kiosk Mode", 0, "", false);
			noteEditor.description = AppUtils.localizeLabel(context,
					((Default)getActivity()).appState, "Password", 0, "", false);
			noteEditor.text = "";
			noteEditor.passwordMode = true;
			noteEditor.showClear = false;
			// Cancel is offered only in user-password mode.
			noteEditor.showCancel = userPasswordMode;
			noteEditor.show();
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION: " + e.toString(), context);
			e.printStackTrace();
		}

	}

    /**
     * Shows the visit's long-press text as a general note titled with the current visit name.
     */
    private void longPressOverride() {								// Open the patient form on optionoverride

		AppUtils.logMessage(3, "STARTING: LongPressOverrideExecutive", context);
		try {
    		String optionoverride = AppUtils.getVisitLongPressInfo(context, ((Default)getActivity()).appState);
    		String desc = ((Default)getActivity()).appState.currentVisitName;
			((Default)getActivity()).showGeneralNote(desc, optionoverride, false);
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.LongPressOverrideExecutive: " + e.toString(), context);
			e.printStackTrace();
		}
    }
    
    /**
     * Does nothing when the selected group is "All Groups". Otherwise it hides every row whose
     * study visit group differs, with an empty or missing group counted as "Default". Rows are
     * walked by id from 1000, in the same order onCreateView built them.
     */
    private void applyVisitGroupFilter() {

		AppUtils.logMessage(3, "STARTING: VisitGroupFilterUI", context);
		try {
			if(!((Default)getActivity()).appState.visitGroup.equals("All Groups")) {
	    		for (int x2 = 0; x2 < numberVisit; x2++) {
	    			int drawIt = BUTTON_GRIDSTYLE1 + x2;
	    			String subjectVisitID = ((String)visitIDs.get(drawIt)).replace("lock", "");
	    			String studyvisitid = AppUtils.getVisitValue(context, ((Default)getActivity()).appState, subjectVisitID, "studyvisitid");
	    			String group = AppUtils.getStudyVisitField(context, ((Default)getActivity()).appState, studyvisitid, "visitgroup");
	    			if(group == null) {
	    				group = "Default";
	    			} else if(group.length() == 0) {
	    				group = "Default";
	    			}
	    			if(!group.equals(((Default)getActivity()).appState.visitGroup)) {
	    				noDisplay.put(drawIt, drawIt);
	    			}
	    		}
			}
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.VisitGroupFilterUI: " + e.toString(), context);
			e.printStackTrace();
		}
    }

	/**
	 * Prepares the app state for the visit in autoScrollToRow and finishes the visit load. It does
	 * not touch views.
	 */
	public void continueLoadingInBackground() {					// BG load the study
		
		AppUtils.logMessage(3, "STARTING: ContinueLoadingOfStudyVisitBG", context);
		try {
			final String subjectVisitID = ((String)visitIDs.get(autoScrollToRow)).replace("lock", "");
			AppUtils.prepareGlobalsForFormLoad(context, ((Default)getActivity()).appState, "ContinueLoadingOfStudyVisit", subjectVisitID, false, "");
			AppUtils.finishVisitLoad(context, ((Default)getActivity()).appState);
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.ContinueLoadingOfStudyVisitBG: " + e.toString(), context);
			e.printStackTrace();
		}
	}
	
	public void continueLoadingForeground() {
		// after BG load, load the study visit 
		
		AppUtils.logMessage(3, "STARTING: ContinueLoadingOfStudyVisitFG", context);
		try {

			// longPressMode is cleared before use, so the override applies to one load only.
			if (longPressMode) {
				longPressMode = false;
				longPressOverride();
			} else {
				// NORMAL ISF STARTUP
				((Default)getActivity()).appState.overrideMode = false;
				// The normal path clears overrideMode, switches to the next form to do, writes an
				// analytics event for opening the visit, marks the activity dirty and restarts its
				// normal load.
				final String firstForm = AppUtils.getNextFormToDo(context, ((Default)getActivity()).appState); // load first form
				AppUtils.smartSwitchByVisitSurveyId(((Default)getActivity()).appState, "", firstForm, context, "WSchedule.openForm");

				AnalyticsTracker.writeEventFile(context, 1085, 
						((Default)getActivity()).appState, "",
						"Opening visit " + AppUtils.getSubjectAliasName(this.context, ((Default)getActivity()).appState, ((Default)getActivity()).appState.subjectVisitId),
						"", "", "WSchedule.ContinueLoadingOfStudyVisit");
				((Default)getActivity()).dirtyFlag = 1;
				((Default)getActivity()).restartNormalLoad();		
			}

		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.ContinueLoadingOfStudyVisitFG: " + e.toString(), context);
			e.printStackTrace();
		}
	}
	
	/**
	 * The reason entered goes to a SoftCheckOverrideListener, and cancelling goes to an
	 * EmptyCancelListener; both are bound to this fragment.
	 */
	public void showOutOfWindowDialog() {
		
		AppUtils.logMessage(3, "STARTING: StartDialogWindowSoftCheck", context);
		try {
			ReasonDialog reasonDialog = new ReasonDialog(
					getActivity(),
					AppUtils.currentDateString(((Default)getActivity()).appState, 0, true, false),
					new SoftCheckOverrideListener(this),
					((Default)getActivity()).appState,
					"onlyloggedinuser",
					false,
					((Default)getActivity()).mycolors);
			reasonDialog.dialogWidth = displayWidth;
			reasonDialog.dialogHeight = displayHeight;
			reasonDialog.title = "Visit is Out of Window - " + ((Default)getActivity()).appState.currentVisitName;
			reasonDialog.description = "<big>Open the visit out of window? Please fill out the form to proceed:</big>";
						
			reasonDialog.setOnCancelListener(new EmptyCancelListener(this));

			reasonDialog.show();
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION: " + e.toString(), context);
			e.printStackTrace();
		}
	}
	
	/**
	 * Choice 0 is always the full schedule. Each distinct group value then gets the loop counter
	 * as its key.
	 */
	public void showVisitGroupSelect() {
		AppUtils.logMessage(3, "STARTING: StartDialogVisitGroupSelect", context);
		try {
			LinkedHashMap choicesLocal = new LinkedHashMap();
			choicesLocal.put(0, "Show complete schedule (All visits)");
			int x = 1;
			Iterator iterator = visitGroups.entrySet().iterator();	
   			while (iterator.hasNext()) {
   				Map.Entry me = (Map.Entry) iterator.next();
   				// Duplicate group values are skipped but still advance x. Groups A, A, B therefore
   				// give keys 0, 1 and 3.
   				if(!choicesLocal.containsValue((String)me.getValue())) {
   					choicesLocal.put(x, (String)me.getValue());
   				}
   				x++;
			}
   			ChoiceDialog chooser = new ChoiceDialog(
					getActivity(),
					AppUtils.currentDateString(((Default)getActivity()).appState, 0, true, false),
					new VisitGroupSelectListener(this),
					choicesLocal,
					false,
					((Default)getActivity()).mycolors);
   			chooser.theme = ((Default)getActivity()).appState;
			chooser.dialogWidth = displayWidth;
			chooser.dialogHeight = displayHeight;
			chooser.title = "Select Visit Group";
			chooser.description = "<br>Use this to filter the schedule to a shorter list:<br><br>";
			chooser.showClose = true;
			
			chooser.setOnCancelListener(new ResetOnCancelListener2(this));

			chooser.show();
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.StartDialogVisitGroupSelect: " + e.toString(), context);
			e.printStackTrace();
		}
	}	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The schedule is computed on a new thread so the view hierarchy created in onCreateView
		// is already in place when run starts.
		Thread thread = new Thread(this);
		thread.start();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Must run before any other member, because buildSchedule and the helpers log through this
		// context.
		context = getActivity().getApplicationContext();
		
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        displayWidth = display.getWidth();
        displayHeight = display.getHeight();

		ViewGroup rootView;
		try {
			final LinearLayout outPane = new LinearLayout(context);	// main container
			outPane.setOrientation(LinearLayout.VERTICAL);
			outPane.setGravity(Gravity.TOP | Gravity.LEFT);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			outPane.setBackgroundColor(Color.GRAY);
			outPane.setLayoutParams(params);

			// The schedule grid is built only in layout mode 0; other modes get just the shadowed
			// empty panel.
			if (((Default)getActivity()).appState.layoutMode == 0) {

				numberColumn = 4;
	
				visitLabelMask = AppUtils.getStudyProperty(context, ((Default)getActivity()).appState, "visitlabelmask", "WSchedule.onCreateView", false);
				
				visitDisplayStyle = (String) ((Default)getActivity()).appState.syncTask.studyAttributes
						.get("visitdisplaystyle");
				if (visitDisplayStyle == null) {
					visitDisplayStyle = "0";
				}
	
				visitRounding = (String) ((Default)getActivity()).appState.syncTask.studyAttributes
						.get("visitrounding");
				if (visitRounding == null) {
					visitRounding = "3";
				}
	
				onlyShowAvailable = (String) ((Default)getActivity()).appState.syncTask.studyAttributes
						.get("onlyshowavailablevisits");
				if (onlyShowAvailable == null) {
					onlyShowAvailable = "0";
				}
	
				if (visitDisplayStyle.equals("1")) {
					numberColumn = 1;
				} else {
					numberColumn = 4;
				}
				
				// In landscape, 20 pixels are taken off the left-pane width.
				int width_offset;
				if (((Default)getActivity()).appState.portrait) {
					width_offset = ((Default)getActivity()).leftWidth();
				} else {
					width_offset = ((Default)getActivity()).leftWidth() - 20;
				}
				
				// first column gets 4/10 of the width, the others 2/10 each
				int width = width_offset / numberColumn; 
				// With width_offset 1000 in four columns, the first column is 400 and each of the
				// other three is 200, which adds up to the full 1000. In one column, both widths
				// are 1000.
				int width2 = width_offset / numberColumn;
				if(numberColumn == 4) {
					width = (width_offset * 4) / 10;
					width2 = (width_offset * 2) / 10;
				}
	
				numberVisit = AppUtils.countUnfinishedVisits(context, ((Default)getActivity()).appState);
				// Capped at 250 so the id ranges of rows, cells and texts stay apart;
				// buildSchedule stops at the same count.
				if (numberVisit > 250) numberVisit = 250;
				
	    		visitGroups = AppUtils.seekVisitGroupMap(context, ((Default)getActivity()).appState);
	    		// The group bar, with the current group name and a Change group button, appears
	    		// only when there is more than one visit group.
	    		if(visitGroups.size() > 1) {	
	    			
	    			final LinearLayout groupBar = AppUtils.createLinearLayout(context, "vert", width_offset, 0, Gravity.CENTER, Color.WHITE, 0);
	    			groupBar.addView(AppUtils.createSizedLayout(context, AppUtils.percentOf(displayWidth, 1), AppUtils.percentOf(displayWidth, 1)));
	    			final LinearLayout bar = AppUtils.createLinearLayout(context, "hor", 0, 0, Gravity.CENTER, Color.rgb(0, 127, 0), 0);
	    			bar.addView(AppUtils.createSizedLayout(context, AppUtils.percentOf(displayWidth, 1), AppUtils.percentOf(displayWidth, 1)));
	    			
	    			final LinearLayout barText = AppUtils.createLinearLayout(context, "vert", 0, 0, Gravity.CENTER, 0, 0);
					final TextView visitGroupTextTitle = new TextView(context);
					visitGroupTextTitle.setTextColor(Color.WHITE);
					visitGroupTextTitle.setText(Html.fromHtml("<b>Currently Showing Visit Group:</b>"));
					barText.addView(visitGroupTextTitle);			
					final TextView visitGroupTextVal = new TextView(context);
					visitGroupTextVal.setTextColor(Color.WHITE);
					visitGroupTextVal.setText(Html.fromHtml("<big><b>" + ((Default)getActivity()).appState.visitGroup + "</b></big>"));
		    		barText.addView(visitGroupTextVal);
					bar.addView(barText);
					bar.addView(AppUtils.createSizedLayout(context, AppUtils.percentOf(displayWidth, 3), AppUtils.percentOf(displayWidth, 3)));
					
					final LinearLayout barChangeGroup = AppUtils.createLinearLayout(context, "vert", 0, 0, Gravity.CENTER, 0, 0);						
					barChangeGroup.addView(AppUtils.createSizedLayout(context, AppUtils.percentOf(displayWidth, 1), AppUtils.percentOf(displayWidth, 1)));
	    			final Button addVisitGroup = AppUtils.createStyledButton(context, ((Default)getActivity()).appState, 0, 0, 0, "Change group", false, false, true);
	    	        addVisitGroup.setOnClickListener(new VisitGroupClickListener(this));		    			
					barChangeGroup.addView(addVisitGroup);
					barChangeGroup.addView(AppUtils.createSizedLayout(context, AppUtils.percentOf(displayWidth, 1), AppUtils.percentOf(displayWidth, 1)));
					
					bar.addView(barChangeGroup);					
					bar.addView(AppUtils.createSizedLayout(context, AppUtils.percentOf(displayWidth, 1), AppUtils.percentOf(displayWidth, 1)));
					groupBar.addView(bar);
					groupBar.addView(AppUtils.createSizedLayout(context, AppUtils.percentOf(displayWidth, 1), AppUtils.percentOf(displayWidth, 1)));
					outPane.addView(groupBar);
	    		}

	    		// Row height is the height of four lines of text
	    		final TextView measureText = new TextView(context);
	    		measureText.setText(Html.fromHtml("ABC<br>ABC<br>ABC<br>ABC"));
	    		measureText.measure(0, 0);
	    		// measure(0, 0) uses unspecified size limits, so the height is the text's natural
	    		// height.
	    		final int rowHeight = measureText.getMeasuredHeight();

	    		final LinearLayout gridPane = AppUtils.createLinearLayout(context, "vert", width_offset, 0, Gravity.CENTER, 0, 0);
	    		// One-column style gets a small spacer and an ellipsis header sized to two thirds
	    		// of a row; four-column style gets the standard header.
	    		if (visitDisplayStyle.equals("1")) {
	    			gridPane.addView(AppUtils.createSizedLayout(context, 5, 5));
	    			gridPane.addView(AppUtils.getEllipsisHeader(context, width_offset, width, ((Default)getActivity()).appState, rowHeight * 2 / 3));
	    		} else {
	    			gridPane.addView(AppUtils.getScheduleHeaderLLStyleStandard(context, width_offset, width, width2));
	    		}

	    		// These three counters must advance together, once per row, to give row i the ids
	    		// 1000+i, 3000+i and 2000+i that buildSchedule uses as keys.
	    		int rowId = BUTTON_GRIDSTYLE1;
	    		int textId = BUTTON_STATUS;
	    		int cellId = BUTTON_GRIDSTYLE4;
	    		for (int x2 = 0; x2 < numberVisit; x2++) {
	    			final LinearLayout row = AppUtils.createLinearLayout(context, "hor", width_offset, 0, Gravity.CENTER, 0, rowId);
	    			row.setOnClickListener(new VisitButtonClickListener(this));
	    			row.setOnLongClickListener(new VisitButtonLongClickListener(this));
	    			for (int column = 0; column < numberColumn; column++) {
	    				final LinearLayout cell;
	    				if (numberColumn == 4) {
	    					if (column == 0) {
	    						cell = AppUtils.createLinearLayout(context, "vert", width, 0, Gravity.CENTER, 0, 0);
	    					} else {
	    						cell = AppUtils.createLinearLayout(context, "vert", width2, 0, Gravity.CENTER, 0, 0);
	    					}
	    				} else {
	    					cell = AppUtils.createLinearLayout(context, "vert", width, 0, Gravity.CENTER, 0, 0);
	    				}
	    				cell.addView(AppUtils.createSizedLayout(context, 5, 5));
	    				// The grey background view carries the cell id (cellId*10 + column) that
	    				// setRowBackgroundColor looks up.
	    				final LinearLayout cellBackground = AppUtils.createLinearLayout(context, "vert", (numberColumn == 4 && column > 0) ? width2 : width, rowHeight, Gravity.CENTER,
	    						Color.rgb(204, 204, 204), cellId * 10 + column);
	    				final TextView cellText = new TextView(context);
	    				cellText.setId(textId * 10 + column);
	    				cellText.setTextColor(Color.BLACK);
	    				// Each cell starts with a "." placeholder. The split gives four entries,
	    				// so any column index from 0 to 3 has one.
	    				cellText.setText(Html.fromHtml(".|.|.|.".split("\\|")[column]));
	    				cellText.setGravity(Gravity.CENTER);
	    				cellBackground.addView(cellText);
	    				cell.addView(cellBackground);
	    				row.addView(cell);
	    			}
	    			rowId++;
	    			gridPane.addView(row);
	    			textId++;
	    			cellId++;
	    		}
	    		outPane.addView(gridPane);
	    		outPane.addView(AppUtils.createSizedLayout(context, 5, 5));
			}
			
			final LinearLayout totalPanel = AppUtils.createLinearLayout(context, "hor", LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, Gravity.CENTER, 0, 0);
			// The minimum height of one display height keeps the panel at least screen-tall even
			// with few rows.
			totalPanel.setMinimumHeight(displayHeight);
			
			final LinearLayout shadowdiv = AppUtils.createLinearLayout(context, "vert", 1, LinearLayout.LayoutParams.FILL_PARENT, Gravity.LEFT, 0, 0);
			shadowdiv.setBackgroundDrawable(
					context.getResources().getDrawable(R.drawable.shadow)
			);
			totalPanel.addView(shadowdiv);
	    	totalPanel.addView(outPane);
	    	
			// Only layout mode 0 is wrapped in a ScrollView, since only that mode has a grid of up
			// to 250 rows.
			if (((Default)getActivity()).appState.layoutMode == 0) {
				ScrollView scrollView = new ScrollView(context);
				rootView = scrollView;
				scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
				scrollView.addView(totalPanel);
			} else {
				rootView = totalPanel;
			} 
			
		} catch (Exception e) {
			// On any failure a bare LinearLayout is returned, so the fragment still has a root
			// view.
			AppUtils.logMessage(3, "EXCEPTION.onCreateView: " + e.toString(), context);
			e.printStackTrace();
			rootView = new LinearLayout(context);
		}
		return rootView;
	}


	@Override
	public void run() {
		try {
			// buildSchedule is called only in layout mode 0, the only mode where onCreateView
			// built rows.
			if ( ((Default)getActivity()).appState.layoutMode == 0) {
				buildSchedule(0);
			}
			// Sent whether or not the schedule was built, and also after a failed build, because
			// buildSchedule catches its own exceptions.
			messageHandler.sendEmptyMessage(0);
		} catch (Exception e) {
			AppUtils.logMessage(3, "EXCEPTION.wschedule.run: " + e.toString(), context); 
			e.printStackTrace();
		}

	}

}
