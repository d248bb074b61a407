/*
 * A nesting stack made of parallel arrays. The current level sits at index depth - 1, and capacity
 * is 16.
 */
package crypto;

public class NestingStack
{
	public String[] names = new String[ 16 ];
	public int[] counts = new int[ 16 ];
	public int[] flags = new int[ 16 ];
	public int capacity = 16;
	public int depth = 0;
	public int spare = 0;
	
	public void pop()
	{
		// The flag is cleared only when depth is inside the array bounds.
		if ( depth < capacity )
			flags[ depth ] = 0;
		depth--;
	}
	
	public String currentName(){ return names[ depth - 1 ]; }
	
	public void incrementCount() { counts[ depth - 1 ]++; }
}
