/*
 * Finishes one sort-level change. It strips the brackets from the picked direction, so "[DESC]"
 * becomes "DESC", looks up the selected column's datatype in tblsubjectitem and writes column,
 * type and direction into the columns for dialog.sortLevel. On success it reports "[RESPAWN]" and
 * dismisses; on failure it shows a toast and the dialog stays open.
 */
package com.quanolin.psoho;

import android.widget.Toast;

class SortDirectionCallback implements SortCallback
{
  final SortDialog2 dialog;

  SortDirectionCallback(SortDialog2 paramSortDialog2) {
	  this.dialog = paramSortDialog2;
  }

  @Override
  public void onResult(String result)
  {
    try
    {
      String direction = result.replace("[", "").replace("]", "");
      String sqlString;

      sqlString = AppUtils.queryFirstString("select datatype from tblsubjectitem where displayname='" + this.dialog.selectedColumn.replace("'", "''") + "' and studyid='" + literal(this.dialog.study.studyId) + "';", this.dialog.context);

      // With level 2, column Age, type int and direction DESC, this gives: update tblandroid5 set
      // sort2='Age', sort2type='int', sort2dir='DESC';
      sqlString = "update tblandroid5 set sort" + this.dialog.sortLevel + "='" + this.dialog.selectedColumn.replace("'", "''") + "', sort" + this.dialog.sortLevel + "type='" + literal(sqlString) + "', sort" + this.dialog.sortLevel + "dir='" + literal(direction) + "';";

      DbAdapter dbhelper = new DbAdapter(this.dialog.context);
      dbhelper.openWrite(this.dialog.context);
      dbhelper.execSql(sqlString);
      dbhelper.close();
      this.dialog.listener.onSortResult("[RESPAWN]");
      this.dialog.dismiss();
    }
    catch (Exception localException)
    {
      Toast.makeText(this.dialog.context, "err000: " + localException.toString(), Toast.LENGTH_SHORT).show();
    }
  }

  private static String literal(Object value)
  {
    return String.valueOf(value).replace("'", "''");
  }
}
