package crypto;

/**
 * The SDK's byte and text buffer, under the name some callers use: the buffer is TextField's (the
 * two names are passed for each other).
 */
public class ByteBuffer extends TextField {
}
