/*
 * Pairs a label with an insertion-ordered map of attributes that starts out empty.
 */
package com.quanolin.psoho;

import java.util.LinkedHashMap;

public class FormEntry
{
  public String label;
  public LinkedHashMap attributes = new LinkedHashMap();
}
