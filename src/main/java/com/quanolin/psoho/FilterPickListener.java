/*
 * Takes the field chosen while creating a filter, checks its category and stored datatype, and
 * opens a new-filter editor through the owning filter picker; a cancelled choice closes the filter
 * picker too.
 */
package com.quanolin.psoho;

import android.widget.Toast;

class FilterPickListener implements SubjectPickListener {
	final FilterPickerDialog dialog;
	FilterPickListener(FilterPickerDialog dlg){
		this.dialog= dlg;
	}
	@Override
	public void onSubjectPicked(String subjectThatWasPicked) {
		if(subjectThatWasPicked.equals("[CANCEL]")){
			dialog.listener.onFilterPicked("[OK]");
			dialog.dismiss();
			return;
		}
		// Input is "name|category"
		dialog.selectedSubject = subjectThatWasPicked.split("\\|")[0];
		if(subjectThatWasPicked.split("\\|")[1].equals("1")){
			dialog.showNotImplemented(dialog.selectedSubject);
		} else {
			String selectFromDatabase = "select datatype from tblsubjectitem where displayname='"+dialog.selectedSubject.replace("'", "''")+"' and studyid="+dialog.study.studyId+";";
			String datatype = "";
			try{
				datatype = AppUtils.queryFirstString(selectFromDatabase,dialog.context);
			} catch(Exception f){
				Toast.makeText(dialog.context, "err000: "+f.toString(), Toast.LENGTH_SHORT).show();
				return;
			}
			
			// A missing datatype row or an empty value is treated as "1".
			if(datatype.length()==0){
				datatype = "1";
			}
			
			if(datatype.equals("1")){
				// Edit type 0 with operator "0" and an empty name and criteria starts a new
				// filter.
				dialog.openFilterDetails("",dialog.selectedSubject,"0","",0);
			} else if(datatype.equals("2")){
				Toast.makeText(dialog.context,"need to write numeric branch", Toast.LENGTH_SHORT).show();
			} else if(datatype.equals("3")){
				Toast.makeText(dialog.context,"need to write date branch", Toast.LENGTH_SHORT).show();
			}
		}
	}

}
