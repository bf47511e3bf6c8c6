package com.quanolin.psoho;

import android.content.Context;

/**
 * Wrappers around ZipXmlHelper that log exceptions instead of throwing. On failure, string methods
 * return "-1" and boolean methods return false.
 */
public class XabHelper
{
	/**
	 * Reads the XML contents of a .xab file as a string; "-1" on failure.
	 */
    public static String xabToXmlString(Context ctx, String xab)
    {
		String result = "-1";
    	try
		{
    		result = ZipXmlHelper.zipToXmlString(ctx, xab);
		}
		catch (Exception ex) { AppUtils.logMessage(3, "EXCEPTION.Xab2XmlAsString: " + ex.toString(), ctx); ex.printStackTrace(); }
    	return result;
    }
    
    /**
     * Converts an XML file to a XAB file.
     */
    public static boolean convertXmlToXab(Context ctx, String xmlfile, String xabfile)
    {
    	boolean result = false;
    	try
    	{
    		result = ZipXmlHelper.zipXmlToFile(ctx, xmlfile, xabfile);
   	    }
		catch (Exception ex) { AppUtils.logMessage(3, "EXCEPTION: " + ex.toString(), ctx); ex.printStackTrace(); }
    	return result;
    }
    
    /**
     * Returns "-1" when ZipXmlHelper.encodeText throws.
     */
    public static String readXmlString(Context ctx, String xmlfile)
    {
    	String result = "-1";
    	try
    	{
    		result = ZipXmlHelper.encodeText(ctx, xmlfile);
    	}
    	catch (Exception ex) { AppUtils.logMessage(3, "EXCEPTION: " + ex.toString(), ctx); ex.printStackTrace(); } 
    	return result;
    }
    
    /**
     * Returns false when writing throws.
     */
    public static boolean writeXmlString(Context ctx, String xmlstr, String path)
    {
    	boolean result = false;
    	try { result = ZipXmlHelper.unzipXmlToFile(ctx, xmlstr, path); } 
    	catch (Exception ex) { AppUtils.logMessage(3, "EXCEPTION: " + ex.toString(), ctx); ex.printStackTrace(); }
    	return result;
    }
    
    public static boolean convertXmlFile(Context ctx, String xmlfile)
    {
    	boolean result = false;
    	try
    	{
    		// Every ".xml", in any case, is replaced, not just the suffix: "a.xml.XML" becomes
    		// "a.xab.xab". With no ".xml" in the name, xabfile equals xmlfile.
    		String xabfile = xmlfile.replaceAll("(?i)\\.xml", ".xab");
    		result = convertXmlToXab(ctx, xmlfile, xabfile);
    	}
    	catch (Exception ex) { AppUtils.logMessage(3, "EXCEPTION: " + ex.toString(), ctx); ex.printStackTrace(); }
		return result;
    }
}
