/*
 * Unpacks a zip file into a target directory and converts each extracted XML file through
 * XabHelper, deleting that XML once the conversion succeeds. The constructor makes sure the target
 * directory exists. unzip streams the entries one by one and creates parent directories as needed,
 * recording them in createdDirs so each is checked once. targetDir is joined to entry names by
 * plain concatenation, so it needs a trailing separator.
 */
package com.quanolin.psoho;

import android.content.Context;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtractor
{
  private String zipPath;
  private String targetDir;
  private Context context;
  /**
   * Holds the parent paths already passed to ensureDirectory by this extractor.
   */
  private Vector createdDirs = new Vector();

  public ZipExtractor(Context paramContext, String paramString1, String paramString2) {
    this.zipPath = paramString1;
    this.targetDir = paramString2;
    this.context = paramContext;
    ensureDirectory("");
  }

  /**
   * paramString is relative to targetDir; an empty string means targetDir itself.
   */
  private void ensureDirectory(String paramString) {
    File localFile;
    if (!(localFile = new File(this.targetDir + paramString)).isDirectory()) {
      AppUtils.logMessage(3, "running mkdirs on " + paramString, this.context);
      localFile.mkdirs();
    }
  }

  public boolean unzip()
  {
    try {
      FileInputStream localFileInputStream = new FileInputStream(this.zipPath);
      ZipInputStream localZipInputStream = new ZipInputStream(localFileInputStream);
      try {
      ZipEntry localZipEntry;
      while ((localZipEntry = localZipInputStream.getNextEntry()) != null) {
        // Backslashes become slashes so the separator checks below handle names written with
        // either.
        String str1 = localZipEntry.getName().replace("\\", "/");
        AppUtils.logMessage(3, "2018unzip: [" + this.targetDir + "] [" + str1 + "]", this.context);

        // Directory entries are skipped and directories are made from file paths, so empty
        // directories in the archive are not recreated.
        if (localZipEntry.isDirectory()) {
          continue;
        }

        // Refuse entries that would escape the target directory
        if (str1.startsWith("/") || ("/" + str1 + "/").contains("/../")) {
          // For example "a/../b.txt" is tested as "/a/../b.txt/", which contains "/../", so the
          // entry is skipped.
          continue;
        }

        if (str1.contains("/")) {
          // The parent is everything before the last slash, so "forms/v1/a.xml" gives "forms/v1".
          String str2 = str1.substring(0, str1.lastIndexOf("/"));
          AppUtils.logMessage(3, "diralone: " + str2, this.context);
          if (!this.createdDirs.contains(str2)) {
            this.createdDirs.add(str2);
            ensureDirectory(str2);
          }
        }
        FileOutputStream localFileOutputStream = new FileOutputStream(this.targetDir + str1);
        try {
        BufferedOutputStream localBufferedOutputStream = new BufferedOutputStream(localFileOutputStream);
        int j;
        byte[] arrayOfByte = new byte[1024];
        // Copies the current entry 1024 bytes at a time until its end.
        while ((j = localZipInputStream.read(arrayOfByte)) != -1)
          localBufferedOutputStream.write(arrayOfByte, 0, j);
        // Closing the buffered stream flushes what is left in it; the finally closes the file
        // stream even if writing fails.
        localBufferedOutputStream.close();
        } finally {
          localFileOutputStream.close();
        }
        // The XML is converted only after its file is fully written and closed.
        localZipInputStream.closeEntry();
        if (str1.toLowerCase().endsWith(".xml"))
        {
          if (XabHelper.convertXmlFile(this.context, this.targetDir + str1))
            new File(this.targetDir + str1).delete();
          else {
            // A failed conversion ends the whole extraction with false, leaving earlier files in
            // place; the outer finally still closes the zip stream.
            return false;
          }
        }
      }
      } finally {
        localZipInputStream.close();
      }
      AppUtils.logMessage(3, "2018unzip: complete", this.context);
      return true;
    }
    catch (Exception localException)
    {
      // Any I/O error ends extraction with false, and files written before the error stay on disk.
      Log.e("Decompress", "unzip", localException);
      Log.d("Unzip", "Unzipping failed: " + localException.getMessage());
      localException.printStackTrace();
    }
    return false;
  }
}
