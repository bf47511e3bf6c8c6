/*
 * Groups two insertion-ordered maps keyed by string, one to strings and one to VisitSurvey values,
 * with an update id that starts at "-1".
 */
package com.quanolin.psoho;

import java.util.LinkedHashMap;

public class ListSettings {

    public LinkedHashMap<String, String> settings = new LinkedHashMap<String, String>();
    public LinkedHashMap<String, VisitSurvey> options = new LinkedHashMap<String, VisitSurvey>();
    public String configUpdateId = "-1";
}
