/*
 * Receives a picked subject as "name|category", or "[CANCEL]" when the picker is cancelled.
 */
package com.quanolin.psoho;

public interface SubjectPickListener {
	public void onSubjectPicked(String subjectName);
}
