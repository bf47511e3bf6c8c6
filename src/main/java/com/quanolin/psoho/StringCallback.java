package com.quanolin.psoho;

//Interface with callback function declaration
public interface StringCallback {
    //define callback method
    void onResult(String result);
}
