/*
 * Writes a directory tree as a ZIP archive to a stream supplied by the caller. zipDirectory checks
 * that the folder is readable, sets UTF-8 name encoding, and writes a root folder entry named by
 * sourcename. zipEntries then walks the tree recursively, adding a folder entry before each
 * subdirectory's contents and copying each file's bytes into its own entry. Every entry path
 * starts with sourcename, so the archive unpacks into one top folder.
 */
package com.quanolin.psoho;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.io.IOUtils;

public class FileZipper {
	
	
	  // zips a folder into an unencrypted zip file
	  public static void zipDirectory(File fileToZip, String sourcename, OutputStream out) throws IOException {
		  
	
		  
		  if (!fileToZip.exists() || !fileToZip.canRead()) {
			  
			  AppUtils.logMessage(3,"EXCEPTION.cant access: "+fileToZip,null);
			    throw new IOException("Can't access "+fileToZip);
			  
			  
			  
			}
		  
			  ZipArchiveOutputStream zos = new ZipArchiveOutputStream(out);
			  
			  // These settings store entry names as flagged UTF-8, with Unicode extra fields, so
			  // non-ASCII file names read back correctly in other unzip tools.
			  zos.setCreateUnicodeExtraFields(ZipArchiveOutputStream.UnicodeExtraFieldPolicy.ALWAYS);
			  zos.setUseLanguageEncodingFlag(true);
			  zos.setFallbackToUTF8(true);
			 	  
			  zos.setEncoding("UTF-8");
		
			 
			  
				// writes empty root folder as first entry
			
				ZipArchiveEntry entry = new ZipArchiveEntry(sourcename+"/");
				zos.putArchiveEntry(entry);
				zos.closeArchiveEntry();


				
			  zipEntries(fileToZip,zos,sourcename);
		    zos.flush();
		    zos.finish();
		    zos.close();
	
	  }
	  
	  private static void zipEntries(File folder, ZipArchiveOutputStream zos, String path) throws IOException {
	    
	    	File[] files = folder.listFiles();
	    	for (int i = 0; i < files.length; i++) {
	    		if (files[i].isDirectory()) {
	    			
	    			// always add a dir as entry
	    			
	    			ZipArchiveEntry entry = new ZipArchiveEntry(path+"/"+files[i].getName()+"/");
	    			zos.putArchiveEntry(entry);
	    			zos.closeArchiveEntry();
	    			
	    			// Recursing with the extended path keeps nested entries under their parent's
	    			// name, e.g. root/a/b.txt.
	    			zipEntries(files[i], zos, path+"/"+files[i].getName());
	    			continue;
	    		}
	    		
	    		ZipArchiveEntry entry = new ZipArchiveEntry(path+"/"+files[i].getName());
	        zos.putArchiveEntry(entry);
	        FileInputStream fis = new FileInputStream(files[i]);
	        
	        IOUtils.copy(fis, zos);
	        
	        // The input is closed before the entry is closed, so each file's handle is released
	        // before the next file is opened.
	        fis.close();
	        zos.closeArchiveEntry();
	      }
	    }
	

}
