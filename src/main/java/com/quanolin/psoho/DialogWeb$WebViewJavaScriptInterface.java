/*
 * Receives calls from the JavaScript of a DialogWeb page; rgo maps the string it gets to a
 * resultListener callback and dismisses the dialog.
 */
package com.quanolin.psoho;

import android.content.Context;
import android.webkit.JavascriptInterface;

public class DialogWeb$WebViewJavaScriptInterface
{
  final DialogWeb dialog;
  private Context context;

  public DialogWeb$WebViewJavaScriptInterface(DialogWeb paramDialogWeb, Context paramContext)
  {
    // Backreference the dialog directly
    dialog = paramDialogWeb;
    this.context = paramContext;
  }

  @JavascriptInterface
  public void rgo(String s)
  {
    try {
      // A trailing "-F" saves the french language key and is removed, so "42-F" is checked as
      // "42".
      if (s.endsWith("-F")) {
        AppUtils.saveLangKey(dialog.context, "french");
        s = s.replace("-F", "");
      }
      if (AppUtils.isNumeric(s)) {
        dialog.resultListener.onResult("[REG]" + s);
        dialog.dismiss();
      } else if (s.toLowerCase().contains("close")) {
        dialog.resultListener.onResult("[CANCEL]");
        dialog.dismiss();
      }
    }
    catch (Exception localException) {
      AppUtils.logMessage(3, "EXCEPTION.rgo: " + localException.toString(), dialog.context);
      localException.printStackTrace();
    }
  }
}
