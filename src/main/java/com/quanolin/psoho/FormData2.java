/*
 * Plain holder of four text fields, empty by default, plus an insertion-ordered raw map of
 * entries.
 */
package com.quanolin.psoho;

import java.util.LinkedHashMap;

public class FormData2 
{
		public String header = "";
		public String subheader = "";
		public String summary = "";
		public String detail = "";
		public LinkedHashMap entries = new LinkedHashMap();
}
