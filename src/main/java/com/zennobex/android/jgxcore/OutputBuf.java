/*
 * Builds a byte array in the wire format above. DataOutputStream writes each int as four
 * big-endian bytes into mBytes, so WriteUTF8("ab") yields 00 00 00 02 followed by the two letters.
 */
package com.zennobex.android.jgxcore;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// Wire format (big-endian): int = 4 bytes; UTF8 = int byte count + UTF-8 bytes; data = raw bytes.
public class OutputBuf {
	private ByteArrayOutputStream mBytes = new ByteArrayOutputStream();
	private DataOutputStream mOut = new DataOutputStream(mBytes);

	public void WriteInt(int value) throws IOException {
		mOut.writeInt(value);
	}

	public void WriteUTF8(String text) throws IOException {
		byte[] data = text.getBytes("UTF-8");
		mOut.writeInt(data.length);
		mOut.write(data);
	}

	public byte[] ToByteArray() {
		return mBytes.toByteArray();
	}

	public void close() {
		try {
			mOut.close();
		} catch (IOException e) {
		}
	}
}
