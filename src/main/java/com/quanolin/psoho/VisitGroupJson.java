package com.quanolin.psoho;

/**
 * Gson bean for one value of StudyJson.visitGroups (Default.runTest).
 */
public class VisitGroupJson {
}
