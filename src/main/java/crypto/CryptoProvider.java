/*
 * Holds one process-wide provider in a static field and lets callers replace it with an object or
 * a name, or build a new one from an integer type code. Subclasses map algorithm names to cipher,
 * signature, digest, key and parameter objects through the abstract getters.
 */
package crypto;

public abstract class CryptoProvider {
  /**
   * Starts as a TypeNameRegistry, and every successful setInstance call replaces it without any
   * locking.
   */
  public static CryptoProvider instance = new TypeNameRegistry();
  
  /**
   * A null argument, or one of any other type, matches neither branch, so the current instance is
   * kept.
   */
  public static void setInstance(Object provider) {
    if (provider instanceof CryptoProvider) {
      instance = (CryptoProvider)provider;
    } else if (provider instanceof String) {
      String providerName = (String)provider;
      // An empty name, or one equal to TypeNameRegistry.TYPE_NAME ignoring case, gives a fresh
      // TypeNameRegistry instead of a reflective lookup.
      if (providerName == null || providerName.length() == 0 || Base64Utils.equalsIgnoreCaseStr(providerName, TypeNameRegistry.TYPE_NAME)) {
        instance = new TypeNameRegistry();
      } else {
        try {
          instance = new ReflectiveInvoker(providerName);
        } catch (Exception ex) {
          // Any failure while building the reflective provider is wrapped with code 202 and leaves
          // the previous instance in place.
          throw new ValidationException(ex, 202, MessageStrings.formatTriple(1064, 39, 78) + ValidationException.describe(ex));
        }
      } 
    } 
  }
  
  public static boolean isAlternateProvider() {
    return instance instanceof AlgorithmRegistry;
  }
  
  /**
   * For example, 2 gives AlgorithmRegistry and 3 gives SslProviderFactory, while 0, 1 or any other
   * value falls back to TypeNameRegistry.
   */
  public static CryptoProvider createProvider(int providerType) {
    if (2 == providerType)
      return new AlgorithmRegistry(); 
    if (3 == providerType)
      return new SslProviderFactory(); 
    return new TypeNameRegistry();
  }
  
  public abstract String getName();
  
  public abstract BlockProcessor getStreamCipher(String name) throws TlsException;
  
  public abstract CipherBase getSignature(String name) throws TlsException;
  
  public abstract Section getDigest(String name) throws TlsException;
  
  public abstract StreamDigest getKeyPairGenerator(String name) throws TlsException;
  
  public abstract DataHolder getAlgorithmParameters(String name) throws TlsException;
  
  public abstract StreamDigest getKeyFactory(String name) throws TlsException;
}
