package crypto;

import java.util.StringTokenizer;
import java.util.Vector;

public class PathNode2 extends AeadBase
{
	public int flags = 0;

	public PathNode2 parent = null;

	public PathNode2 firstChild = null;

	public PathNode2 lastChild = null;

	public PathNode2 nextSibling = null;

	public PathNode2 previousSibling = null;

	public Vector aliases;

	public int childCount = 0;

	public int level;

	public int position;

	public Vector attributes;

	public Vector childCache = null;

	public QName location;

	public String content;

	public PathNode2()
	{
		aliases = new Vector();
		attributes = new Vector();
		location = new QName("");
		content = EMPTY;
	}

	public PathNode2(PathNode2 p, QName l, Vector c, Vector al, int lvl, int ps)
	{
		super();
		parent = p;
		location = l;
		attributes = c;
		aliases = al;
		flags = ps;
		content = EMPTY;
	}

	public String getPath()
	{
		return TextUtil.concatBuilder( parent != null ? parent.getPath() : "", "/" ).append( location.rawName ).toString();
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}

	public String resolveAlias(String alias)
	{
		for (int i = 0; i < aliases.size(); i++)
		{
			NamedValue nv = (NamedValue)aliases.get(i);
			if (nv.name.equals(alias))
				return nv.value;
			else if (nv.value.equals(alias))
				return nv.value;
		}
		return parent != null ? parent.resolveAlias(alias) : "";
	}

	public boolean matchesName(String name)
	{
		QName li = location;
		if ((name.length() == 0) || name.equals("*"))
			return true;
		boolean matches = li.rawName.equalsIgnoreCase(name) || li.localName.equalsIgnoreCase(name);
		if (!matches)
		{
			String nm = li.localName;
			if (li.namespace.length() > 0 && !li.namespace.endsWith("/"))
				nm = TextUtil.concat( "/", nm );
			matches = li.namespace.length() > 0 ? name.equalsIgnoreCase( li.namespace + nm ) : name.equalsIgnoreCase( nm );
		}
		return matches;
	}

	public String contentText()
	{
		return content.toString();
	}

	public String getContent()
	{
		return contentText();
	}

	public boolean hasAttribute(String name, String value)
	{
		int cpx = name.indexOf(":");
		String pfx = "";
		if (cpx >= 0)
		{
			pfx = name.substring(0, cpx);
			name = name.substring(cpx + 1);
		}
		for (int i = 0; i < attributes.size(); i++)
		{
			Attribute2 nv = (Attribute2) attributes.elementAt(i);
			if ((pfx.length() <= 0 || nv.prefix.equals(pfx)) && nv.name.equals(name) && nv.value.equals(value))
				return true;
		}
		return false;
	}

	static final String EMPTY = "";

	public static int parseNumber(String s)
	{
		int r = 0, k;
		for (k = 0; k < s.length(); ++k)
		{
			r *= 10;
			r += (s.charAt(k) - '0');
		}
		return r;
	}

	public static boolean isNumeric(String s)
	{
		int k;
		for (k = 0; k < s.length(); ++k)
			if (!Character.isDigit(s.charAt(k)))
				return false;
		return true;
	}

	// Resolves one path step per token: "." is this node, ".." the parent,
	// otherwise a name with an optional [index], [@attribute=value] or other predicate.
	public PathNode2 resolve(StringTokenizer st, boolean first)
	{
		String tk = st.nextToken();

		PathNode2 r = null;
		if (tk.equals("."))
			r = this;
		else if (tk.equals(".."))
			r = parent;
		else
		{
			int xps = tk.indexOf("[");

			String ca = "";

			if (xps > -1)
			{
				int ar = tk.indexOf("]", xps);
				if (ar < 0)
					ar = tk.length();
				ca = tk.substring(xps + 1, ar).trim();
				tk = tk.substring(0, xps).trim();
			}

			int cPos = tk.indexOf(":");

			if (cPos != -1)
			{
				String s1 = resolveAlias(tk.substring(0, cPos).trim());
				if (s1.length() == 0)
					return null;
				String s2 = tk.substring(cPos + 1).trim();
				if (!s1.endsWith("/"))
				{
					s1 = TextUtil.concat(s1, "/");
				}
				tk = TextUtil.newBuilder(s1).append(s2).toString();
			}

			if (!first || (tk.length() > 0))
			{
				if (first)
					if (!matchesName(tk))
						return null;
			}

			if (ca.length() > 0 && (lastChild != null || first))
			{
				if (isNumeric(ca))
				{
					int cx = parseNumber(ca);
					if (lastChild != null || !first)
					{
						if (cx >= 1 && cx <= childCount)
						{
							if (!first)
							{
								if (tk.length() == 0)
								{
									if (childCache == null)
									{
										childCache = new Vector(childCount);
										r = lastChild;
										while (r != null)
										{
											childCache.add(r);
											r = r.nextSibling;
										}
									}
									r = (PathNode2) childCache.get(cx - 1);
								}
								else
								{
									r = lastChild;
									while (r != null)
									{
										if (r.matchesName(tk))
											--cx;
										if (cx == 0)
											break;
										r = r.nextSibling;
									}
								}
							}
							else if (cx != 1)
								return null;
						}
						else
							return null;
					}
					else if (cx != 1)
						return null;
				}
				else
				{
					if (ca.startsWith("@"))
					{
						String attName = "", attValue = "";
						int av = ca.indexOf("=", 1);
						if (av > 1)
						{
							attName = ca.substring(1, av).trim();
							int i;
							int ar = av + 1;
							int len = ca.length() - 1;
							char ch1 = ca.charAt(len);
							if (ch1 == '"' || ch1 == '\'')
							{
								i = ar;
								while (i < len && ca.charAt(i) == ch1)
									i++;
								ar = i;
							}
							ch1 = ca.charAt(len);
							if (ch1 == '"' || ch1 == '\'')
							{
								i = len;
								while (i >= ar && ca.charAt(i) == ch1)
									i--;
								len = i;
							}
							attValue = ca.substring(ar, len + 1).trim();
						}
						else
							attName = ca.substring(1).trim();

						if (!first)
						{
							r = lastChild;
							while (r != null)
							{
								if (r.matchesName(tk) && r.hasAttribute(attName, attValue))
									break;
								r = r.nextSibling;
							}
						}
						else
						{
							if (!hasAttribute(attName, attValue))
								return null;
						}
					}
					else if (ca.startsWith(ChallengeUtil.xorDecode("\u0005\t\u0018\u001eEE", 0, 6,111)))
					{
						int cp = ca.indexOf("-");
						int cx = 0;
						if (cp > -1)
						{
							String t1 = ca.substring(cp + 1).trim();
							if (!isNumeric(t1))
								return null;
							cx = parseNumber(t1);
						}
						r = firstChild;
						while (r != null)
						{
							if (r.matchesName(tk))
							{
								if (cx == 0)
									break;
								cx--;
							}
							r = r.previousSibling;
						}
					}
					else
						return null;
				}
			}
			else if (!first)
			{
				r = lastChild;
				while (r != null)
				{
					if (r.matchesName(tk))
						break;
					r = r.nextSibling;
				}
			}
		}

		if (first)
			r = this;

		if (st.hasMoreTokens() && r != null)
			return r.resolve(st, false);
		else
			return r;
	}

	public PathNode2 findChild(String name)
	{
		for (PathNode2 t = lastChild; t != null; t = t.nextSibling)
		{
			if (t.matchesName(name))
				return t;
		}
		return null;
	}

	public PathNode2 getChild(int i)
	{
		PathNode2 t = lastChild;
		while (i-- > 0 && t != null)
			t = t.nextSibling;
		return t;
	}

	public void addChild(PathNode2 pnd)
	{
		pnd.parent = this;

		PathNode2 previous = firstChild;
		childCount++;
		PathNode2 last = lastChild, t = firstChild;

		if (last != null && previous != null && t != null)
		{
			PathNode2 ns = previous.nextSibling;
			previous.nextSibling = pnd;
			pnd.previousSibling = previous;
			pnd.nextSibling = ns;
			if (ns == null)
				firstChild = pnd;
			childCache = null;
		}
		else
		{
			if (last == null)
			{
				firstChild = pnd;
				lastChild = pnd;
				pnd.nextSibling = pnd.previousSibling = null;
			}
			else
			{
				pnd.nextSibling = last;
				last.previousSibling = pnd;
				lastChild = pnd;
			}
			childCache = null;
		}
	}
}
