/*
 * Builds the participant list header in code and returns it as the fragment's view. onCreateView
 * reads the study's saved filters and sorts from tblandroid5 and shows them in two side-by-side
 * panels. Below them it adds a quick-search box with Search and optional Clear buttons, then a row
 * with one button per field in the field list. newInstance must run first, because column widths
 * come from the static pageWidth it sets. Android calls onCreateView before onActivityCreated, so
 * the context field is set before onActivityCreated and the attached listeners use it.
 */
package com.quanolin.psoho;

import android.app.Fragment;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.StringTokenizer;

public class ParticipantListFragment extends Fragment  {

    /**
     * Static so newInstance can set it before the instance exists; every instance shares the width
     * from the most recent newInstance call.
     */
    private static int pageWidth = 0;
    /**
     * Width left for header buttons once 1 plus 4 per field is taken from pageWidth; onCreateView
     * recomputes it each time.
     */
    private static int columnWidth = 0;
    private int displayWidth;
    private int displayHeight;
    /**
     * Comma-separated field names; the number of names sets the header column count, and the saved
     * sort names are checked against this string.
     */
    private String fieldList;
    /**
     * Plain-text sort description built in onCreateView, for example "1st (Name Desc)|2nd
     * (Age)|3rd ()" when the third sort is empty.
     */
    private String sortSummary = "";
    private String filterText = "";
    /**
     * Application context saved in onCreateView; the click listeners use it for database access
     * and toasts.
     */
    Context context;

    /**
     * The width goes into a static field, not fragment arguments, so it must be set before
     * onCreateView runs.
     */
    static ParticipantListFragment newInstance(int width) {
        pageWidth = width;
        return new ParticipantListFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Logs event 1050 with the study id; context is already set here because onCreateView ran
        // earlier.
        AnalyticsTracker.writeEventFile(context, 1050,
                ((Default)getActivity()).appState, "", "Subject list loaded for study " + ((Default)getActivity()).appState.studyId, "", "", "WParticipantList2.onActivityCreated");

        ((Default)getActivity()).checkSubjectCache();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        context = getActivity().getApplicationContext();

        // Display size in pixels: the width sizes the search box at 30 percent of the display, and
        // the height becomes the page's minimum height.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        displayWidth = display.getWidth();
        displayHeight = display.getHeight();


        // Empty defaults mean no filter, no sort and not descending if the query fails before
        // assigning them.
        String f1 = "";
        String f2 = "";
        String f3 = "";
        String f4 = "";
        String s1 = "";
        String s2 = "";
        String s3 = "";
        String s1dir = "";
        String s2dir = "";
        String s3dir = "";

        DbAdapter sdba = new DbAdapter(context);
        Cursor sresults = null;

        try {
            sdba.openRead(context);

            // Only the first row for the study is read; the finally block closes the cursor and
            // the adapter on success and on error.
            sresults = sdba.query("SELECT filter1,filter2,filter3,filter4,sort1,sort2,sort3,sort1type," +
                    "sort2type,sort3type,sort1dir,sort2dir,sort3dir from tblandroid5 where studyid=" + ((Default)getActivity()).appState.studyId);

            if (sresults.moveToFirst()) {
                f1 = sresults.getString(0);
                f2 = sresults.getString(1);
                f3 = sresults.getString(2);
                f4 = sresults.getString(3);
                s1 = sresults.getString(4);
                s2 = sresults.getString(5);
                s3 = sresults.getString(6);
                // Sort types are read but not used
                sresults.getString(7);
                sresults.getString(8);
                sresults.getString(9);
                s1dir = sresults.getString(10);
                s2dir = sresults.getString(11);
                s3dir = sresults.getString(12);
            } else {

                // No saved row: the screen shows "Show all records" and blank sort entries, which
                // are not red because contains("") is always true.
                s1dir = s2dir = s3dir = "";
                f1 = f2 = f3 = f4 = "";
                s1 = s2 = s3 = "";

            }

        } catch (Exception eq) {
            // On error the settings keep their empty defaults, so the screen still builds.
            Toast.makeText(context, "err000: " + eq.toString(), Toast.LENGTH_LONG).show();
        } finally {
            // The cursor is still null when openRead or query threw.
            if (sresults != null) {
                sresults.close();
            }
            sdba.close();
        }

        fieldList = AppUtils.getInListValues(context, ((Default)getActivity()).appState, false, "WPartList.onCreateView");

        // fcount stays 1 if fieldList is null, since split then throws; "a,b,c" gives 3, and ""
        // gives 1 because split returns one empty token.
        int fcount = 1;

        try {
            fcount = fieldList.split(",").length;
        } catch (Exception err) { err.printStackTrace(); }
        // Example: pageWidth 800 with 3 fields gives 800 - 1 - 12 = 787, and each header button
        // later gets 787 / 3 = 262 pixels.
        columnWidth = pageWidth - 1 - (fcount * 4);
        AppUtils.logMessage(3, "svswidthadj: " + columnWidth, context);

        // True when any of the four filters is non-empty; only then is a Clear button offered in
        // the filter panel.
        boolean hasFilters = false;

        if (f1.length() > 0) {
            hasFilters = true;
        } else if (f2.length() > 0) {
            hasFilters = true;
        } else if (f3.length() > 0) {
            hasFilters = true;
        } else if (f4.length() > 0) {
            hasFilters = true;
        }

        LinearLayout baseLayout = new LinearLayout(context);
        baseLayout.setOrientation(LinearLayout.VERTICAL);
        baseLayout.setGravity(Gravity.TOP | Gravity.LEFT);
        LinearLayout.LayoutParams mtlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        baseLayout.setLayoutParams(mtlp);

        LinearLayout coreLayout = new LinearLayout(context);
        coreLayout.setOrientation(LinearLayout.HORIZONTAL);
        coreLayout.setGravity(Gravity.LEFT);
        coreLayout.setPadding(15, 10, 0, 15);

        //FILTER
        LinearLayout mainColumnLayout = new LinearLayout(context);
        // The filter and sort panels each get half of the page width less 50; for example, 800
        // gives (800 - 50) / 2 = 375.
        LinearLayout.LayoutParams ctlp = new LinearLayout.LayoutParams((pageWidth - 50) / 2, LinearLayout.LayoutParams.WRAP_CONTENT);
        mainColumnLayout.setLayoutParams(ctlp);
        mainColumnLayout.setOrientation(LinearLayout.VERTICAL);
        mainColumnLayout.setPadding(10, 5, 10, 5);
        // The activity's pageBackgroundColor is used when set, with Color.WHITE as
        // parseFillColor's fallback; otherwise the dialog background color is used.
        if (((Default)getActivity()).mycolors.containsKey("pageBackgroundColor")) {
            mainColumnLayout.setBackgroundColor(AppUtils.parseFillColor(context, ((String) ((Default)getActivity()).mycolors.get("pageBackgroundColor")).toString(), Color.WHITE));
        } else {
            mainColumnLayout.setBackgroundColor(((Default)getActivity()).appState.dialogBackgroundColor);
        }

        // The body runs once and does not use x.
        for (int x = 0; x < 1; x++) {

            LinearLayout extendedColumnLayout = new LinearLayout(context);
            extendedColumnLayout.setPadding(10, 5, 10, 5);
            extendedColumnLayout.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout.LayoutParams valuesQuestionLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            extendedColumnLayout.setLayoutParams(valuesQuestionLayout);

            TextView fieldText = new TextView(context);
            fieldText.setGravity(Gravity.LEFT);
            fieldText.setTextColor(Color.BLUE);
            fieldText.setText(Html.fromHtml("<big><b>Current Filter(s):</b></big>"));
            extendedColumnLayout.addView(fieldText);

            // The Clear button's ClearFilterListener blanks all four stored filters and then asks
            // the activity to start again.
            if (hasFilters) {
                LinearLayout lq0 = new LinearLayout(context);
                lq0.setPadding(10, 10, 10, 10);
                extendedColumnLayout.addView(lq0);
                Button mfe = new Button(context);
                mfe.setTextColor(Color.BLUE);
                Spanned spann = AppUtils.formatHtml("<small>Clear</small>", false, false, true);
                mfe.setText(spann);
                mfe.setOnClickListener(new ClearFilterListener(ParticipantListFragment.this));
                extendedColumnLayout.addView(mfe);
            }

            mainColumnLayout.addView(extendedColumnLayout);

        }

        //Set current filters
        for (int x = 0; x < 1; x++) {

            LinearLayout extendedColumnLayout = new LinearLayout(context);
            extendedColumnLayout.setPadding(25, 0 , 10, 10);
            extendedColumnLayout.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout.LayoutParams valuesQuestionLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            extendedColumnLayout.setLayoutParams(valuesQuestionLayout);

            TextView fieldText = new TextView(context);
            fieldText.setGravity(Gravity.LEFT);
            fieldText.setTextColor(Color.BLUE);

            // fnum counts only non-empty filters, so f1 empty, f2 "Age>5" and f4 "Site=A" render
            // as "1) Age>5" then "2) Site=A".
            int fnum = 1;
            String verbiage = "";

            if (f1.length() > 0) {
                // The filter text goes into HTML unescaped. Four &nbsp; keep the entries apart on
                // one line.
                verbiage += String.valueOf(fnum) + ") " + f1 + "&nbsp;&nbsp;&nbsp;&nbsp;";
                fnum++;
            }
            if (f2.length() > 0) {
                verbiage +=String.valueOf(fnum) + ") " + f2 + "&nbsp;&nbsp;&nbsp;&nbsp;";
                fnum++;
            }
            if (f3.length() > 0) {
                verbiage +=String.valueOf(fnum) + ") " + f3 + "&nbsp;&nbsp;&nbsp;&nbsp;";
                fnum++;
            }
            if (f4.length() > 0) {
                verbiage +=String.valueOf(fnum) + ") " + f4 + "&nbsp;&nbsp;&nbsp;&nbsp;";
                fnum++;
            }

            // With no filter text at all, the panel shows "Show all records" instead.
            if (verbiage.length() == 0) {
                verbiage = "Show all records";
            }

            fieldText.setText(Html.fromHtml("<big>" + verbiage  + "</big>"));
            extendedColumnLayout.addView(fieldText);

            mainColumnLayout.addView(extendedColumnLayout);

        }

        coreLayout.addView(mainColumnLayout);

        LinearLayout lq = new LinearLayout(context);
        lq.setPadding(10, 5, 10, 5);
        coreLayout.addView(lq);

        //SORT
        mainColumnLayout = new LinearLayout(context);
        ctlp = new LinearLayout.LayoutParams((pageWidth - 50) / 2, LinearLayout.LayoutParams.WRAP_CONTENT);
        mainColumnLayout.setLayoutParams(ctlp);
        mainColumnLayout.setOrientation(LinearLayout.VERTICAL);
        mainColumnLayout.setPadding(10, 5, 10, 5);
        if (((Default)getActivity()).mycolors.containsKey("pageBackgroundColor")) {
            mainColumnLayout.setBackgroundColor(AppUtils.parseFillColor(context, ((String) ((Default)getActivity()).mycolors.get("pageBackgroundColor")).toString(), Color.WHITE));
        } else {
            mainColumnLayout.setBackgroundColor(((Default)getActivity()).appState.dialogBackgroundColor);
        }

        //Set headers
        for (int y = 0; y < 1; y++) {

            LinearLayout extendedColumnLayout = new LinearLayout(context);
            extendedColumnLayout.setPadding(10, 5 , 10, 5);
            extendedColumnLayout.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout.LayoutParams valuesQuestionLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            extendedColumnLayout.setLayoutParams(valuesQuestionLayout);

            TextView fieldText = new TextView(context);
            fieldText.setGravity(Gravity.LEFT);
            fieldText.setTextColor(Color.BLUE);

            fieldText.setText(Html.fromHtml("<big><b>Current Sorting:</b></big>"));
            extendedColumnLayout.addView(fieldText);

            mainColumnLayout.addView(extendedColumnLayout);

        }


        for (int x = 0; x < 1; x++) {

            LinearLayout extendedColumnLayout = new LinearLayout(context);
            extendedColumnLayout.setPadding(25, 0, 10, 10);
            extendedColumnLayout.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout.LayoutParams valuesQuestionLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            extendedColumnLayout.setLayoutParams(valuesQuestionLayout);

            TextView fieldText = new TextView(context);
            fieldText.setGravity(Gravity.LEFT);
            fieldText.setTextColor(Color.BLUE);

            // Each sort has two forms: an HTML label for the panel and a plain summary for
            // sortSummary; only the exact string "DESC" marks the sort as reversed.
            String s1label = s1;
            String s1summary = s1;
            if (s1dir.equals("DESC")) {
                s1label += " <small>(Reverse)</small>";
                s1summary += " Desc";
            }
            String s2label = s2;
            String s2summary = s2;
            if (s2dir.equals("DESC")) {
                s2label += " <small>(Reverse)</small>";
                s2summary += " Desc";
            }
            String s3label = s3;
            String s3summary = s3;
            if (s3dir.equals("DESC")) {
                s3label += " <small>(Reverse)</small>";
                s3summary += " Desc";
            }

            String verbiage = "";

            // Sort fields not in the current field list are shown in red
            if (fieldList.contains(s1)) {
                // contains is a substring test on the whole comma list, so a name counts as
                // present if it occurs inside a longer field name; all three lines are printed
                // even when empty.
                verbiage += "1) " + s1label + "&nbsp;<br>";
            } else {
                verbiage += "<font color=red>1) " + s1label + "</font>&nbsp;<br>";
            }
            if (fieldList.contains(s2)) {
                verbiage += "2) " + s2label + "&nbsp;<br>";
            } else {
                verbiage += "<font color=red>2) " + s2label + "</font>&nbsp;<br>";
            }
            if (fieldList.contains(s3)) {
                verbiage += "3) " + s3label + "&nbsp;<br>";
            } else {
                verbiage += "<font color=red>3) " + s3label + "</font>&nbsp;<br>";
            }
            // The summaries are kept in sortSummary, while only the HTML labels are shown on
            // screen.
            sortSummary = "1st (" + s1summary + ")|2nd (" + s2summary + ")|3rd (" + s3summary + ")";

            fieldText.setText(Html.fromHtml("<big>" + verbiage  + "</big>"));
            extendedColumnLayout.addView(fieldText);

            mainColumnLayout.addView(extendedColumnLayout);

        }

        coreLayout.addView(mainColumnLayout);

        // The container stacks the row with the search box and buttons above a label for the
        // record count.
        LinearLayout quickSearchContainer = new LinearLayout(context);
        quickSearchContainer.setOrientation(LinearLayout.VERTICAL);

        LinearLayout quickSearch = new LinearLayout(context);
        quickSearch.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
        quickSearch.setOrientation(LinearLayout.HORIZONTAL);

        TextView quickSearchText = new TextView(context);
        quickSearchText.setTextColor(Color.BLACK);
        quickSearchText.setText(Html.fromHtml("<b></b>"));
        quickSearch.addView(quickSearchText);

        LinearLayout quickSearchTextHolder = new LinearLayout(context);
        // The holder and the EditText are both set to 30 percent of the display width so the box
        // fills its holder.
        quickSearchTextHolder.setLayoutParams(new LinearLayout.LayoutParams(AppUtils.percentOf(displayWidth, 30), ViewGroup.LayoutParams.WRAP_CONTENT));
        EditText searchValue = new EditText(context);
        // The quick-search listeners find this box through the activity's findViewById(8999), so
        // the id must stay unique within the activity.
        searchValue.setId(8999);
        searchValue.setTextColor(Color.BLUE);
        searchValue.setWidth(AppUtils.percentOf(displayWidth, 30));
        searchValue.setBackgroundColor(AppUtils.backgroundColor);

        // The saved search is restored through Html.fromHtml, so entities such as &amp; in the
        // saved text are decoded before display.
        if (((Default)getActivity()).appState.searchText.length() > 0) {
            searchValue.setText(Html.fromHtml(((Default)getActivity()).appState.searchText));
        }

        quickSearchTextHolder.addView(searchValue);
        quickSearch.addView(quickSearchTextHolder);

        LinearLayout searchButtonHolder = new LinearLayout(context);
        searchButtonHolder.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Button searchButton = new Button(context);
        // Clearing the transformation method stops the button from changing the label's text, for
        // example to all caps, so it shows as given.
        searchButton.setTransformationMethod(null);
        searchButton.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        searchButton.setId(9000);
        searchButton.setOnClickListener(new QuickSearchListener(this));
        searchButton.setTextColor(Color.WHITE);
        Spanned spann = AppUtils.formatHtml("Search", false, false, true);
        searchButton.setText(spann);
        searchButtonHolder.addView(searchButton);
        quickSearch.addView(searchButtonHolder);

        // The Clear button is left out when hideClearButton is set, leaving only the search box
        // and the Search button.
        if (!((Default)getActivity()).appState.hideClearButton) {
            LinearLayout clearButtonHolder = new LinearLayout(context);
            clearButtonHolder.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            Button clearButton = new Button(context);
            clearButton.setTransformationMethod(null);
            clearButton.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            clearButton.setId(9001);
            clearButton.setOnClickListener(new QuickClearListener(this));
            clearButton.setTextColor(Color.WHITE);
            spann = AppUtils.formatHtml("Clear", false, false, true);
            clearButton.setText(spann);
            clearButtonHolder.addView(clearButton);
            quickSearch.addView(clearButtonHolder);
        }
        quickSearchContainer.addView(quickSearch);

        LinearLayout quickSearchLabel = new LinearLayout(context);
        quickSearchLabel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
        quickSearchLabel.setPadding(0, 0, 0, 10);
        TextView quickText = new TextView(context);
        // Id 999 sits below the header button ids, which start at 1000, so the two do not collide.
        quickText.setId(999);
        quickText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
        quickText.setTextColor(Color.rgb(00, 00, 50));
        quickText.setText(Html.fromHtml("<big><b><i>There are [...] records in this list</i></b></big>"));
        quickSearchLabel.addView(quickText);
        quickSearchContainer.addView(quickSearchLabel);

        LinearLayout linearLayout4Space0 = AppUtils.createSizedLayout(context, 25, 25);
        baseLayout.addView(coreLayout);
        baseLayout.addView(linearLayout4Space0);
        baseLayout.addView(quickSearchContainer);
        LinearLayout linearLayout4Space0b = AppUtils.createSizedLayout(context, 25, 25);
        baseLayout.addView(linearLayout4Space0b);

        // stem is 1, so the loop body runs once, and the break in the catch ends it at once.
        final int stem = 1;

        for (int i = 0; i < stem; i++)
        {
            try {
                LinearLayout buttonLayout = new LinearLayout(context);
                buttonLayout.setBackgroundColor(Color.WHITE);
                buttonLayout.setPadding(2, 2, 2, 2);
                buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams hfp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                buttonLayout.setLayoutParams(hfp);

                // StringTokenizer skips empty tokens while split keeps them, so "a,,b" makes 2
                // buttons but fcount is 3 and each button is a third of columnWidth wide.
                StringTokenizer sv = new StringTokenizer(fieldList, ",");

                int x = 1;

                // One header button per field, ids starting at 1000
                while (sv.hasMoreTokens()) {

                    LinearLayout innerLayout = new LinearLayout(context);

                    // The holder and its button share the same width, columnWidth divided by
                    // fcount.
                    LinearLayout.LayoutParams buttonLayoutParam = new LinearLayout.LayoutParams((columnWidth / fcount), LinearLayout.LayoutParams.WRAP_CONTENT);
                    innerLayout.setLayoutParams(buttonLayoutParam);

                    innerLayout.setWeightSum(1F);
                    innerLayout.setBackgroundColor(Color.WHITE);

                    Button b = new Button(context);
                    LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams((columnWidth / fcount), LinearLayout.LayoutParams.WRAP_CONTENT);

                    b.setLayoutParams(parms);
                    b.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    // The whitebox drawable replaces the default button background, so the headers
                    // look like white cells with black text.
                    b.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.whitebox));
                    b.setTextColor(Color.BLACK);

                    String h = sv.nextToken();

                    b.setTransformationMethod(null);
                    // Unlike the Search and Clear labels, header names are formatted with the last
                    // flag false.
                    spann = AppUtils.formatHtml(h, false, false, false);
                    b.setText(spann);

                    // Ids run 1000, 1001 and so on in field order, so a field's position can be
                    // recovered from its button id.
                    b.setId((x + 999));
                    b.setOnClickListener(new FieldButtonListener(ParticipantListFragment.this));

                    innerLayout.addView(b);
                    buttonLayout.addView(innerLayout);

                    x++;
                }

                // The row is added only after every field is processed, so an exception part-way
                // through drops the whole row rather than adding half of it.
                baseLayout.addView(buttonLayout);

            } catch (Exception ex) {
                // A null fieldList throws from the StringTokenizer constructor and lands here,
                // showing an "err000" toast with no header row.
                AppUtils.logMessage(3, "exception caught", context);
                AppUtils.logMessage(3, ex.getMessage(), context);
                ex.printStackTrace();
                Toast.makeText(context, "err000: " + ex.toString(), Toast.LENGTH_LONG).show();
                break;
            }

        }

        // Id 4 lets this empty white strip under the header be found by id.
        LinearLayout linearLayout4 = new LinearLayout(context);
        linearLayout4.setId(4);
        linearLayout4.setBackgroundColor(Color.WHITE);
        linearLayout4.setPadding(0, 2, 0, 2);
        baseLayout.addView(linearLayout4);

        // The page is a horizontal row: a white column created with width 1, then the whole
        // header, at least as tall as the display.
        LinearLayout pageLayout = AppUtils.createLinearLayout(context, "hor", LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        pageLayout.setMinimumHeight(displayHeight);

        LinearLayout verticalLayout = AppUtils.createLinearLayout(context, "vert", 1, LinearLayout.LayoutParams.MATCH_PARENT, Gravity.LEFT, 0, 0);
        verticalLayout.setBackgroundColor(Color.WHITE);

        pageLayout.addView(verticalLayout);
        pageLayout.addView(baseLayout);

        return pageLayout;
    }
}
