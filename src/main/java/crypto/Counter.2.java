package crypto;

/**
 * Holds one long timestamp and has no behaviour of its own.
 */
public class Counter {
   public long timestamp;
}
