/*
 * Holds two public insertion-ordered maps, created empty for callers to fill.
 */
package com.quanolin.psoho;

import java.util.LinkedHashMap;

public class DualMapHolder
{
	public LinkedHashMap primaryMap = new LinkedHashMap();
	public LinkedHashMap secondaryMap = new LinkedHashMap();
}
