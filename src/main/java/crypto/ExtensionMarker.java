/*
 * A subclass of ExtensionBase that declares no members of its own.
 */
package crypto;

public class ExtensionMarker extends ExtensionBase {

}
