package com.quanolin.psoho;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileZipper {
	
	
	  // zips a folder into an unencrypted zip file
	  public static void zipDirectory(File fileToZip, String sourcename, OutputStream out) throws IOException {
		  
	
		  
		  if (!fileToZip.exists() || !fileToZip.canRead()) {
			  
			  AppUtils.logMessage(3,"EXCEPTION.cant access: "+fileToZip,null);
			    throw new IOException("Can't access "+fileToZip);
			  
			  
			  
			}
		  
			  org.a.a.b.a.a.w zos = new org.a.a.b.a.a.w(out);
			  
			  zos.a(org.a.a.b.a.a.z.a);
			  zos.a(true);
			  zos.b(true);
			 	  
			  zos.a("UTF-8");
		
			 
			  
				// writes empty root folder as first entry
			
				org.a.a.b.a.a.v entry = new org.a.a.b.a.a.v(sourcename+"/");
				zos.a(entry);
				zos.b();


				
			  zipEntries(fileToZip,zos,sourcename);
		    zos.flush();
		    zos.a();
		    zos.close();
	
	  }
	  
	  private static void zipEntries(File folder, org.a.a.b.a.a.w zos, String path) throws IOException {
	    
	    	File[] files = folder.listFiles();
	    	for (int i = 0; i < files.length; i++) {
	    		if (files[i].isDirectory()) {
	    			
	    			// always add a dir as entry
	    			
	    			org.a.a.b.a.a.v entry = new org.a.a.b.a.a.v(path+"/"+files[i].getName()+"/");
	    			zos.a(entry);
	    			zos.b();
	    			
	    			zipEntries(files[i], zos, path+"/"+files[i].getName());
	    			continue;
	    		}
	    		
	    		org.a.a.b.a.a.v entry = new org.a.a.b.a.a.v(path+"/"+files[i].getName());
	        zos.a(entry);
	        FileInputStream fis = new FileInputStream(files[i]);
	        
	        org.a.a.c.b.a(fis, zos);
	        
	        fis.close();
	        zos.b();
	      }
	    }
	

}
