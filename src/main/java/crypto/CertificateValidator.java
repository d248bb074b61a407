/*
 * Decides whether a certificate is trusted for a key entry. validate resets the result fields and
 * runs a CertificateEnroller built with this object. The fields it then reads (trusted,
 * validationStatus and the subject and issuer names) are the ones checkCertificate writes. If the
 * status is still 0 and nothing was trusted, buildIssuerChain follows issuer names through the
 * given chain, or through the shared default trust anchors, up to a self-signed root that verifies
 * itself, and sets status 32 when no issuer is found.
 */
package crypto;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Vector;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Checks if the given certificate is trusted; uses the provided certificate
 * chain and enabled trusted roots to validate.
 */
public class CertificateValidator implements Marker2{

	public static final String commonNameKey, supplementalAttributeKey, 
			countryKey, localityKey, stateKey, customAttributeKey, organizationKey,
			organizationalUnitKey, titleKey, auxiliaryAttributeKey, reservedKey, emailKey,
			domainComponentKey, sharedAttributeKey, spareKey;
	/**
	 * Guards the first load and the copying of the shared defaultTrustAnchors in buildIssuerChain.
	 */
	public static Object trustLock = new Object();
	/**
	 * Static and shared by every instance; once non-null, buildIssuerChain does not load it again.
	 */
	public static Vector defaultTrustAnchors = null;
	public Hashtable attributeMap;
	/**
	 * Bit flags; 0x20 is the unknown-authority bit that a trust match clears and walkIssuerChain
	 * sets.
	 */
	public int validationStatus = 0;
	public Hashtable cachedAttributes = null;
	/**
	 * Bit 0x10 allows self-signed certificates; bit 1 clears status bit 1.
	 */
	public int validationOptions = 0;
	/**
	 * Optional chain of X509Certificate supplied by the caller; null means the default trust
	 * anchors are used.
	 */
	public Vector certificateChain = null;
	public boolean trusted = false, loadingTrustStore = false;
	public String issuerName = "", subjectName = "";
	
	static{//decode the attribute labels
	
		// The attribute labels are built once at class load; the map in loadTrustAnchors pairs
		// them with short names such as CN and O.
		commonNameKey = IntFormatter.toStringFromIntsAltTwo(0,7,60);
		supplementalAttributeKey = IntFormatter.toStringFromIntsAltTwo(7,7,59);
		countryKey = IntFormatter.toStringFromIntsAltTwo(14,7,106);
		localityKey = IntFormatter.toStringFromIntsAltTwo(21,7,42);
		stateKey = IntFormatter.toStringFromIntsAltTwo(28,7,43);
		customAttributeKey = IntFormatter.toStringFromIntsAltTwo(35,7,75);
		organizationKey = IntFormatter.toStringFromIntsAltTwo(42,8,36);
		organizationalUnitKey = IntFormatter.toStringFromIntsAltTwo(50,8,74);
		titleKey = IntFormatter.toStringFromIntsAltTwo(58,8,96);
		auxiliaryAttributeKey = IntFormatter.toStringFromIntsAltTwo(66,8,45);
		IntFormatter.toStringFromIntsAltTwo(74,25,52);
		reservedKey = IntFormatter.toStringFromIntsAltTwo(99,25,62);
		emailKey = IntFormatter.toStringFromIntsAltTwo(124,20,105);
		domainComponentKey = IntFormatter.toStringFromIntsAltTwo(144,28,126);
		sharedAttributeKey = IntFormatter.toStringFromIntsAltTwo(172,20,8);
		spareKey = IntFormatter.toStringFromIntsAltTwo(192,20,33);
	}
	
	/**
	 * Validates a key entry against the given certificate chain
	 * and the default trusted root certificates.
	 */
	public int validate(KeyEntry session, String profileId, int options) {
		validationOptions = options;
		
		CertificateEnroller certActions =
				new CertificateEnroller(this, this);
		subjectName = issuerName = "";
		trusted = false; validationStatus = 0;
		
		certActions.keyEntry = session;
		certActions.log = new StringBuffer();
		certActions.run(3);
		certActions.log.toString();
		
		if(validationStatus == 0 && !trusted) //if not already valid and certificate isn't trusted, 
			buildIssuerChain(issuerName, certificateChain); //check if trusted
		
		return validationStatus;
	}
	
	public Vector loadTrustAnchors(){
		// Runs at most once per instance: cachedAttributes is set before loading, so a failed load
		// is not retried and later calls only return its values.
		if(cachedAttributes == null){
			
			attributeMap = new Hashtable();
			attributeMap.put("E", emailKey);
			attributeMap.put("DC", domainComponentKey);
			attributeMap.put("CN", commonNameKey);
			attributeMap.put("C", countryKey);
			attributeMap.put("L", localityKey);
			attributeMap.put("S", stateKey);
			attributeMap.put(IntFormatter.toStringFromIntsAltTwo(265, 6, 92), customAttributeKey);
			attributeMap.put("O", organizationKey);
			attributeMap.put("OU", organizationalUnitKey);
			attributeMap.put("T", titleKey);
			attributeMap.put(IntFormatter.toStringFromIntsAltTwo(271, 10, 61), auxiliaryAttributeKey);
			attributeMap.put(IntFormatter.toStringFromIntsAltTwo(281, 12, 55), supplementalAttributeKey);
			attributeMap.put(IntFormatter.toStringFromIntsAltTwo(293, 16, 17), sharedAttributeKey);
			attributeMap.put(IntFormatter.toStringFromIntsAltTwo(309, 19, 41), sharedAttributeKey);
			
			CertificateEnroller certActions = 
					new CertificateEnroller(this, this);
			
			cachedAttributes = new Hashtable();
			
			// CipherSettings.useDefaultTrust selects the platform trust managers. Otherwise the
			// store location comes from one system property, or a path under another one, and its
			// bytes are handed to a CertificateEnroller with protocol 4 and run(2).
			if(CipherSettings.useDefaultTrust){//use the platform's default trust managers
				if(defaultTrustAnchors == null){
					defaultTrustAnchors = new Vector();
				}
				try{
					//create a TrustManagerFactory for the default algorithm
					TrustManagerFactory trustFactory = 
							TrustManagerFactory.getInstance(
									TrustManagerFactory.getDefaultAlgorithm());
					
					//initialize with the default key store
					 trustFactory.init((KeyStore)null);
					 
					 //get trust managers from this factory
					 TrustManager[] trustManagers = 
							 trustFactory.getTrustManagers();
					 
					 //using X509Certificate from the X509 TrustManager
					 //that was loaded from the factory
					 //get the list of accepted issuers as the list
					 //of default trust anchors
					 if(trustManagers.length > 0){
						// Only the first trust manager's accepted issuers are added.
						X509Certificate[] certList = 
								((X509TrustManager)trustManagers[0]).getAcceptedIssuers();
						for(int i=0; i<certList.length; i++)
							defaultTrustAnchors.add(certList[i]);
					 }
				}
				catch(Exception e){ return new Vector(); }//no trust anchors
				
			}else{
				if(defaultTrustAnchors == null){
					// loadingTrustStore is true only while the store is read, and the finally
					// block resets it.
					loadingTrustStore = true; defaultTrustAnchors = new Vector();
				}
				try {
					String location = 
							System.getProperty(IntFormatter.toStringFromIntsAltTwo(212, 24, 6));
					
					if(Base64Utils.isEmpty(location)){
						String basePath = System.getProperty(IntFormatter.toStringFromIntsAltTwo(236, 9, 59));
						location = ChallengeUtil.joinPath(basePath, IntFormatter.toStringFromIntsAltTwo(245, 20, 69));
					}
					byte[] locationBytes = Base64Utils.getBytesUtf8(location);					
					certActions.keyBytes = 
							Base64Utils.copyRange(locationBytes, 0, locationBytes.length);
					certActions.protocol = 4;
					certActions.log = new StringBuffer();
					certActions.run(2);
					certActions.log.toString();
				} catch (Exception e) {
					return new Vector();//no trust anchors
				} finally{ loadingTrustStore = false; }
			}
		}
		// The result is a new Vector of the values in cachedAttributes, not of
		// defaultTrustAnchors.
		Vector roots = new Vector();
		IteratorCursor rootIter = ChallengeUtil.keyIteratorOf(cachedAttributes);
		while(rootIter.moveNext()){
			roots.add(cachedAttributes.get(rootIter.current));
		}
		return roots;
	}
	
	/**
	 * Checks the given certificate against the provided chain. If the certificate
	 * itself or an issuer that verifies it is found there, it is marked as trusted
	 * and the unknown authority bit is cleared from the validation status.
	 */
	public void checkCertificate(byte[] encodedCert, String voterSubjectDN, String voterIssuerDN, String voterSerial, 
									int validationStatus, int certIndex) {
		// The first trusted match wins; later calls leave every field as it is.
		if(trusted) return;
		this.validationStatus = validationStatus; this.issuerName = voterIssuerDN; 
		this.subjectName = voterSubjectDN;
		if((validationOptions & 0x10) == 16){
			if(voterSubjectDN.equals(voterIssuerDN)) //allow self-signed if user-set
				this.validationStatus &= ~0x20;
		}
		
		if((validationOptions & 1) == 1){
			this.validationStatus &= ~1;
		}
		
		if(certificateChain == null || trusted)
			return;//no chain given or cert already trusted under current context
		
		// Each chain entry is treated either as the same certificate, matched by subject, issuer,
		// serial and encoded bytes, or as a possible issuer.
		for(int i=0; i<certificateChain.size(); i++){
			X509Certificate currentCert = (X509Certificate)certificateChain.get(i);
			try{
				
				String certSubject = 
						currentCert.getSubjectDN().getName(), 
						certIssuer = currentCert.getIssuerDN().getName(),
						serialNumber = currentCert.getSerialNumber().toString();
				
				boolean certMatches = 
						voterSubjectDN.equals(certSubject)
						&& voterIssuerDN.equals(certIssuer)
						&& voterSerial.equals(serialNumber)
						&& Base64Utils.arraysEqual(encodedCert, currentCert.getEncoded());
				
				if(!certMatches){
					X509Certificate issuerCert = currentCert;
					// An entry whose subject equals the issuer name and whose signature check on
					// encodedCert passes is the issuer. A self-signed issuer must also verify
					// itself before trust is granted, and the loop stops in either case.
					certSubject = issuerCert.getSubjectDN().getName();
					//ensure signature matches
					if(certSubject.equals(voterIssuerDN)
							&& CryptoUtil.verifySignature(encodedCert, issuerCert.getEncoded())){
						//a self-signed issuer must also verify its own signature
						if(!issuerCert.getSubjectDN().getName().equals(issuerCert.getIssuerDN().getName())
								|| CryptoUtil.verifySignature(issuerCert.getEncoded(), issuerCert.getEncoded())){
							this.trusted = true;
							this.validationStatus &= ~0x20;
						}
						break; //go no further
					}
				}else{//cert is trusted
					this.trusted = true;
					this.validationStatus &= ~0x20;
					break;
				}
			}catch(Exception e){
				//unreadable certificate, try the next one
			}
		}
	}
	
	/**
	 * Validation events are ignored.
	 */
	public void onValidationEvent(int inEvent, String issuerDN, String subjectDN) {
	}
	
	/**
	 * Walks up the issuer chain starting at the given issuer, using the default
	 * trust anchors when no chain is given. If no self-signed root is reached,
	 * the unknown authority status is set, unless self-signed certificates are
	 * allowed and the subject is its own issuer.
	 */
	public final void buildIssuerChain(String issuerDN, Vector certificateChain) {
		
		// An empty issuer name throws ValidationException 32 before any lookup.
		if(issuerDN.length() == 0)
			throw new ValidationException(32, 
					IntFormatter.toStringFromIntsAltTwo(328, 30, 58));
		
		// With no chain given, a copy of the shared anchors is made under trustLock, after loading
		// them first if they are still null.
		if(certificateChain == null){
			
			synchronized (trustLock) {
				if(defaultTrustAnchors == null){
					try {
						loadTrustAnchors();
					} catch (Exception e) { }
				}
				certificateChain = new Vector();
				certificateChain.addAll(defaultTrustAnchors);
			}	
		}
		
		// The walk removes entries, so it gets its own copy and the caller's chain is left
		// unchanged.
		walkIssuerChain(issuerDN, new Vector(certificateChain), null);
	}
	
	private void walkIssuerChain(String issuerDN, Vector certificateChain, X509Certificate childCert) {
		for(int i=0; i<certificateChain.size(); i++){
			X509Certificate issuerCert = (X509Certificate)certificateChain.get(i);
			String certSubject = issuerCert.getSubjectDN().getName();
			// Subject matching ignores case here, unlike the exact comparisons in
			// checkCertificate. A match is skipped when it does not verify the child certificate
			// one level down.
			if(certSubject.equalsIgnoreCase(issuerDN)){ //found the issuer cert in this chain
				//the issuer must verify the certificate below it
				if(childCert != null && !signatureVerifies(childCert, issuerCert))
					continue;
				String nextIssuerDN = issuerCert.getIssuerDN().getName();
				if(nextIssuerDN.equalsIgnoreCase(certSubject)){ //self-signed certificate
					// A self-signed root that verifies itself ends the walk and leaves
					// validationStatus unchanged.
					if(signatureVerifies(issuerCert, issuerCert))
						return;
					continue;
				}
				// Removing the matched entry stops a loop through certificates that name each
				// other as issuer.
				certificateChain.remove(i); //don't check this cert again
				
				// E.g. for issuer CN=Inter with chain [Inter issued by CN=Root, Root self-signed]:
				// Inter is found and removed, and the walk recurses on CN=Root with Inter as the
				// child. Root verifies Inter and itself, so the status stays as it was.
				walkIssuerChain(nextIssuerDN, certificateChain, issuerCert);//work our way up the Issuer chain
				return;
			}
		}
		// Reached when no usable issuer was found at this level. With option 0x10 and a subject
		// that is its own issuer the status becomes 0; otherwise it becomes 32.
		if((validationOptions & 0x10) == 16 && subjectName.equals(issuerName))//allow self-signed if user-set
			validationStatus = 0;
		else
			validationStatus = 32;
	}
	
	private static boolean signatureVerifies(X509Certificate cert, X509Certificate issuerCert) {
		try{
			return CryptoUtil.verifySignature(cert.getEncoded(), issuerCert.getEncoded());
		}catch(Exception e){
			return false;
		}
	}
}
