/*
 * Checks TextKit's static helpers through their return values: URL resolution and cache naming,
 * splitting a URL into parts, percent-encoding and decoding, character classes and line-break
 * points, and string replace. Each assertion pins one input to the exact output expected.
 */
package com.zennobex.android.jgxcore;

import static com.zennobex.android.jgxcore.TextKit.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class TextKitTest {
	@Test
	public void engineResolvesUrlsAndNamesTheirCacheFiles() {
		String page = "http://h.example/page.jml";
		// A leading slash resolves against the host. A bare name resolves against the page's
		// directory, and a base with no path gets "/" added.
		assertEquals("http://h.example/img/a.png", genURL(page, "/img/a.png"));
		assertEquals("http://h.example/a.png", genURL(page, "a.png"));
		assertEquals("http://h.example/a.png", genURL("http://h.example", "a.png"));
		assertEquals("http://h.example/d/e/a.png", genURL("http://h.example/d/e/page.jml", "a.png"));
		assertEquals("https://o.example/b", genURL(page, "https://o.example/b"));
		// The fragment, query and ";" parameter are cut off, and each ':', '/' and '.' becomes
		// '_'. A non-empty prefix adds "g_", while null or "" adds nothing.
		assertEquals("g_http___h_example_a_png", getURLCacheName("http://h.example/a.png#f", "g"));
		assertEquals("http___h_example_p_jml", getURLCacheName("http://h.example/p.jml?v=2", null));
		assertEquals("http___h_example_a_png", getURLCacheName("http://h.example/a.png;s=1", ""));
		// The slot is the stripped URL's hashCode masked with 31, so it always lies in 0..31.
		assertEquals("http://h.example/p.jml".hashCode() & 31, getCacheSlotNum("http://h.example/p.jml?v=2"));
		assertEquals("http://h.example/a.png".hashCode() & 31, getCacheSlotNum("http://h.example/a.png;s=1#f"));
	}

	@Test
	public void urlPartsFileNameAndExtension() {
		URLCompoents u = parseURL("http://h.example:8080/a/b.png");
		assertEquals("http", u.protocol);
		// The host keeps its port, domain is the protocol plus the host, and path runs up to and
		// including the last slash.
		assertEquals("h.example:8080", u.host);
		assertEquals("http://h.example:8080", u.domain);
		assertEquals("http://h.example:8080/a/", u.path);
		u = parseURL("http://h.example");
		assertEquals("h.example", u.host);
		assertEquals("http://h.example/", u.path);
		assertEquals("png", getFileExt("http://h.example/a.png?v=1"));
		assertEquals("png", getFileExt("http://h.example/a.png;s=1"));
		// Cutting at '#' removes "?y" as well, and the extension follows the last dot, so "tar.gz"
		// gives "gz".
		assertEquals("gz", getFileExt("http://h.example/d/a.tar.gz#x?y"));
		assertEquals("a.png", getFileNameWithoutPath("http://h.example/d/a.png?v=1"));
		assertEquals("a.png", getFileNameWithoutPath("http://h.example/d/a.png#x;y"));
		assertEquals("", getFileNameWithoutPath("http://h.example/d/"));
	}

	@Test
	public void uriEncodeAndDecode() throws Exception {
		String s = "a b/\u00fc\ud83d\ude00";
		// Output is UTF-8 with lowercase hex, and the surrogate pair becomes one four-byte
		// sequence. true leaves '/' unescaped.
		assertEquals("a%20b%2f%c3%bc%f0%9f%98%80", encode(s, false));
		assertEquals("a%20b/%c3%bc%f0%9f%98%80", encode(s, true));
		assertEquals("-_.!~*'()", encode("-_.!~*'()", false));
		assertEquals(s, decode("a%20b%2F%C3%BC%f0%9f%98%80", false));
		// With true, %2F stays escaped while the other escapes are decoded.
		assertEquals("a b%2F\u00fc", decode("a%20b%2F%C3%BC", true));
		// This two-byte input must yield U+FFFD rather than an exception.
		assertEquals("\ufffd", decode("%c0%af", false));
		// Bad hex, a cut-off escape, a lone continuation byte, an unfinished lead byte, and a lead
		// byte followed by a plain byte must each throw.
		for (String bad : new String[] { "%zz", "%4", "%80", "%c3", "%c3%41" })
			try {
				decode(bad, false);
				fail(bad);
			} catch (Exception expected) {
			}
		try {
			// A lone low surrogate has no UTF-8 form, so encode must throw.
			encode("\ude00", false);
			fail();
		} catch (Exception expected) {
		}
	}

	@Test
	public void characterClassesLineBreaksAndReplace() {
		// Letters are ASCII only, so 'é' fails, and '_' counts as neither letter nor digit.
		assertTrue(isLetter('Z') && !isLetter('\u00e9') && isLetterOrDigit('5') && !isLetterOrDigit('_'));
		assertTrue(isISOControl('\u0085') && !isISOControl('\u00a0') && isSpaceChar(' ') && !isSpaceChar('\t'));
		assertTrue(isWhiteSpace(0x1F) && isWhiteSpace('\t') && !isWhiteSpace(0xA0));
		assertTrue(isJavaIdentifierStart('$') && !isJavaIdentifierStart('1') && isJavaIdentifierPart('1'));
		// A letter followed by a digit, or a letter followed by a letter, is not a break point. A
		// digit followed by a letter, a space, a comma, or a CJK character is a break point.
		assertFalse(isBreakableChar("ab", 0) || isBreakableChar("abcd", 2) || isBreakableChar("ab12", 2));
		assertTrue(isBreakableChar("ab cd", 3) && isBreakableChar("12ab", 2) && isBreakableChar("a,b", 2));
		assertTrue(isBreakableChar("a\u4e00", 1) && isBreakableChar("a,", 1));
		// With a space present the result is the space's index, 5. With no space the end argument,
		// 8, comes back.
		assertEquals(5, breakalbeString("hello world", 1, 11));
		assertEquals(8, breakalbeString("hellowor", 1, 8));
		assertEquals("a..b..c", TextKit.replace("a.b.c", ".", ".."));
		assertEquals("", TextKit.replace("xx", "x", ""));
	}
}
