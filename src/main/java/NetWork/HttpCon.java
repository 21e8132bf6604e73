package NetWork;

public class HttpCon {

	public byte[] GETContent(String url, boolean keepCookie, String host, String referer) {
		return null;
	}

	public byte[] POSTContent(String url, String content, boolean keepCookie, String host, String referer) {
		return null;
	}

	public byte[] SETCookiet(String url) {
		return null;
	}
}
