/*
 * Maps algorithm names to new implementation objects. The constructor fills five name lists once.
 * Each getter lowercases the requested name and checks it against one list or a few fixed names.
 * It then returns a new object built from the lowercased name, or throws TlsException with the
 * caller's original spelling in the message. Nothing changes after construction unless a caller
 * edits the public lists.
 */
package crypto;

import java.util.List;
import java.util.Vector;

public class AlgorithmRegistry extends CryptoProvider
{
	/**
	 * Returned unchanged by getName.
	 */
	public static final String PROVIDER_NAME = 
            IntFormatter2.formatTriple(2571, 42, 109);
	/**
	 * Lookups use List.contains, which compares with equals against the lowercased request. An
	 * entry matches only if it is stored exactly as the lowercased input reads.
	 */
	public List macNames;
	public List cipherNames;
	public List keyAgreementNames;
	public List blockModeNames;
	public List signatureNames;

    /**
     * Passed as the second constructor argument to KeyExchangeImpl, CipherAlgorithm and GcmCipher.
     */
    public static final String BLOCK_PREFIX = IntFormatter2.formatTriple(2613, 6, 63);
	
	/**
	 * Fills 3 MAC, 9 cipher, 5 key-agreement, 2 block-mode and 4 signature names. The shown
	 * getters only test membership, so the order of the adds does not affect their results.
	 */
	public AlgorithmRegistry()
	{
		macNames = new Vector();
		cipherNames = new Vector();
		keyAgreementNames = new Vector();
		blockModeNames = new Vector();
		signatureNames = new Vector();
		macNames.add(IntFormatter2.formatTriple(2619, 3, 41));
		macNames.add(IntFormatter2.formatTriple(2622, 5, 72));
		macNames.add(IntFormatter2.formatTriple(2627, 3, 18));
		cipherNames.add(IntFormatter2.formatTriple(2630, 4, 113));
		cipherNames.add(IntFormatter2.formatTriple(2634, 6, 27));
		cipherNames.add(IntFormatter2.formatTriple(2640, 7, 49));
		cipherNames.add(IntFormatter2.formatTriple(2647, 6, 97));
		cipherNames.add(IntFormatter2.formatTriple(2653, 7, 45));
		cipherNames.add(IntFormatter2.formatTriple(2660, 6, 13));
		cipherNames.add(IntFormatter2.formatTriple(2666, 7, 126));
		cipherNames.add(IntFormatter2.formatTriple(2673, 6, 70));
		cipherNames.add(IntFormatter2.formatTriple(2679, 7, 20));
		keyAgreementNames.add(IntFormatter2.formatTriple(2686, 8, 29));
		keyAgreementNames.add(IntFormatter2.formatTriple(2694, 10, 53));
		keyAgreementNames.add(IntFormatter2.formatTriple(2704, 10, 87));
		keyAgreementNames.add(IntFormatter2.formatTriple(2714, 10, 22));
		keyAgreementNames.add(IntFormatter2.formatTriple(2724, 10, 100));
		blockModeNames.add(IntFormatter2.formatTriple(2734, 7, 116));
		blockModeNames.add(IntFormatter2.formatTriple(2741, 10, 72));
		signatureNames.add(IntFormatter2.formatTriple(2751, 3, 114));
		signatureNames.add(IntFormatter2.formatTriple(2754, 7, 98));
		signatureNames.add(IntFormatter2.formatTriple(2761, 4, 66));
		signatureNames.add(IntFormatter2.formatTriple(2765, 9, 55));
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public StreamDigest getKeyFactory(String transformation) throws TlsException
	{
		// Delegates to getKeyPairGenerator, so it accepts the same names and raises the same
		// errors.
		return (getKeyPairGenerator(transformation));
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public String getName()
	{
		return (PROVIDER_NAME);
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public StreamDigest getKeyPairGenerator(String transformation) 
			throws TlsException
	{
		// Lowercasing makes the check case-insensitive. A null transformation throws
		// NullPointerException here, before any check.
		String oid = transformation.toLowerCase();
		
		if (!cipherNames.contains(oid))
		{
            // These two names are still rejected. They only get a different error message from
            // other unknown names.
            if (oid.equals(IntFormatter2.formatTriple(2834, 3, 54)) ||
                    oid.equals(IntFormatter2.formatTriple(2837, 3, 77)))
            {
                throw (new TlsException(TextUtil.appendAndGet(2856, 
                    43, 7, TextUtil.appendTo(2840, 16, 73, new StringBuilder(), 
                    transformation))));
            }
		    
			throw (new TlsException(TextUtil.appendAndGet(2933, 
			    16, 99, TextUtil.appendTo(2899, 34, 91, new StringBuilder(), transformation))));
		}

		// The lowercased form is what reaches the engine, not the caller's spelling.
		return (new KeyExchangeImpl(oid, BLOCK_PREFIX));
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public DataHolder getAlgorithmParameters(String transformation) 
			throws TlsException
	{
		String oid = transformation.toLowerCase();
		
		// Accepted names come from keyAgreementNames, and a match yields an HmacEngine.
		if (!keyAgreementNames.contains(oid))
		{
			throw (new TlsException(TextUtil.appendAndGet(2989, 16, 
			    51, TextUtil.appendTo(2949, 40, 2, new StringBuilder(), 
			    transformation))));
		}
		
		return (new HmacEngine(oid));
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public Section getDigest(String algorithm) throws TlsException
	{
		String oid = algorithm.toLowerCase();

		if (!macNames.contains(oid))
		{
			// One name outside macNames is also accepted and passes on to the constructor below.
			if (!oid.equals(IntFormatter2.formatTriple(2774, 4, 83)))
			{
				throw (new TlsException(TextUtil.appendAndGet(2818, 
				    16, 22, TextUtil.appendTo(2778, 40, 67, new StringBuilder(), 
				    algorithm))));
			}
		}
		
		return (new RsaEcDsaKeyHolder(oid));
	}
	
	@Override
	public BlockProcessor getStreamCipher(String transformation) throws TlsException
	{
		String oid = transformation.toLowerCase();
		
		// One alias is rewritten to another name before the membership check. An error message
		// still shows the caller's original text.
		if (oid.equals(IntFormatter2.formatTriple(3005, 3, 13)))
		{
			oid = IntFormatter2.formatTriple(3008, 7, 10);
		}
		
		if (!blockModeNames.contains(oid))
		{
			throw (new TlsException(TextUtil.appendAndGet(3058, 16, 
			    19, TextUtil.appendTo(3015, 43, 2, new StringBuilder(), 
			    transformation))));
		}
		
		return (new SecureRandomSource2(oid));
	}
		
	@Override
	public CipherBase getSignature(String transformation) throws TlsException
	{
		String alg = transformation.toLowerCase();
				
		// No list field is consulted here. Only six fixed names succeed: three build
		// CipherAlgorithm, three build GcmCipher, and anything else falls through to the throw.
		if (alg.equals(IntFormatter2.formatTriple(3074, 3, 20)) ||
				alg.equals(IntFormatter2.formatTriple(3077, 4, 64)) ||
				alg.equals(IntFormatter2.formatTriple(3081, 9, 15)))
		{
			return (new CipherAlgorithm(alg, BLOCK_PREFIX));
		}
		
		if (alg.equals(IntFormatter2.formatTriple(3090, 7, 87)) ||
		        alg.equals(IntFormatter2.formatTriple(3097, 6, 108)) ||
				alg.equals(IntFormatter2.formatTriple(3103, 7, 125)))
		{
			return (new GcmCipher(alg, BLOCK_PREFIX));
		}
		
		throw (new TlsException(TextUtil.appendAndGet(3149, 16, 67, 
		    TextUtil.appendTo(3110, 39, 40, new StringBuilder(), transformation))));
	}
}
