/*
 * Holds three ints and an int array, exactly as passed in.
 */
package crypto;

public class IntTuple
{
	public int first = 0;

	public int second = 0;

	public int third = 0;

	public int values[];

	public IntTuple(int f, int s, int t, int[] iv)
	{
		first = f;
		second = s;
		third = t;
		values = iv;
	}
}
