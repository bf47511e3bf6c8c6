/*
 * A plain holder of a name and two insertion-ordered raw maps.
 */
package com.quanolin.psoho;

import java.util.LinkedHashMap;

public class SubjectData {
    
    public LinkedHashMap entries = new LinkedHashMap();
    
    public LinkedHashMap indexes = new LinkedHashMap();
    
    public String name = "";
}
