package crypto;

/**
 * Adds no members; the type exists only as a distinct name for ContentInfo.
 */
public class PrivateKeyInfo extends ContentInfo {
}
