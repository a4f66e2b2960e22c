/*
 * Reads, in order, the ints, length-prefixed UTF-8 strings and raw bytes of one buffer; SetBuf
 * must come before any read.
 */
package com.zennobex.android.jgxcore;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

// Wire format (big-endian): int = 4 bytes; UTF8 = int byte count + UTF-8 bytes; data = raw bytes.
public class InputBuf {
	private DataInputStream mIn = null;

	public void SetBuf(byte[] buf) {
		mIn = new DataInputStream(new ByteArrayInputStream(buf));
	}

	public int ReadInt() throws IOException {
		return mIn.readInt();
	}

	public String ReadUTF8() throws IOException {
		// A negative length prefix makes the array allocation throw.
		byte[] data = new byte[mIn.readInt()];
		mIn.readFully(data);
		return new String(data, "UTF-8");
	}

	public void ReadData(byte[] data) throws IOException {
		// The whole array is filled; a shorter buffer throws EOFException.
		mIn.readFully(data);
	}

	public void close() {
		try {
			mIn.close();
		} catch (IOException e) {
		}
	}
}
