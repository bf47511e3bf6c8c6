package com.quanolin.psoho;

import android.content.Context;

public class ZipXmlHelper {
	
	
	// takes an encrypted text file as input, and returns its decrypted contents as a String
	// returns -1 on failure
	public static String zipToXmlString(Context context, String filepathin) {
		String decrypted = "";
		
		try {
			String encoded_mediadata = AppUtils.readTextFile(context, filepathin, false);
	    		
			
			AesCrypto aes = new AesCrypto(context);			
			
	 	decrypted = aes.decryptBase64(encoded_mediadata);
    
		} catch (Exception e)
    {
    	AppUtils.logMessage(3,"EXCEPTION.Zip2XmlAsString: "+e.toString(),context);   
    	e.printStackTrace();
        
  	   decrypted = "-1";
    }
		return decrypted;
	}
	
	

	// reads a text file, encrypts its contents and writes them to the output file
	public static boolean zipXmlToFile(Context context, String filepathin, String filepathout) {
		boolean savesuccess = false;
		
		String encrypted = "";
		

		try {
			
			String xmldata = AppUtils.readTextFile(context, filepathin, true);
						
			// run the xml data through the encryption
			AesCrypto aes = new AesCrypto(context);
  			encrypted = aes.encryptToBase64(xmldata.getBytes());
			 
			
	     savesuccess = AppUtils.writeTextFile(context, encrypted, filepathout, false, false);

		} catch (Exception e)
        {
        	AppUtils.logMessage(3,"EXCEPTION: "+e.toString(),context);   
        	e.printStackTrace();
	     savesuccess = false;  // but there was a fault
        }
        return savesuccess;
	  } 	
	
	
	// encrypts a text, returns -1 on failure
	public static String encodeText(Context context, String text) {
	  

		String encoded = "-1";
		
		try {
			encoded = new AesCrypto(context).encryptToBase64(text.getBytes());
			
		} catch (Exception e)
        {
        	AppUtils.logMessage(3,"EXCEPTION: "+e.toString(),context);   
        	e.printStackTrace();
        }
        return encoded;
	  }

	// decrypts an encrypted text file and writes the result to the output file
	public static boolean unzipXmlToFile(Context context, String filepathin, String filepathout) {
		boolean savesuccess = false;
		
		String decrypted = "";

		
		try {
	      String encoded_mediadata = AppUtils.readTextFile(context, filepathin, false);
	    		
    		AesCrypto aes = new AesCrypto(context);
    		decrypted = aes.decryptBase64(encoded_mediadata);

   	  
   	  // write to unzipped XML
  	   savesuccess = AppUtils.writeTextFile(context, decrypted, filepathout, false, false);

		} catch (Exception e)
        {
        	AppUtils.logMessage(3,"EXCEPTION: "+e.toString(),context);   
        	e.printStackTrace();
        }
        return savesuccess;
	  } 
  
}
