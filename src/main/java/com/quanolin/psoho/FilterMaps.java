/*
 * Groups five public LinkedHashMap fields, which keep keys in insertion order; only secondMap is
 * typed, mapping String keys to ControlData.
 */
package com.quanolin.psoho;

import java.util.LinkedHashMap;

public class FilterMaps {
    public LinkedHashMap firstMap = new LinkedHashMap();
    public LinkedHashMap<String, ControlData> secondMap = new LinkedHashMap<String, ControlData>();
    public LinkedHashMap thirdMap = new LinkedHashMap();
    public LinkedHashMap fourthMap = new LinkedHashMap();
    public LinkedHashMap fifthMap = new LinkedHashMap();
}
