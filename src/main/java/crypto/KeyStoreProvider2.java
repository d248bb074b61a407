/*
 * Serves certificates, private keys and aliases from a java.security.KeyStore for entry types 2 to
 * 5, while most overridden methods hand types 6 and above to the parent class. setKeyEntry must
 * run first: it opens a file or decodes in-memory bytes, loads the store, and only then records
 * the type, source data and passphrase. findCertificate is the shared search behind wrapKey and
 * getKeyEntry. getKeyEntry caches its match in the certificate field, which getPublicKey,
 * getKeyCount and the store-less search path read. Most store lookups swallow exceptions and
 * return null or false, and onStateChanged(true) drops both the store and the cache.
 */
package crypto;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/** Certificate and key provider backed by a java.security.KeyStore.
 *  Entry types from 6 upwards are handled by the parent class.
 */
public class KeyStoreProvider2 extends ChainKeyStore implements KeyStoreProvider
{
    /** the loaded key store */
    public KeyStore keyStore = null;
    /** the decoded certificate */
    public X509Certificate certificate = null;
    /** the passphrase to use */
    public String password2 = "";
    /** the key source data of the last successful load */
    public byte[] keyData = CipherSettings.EMPTY_BYTES;

    /**
     * The constructor sets no fields, so keyStore stays null until setKeyEntry loads one and every
     * store-backed method below type 6 returns its empty result until then.
     */
    public KeyStoreProvider2()
    {
        new Vector();
    }

    /**
     *  Get the certificate chain stored under the given alias.
     *  @return the chain or null
     */
    @Override
    public Certificate[] getCertificateChain(String propertyType)
    {
        // Types 6 and above are answered by the parent class; below that only the loaded key store
        // is consulted.
        if (entryType >= 6)
        {
            return super.getCertificateChain(propertyType);
        }
        // A null keyStore gives a NullPointerException and a store error gives a
        // KeyStoreException; both are caught and reported as null rather than thrown.
        try
        {
            return keyStore.getCertificateChain(propertyType);
        }
        catch (Exception kse)
        {
        }
        return null;
    }

    /**
     * Get the private key stored under the given alias.
     * @param pwd alias of the key entry
     * @return private key or null
     */
    @Override
    public PrivateKey getPrivateKey(String pwd)
    {
        if (entryType >= 6)
        {
            return super.getPrivateKey(pwd);
        }
        try
        {
            // The parameter named pwd is used as the alias; the key password comes from password2,
            // falling back to an empty char array when password2 is null or empty.
            if (pwd != null && keyStore.isKeyEntry(pwd))
            {
                char[] pw = CipherSettings.EMPTY_CHARS;
                if (password2 != null && password2.length() > 0)
                {
                    pw = password2.toCharArray();
                }
                // A key under this alias that is not a PrivateKey fails the cast; the generic
                // catch below turns that into a null result.
                return (PrivateKey) keyStore.getKey(pwd, pw);
            }
        }
        catch (UnrecoverableKeyException e)
        {
            // A wrong key password surfaces as ProtocolException code 289 only for types 4 and 5;
            // for types 2 and 3 it falls through to a null result.
            if (entryType == 4 || entryType == 5)
            {
                throw new ProtocolException(289,
                        CryptoUtil.BASE64_CHARS + IntFormatter.formatTriple7(380, 25, 22) + e.getMessage());
            }
        }
        catch (Exception kse)
        { /* may throw exception because alias is not private key */
        }
        return null;
    }

    /** Cache the given certificate */
    @Override
    public void addCertificate(X509Certificate cert)
    {
        // Replaces the cache read by getCertificate, getKeyCount, getPublicKey and the store-less
        // path of findCertificate.
        this.certificate = cert;
    }

    /**
     * @return the cached certificate, parsed from the stored certificate data if needed
     */
    @Override
    public X509Certificate getCertificate()
    {
        // Parses from the inherited certData only when nothing is cached, so an existing cached
        // certificate wins even if certData has changed since.
        if (certificate == null && certData != null && certData.length > 0)
        {
            certificate = CryptoUtil.parseCertificate(certData);
        }
        return certificate;
    }

    /**
     * @return the encoded public key of the matching certificate
     */
    @Override
    public String wrapKey(String pwd, byte[] certData)
    {
        if (entryType >= 6)
        {
            return super.wrapKey(pwd, certData);
        }
        // The empty issuer and serial mean findCertificate matches on pwd as a subject name or on
        // certData; with a store loaded, no match throws ProtocolException instead of returning
        // null.
        X509Certificate cert = findCertificate("", "", pwd, certData);
        byte[] encoded = CipherSettings.EMPTY_BYTES;
        PublicKey key = null;
        if (cert != null)
        {
            key = cert.getPublicKey();
        }
        if (key != null)
        {
            encoded = key.getEncoded();
        }
        // With no certificate or no public key, the PEM block wraps an empty byte array rather
        // than the method returning null.
        return Base64Utils.newStringDefault(Base64Utils.encodePemBlock(encoded,
                IntFormatter.formatTriple7(370, 10, 88)));
    }

    /**
     * @return -1 if a certificate is cached or 0 otherwise
     */
    @Override
    public int getKeyCount()
    {
        if (entryType >= 6)
        {
            return super.getKeyCount();
        }
        // The result is a flag rather than a count: -1 means a certificate is cached and 0 means
        // none.
        return certificate != null ? -1 : 0;
    }

    /**
     * Select the certificate matching the given name or data and return its parsed fields
     */
    @Override
    public ArchiveHeader2 getKeyEntry(String pwd, byte[] certData)
    {
        // The alias and a copy of the certificate bytes are recorded before the type check, so
        // they are updated on both paths.
        selectedAlias = pwd;
        this.certData = Base64Utils.copyBytes(certData);
        if (entryType >= 6)
        {
            return findEntry("", "", pwd, certData, null);
        }
        String prefix = "";
        X509Certificate cert = findCertificate("", "", pwd, certData);
        // A null match also clears the cache, after which getCertificate may re-parse from the
        // certData copied above.
        certificate = cert; //cache
        ArchiveHeader2 info = new ArchiveHeader2();
        if (cert != null)
        {
            byte[] encoded = CipherSettings.EMPTY_BYTES;
            // An encoding failure leaves encoded as the empty array, and the remaining fields are
            // still filled from the certificate object.
            try
            {
                encoded = cert.getEncoded();
            }
            catch (Exception cee)
            {
            }
            info.setData(encoded);
            CryptoUtil.encryptToBase64(IntFormatter.formatTriple7(343, 3, 106), encoded);
            // publisher and summary are each derived from the full DER encoding through
            // CryptoUtil.encryptToBase64, each with a different IntFormatter argument.
            info.publisher = CryptoUtil.encryptToBase64(IntFormatter.formatTriple7(346, 4, 11), encoded);
            info.summary = CryptoUtil.encryptToBase64(IntFormatter.formatTriple7(350, 6, 56), encoded);
            // title and author hold the validity start and end dates, both formatted with
            // DateUtil.zonePattern.
            info.title = DateUtil.formatDate(cert.getNotBefore(), DateUtil.zonePattern);
            info.author = DateUtil.formatDate(cert.getNotAfter(), DateUtil.zonePattern);
            // Critical extensions are added before non-critical ones, each as a KeyData2 holding
            // its OID, its raw extension value and its criticality flag; order within each group
            // follows the Set iterator.
            Vector extensions = new Vector();
            Set critical = cert.getCriticalExtensionOIDs();
            if (critical != null)
            {
                for (Iterator it = critical.iterator(); it.hasNext(); /* */)
                {
                    String oid = (String) it.next();
                    KeyData2 keyValue = new KeyData2(oid, cert.getExtensionValue(oid), true);
                    extensions.add(keyValue);
                }
            }
            Set nonCritical = cert.getNonCriticalExtensionOIDs();
            if (nonCritical != null)
            {
                for (Iterator it = nonCritical.iterator(); it.hasNext(); /* */)
                {
                    String oid = (String) it.next();
                    KeyData2 keyValue = new KeyData2(oid, cert.getExtensionValue(oid), false);
                    extensions.add(keyValue);
                }
            }
            info.links = extensions;
            // description takes the issuer DN toString form, while label takes the issuer X500
            // principal name in the format chosen by IntFormatter.
            info.description = cert.getIssuerDN().toString();
            info.label = cert.getIssuerX500Principal().getName(IntFormatter.formatTriple7(356, 7, 15));
            // The alias lookup is best effort: any exception leaves url unset or at whatever
            // getCertificateAlias already returned.
            try
            {
                if (keyStore != null)
                {
                    info.url = keyStore.getCertificateAlias(cert);
                    // For a provider named BC, the first alias in the store replaces the looked-up
                    // alias, whichever certificate was matched.
                    if (keyStore.getProvider() != null && "BC".equals(keyStore.getProvider().getName()))
                    {
                        Enumeration en = keyStore.aliases();
                        if (en.hasMoreElements())
                        {
                            info.url = (String) en.nextElement();
                        }
                    }
                }
            }
            catch (Exception eof)
            {
            }
            PublicKey publicKey = cert.getPublicKey();
            if (publicKey != null)
            {
                publicKey.getEncoded();
            }
            // language falls back to the empty prefix when the certificate has no public key.
            info.language = publicKey != null ? publicKey.getAlgorithm() : prefix;
            publicKey = cert.getPublicKey();
            int keyBits = 0;
            if (publicKey instanceof RSAPublicKey)
            {
                RSAPublicKey key = (RSAPublicKey) publicKey;
                keyBits = key.getModulus().bitLength();
            }
            else if (publicKey instanceof DSAPublicKey)
            {
                DSAPublicKey key = (DSAPublicKey) publicKey;
                keyBits = key.getY().bitLength();
            }
            // A negative serial is re-read as unsigned from its two's-complement bytes. For
            // example, serial -1 has the single byte 0xff, which becomes hex ff instead of -1.
            if (cert.getSerialNumber().signum() < 0)
            {
                info.version = new BigInteger(1, cert.getSerialNumber().toByteArray()).toString(16);
            }
            else
            {
                info.version = cert.getSerialNumber().toString(16);
            }
            info.signatureName = cert.getSigAlgName();
            info.copyright = cert.getSubjectDN().toString();
            info.path = cert.getSubjectX500Principal().getName(IntFormatter.formatTriple7(363, 7, 92));
            Integer.toString(cert.getVersion());
        }
        return info;
    }

    /**
     * Build key entries for the certificate chain stored under the given alias
     */
    @Override
    public KeyEntry[] getCertificateParts(String pwd)
    {
        if (entryType >= 6)
        {
            return super.getCertificateParts(pwd);
        }
        // Only X509 entries in the chain produce KeyEntry objects, each built from this provider's
        // type, source data and passphrase plus the certificate's subject name.
        Vector<KeyEntry> certs = new Vector<KeyEntry>();
        Certificate cert[] = getCertificateChain(pwd);
        // getCertificateChain can return null, which yields no entries.
        for (int i = 0; cert != null && i < cert.length; i++)
        {
            if (cert[i] instanceof X509Certificate)
            {
                certs.add(new KeyEntry(
                    entryType, keyData, passphrase,
                    ((X509Certificate) cert[i]).getSubjectDN().getName(),
                    LineSeparators.EMPTY_BYTES)
                );
            }
        }
        // An alias with no chain yields an empty array, never null.
        return certs.toArray(new KeyEntry[0]);
    }

    /**
     *  @return whether the given alias is a key entry
     */
    @Override
    public boolean isKeyEntry(String pwd)
    {
        if (entryType >= 6)
        {
            return super.isKeyEntry(pwd);
        }
        // A missing store or any store error reads as false.
        try
        {
            return keyStore.isKeyEntry(pwd);
        }
        catch (Exception e)
        {
        }
        return false;
    }

    /**
     * Load the key store of the given type from a file or from the given data
     * @param type entry type
     * @param data file name or key store data
     * @param pwd key store password
     */
    @Override
    public void setKeyEntry(int type, byte[] data, String pwd)
    {
        // Types 6 and up go to the parent without touching the current store or cache.
        if (type >= 6)
        {
            super.setKeyEntry(type, data, pwd);
            return;
        }
        char[] pw = null;
        // The previous store and cache are dropped first, so a rejected type or a failed file open
        // leaves both null.
        keyStore = null;
        certificate = null;
        // Types 0 and 1 are rejected with code 702.
        if (type < 2)
        {
            String msg = IntFormatter.formatTriple7(24, 65, 105) + type +
                IntFormatter.formatTriple7(89, 10, 126);
            throw new ProtocolException(702, msg);
        }
        InputStream in = null;
        switch (type)
        {
            // Types 2 and 4 treat data as a file name after Base64Utils.stripTrailingNul; an open
            // failure becomes code 271.
            case 2:
            case 4:
                try
                {
                    in = new FileInputStream(Base64Utils.stripTrailingNul(data));
                }
                catch (Exception exe)
                {
                    String msg = IntFormatter.formatTriple7(99, 31, 108) + ProtocolException.messageOf(exe);
                    throw new ProtocolException(271, msg);
                }
                break;
            // Types 3 and 5 treat data as the store bytes, decoding them first when
            // Base64Utils.isBase64Chars accepts them; the decoded bytes are what keyData later
            // keeps.
            case 3:
            case 5:
                if (Base64Utils.isBase64Chars(data))
                {
                    data = Base64Utils.decodeRange(1, data, 0, data.length);
                }
                in = new ByteArrayInputStream(data);
        }
        try
        {
            // getKeyStore receives the inherited password field, not pwd; pwd is used only to open
            // the store.
            keyStore = CryptoUtil.getKeyStore(type, password);
            // An empty pwd is allowed for types 4 and 5 and loads with a null password; types 2
            // and 3 throw, and the catch below rewraps that as another code 271 error.
            if (pwd != null && pwd.length() > 0)
            {
                pw = pwd.toCharArray();
            }
            else if (type == 2 || type == 3)
            {
                throw new ProtocolException(271, IntFormatter.formatTriple7(130, 113, 46));
            }
            keyStore.load(in, pw);
        }
        catch (Exception cee)
        {
            String msg = IntFormatter.formatTriple7(243, 31, 44) + ProtocolException.messageOf(cee);
            throw new ProtocolException(271, msg);
        }
        finally
        {
            // The stream is closed on every path, including failures, and close errors are
            // ignored.
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException ioe)
                {
                }
            }
        }
        /* only accept passphrase if key source is valid */
        entryType = type;
        // These are assigned only after a successful load, so a failure keeps the previous
        // entryType, keyData and passphrase.
        keyData = data;
        passphrase = pwd;
        password = password;
    }

    /**
     * Find the first certificate that matches the specified search criteria
     */
    public X509Certificate findCertificate(String prefix, String serialNumber, String commonName, byte[] certData)
    {
        // Without a store, only the cached certificate can match, by exact subject DN name and
        // with empty prefix, serial and certData; prefix, serialNumber and certData must be
        // non-null here.
        if (keyStore == null)
        {
            if (certificate != null &&
                certificate.getSubjectDN().getName().equals(commonName) &&
                prefix.length() == 0 &&
                serialNumber.length() == 0 &&
                certData.length == 0)
            {
                return certificate;
            }
            return null;
        }
        // At least one criterion is required: issuer and serial together, a common name, or
        // certificate bytes; with none, the result is null.
        if (!(prefix != null && prefix.length() != 0 && serialNumber != null && serialNumber.length() != 0 ||
            commonName != null && commonName.length() != 0 ||
            certData != null && certData.length != 0))
        {
            return null;
        }
        if (commonName != null)
        {
            // The name is normalized and lowercased once, so each subject test below is a
            // case-insensitive substring match.
            commonName = CryptoUtil.normalizeParams(commonName).toLowerCase();
        }
        try
        {
            // Aliases are scanned in the store's order, and the first match wins.
            for (Enumeration e = keyStore.aliases(); e.hasMoreElements(); /* */)
            {
                String alias = (String) e.nextElement();
                if (keyStore.isKeyEntry(alias) || keyStore.isCertificateEntry(alias))
                {
                    Certificate cert = keyStore.getCertificate(alias);
                    if (cert != null && cert instanceof X509Certificate)
                    {
                        X509Certificate x509 = (X509Certificate) cert;
                        // Issuer plus serial takes priority over the name; both are compared with
                        // exact string equality, with the serial in hex.
                        if (prefix != null && prefix.length() > 0 && serialNumber != null && serialNumber.length() > 0)
                        {
                            if (prefix.equals(x509.getIssuerDN().toString()) &&
                                serialNumber.equals(x509.getSerialNumber().toString(16)))
                            {
                                return x509;
                            }
                        }
                        else if (commonName != null && commonName.length() > 0)
                        {
                            // A name of * matches the first X509 certificate found.
                            if (commonName.equals("*"))
                            {
                                return x509;
                            }
                            if (CryptoUtil.normalizeParams(x509.getSubjectDN().toString()).toLowerCase().indexOf(commonName) >= 0)
                            {
                                return x509;
                            }
                        }
                        // When the name or issuer test fails, the encoded bytes are still compared
                        // with certData, first by Base64Utils.isSameContent and then by
                        // ByteArrayBuilder.arraysEqual.
                        if (Base64Utils.isSameContent(x509.getEncoded(), certData))
                        {
                            return x509;
                        }
                        if (ByteArrayBuilder.arraysEqual(x509.getEncoded(), certData))
                        {
                            return x509;
                        }
                    }
                }
            }
        }
        catch (Exception stex)
        {
            // Store errors during the scan are wrapped as code 272.
            String msg = IntFormatter.formatTriple7(274, 35, 96) + ProtocolException.messageOf(stex);
            throw new ProtocolException(272, msg);
        }
        // Scanning every alias without a match also throws code 272 instead of returning null.
        String msg = IntFormatter.formatTriple7(309, 34, 127);
        throw new ProtocolException(272, msg);
    }

    /**
     * Look up the alias of the certificate stored under the given name.
     * @return the alias or null
     */
    @Override
    public String getAlias(String password)
    {
        if (entryType >= 6)
        {
            return super.getAlias(password);
        }
        try
        {
            // The parameter is treated as an alias whose certificate is looked up and mapped back
            // to its alias; a missing store gives null, and lookup errors are swallowed.
            return keyStore != null ? keyStore.getCertificateAlias(keyStore.getCertificate(password)) : null;
        }
        catch (Exception exe)
        {
        }
        return null;
    }

    /**
     * Report every X509 certificate in the key store to the given enroller.
     *
     * @param enroller CertificateEnroller implementation records certificates
     */
    @Override
    public void loadFrom(CertificateEnroller enroller) throws Exception
    {
        if (entryType >= 6)
        {
            super.loadFrom(enroller);
            return;
        }
        // With no store, a Vector holding only the cached certificate supplies the enumeration.
        Enumeration en;
        if (keyStore != null)
        {
            en = keyStore.aliases();
        }
        else
        {
            Vector el = new Vector();
            if (certificate != null)
            {
                el.addElement(certificate);
            }
            en = el.elements();
        }
        for (/**/; en.hasMoreElements(); /**/)
        {
            String alias = (String) en.nextElement();
            // Each alias is resolved through the store, and anything other than an X509
            // certificate is skipped.
            Certificate cert = keyStore != null ? keyStore.getCertificate(alias) : null;
            if (!(cert instanceof X509Certificate))
            {
                continue;
            }
            // Each entry reuses this provider's type, source data and passphrase; the version of
            // entryInfo serves as the fingerprint, or an empty string when entryInfo is null.
            KeyEntry entry = new KeyEntry(
                this.entryType, this.keyData, this.passphrase, ((X509Certificate) cert).getSubjectDN().getName(),
                LineSeparators.EMPTY_BYTES
            );
            byte[] bytes = entry.getRawData();
            String DN = entry.getDisplayAlias();
            String fullName = entry.getFullName();
            String fingerPrint = entry.entryInfo == null ? "" : entry.entryInfo.version;
            boolean embedded = entry.containsEntry();
            enroller.recordCertificate(bytes, DN, fullName, fingerPrint, embedded);
        }
    }

    @Override
    public void onStateChanged(boolean refresh)
    {
        // A refresh drops the store and cache, so methods below type 6 see no store until
        // setKeyEntry runs again; entryType and keyData are kept.
        if (refresh)
        {
            keyStore = null;
            certificate = null;
        }
    }

    /**
     * Get the public key of the cached certificate.
     */
    @Override
    public PublicKey getPublicKey(String providerName, byte[] alias)
    {
        if (entryType >= 6)
        {
            return super.getPublicKey(providerName, alias);
        }
        // Both parameters are ignored below type 6; the result comes only from the cached
        // certificate and is null when none is cached.
        X509Certificate cert = certificate;
        return cert == null ? null : cert.getPublicKey();
    }

}
