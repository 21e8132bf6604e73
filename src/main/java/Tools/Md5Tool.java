/*
 * Hashes text to MD5 hex. A null argument throws inside the try and, like any other failure,
 * returns the empty string.
 */
package Tools;

import java.security.MessageDigest;

public class Md5Tool {

	/**
	 * The lower-case hex MD5 of the UTF-8 bytes of Text.
	 */
	public static String MD5(String Text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(Text.getBytes("utf-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}
}
