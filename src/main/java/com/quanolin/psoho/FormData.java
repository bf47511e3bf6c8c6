/*
 * A plain holder of three text strings and an insertion-ordered map of values.
 */
package com.quanolin.psoho;

import java.util.LinkedHashMap;

public class FormData {
    String text1 = "";
    String text2 = "";
    String text3 = "";
    public LinkedHashMap values = new LinkedHashMap();
}
