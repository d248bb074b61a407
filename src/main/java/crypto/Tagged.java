package crypto;

public interface Tagged {
}
