/*
 * Extracts tag contents from the gateway's tag text by plain index searches, with no handling of
 * attributes. getMarkString takes the first match, and getMarkStringList walks every match from
 * left to right.
 */
package Tools;

import java.util.ArrayList;

/**
 * Reads the gateway's tag text, e.g. "<return>00</return><row>..</row>".
 */
public class Tools {

	/**
	 * The text between the first <Mark> and the next </Mark>, or "" when the tag is absent.
	 */
	public static String getMarkString(String Text, String Mark) {
		if (Text == null)
			return "";
		String start = "<" + Mark + ">";
		int begin = Text.indexOf(start);
		if (begin < 0)
			return "";
		begin += start.length();
		// The closing tag is looked for only after the opening tag. So "<a>1</a><a>2</a>" with
		// Mark "a" gives "1".
		int end = Text.indexOf("</" + Mark + ">", begin);
		if (end < 0)
			return "";
		return Text.substring(begin, end);
	}

	/**
	 * Every <Mark>..</Mark> of Text in order, e.g. each <row> of a list reply.
	 */
	public static ArrayList<String> getMarkStringList(String Text, String Mark) {
		ArrayList<String> list = new ArrayList<String>();
		if (Text == null)
			return list;
		String start = "<" + Mark + ">";
		String stop = "</" + Mark + ">";
		int begin = Text.indexOf(start);
		while (begin > -1) {
			begin += start.length();
			int end = Text.indexOf(stop, begin);
			// An opening tag with no closing tag ends the walk, and the matches found so far are
			// kept.
			if (end < 0)
				break;
			list.add(Text.substring(begin, end));
			// The search resumes after the closing tag. So "<row>1</row><row>2</row>" gives ["1",
			// "2"].
			begin = Text.indexOf(start, end + stop.length());
		}
		return list;
	}
}
