package com.quanolin.psoho;

import android.content.Context;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * One form control of a survey page: its lowercased XML attributes, the defaults SurveyLoader
 * read for it (put back by StudyXmlLoader when the survey is restored), and its runtime layout
 * and value state (-1 or null while not computed).
 */
public class ControlData {
	public Context context;

	public LinkedHashMap<String, String> attributes = new LinkedHashMap<String, String>();

	public String x;
	public String y;
	public int level;

	public String fillColor;
	public String foreColor;
	public String backColor;
	public String borderColor;
	public String detailAlias;
	public String text;
	public String pickerName;
	public String lastValue;
	public String hiddenText;
	public String defaultHidden;

	public Vector triggerNames = new Vector();

	public int cachedX = -1;
	public int cachedY = -1;
	public int cachedIndex = -1;
	public View cachedLayout = null;
	public View currentView = null;
	public String currentValue = null;
	public String currentText = null;
	public String fixedText = null;
	public int columnPosition = -1;
	public int rowPosition = -1;
	public int valueColumn = -1;
	public int textColumn = -1;
	public int left = -1;
	public int top = -1;
	public int right = -1;
	public int bottom = -1;
	public int selectionIndex = -1;
	public int fixedValue = -1;
	public int enteredValue = -1;
	public int guidColumn = -1;
	public int subjectIdColumn = -1;
	public int studyIdColumn = -1;
	public int studyVisitIdColumn = -1;
	public int visitColumn = -1;
	public int recnoColumn = -1;

	public ControlData(Context context) {
		this.context = context;
	}
}
