package crypto;

/** A key queue of StreamCodec and ProtocolSession: ScanState under the name they use. */
public class Person extends ScanState {
}
