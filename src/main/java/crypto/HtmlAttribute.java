/*
 * Holds one name/value attribute. It also has helpers that cut a value out of a char range and
 * look up a value by name in a Vector of attributes.
 */
package crypto;

import java.util.Vector;

public class HtmlAttribute {
	public String prefix;
	public String namespace;
	public String name = "";
	public String value = "";
	public boolean quoted = false;

	public HtmlAttribute(String name, String value) {
		this.name = name;
		this.value = value;
	}

	/**
	 * Trims first, then removes quotes. With both flags on, the text  "abc"  (spaces around the
	 * quotes) yields abc. Each side loses at most one quote, independently of the other side, so
	 * "abc with only a leading quote still yields abc.
	 */
	public static String parseValue(char[] data, int start, int end, boolean trim, boolean removeQuotes) {
		if( trim )
		{
			while( start < data.length && Character.isWhitespace(data[start]) )
				start++;
			while( end > start && Character.isWhitespace(data[end-1]) )
				end--;
		}
		if( removeQuotes )
		{
			if( start < end && data[start] == '"' )
				start++;
			if( start < end && data[end-1] == '"' )
				end--;
		}
		return new String(data, start, end-start);
	}

	@Override
	public String toString() {
		return TextUtil.appendStrings(new StringBuilder().append(name).append("=\""), value, "\"");
	}

	/**
	 * Matches names ignoring case and returns the first match. An absent name returns an empty
	 * string, never null. Every element must be an HtmlAttribute, or the cast throws.
	 */
	public static String findValue(Vector attributes, String name) {
		for( int i = 0; i < attributes.size(); i++ )
		{
			HtmlAttribute attr = (HtmlAttribute)attributes.elementAt(i);
			if( name.equalsIgnoreCase(attr.name) )
				return attr.value;
		}
		return "";
	}
}
