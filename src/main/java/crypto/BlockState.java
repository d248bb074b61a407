/*
 * Pairs a new RoundStateA with a 16-int state array per instance.
 */
package crypto;

public class BlockState {
    public RoundStateA cipher = new RoundStateA();
    public int[] state = new int[16];
}
