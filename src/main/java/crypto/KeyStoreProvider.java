/*
 * Lookup interface for keys and certificates, mostly by alias: key entries, private and public
 * keys, certificate chains and parts, plus loading from a CertificateEnroller.
 */
package crypto;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

public interface KeyStoreProvider
{
  void setKeyEntry(int requiredMode, byte[] certHash, String password);
  int getKeyCount();
  void addCertificate(X509Certificate cert);
  ArchiveHeader2 getKeyEntry(String alias, byte[] passwordBytes);
  String getAlias(String subjectName);
  X509Certificate getCertificate();
  boolean isKeyEntry(String alias);
  String wrapKey(String alias, byte[] passwordBytes);
  PrivateKey getPrivateKey(String alias);
  Certificate[] getCertificateChain(String alias);
  void loadFrom(CertificateEnroller induction) throws Exception;
  KeyEntry[] getCertificateParts(String alias);
  PublicKey getPublicKey(String exchangeAlgorithm, byte[] pinBytes);

}
