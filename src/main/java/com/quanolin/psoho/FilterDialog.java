/*
 * Builds a dialog that lists a study's four stored filters as buttons and routes clicks to
 * pickers. onCreate reads filter1 to filter4 from tblandroid5 for settings.studyId and labels each
 * slot button, showing "None" for an empty value. A slot button's listener sets selectedSlot and
 * calls showFilterSelect; that picker's result listener writes the choice back, sends "[RESPAWN]"
 * to listener and dismisses this dialog. "Create/Edit Filters" calls showFilterEditor, which
 * reopens itself on "[RESPAWN]", and OK sends "[OK]" and dismisses. width, title and description
 * are read in onCreate, so set them before show().
 */
package com.quanolin.psoho;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Shows the four filter slots stored in tblandroid5 for settings.studyId. A slot button opens the
 * filter picker, and "Create/Edit Filters" opens the editor.
 */
public class FilterDialog extends Dialog {
    /**
     * Used to build every view, open the DbAdapter and show toasts; the helper listeners reach it
     * through this field as well.
     */
    Context context;
    /**
     * Receives "[OK]" from the OK button and "[RESPAWN]" from FilterSelectResultListener after a
     * slot has been saved.
     */
    FilterResultListener2 listener;
    /**
     * Supplies studyId for the database row, the background and text colours, and is handed on to
     * both pickers.
     */
    QueryRecord settings;
    /**
     * Sizes the layout: the minimum width is 9/10 of it and each button is 30 percent of it via
     * AppUtils.percentOf. Both pickers copy it.
     */
    public int width = 400;
    /**
     * Copied to both pickers when they are opened.
     */
    public int height = 400;
    /**
     * Rendered by AppUtils.createTitleSection in onCreate; assign it before show() for it to take
     * effect.
     */
    public String title = "dialog title";
    /**
     * Wrapped in <big> and parsed with Html.fromHtml, so any markup in it is rendered.
     */
    public String description = "dialog desc";
    /**
     * Set to 1 to 4 by the slot button listeners just before showFilterSelect;
     * FilterSelectResultListener appends it to "filter" to pick the column it updates.
     */
    int selectedSlot = 0;

    /**
     * Applies R.style.ThemeDialogCustom and keeps context, listener and settings for onCreate and
     * the listeners.
     */
    public FilterDialog(Context context, String title, FilterResultListener2 listener, QueryRecord settings) {
        super(context, R.style.ThemeDialogCustom);
        this.context = context;
        this.listener = listener;
        this.settings = settings;
    }

    /**
     * Opens the picker for the slot already stored in selectedSlot, with a current date string
     * from AppUtils and this dialog's size. This dialog stays open; FilterSelectResultListener
     * dismisses it after the choice is saved.
     */
    final void showFilterSelect() {
        NoFilterPickerDialog const_d = new NoFilterPickerDialog(this.context, AppUtils.currentDateString(this.settings, 0, true, false), new FilterSelectResultListener(this), this.settings);
        const_d.width = this.width;
        const_d.height = this.height;
        const_d.title = "Filter Select";
        const_d.description = "Choose which filter to be enabled, or 'No Filter' to clear";
        const_d.show();
    }

    /**
     * Each call creates a new FilterPickerDialog with the same size; FilterEditorResultListener
     * calls this again on "[RESPAWN]", so the editor can be reopened repeatedly.
     */
    final void showFilterEditor() {
        FilterPickerDialog const_d = new FilterPickerDialog(this.context, AppUtils.currentDateString(this.settings, 0, true, false), new FilterEditorResultListener(this), this.settings);
        const_d.width = this.width;
        const_d.height = this.height;
        const_d.title = "Filter Editor";
        const_d.description = "Choose which filter to be edited, or click 'Create New Filter'";
        const_d.show();
    }

    /**
     * Called by FilterEditorResultListener for any editor result other than "[RESPAWN]".
     */
    final void onEditorDone() {
    }

    @Override // android.app.Dialog
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout rootLayout = new LinearLayout(this.context);
        // Orientation 1 is LinearLayout.VERTICAL, and gravity 17 centres the children.
        rootLayout.setOrientation(1);
        rootLayout.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
        rootLayout.setGravity(17);
        // Multiplies before the integer division: a width of 400 gives a minimum of 400 * 9 / 10 =
        // 360.
        rootLayout.setMinimumWidth(this.width * 9 / 10);
        rootLayout.setBackgroundColor(this.settings.dialogBackgroundColor);
        // Must come before setContentView at the end of onCreate, because window features can only
        // be requested before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        rootLayout.addView(AppUtils.createTitleSection(this.context, this.settings, this.title, this.width, 90, false, false));
        rootLayout.addView(AppUtils.createSizedLayout(this.context, 10, 10));
        // Runs exactly once and builds the single description row.
        for (int i = 0; i < 1; i++) {
            LinearLayout descRow = new LinearLayout(this.context);
            descRow.setPadding(10, 5, 10, 5);
            descRow.setOrientation(0);
            descRow.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
            TextView descTextView = new TextView(this.context);
            descTextView.setGravity(3);
            descTextView.setTextColor(this.settings.textColor);
            descTextView.setText(Html.fromHtml("<big>" + this.description + "</big>"));
            descRow.addView(descTextView);
            rootLayout.addView(descRow);
        }
        String filter1 = "";
        String filter2 = "";
        String filter3 = "";
        // Created outside the try so the query below can open and close it in one block.
        DbAdapter db = new DbAdapter(this.context);
        String filter4 = "";
        try {
            db.openRead(this.context);
            // Thirteen columns are selected, but only indexes 0 to 3, the four filter slots, are
            // read here.
            Cursor cursor = db.query("SELECT filter1,filter2,filter3,filter4,sort1,sort2,sort3,sort1type,sort2type,sort3type,sort1dir,sort2dir,sort3dir from tblandroid5 where studyid=" + this.settings.studyId);
            // Without a row for the study, all four slots stay empty and are labelled "None".
            if (cursor.moveToFirst()) {
                filter1 = cursor.getString(0);
                filter2 = cursor.getString(1);
                filter3 = cursor.getString(2);
                filter4 = cursor.getString(3);
            } else {
                filter4 = "";
                filter3 = "";
                filter2 = "";
                filter1 = "";
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            // A failure while opening or querying only shows a toast; the layout is still built,
            // and slots not read by then stay empty and show "None".
            Toast.makeText(this.context, "EXCEPTION 000: " + e.toString(), Toast.LENGTH_LONG).show();
        }
        // An empty value becomes "None", so an empty filter1 renders as "Filter Slot 1: None",
        // with the name in big text.
        String filterLabel1 = filter1.length() == 0 ? "None" : filter1;
        String filterLabel2 = filter2.length() == 0 ? "None" : filter2;
        String filterLabel3 = filter3.length() == 0 ? "None" : filter3;
        String filterLabel4 = filter4.length() == 0 ? "None" : filter4;
        LinearLayout slot1Row = new LinearLayout(this.context);
        slot1Row.setPadding(0, 10, 0, 10);
        slot1Row.setOrientation(1);
        slot1Row.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
        slot1Row.setGravity(17);
        Button slot1Button = new Button(this.context);
        // The slot buttons take ids 80 to 83 in slot order, and the editor button takes 84.
        slot1Button.setId(80);
        slot1Button.setGravity(3);
        // The stored filter text goes into the HTML unescaped, so markup characters in a filter
        // name are parsed rather than shown.
        slot1Button.setText(Html.fromHtml("Filter Slot 1: <big>" + filterLabel1 + "</big>"));
        slot1Button.setWidth(AppUtils.percentOf(this.width, 30));
        // Each slot has its own listener class, which sets selectedSlot to that slot's number
        // before opening the picker.
        slot1Button.setOnClickListener(new FilterSlot1ClickListener(this));
        slot1Row.addView(slot1Button);
        rootLayout.addView(slot1Row);
        LinearLayout slot2Row = new LinearLayout(this.context);
        slot2Row.setPadding(0, 10, 0, 10);
        slot2Row.setOrientation(1);
        slot2Row.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
        slot2Row.setGravity(17);
        Button slot2Button = new Button(this.context);
        slot2Button.setId(81);
        slot2Button.setGravity(3);
        slot2Button.setText(Html.fromHtml("Filter Slot 2: <big>" + filterLabel2 + "</big>"));
        slot2Button.setWidth(AppUtils.percentOf(this.width, 30));
        slot2Button.setOnClickListener(new FilterSlot2ClickListener(this));
        slot2Row.addView(slot2Button);
        rootLayout.addView(slot2Row);
        LinearLayout slot3Row = new LinearLayout(this.context);
        slot3Row.setPadding(0, 10, 0, 10);
        slot3Row.setOrientation(1);
        slot3Row.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
        slot3Row.setGravity(17);
        Button slot3Button = new Button(this.context);
        slot3Button.setId(82);
        slot3Button.setGravity(3);
        slot3Button.setText(Html.fromHtml("Filter Slot 3: <big>" + filterLabel3 + "</big>"));
        slot3Button.setWidth(AppUtils.percentOf(this.width, 30));
        slot3Button.setOnClickListener(new FilterSlot3ClickListener(this));
        slot3Row.addView(slot3Button);
        rootLayout.addView(slot3Row);
        LinearLayout slot4Row = new LinearLayout(this.context);
        slot4Row.setPadding(0, 10, 0, 10);
        slot4Row.setOrientation(1);
        slot4Row.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
        slot4Row.setGravity(17);
        Button slot4Button = new Button(this.context);
        slot4Button.setId(83);
        slot4Button.setGravity(3);
        slot4Button.setText(Html.fromHtml("Filter Slot 4: <big>" + filterLabel4 + "</big>"));
        slot4Button.setWidth(AppUtils.percentOf(this.width, 30));
        slot4Button.setOnClickListener(new FilterSlot4ClickListener(this));
        slot4Row.addView(slot4Button);
        rootLayout.addView(slot4Row);
        // Runs once and places OK and "Create/Edit Filters" side by side in a horizontal row.
        for (int i = 0; i < 1; i++) {
            LinearLayout actionRow = new LinearLayout(this.context);
            actionRow.setPadding(25, 25, 25, 25);
            actionRow.setOrientation(0);
            actionRow.setGravity(17);
            actionRow.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
            Button okButton = new Button(this.context);
            okButton.setGravity(17);
            okButton.setText("OK");
            okButton.setWidth(AppUtils.percentOf(this.width, 30));
            okButton.setOnClickListener(new FilterOkClickListener(this));
            actionRow.addView(okButton);
            Button filterEditor = new Button(this.context);
            filterEditor.setText(Html.fromHtml("<small>Create/Edit Filters</small>"));
            filterEditor.setGravity(17);
            filterEditor.setWidth(AppUtils.percentOf(this.width, 30));
            filterEditor.setOnClickListener(new EditFiltersClickListener(this));
            filterEditor.setId(84);
            actionRow.addView(filterEditor);
            rootLayout.addView(actionRow);
        }
        // Every child has been added by this point, so the content view is set once with the
        // complete tree.
        setContentView(rootLayout);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Key codes 3, 4 and 5 return false, which reports them as not handled here. Every other
        // key returns true and is consumed without calling the superclass.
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
