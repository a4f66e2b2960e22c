package com.zennobex.android.jgxcore;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

public class SHACode {
	/** SHA-1 of the UTF-8 bytes; the first 8 digest bytes, big-endian, make the long. */
	public static long getCode(String name) {
		try {
			return ByteBuffer.wrap(MessageDigest.getInstance("SHA-1").digest(name.getBytes("UTF-8"))).getLong();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
