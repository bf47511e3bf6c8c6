package com.quanolin.psoho;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * Static helpers for building views, labels and lookups, plus shared static state.
 */
public class Globals {
    /**
     * ARGB_4444 uses 16 bits per pixel and keeps alpha, so a bitmap that is never filled stays
     * transparent.
     */
    public static final Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_4444;
    public static float scale = 1.0F;
    public static float sizeFactor = 2.25F;
    public static int lightBackgroundColor = Color.rgb(240, 240, 255);
    public static int stateCode = 0;
    public static int modeCode = 0;
    public static boolean statusFlag = false;
    public static boolean modeFlag = false;
    public static boolean stateFlag = false;
    public static boolean optionFlag = false;
    public static final int orangeColor = Color.rgb(255, 90, 0);
    public static final int lavenderColor = Color.rgb(217, 217, 255);
    public static final int darkRedColor = Color.rgb(102, 0, 0);

    // Strokes are separated by '|', points by '/', and each point is "x,y" on a 0..1000 scale.
    public static Bitmap drawSignatureBitmap(Context context, String str, int i, int i2, boolean z, PaintSet paintSet, float f) {
        int i3 = i;
        try {
            // A zero or negative size throws here and also gives null.
            Bitmap createBitmap = Bitmap.createBitmap(i, i2, bitmapConfig);
            Canvas canvas = new Canvas(createBitmap);
            // z fills the whole bitmap with whitePaint before any stroke is drawn.
            if (z) {
                canvas.drawRect(new RectF(0.0f, 0.0f, (float) i3, (float) i2), paintSet.whitePaint);
            }
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(true);
            // Opaque blue, the same value as Color.BLUE.
            paint.setColor(-16776961);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            // f is the stroke width in pixels and is not scaled with the bitmap size.
            paint.setStrokeWidth(f);
            float f3 = 0.0f;
            float f4 = f3;
            int i4 = 0;
            // An empty string, a point without a comma or a non-numeric value throws here. The
            // whole call then returns null, with no partial image.
            for (String split : str.split("\\|")) {
                float f5 = f3;
                int sqlsequence = 0;
                for (String split2 : split.split("/")) {
                    int attachedflag;
                    // The first point of a stroke only places the pen. Each later point draws a
                    // segment from the previous one, so a one-point stroke draws nothing.
                    if (sqlsequence == 0) {
                        attachedflag = sqlsequence;
                        // Coordinates are scaled from 0..1000 to pixels. On a 400x200 bitmap, the
                        // point "500,250" lands at (200, 50).
                        f4 = (float) ((((double) Float.parseFloat(split2.split(",")[0])) / 1000.0d) * ((double) i3));
                        f5 = (float) ((((double) Float.parseFloat(split2.split(",")[1])) / 1000.0d) * ((double) i2));
                    } else {
                        float parseFloat = (float) ((((double) Float.parseFloat(split2.split(",")[0])) / 1000.0d) * ((double) i3));
                        float parseFloat2 = (float) ((((double) Float.parseFloat(split2.split(",")[1])) / 1000.0d) * ((double) i2));
                        canvas.drawLine(f4, f5, parseFloat, parseFloat2, paint);
                        f5 = parseFloat2;
                        f4 = parseFloat;
                        attachedflag = sqlsequence;
                    }
                    sqlsequence = attachedflag + 1;
                }
                i4 += sqlsequence;
                f3 = 0.0f;
            }
            return createBitmap;
        } catch (Exception e) {
            // The loop body runs once: it logs the error and returns null.
            while (true) {
                logMessage(3, "EXCEPTION134: " + e.toString(), context);
                e.printStackTrace();
                try {
                    return null;
                } catch (Exception e2) {
                    e = e2;
                }
            }
        }
    }

    public static View getScheduleHeaderLLStyleStandard(Context context, int i, int i2, int i3) {
        logMessage(3, "STARTING: GetScheduleHeaderLLStyleStandard", context);
        LinearLayout createLinearLayout;
        try {
            // Builds one row of four centered cells (gravity 17 is CENTER): Visit at width i2,
            // then Start, End and Status at width i3 each. The cells alternate dark and light gray
            // backgrounds, each with text in the opposite shade.
            createLinearLayout = createLinearLayout(context, "hor", i, 0, 17, 0, 0);
            LinearLayout createLinearLayout2 = createLinearLayout(context, "vert", i2, 0, 17, -12303292, 0);
            TextView textView = new TextView(context);
            textView.setTextColor(-3355444);
            textView.setText(Html.fromHtml("<b>Visit</b>"));
            textView.setGravity(17);
            createLinearLayout2.addView(textView);
            createLinearLayout.addView(createLinearLayout2);
            LinearLayout createLinearLayout3 = createLinearLayout(context, "vert", i3, 0, 17, -3355444, 0);
            TextView textView2 = new TextView(context);
            textView2.setTextColor(-12303292);
            textView2.setText(Html.fromHtml("<b>Start</b>"));
            textView2.setGravity(17);
            createLinearLayout3.addView(textView2);
            createLinearLayout.addView(createLinearLayout3);
            LinearLayout createLinearLayout4 = createLinearLayout(context, "vert", i3, 0, 17, -12303292, 0);
            TextView textView3 = new TextView(context);
            textView3.setTextColor(-3355444);
            textView3.setText(Html.fromHtml("<b>End</b>"));
            textView3.setGravity(17);
            createLinearLayout4.addView(textView3);
            createLinearLayout.addView(createLinearLayout4);
            LinearLayout createLinearLayout5 = createLinearLayout(context, "vert", i3, 0, 17, -3355444, 0);
            TextView textView4 = new TextView(context);
            textView4.setTextColor(-12303292);
            textView4.setText(Html.fromHtml("<b>Status</b>"));
            textView4.setGravity(17);
            createLinearLayout5.addView(textView4);
            createLinearLayout.addView(createLinearLayout5);
        } catch (Exception e) {
            logMessage(3, "EXCEPTION.GetScheduleHeaderLLStyleStandard: " + e.toString(), context);
            e.printStackTrace();
            createLinearLayout = null;
        }
        return createLinearLayout;
    }

    public static View getEllipsisHeader(Context context, int i, int i2, SyncSettings w, int i3) {
        LinearLayout createLinearLayout;
        try {
            String str2 = w.phone;
            createLinearLayout = createLinearLayout(context, "hor", i, i3, 17, w.selectedIndex, 0);
            // A background of -1 leaves the cell unset, so the row's color shows through.
            LinearLayout createLinearLayout2 = createLinearLayout(context, "vert", i2, 0, 17, -1, 0);
            TextView textView = new TextView(context);
            textView.setTextColor(w.lastIndex);
            // A fixed id lets the text view be found later by id.
            textView.setId(300021);
            textView.setText(Html.fromHtml("<big><b>" + "..." + "</b></big>"));
            textView.setGravity(17);
            createLinearLayout2.addView(textView);
            createLinearLayout.addView(createLinearLayout2);
        } catch (Exception e) {
            logMessage(1, "EXCEPTION93: " + e.toString(), context);
            e.printStackTrace();
            createLinearLayout = null;
        }
        return createLinearLayout;
    }

    public static View getTitleLayout(Context context, SyncSettings w, String str, int i, int i2, boolean z, boolean z2) {
        int i3ototal_Pages;
        LinearLayout containingLinearLayout;
        if (w != null) {
            i3ototal_Pages = w.totalPages;
        } else {
            i3ototal_Pages = Color.rgb(64, 64, 64);
        }
        Color.rgb(229, 229, 242);
        // The width is i percent of i2, so i=80 and i2=1000 give 800. The background is
        // w.totalPages, or dark gray when w is null.
        containingLinearLayout = createLinearLayout(context, "vert", (i * i2) / 100, 0, 17, i3ototal_Pages, 0);
        // When z is set, the empty container is returned with no title.
        if (!z) {
            TextView textView_altTitle = new TextView(context);
            textView_altTitle.setPadding(10, 15, 10, 15);
            // z2 only centers the title; the text is the same either way.
            if (z2) {
                textView_altTitle.setGravity(17);
                textView_altTitle.setText(Html.fromHtml("<big><b>" + localizeLabel(context, w, str, 0, "", false) + "</b></big>"));
            } else {
                textView_altTitle.setText(Html.fromHtml("<big><b>" + localizeLabel(context, w, str, 0, "", false) + "</b></big>"));
            }
            textView_altTitle.setTextColor(w.listItemCount);
            textView_altTitle.setId(300022);
            containingLinearLayout.addView(textView_altTitle);
        }
        return containingLinearLayout;
    }

    public static Button createButton(Context context, SyncSettings w, int i, int i2, int i3, String str, boolean z, boolean z2, boolean z3) {
        Button button = new Button(context);
        // Removes the default all-caps transform so the text shows exactly as given.
        button.setTransformationMethod(null);
        if (i > 0) {
            button.setMinimumWidth(i);
        }
        // The size rules are the same as in createLinearLayout.
        if (i == 0) {
            i = -2;
        } else if (i == -1) {
            i = -1;
        }
        if (i2 == 0) {
            i2 = -2;
        } else if (i2 == -1) {
            i2 = -1;
        }
        button.setLayoutParams(new LinearLayout.LayoutParams(i, i2));
        if (i3 != 0) {
            button.setId(i3);
        }
        button.setText(formatHtml(str, z, z2, z3));
        // Without settings, the button keeps the platform's default background and text color.
        if (w != null) {
            Drawable drawable = context.getResources().getDrawable(R.drawable.button_background);
            // DARKEN keeps, per channel, the darker of the drawable and w.backgroundColor.
            drawable.setColorFilter(new PorterDuffColorFilter(w.backgroundColor, PorterDuff.Mode.DARKEN));
            button.setBackground(drawable);
            button.setTextColor(w.pageNumber);
        } else {
            logMessage(3, "DIDNT SET BUTTON BG", context);
        }
        return button;
    }

    public static LinearLayout createSizedLayout(Context context, int i, int i2) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(i, i2));
        return linearLayout;
    }

    public static LinearLayout createLinearLayout(Context context, String str, int i, int i2, int i3, int i4, int i5) {
        LinearLayout linearLayout = new LinearLayout(context);
        // Any orientation string starting with "hor" gives a horizontal layout; everything else is
        // vertical.
        if (str.startsWith("hor")) {
            linearLayout.setOrientation(0);
        } else {
            linearLayout.setOrientation(1);
        }
        // A positive width is also set as the minimum width.
        if (i > 0) {
            linearLayout.setMinimumWidth(i);
        }
        // A size of 0 means WRAP_CONTENT (-2) and -1 is MATCH_PARENT. Any other value passes
        // through as a pixel size.
        if (i == 0) {
            i = -2;
        } else if (i == -1) {
            i = -1;
        }
        if (i2 == 0) {
            i2 = -2;
        } else if (i2 == -1) {
            i2 = -1;
        }
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(i, i2));
        linearLayout.setGravity(i3);
        // -1 means the background is left unset. Because -1 is also opaque white, white cannot be
        // set through this parameter.
        if (i4 != -1) {
            linearLayout.setBackgroundColor(i4);
        }
        // An id of 0 leaves the view without an id.
        if (i5 != 0) {
            linearLayout.setId(i5);
        }
        return linearLayout;
    }

    public static ControlData findControlData(Context context, ControlSet controlSet, String str) {
        ControlData controlData;
        try {
            // Returns the entry from the first group, in the map's iteration order, that has the
            // key. Returns null when no group has it or on an exception.
            Iterator it = controlSet.groups.entrySet().iterator();
            while (it.hasNext()) {
                FilterMaps filterMaps = (FilterMaps) ((Map.Entry) it.next()).getValue();
                if (filterMaps.secondMap.containsKey(str)) {
                    return (ControlData) filterMaps.secondMap.get(str);
                }
            }
            return null;
        } catch (Exception e) {
            logMessage(3, "EXCEPTION: " + e.toString(), context);
            e.printStackTrace();
            controlData = null;
        }
        return controlData;
    }

    public static Long setLiveErrorCount(Context context, long j) {
        try {
            SharedPreferences.Editor edit = context.getSharedPreferences("MyPrefs", 0).edit();
            edit.putLong("liveerrorcount", j);
            // commit() writes synchronously before returning.
            edit.commit();
        } catch (Exception kdvar) {
            logMessage(3, "EXCEPTION.globSetLiveErrorCount: " + kdvar.toString(), context);
            kdvar.printStackTrace();
        }
        // Always returns -1, never the stored value.
        return Long.valueOf(-1);
    }

    public static Long dateDiffInTicksAbs(Date date, Date date2, Context context) {
        long j;
        try {
            // The result is in milliseconds (from Date.getTime) and is never negative. A null date
            // gives -1.
            j = Long.valueOf(Math.abs(date.getTime() - date2.getTime()));
        } catch (Exception e) {
            j = -1;
            logMessage(3, "EXCEPTION.DateDiffInTicksAbs: " + e.toString(), context);
            e.printStackTrace();
        }
        return j;
    }

    public static String getCurrentTimeHHmm() {
        // 24-hour time with no separator, in the default time zone: 14:05 gives "1405".
        return new SimpleDateFormat("HHmm").format(Calendar.getInstance().getTime());
    }

    /**
     * Left-pads to three digits: 7 gives "007" and 42 gives "042". Four or more digits are
     * returned unchanged.
     */
    public static String fileExistsf(int i) {
        String valueOf = String.valueOf(i);
        if (valueOf.length() == 0) {
            return "000";
        }
        if (valueOf.length() == 1) {
            return "00" + valueOf;
        }
        if (valueOf.length() == 2) {
            return "0" + valueOf;
        }
        return valueOf;
    }

    public static String name(Context context) {
        String c = getServerKey(context);
        String str = "c";
        // Wrapping both the list and the key in commas forces whole-key matches, so "ma" does not
        // match "mar". A key found in no list, including null (which concatenates as "null"),
        // gives "c".
        if (",plabeta,maruat,marbeta,socuat,fab,pla,dar,soc,mar,".contains("," + c + ",")) {
            return "d";
        }
        if (",vol,sak,".contains("," + c + ",")) {
            return str;
        }
        if (",lin,p,".contains("," + c + ",")) {
            return "b";
        }
        return str;
    }

    public static String ConstructTriggerId(Context context, SyncSettings w, String str) {
        try {
            String str2 = str + "-";
            try {
                // If reading the user id fails, that part is left out instead of failing the whole
                // id.
                str2 = str2 + w.userId + "-";
            } catch (Exception e) {
            }
            // The id is "<str>-<userId>-<date>". Spaces, colons and dots in the date become
            // hyphens, so the id uses a single separator.
            str = str2 + currentDateString(w, 0, true, false).replace(" ", "-").replace(":", "-").replace(".", "-");
            try {
                // If the id equals the last one issued (kept in w.statusOne), "a" is appended so
                // that two calls within the same timestamp still differ.
                if (w.statusOne.equals(str)) {
                    str = str + "a";
                }
            } catch (Exception e2) {
            }
            try {
                // Stored so that the next call can detect a repeat.
                w.statusOne = str;
                return str;
            } catch (Exception e3) {
                return str;
            }
        } catch (Exception e4) {
            logMessage(3, "EXCEPTION.GetNewSaveID: " + e4.toString(), context);
            e4.printStackTrace();
            return null;
        }
    }

    // Uses the downloaded language table when one is loaded, otherwise the built-in French labels.
    public static String localizeLabel(Context context, SyncSettings w, String str, int i, String str2, boolean z) {
        try {
            // The built-in table is used whenever there is no language cookie or no downloaded
            // settings.
            if (w.cookie.length() <= 0 || w.languageSettings == null || "NEForm".startsWith("PIER")) {
                String langKey = getSavedLangKey(context);
                // A missing, empty or "english" key, or any language other than French, returns
                // the label unchanged.
                if (langKey != null && langKey.length() != 0 && !langKey.equals("english")) {
                    if (langKey.equals("french")) {
                        String str3;
                        // "NESS" is first mapped to the study name so that it gets the study
                        // name's French form.
                        if (str.equals("NESS")) {
                            str3 = "PIER Cold Study";
                        } else {
                            str3 = str;
                        }
                        // Exact labels are checked first. The contains checks below replace the
                        // whole label, except the last two, which replace only the matching phrase
                        // and keep the rest.
                        if (str3.equals("Login")) {
                            str = "Connexion";
                        } else if (str3.equals("Sync")) {
                            str = "Synchroniser";
                        } else if (str3.equals("Close")) {
                            str = "Fermer";
                        } else if (str3.equals("E-mail")) {
                            str = "Courriel";
                        } else if (str3.equals("Password")) {
                            str = "Mot de passe";
                        } else if (str3.equals("OK")) {
                            str = "OK";
                        } else if (str3.equals("Cancel")) {
                            str = "Annuler";
                        } else if (str3.equals("Refresh")) {
                            str = "Actualiser";
                        } else if (str3.equals("Retry")) {
                            str = "R\u00e9essayer";
                        } else if (str3.equals("Please wait until complete")) {
                            str = "Veuillez patienter";
                        } else if (str3.equals("Loading")) {
                            str = "Chargement";
                        } else if (str3.equals("Thank you.")) {
                            str = "Merci.";
                        } else if (str3.equals("Exit")) {
                            str = "Quitter";
                        } else if (str3.equals("Logout")) {
                            str = "D\u00e9connexion";
                        } else if (str3.equals("PIER Cold Study")) {
                            str = "\u00c9tude\u00a0PIER";
                        } else if (str3.contains("Confirm 8 Hours Dose")) {
                            str = "Confirmer la dose devant \u00eatre prise toutes les 8 heures";
                        } else if (str3.contains("Confirm 12 Hours Dose")) {
                            str = "Confirmer la dose devant \u00eatre prise toutes les 12 heures";
                        } else if (str3.contains("Report Cold Symptoms")) {
                            str = "Signaler des sympt\u00f4mes du rhume";
                        } else if (str3.contains("Schedule Appointment")) {
                            str = "Prendre un rendez-vous";
                        } else if (str3.contains("Confirm Study Completion")) {
                            str = "Confirmer que vous avez termin\u00e9 l\u2019\u00e9tude";
                        } else if (str3.contains("Study Complete")) {
                            str = "Termin\u00e9 l\u2019\u00e9tude";
                        } else if (str3.contains("Information")) {
                            str = "Renseignements";
                        } else if (str3.contains("Ineligible")) {
                            str = "Inadmissible";
                        } else if (str3.contains("Eligibility")) {
                            str = str3.replace("Eligibility", "Admissibilit\u00e9");
                        } else if (str3.contains("Confirm Assessment")) {
                            str = str3.replace("Confirm Assessment", "Confirmer l\u2019\u00e9valuation");
                        }
                    }
                }
            } else {
                // Tags and &nbsp; are stripped so the lookup compares plain text. "<br>" becomes a
                // space, and double spaces are collapsed once before trimming.
                String str6 = str.replace("&nbsp;", "").replace("<big>", "").replace("</big>", "").replace("<b>", "").replace("</b>", "").replace("<i>", "").replace("</i>", "").replace("<br>", " ").replace("  ", " ").trim();
                String str4 = str2.replace("&nbsp;", "").replace("<big>", "").replace("</big>", "").replace("<b>", "").replace("</b>", "").replace("<i>", "").replace("</i>", "").replace("<br>", " ").replace("  ", " ").trim();
                if (str4.length() == 0) {
                    // An empty alternate label is swapped for text that no table entry is expected
                    // to hold, so it cannot match an entry whose primaryText is empty.
                    str4 = "you're never going to match me!!!";
                }
                ListItem listItem = (ListItem) w.languageSettings.entries.get(w.cookie);
                Iterator it;
                boolean z3;
                // If there is no table entry for the current cookie, the label is returned
                // untranslated rather than null.
                try {
                    it = listItem.fieldValues.values.entrySet().iterator();
                    z3 = false;
                } catch (Exception e) {
                    return str;
                }
                // The first entry in the table's iteration order that meets any rule wins. In
                // modes 1 and 2, a partial hit on an early entry can beat an exact hit on a later
                // one.
                while (it.hasNext() && !z3) {
                    StringHolder label = (StringHolder) ((Map.Entry) it.next()).getValue();
                    if (label.primaryText.equals(str6) || label.primaryText.equals(str4)) {
                        // For these five fixed words, the translation is also kept on the settings
                        // object.
                        if (str6.equals("Close")) {
                            w.closeLabel = label.tertiaryText;
                        } else if (str6.equals("Menu")) {
                            w.menuLabel = label.tertiaryText;
                        } else if (str6.equals("Logout")) {
                            w.logoutLabel = label.tertiaryText;
                        } else if (str6.equals("Exit")) {
                            w.exitLabel = label.tertiaryText;
                        } else if (str6.equals("Sync")) {
                            w.syncLabel = label.tertiaryText;
                        }
                        str6 = str6.replace(str6, label.tertiaryText);
                        z3 = true;
                    } else if (i == 1) {
                        // Mode 1 handles numbered months. For "Month 3" and an entry "Month [n]",
                        // the word "Month" is replaced by the translation with "[n]" removed, and
                        // the number is kept.
                        if (str6.startsWith("Month ") && isNumeric(str6.replace("Month ", "")) && label.primaryText.equals("Month [n]")) {
                            str6 = str6.replace("Month", label.tertiaryText.replace("[n]", ""));
                            z3 = true;
                        }
                    } else if (i == 2 && (label.primaryText.startsWith(str6) || label.primaryText.startsWith(str4))) {
                        str6 = str6.replace(str6, label.tertiaryText);
                        z3 = true;
                    }
                }
                // An empty translation falls back to the caller's label with its markup intact.
                if (str6.length() == 0) {
                    str6 = str;
                }
                // Only markup left after stripping gets rendered, and only when z asks for plain
                // text.
                if (z && str6.contains("<")) {
                    str = Html.fromHtml(str6).toString();
                } else {
                    str = str6;
                }
            }
            return str;
        } catch (Exception e2) {
            str = null;
            logMessage(3, "EXCEPTION.LangFlip: " + e2.toString(), context);
            e2.printStackTrace();
            return str;
        }
    }

    public static String getBestSurveyName(Context context, SyncSettings w, String str, String str2) {
        logMessage(3, "XGetBestSName, svsid: " + str + ", vsid: " + str2, context);
        try {
            String str3 = "null";
            // A non-empty svsid takes precedence over vsid.
            if (str.length() != 0) {
                str2 = str;
            }
            if (str2.length() == 0) {
                logMessage(3, "exception seeking bestsurveyname", context);
            }
            Iterator it = w.connectionInfo.visitMap.entrySet().iterator();
            boolean z = false;
            while (it.hasNext() && !z) {
                DataHolder visit = (DataHolder) ((Map.Entry) it.next()).getValue();
                // Only surveys of the visit whose subjectvisitid equals w.sessionId are searched.
                // A survey matches on either its visitsurveyid or its subjectvisitsurveyid.
                if (w.sessionId.equals((String) visit.visitAttributes.get("subjectvisitid"))) {
                    Iterator it2 = visit.answersByField.entrySet().iterator();
                    int i = 0;
                    while (it2.hasNext() && !z) {
                        i++;
                        SurveyXmlParser survey = (SurveyXmlParser) ((Map.Entry) it2.next()).getValue();
                        String str7 = (String) survey.visitAttributes.get("visitsurveyid");
                        String str8 = (String) survey.visitAttributes.get("subjectvisitsurveyid");
                        if (!str7.equals(str2) && !str8.equals(str2)) {
                            continue;
                        }
                        str3 = (String) survey.visitAttributes.get("aliasname");
                        String str9 = (String) survey.visitAttributes.get("altsurveyname");
                        String version = w.version;
                        // A present aliasname wins even over altsurveyname. An empty alias falls
                        // back to w.version.
                        if (str3 != null) {
                            if (str3.length() <= 0) {
                                str3 = version;
                            }
                            return str3;
                        }
                        // Without an alias, a non-empty altsurveyname is used, otherwise
                        // w.version.
                        if (str9 != null && str9.length() > 0) {
                            return str9;
                        }
                        z = true;
                        str3 = version;
                    }
                }
            }
            // When nothing matches, the result is the four-letter string "null", not a null
            // reference. Only an exception returns null.
            return str3;
        } catch (Exception e) {
            logMessage(3, "EXCEPTION105: " + e.toString(), context);
            e.printStackTrace();
            return null;
        }
    }

    static String getStudyProperty(Context context, SyncSettings w, String name, String whoami, boolean silent) {
        logMessage(3, "STARTING: XGetStudyPoundProperty, whoami: " + whoami, context);
        String result;
        try {
            String str2 = (String) w.syncTask.labels.get(name);
            // A missing or empty label defaults to "Visit", and the result is trimmed. An
            // exception returns the string "null"; silent only suppresses the log.
            if (str2 == null || str2.length() <= 0) {
                str2 = "Visit";
            }
            result = str2.trim();
        } catch (Exception e) {
            if (!silent) {
                logMessage(3, "EXCEPTION80: " + e.toString(), context);
                e.printStackTrace();
            }
            result = "null";
        }
        return result;
    }

    public static String getSubjectAnswer(Context context, SyncSettings w, String questionId, boolean allowBenign) {
        String str2 = "";
        try {
            Iterator it = w.connectionInfo.visitMap.entrySet().iterator();
            while (it.hasNext()) {
                DataHolder visit = (DataHolder) ((Map.Entry) it.next()).getValue();
                if (((String) visit.visitAttributes.get("subjectvisitid")).equals(w.sessionId)) {
                    Iterator it2 = visit.answersByField.entrySet().iterator();
                    while (it2.hasNext()) {
                        SurveyXmlParser survey = (SurveyXmlParser) ((Map.Entry) it2.next()).getValue();
                        String str3 = (String) survey.visitAttributes.get("subjectvisitsurveyid");
                        // The answer comes from the current visit's survey whose
                        // subjectvisitsurveyid equals w.lastError and that holds questionId. A
                        // missing answervalue reads as "".
                        if (str3.equals(w.lastError) && survey.answersByField.containsKey(questionId)) {
                            str2 = (String) ((ResultMapHolder) survey.answersByField.get(questionId)).entries.get("answervalue");
                            if (str2 == null) {
                                str2 = "";
                            }
                            return str2;
                        }
                    }
                }
            }
            // If no survey holds the answer, allowBenign substitutes the demo value. Otherwise,
            // and on any exception, the result is "".
            if (allowBenign) {
                return getDemoValueForVisit(context, w, questionId);
            }
            return "";
        } catch (Exception e) {
            logMessage(3, "EXCEPTION106: " + e.toString(), context);
            e.printStackTrace();
            str2 = "";
        }
        return str2;
    }

    public static String getPageNumberToRevertTo(Context context, SyncSettings w, String pageId, boolean findBackwardShortcut, String whoami) {
        logMessage(3, "STARTING: XGetPageNumberToRevertTo, whoami: " + whoami, context);
        try {
            String str5 = "";
            String str6 = str5;
            // Queue entries are "pageId,value". On each match, the previous last value shifts into
            // str5, so the loop keeps the last two matching values in queue order.
            Iterator it = w.queue.iterator();
            while (it.hasNext()) {
                String str7 = it.next().toString();
                // An entry without a comma throws, and the method returns null.
                String str8 = str7.split(",")[0];
                String str9 = str7.split(",")[1];
                if (str8.equals(pageId)) {
                    str5 = str6;
                    str6 = str9;
                }
            }
            // For ["p1,3","p2,5","p1,7"] and pageId "p1", this returns "3" when going backward and
            // "7" otherwise. With one match the backward result is "", and with none both are "".
            if (findBackwardShortcut) {
                return str5;
            }
            return str6;
        } catch (Exception e) {
            // Runs once: logs the error and returns null.
            while (true) {
                logMessage(3, "EXCEPTION: " + e.toString(), context);
                e.printStackTrace();
                try {
                    return null;
                } catch (Exception e2) {
                    e = e2;
                }
            }
        }
    }
}
