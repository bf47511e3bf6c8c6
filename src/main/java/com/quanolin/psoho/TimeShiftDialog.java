/*
 * Builds a scrollable dialog that edits settings.timeShiftMinutes in place. onCreate splits the
 * total into day, hour and minute parts, shown in TextViews with ids 100 to 102. It also adds
 * eight step buttons with ids 200 to 207, each wired to a TimeShiftButtonListener that maps its id
 * to minutes and calls adjustTime. adjustTime changes the shared settings object directly and
 * rewrites the labels through findViewById, so it only works after onCreate has set the content
 * view. Close sends "[OK]" and dismisses the dialog, and any steps already applied remain in
 * settings.
 */
package com.quanolin.psoho;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Edits settings.timeShiftMinutes, a minute offset added to system time. It is shown as days, hours and
 * minutes, with steps of a week, a day, six hours and five minutes.
 */
public class TimeShiftDialog extends Dialog {
    /**
     * Used to build every view and for AppUtils logging.
     */
    private Context context;
    /**
     * The root layout is 90 percent of it and each step button 35 percent: 400 gives 360 and 140.
     */
    public int width = 400;
    public int height = 400;
    /**
     * Rendered by AppUtils.createTitleSection in onCreate; assign it before show().
     */
    public String title = "dialog title";
    /**
     * Parsed with Html.fromHtml as it is, without the <big> wrapper that FilterDialog adds.
     */
    public String description = "dialog desc";
    /**
     * Shared with the caller: adjustTime changes timeShiftMinutes on this same object, so the
     * caller sees each step as soon as it is applied.
     */
    public QueryRecord settings = null;
    /**
     * Called by TimeShiftOkListener with "[OK]" when Close is pressed.
     */
    TimeShiftResultListener listener = null;

    /**
     * Applies R.style.ThemeDialogCustom and keeps context, settings and listener for onCreate and
     * the button listeners.
     */
    public TimeShiftDialog(Context context, String title, TimeShiftResultListener listener, QueryRecord settings) {
        super(context, R.style.ThemeDialogCustom);
        this.context = context;
        this.settings = settings;
        this.listener = listener;
    }

    // Shifts the stored offset (in minutes) and refreshes the day/hour/minute labels.
    final void adjustTime(int mins) {
        QueryRecord queryRecord = this.settings;
        // The offset has no bounds; steps keep adding to the stored total, which can be negative.
        queryRecord.timeShiftMinutes += mins;
        // These ids are assigned in onCreate; before the content view is set, the lookups find no
        // views.
        TextView filterTitle1 = (TextView) findViewById(100);
        TextView filterTitle2 = (TextView) findViewById(101);
        TextView filterTitle3 = (TextView) findViewById(102);
        // Integer division truncates toward zero, so every part keeps the total's sign. 1505 gives
        // 1 day, 1 hour and 5 minutes, while -65 gives 0 days, -1 hour and -5 minutes.
        int days = this.settings.timeShiftMinutes / 1440;
        int hours = (this.settings.timeShiftMinutes - (days * 1440)) / 60;
        int remainingMins = (this.settings.timeShiftMinutes - (days * 1440)) - (hours * 60);
        // The wording matches the labels built in onCreate, so a label reads the same after a
        // step.
        filterTitle1.setText("Add this many days to the system time: " + days);
        filterTitle2.setText("Add this many hours to the system time: " + hours);
        filterTitle3.setText("Add this many minutes to the system time: " + remainingMins);
    }

    @Override // android.app.Dialog
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.logMessage(1, "STARTING: onCreate", this.context);
        try {
            LinearLayout rootLayout = new LinearLayout(this.context);
            rootLayout.setOrientation(1);
            // The root width is 90 percent of width, computed before dividing: 400 * 90 / 100 =
            // 360.
            rootLayout.setLayoutParams(new LinearLayout.LayoutParams(this.width * 90 / 100, -2));
            rootLayout.setBackgroundColor(this.settings.dialogBackgroundColor);
            rootLayout.setGravity(3);
            // Must come before the setContentView call at the end of the try, because window
            // features cannot be requested after content is added.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            rootLayout.addView(AppUtils.createTitleSection(this.context, this.settings, this.title, this.width, 90, false, false));
            rootLayout.addView(AppUtils.createSizedLayout(this.context, 10, 10));
            // Runs once and builds the single description row.
            for (int i = 0; i < 1; i++) {
                LinearLayout descRow = new LinearLayout(this.context);
                descRow.setPadding(35, 5, 10, 5);
                descRow.setOrientation(0);
                descRow.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
                TextView descTextView = new TextView(this.context);
                descTextView.setGravity(3);
                descTextView.setTextColor(this.settings.textColor);
                descTextView.setText(Html.fromHtml(this.description));
                descRow.addView(descTextView);
                rootLayout.addView(descRow);
            }
            rootLayout.addView(AppUtils.createSizedLayout(this.context, 15, 15));
            // Uses the same split as adjustTime so the first display matches the later updates.
            int days = this.settings.timeShiftMinutes / 1440;
            int hours = (this.settings.timeShiftMinutes - (days * 1440)) / 60;
            int mins = (this.settings.timeShiftMinutes - (days * 1440)) - (hours * 60);
            TextView daysView = new TextView(this.context);
            daysView.setPadding(15, 0, 0, 0);
            // The ids 100 to 102 are what adjustTime uses to find and rewrite these three labels.
            daysView.setId(100);
            daysView.setText("Add this many days to the system time: " + days);
            rootLayout.addView(daysView);
            rootLayout.addView(AppUtils.createSizedLayout(this.context, 15, 15));
            TextView hoursView = new TextView(this.context);
            hoursView.setPadding(15, 0, 0, 0);
            hoursView.setId(101);
            hoursView.setText("Add this many hours to the system time: " + hours);
            rootLayout.addView(hoursView);
            rootLayout.addView(AppUtils.createSizedLayout(this.context, 15, 15));
            TextView minutesView = new TextView(this.context);
            minutesView.setPadding(15, 0, 0, 0);
            minutesView.setId(102);
            minutesView.setText("Add this many minutes to the system time: " + mins);
            rootLayout.addView(minutesView);
            rootLayout.addView(AppUtils.createSizedLayout(this.context, 15, 15));
            LinearLayout weekRow = AppUtils.createLinearLayout(this.context, "hor", 0, 0, 17, 0, 0);
            Button minusWeekButton = AppUtils.createStyledButton(this.context, this.settings, AppUtils.percentOf(this.width, 35), 0, 0, "-1 Week", true, true, true);
            // The buttons come in opposite pairs: week 200/205, day 201/204, six hours 202/203,
            // five minutes 206/207. Changing an id here requires the same change in
            // TimeShiftButtonListener's mapping.
            minusWeekButton.setId(200);
            // Every button gets its own listener instance, and the instances tell the buttons
            // apart only by view id.
            minusWeekButton.setOnClickListener(new TimeShiftButtonListener(this));
            weekRow.addView(minusWeekButton);
            Button plusWeekButton = AppUtils.createStyledButton(this.context, this.settings, AppUtils.percentOf(this.width, 35), 0, 0, "+1 Week", true, true, true);
            plusWeekButton.setId(205);
            plusWeekButton.setOnClickListener(new TimeShiftButtonListener(this));
            weekRow.addView(plusWeekButton);
            rootLayout.addView(weekRow);
            LinearLayout dayRow = AppUtils.createLinearLayout(this.context, "hor", 0, 0, 17, 0, 0);
            Button minusDayButton = AppUtils.createStyledButton(this.context, this.settings, AppUtils.percentOf(this.width, 35), 0, 0, "-1 Day", true, true, true);
            minusDayButton.setId(201);
            minusDayButton.setOnClickListener(new TimeShiftButtonListener(this));
            dayRow.addView(minusDayButton);
            Button plusDayButton = AppUtils.createStyledButton(this.context, this.settings, AppUtils.percentOf(this.width, 35), 0, 0, "+1 Day", true, true, true);
            plusDayButton.setId(204);
            plusDayButton.setOnClickListener(new TimeShiftButtonListener(this));
            dayRow.addView(plusDayButton);
            rootLayout.addView(dayRow);
            LinearLayout hourRow = AppUtils.createLinearLayout(this.context, "hor", 0, 0, 17, 0, 0);
            Button minusHoursButton = AppUtils.createStyledButton(this.context, this.settings, AppUtils.percentOf(this.width, 35), 0, 0, "-6 hours", true, true, true);
            minusHoursButton.setId(202);
            minusHoursButton.setOnClickListener(new TimeShiftButtonListener(this));
            hourRow.addView(minusHoursButton);
            Button plusHoursButton = AppUtils.createStyledButton(this.context, this.settings, AppUtils.percentOf(this.width, 35), 0, 0, "+6 hours", true, true, true);
            plusHoursButton.setId(203);
            plusHoursButton.setOnClickListener(new TimeShiftButtonListener(this));
            hourRow.addView(plusHoursButton);
            rootLayout.addView(hourRow);
            LinearLayout minuteRow = AppUtils.createLinearLayout(this.context, "hor", 0, 0, 17, 0, 0);
            Button minusMinutesButton = AppUtils.createStyledButton(this.context, this.settings, AppUtils.percentOf(this.width, 35), 0, 0, "-5 min", true, true, true);
            minusMinutesButton.setId(206);
            minusMinutesButton.setOnClickListener(new TimeShiftButtonListener(this));
            minuteRow.addView(minusMinutesButton);
            Button plusMinutesButton = AppUtils.createStyledButton(this.context, this.settings, AppUtils.percentOf(this.width, 35), 0, 0, "+5 min", true, true, true);
            plusMinutesButton.setId(207);
            plusMinutesButton.setOnClickListener(new TimeShiftButtonListener(this));
            minuteRow.addView(plusMinutesButton);
            rootLayout.addView(minuteRow);
            rootLayout.addView(AppUtils.createSizedLayout(this.context, 15, 15));
            for (int i = 0; i < 1; i++) {
                LinearLayout closeRow = new LinearLayout(this.context);
                closeRow.setPadding(100, 10, 0, 10);
                closeRow.setOrientation(0);
                closeRow.setGravity(17);
                closeRow.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
                Button okButton = new Button(this.context);
                okButton.setGravity(17);
                okButton.setText(AppUtils.formatHtml("Close", AppUtils.flagG, AppUtils.debugEnabled, true));
                okButton.setTextColor(-16776961);
                // Close only reports "[OK]" and dismisses; the offset has already been written to
                // settings by the steps.
                okButton.setOnClickListener(new TimeShiftOkListener(this));
                closeRow.addView(okButton);
                rootLayout.addView(closeRow);
            }
            rootLayout.addView(AppUtils.createSizedLayout(this.context, 50, 50));
            // The column of rows is tall, so it is placed in a ScrollView to let it scroll when it
            // does not fit.
            ScrollView scrollView = new ScrollView(this.context);
            scrollView.addView(rootLayout);
            setContentView(scrollView);
        } catch (Exception e) {
            // If building fails, the exception is logged and printed, and setContentView may never
            // have been reached.
            AppUtils.logMessage(3, "EXCEPTION: " + e.toString(), this.context);
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key codes 3, 4 and 5 return false and are reported as not handled. Every other key
        // returns true and is consumed without calling the superclass.
        switch (keyCode) {
            case 3:
            case 4:
            case 5:
                return false;
            default:
                return true;
        }
    }
}
