package crypto;

/**
 * The SDK's byte and text buffer (TextField's) under the name some callers use.
 */
public class InputBuffer extends TextField {
}
