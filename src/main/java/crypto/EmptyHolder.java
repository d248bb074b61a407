/*
 * Declares a class with no state and a constructor that does nothing.
 */
package crypto;

public class EmptyHolder {
	public EmptyHolder() {
	}
}
