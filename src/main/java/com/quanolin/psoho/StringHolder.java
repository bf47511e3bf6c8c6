package com.quanolin.psoho;

/**
 * One translation string of langinfo: the text as written in the forms, the context it is
 * used in, and the text shown in its place.
 */
public class StringHolder {
	public String primaryText;
	public String secondaryText;
	public String tertiaryText;
}
