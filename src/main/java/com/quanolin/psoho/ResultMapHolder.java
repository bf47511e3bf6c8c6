package com.quanolin.psoho;

import java.util.LinkedHashMap;

/**
 * One record's values: the lowercased attributes of one XML element, or a picker column's
 * options by index. LinkedHashMap keeps entries in insertion order.
 */
public class ResultMapHolder {
	public LinkedHashMap entries = new LinkedHashMap();
}
