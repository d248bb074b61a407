/*
 * Mutable record of archive metadata (names, flags, timestamps, payload and nested entry lists);
 * the constructor starts strings, lists and extra and trailer empty rather than null.
 */
package crypto;

import java.util.Vector;

public class ArchiveHeader
	extends AeadBase
{
	public String name;
	public String comment;
	public int flags;
	public int count;
	public byte[] extra;
	public boolean encrypted;
	public long createdTime;
	public long modifiedTime;
	public long accessTime;
	public Vector entries;
	public Vector children;
	public long size;
	public byte[] data;
	public byte[] trailer;
	/**
	 * data, size, encrypted and the three times keep their Java defaults.
	 */
	public ArchiveHeader()
	{
		name = "";
		comment = "";
		flags = 0;
		count = 0;
		extra = LineSeparators.EMPTY_BYTES;
		entries = new Vector();
		children = new Vector();
		trailer = LineSeparators.EMPTY_BYTES;
		return;
	}
	public Object clone()
		throws CloneNotSupportedException
	{
		return super.clone();
	}
}
