/*
 * Stateless string helpers: splitting and resolving URLs, ASCII character tests, finding
 * line-break points, substring replacement, extracting file names and extensions, deriving cache
 * names and a 0–31 cache slot, and percent-encoding and decoding text as UTF-8. encode keeps the
 * characters encodeUnescaped allows and turns the rest into UTF-8 bytes through oneUcs4ToUtf8Char,
 * then into %xx triples via toHexChar. decode reverses this with unHex and rebuilds surrogate
 * pairs. Both signal malformed input by throwing an Exception with the message "msg.bad.uri".
 */
package com.zennobex.android.jgxcore;

public class TextKit{
	
	/**
	 * Splits a URL by index arithmetic. Without "://", all four fields equal the input. Otherwise
	 * protocol is the text before "://", and host runs from three characters after it to the next
	 * slash; for a four-letter scheme, end is 4 and the host search starts at index 7. domain is
	 * everything before that slash, and path is everything through the last slash. With no slash
	 * after the host, host and domain run to the end and path is domain plus "/".
	 */
	public static class URLCompoents
	{
		public String url;
		public String protocol= null;
		public String domain = null;
		public String path = null;
		public String host = null;
		URLCompoents(String u){
			url = u;
			int end = url.indexOf("://");
			if (end < 0)
			{
				domain = url;
				path = url;
				host = url;
				protocol = url;
			}else{
				protocol = url.substring(0, end);
				int hostEnd = url.indexOf("/", end + 3);
				if (hostEnd >= 0){
					host = url.substring(end + 3, hostEnd);
					domain = url.substring(0,hostEnd);
					path = url.substring(0,url.lastIndexOf("/") + 1);
				}else{
					host = url.substring(end + 3);
					domain = url;
					path = domain + "/";
				}
			}
		}
	}
	
	private static final String URI_DECODE_RESERVED = ";/?:@&=+$,#";
	
	public static URLCompoents parseURL(String url){
		URLCompoents cmps = new URLCompoents(url);
		return cmps;
	}
	
	/**
	 * Resolves url against baseurl. A url containing "://" is returned as is, and one starting
	 * with "/" is appended to the base's domain. Any other url is appended to the base's path
	 * through its last slash, so "c.png" against a base path ending in "/a/" becomes that path
	 * plus "c.png". Dot segments are not resolved.
	 */
	public static String genURL(String baseurl,String url)
	{
		URLCompoents cmps = new URLCompoents(baseurl);
		if( url.indexOf("://") < 0 )
		{
			if( url.startsWith("/") ){
				url = cmps.domain + url;
			}else{
				url = cmps.path + url;
			}
		}
		return url;
	}
	
	/**
	 * letter
	 * @param ch
	 * @return
	 */
	public static boolean isLetter(char ch){
		if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z'))
		{
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * letter or digit
	 * @param ch
	 * @return
	 */
	public static boolean isLetterOrDigit(char ch){
		if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || Character.isDigit(ch))
		{
			return true;
		}else{
			return false;
		}
	}
    /**
     * Covers the C0 controls 0x00–0x1F and the range 0x7F–0x9F, which holds DEL and the C1
     * controls.
     */
    public static boolean isISOControl(char ch)
    {
        return (ch >= 0x00 && ch <= 0x1F) || (ch >= 0x7F && ch <= 0x9F);
    }    
    /** 
     * space
     * @param ch
     * @return
     */
	public static boolean isSpaceChar(char ch){
		return ch == ' ';
	}
	/** 
	 * white space
	 * @param ch
	 * @return
	 */
	public static boolean isWhiteSpace(int ch)
	{
		// Accepts space, tab, line feed, vertical tab, form feed, carriage return and the
		// separators 0x1C–0x1F; isSpaceChar, by contrast, accepts only the plain space.
		return ch == 0x20 || ch == 0x09 || ch == 0xD || ch == 0xA || ch == 0xB || ch == 0xC || ch == 0x1C 
		|| ch == 0x1D || ch == 0x1E || ch == 0x1F;     
	}
	/** Java id start
	 * @param ch
	 * @return
	 */
        public static boolean isJavaIdentifierStart(int ch) {
            // ASCII only: letters, underscore and dollar; non-ASCII letters return false.
            return (ch >= 0x0041 && ch <= 0x005A) || (ch >= 0x0061 && ch <= 0x007A) || (ch == 0x005F) || (ch == 0x0024);
        }
       /** Java id part
        * @param ch
        * @return
        */
        public static boolean isJavaIdentifierPart(int ch) {
            // The same set as isJavaIdentifierStart plus the ASCII digits.
            return (ch >= 0x0041 && ch <= 0x005A) || (ch >= 0x0061 && ch <= 0x007A) || (ch >= 0x0030 && ch <= 0x0039) || (ch == 0x005F) || (ch == 0x0024);
        }
        /**
         * Whether the text may be broken before the given index
         * @param text
         * @param idx
         * @return
         */
    	public static boolean isBreakableChar(String text,int idx){
    		boolean ret = false;
    		int prech;
    		int ch;
    		// Index 0 is never breakable. A break is allowed after a space or tab, and before any
    		// char above 256. Between two ASCII alphanumerics it is allowed only when the previous
    		// one is a digit: "ab" and "a1" at index 1 give false, while "1a" and "12" give true.
    		if (idx >= 1)
    		{
    			ch = text.charAt(idx);
    			prech = text.charAt(idx - 1);
    			if (prech == ' ' || prech == 0x9 || ch > 256)
    			{
    				ret = true;
    			}else{
    				if ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z'))
    				{
    					if ((prech >= 'A' && prech <= 'Z') || (prech >= 'a' && prech <= 'z'))
    					{
    						ret = false;
    					}else{
    						if (prech >= '0' && prech <= '9'){
    							ret = true;
    						}else{
    							// && binds before ||. The test is true when the previous char is
    							// printable ASCII punctuation (32 up to '0', or between the digit,
    							// upper-case and lower-case ranges) or lies above 'z'. A previous
    							// control char below 32 other than tab leaves ret false.
    							if (prech < '0' && prech >= 32 || prech > '9'
    								&& prech < 'A' || prech > 'Z'
    								&& prech < 'a' || prech > 'z'){
    								ret = true;
    							}
    						}
    					}
    				}else{
    					if (ch >= '0' && ch <= '9')
    					{
       					if ((prech >= 'A' && prech <= 'Z') || (prech >= 'a' && prech <= 'z'))
    						{
    							ret = false;
    						}else{
    							if (prech >= '0' && prech <= '9'){
    								ret = true;
    							}else{
    	    						if (prech < '0' && prech >= 32 || prech > '9'
    	    							&& prech < 'A' || prech > 'Z'
    	    							&& prech < 'a' || prech > 'z'){
    	    							ret = true;
    	    						}
    							}
    						}
    					}else{
    						// A current char of at most 256 that is neither letter nor digit, such
    						// as punctuation, is breakable whatever precedes it.
    						ret = true;
    					}
    				}
    			}
    		}
    		return ret;
    	}
    	
    	/**
    	 * Returns the first index in [st, ed) before which isBreakableChar allows a break, or ed
    	 * when none does; index 0 never qualifies.
    	 */
    	public static int breakalbeString(String intext,int st,int ed)
    	{
    		int i ;
    		for (i = st;i < ed; i++)
    		{
    			if (isBreakableChar(intext,i)){
    				break;
    			}
    		}
    		return i;
    	}
	/**
	 * String replace
	 * @param text
	 * @param fmtxt
	 * @param totxt
	 * @return
	 */
	public static String replace(String text,String fmtxt,String totxt)
	{
		int pos ;
		int fmL ,ttI;
		fmL = fmtxt.length();
		ttI = totxt.length();
		// Every occurrence is replaced, and the search resumes after the inserted text so the
		// replacement itself is not rescanned. For example, "aaa" with "a" replaced by "ba" gives
		// "bababa".
		int st = 0;
		pos = text.indexOf(fmtxt);
		while( pos >=0 )
		{
			text = text.substring(0,pos) + totxt + text.substring(pos + fmL);
			st = pos + ttI;
			pos = text.indexOf(fmtxt,st);
		}
		return text;
	}

	/**
	 * get file name without path
	 * @param url
	 * @return
	 */
	public static String getFileNameWithoutPath(String url){
		int pos ;
		int tmp;
		String filepath = "";
		// pos becomes the earliest of ';', '?' and '#', or the length when none occurs, so
		// parameters, query and fragment are cut off.
		pos = url.indexOf(";");
		tmp = url.indexOf("?");
		if (tmp >= 0 && (pos < 0 || tmp < pos)){
			pos = tmp;
		}
		tmp = url.indexOf("#");
		if (tmp >= 0 && (pos < 0 || tmp < pos)){
			pos = tmp;
		}
		if ( pos < 0 ){
			pos = url.length();
		}
		// The last slash anywhere in url must lie before pos. For "a/b.txt?x=1", pos is 7 and the
		// slash is at 1, giving "b.txt". A slash only inside the query, or no slash at all, gives
		// an empty result.
		tmp = url.lastIndexOf('/');
		if (tmp >= 0 && tmp < pos)
		{
			filepath = url.substring(tmp + 1,pos);
		}else{
			filepath = "";
		}
		return filepath;
	}
	
	/** 
	 * get file extension
	 * @param url
	 * @return file extension
	 */
	public static String getFileExt(String url){
		
		String ext;
		int pos ;
		int tmp;
		pos = url.indexOf(";");
		tmp = url.indexOf("?");
		if (tmp >= 0 && (pos < 0 || tmp < pos)){
			pos = tmp;
		}
		tmp = url.indexOf("#");
		if (tmp >= 0 && (pos < 0 || tmp < pos)){
			pos = tmp;
		}
		if ( pos < 0 ){
			pos = url.length();
		}
		// Uses the same cut as getFileNameWithoutPath, then takes the text after the last dot
		// before pos: "a/b.tar.gz?x" gives "gz". With no such dot the result is empty.
		tmp = url.lastIndexOf('.');
		if (tmp >= 0 && tmp < pos)
		{
			ext = url.substring(tmp + 1,pos);
		}else{
			ext = "";
		}
		return ext;
	}
	
	public static int getCacheSlotNum(String url){
		int pos ;
		int sl ;
		int hsh;
		// Normalises the URL before hashing. It drops the fragment, then removes a ';' section up
		// to and including the '?' after it (keeping the query), or drops everything from ';' when
		// no '?' follows. For ".jml" URLs it cuts the query after the extension. Each step applies
		// only when its marker lies past index 0.
		String slot = url;
		pos = slot.indexOf("#");
		if( pos > 0 ){
			slot = slot.substring(0,pos);
		}
		pos = slot.indexOf(";");
		if( pos > 0 ){
			sl = slot.indexOf("?",pos);
			if( sl > 0 ){
				slot = slot.substring(0,pos) + slot.substring(sl + 1);
			}else{
				slot = slot.substring(0,pos);
			}
		}
		pos = slot.indexOf(".jml");
		if( pos > 0 ){
			sl = slot.indexOf("?",pos);
			if( sl > 0 ){
				slot = slot.substring(0,sl);
			}
		}
		
		hsh = slot.hashCode();
		// Masking keeps the low five bits, so the slot is in 0–31 even when hashCode is negative.
		hsh = hsh & 0x1F;
		return hsh;
	}
	
	public static String getURLCacheName(String url,String game)
	{
		// remove # ;
		String name = url;
		int pos,sl ;
		// Separators are replaced before the cuts below; '#', ';' and '?' are untouched at this
		// point, so the cuts still find them.
		name = name.replace("/", "_");
		name = name.replace(":", "_");
		name = name.replace("\\", "_");
		pos = name.indexOf("#");
		if( pos > 0 ){
			name = name.substring(0,pos);
		}
		pos = name.indexOf(";");
		if( pos > 0 ){
			sl = name.indexOf("?",pos);
			if( sl >= 0 ){
				name = name.substring(0,pos) + name.substring(sl + 1);
			}else{
				name = name.substring(0,pos);
			}
		}
		// For ".jml" names the query after the extension is dropped. "a/b.jml?x=1" becomes
		// "a_b.jml" here and "a_b_jml" after the dot replacement, and with game "g" the result is
		// "g_a_b_jml".
		pos = name.indexOf(".jml");
		if( pos >= 0 ){
			sl = name.indexOf("?",pos);
			if( sl >= 0 ){
				name = name.substring(0,sl);
			}
		}
		
		name = name.replace(".", "_");
		name = name.replace("?", "_");
		if( game != null && game.length()> 0)
		{
			name = game + "_" + name;
		}
		return name;
	}
	
	/**
	 * Applies the same transformation as getURLCacheName, without the game prefix.
	 */
	public static String urlToPath(String url)
	{
		// remove # ;
		String name = url;
		int pos,sl ;
		name = name.replace("/", "_");
		name = name.replace(":", "_");
		name = name.replace("\\", "_");
		pos = name.indexOf("#");
		if( pos > 0 ){
			name = name.substring(0,pos);
		}
		pos = name.indexOf(";");
		if( pos > 0 ){
			sl = name.indexOf("?",pos);
			if( sl >= 0 ){
				name = name.substring(0,pos) + name.substring(sl + 1);
			}else{
				name = name.substring(0,pos);
			}
		}
		pos = name.indexOf(".jml");
		if( pos >= 0 ){
			sl = name.indexOf("?",pos);
			if( sl >= 0 ){
				name = name.substring(0,sl);
			}
		}
		
		name = name.replace(".", "_");
		name = name.replace("?", "_");
		
		return name;
	}
	
    public static String encode(String text,boolean fullUri) throws Exception
    {
        StringBuffer sb = null;  // Buffer for composing the result
        byte[] utf8buf = null;
        // sb stays null until the first character that needs escaping. The unescaped prefix is
        // then copied by appending the whole text and truncating it to k. When nothing needs
        // escaping, the original string is returned as is.
        int length = text.length();
        for (int k = 0; k != length; ++k) {
            char c = text.charAt(k);
            if (encodeUnescaped(c, fullUri)) {
                if (sb != null) {
                    sb.append(c);
                }
            } else {
                if (sb == null) {
                    sb = new StringBuffer(length + 3);
                    sb.append(text);
                    sb.setLength(k);
                    utf8buf = new byte[6];
                }
                int charValue;
                // A lone low surrogate, a high surrogate at the end of the text, or a high
                // surrogate not followed by a low one is rejected.
                if (c >= 0xDC00 && c <= 0xDFFF) {
                    // Low surrogate should always come after high surrogate
                	throw new Exception("msg.bad.uri");
                } else if (c < 0xD800 || 0xDBFF < c) {
                    charValue = c;
                } else {
                    if (++k == length) {
                        // Low surrogate expected
                    	throw new Exception("msg.bad.uri");
                    }
                    char h = c;
                    // Expecting low surrogate char
                    c = text.charAt(k);
                    if (c < 0xDC00 || c > 0xDFFF) {
                    	throw new Exception("msg.bad.uri");
                    }
                    // Convert utf16 surrogates to unicode code point
                    charValue = (h - 0xD800);
                    // For U+1F600, the high half 0xD83D and the low half 0xDE00 give (0x3D << 10)
                    // + 0x200 + 0x10000 = 0x1F600.
                    charValue <<= 10;
                    charValue += (c - 0xDC00) + 0x10000;
                }
                // Each UTF-8 byte becomes '%' plus two lowercase hex digits, so 'é' (U+00E9)
                // becomes "%c3%a9"; utf8buf holds up to six bytes.
                int L = oneUcs4ToUtf8Char(utf8buf, charValue);
                for (int j = 0; j < L; j++) {
                    int d = 0xff & utf8buf[j];
                    sb.append('%');
                    sb.append(toHexChar(d >>> 4));
                    sb.append(toHexChar(d & 0xf));
                }
            }
        }
        return (sb == null) ? text : sb.toString();
    }
    
    private static char toHexChar(int i)
    {
        if (i < 10) {
            return (char)(i + '0');
        } else {
            return (char)((i - 10) + 'a');
        }
    }
        
    private static int unHex(char c)
    {
        // Accepts either case and returns -1 for any char that is not a hex digit.
        if ('A' <= c && c <= 'F') {
            return c - 'A' + 10;
        } else if ('a' <= c && c <= 'f') {
            return c - 'a' + 10;
        } else if ('0' <= c && c <= '9') {
            return c - '0';
        } else {
            return -1;
        }
    }
        
    private static int unHex(char c1, char c2)
    {
        int i1 = unHex(c1);
        int i2 = unHex(c2);
        // Yields the byte value 0–255, or -1 if either digit is invalid.
        if (i1 >= 0 && i2 >= 0) {
            return (i1 << 4) | i2;
        }
        return -1;
    }
 
    public static String decode(String text,boolean fullUri) throws Exception
    {
        char[] buf = null;
        int bufTop = 0;
        
        int length = text.length();
        // Text before the first '%' is copied into buf only once a '%' is seen; input with no '%'
        // is returned itself.
        for (int k = 0; k != length; ) {
            char c = text.charAt(k);
            if (c == '%') {
                if (buf == null) {
                    // decode always compress so result can not be bigger then
                    // original string
                    buf = new char[length];
                    text.getChars(0, k, buf, 0);
                    bufTop = k;
                }
                int start = k;
                // Every escape needs '%' plus two hex digits; a truncated or non-hex escape
                // throws.
                if (k + 3 > length)
                	throw new Exception("msg.bad.uri");
                int u = unHex(text.charAt(k + 1), text.charAt(k + 2));
                if (u < 0){
                	throw new Exception("msg.bad.uri");
                }
                k += 3;
                if ((u & 0x80) == 0) {
                    c = (char)u;
                } else {
                	// Decode utf8
                    int minUcs4Char, utf8Tail, ucs4Char;
                    // The lead byte's high bits give the number of continuation bytes and the
                    // smallest code point that length may encode: 110xxxxx needs one and at least
                    // 0x80, 1110xxxx needs two and 0x800, and so on up to five. A continuation
                    // byte (10xxxxxx), 0xFE or 0xFF as the lead byte throws.
                    if ((u & 0xC0) == 0x80) {
                    	throw new Exception("msg.bad.uri");
                    } else if ((u & 0x20) == 0) {
                        utf8Tail = 1; ucs4Char = u & 0x1F;
                        minUcs4Char = 0x80;
                    } else if ((u & 0x10) == 0) {
                        utf8Tail = 2; ucs4Char = u & 0x0F;
                        minUcs4Char = 0x800;
                    } else if ((u & 0x08) == 0) {
                        utf8Tail = 3; ucs4Char = u & 0x07;
                        minUcs4Char = 0x10000;
                    } else if ((u & 0x04) == 0) {
                        utf8Tail = 4; ucs4Char = u & 0x03;
                        minUcs4Char = 0x200000;
                    } else 
                    if ((u & 0x02) == 0) {
                        utf8Tail = 5; ucs4Char = u & 0x01;
                        minUcs4Char = 0x4000000;
                    } else {
                    	throw new Exception("msg.bad.uri");
                    }
                    // All continuation escapes must fit in the remaining text, and each must be
                    // 10xxxxxx, adding six bits. For example, "%C3%A9" gives (0x03 << 6) | 0x29 =
                    // 0xE9.
                    if (k + 3 * utf8Tail > length) {
                    	throw new Exception("msg.bad.uri");
                    }
                    for (int j = 0; j != utf8Tail; j++) {
                        if (text.charAt(k) != '%')
                        	throw new Exception("msg.bad.uri");
                        u = unHex(text.charAt(k + 1), text.charAt(k + 2));
                        if (u < 0 || (u & 0xC0) != 0x80) {
                        	throw new Exception("msg.bad.uri");
                        }
                        ucs4Char = (ucs4Char << 6) | (u & 0x3F);
                        k += 3;
                    }
                    // Check for overlongs and other should-not-present codes
                    if (ucs4Char < minUcs4Char
                        || ucs4Char == 0xFFFE || ucs4Char == 0xFFFF) {
                        // An overlong form such as "%C0%80" (0 is below 0x80) becomes U+FFFD
                        // rather than throwing.
                        ucs4Char = 0xFFFD;
                    }
                    // Code points from 0x10000 up become a surrogate pair, with the high half
                    // written straight into buf and the low half kept in c; values past 0x10FFFF
                    // throw.
                    if (ucs4Char >= 0x10000) {
                        ucs4Char -= 0x10000;
                        if (ucs4Char > 0xFFFFF) {
                        	throw new Exception("msg.bad.uri");
                        }
                        char hiSurr = (char)(0xD800 | (ucs4Char >>> 10));
                        char loSurr = (char)(0xDC00 | (ucs4Char & 0x3FF));
                        buf[bufTop++] = hiSurr;
                        c = loSurr;
                    } else {
                        c = (char)ucs4Char;
                    }
                }
                // With fullUri, a reserved char such as '/' decoded from "%2F" keeps its original
                // escape text; without fullUri, "%2F" becomes '/'.
                if (fullUri && URI_DECODE_RESERVED.indexOf(c) >= 0) {
                    // Preserve escaping for full uri
                    for (int x = start; x != k; ++x) {
                        buf[bufTop++] = text.charAt(x);
                    }
                } else {
                    buf[bufTop++] = c;
                }
            } else {
                if (buf != null) {
                    buf[bufTop++] = c;
                }
                ++k;
            }
        }
        return (buf == null) ? text : new String(buf, 0, bufTop);
    }

    private static boolean encodeUnescaped(char c, boolean fullUri)
    {
        // ASCII alphanumerics and the marks below are never escaped; with fullUri the reserved set
        // ";/?:@&=+$,#" is also left as is.
        if (('A' <= c && c <= 'Z')
            || ('a' <= c && c <= 'z')
            || ('0'<= c && c <= '9'))
        {
            return true;
        }
        if ("-_.!~*'()".indexOf(c) >= 0) {
            return true;
        }
        if (fullUri) {
            return URI_DECODE_RESERVED.indexOf(c) >= 0;
        }
        return false;
    }
    
    /**
     * Writes the UTF-8 bytes of a code point into utf8Buffer and returns their count. Below 0x80
     * it writes one byte. Otherwise the length starts at 2 and grows by one for each 5-bit group
     * left in ucs4Char >>> 11, so 0xE9 takes 2 bytes and 0x1F600 takes 4.
     */
    private static int oneUcs4ToUtf8Char(byte[] utf8Buffer, int ucs4Char)
    {
        int utf8Length = 1;

        if ((ucs4Char & ~0x7F) == 0) {
            utf8Buffer[0] = (byte)ucs4Char;
        }else{
            int i;
            int a = ucs4Char >>> 11;
            utf8Length = 2;
            while (a != 0) {
                a >>>= 5;
                utf8Length++;
            }
            i = utf8Length;        
            // Continuation bytes are filled from the end, six bits each with 0x80 set. The lead
            // byte adds the remaining bits to the prefix 0x100 - (1 << (8 - length)), which is
            // 0xC0 for two bytes, so 0xE9 gives C3 A9.
            while (--i > 0) {
                utf8Buffer[i] = (byte)((ucs4Char & 0x3F) | 0x80);
                ucs4Char >>>= 6;
            }
            utf8Buffer[0] = (byte)(0x100 - (1 << (8-utf8Length)) + ucs4Char);
        }
        return utf8Length;
        
    }
}
