/*
 * A Vector of items with string access. Lookups fall back to "" or 0 instead of throwing.
 */
package crypto;

import java.util.Vector;

public class StringVector
{
	public Vector items = new Vector();

	@Override
	public String toString()
	{
		StringBuilder sb;
		sb = new StringBuilder( "[" );
		if( this.items.size() > 0 )
		{
			sb.append( ((Object)(this.items.elementAt( 0 ))).toString() );
			for( int li = 1; li < this.items.size(); li++ )
			{
				sb.append( "," );
				sb.append( ((Object)(this.items.elementAt( li ))).toString() );
			}
		}
		sb.append( "]" );
		return sb.toString();
	}

	public String getItem( int li )
	{
		String ls;

		// An out-of-range index, including a negative one, yields "" rather than an exception.
		if( li < 0 || li >= this.items.size() )
			return "";

		if( this.items.elementAt( li ) == null )
			ls = "";
		else
			ls = this.items.elementAt( li ).toString();

		return ls;
	}

	public void clear()
	{
		items.setSize( 0 );
	}

	public int truncate( int limit )
	{
		// Vector.setSize pads with nulls when limit exceeds the current size, and getItem returns
		// those as "".
		items.setSize( limit );
		return 0;
	}

	public int getInt( int idx )
	{
		try
		{
			String ls = getItem( idx );

			// A missing item gives "", which fails to parse, so getInt returns 0. For "12" it
			// returns 12.
			int lwr = Integer.parseInt( ls );

			return lwr;
		}
		catch( Exception e )
		{
			return 0;
		}
	}

	public int addItem( String item )
	{
		this.items.addElement( item );

		return 0;
	}

	public int setItem( int idx, String item )
	{
		// Unlike getItem, an index outside the range throws from Vector.
		this.items.setElementAt( item, idx );

		return 0;
	}
	
	public int size()
	{
		return items.size();
	}
}
