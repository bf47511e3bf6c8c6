package com.quanolin.psoho;

//Interface with callback function declaration
public interface NoteCallback {
    //define callback method
    void onResult(String noteOutput);
}
