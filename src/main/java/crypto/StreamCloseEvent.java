package crypto;

/** Marks a stream being closed by a reset. */
public class StreamCloseEvent {
}
