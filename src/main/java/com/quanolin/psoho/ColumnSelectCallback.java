/*
 * Stores the column chosen in the column picker on the SortDialog2, then opens the direction
 * picker for that level.
 */
package com.quanolin.psoho;

class ColumnSelectCallback implements SubjectCallback
{
  final SortDialog2 dialog;

  ColumnSelectCallback(SortDialog2 paramSortDialog2) {
	  this.dialog = paramSortDialog2;
  }

  @Override
  public void onResult(String result)
  {
    this.dialog.selectedColumn = result;
    this.dialog.showDirectionPicker();
  }
}
