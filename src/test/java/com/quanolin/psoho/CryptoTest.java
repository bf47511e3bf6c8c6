/*
 * Checks that Crypto.compress yields a standard gzip stream: two tagged lines are packed, read
 * back through GZIPInputStream and must equal the original UTF-8 text.
 */
package com.quanolin.psoho;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPInputStream;

import org.junit.Test;

public class CryptoTest {

	/** Every server request is packed this way: the bytes must read back as gzip. */
	@Test
	public void compressReadsBackAsGzip() throws Exception {
		String lines = "<key>actionstr</key>\n<str>serverstatus</str>\n";
		byte[] packed = Crypto.compress(lines.getBytes("UTF-8"));
		GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(packed));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[256];
		int n;
		// read returns -1 at end of stream, which ends the loop; each chunk read is appended in
		// order.
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		assertEquals(lines, out.toString("UTF-8"));
	}
}
