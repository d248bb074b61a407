/*
 * Groups four Stats counters: sent, received, failed and skipped.
 */
package crypto;

public class TransferStats {
    public Stats sent = new Stats();
    public Stats received = new Stats();
    public Stats failed = new Stats();
    public Stats skipped = new Stats();
}
