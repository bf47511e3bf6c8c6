/*
 * Builds a form for raising a query on the subject fields listed in study.queryFieldNames, with a
 * title, a description and a recipient, and saves the query to the local database. onCreate lays
 * out three EditTexts under the fixed ids 1000, 2000 and 3000, and getFieldValue,
 * onAttachedToWindow and RecipientSelectCallback find them again by id. The List button runs
 * showUserPicker, and the chosen name is written into the recipient field. OK runs
 * SubmitClickListener, which checks the three values, calls saveQuery, reports "[OK]" and
 * dismisses. Cancel reports "[CANCEL]" and dismisses.
 */
package com.quanolin.psoho;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Iterator;
import java.util.LinkedHashMap;

/* Public class QueryDialog which defines the query GUI */
public class QueryDialog extends Dialog
{
  /**
   * Height and width default to 400 and are read by onCreate and passed on by showUserPicker, so a
   * caller sets them before the dialog is first shown.
   */
  public int height;
  /**
   * Shown in the title section that onCreate builds.
   */
  public String title;
  public String description;
  /**
   * Supplies the site, user, subject, visit, survey and device ids written by saveQuery, the field
   * names under query and the background color.
   */
  public QueryRecord study;
  public int width;
  /**
   * Gets "[OK]" from SubmitClickListener after a save, or "[CANCEL]" from CancelClickListener5.
   */
  QueryDialogListener listener;
  /**
   * Used to build every view, to open the database and for logging.
   */
  Context context;

  public QueryDialog(Context paramContext, String paramString, QueryDialogListener paramQueryDialogListener, QueryRecord paramQueryRecord)
  {
    super(paramContext, R.style.ThemeDialogCustom);
    this.height = 400;
    this.width = 400;
    this.title = "dialog title";
    this.description = "dialog desc";
    this.context = paramContext;
    this.study = paramQueryRecord;
    this.listener = paramQueryDialogListener;
  }

  /**
   * Maps "title", "desc" and "user" to the ids 1000, 2000 and 3000 that onCreate gave the three
   * EditTexts, and returns that field's current text; any other key looks up id 0. If the lookup
   * or the read throws, for example when no EditText carries the id, the exception is logged and
   * "" is returned, and SubmitClickListener counts that as a missing value.
   */
  final String getFieldValue(String paramString)
  {
    AppUtils.logMessage(3, "STARTING: GetVal", this.context);
    try
    {
      int i = 0;
      if (paramString.equals("title"))
        i = 1000;
      else if (paramString.equals("desc"))
        i = 2000;
      else if (paramString.equals("user"))
        i = 3000;
      EditText localEditText = (EditText)findViewById(i);
      String str1 = localEditText.getText().toString();
      return str1;
    }
    catch (Exception localException)
    {
      AppUtils.logMessage(3, "EXCEPTION: " + localException.toString(), this.context);
      localException.printStackTrace();
      String str2 = "";
      return str2;
    }
  }

  /**
   * Lists the active usernames allowed to receive queries at the study's site and opens a
   * ChoiceDialog over them. The map keys are -1 for "All", then 1, 2, 3 and so on in cursor order,
   * so two users give {-1:"All", 1:first, 2:second}. LinkedHashMap keeps that insertion order. The
   * choice comes back through RecipientSelectCallback. If anything throws, it is logged and no
   * picker opens.
   */
  final void showUserPicker()
  {
    AppUtils.logMessage(3, "STARTING: StartDialogUserPicker", this.context);
    try
    {
      LinkedHashMap localLinkedHashMap = new LinkedHashMap();
      localLinkedHashMap.put(Integer.valueOf(-1), "All");
      DbAdapter localDatabaseHelper = new DbAdapter(this.context);
      localDatabaseHelper.openRead(this.context);
      // literal doubles any single quote in the site id so that the value stays inside its quoted
      // SQL string.
      String str = "select username from tbluser a, tbluseraccess b where a.active='1' and b.active='1' and a.userid=b.userid and b.siteid='" + literal(this.study.siteId) + "' and b.allowreceivequery='1';";
      Cursor localCursor = localDatabaseHelper.query(str);
      AppUtils.logMessage(3, str, this.context);
      int i = 1;
      // moveToFirst is false on an empty result, in which case the loop is skipped and only "All"
      // is offered.
      if (localCursor.moveToFirst())
        do
        {
          String itrstr = localCursor.getString(0);
          AppUtils.logMessage(3, "itrstr: " + itrstr, this.context);
          int j = i + 1;
          localLinkedHashMap.put(Integer.valueOf(i), itrstr);
          i = j;
        }
        while (localCursor.moveToNext());
      // Both are closed before the picker opens, since the names have already been copied into the
      // map.
      localCursor.close();
      localDatabaseHelper.close();
      ChoiceDialog localChoiceDialog = new ChoiceDialog(this.context, AppUtils.currentDateString(this.study, 0, true, false), new RecipientSelectCallback(this), localLinkedHashMap, false, new LinkedHashMap());
      // The picker takes this dialog's size and uses study as its theme.
      localChoiceDialog.dialogWidth = this.width;
      localChoiceDialog.dialogHeight = this.height;
      localChoiceDialog.title = "Select Query Recipient";
      localChoiceDialog.description = "The query will be sent to the selected username";
      localChoiceDialog.theme = this.study;
      localChoiceDialog.showClose = true;
      localChoiceDialog.show();
      return;
    }
    catch (Exception localException)
    {
      AppUtils.logMessage(3, "EXCEPTION: " + localException.toString(), this.context);
      localException.printStackTrace();
    }
  }

  /* DATABASE */final void saveQuery(QueryRecord paramQueryRecord, String paramString1, String paramString2, String paramString3)
  {
    // Writes one tblquery row, marks the subject changed, then writes one tblqueryfield row for
    // each field in study.queryFieldNames.
    AppUtils.logMessage(3, "STARTING: QueryCreate", this.context);
    try
    {
      // queryId comes from buildSaveId and is also the prefix of every tblqueryfield id written
      // below.
      String queryId = AppUtils.buildSaveId(this.context, paramQueryRecord, this.study.deviceId);
      // The description goes through makeSafeText and then has its single quotes doubled for the
      // SQL literal; the title gets the same treatment inline in the insert.
      String queryDesc = AppUtils.makeSafeText(this.context, paramString2, false);
      // paramString3 is the recipient username read from field 3000. In the next statement a real
      // name is turned into its userid, looked up among active users with active access at the
      // study's site.
      String fromUserId = this.study.userId;
      // "All" recipients is stored as -1
      String toUserId = !paramString3.equals("All")
          ? AppUtils.queryFirstString("select a.userid from tbluser a, tbluseraccess b where a.userid=b.userid and a.username='" + paramString3.replace("'", "''") + "' and b.siteid='" + literal(this.study.siteId) + "' and a.active='1' and b.active='1';", this.context)
          : "-1";
      String siteId = this.study.siteId;
      String subjectId = this.study.subjectId;
      String studyVisitId = this.study.studyVisitId;
      String surveyId = this.study.surveyId;
      String subjectVisitSurveyId = this.study.subjectVisitSurveyId;
      // createDate and lastUpdate come from the same helper with a different last flag. lastUpdate
      // is stamped on the tblquery row and the subject row, while each field row takes a fresh
      // timestamp of its own.
      String createDate = AppUtils.currentDateString(this.study, 0, true, false);
      String deviceId = this.study.deviceId;
      String lastUpdate = AppUtils.currentDateString(this.study, 0, true, true);
      // The query row is written with localnew='1', active='1', resolvestatus '2' and an empty
      // comment and signature.
      AppUtils.executeSqlWithRetry("insert into tblquery (localnew,queryid,querytitle,querydesc,fromuserid,touserid,siteid,subjectid,studyvisitid,surveyid,subjectvisitsurveyid,comment,signature,resolvestatus,querycreatedate,lastdevice,active,lastupdate) values ('1','"
          + literal(queryId) + "','" + AppUtils.makeSafeText(this.context, paramString1, false).replace("'", "''") + "','" + queryDesc.replace("'", "''") + "','" + literal(fromUserId) + "','"
          + literal(toUserId) + "','" + literal(siteId) + "','" + literal(subjectId) + "','" + literal(studyVisitId) + "','" + literal(surveyId) + "','" + literal(subjectVisitSurveyId)
          + "','','','2','" + literal(createDate) + "','" + literal(deviceId) + "','1','" + literal(lastUpdate) + "');", this.context, true);
      // The subject is matched on paramQueryRecord.subjectId, while the insert above used
      // study.subjectId; SubmitClickListener passes dialog.study for both.
      AppUtils.executeSqlWithRetry("update tblsubject set localnew='1',lastupdate='" + literal(lastUpdate) + "' where subjectid='" + literal(paramQueryRecord.subjectId) + "';", this.context, true);
      Iterator localIterator = this.study.queryFieldNames.iterator();
      // Numbering starts at 1, so the field ids are queryId_1, queryId_2 and so on, in
      // queryFieldNames order.
      int i = 1;
      while (localIterator.hasNext())
      {
        String fieldName = (String)localIterator.next();
        String queryFieldId = queryId + "_" + String.valueOf(i);
        // oldAnswer records the subject's answer for the field at the time the query is raised;
        // newanswer starts empty.
        String oldAnswer = AppUtils.getSubjectAnswer(this.context, this.study, fieldName, true);
        String fieldDeviceId = this.study.deviceId;
        String fieldLastUpdate = AppUtils.currentDateString(this.study, 0, true, true);
        AppUtils.executeSqlWithRetry("insert into tblqueryfield (localnew,queryfieldid,queryid,fieldname,oldanswer,newanswer,comment,signature,lastdevice,active,lastupdate) values ('1','"
            + literal(queryFieldId) + "','" + literal(queryId) + "','" + fieldName.replace("'", "''") + "','" + oldAnswer.replace("'", "''")
            + "','','','','" + literal(fieldDeviceId) + "','1','" + literal(fieldLastUpdate) + "');", this.context, true);
        i++;
      }
      return;
    }
    catch (Exception localException)
    {
      // Exceptions are logged here and not rethrown, so the caller goes on to report "[OK]" either
      // way.
      AppUtils.logMessage(3, "EXCEPTION: " + localException.toString(), this.context);
      localException.printStackTrace();
    }
  }

  /**
   * Puts focus on the description field, id 2000, once the window exists. It relies on onCreate
   * having built the view tree; if the view is missing, the exception is only logged.
   */
  @Override
  public void onAttachedToWindow()
  {
    super.onAttachedToWindow();
    AppUtils.logMessage(3, "STARTING: onAttachedToWindow", this.context);
    try
    {
      EditText localEditText = (EditText)findViewById(2000);
      localEditText.requestFocus();
      return;
    }
    catch (Exception localException)
    {
      AppUtils.logMessage(3, "EXCEPTION.onAttachedToWindow: " + localException.toString(), this.context);
      localException.printStackTrace();
    }
  }

  /* GUI */@Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    AppUtils.logMessage(1, "STARTING: onCreate", this.context);
    try
    {
      LinearLayout localLinearLayout = new LinearLayout(this.context);
      localLinearLayout.setOrientation(1);
      // The form is 90 percent of width, so 360 for the default 400.
      localLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(90 * this.width / 100, -2));
      localLinearLayout.setBackgroundColor(this.study.dialogBackgroundColor);
      localLinearLayout.setGravity(17);
      // requestWindowFeature has to come before setContentView, which is called last.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      View localView1 = AppUtils.createTitleSection(this.context, this.study, this.title, this.width, 90, false, false);
      localLinearLayout.addView(localView1);
      View localView2 = AppUtils.createSizedLayout(this.context, 10, 10);
      localLinearLayout.addView(localView2);
      String str1 = "";
      // Joins the selected field names with ", ", giving an empty string when queryFieldNames is
      // empty.
      Iterator localIterator1 = this.study.queryFieldNames.iterator();
      while (localIterator1.hasNext())
      {
        String str3 = (String)localIterator1.next();
        if (str1.length() == 0)
          str1 = str3;
        else
          str1 = str1 + ", " + str3;
      }
      LinearLayout localLinearLayout2 = AppUtils.createLinearLayout(this.context, "vert", 0, 0, 17, 0, 0);
      TextView localTextView1 = new TextView(this.context);
      CharSequence localCharSequence1 = AppUtils.formatHtml("Enter Title:", true, true, true);
      localTextView1.setText(localCharSequence1);
      localLinearLayout2.addView(localTextView1);
      EditText localEditText1 = new EditText(this.context);
      String str2 = "Query for ";
      String str4;
      // Keeps the default title short: a field list longer than 25 characters is cut to its first
      // 23 plus "..", 25 in total, so a 40-character list becomes "Query for " followed by 25
      // characters.
      if (str1.length() > 25)
        str4 = str1.substring(0, 23) + "..";
      else
        str4 = str1;
      localEditText1.setText(str2 + str4);
      // Id 1000 is the "title" key in getFieldValue. The prefilled text means the title is never
      // empty unless the user clears it.
      localEditText1.setId(1000);
      localEditText1.setMinimumWidth(this.width / 2);
      localEditText1.setTextColor(-16776961);
      localLinearLayout2.addView(localEditText1);
      localLinearLayout.addView(localLinearLayout2);
      View localView3 = AppUtils.createSizedLayout(this.context, 15, 15);
      localLinearLayout.addView(localView3);
      LinearLayout localLinearLayout4 = AppUtils.createLinearLayout(this.context, "vert", 0, 0, 17, 0, 0);
      TextView localTextView2 = new TextView(this.context);
      localTextView2.setMinimumWidth(this.width / 2);
      // Shows the joined field names on a new line indented by four non-breaking spaces; with no
      // fields, that line is blank.
      Spanned localSpanned1 = Html.fromHtml("Field(s) Selected:<br>&nbsp;&nbsp;&nbsp;&nbsp;" + str1);
      localTextView2.setText(localSpanned1);
      localLinearLayout4.addView(localTextView2);
      localLinearLayout.addView(localLinearLayout4);
      View localView4 = AppUtils.createSizedLayout(this.context, 15, 15);
      localLinearLayout.addView(localView4);
      LinearLayout localLinearLayout5 = AppUtils.createLinearLayout(this.context, "vert", 0, 0, 17, 0, 0);
      TextView localTextView3 = new TextView(this.context);
      CharSequence localCharSequence2 = AppUtils.formatHtml("Enter Description:", true, true, true);
      localTextView3.setText(localCharSequence2);
      localLinearLayout5.addView(localTextView3);
      EditText localEditText2 = new EditText(this.context);
      // Id 2000 is the "desc" key and the field that onAttachedToWindow focuses. It starts empty,
      // so SubmitClickListener rejects the form until text is typed.
      localEditText2.setId(2000);
      localEditText2.setGravity(51);
      localEditText2.setMinimumWidth(this.width / 2);
      // The minimum height is a seventh of height, 57 for the default 400 by integer division.
      localEditText2.setMinimumHeight(this.height / 7);
      localEditText2.setTextColor(-16776961);
      localLinearLayout5.addView(localEditText2);
      localLinearLayout.addView(localLinearLayout5);
      View localView5 = AppUtils.createSizedLayout(this.context, 15, 15);
      localLinearLayout.addView(localView5);
      LinearLayout localLinearLayout7 = AppUtils.createLinearLayout(this.context, "vert", 0, 0, 17, 0, 0);
      TextView localTextView4 = new TextView(this.context);
      CharSequence localCharSequence3 = AppUtils.formatHtml("Select Recipient: </big><font color=red>(To close on-screen keyboard, tap back button below)</font><big>", true, true, true);
      localTextView4.setText(localCharSequence3);
      localLinearLayout7.addView(localTextView4);
      LinearLayout localLinearLayout9 = AppUtils.createLinearLayout(this.context, "hor", this.width / 2, 0, 17, 0, 0);
      LinearLayout localLinearLayout10 = AppUtils.createLinearLayout(this.context, "vert", 0, 0, 17, 0, 0);
      Button localButton1 = AppUtils.createStyledButton(this.context, this.study, 0, 0, 100, "List", true, true, true);
      localButton1.setOnClickListener(new ListUsersClickListener(this));
      localLinearLayout10.addView(localButton1);
      localLinearLayout9.addView(localLinearLayout10);
      LinearLayout localLinearLayout11 = AppUtils.createLinearLayout(this.context, "vert", -1, 0, 17, 0, 0);
      EditText localEditText3 = new EditText(this.context);
      // Id 3000 is the "user" key. The field is disabled, so its text changes only through
      // RecipientSelectCallback. It starts as "All", which saveQuery stores as recipient -1.
      localEditText3.setId(3000);
      localEditText3.setEnabled(false);
      localEditText3.setText("All");
      localLinearLayout11.addView(localEditText3);
      localLinearLayout9.addView(localLinearLayout11);
      localLinearLayout7.addView(localLinearLayout9);
      localLinearLayout.addView(localLinearLayout7);
      View localView6 = AppUtils.createSizedLayout(this.context, 15, 15);
      localLinearLayout.addView(localView6);
      // The loop runs exactly once and builds the single OK and Cancel row.
      for (int i = 0; i < 1; i++)
      {
        LinearLayout localLinearLayout12 = new LinearLayout(this.context);
        localLinearLayout12.setPadding(0, 10, 0, 10);
        localLinearLayout12.setOrientation(0);
        localLinearLayout12.setGravity(17);
        localLinearLayout12.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
        Button localButton2 = new Button(this.context);
        localButton2.setGravity(17);
        CharSequence localCharSequence6 = AppUtils.formatHtml("OK", AppUtils.demoModeEnabled, AppUtils.auditEnabled, true);
        localButton2.setText(localCharSequence6);
        localButton2.setTextColor(-16776961);
        // OK validates and saves through SubmitClickListener, and the dialog closes only when all
        // three fields are filled.
        localButton2.setOnClickListener(new SubmitClickListener(this));
        localLinearLayout12.addView(localButton2);
        View localView7 = AppUtils.createSizedLayout(this.context, 10, 10);
        localLinearLayout12.addView(localView7);
        Button localButton3 = new Button(this.context);
        localButton3.setTextColor(-16776961);
        CharSequence localCharSequence7 = AppUtils.formatHtml("Cancel", AppUtils.debugLogging, AppUtils.autoSyncEnabled, true);
        localButton3.setText(localCharSequence7);
        localButton3.setGravity(17);
        // Cancel reports "[CANCEL]" and dismisses without writing anything.
        localButton3.setOnClickListener(new CancelClickListener5(this));
        localLinearLayout12.addView(localButton3);
        localLinearLayout.addView(localLinearLayout12);
      }
      // Wrapping the form in a ScrollView lets it scroll when it is taller than the window.
      ScrollView localScrollView = new ScrollView(this.context);
      localScrollView.addView(localLinearLayout);
      setContentView(localScrollView);
      return;
    }
    catch (Exception localException)
    {
      // If any step throws, setContentView is not reached and the dialog gets no content; the
      // exception is only logged.
      AppUtils.logMessage(3, "EXCEPTION: " + localException.toString(), this.context);
      localException.printStackTrace();
    }
  }

  /**
   * Turns any value into text with String.valueOf, so null becomes "null", and doubles single
   * quotes so that it fits inside a quoted SQL literal: it's becomes it''s.
   */
  private static String literal(Object value)
  {
    return String.valueOf(value).replace("'", "''");
  }

  /**
   * Returns false for those three key codes and true for every other key, without calling the
   * superclass.
   */
  @Override
  public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent)
  {
    // Swallow back, home and call keys
    return (paramInt != 4) && (paramInt != 3) && (paramInt != 5);
  }
}
