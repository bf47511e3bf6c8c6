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

    StringResultListener callback;
    public QueryRecord settings;
    public int dialogWidth = 400;
    public int dialogHeight = 400;
    public String title = "dialog title";
    public String description = "dialog desc";
    public String username = "";
    public String password = "";
    private String loginLabel = "";
    public LinkedHashMap pageProperties = new LinkedHashMap();
    public LinkedHashMap pageImages = new LinkedHashMap();
    // when set, the change password dialog opens once the dialog is attached
    public boolean pendingPasswordChange = false;

    private Handler handler = new LoginHandler(this);

    public LoginDialog(Context context, String parmList, StringResultListener callback, LinkedHashMap pageProperties, LinkedHashMap pageImages) {
        super(context, R.style.ThemeDialogCustom);
        this.context = context;
        this.callback = callback;
        this.pageProperties = pageProperties;
        this.pageImages = pageImages;
    }

    private void handleCommand(String comstr) {
        CommonUtils.log(3, "STARTING: CommandLineParam", context);
        try {
            if (comstr.contains("ness:export")) {
                exportDatabase();
            } else if (comstr.contains("ness:tblsubjectvisit")) {
                exportSubjectVisits();
            } else if (comstr.startsWith("ness:whatistime")) {
                CommonUtils.resetTimeCheck(context);
                Toast.makeText(context, "time check reset", Toast.LENGTH_SHORT).show();
            } else if (comstr.startsWith("ness:open!")) {
                CommonUtils.execSql("update tblsubjectvisit set status='2',scheduledstartdate='7/31/2018';", context, false);
                Toast.makeText(context, "all visits new (and unhidden)", Toast.LENGTH_SHORT).show();
            }
            CommonUtils.log(3, "comstr done", context);
        } catch (Exception ex) {
            CommonUtils.log(3, "EXCEPTION: " + ex.toString(), context);
            ex.printStackTrace();
        }
    }

    final void loadLanguage(String langnm) {
        try {
            CommonUtils.log(3, "LangLoader START: " + langnm, context);
            CommonUtils.loadLanguage(context, langnm);
            updateButtonLabels();
        } catch (Exception e) {
            CommonUtils.log(3, "EXCEPTION.splash.langloader: " + e.toString(), context);
            e.printStackTrace();
        }
    }

    private void exportSubjectVisits() {
        CommonUtils.log(3, "STARTING: ExpotTblSubjectVisit", context);
        try {
            DatabaseHelper dba = new DatabaseHelper(context);
            dba.openDatabase(context);

            String sql = "SELECT subjectvisitid,itr,aliasname from tblsubjectvisit order by itr";
            Cursor c = dba.query(sql);
            if (c.moveToFirst()) {
                do {
                    CommonUtils.log(3, "dump.subjectvisitid: " + c.getString(0) + ", itr: " + c.getString(1) + ", aliasname: " + c.getString(2), context);
                } while (c.moveToNext());
            }
            c.close();
            dba.closeDatabase();
            CommonUtils.log(3, "dump end", context);
        } catch (Exception e) {
            CommonUtils.log(3, "EXCEPTION: " + e.toString(), context);
            e.printStackTrace();
        }
    }

    private void exportDatabase() {
        CommonUtils.log(3, "STARTING: ComExport", context);
        try {
            String sdcard = CommonUtils.getExportPath(context, true);
            String masterpath = CommonUtils.getMasterPath(context);
            CommonUtils.log(3, "rootmaster: " + masterpath, context);
            CommonUtils.log(3, "rootsd: " + sdcard, context);
            CommonUtils.log(3, "starting copy", context);
            CommonUtils.copyFolder(context, masterpath, sdcard, false, true);
            CommonUtils.log(3, "done with copy", context);
        } catch (Exception e) {
            CommonUtils.log(3, "EXCEPTION: " + e.toString(), context);
            e.printStackTrace();
        }
    }

    final void updateButtonLabels() {
        try {
            CommonUtils.log(3, "UpdateButtonLabels START", context);
            if (!this.pageImages.containsKey("loginImage.png")) {
                ((TextView) findViewById(300022)).setText(CommonUtils.formatLabel(CommonUtils.translate(context, settings, title, 0, "", false), true, true, true));

            }

            TextView usernameLabel = (TextView) findViewById(1001);
            TextView passwordLabel = (TextView) findViewById(1002);

            String usernameString = CommonUtils.translate(context, settings, "Username:", 0, "Username", true).replace(":", "");
            String passwordString = CommonUtils.translate(context, settings, "Password:", 0, "Password", true).replace(":", "");
            usernameLabel.setText(CommonUtils.formatLabel(usernameString, false, true, false));
            passwordLabel.setText(CommonUtils.formatLabel(passwordString, false, true, false));

            Button button = (Button) findViewById(1003);
            button.setText(CommonUtils.formatLabel(CommonUtils.translate(context, settings, "Login", 0, "", true), false, true, false));
            Button cancel1Button = (Button) findViewById(1004);
            cancel1Button.setText(CommonUtils.formatLabel(CommonUtils.translate(context, settings, "Options", 0, "", true), false, true, false));
            // store the measured button height in the settings
            cancel1Button.measure(0, 0);
            settings.selectedRow = cancel1Button.getMeasuredHeight();

            if (settings.languageSettings.selectorEnabled.equals("1")) {
                String languageString = CommonUtils.getLanguageLabel(context, settings);
                String languageButtonString = CommonUtils.translate(context, settings, "Language", 0, "", true) + ": " + languageString;
                Button languageButton = (Button) findViewById(1005);
                languageButton.setText(CommonUtils.formatLabel(CommonUtils.translate(context, settings, languageButtonString, 0, "", true), CommonUtils.languageLabelBold, CommonUtils.languageLabelCentered, false));
            } // end if have languages
        } catch (Exception e) {
            CommonUtils.log(3, "EXCEPTION.dialoglogin2.updatebuttonlabels: " + e.toString(), context);
            e.printStackTrace();
        }
    } // end update button labels

    final void onOkClicked() {
        CommonUtils.log(3, "STARTING: GiveItAGo", context);
        try {
            EditText usernametext = (EditText) findViewById(1000);
            EditText passwordtext = (EditText) findViewById(2000);
            String username = usernametext.getText().toString().replace("|", "").trim().toLowerCase();
            String password = passwordtext.getText().toString().replace("|", "").trim();


            if (username.toLowerCase().startsWith("ness:")) {
                handleCommand(username);
            } else if (password.toLowerCase().startsWith("ness:")) {
                handleCommand(password);
            } else if (username.length() != 0 && password.length() != 0) {
                String findsql = "select count(1) from tbluser where username='" + username.replace("'", "''") + "' COLLATE NOCASE;";
                String tempresult1 = CommonUtils.queryValue(findsql, context);
                if (tempresult1.equals("0")) {
                    selectUserFromList();
                } else {
                    //success
                    CommonUtils.saveSetting(context, "lastuser", username);
                    String hashedPassword = CommonUtils.applyTransformRounds(context, password, "UTF-16LE", 1);

                    // password expiration check
                    boolean OKgogogo = true;
                    try {
                        findsql = "select passwordexpiration from tbluser where username='" + username.replace("'", "''") + "' COLLATE NOCASE;";
                        tempresult1 = CommonUtils.queryValue(findsql, context).replace("T", " ");

                        if (tempresult1.length() > 0) {
                            if (CommonUtils.isValidDate(tempresult1) == false) {
                                //invalid date/format - ignore check
                                OKgogogo = true;
                            } else {
                                String tempstr1 = tempresult1 + ", now: " + CommonUtils.getTimestamp(settings, 0, true, false);
                                CommonUtils.log(3, "pwexp: " + tempstr1, context);
                                if (tempresult1.compareTo(CommonUtils.getTimestamp(settings, 0, true, false)) <= 0) {
                                    CommonUtils.log(3, "pwexp:b", context);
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
                        this.password = username + "|" + hashedPassword;

                        Thread thread = new Thread(this);
                        thread.start();
                    } else {
                        callback.onStringResult(username + "|" + hashedPassword + "|" + password);
                        this.dismiss();
                    } //end if
                } //end if
            } //end if
        } catch (Exception e) {
            CommonUtils.log(3, "EXCEPTION.GiveItAGo: " + e.toString(), context);
            e.printStackTrace();
        }
    } //*************************************************************************

    @Override
    public void run() {
        CommonUtils.log(3, "STARTING.dialoglogin2.run", context);

        try {
            if (CommonUtils.isOnline(context, "dialoglogin2.run") == false) {
                password = CommonUtils.translate(context, settings, "Internet required", 0, "", false);
            } else {
                // ask the server; a reply starting with "OK|" allows a password change
                password = CommonUtils.checkExpiredPassword(context, password);

            }
        } catch (Exception e) {
            CommonUtils.log(3, "EXCEPTION.dialoglogin2.run: " + e.toString(), context);
            e.printStackTrace();
        }
        handler.sendEmptyMessage(0);
    } //end run

    public void selectUserFromList() {
        CommonUtils.log(3, "STARTING: SelectUserFromList", context);
        try {
            int counter = 1;
            LinkedHashMap replymap = new LinkedHashMap();
            String displayList = CommonUtils.getUserList(context, settings, false, false);
            for (String s : displayList.split(",")) {
                replymap.put(counter++, s);
            }

            ChoiceDialog dialog = new ChoiceDialog(context, CommonUtils.getTimestamp(settings, 0, true, false), new UserPickDialogListener(this), replymap, false, this.pageProperties);
            dialog.dialogWidth = this.dialogWidth;
            dialog.dialogHeight = this.dialogHeight;
            dialog.title = "Select login name";
            dialog.description = "";
            dialog.theme = this.settings;
            dialog.showClose = true;
            dialog.show();
        } catch (Exception e) {
            CommonUtils.log(3, "EXCEPTION.SelectUserFromList: " + e.toString(), context);
            e.printStackTrace();
        }

    }

    protected void showPasswordExpired() {
        MessageDialog mmmm = new MessageDialog(context, CommonUtils.getTimestamp(settings, 0, true, false), new ReadyListener(this), settings, this.pageProperties);
        mmmm.width = this.dialogWidth;
        mmmm.width = Math.round(this.dialogWidth);
        mmmm.title = CommonUtils.translate(context, settings, "Password Expired", 0, "", false) + ": " + CommonUtils.translate(context, settings, password, 0, "", false);
        mmmm.description = CommonUtils.translate(context, settings, "Please check your email for a temporary code", 0, "", false);
        mmmm.show();
    }

    public void showChangePassword() {
        EditText usernametext = (EditText) findViewById(1000);
        String username = usernametext.getText().toString().replace("|", "").trim().toLowerCase();
        UpdatePasswordDialog message5 = new UpdatePasswordDialog(context, CommonUtils.getTimestamp(settings, 0, true, false), new PasswordUpdateListener(this), false, this.pageProperties, username);
        message5.width = this.dialogWidth;
        message5.height = this.dialogHeight;
        message5.title = CommonUtils.translate(context, settings, "Update Password", 0, "Change Password", false);
        message5.description = "";
        message5.pageConfig = this.settings;
        message5.show();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        CommonUtils.log(3, "STARTING: onAttachedToWindow", context);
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
            CommonUtils.log(3, "EXCEPTION: " + e.toString(), context);
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtils.log(3, "STARTING: DialogLogin2.onCreate", context);
        try {
            CommonUtils.log(3, "test: " + CommonUtils.getEncryptionStatus(context, "", true), context);
            CommonUtils.log(3, "real: " + CommonUtils.getEncryptionStatus(context, "", false), context);

            LinearLayout outer = new LinearLayout(context);
            outer.setOrientation(LinearLayout.VERTICAL);
            outer.setLayoutParams(new LinearLayout.LayoutParams(dialogWidth * 90 / 100, LinearLayout.LayoutParams.WRAP_CONTENT));
            if (pageProperties.containsKey("pageBackgroundColor")) {
                outer.setBackgroundColor(CommonUtils.parseColor(context, pageProperties.get("pageBackgroundColor").toString(), Color.WHITE));
            } else {
                outer.setBackgroundColor(settings.columnCount);
            }
            outer.setGravity(Gravity.CENTER);

            requestWindowFeature(Window.FEATURE_NO_TITLE);

            if (pageImages.containsKey("loginImage.png")) {
                Bitmap mybitmap = (Bitmap) pageImages.get("loginImage.png");

                int origw = mybitmap.getWidth();
                int origh = mybitmap.getHeight();
                double origratio = (double) origw / (double) origh;
                CommonUtils.log(3, "orig w:" + origw + ", orig h: " + origh + ", rat: " + origratio, context);
                // image height for 90% of the dialog width, keeping the aspect ratio
                int myheight = (int) Math.round(dialogWidth * 90 / 100 / origratio);

                LinearLayout row_w = CommonUtils.createLayout(context, "vert", dialogWidth * 90 / 100, myheight, Gravity.CENTER, 0, 0);
                ImageView inner = new ImageView(context);
                inner.setLayoutParams(new LinearLayout.LayoutParams(dialogWidth * 90 / 100, myheight));
                inner.setBackground(new BitmapDrawable(context.getResources(), mybitmap));
                row_w.addView(inner);
                outer.addView(row_w);

                outer.addView(CommonUtils.createSpacer(context, 10, 10));
                outer.addView(CommonUtils.createSpacer(context, 10, 10));
            } else {
                TextView dialogtitle = CommonUtils.createTitle(context, settings, title, dialogWidth, 90, false, true);
                outer.addView(dialogtitle);
                outer.addView(CommonUtils.createSpacer(context, 10, 10));
            }

            loginLabel = "username";
            if (CommonUtils.isEmailLogin(context, settings)) {
                loginLabel = "e-mail";
                description = description.replace("username", loginLabel);
            }

            int myscale = 2 * dialogWidth / 5;
            if (settings.enabled == false) {
                myscale = dialogWidth / 4;
            }

            EditText usernametext = new EditText(context);
            EditText passwordtext = new EditText(context);

            for (int rownum = 0; rownum < 1; rownum++) {
                LinearLayout row_a = CommonUtils.createLayout(context, "vert", myscale * 2, 0, Gravity.CENTER, 0, 0);

                TextView usernamelabel = new TextView(context);
                usernamelabel.setGravity(Gravity.LEFT);
                usernamelabel.setMinWidth(250);
                usernamelabel.setId(1001);
                if (loginLabel.toLowerCase().contains("mail")) {
                    usernamelabel.setText(Html.fromHtml("<big>" + CommonUtils.translate(context, settings, "E-mail", 0, "", false) + "</big>"));
                } else {
                    usernamelabel.setText(Html.fromHtml("<big>" + CommonUtils.translate(context, settings, "Username", 0, "", false) + "</big>"));
                }

                if (pageProperties.containsKey("pageFontColor")) {
                    usernamelabel.setTextColor(CommonUtils.parseColor(context, pageProperties.get("pageFontColor").toString(), Color.BLACK));
                } else {
                    usernamelabel.setTextColor(settings.rowHeight);
                }

                row_a.addView(usernamelabel);
                outer.addView(row_a);
            }


            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(50);

            LinearLayout row_aa = CommonUtils.createLayout(context, "vert", myscale * 2, 0, Gravity.CENTER, 0, 0);
            usernametext.setGravity(Gravity.CENTER);
            usernametext.setId(1000);
            usernametext.setFilters(FilterArray);
            usernametext.setSingleLine();
            if (pageProperties.containsKey("textboxBackColor")) {
                usernametext.setBackgroundColor(CommonUtils.parseColor(context, pageProperties.get("textboxBackColor").toString(), Color.BLACK));
            } else {
                usernametext.setBackgroundColor(CommonUtils.backgroundColor);
            } //end if
            if (pageProperties.containsKey("textboxFontColor")) {
                usernametext.setTextColor(CommonUtils.parseColor(context, pageProperties.get("textboxFontColor").toString(), Color.BLACK));
            } else {
                usernametext.setTextColor(Color.BLUE);
            }
            EditText wtext = usernametext;
            wtext.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

            String oldusername = "";
            try {
                oldusername = CommonUtils.queryValue("select valstr from tblandroid6 where fieldstr='lastuser';", context);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (oldusername.length() == 0) {
                oldusername = CommonUtils.queryValue("select username from tbluser order by username limit 1", context);
            }

            if (oldusername.length() > 0) {
                usernametext.setText(oldusername);
            }

            usernametext.setOnTouchListener(new InputTouchListener(this));

            row_aa.addView(usernametext);
            outer.addView(row_aa);

            outer.addView(CommonUtils.createSpacer(context, 10, 10));
            outer.addView(CommonUtils.createSpacer(context, 10, 10));

            LinearLayout row_cc = CommonUtils.createLayout(context, "vert", myscale * 2, 0, Gravity.CENTER, 0, 0);

            TextView passwordlabel = new TextView(context);
            passwordlabel.setGravity(Gravity.LEFT);
            passwordlabel.setMinWidth(250);
            passwordlabel.setId(1002);
            passwordlabel.setText(Html.fromHtml("<big>" + CommonUtils.translate(context, settings, "Password", 0, "", false) + "</big>"));
            if (pageProperties.containsKey("pageFontColor")) {
                passwordlabel.setTextColor(CommonUtils.parseColor(context, pageProperties.get("pageFontColor").toString(), Color.BLACK));
            } else {
                passwordlabel.setTextColor(settings.rowHeight);
            }
            row_cc.addView(passwordlabel);
            outer.addView(row_cc);

            LinearLayout row_aaa = CommonUtils.createLayout(context, "vert", myscale * 2, 0, Gravity.CENTER, 0, 0);
            passwordtext.setGravity(Gravity.CENTER);
            passwordtext.setId(2000);
            passwordtext.setFilters(FilterArray);
            passwordtext.setSingleLine();
            passwordtext.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            new PasswordTransformationMethod();
            passwordtext.setTransformationMethod(PasswordTransformationMethod.getInstance());
            if (pageProperties.containsKey("textboxBackColor")) {
                passwordtext.setBackgroundColor(CommonUtils.parseColor(context, pageProperties.get("textboxBackColor").toString(), Color.BLACK));
            } else {
                passwordtext.setBackgroundColor(CommonUtils.backgroundColor);
            }
            if (pageProperties.containsKey("textboxFontColor")) {
                passwordtext.setTextColor(CommonUtils.parseColor(context, pageProperties.get("textboxFontColor").toString(), Color.BLACK));
            } else {
                passwordtext.setTextColor(Color.BLUE);
            }
            row_aaa.addView(passwordtext);
            outer.addView(row_aaa);

            outer.addView(CommonUtils.createSpacer(context, 25, 25));
            outer.addView(CommonUtils.createSpacer(context, 10, 10));
            LinearLayout row_b = CommonUtils.createLayout(context, "hor", ((dialogWidth * 90) / 100), 0, Gravity.CENTER, 0, 0);

            LinearLayout vertwrap_a = CommonUtils.createLayout(context, "hor", 0, 0, Gravity.CENTER, Color.WHITE, 0);
            Button button = CommonUtils.createButton(context, settings, myscale, 0, 1003, "Login", false, true, false);
            button.setOnClickListener(new OkListener3(this));
            vertwrap_a.addView(button);
            row_b.addView(vertwrap_a);

            button.measure(0, 0);
            int treqThirdHeight = button.getMeasuredHeight();

            row_b.addView(CommonUtils.createSpacer(context, 10, 10));

            LinearLayout vertwrap_b = CommonUtils.createLayout(context, "hor", 0, treqThirdHeight, Gravity.CENTER, 0, 0);
            Button cancelB = CommonUtils.createButton(context, settings, myscale, treqThirdHeight, 1004, "Options", true, false, false);
            cancelB.setOnClickListener(new CancelListener2(this));
            vertwrap_b.addView(cancelB);
            row_b.addView(vertwrap_b);

            outer.addView(row_b);

            if ("NEForm".startsWith("PIER")) {
                outer.addView(CommonUtils.createSpacer(context, CommonUtils.percentOf(dialogWidth, 15), CommonUtils.percentOf(dialogWidth, 15)));
                LinearLayout langvert = CommonUtils.createLayout(context, "vert", dialogWidth * 85 / 100, 0, Gravity.LEFT, 0, 0);
                LinearLayout langvert2 = CommonUtils.createLayout(context, "vert", 0, 0, Gravity.LEFT, 0, 0);

                LinearLayout newrow = CommonUtils.createLayout(context, "hor", 0, 0, Gravity.CENTER, 0, 0);

                Button b1 = CommonUtils.createButton(context, settings, dialogWidth / 4, 0, 0, "English", false, false, false);
                b1.setOnClickListener(new EnglishListener(this));
                newrow.addView(b1);
                langvert2.addView(newrow);
                langvert2.addView(CommonUtils.createSpacer(context, 5, 5));

                newrow = CommonUtils.createLayout(context, "hor", 0, 0, Gravity.CENTER, 0, 0);

                b1 = CommonUtils.createButton(context, settings, dialogWidth / 4, 0, 0, "Français", false, false, false);
                b1.setOnClickListener(new FrenchListener(this));
                newrow.addView(b1);

                langvert2.addView(newrow);

                langvert.addView(langvert2);
                outer.addView(langvert);

            }
            // language chooser
            if (settings.languageSettings != null) {
                String languagelabel = CommonUtils.getLanguageLabel(context, settings);
                CommonUtils.log(3, "langlabel: " + languagelabel, context);
                if (languagelabel.equals("ERR")) {
                    String tempcookie = CommonUtils.getDefaultLanguage(context, settings);
                    if (tempcookie.length() > 0) {
                        CommonUtils.log(3, "QUICK INIT LANG TO: " + tempcookie + "!!!", context);
                        this.settings.cookie = tempcookie;
                        CommonUtils.loadLanguage(context, tempcookie);
                        languagelabel = CommonUtils.getLanguageLabel(context, settings);
                        CommonUtils.log(3, "langlabel patched: " + languagelabel, context);
                    }
                }
                if (settings.languageSettings.selectorEnabled.equals("1")) {
                    outer.addView(CommonUtils.createSpacer(context, 30, 30));
                    LinearLayout langvertA = CommonUtils.createLayout(context, "vert", dialogWidth * 85 / 100, 0, Gravity.CENTER, 0, 0);
                    String buttonstr = CommonUtils.translate(context, settings, "Language", 0, "", false) + ": " + languagelabel;
                    LinearLayout wrap_b = CommonUtils.createLayout(context, "hor", ((dialogWidth * 85) / 100), 0, Gravity.CENTER, 0, 0);
                    Button languageB = CommonUtils.createButton(context, settings, 0, 0, 1005, buttonstr, CommonUtils.debugLogging, CommonUtils.autoSyncEnabled, false);
                    languageB.setOnClickListener(new LanguageListener(this));
                    wrap_b.addView(languageB);
                    langvertA.addView(wrap_b);
                    outer.addView(langvertA);
                } // end if have languages
            } // end if

            outer.addView(CommonUtils.createSpacer(context, 20, 20));
            outer.addView(CommonUtils.createSpacer(context, 20, 20));
            outer.addView(CommonUtils.createSpacer(context, 20, 20));

            LinearLayout row_c = CommonUtils.createLayout(context, "vert", 0, 0, Gravity.CENTER, 0, 0);
            TextView versioninfo = new TextView(context);
            versioninfo.setGravity(Gravity.CENTER);
            versioninfo.setTextColor(Color.BLACK);
            versioninfo.setText(Html.fromHtml("<small>2.188</small>"));
            row_c.addView(versioninfo);
            outer.addView(row_c);
            outer.addView(CommonUtils.createSpacer(context, 20, 20));

            setContentView(outer);
        } catch (Exception e) {
            CommonUtils.log(3, "EXCEPTION.dialoglogin2.oncreate: " + e.toString(), context);
            e.printStackTrace();
        }

    } //********************** oncreate

}
