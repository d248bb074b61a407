package crypto;

public class ConfigBase extends BerSequenceStream {
}
