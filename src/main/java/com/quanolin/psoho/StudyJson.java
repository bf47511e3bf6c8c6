package com.quanolin.psoho;

import java.util.LinkedHashMap;

/**
 * Gson bean for main/test.json.txt, read by Default.runTest.
 */
public class StudyJson {
	public String dummyValue;
	public LinkedHashMap<String, VisitGroupJson> visitGroups;
}
