/*
 * Five independent 16-word int arrays, each allocated with the holder.
 */
package crypto;

public class WordState
{
	public int[] matrixA=new int[16];
	public int[] matrixB=new int[16];
	public int[] matrixC=new int[16];
	public int[] matrixD=new int[16];
	public int[] matrixE=new int[16];
}
// End of WordState.java
