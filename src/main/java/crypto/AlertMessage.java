package crypto;

/**
 * A name held as text octets under the tag the caller sets; its octets are kept in contents.
 */
public class AlertMessage extends BerReader {
}
