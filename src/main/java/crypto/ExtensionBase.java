package crypto;

/**
 * Adds no members; the type exists only as a distinct name for SafeBag.
 */
public class ExtensionBase extends SafeBag {
}
