/*
 * Sends GET or POST requests over HttpURLConnection. A non-null content is what switches Connect
 * to a form-encoded POST. One Cookie string is shared by all calls on an instance: SETCookie
 * clears it and collects the cookies of a first page. Later calls with keepCookie send that string
 * and append any further Set-Cookie pairs to it. A status of 400 or above still returns the error
 * body, so a non-null result does not mean success.
 */
package NetWork;

import Tools.Trans;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Plain HTTP for pages the app reads itself (the query sites of IllegalClientQuery and
 * IllegalZNJQuery): keeps the session cookie between calls and returns the body bytes, or null
 * when the page cannot be read.
 */
public class HttpCon {

	/**
	 * This holds name=value pairs joined by "; ", for example "sid=abc; lang=zh". It is sent only
	 * by calls made with keepCookie.
	 */
	private String Cookie = "";

	public byte[] GETContent(String url, boolean keepCookie, String host, String referer) {
		return Connect(url, null, keepCookie, host, referer);
	}

	public byte[] POSTContent(String url, String content, boolean keepCookie, String host, String referer) {
		return Connect(url, content, keepCookie, host, referer);
	}

	/** Opens the page with no cookie and keeps the session cookie it sets. */
	public byte[] SETCookie(String url) {
		Cookie = "";
		return Connect(url, null, true, "", "");
	}

	private byte[] Connect(String url, String content, boolean keepCookie, String host, String referer) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(15000);
			con.setReadTimeout(30000);
			con.setInstanceFollowRedirects(true);
			// A null or empty host or referer leaves that header unset.
			if (host != null && !host.equals(""))
				con.setRequestProperty("Host", host);
			if (referer != null && !referer.equals(""))
				con.setRequestProperty("Referer", referer);
			if (keepCookie && !Cookie.equals(""))
				con.setRequestProperty("Cookie", Cookie);
			if (content != null) {
				con.setRequestMethod("POST");
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream Os = con.getOutputStream();
				Os.write(content.getBytes("utf-8"));
				Os.close();
			}
			// getErrorStream can return null. In that case the body becomes an empty array, not
			// null.
			InputStream Is = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
			for (Map.Entry<String, List<String>> header : con.getHeaderFields().entrySet()) {
				if (!keepCookie || !"Set-Cookie".equalsIgnoreCase(header.getKey()))
					continue;
				for (String i : header.getValue()) {
					// Only the name=value part is kept, so "sid=abc; Path=/" adds "sid=abc". A
					// name that is set again is appended, not replaced.
					String pair = i.split(";")[0];
					Cookie = Cookie.equals("") ? pair : Cookie + "; " + pair;
				}
			}
			byte[] body = Is == null ? new byte[0] : Trans.toByteArray(Is);
			if (Is != null)
				Is.close();
			con.disconnect();
			return body;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
