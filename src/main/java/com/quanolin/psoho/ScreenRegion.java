/*
 * Stores a labelled rectangle from (x1,y1) to (x2,y2) plus a type code as Integer values in an
 * insertion-ordered map keyed "x1", "y1", "x2", "y2", "type".
 */
package com.quanolin.psoho;

import java.util.LinkedHashMap;

public class ScreenRegion
{
	public LinkedHashMap coords;
	public String label;

	public ScreenRegion(String label, int x1, int y1, int x2, int y2, int type)
	{
		this.coords = new LinkedHashMap();
		try
		{
			this.label = label;
			this.coords.put("x1", Integer.valueOf(x1));
			this.coords.put("y1", Integer.valueOf(y1));
			this.coords.put("x2", Integer.valueOf(x2));
			this.coords.put("y2", Integer.valueOf(y2));
			this.coords.put("type", Integer.valueOf(type));
		}
		catch (Exception e)
		{
			AppUtils.logMessage(3, "EXCEPTION.12: " + e.toString(), null);
			e.printStackTrace();
		}
	}
}
