/*
 * Gzip-compresses a stream or byte array wholly in memory. compress(byte[]) wraps the array and
 * defers to compress(InputStream), which copies the input through copyStream into a
 * GZIPOutputStream over a ByteArrayOutputStream.
 */
package com.quanolin.psoho;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public class Crypto {

	private static long copyStream(InputStream is, OutputStream os) throws IOException {
		final byte[] buf = new byte[4 * 1024];
		long transfered = 0;
		int read;
		while (-1 != (read = is.read(buf))) {
			os.write(buf, 0, read);
			transfered += read;
		}
		return transfered;
	}

	private static void closeQuietly(OutputStream output) {
		try {
			if (output != null) {
				output.close();
			}
		} catch (IOException ioe) {
			// ignore
		}
	}
	
    public static final byte[] compress(InputStream is) throws IOException {
        ByteArrayOutputStream bos = null;
        GZIPOutputStream zis = null;
        try {
            bos = new ByteArrayOutputStream();
            zis = new GZIPOutputStream(bos);
            copyStream(is, zis);
            // finish writes the gzip trailer before toByteArray reads the buffer out; the input
            // stream itself is never closed here.
            zis.finish();
            return bos.toByteArray();
        } finally {
            closeQuietly(zis);
        }
    }
    
    public static final byte[] compress(byte[] data) throws IOException {
    	return compress(new ByteArrayInputStream(data));
    }
}
