/*
 * Holds a list of ServiceHolder entries and an index selecting one of them. Each entry may carry
 * several kinds of engine. selectByName sets the selection, either through currentEntry or, with a
 * single entry, inside that entry's stores. currentHolder, currentKey and currentItem then read
 * from the chosen holder, falling back to the first entry when no valid index is set. parseBytes
 * fills the list through CryptoUtil.loadInto, and addEntry appends a holder carrying only a
 * primary key.
 */
package crypto;

import java.util.Vector;

public class EntryCursor
{
	public Vector entries;
	/**
	 * Set from the input bytes by parseBytes when loadInto reports inline data.
	 */
	public String getAllItems;
	public TextField buffer;
	/**
	 * -1 means nothing selected. currentHolder then falls back to entry 0.
	 */
	public int currentEntry;
	public int currentSource;
	
	public EntryCursor()
	{
		entries = new Vector();
		byte[] ignore = CipherSettings.EMPTY_BYTES;
		getAllItems = "";
		buffer = new TextField();
		currentEntry = -1;
		currentSource = -1;
	}
	
	/**
	 * With three entries, an index of 1 returns entry 1, while -1 or 5 returns entry 0. An empty
	 * list returns null.
	 */
	public final ServiceHolder currentHolder()
	{
		if (currentEntry >= 0 && currentEntry < entries.size())
		{
			return ((ServiceHolder) entries.get(currentEntry));
		}
		
		return (entries.size() > 0 ? ((ServiceHolder) entries.get(0)) : null);
	}
	
	/**
	 * Checks engines in a fixed order: primary, digest store, random, secondary, MAC, padding. The
	 * first non-null engine decides the result, even if the key member it yields is null.
	 */
	public KeyManager2 currentKey()
	{
		if (currentHolder() != null && currentHolder().primaryEngine != null)
		{
			return (currentHolder().primaryEngine);
		}
		
		if (hasCertStore())
		{
			return (currentHolder().digestEngine.keyManager);
		}
		
		if (currentHolder() != null && currentHolder().randomEngine != null)
		{
			return (currentHolder().randomEngine.leafCertificate.engine);
		}
		
		if (currentHolder() != null && currentHolder().secondaryEngine != null)
		{
			return (currentHolder().secondaryEngine.engine);
		}
		
		if (currentHolder() != null && currentHolder().macEngine != null)
		{
			return (currentHolder().macEngine.keyInfo);
		}
		
		if (currentHolder() != null && currentHolder().paddingEngine != null)
		{
			return (currentHolder().paddingEngine.session);
		}
		
		return null;
	}
	
	/**
	 * Uses a different order from currentKey: digest store, random, MAC, padding, then
	 * secondaryEngine, which may itself be null. A primary engine alone yields no item.
	 */
	public SecureSession currentItem()
	{
		if (currentHolder() == null)
		{
			return (null);
		}
		
		if (currentHolder().digestEngine != null) 
		{
			return currentHolder().digestEngine.certPath;
		}
		
		if (currentHolder().randomEngine != null)
		{
			return (currentHolder().randomEngine.leafCertificate);
		}
		
		if (currentHolder().macEngine != null)
		{
			return (currentHolder().macEngine.keyCipher);
		}
		
		if (currentHolder().paddingEngine != null)
		{
			return (currentHolder().paddingEngine.keyInfo);
		}
		
		return currentHolder().secondaryEngine;
	}
	
	/**
	 * Walks every entry, ignoring the selection. Per entry, only the first engine found in the
	 * order digest, random, secondary, MAC (with a non-null keyCipher), padding contributes.
	 * Store-backed engines add one new SecureSession per stored certificate; the others add their
	 * existing object.
	 */
	public Vector collectItems()
	{
		Vector items = new Vector();
		
		for (int idx = 0; idx < entries.size(); idx++)
		{
			if (((ServiceHolder) entries.get(idx)).digestEngine != null)
			{
				for (int j = 0; j < ((ServiceHolder) entries.get(idx)).digestEngine.certificates.size(); j++)
				{
					items.add(new SecureSession((TlvDecoder) ((ServiceHolder) entries.get(idx)).digestEngine.certificates.get(j)));
				}
			}
			else 
				if (((ServiceHolder) entries.get(idx)).randomEngine != null)
				{
					for (int j = 0; j < ((ServiceHolder) entries.get(idx)).randomEngine.certificates.size(); j++)
					{
						items.add(new SecureSession((TlvDecoder) ((ServiceHolder) entries.get(idx)).randomEngine.certificates.get(j)));
					}
				}
				else
			{
				if (((ServiceHolder) entries.get(idx)).secondaryEngine != null)
				{
					items.add(((ServiceHolder) entries.get(idx)).secondaryEngine);
				}
				else 
					if (((ServiceHolder) entries.get(idx)).macEngine != null && ((ServiceHolder) entries.get(idx)).macEngine.keyCipher != null)
					{
						items.add(((ServiceHolder) entries.get(idx)).macEngine.keyCipher);
					}
					else 
						if (((ServiceHolder) entries.get(idx)).paddingEngine != null)
						{
							for (int j = 0; j < ((ServiceHolder) entries.get(idx)).paddingEngine.entries.size(); j++)
							{
								items.add(new SecureSession((TlvDecoder) ((ServiceHolder) entries.get(idx)).paddingEngine.entries.get(j)));
							}
						}
			}
		}
		
		return items;
	}
	
	public boolean hasCertStore()
	{
		return currentHolder() != null && currentHolder().digestEngine != null;
	}
	
	public void selectByName(String entryName)
	{
		// Cleared first, so every return and throw below leaves currentEntry non-positive unless a
		// match is found.
		currentEntry = -1;
		
		// A null, empty or "*" name leaves no entry selected
		if (entryName == null || entryName.length() == 0 || entryName.equals("*") || entries.size() == 0)
		{
			return;
		}
		else 
			if (entries.size() == 1)
			{
				if (((ServiceHolder) entries.get(0)).digestEngine != null)
				{
					CertificateStore store = ((ServiceHolder) entries.get(0)).digestEngine;
					int pos = CryptoUtil.findCertIndex(store.certificates, entryName);
					
					if (pos < 0)
					{
                        throw new ValidationException(271, StringLookup.formatTriple(17384, 54, 20));
					}
					
					store.certPath = new SecureSession((TlvDecoder) store.certificates.get(pos));
					
					// The key is loaded only when the subject at the same index is non-empty.
					if (!Base64Utils.isEmpty((String) store.subjects.get(pos)))
					{
						CryptoUtil.loadKey(store.keyManager, store.getAttribute((String) store.subjects.get(pos)));
					}
				}
				
				if (((ServiceHolder) entries.get(0)).randomEngine != null)
				{
					CertificateListParser body = ((ServiceHolder) entries.get(0)).randomEngine;
					int index = CryptoUtil.findCertIndex(body.certificates, entryName);
					
					if (index < 0)
					{
                        throw new ValidationException(271, StringLookup.formatTriple(17438, 54, 112));
					}
					
					body.leafCertificate = new SecureSession((TlvDecoder) body.certificates.get(index));
				}
				
				if (((ServiceHolder) entries.get(0)).paddingEngine != null)
				{
					PkiParser store = ((ServiceHolder) entries.get(0)).paddingEngine;
					int i = CryptoUtil.findCertIndex(store.entries, entryName);
					
					if (i >= 0)
					{
						store.keyInfo = new SecureSession((TlvDecoder) store.entries.get(i));
						CryptoUtil.loadKey(store.session, (String) store.keys.get(i));
					}
				}
				
				return;
			}
			else
		{
			// Each holder adds one probe per engine it has, possibly several or none. The index
			// found is stored directly as currentEntry, so it lines up with entries only when
			// every holder adds exactly one probe.
			Vector probes = new Vector();
			
			for (int i = 0; i < entries.size(); i++)
			{
				ServiceHolder holder = (ServiceHolder) entries.get(i);
				
				if (holder.digestEngine != null)
				{
					probes.add(holder.digestEngine.certPath.config);
				}
				
				if (holder.randomEngine != null)
				{
					probes.add(holder.randomEngine.leafCertificate.config);
				}
				
				if (holder.secondaryEngine != null)
				{
					probes.add(holder.secondaryEngine.config);
				}
				
				if (holder.primaryEngine != null)
				{
					// A primary engine adds a null placeholder, so its holder still takes a slot.
					probes.add((Object)null);
				}
				
				if (holder.macEngine != null)
				{
					probes.add(holder.macEngine.keyCipher);
				}
				
				if (holder.paddingEngine != null)
				{
					probes.add(holder.paddingEngine.keyInfo);
				}
			}
			
			currentEntry = CryptoUtil.findCertIndex(probes, entryName);
			
			// currentEntry keeps the negative result when the throw happens, so currentHolder
			// falls back to entry 0.
			if (currentEntry < 0)
			{
                throw new ValidationException(271, StringLookup.formatTriple(17492, 54, 70));
			}
		}
	}
	
	public void parseBytes(byte[] data, String pass)
	{
		// One-element arrays act as output parameters that loadInto writes back.
		int[] pos = {
				0
		};
		boolean[] inline = {
				false
		};
		CryptoUtil.loadInto(this, data, pass, buffer, inline, pos);
		currentSource = pos[0];
		
		if (inline[0])
		{
			// Trailing NUL bytes are removed before the text is stored and passed to
			// readFileBytes2.
			getAllItems = Base64Utils.stripTrailingNul(data);
			CryptoUtil.readFileBytes2(getAllItems);
		}
	}
	
	public void addEntry(KeyManager2 priv)
	{
		ServiceHolder st = new ServiceHolder();
		st.primaryEngine = priv;
		entries.add(st);
	}
}
