package crypto;

/**
 * Has no members.
 */
public interface Marker2 {
  // This interface intentionally left blank
}
