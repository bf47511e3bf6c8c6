package com.quanolin.psoho;

import java.util.LinkedHashMap;

/**
 * LinkedHashMap keeps entries in insertion order. configUpdateId starts at "-1".
 */
public class ListSettings {

    public LinkedHashMap settings = new LinkedHashMap();
    public LinkedHashMap options = new LinkedHashMap();
    public String configUpdateId = "-1";
}
