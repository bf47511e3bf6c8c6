/*
 * Shows a login form and turns its input into a result for the caller's StringResultListener.
 * onCreate builds the widgets with fixed ids (1000 username, 2000 password, 1001 to 1005 labels
 * and buttons), which updateButtonLabels, onOkClicked and the listener classes later look up.
 * onOkClicked runs "ness:" input as a maintenance command and reopens the user picker for an
 * unknown user. Otherwise it returns "username|hash|password", or, when the stored password
 * expiration is missing or past, it starts run() on a worker thread. The password field is the
 * state shared by onOkClicked, run, LoginHandler and ReadyListener, and settings must be assigned
 * before the dialog is shown.
 */
package com.quanolin.psoho;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedHashMap;

public class LoginDialog extends Dialog implements Runnable {
    Context context;

    /**
     * Receives either "username|hash|password" from onOkClicked or "[CANCEL]" plus the username
     * from CancelListener2; the dialog is dismissed right after each call.
     */
    StringResultListener callback;
    /**
     * Theme and language configuration. The constructor does not set it, so the caller must assign
     * it before show: onCreate reads settings.portrait without a null check, and a null would
     * leave the dialog without content.
     */
    public QueryRecord settings;
    /**
     * Width basis for the layout: the outer column is 90% of it (400 gives 360), and it is passed
     * to every child dialog. dialogHeight is only passed on to the user picker, the language
     * picker and the password change dialog.
     */
    public int dialogWidth = 400;
    public int dialogHeight = 400;
    /**
     * Shown through createTitleSection when no login image is supplied. Under the same condition,
     * updateButtonLabels writes it again, localized, into view 300022.
     */
    public String title = "dialog title";
    public String description = "dialog desc";
    public String username = "";
    /**
     * Holds the online-check state, not the typed password. It is empty when idle, "username|hash"
     * while run() is pending, and then the server reply or the localized "Internet required" text.
     * LoginHandler clears it after an "OK|" reply, and ReadyListener clears it after the expired
     * message.
     */
    public String password = "";
    /**
     * Either "username" or "e-mail"; it chooses the username label text in onCreate.
     */
    private String loginLabel = "";
    /**
     * Optional page styling keyed by name (pageBackgroundColor, pageFontColor, textboxBackColor,
     * textboxFontColor). Values are read through toString and parsed as colors, and the map is
     * also passed to every child dialog.
     */
    public LinkedHashMap pageProperties = new LinkedHashMap();
    /**
     * Only the key "loginImage.png" is read; its value must be a Bitmap, and when present it
     * replaces the title section.
     */
    public LinkedHashMap pageImages = new LinkedHashMap();
    // when set, the change password dialog opens once the dialog is attached
    public boolean pendingPasswordChange = false;

    /**
     * Created during construction, so it posts to the Looper of the thread that built the dialog;
     * run() signals it once the online check ends.
     */
    private Handler handler = new LoginHandler(this);

    /**
     * Applies the custom dialog theme and replaces the default property and image maps with the
     * caller's. The caller assigns settings, the sizes and the title afterwards.
     */
    public LoginDialog(Context context, String parmList, StringResultListener callback, LinkedHashMap pageProperties, LinkedHashMap pageImages) {
        super(context, R.style.ThemeDialogCustom);
        this.context = context;
        this.callback = callback;
        this.pageProperties = pageProperties;
        this.pageImages = pageImages;
    }

    /**
     * Runs a maintenance command typed into a login field. The first two commands match anywhere
     * in the text, the last two only as a prefix, and the first matching branch wins; text that
     * matches none only logs "comstr done". Matching is case-sensitive, so a password like
     * "NESS:export" passes onOkClicked's lowercase prefix test yet matches no branch. The dialog
     * stays open afterwards.
     */
    private void handleCommand(String comstr) {
        AppUtils.logMessage(3, "STARTING: CommandLineParam", context);
        try {
            if (comstr.contains("ness:export")) {
                exportDatabase();
            } else if (comstr.contains("ness:tblsubjectvisit")) {
                exportSubjectVisits();
            } else if (comstr.startsWith("ness:whatistime")) {
                AppUtils.clearTimeTravel(context);
                Toast.makeText(context, "time check reset", Toast.LENGTH_SHORT).show();
            } else if (comstr.startsWith("ness:open!")) {
                // Rewrites every visit row, with no where clause, to status '2' and one fixed
                // scheduled start date.
                AppUtils.executeSqlWithRetry("update tblsubjectvisit set status='2',scheduledstartdate='7/31/2018';", context, false);
                Toast.makeText(context, "all visits new (and unhidden)", Toast.LENGTH_SHORT).show();
            }
            AppUtils.logMessage(3, "comstr done", context);
        } catch (Exception ex) {
            AppUtils.logMessage(3, "EXCEPTION: " + ex.toString(), context);
            ex.printStackTrace();
        }
    }

    /**
     * Called by the English and French listeners with "english" or "french"; it saves the key,
     * then relabels the built widgets.
     */
    final void loadLanguage(String langnm) {
        try {
            AppUtils.logMessage(3, "LangLoader START: " + langnm, context);
            AppUtils.saveLangKey(context, langnm);
            updateButtonLabels();
        } catch (Exception e) {
            AppUtils.logMessage(3, "EXCEPTION.splash.langloader: " + e.toString(), context);
            e.printStackTrace();
        }
    }

    /**
     * Opens the database for reading and logs one line per tblsubjectvisit row in itr order,
     * giving its id, itr and alias name. An empty table logs only the start and end lines.
     */
    private void exportSubjectVisits() {
        AppUtils.logMessage(3, "STARTING: ExpotTblSubjectVisit", context);
        try {
            DbAdapter dba = new DbAdapter(context);
            dba.openRead(context);

            String sql = "SELECT subjectvisitid,itr,aliasname from tblsubjectvisit order by itr";
            Cursor c = dba.query(sql);
            if (c.moveToFirst()) {
                do {
                    AppUtils.logMessage(3, "dump.subjectvisitid: " + c.getString(0) + ", itr: " + c.getString(1) + ", aliasname: " + c.getString(2), context);
                } while (c.moveToNext());
            }
            c.close();
            dba.close();
            AppUtils.logMessage(3, "dump end", context);
        } catch (Exception e) {
            AppUtils.logMessage(3, "EXCEPTION: " + e.toString(), context);
            e.printStackTrace();
        }
    }

    /**
     * Copies the app's storage directory from getStoragePath into the path prepared by
     * prepareExportPath, logging both paths first.
     */
    private void exportDatabase() {
        AppUtils.logMessage(3, "STARTING: ComExport", context);
        try {
            String sdcard = AppUtils.prepareExportPath(context, true);
            String masterpath = AppUtils.getStoragePath(context);
            AppUtils.logMessage(3, "rootmaster: " + masterpath, context);
            AppUtils.logMessage(3, "rootsd: " + sdcard, context);
            AppUtils.logMessage(3, "starting copy", context);
            AppUtils.copyDirectory(context, masterpath, sdcard, false, true);
            AppUtils.logMessage(3, "done with copy", context);
        } catch (Exception e) {
            AppUtils.logMessage(3, "EXCEPTION: " + e.toString(), context);
            e.printStackTrace();
        }
    }

    /**
     * Looks up the widgets built by onCreate by their ids and relabels them with localized text.
     * Each lookup needs onCreate to have succeeded: a missing view throws inside the try, and
     * every label after that point stays unchanged. Colons are stripped from the field labels, so
     * a localized "Username:" shows as "Username".
     */
    final void updateButtonLabels() {
        try {
            AppUtils.logMessage(3, "UpdateButtonLabels START", context);
            if (!this.pageImages.containsKey("loginImage.png")) {
                ((TextView) findViewById(300022)).setText(AppUtils.formatHtml(AppUtils.localizeLabel(context, settings, title, 0, "", false), true, true, true));

            }

            TextView usernameLabel = (TextView) findViewById(1001);
            TextView passwordLabel = (TextView) findViewById(1002);

            String usernameString = AppUtils.localizeLabel(context, settings, "Username:", 0, "Username", true).replace(":", "");
            String passwordString = AppUtils.localizeLabel(context, settings, "Password:", 0, "Password", true).replace(":", "");
            usernameLabel.setText(AppUtils.formatHtml(usernameString, false, true, false));
            passwordLabel.setText(AppUtils.formatHtml(passwordString, false, true, false));

            Button button = (Button) findViewById(1003);
            button.setText(AppUtils.formatHtml(AppUtils.localizeLabel(context, settings, "Login", 0, "", true), false, true, false));
            Button cancel1Button = (Button) findViewById(1004);
            cancel1Button.setText(AppUtils.formatHtml(AppUtils.localizeLabel(context, settings, "Options", 0, "", true), false, true, false));
            // store the measured button height in the settings
            cancel1Button.measure(0, 0);
            settings.selectedRow = cancel1Button.getMeasuredHeight();

            // onCreate creates button 1005 only when languageSettings.detail is "1", so the same
            // test guards its relabeling here.
            if (settings.languageSettings.detail.equals("1")) {
                String languageString = AppUtils.getLanguageLabel(context, settings);
                String languageButtonString = AppUtils.localizeLabel(context, settings, "Language", 0, "", true) + ": " + languageString;
                Button languageButton = (Button) findViewById(1005);
                languageButton.setText(AppUtils.formatHtml(AppUtils.localizeLabel(context, settings, languageButtonString, 0, "", true), AppUtils.languageLabelBold, AppUtils.languageLabelCentered, false));
            } // end if have languages
        } catch (Exception e) {
            AppUtils.logMessage(3, "EXCEPTION.dialoglogin2.updatebuttonlabels: " + e.toString(), context);
            e.printStackTrace();
        }
    } // end update button labels

    /**
     * Handles the Login button, and commands come before login: a "ness:" username, then a "ness:"
     * password, is run as a command. With both fields filled, the username is looked up. An
     * unknown user gets the picker; a known user is checked for password expiry and then either
     * finishes the dialog or starts the online check. An empty field makes the tap do nothing.
     */
    final void onOkClicked() {
        AppUtils.logMessage(3, "STARTING: GiveItAGo", context);
        try {
            EditText usernametext = (EditText) findViewById(1000);
            EditText passwordtext = (EditText) findViewById(2000);
            // '|' is stripped from both fields because it separates the parts of the result
            // string. Only the username is lowercased, e.g. " Bo|b " becomes "bob".
            String username = usernametext.getText().toString().replace("|", "").trim().toLowerCase();
            String password = passwordtext.getText().toString().replace("|", "").trim();


            if (username.toLowerCase().startsWith("ness:")) {
                handleCommand(username);
            } else if (password.toLowerCase().startsWith("ness:")) {
                handleCommand(password);
            } else if (username.length() != 0 && password.length() != 0) {
                // Single quotes are doubled to keep the name inside the SQL literal (a'b becomes
                // 'a''b'), and NOCASE makes the match case-insensitive.
                String findsql = "select count(1) from tbluser where username='" + username.replace("'", "''") + "' COLLATE NOCASE;";
                String tempresult1 = AppUtils.queryFirstString(findsql, context);
                // A count of "0" means no such user; instead of an error, the user picker opens so
                // that a listed name can be chosen.
                if (tempresult1.equals("0")) {
                    selectUserFromList();
                } else {
                    //success
                    AppUtils.saveAndroidValue(context, "lastuser", username);
                    // The name was just saved under "lastuser", the same field name onCreate
                    // queries from tblandroid6 to prefill the field. The hash uses the UTF-16LE
                    // encoding and one round.
                    String hashedPassword = AppUtils.applyTransformRounds(context, password, "UTF-16LE", 1);

                    // password expiration check
                    boolean OKgogogo = true;
                    // An empty expiration means the user must go through the online check, and a
                    // value that isValidDateString rejects skips the check. A valid value at or
                    // before the current date string counts as expired. A failing lookup is
                    // swallowed and leaves OKgogogo as it was.
                    try {
                        findsql = "select passwordexpiration from tbluser where username='" + username.replace("'", "''") + "' COLLATE NOCASE;";
                        // 'T' is replaced by a space before the check. The later compareTo is a
                        // plain string comparison, which orders dates correctly only when both
                        // strings share one zero-padded, largest-unit-first layout.
                        tempresult1 = AppUtils.queryFirstString(findsql, context).replace("T", " ");

                        if (tempresult1.length() > 0) {
                            if (AppUtils.isValidDateString(tempresult1) == false) {
                                //invalid date/format - ignore check
                                OKgogogo = true;
                            } else {
                                String tempstr1 = tempresult1 + ", now: " + AppUtils.currentDateString(settings, 0, true, false);
                                AppUtils.logMessage(3, "pwexp: " + tempstr1, context);
                                if (tempresult1.compareTo(AppUtils.currentDateString(settings, 0, true, false)) <= 0) {
                                    AppUtils.logMessage(3, "pwexp:b", context);
                                    OKgogogo = false;
                                }
                            }
                        } else {
                            //nothing defined yet, for this user
                            OKgogogo = false;
                        }
                    } catch (Exception ex) {
                    }

                    // an expired password is checked online first; the handler gets "username|hash"
                    if (this.password.length() > 0) {
                        // an online check is still pending

                    } else if (OKgogogo == false) {
                        // The request string for run(). Setting it also sends later Login taps
                        // into the pending branch above until the field is cleared.
                        this.password = username + "|" + hashedPassword;

                        // The dialog itself is the Runnable, so the network check runs off the
                        // calling thread and reports back through handler.
                        Thread thread = new Thread(this);
                        thread.start();
                    } else {
                        // Success result with three '|'-separated parts: the lowercased username,
                        // the hash and the trimmed typed password.
                        callback.onStringResult(username + "|" + hashedPassword + "|" + password);
                        this.dismiss();
                    } //end if
                } //end if
            } //end if
        } catch (Exception e) {
            AppUtils.logMessage(3, "EXCEPTION.GiveItAGo: " + e.toString(), context);
            e.printStackTrace();
        }
    } //*************************************************************************

    /**
     * Worker-thread body that replaces password with the check outcome. When offline, password
     * becomes the localized "Internet required" text. That text does not start with "OK|", so the
     * handler shows the expired message with that text in its title.
     */
    @Override
    public void run() {
        AppUtils.logMessage(3, "STARTING.dialoglogin2.run", context);

        try {
            if (AppUtils.isOnline(context, "dialoglogin2.run") == false) {
                password = AppUtils.localizeLabel(context, settings, "Internet required", 0, "", false);
            } else {
                // ask the server; a reply starting with "OK|" allows a password change
                password = AppUtils.checkPassword(context, password);

            }
        } catch (Exception e) {
            AppUtils.logMessage(3, "EXCEPTION.dialoglogin2.run: " + e.toString(), context);
            e.printStackTrace();
        }
        // Still sent after a caught exception, so LoginHandler runs; in that case password still
        // holds the "username|hash" request.
        handler.sendEmptyMessage(0);
    } //end run

    /**
     * Shows a picker of the user names from getUserList, split on commas and keyed 1, 2 and so on,
     * so "a,b" gives {1=a, 2=b}. An empty list string still yields one empty entry under key 1.
     * The choice goes to UserPickDialogListener with this dialog.
     */
    public void selectUserFromList() {
        AppUtils.logMessage(3, "STARTING: SelectUserFromList", context);
        try {
            int counter = 1;
            LinkedHashMap replymap = new LinkedHashMap();
            String displayList = AppUtils.getUserList(context, settings, false, false);
            for (String s : displayList.split(",")) {
                replymap.put(counter++, s);
            }

            ChoiceDialog dialog = new ChoiceDialog(context, AppUtils.currentDateString(settings, 0, true, false), new UserPickDialogListener(this), replymap, false, this.pageProperties);
            dialog.dialogWidth = this.dialogWidth;
            dialog.dialogHeight = this.dialogHeight;
            dialog.title = "Select login name";
            dialog.description = "";
            dialog.theme = this.settings;
            dialog.showClose = true;
            dialog.show();
        } catch (Exception e) {
            AppUtils.logMessage(3, "EXCEPTION.SelectUserFromList: " + e.toString(), context);
            e.printStackTrace();
        }

    }

    /**
     * Shows the expired notice, whose title appends the localized content of the password field;
     * at this point that is the server reply or the "Internet required" text. ReadyListener
     * receives its result and resets the password state.
     */
    protected void showPasswordExpired() {
        MessageDialog expiredDialog = new MessageDialog(context, AppUtils.currentDateString(settings, 0, true, false), new ReadyListener(this), settings, this.pageProperties);
        expiredDialog.width = this.dialogWidth;
        expiredDialog.width = Math.round(this.dialogWidth);
        expiredDialog.title = AppUtils.localizeLabel(context, settings, "Password Expired", 0, "", false) + ": " + AppUtils.localizeLabel(context, settings, password, 0, "", false);
        expiredDialog.description = AppUtils.localizeLabel(context, settings, "Please check your email for a temporary code", 0, "", false);
        expiredDialog.show();
    }

    /**
     * Opens the password change dialog for the name in the username field, normalized as in
     * onOkClicked ('|' removed, trimmed, lowercased). Results go to PasswordUpdateListener with
     * this dialog.
     */
    public void showChangePassword() {
        EditText usernametext = (EditText) findViewById(1000);
        String username = usernametext.getText().toString().replace("|", "").trim().toLowerCase();
        UpdatePasswordDialog updateDialog = new UpdatePasswordDialog(context, AppUtils.currentDateString(settings, 0, true, false), new PasswordUpdateListener(this), false, this.pageProperties, username);
        updateDialog.width = this.dialogWidth;
        updateDialog.height = this.dialogHeight;
        updateDialog.title = AppUtils.localizeLabel(context, settings, "Update Password", 0, "Change Password", false);
        updateDialog.description = "";
        updateDialog.pageConfig = this.settings;
        updateDialog.show();
    }

    /**
     * Runs once the window is attached, after onCreate has built the views, and a prefilled
     * username moves focus to the password field. pendingPasswordChange is cleared before
     * showChangePassword so that a later attach does not open the dialog again.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        AppUtils.logMessage(3, "STARTING: onAttachedToWindow", context);
        try {
            EditText usernametext = (EditText) findViewById(1000);
            EditText passwordtext = (EditText) findViewById(2000);
            if (usernametext.getText().toString().trim().length() > 0) {
                passwordtext.requestFocus();
            }
            this.updateButtonLabels();

            // a pending password change opens its dialog now
            if (this.pendingPasswordChange) {
                this.pendingPasswordChange = false;
                showChangePassword();
            }

        } catch (Exception e) {
            AppUtils.logMessage(3, "EXCEPTION: " + e.toString(), context);
            e.printStackTrace();
        }
    }

    /**
     * Builds the form top to bottom in one vertical column: title or image, username label and
     * field, password label and field, Login and Options buttons, an optional language button,
     * then version text. Any exception skips setContentView, so the dialog then has no content and
     * later id lookups find nothing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.logMessage(3, "STARTING: DialogLogin2.onCreate", context);
        try {
            AppUtils.logMessage(3, "test: " + AppUtils.getServerUrl(context, "", true), context);
            AppUtils.logMessage(3, "real: " + AppUtils.getServerUrl(context, "", false), context);

            LinearLayout outer = new LinearLayout(context);
            outer.setOrientation(LinearLayout.VERTICAL);
            // Uses integer math: dialogWidth 400 gives a 360-pixel column, and the same 90% width
            // is reused for the image and button rows.
            outer.setLayoutParams(new LinearLayout.LayoutParams(dialogWidth * 90 / 100, LinearLayout.LayoutParams.WRAP_CONTENT));
            if (pageProperties.containsKey("pageBackgroundColor")) {
                outer.setBackgroundColor(AppUtils.parseFillColor(context, pageProperties.get("pageBackgroundColor").toString(), Color.WHITE));
            } else {
                outer.setBackgroundColor(settings.dialogBackgroundColor);
            }
            outer.setGravity(Gravity.CENTER);

            // Android requires this call before setContentView, which happens at the end of this
            // method.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            if (pageImages.containsKey("loginImage.png")) {
                Bitmap mybitmap = (Bitmap) pageImages.get("loginImage.png");

                int origw = mybitmap.getWidth();
                int origh = mybitmap.getHeight();
                double origratio = (double) origw / (double) origh;
                AppUtils.logMessage(3, "orig w:" + origw + ", orig h: " + origh + ", rat: " + origratio, context);
                // image height for 90% of the dialog width, keeping the aspect ratio
                int myheight = (int) Math.round(dialogWidth * 90 / 100 / origratio);

                // Example: dialogWidth 400 and an 800x400 bitmap give ratio 2.0, width 360 and
                // height 180; the width is integer-divided before the double division.
                LinearLayout row_w = AppUtils.createLinearLayout(context, "vert", dialogWidth * 90 / 100, myheight, Gravity.CENTER, 0, 0);
                ImageView inner = new ImageView(context);
                inner.setLayoutParams(new LinearLayout.LayoutParams(dialogWidth * 90 / 100, myheight));
                inner.setBackground(new BitmapDrawable(context.getResources(), mybitmap));
                row_w.addView(inner);
                outer.addView(row_w);

                outer.addView(AppUtils.createSizedLayout(context, 10, 10));
                outer.addView(AppUtils.createSizedLayout(context, 10, 10));
            } else {
                LinearLayout dialogtitle = AppUtils.createTitleSection(context, settings, title, dialogWidth, 90, false, true);
                outer.addView(dialogtitle);
                outer.addView(AppUtils.createSizedLayout(context, 10, 10));
            }

            // When usernames are e-mail addresses, the label becomes "E-mail" and "username" in
            // description is replaced.
            loginLabel = "username";
            if (AppUtils.areUsernamesEmail(context, settings)) {
                loginLabel = "e-mail";
                description = description.replace("username", loginLabel);
            }

            // Field width unit: 2/5 of dialogWidth in portrait and 1/4 otherwise (400 gives 160 or
            // 100). Rows use twice this width, and each of the two buttons uses it once.
            int myscale = 2 * dialogWidth / 5;
            if (settings.portrait == false) {
                myscale = dialogWidth / 4;
            }

            EditText usernametext = new EditText(context);
            EditText passwordtext = new EditText(context);

            // The loop body runs exactly once (rownum 0).
            for (int rownum = 0; rownum < 1; rownum++) {
                LinearLayout row_a = AppUtils.createLinearLayout(context, "vert", myscale * 2, 0, Gravity.CENTER, 0, 0);

                TextView usernamelabel = new TextView(context);
                usernamelabel.setGravity(Gravity.LEFT);
                usernamelabel.setMinWidth(250);
                // Id 1001 lets updateButtonLabels relabel it.
                usernamelabel.setId(1001);
                if (loginLabel.toLowerCase().contains("mail")) {
                    usernamelabel.setText(Html.fromHtml("<big>" + AppUtils.localizeLabel(context, settings, "E-mail", 0, "", false) + "</big>"));
                } else {
                    usernamelabel.setText(Html.fromHtml("<big>" + AppUtils.localizeLabel(context, settings, "Username", 0, "", false) + "</big>"));
                }

                if (pageProperties.containsKey("pageFontColor")) {
                    usernamelabel.setTextColor(AppUtils.parseFillColor(context, pageProperties.get("pageFontColor").toString(), Color.BLACK));
                } else {
                    usernamelabel.setTextColor(settings.textColor);
                }

                row_a.addView(usernamelabel);
                outer.addView(row_a);
            }


            // One 50-character length filter, shared by both fields.
            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(50);

            LinearLayout row_aa = AppUtils.createLinearLayout(context, "vert", myscale * 2, 0, Gravity.CENTER, 0, 0);
            usernametext.setGravity(Gravity.CENTER);
            // Id 1000 is how onOkClicked, CancelListener2, showChangePassword and
            // onAttachedToWindow read the name.
            usernametext.setId(1000);
            usernametext.setFilters(FilterArray);
            usernametext.setSingleLine();
            if (pageProperties.containsKey("textboxBackColor")) {
                usernametext.setBackgroundColor(AppUtils.parseFillColor(context, pageProperties.get("textboxBackColor").toString(), Color.BLACK));
            } else {
                usernametext.setBackgroundColor(AppUtils.backgroundColor);
            } //end if
            if (pageProperties.containsKey("textboxFontColor")) {
                usernametext.setTextColor(AppUtils.parseFillColor(context, pageProperties.get("textboxFontColor").toString(), Color.BLACK));
            } else {
                usernametext.setTextColor(Color.BLUE);
            }
            EditText wtext = usernametext;
            wtext.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

            // Prefill order: the saved "lastuser" value from tblandroid6, else the first name in
            // tbluser by username order; if both are empty, the field stays blank.
            String oldusername = "";
            try {
                oldusername = AppUtils.queryFirstString("select valstr from tblandroid6 where fieldstr='lastuser';", context);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (oldusername.length() == 0) {
                oldusername = AppUtils.queryFirstString("select username from tbluser order by username limit 1", context);
            }

            if (oldusername.length() > 0) {
                usernametext.setText(oldusername);
            }

            // Touching the field opens the user picker through InputTouchListener.
            usernametext.setOnTouchListener(new InputTouchListener(this));

            row_aa.addView(usernametext);
            outer.addView(row_aa);

            outer.addView(AppUtils.createSizedLayout(context, 10, 10));
            outer.addView(AppUtils.createSizedLayout(context, 10, 10));

            LinearLayout row_cc = AppUtils.createLinearLayout(context, "vert", myscale * 2, 0, Gravity.CENTER, 0, 0);

            TextView passwordlabel = new TextView(context);
            passwordlabel.setGravity(Gravity.LEFT);
            passwordlabel.setMinWidth(250);
            passwordlabel.setId(1002);
            passwordlabel.setText(Html.fromHtml("<big>" + AppUtils.localizeLabel(context, settings, "Password", 0, "", false) + "</big>"));
            if (pageProperties.containsKey("pageFontColor")) {
                passwordlabel.setTextColor(AppUtils.parseFillColor(context, pageProperties.get("pageFontColor").toString(), Color.BLACK));
            } else {
                passwordlabel.setTextColor(settings.textColor);
            }
            row_cc.addView(passwordlabel);
            outer.addView(row_cc);

            LinearLayout row_aaa = AppUtils.createLinearLayout(context, "vert", myscale * 2, 0, Gravity.CENTER, 0, 0);
            passwordtext.setGravity(Gravity.CENTER);
            // Id 2000 is read by onOkClicked and cleared by ReadyListener.
            passwordtext.setId(2000);
            passwordtext.setFilters(FilterArray);
            passwordtext.setSingleLine();
            passwordtext.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            new PasswordTransformationMethod();
            // The characters are masked by this transformation method; the visible-password
            // variation set above does not mask them itself.
            passwordtext.setTransformationMethod(PasswordTransformationMethod.getInstance());
            if (pageProperties.containsKey("textboxBackColor")) {
                passwordtext.setBackgroundColor(AppUtils.parseFillColor(context, pageProperties.get("textboxBackColor").toString(), Color.BLACK));
            } else {
                passwordtext.setBackgroundColor(AppUtils.backgroundColor);
            }
            if (pageProperties.containsKey("textboxFontColor")) {
                passwordtext.setTextColor(AppUtils.parseFillColor(context, pageProperties.get("textboxFontColor").toString(), Color.BLACK));
            } else {
                passwordtext.setTextColor(Color.BLUE);
            }
            row_aaa.addView(passwordtext);
            outer.addView(row_aaa);

            outer.addView(AppUtils.createSizedLayout(context, 25, 25));
            outer.addView(AppUtils.createSizedLayout(context, 10, 10));
            LinearLayout row_b = AppUtils.createLinearLayout(context, "hor", ((dialogWidth * 90) / 100), 0, Gravity.CENTER, 0, 0);

            LinearLayout vertwrap_a = AppUtils.createLinearLayout(context, "hor", 0, 0, Gravity.CENTER, Color.WHITE, 0);
            Button button = AppUtils.createStyledButton(context, settings, myscale, 0, 1003, "Login", false, true, false);
            button.setOnClickListener(new OkListener3(this));
            vertwrap_a.addView(button);
            row_b.addView(vertwrap_a);

            // Measuring with 0, 0 (unspecified specs) gives the Login button's natural height,
            // which is reused so that the Options button and its wrapper match it.
            button.measure(0, 0);
            int treqThirdHeight = button.getMeasuredHeight();

            row_b.addView(AppUtils.createSizedLayout(context, 10, 10));

            LinearLayout vertwrap_b = AppUtils.createLinearLayout(context, "hor", 0, treqThirdHeight, Gravity.CENTER, 0, 0);
            // Id 1004 is relabeled "Options" by updateButtonLabels, and a tap reports a cancel
            // through CancelListener2.
            Button cancelB = AppUtils.createStyledButton(context, settings, myscale, treqThirdHeight, 1004, "Options", true, false, false);
            cancelB.setOnClickListener(new CancelListener2(this));
            vertwrap_b.addView(cancelB);
            row_b.addView(vertwrap_b);

            outer.addView(row_b);

            if ("NEForm".startsWith("PIER")) {
                outer.addView(AppUtils.createSizedLayout(context, AppUtils.percentOf(dialogWidth, 15), AppUtils.percentOf(dialogWidth, 15)));
                LinearLayout langvert = AppUtils.createLinearLayout(context, "vert", dialogWidth * 85 / 100, 0, Gravity.LEFT, 0, 0);
                LinearLayout langvert2 = AppUtils.createLinearLayout(context, "vert", 0, 0, Gravity.LEFT, 0, 0);

                LinearLayout newrow = AppUtils.createLinearLayout(context, "hor", 0, 0, Gravity.CENTER, 0, 0);

                Button b1 = AppUtils.createStyledButton(context, settings, dialogWidth / 4, 0, 0, "English", false, false, false);
                b1.setOnClickListener(new EnglishListener(this));
                newrow.addView(b1);
                langvert2.addView(newrow);
                langvert2.addView(AppUtils.createSizedLayout(context, 5, 5));

                newrow = AppUtils.createLinearLayout(context, "hor", 0, 0, Gravity.CENTER, 0, 0);

                b1 = AppUtils.createStyledButton(context, settings, dialogWidth / 4, 0, 0, "Français", false, false, false);
                b1.setOnClickListener(new FrenchListener(this));
                newrow.addView(b1);

                langvert2.addView(newrow);

                langvert.addView(langvert2);
                outer.addView(langvert);

            }
            // language chooser
            if (settings.languageSettings != null) {
                // A label of "ERR" is handled by taking the first available language code, storing
                // it in settings and as the saved key, then reading the label again.
                String languagelabel = AppUtils.getLanguageLabel(context, settings);
                AppUtils.logMessage(3, "langlabel: " + languagelabel, context);
                if (languagelabel.equals("ERR")) {
                    String tempcookie = AppUtils.getLangCodeJustGrabFirstOneForNow(context, settings);
                    if (tempcookie.length() > 0) {
                        AppUtils.logMessage(3, "QUICK INIT LANG TO: " + tempcookie + "!!!", context);
                        this.settings.languageKey = tempcookie;
                        AppUtils.saveLangKey(context, tempcookie);
                        languagelabel = AppUtils.getLanguageLabel(context, settings);
                        AppUtils.logMessage(3, "langlabel patched: " + languagelabel, context);
                    }
                }
                // Button 1005 exists only when detail is "1"; updateButtonLabels relabels it under
                // the same test, and LanguageListener opens the picker.
                if (settings.languageSettings.detail.equals("1")) {
                    outer.addView(AppUtils.createSizedLayout(context, 30, 30));
                    LinearLayout langvertA = AppUtils.createLinearLayout(context, "vert", dialogWidth * 85 / 100, 0, Gravity.CENTER, 0, 0);
                    String buttonstr = AppUtils.localizeLabel(context, settings, "Language", 0, "", false) + ": " + languagelabel;
                    LinearLayout wrap_b = AppUtils.createLinearLayout(context, "hor", ((dialogWidth * 85) / 100), 0, Gravity.CENTER, 0, 0);
                    Button languageB = AppUtils.createStyledButton(context, settings, 0, 0, 1005, buttonstr, AppUtils.debugLogging, AppUtils.autoSyncEnabled, false);
                    languageB.setOnClickListener(new LanguageListener(this));
                    wrap_b.addView(languageB);
                    langvertA.addView(wrap_b);
                    outer.addView(langvertA);
                } // end if have languages
            } // end if

            outer.addView(AppUtils.createSizedLayout(context, 20, 20));
            outer.addView(AppUtils.createSizedLayout(context, 20, 20));
            outer.addView(AppUtils.createSizedLayout(context, 20, 20));

            LinearLayout row_c = AppUtils.createLinearLayout(context, "vert", 0, 0, Gravity.CENTER, 0, 0);
            TextView versioninfo = new TextView(context);
            versioninfo.setGravity(Gravity.CENTER);
            versioninfo.setTextColor(Color.BLACK);
            versioninfo.setText(Html.fromHtml("<small>2.188</small>"));
            row_c.addView(versioninfo);
            outer.addView(row_c);
            outer.addView(AppUtils.createSizedLayout(context, 20, 20));

            setContentView(outer);
        } catch (Exception e) {
            AppUtils.logMessage(3, "EXCEPTION.dialoglogin2.oncreate: " + e.toString(), context);
            e.printStackTrace();
        }

    } //********************** oncreate

}
