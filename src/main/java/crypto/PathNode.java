/*
 * Models a tree of named nodes whose children form a doubly linked list with first and last
 * pointers and a child count, and resolves path expressions against it. navigate consumes
 * StringTokenizer tokens and selectFrom a StringTokenCursor, one step per token, recursing into
 * the chosen child. Each step may carry a bracket selector split off by splitBracketSelector. Both
 * record the requested index on the selected node, which getPath and getQuotedPath print for
 * unnamed nodes. Children must be linked through addChild so childCount, lastChild and sibling
 * links stay consistent.
 */
package crypto;

import java.util.StringTokenizer;
import java.util.Vector;

public class PathNode extends AeadBase {

	public PathNode firstChild;
	public PathNode lastChild;
	public PathNode nextSibling;
	public PathNode previousSibling;
	public PathNode parent;
	public int ordinal;
	public int originalOrdinal;
	public int depth;
	public StringBuffer valueBuffer = new StringBuffer();
	public boolean enabled = false;
	public int childCount = 0;
	public String name = "";
	/**
	 * Set by navigate and selectFrom to the index the path asked for, and printed in place of an
	 * empty name.
	 */
	public int index = 0;
	public int position = 0;

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public PathNode() {

	}

	public String getName() {
		return name;
	}

	public String getPath() {
		// A root named a with child b gives /a/b; an unnamed child selected with index 2 gives
		// /a/[2].
		return ((parent != null) ? parent.getPath() : "") + "/" + ((name.length() > 0) ? name : "[" + index + "]");
	}

	public String getValue() {
		return valueBuffer.toString();
	}

	/**
	 * leaf lets this node itself match the first token; jn adds one to numeric selectors so they
	 * count from zero. Returns null when a step finds nothing.
	 */
	public PathNode navigate(StringTokenizer sta, boolean leaf, boolean jn) {
		PathNode xx = null;
		String rc = sta.nextToken();
		if (rc.equals("."))
			xx = this;
		else if (rc.equals(".."))
			xx = parent;
		else {
			String[] mlc = { "" };
			rc = splitBracketSelector(rc, mlc);
			String cm = mlc[0];
			if (cm.length() > 0 && firstChild != null) {
				if (isAllDigits(cm)) {
					// Counts from 1 among name-matching siblings: with children a, b, a and a[2],
					// the count drops to 1 at the first a and to 0 at the third child, which is
					// returned. The range check uses childCount, so a count beyond the matches
					// found ends with null.
					int targetIndex = parseIndex(cm);

					if (jn)
						++targetIndex;

					if (targetIndex < 1 || targetIndex > childCount) {
						return null;
					} else if (!leaf) {
						xx = firstChild;
						while (xx != null) {
							if (xx.matches(rc))
								targetIndex--;

							if (targetIndex == 0)
								break;
							xx = xx.nextSibling;
						}
						if (xx != null)
							xx.index = parseIndex(cm);
					} else if (targetIndex != 1)
						return null;
				} else if (cm.startsWith(StringLookup.encodeText(4, 6, 98))) {

					int targetIndex = 0;
					// Text after '-' counts matching siblings back from the last child; without
					// '-' the last match is chosen. An empty suffix passes isAllDigits and counts
					// as 0.
					int p = cm.indexOf('-');

					if (p > -1) {
						String tmp = cm.substring(p + 1).trim();
						if (!isAllDigits(tmp))
							return null;
						targetIndex = parseIndex(tmp);
					}

					xx = lastChild;
					// index becomes childCount minus the offset, however many non-matching
					// siblings are skipped.
					int newIndex = xx.parent.childCount - targetIndex;

					while (xx != null) {
						if (xx.matches(rc)) {
							if (targetIndex == 0)
								break;
							targetIndex--;
						}
						xx = xx.previousSibling;
					}
					if (xx != null)
						xx.index = newIndex;
				} else
					return null;
			} else if (!leaf) {
				xx = firstChild;
				while (xx != null) {
					if (xx.matches(rc))
						break;
					xx = xx.nextSibling;
				}
			}
		}

		// With leaf set, a token matching this node's own name overrides any child found.
		if (leaf && matches(rc))
			xx = this;
		if (sta.hasMoreTokens() && xx != null) {
			// Later steps run with leaf false, so only the first token can match the starting
			// node.
			return xx.navigate(sta, false, jn);
		} else
			return xx;
	}

	public Vector copyChildren() {
		// Returns detached copies with no parent or sibling links, carrying only name, ordinal and
		// value text; grandchildren are not copied.
		Vector comNodes = new Vector(childCount);
		PathNode xx = firstChild;
		while (xx != null) {
			PathNode nx = new PathNode(null, xx.name, xx.ordinal);
			String val = xx.getValue();
			nx.valueBuffer.setLength(0);
			nx.valueBuffer.append(val);
			comNodes.add(nx);
			xx = xx.nextSibling;
		}
		return comNodes;
	}

	public String getQuotedPath() {
		// A name equal to StringLookup.encodeText(0, 4, 91) prints as $, others as ['name'],
		// unnamed nodes as [index], each after the parent's part.
		return ((parent != null) ? parent.getQuotedPath() : "") + ((name.length() > 0) ? (name.equals(StringLookup.encodeText(0, 4, 91)) ? "$" : "['" + name + "']") : ("[" + index + "]"));
	}

	public PathNode(PathNode parent, int ordinal) {
		this(parent, "", ordinal);
	}

	/**
	 * An empty string counts as all digits.
	 */
	public static boolean isAllDigits(String s) {
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i)))
				return false;
		}
		return true;
	}

	public PathNode(PathNode parent, String name, int ordinal) {
		this.name = name;
		this.parent = parent;
		this.ordinal = ordinal;
		this.originalOrdinal = ordinal;
	}

	/**
	 * Accumulates decimal digits with no overflow check; "12" gives 1 * 10 + 2 = 12, an empty
	 * string gives 0.
	 */
	public static int parseIndex(String s) {
		int j = 0;
		for (int z = 0; z < s.length(); z++) {
			j = j * 10 + (s.charAt(z) - '\u0030');
		}
		return j;
	}

	/**
	 * An empty name or * matches every node; otherwise names compare ignoring case.
	 */
	public boolean matches(String s) {
		if (s.length() == 0 || s.equals("*"))
			return true;
		return name.equalsIgnoreCase(s);
	}

	/**
	 * Splits a [..] selector off s, storing its text in mc[0] and returning the name; mc[0] is
	 * untouched when there is none, so callers preset it to "". For item[3] it returns item with
	 * mc[0] = 3; text after the closing bracket is dropped.
	 */
	public static String splitBracketSelector(String s, String[] mc) {
		// A backslash before [, ] or another backslash makes that character literal; the first
		// unescaped [ with a later ] ends the scan, and a [ with no ] after it stays in the name.
		if (s.contains("\\")) {
			StringBuffer newPath = new StringBuffer();
			for (int i = 0; i < s.length(); i++) {
				char ch = s.charAt(i);
				if (ch == '\\'
						&& (i + 1 < s.length() && (s.charAt(i + 1) == '[' || s
								.charAt(i + 1) == ']' || s.charAt(i + 1) == '\\'))) {
					newPath.append(s.charAt(i + 1));
					i++;
				} else if (ch == '[') {
					int end = s.indexOf("]", i);
					if (end > i) {
						mc[0] = s.substring(i + 1, end);
						break;
					}
					newPath.append(ch);
				} else
					newPath.append(ch);
			}
			s = newPath.toString();
		} else if (s.contains("[")) {
			int start = s.indexOf("[");
			int end = s.indexOf("]", start);

			if (end > start) {
				mc[0] = s.substring(start + 1, end);
				s = s.substring(0, start);
			}
		}
		return s;
	}

	public void addChild(PathNode child) {
		// Appends child after lastChild, or makes it the only child of an empty list, and always
		// increments childCount; the child is not unlinked from an earlier parent.
		child.parent = this;
		PathNode root = lastChild;
		childCount++;
		if (firstChild == null || root == null || root == null) {
			// Separates an empty list from one that has a firstChild but no lastChild, where the
			// child is put at the front.
			if (firstChild != null) {
				child.nextSibling = firstChild;
				firstChild.previousSibling = child;
				firstChild = child;
			} else {
				lastChild = child;
				firstChild = child;
				child.nextSibling = null;
				child.previousSibling = null;
			}
		} else {
			PathNode next = root.nextSibling;
			root.nextSibling = child;
			child.previousSibling = root;
			child.nextSibling = next;
			if (next == null) {
				lastChild = child;
			}
		}
	}

	/**
	 * Like navigate but with zero-based numeric selectors and no leaf or jn flags; @ or $ selects
	 * this node and .. ends the walk with null.
	 */
	public PathNode selectFrom(StringTokenCursor jstb) {
		PathNode result = null;
		String sr = null;

		if ((jstb.tokens != null) && jstb.hasMore())
			sr = jstb.tokens.get(jstb.position++);

		if (sr.equals("@") || sr.equals("$")) {
			result = this;
		} else if (sr.equals("..")) {
			return null;
		} else {
			String[] mlcb = { "" };
			String name = splitBracketSelector(sr, mlcb);
			String cm = mlcb[0];
			if (cm.length() > 0 && firstChild != null) {
				if (isAllDigits(cm)) {
					int targetIndex = parseIndex(cm);

					// Zero-based: the loop stops at the (targetIndex + 1)-th matching child, so
					// with children a, b, a, a[1] returns the third child.
					if (targetIndex < 0 || targetIndex >= childCount)
						return null;

					PathNode origin = firstChild;
					while (origin != null) {
						if (origin.matches(name))
							targetIndex--;
						if (targetIndex < 0) {
							break;
						}
						origin = origin.nextSibling;
					}
					if (origin != null)
						origin.index = parseIndex(cm);
					result = origin;
				} else if (cm.startsWith(StringLookup.encodeText(10, 6, 108))) {
					int offset = 0;
					int p = cm.indexOf("-");
					if (p > -1) {
						++p;
						String tmp = cm.substring(p).trim();
						if (!isAllDigits(tmp))
							return null;
						offset = parseIndex(tmp);
					}
					PathNode node = lastChild;
					// As in navigate, index is set to childCount minus the offset.
					int nvalue = node.parent.childCount - offset;
					while (node != null) {
						if (node.matches(name)) {
							if (offset == 0)
								break;
							offset--;
						}
						node = node.previousSibling;
					}
					if (node != null)
						node.index = nvalue;
					result = node;
				} else
					return null;
			} else {
				result = firstChild;
				while (result != null) {
					if (result.matches(name))
						break;
					result = result.nextSibling;
				}
			}
		}

		if ((jstb.hasMore()) && (result != null)) {
			return result.selectFrom(jstb);
		}

		return result;
	}
}
