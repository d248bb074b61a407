package crypto;

// Reader for elements with tag 4 that skips their body.
public class SkipCounter extends BerReader {
    public SkipCounter() {
        tag = 4;
    }

    @Override
    public int parseBody(byte[] buffer, int offset) {
        // Marks the element finished and returns the offset just past its body, so the caller
        // resumes there.
        done = true;

        // Discard the contents / no further action.
        return offset + length;
    }
}
