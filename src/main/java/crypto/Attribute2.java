/*
 * Holds one markup attribute as name, namespace, prefix and value; it compares equal either to
 * another attribute or to a plain or prefixed name string, and renders itself as an optionally
 * prefixed name=quoted value.
 */
package crypto;

public class Attribute2
	extends AeadBase
{
	public String name;
	public String namespace;
	public String prefix;
	public String value;
	public Attribute2()
	{
		name = "";
		namespace = "";
		prefix = "";
		value = "";
		return;
	}
	public Attribute2(String name, String namespace, String prefix, String value)
	{
		this.name = name;
		this.namespace = namespace;
		this.prefix = prefix;
		this.value = value;
	}
	public Object clone()
		throws CloneNotSupportedException
	{
		return super.clone();
	}
	public boolean equals(Object other)
	{
		boolean result = false;
		if (other instanceof String)
		{
			String otherStr = (String)other;
			// A colon after the first character marks a prefixed name, matched against
			// prefix:name; e.g. "x:id" matches prefix x and name id, while ":id" falls through to
			// a plain name match.
			if (otherStr.indexOf(":") > 0)
			{
				result = otherStr.equals(prefix + ":" + name);
			}
			else
			{
				result = otherStr.equals(name);
			}
		}
		else if (other instanceof Attribute2)
		{
			Attribute2 otherAttr = (Attribute2)other;
			// Two attributes are equal on namespace and name alone; prefix and value are ignored.
			result = (namespace.equals(otherAttr.namespace)) && (name.equals(otherAttr.name));
		}
		else
		{
			result = super.equals(other);
		}
		return result;
	}
	public int hashCode()
	{
		return super.hashCode();
	}
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		if (prefix.length() > 0)
		{
			buf.append(prefix + ":");
		}
		int quote = '\"';
		// Single quotes are used when the value contains a double quote, e.g. value a"b renders as
		// name='a"b'.
		if (value.indexOf("\"") >= 0)
		{
			quote = '\'';
		}
		return buf.append(name + "=" + (char)quote + value + (char)quote).toString();
	}
}
