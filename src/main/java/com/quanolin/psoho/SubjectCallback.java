/*
 * Receives the display name of the subject picked in SubjectPickerDialog2.
 */
package com.quanolin.psoho;

public interface SubjectCallback {
     public void onResult(String strDisplayName);
}
