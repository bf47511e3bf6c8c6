/*
 * Maps the filter editor's outcome for the filter picker's listener: "[CANCEL]" is reported as
 * "[OK]" and "[OK]" as "[RESPAWN]", each closing the picker, while any other outcome leaves it
 * open.
 */
package com.quanolin.psoho;

class FilterDetailCallback implements FilterCallback {
	final FilterPickerDialog dialog;
	FilterDetailCallback(FilterPickerDialog dlg){
		this.dialog = dlg;
	}
	@Override
	public void onResult(String outcome) {
		if(outcome.equals("[CANCEL]")){
			dialog.listener.onFilterPicked("[OK]");
			dialog.dismiss();
		} else if(outcome.equals("[OK]")){
			dialog.listener.onFilterPicked("[RESPAWN]");
			dialog.dismiss();
		}
	}

}
