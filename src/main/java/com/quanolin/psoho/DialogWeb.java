/*
 * Builds a dialog with an optional title, an optional HTML description and a WebView, then loads a
 * URL into that WebView once the dialog is attached. onCreate lays out the views from the preset
 * fields and gives the WebView the fixed id 300025 plus a JavaScript bridge named androidapp.
 * onAttachedToWindow finds the WebView by that id, fills the placeholders in url with app and
 * device details, and loads the result. Both the page bridge and the key handler report to
 * resultListener and then dismiss.
 */
package com.quanolin.psoho;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;

/**
 * Shows a page in a WebView and reports the user's choice through resultListener. url, content,
 * description, settings, theme and the screen sizes must be set before show(), and resultListener
 * before any key or page action.
 */
public class DialogWeb extends Dialog
{
  Context context;
  public String content;
  public String description;
  public LinkedHashMap settings;
  public QueryRecord theme;
  public int screenWidth;
  public int screenHeight;
  public String url;
  ActionCallback resultListener;

  /**
   * Relies on the layout from onCreate, so the WebView with id 300025 exists; any failure is
   * logged and the page is not loaded.
   */
  public void onAttachedToWindow() {
    super.onAttachedToWindow();

    try
    {
      // The model text stays "noname" if reading the build fields fails.
      String str2 = "noname";
      try
      {
        str2 = Build.MANUFACTURER + " - " + Build.MODEL;
      }
      catch (Exception localException2)
      {
      }
      // Each placeholder is replaced in its own try, so one failing substitution does not stop the
      // others; for example "x?m=[devicemodel]" becomes "x?m=" plus manufacturer, " - " and model.
      String str3 = this.url;
      try
      {
        str3 = str3.replace("[appname]", this.context.getString(R.string.app_name));
      }
      catch (Exception localException3)
      {
      }
      try
      {
        str3 = str3.replace("[appversion]", "2.188");
      }
      catch (Exception localException4)
      {
      }
      try
      {
        str3 = str3.replace("[devicetype]", "2");
      }
      catch (Exception localException5)
      {
      }
      try
      {
        str3 = str3.replace("[devicemodel]", str2);
      }
      catch (Exception localException6)
      {
      }
      try
      {
        str3 = str3.replace("[opversion]", String.valueOf(Build.VERSION.SDK_INT));
      }
      catch (Exception localException7)
      {
      }
      try
      {
        str3 = str3.replace("[deviceudid]", AppUtils.getAndroidId(this.context));
      }
      catch (Exception localException8)
      {
      }

      WebView web;
      ((web = (WebView) findViewById(300025))).getSettings().setUseWideViewPort(true);
      web.getSettings().setLoadWithOverviewMode(true);

      web.loadUrl(str3);
      AppUtils.logMessage(3, "DialogWeb.onattachedtowindow finished", this.context);
    }
    catch (Exception localException1)
    {
      AppUtils.logMessage(3, "EXCEPTION.dialogweb.onAttachedToWindow: " + localException1.toString(), this.context);
      localException1.printStackTrace();
    }
  }

  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);

    // Resize mode lets the window shrink when the keyboard opens, so inputs on the page stay
    // visible.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    LinearLayout ll;
    (ll = new LinearLayout(this.context)).setGravity(49);
    ll.setOrientation(1);
    // Widths come from screenWidth; a 1000 px screen makes this outer layout 980 px wide.
    ll.setLayoutParams(new LinearLayout.LayoutParams(this.screenWidth * 98 / 100, -2));

    // A pageBackgroundColor setting takes the place of the theme color; its string goes to
    // parseFillColor with -1 as the fallback argument.
    if (this.settings.containsKey("pageBackgroundColor")) 
    {
      String str1 = ((String)this.settings.get("pageBackgroundColor")).toString();

      ll.setBackgroundColor(AppUtils.parseFillColor(this.context, str1, -1));
    }
    else
    {
      // Without the setting, theme.dialogBackgroundColor is used as the color.
      ll.setBackgroundColor(this.theme.dialogBackgroundColor);
    }
    // Removing the title bar has to happen before setContentView, which runs at the end of this
    // method.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    // content and description must not be null; an empty string skips its section.
    if (this.content.length() > 0)
    {
      View view1 = AppUtils.createTitleSection(this.context, this.theme, this.content, this.screenWidth, 98, true, false);
      ll.addView(view1);
    }
    if (this.description.length() > 0)
    {
      LinearLayout layout2 = new LinearLayout(this.context);
      layout2.setPadding(5, 5, 5, 5);
      layout2.setOrientation(0);
      layout2.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
      TextView tv = new TextView(this.context);
      tv.setGravity(3);
      tv.setTextColor(this.theme.textColor);
      // The description is rendered as HTML, so tags in it format the text and are not shown.
      tv.setText(Html.fromHtml(this.description));

      layout2.addView(tv);
      ll.addView(layout2);

      // A 20 by 20 spacer separates the description from the WebView.
      View view0 = AppUtils.createSizedLayout(this.context, 20, 20);
      ll.addView(view0);
    }
    else
    {
      AppUtils.logMessage(3, "skipping dialogdesc", this.context);
    }

    LinearLayout layout1 = new LinearLayout(this.context);
    layout1.setGravity(49);
    layout1.setPadding(10, 5, 10, 5);
    WebView web = new WebView(this.context);
    // JavaScript must be on so the page can call the bridge registered next under the name
    // androidapp.
    web.getSettings().setJavaScriptEnabled(true);
    web.addJavascriptInterface(new DialogWeb$WebViewJavaScriptInterface(this, this.context), "androidapp");
    // The WebView is 10 px narrower than the outer layout and 90% of screenHeight tall; a 1000 x
    // 1600 screen gives 970 x 1440.
    web.setLayoutParams(new LinearLayout.LayoutParams(this.screenWidth * 98 / 100 - 10, this.screenHeight * 90 / 100));
    // onAttachedToWindow finds the WebView again through this id.
    web.setId(300025);
    layout1.addView(web);
    ll.addView(layout1);

    View view2 = AppUtils.createSizedLayout(this.context, 15, 15);
    ll.addView(view2);

    setContentView(ll);
  }

  /**
   * Each of the three listed key codes cancels and dismisses the dialog; every key, listed or not,
   * returns true, so none reaches the default dialog handling.
   */
  public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent)
  {
    if ((paramInt == 4) || (paramInt == 3) || (paramInt == 5))
    {
      this.resultListener.onResult("[CANCEL]");
      dismiss();
    }
    return true;
  }

  protected DialogWeb()
  {
    super(null);
  }
}
