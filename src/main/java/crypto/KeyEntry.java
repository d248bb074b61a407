/*
 * Wraps one entry of a key or certificate store held as raw bytes. The data constructors can probe
 * the bytes to learn the store type and apply setting lines. Then load picks a store
 * implementation from storeType, hands it the bytes and password, and resolves entryInfo for the
 * entry name. Most getters read from store or entryInfo and fall back to null, an empty string or
 * an empty array when either is missing. Attributes are a Vector of KeyData2 taken by reference
 * from entryInfo.links, so setAttribute and setSecurityLevel change that list and need modifiable
 * set.
 */
package crypto;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class KeyEntry extends AeadBase
{
	/**
	 * These four labels are compared with entryInfo.language in getTypeCode to give codes 1 to 4.
	 */
	public static final String TYPE_NAME_ONE;
	public static final String TYPE_NAME_TWO;
	public static final String TYPE_NAME_THREE;
	public static final String TYPE_NAME_FOUR;
	
	/**
	 * Filled on demand by getPublicKeyData while empty.
	 */
	public byte[] publicKeyData = LineSeparators.EMPTY_BYTES;
	public byte[] dataBytes = "".getBytes();
	/**
	 * Set to the load password and handed to KeyStoreProvider2 as password2 in getPrivateKey.
	 */
	public String alias = "";
	/**
	 * Reopens dataBytes in getSignerName and getSignerEmail.
	 */
	public String keyPassword = "";
	public String entryName = "";
	/**
	 * Stays -1 until getTypeCode first computes it.
	 */
	public int typeCode = -1;
	public int storeType = 0;
	public ArchiveHeader2 entryInfo = null;
	/**
	 * Null until the first attribute access binds it to entryInfo.links.
	 */
	public Vector attributes = null;
	public KeyStoreProvider store = null;
	/**
	 * Built by load only for some store types. collectSigners falls back to getSubEntries while it
	 * is null.
	 */
	public EntryCursor verifier = null;
	/**
	 * Guards setAttribute and setSecurityLevel. The data constructors clear it.
	 */
	public boolean modifiable = false;
	public int infoMode = 0;
	/**
	 * Taken from the policy flag when the object is built. The type-99 probe can force it true.
	 */
	public boolean strictMode = !CipherSettings.policyEnabled;
	public boolean requireChain = false;
	/**
	 * When not empty, load finds the entry through ChainKeyStore.findEntry instead of getKeyEntry.
	 */
	public String alternateName = "";
	public boolean verifyOnLoad = true;
	
	static
	{
		// Only the last four results are kept
		StringPool.get(0, 18, 75);
		StringPool.get(18, 18, 63);
		StringPool.get(36, 14, 74);
		StringPool.get(50, 15, 100);
		StringPool.get(65, 13, 4);
		StringPool.get(78, 19, 32);
		StringPool.get(97, 11, 85);
		StringPool.get(108, 15, 121);
		TYPE_NAME_ONE = StringPool.get(123, 3, 60);
		TYPE_NAME_TWO = StringPool.get(126, 3, 86);
		TYPE_NAME_THREE = StringPool.get(129, 3, 67);
		TYPE_NAME_FOUR = StringPool.get(132, 5, 71);
	}
	
	/**
	 * Leaves store null, so store-backed getters return their defaults until load or
	 * setCertificate runs.
	 */
	public KeyEntry()
	{
		this.modifiable = true;
		this.entryInfo = new ArchiveHeader2();
	}
	
	@Override
	public Object clone()
		throws CloneNotSupportedException
	{
		return super.clone();
	}
	
	/**
	 * Returns false when no store is loaded.
	 */
	public boolean containsEntry()
	{
		return this.store == null ? false : this.store.isKeyEntry(this.entryInfo.url);
	}
	
	public String getSignerName()
	{
		// A new cursor is built from the stored bytes on each call and is not kept.
		EntryCursor local_verifier = new EntryCursor();
		
		local_verifier.parseBytes(this.dataBytes, this.keyPassword);
		local_verifier.selectByName(this.entryName);
		
		// Returns an empty string when no item matches entryName.
		return local_verifier.currentItem() != null ? CryptoUtil.formatDn(local_verifier.currentItem().config.sequenceDecoder.header.subject.delegate) : "";
	}
	
	public PublicKey getPublicKey()
	{
		return this.store == null ? null : this.store.getPublicKey(this.entryName, this.publicKeyData);
	}
	
	public Hashtable getEntryTable()
	{
		// A non-null store must be a ChainKeyStore for this cast. Without a store a new empty
		// table is returned.
		return this.store == null ? new Hashtable() : ((ChainKeyStore) this.store).attributes;
	}
	
	public Certificate[] getCertChain()
	{
		return this.store == null ? null : this.store.getCertificateChain(this.entryInfo.url);
	}
	
	public PrivateKey getPrivateKey()
	{
		if (this.store == null)
		{
			return null;
		}
		// The KeyStoreProvider2 reads the password from password2, so it is set from alias just
		// before the key is fetched.
		if (this.store instanceof KeyStoreProvider2)
		{
			((KeyStoreProvider2) this.store).password2 = this.alias;
		}
		return this.store.getPrivateKey(this.entryInfo.url);
	}

	public String getDisplayAlias()
	{
		if (this.entryInfo == null)
		{
			return this.entryName;
		}
		return this.infoMode == 1 ? this.entryInfo.path : this.entryInfo.copyright;
	}

	public KeyEntry[] getSubEntries()
	{
		if (this.store == null)
		{
			return null;
		}
		try
		{
			return this.store.getCertificateParts(this.entryInfo.url);
		}
		catch (Exception e)
		{
			// Any failure from the store is rethrown as ProtocolException 274 with the cause
			// dumped into the message.
			throw new ProtocolException(274, StringPool.get(779, 38, 77) + ProtocolException.dumpException(e));
		}
	}

	public String getCertificatePem()
	{
		byte[] local_certificatePem_bytes = this.getAttributeValue(AttributeIds.ATTR_PEM);
		if (local_certificatePem_bytes != null && local_certificatePem_bytes.length > 0)
		{
			return CryptoUtil.formatUsageNames(local_certificatePem_bytes);
		}
		return "";
	}
	
	/**
	 * Must run before any store-backed getter is used. The data constructors call it as their last
	 * step.
	 */
	public final void load(int type, byte[] data, String password, String name, byte[] pub_key)
	{
		this.storeType = type;
		this.dataBytes = Base64Utils.copyBytes(data);
		this.keyPassword = password;
		this.entryName = name;
		this.publicKeyData = Base64Utils.copyBytes(pub_key);
		this.alias = password;
		// Types 11 and 12 always get ProtocolV11Handler. When strictMode is set or the policy flag
		// is off, 4 and 5 get KeyStoreProvider2, 6 and up get ChainKeyStore, and 2 and 3 get
		// Pkcs12KeyStore; any other type, such as 0, 1 or a negative one, throws 271. For example,
		// type 7 in strict mode gets ChainKeyStore. Otherwise every remaining type gets
		// KeyStoreProvider2.
		if (this.storeType == 11 || this.storeType == 12)
		{
			this.store = new ProtocolV11Handler();
		}
		else if (this.strictMode || !CipherSettings.policyEnabled?true:false)
		{
			if ((this.storeType == 5 ||
					this.storeType == 4))
			{
				this.store = new KeyStoreProvider2();
			}
			else if (this.storeType >= 6)
			{
				this.store = new ChainKeyStore();
			}
			else if (this.storeType == 3 ||
								   this.storeType == 2)
			{
				this.store = new Pkcs12KeyStore(requireChain);
			}
			else
			{
				throw new ProtocolException(271, StringPool.get(248, 25, 1));
			}
		}
		else
		{
			this.store = new KeyStoreProvider2();
		}
		// The store must hold the bytes before the entry lookup below, which reads from it.
		this.store.setKeyEntry(this.storeType, this.dataBytes, this.keyPassword);
		if (this.alternateName != null && this.alternateName.length() > 0)
		{
			// This cast requires that the branch above chose ChainKeyStore.
			this.entryInfo = ((ChainKeyStore) this.store).findEntry("", "", "", null, this.alternateName);
		}
		else
		{
			this.entryInfo = this.store.getKeyEntry(name, pub_key);
		}
		// The verifier is built only when verifyOnLoad is set and the type is not 0, 1, 4 or 5. It
		// reparses the same bytes and selects the same name.
		if (this.verifyOnLoad && type != 0 && type != 1 &&
				type != 4 && type != 5)
		{
			this.verifier = new EntryCursor();
			this.verifier.parseBytes(data, password);
			this.verifier.selectByName(name);
			if (this.requireChain && 
					this.verifier.hasCertStore())
			{
				CertificateStore local_issuers = this.verifier.currentHolder().digestEngine;
				// A key manager is created once, from the first private key string, and only when
				// the issuers have none and hold at least one key.
				if (local_issuers.keyManager == null &&
					local_issuers.privateKeys.size() > 0)
				{
					local_issuers.keyManager = new KeyManager2();
					CryptoUtil.loadKey(local_issuers.keyManager, 
							(String) local_issuers.privateKeys.get(0));
				}
			}
		}
	}

	public byte[] getAttributeValue(String pem_name)
	{
		// A missing attribute gives this shared empty array rather than null.
		byte[] local_null_return_value = LineSeparators.EMPTY_BYTES;
		if (this.attributes == null)
		{
			this.getAttributes();
		}
		
		if (this.attributes != null)
		{
			KeyData2 local_KeyData2;
			// The first KeyData2 whose alias equals pem_name wins, and its data array is returned
			// as stored.
			for (int i = 0; i < this.attributes.size(); i++)
			{
				local_KeyData2 = (KeyData2) this.attributes.elementAt(i);
				if (pem_name.equals(local_KeyData2.alias))
				{
					return local_KeyData2.data;
				}
			}
			return local_null_return_value;
		}
		return local_null_return_value;
	}

	public String getLabel()
	{
		return this.entryInfo == null ? "" : this.entryInfo.language;
	}

	public int getTypeCode()
	{
		if (this.store == null)
		{
			return 0;
		}
		// The result is cached, so the store and label are consulted only on the first call. With
		// no store, 0 is returned and nothing is cached.
		if (this.typeCode == -1)
		{
			// Any store answer other than -1 is used as it is. Only -1 falls through to the label
			// mapping.
			this.typeCode = this.store.getKeyCount();
			if (this.typeCode != -1)
			{
				return this.typeCode;
			}
		
			String label = this.getLabel();
			// An empty label gives 0, the four type names give 1 to 4, and any other label gives
			// 255.
			if (label == null || label.length() == 0)
			{
				this.typeCode = 0;
			}
			else if (label.equals(TYPE_NAME_ONE))
			{
				this.typeCode = 1;
			}
			else if (label.equals(TYPE_NAME_TWO))
			{
				this.typeCode = 2;
			}
			else if (label.equals(TYPE_NAME_THREE))
			{
				this.typeCode = 3;
			}
			else if (label.equals(TYPE_NAME_FOUR))
			{
				this.typeCode = 4;
			}
			else
			{
				this.typeCode = 255;
			}
		}
		return this.typeCode;
	}

	public void loadFromString(String user_input)
	{
		// The parsed input is stored as the PEM attribute, so this fails like setAttribute when
		// modifiable is false.
		BerReader pem_reader = CryptoUtil.parseEntries(user_input);
		this.setAttribute(AttributeIds.ATTR_PEM, pem_reader.getEncoded());
	}

	public int getSecurityLevel()
	{
		byte[] local_securityLevel_bytes = this.getAttributeValue(AttributeIds.ATTR_SECURITY_LEVEL);
		if (local_securityLevel_bytes == null ||
			local_securityLevel_bytes.length == 0)
		{
			return 0;
		}
		
		// The attribute is decoded as an encoded byte value, and its contents are read as an int.
		BerReader local_raw = new BytesValue();
		local_raw.readAll(local_securityLevel_bytes);
		// Only the low 8 bits are kept, so a decoded 261 reads as 5.
		return Base64Utils.readInt(local_raw.contents, 0, 
				local_raw.contents.length) & 255;
	}

	public Vector getAttributes()
	{
		// Binds to entryInfo.links by reference once, and stays null while entryInfo is null.
		if (this.attributes == null && 
				this.entryInfo != null)
		{
			this.attributes = this.entryInfo.links;
		}
		return this.attributes;
	}

	public String getFullName()
	{
		if (this.entryInfo == null)
		{
			return "";
		}
		return this.infoMode == 1 ? this.entryInfo.label : this.entryInfo.description;
	}

	public byte[] getPublicKeyData()
	{
		// Built on demand and kept once it is not empty. Empty raw data leaves it empty, so later
		// calls try again.
		if (this.publicKeyData == null || this.publicKeyData.length == 0)
		{
			byte[] local_publicKeyData_bytes = this.getRawData();
			// Types 13 and 10 keep the raw bytes, even when empty. Other types PEM-encode the
			// bytes under a pooled label.
			if (this.storeType == 13 || this.storeType == 10)
			{
				this.publicKeyData = local_publicKeyData_bytes;
			}
			else if (local_publicKeyData_bytes.length > 0)
			{
				this.publicKeyData = 
				Base64Utils.encodePemBlock(local_publicKeyData_bytes, StringPool.get(817, 11, 46));
			}
		}
		return this.publicKeyData;
	}

	public String getStoreName()
	{
		return this.store == null ? "" : this.store.getAlias(this.entryInfo.url);
	}

	public Vector getCertPolicies()
	{
		Vector local_result = new Vector();
		byte[] local_certPolicies_bytes = this.getAttributeValue(AttributeIds.ATTR_CERT_POLICIES);
		// An absent attribute gives an empty Vector.
		if (local_certPolicies_bytes.length == 0)
		{
			return local_result;
		}
		// Walks two levels of children. For each grandchild tagged 160 (ASN.1 context-specific
		// constructed [0]) whose first child has the same tag, the first content of each of that
		// child's children is read as an OID in dotted form.
		BerNode local_ASN1Node = new BerNode(local_certPolicies_bytes);
		local_ASN1Node.parse();
		for (int i = 0; i < local_ASN1Node.count(); i++)
		{
			BerNode local_ASN1Node_child = local_ASN1Node.child(i);
			BerNode local_ASN1Node_grandchild;
			for (int j = 0; j < local_ASN1Node_child.count(); j++)
			{
				local_ASN1Node_grandchild = local_ASN1Node_child.child(j);
				BerNode local_ASN1Node_inner_grandchild;
				if (local_ASN1Node_grandchild.tag == 160)
				{
					local_ASN1Node_inner_grandchild = local_ASN1Node_grandchild.child(0);
					if (local_ASN1Node_inner_grandchild.tag == 160)
					{
						for (int k = 0; k < local_ASN1Node_inner_grandchild.count(); k++)
						{
							BerNode local_ASN1Node_inner_inner_grandchild = local_ASN1Node_inner_grandchild.child(k);
							byte[] local_OID_data_bytes = local_ASN1Node_inner_inner_grandchild.contentAt(0);
							String local_OID_dotNotation = Base64Utils.toObjectId(local_OID_data_bytes);
							local_result.add(local_OID_dotNotation);
						}
					}
				}
			}
		}
		return local_result;
	}

	public byte[] getRawData()
	{
		return this.entryInfo == null ? LineSeparators.EMPTY_BYTES : this.entryInfo.data;
	}

	public byte[] getRawExtension()
	{
		byte[] local_rawExtension_bytes = this.getAttributeValue(AttributeIds.ATTR_RAW_EXTENSION);
		if (local_rawExtension_bytes != null &&
				local_rawExtension_bytes.length > 0)
		{
			// A one-byte attribute is rejected before decoding. Longer ones are unwrapped as an
			// octet string, and only its contents are returned.
			if (local_rawExtension_bytes.length <= 1)
			{
				throw new ProtocolException(StringPool.get(884, 35, 122));
			}
			BerReader local_asn1_octet_string = new OctetString();
			local_asn1_octet_string.readAll(local_rawExtension_bytes);
			return local_asn1_octet_string.contents;
		}
		// An empty attribute value is returned unchanged.
		return local_rawExtension_bytes;
	}

	public String getIssuer()
	{
		return this.entryInfo == null ? "" : this.entryInfo.note;
	}

	public String getKeyAlgorithm()
	{
		// Delegates to the store's wrapKey with the entry name and public key bytes, and gives an
		// empty string without a store.
		return this.store == null ? "" : this.store.wrapKey(this.entryName, this.publicKeyData);
	}

	public String getSignerEmail()
	{
		// Like getSignerName, this reopens the stored bytes with a fresh cursor on each call.
		EntryCursor local_verifier = new EntryCursor();
		local_verifier.parseBytes(this.dataBytes, this.keyPassword);
		local_verifier.selectByName(this.entryName);
		
		if (local_verifier.currentItem() == null)
		{
			return "";
		}
		// The e-mail attribute of the subject's name
		Vector local_names = local_verifier.currentItem().config.sequenceDecoder.header.subject.delegate.filters;
		// The first matching pair found in name order is returned.
		for (int i = 0; i < local_names.size(); i++)
		{
			Vector local_pairs = ((ItemList) local_names.get(i)).filters;
			for (int j = 0; j < local_pairs.size(); j++)
			{
				PairCodec3 local_pair = (PairCodec3) local_pairs.get(j);
				if (local_pair.header.oid.equals(NameAttributes.EMAIL))
				{
					return CryptoUtil.valueToString(local_pair.body);
				}
			}
		}
		return "";
	}

	public int getValidityStatus()
	{
		// The current time goes through the same DateUtil.parse as the entry's two dates before
		// they are compared.
		String local_pattern = DateUtil.zonePattern;
		Date local_date1 = DateUtil.parse(new DateUtil().format2(local_pattern));
		Date local_date2 = 
		DateUtil.parse(this.entryInfo == null ? "" : this.entryInfo.title);
		Date local_date3 = 
		DateUtil.parse(this.entryInfo != null ? this.entryInfo.author : "");
		// title is the start and author is the end. The result is -1 before the start, 1 after the
		// end, and 0 in between, both bounds included.
		if (local_date1.compareTo(local_date2) < 0)
		{
			return -1;
		}
		if (local_date1.compareTo(local_date3) > 0)
		{
			return 1;
		}
		return 0;
	}

	public KeyEntry(int type, byte[] data, String password, String name, byte[] pub_key)
	{
		// this() sets modifiable and an empty entryInfo. modifiable is then cleared because the
		// entry is backed by loaded data.
		this();
		this.modifiable = false;
		// Type 99 asks a cursor to detect the real type from the bytes. If parsing throws, the
		// failure is ignored and 99 goes on to load unchanged.
		if (type == 99)
		{
			try
			{
				EntryCursor local_verifier = new EntryCursor();
				local_verifier.parseBytes(data, password);
				
				type = local_verifier.currentSource;
				// Strict mode is forced when the detected key is in either of two key modes, which
				// steers load toward the type-specific stores.
				if (local_verifier.hasCertStore() && 
						(local_verifier.currentKey().isKeyAMode() ||
								local_verifier.currentKey().isKeyBMode()))
				{
					this.strictMode = true;
				}
			}
			catch (Exception e)
			{
				;
			}
		}
		// The built-in configuration text is empty, so no lines are parsed
		if(!(Base64Utils.isEmpty((""))))
		{
			String[] local_configLines = Base64Utils.
			splitTokens("","\n",true,false);
			for(int i=0;i<local_configLines.length;i++)
			{
				String local_oneCommand = local_configLines[i];
				if (local_oneCommand.endsWith("\r"))
				{
					local_oneCommand = local_oneCommand.substring(0, local_oneCommand.length() - 1);
				}
			
				// Each line is read as name=value and matched against pooled setting names through
				// matchesName. An unknown name throws 202.
				ErrorCode2 local_config = new ErrorCode2(local_oneCommand);
				if (local_config.matchesName(StringPool.get(137, 13, 37)))
				{
					// This setting's value is only validated, and the result is not stored.
					local_config.asBoolean();
				}
				else if (local_config.matchesName(StringPool.get(150, 22, 105)))
				{
					this.strictMode = local_config.asBoolean();
				}
				else if (local_config.matchesName(StringPool.get(172, 8, 9)))
				{
					this.infoMode = local_config.asInt();
				}
				else if(local_config.matchesName(StringPool.get(180, 15, 97)))
				{
					this.verifyOnLoad = local_config.asBoolean();
				}
				else if(local_config.matchesName(StringPool.get(195, 10, 13)))
				{
					this.alternateName = local_config.value;
				}
				else if(local_config.matchesName(StringPool.get(205, 13, 120)))
				{
					this.requireChain = local_config.asBoolean();
				} 
				else
				{
					throw new ProtocolException(202, 
							StringBuilders.appendAll(new StringBuilder().append(StringPool.get(218, 30, 31)), local_config.name, "\"."));
				}
			}
		}
		// Runs after the settings, so strictMode, infoMode, verifyOnLoad, alternateName and
		// requireChain are in effect when the store is chosen.
		this.load(type, data, password, name, pub_key);
	}

	public KeyEntry[] collectSigners(String user_input)
	{
		// Without a verifier, the store's own certificate parts are returned.
		if (this.verifier == null)
		{
			return this.getSubEntries();
		}
		try
		{
			Vector local_pathResults = new Vector();
			Vector local_entries = this.verifier.collectItems();
			String local_pathOneConcatenatedChain = "";
			// Every certificate the verifier holds is PEM-encoded and joined into one string,
			// followed by those parsed from user_input. buildCertPath then fills the result list
			// from that text.
			for (int i = 0; i < local_entries.size(); i++)
			{
				local_pathOneConcatenatedChain = local_pathOneConcatenatedChain + 
					Base64Utils.newStringDefault(Base64Utils.encodePemBlock(((SecureSession) 
							local_entries.get(i)).config.getEncoded(), StringPool.get(719, 11, 35)));
			}
			if(!(Base64Utils.isEmpty(user_input)))
			{
				EntryCursor local_verifier = new EntryCursor();
				// user_input is parsed with an empty password.
				local_verifier.parseBytes(Base64Utils.toBytes(user_input), "");
				Vector local_listEntry = local_verifier.collectItems();
				for(int i=0;i<local_listEntry.size();i++)
				{
					local_pathOneConcatenatedChain =local_pathOneConcatenatedChain+ 
							Base64Utils.newStringDefault(Base64Utils.encodePemBlock(((SecureSession)
									local_listEntry.get(i)).config.getEncoded(), StringPool.get(730, 11, 8)));
				}
			}
			CryptoUtil.buildCertPath(this, local_pathOneConcatenatedChain, 
					local_pathResults);
			return ((KeyEntry[]) local_pathResults.toArray(new KeyEntry[0]));
		}
		catch (Exception e)
		{
			throw new ProtocolException(274, 
					StringPool.get(741, 38, 26) + ProtocolException.dumpException(e));
		}
	}

	public KeyEntry(int type, String data, String password, String name)
	{
		// The text is converted with Base64Utils.toBytes, and no public key is given.
		this(type,Base64Utils.toBytes(data),password,name,LineSeparators.EMPTY_BYTES);
	}

	public KeyEntry(byte[] data)
	{
		// Uses type 9, an empty password and the name "*".
		this(9, data, "", "*", LineSeparators.EMPTY_BYTES);
	}
	
	public void setAttribute(String pem_name, byte[] data)
	{
		if (!this.modifiable)
		{
			throw new ProtocolException(202, StringPool.get(919, 58, 115));
		}
		if (this.attributes == null)
		{
			this.getAttributes();
		}
		
		if (this.attributes != null)
		{
			// The first entry with a matching alias gets the new data. If none matches, a new
			// KeyData2 is appended. While attributes stays null because entryInfo is null, nothing
			// is stored.
			for (int i = 0; i < this.attributes.size(); i++)
			{
				KeyData2 local_KeyData2 = (KeyData2) this.attributes.elementAt(i);
				if (!pem_name.equals(local_KeyData2.alias))
				{
					continue;
				}
				
				local_KeyData2.data = Base64Utils.copyBytes(data);
				return;
			}
			
			this.attributes.add(new KeyData2(pem_name, Base64Utils.copyBytes(data), false));
		}
	}

	public void setSecurityLevel(int level)
	{
		if (!this.modifiable)
		{
			throw new ProtocolException(202, StringPool.get(1167, 58, 62));
		}
		
		// Positive levels are stored as a two-byte value. Zero or a negative level removes the
		// attribute.
		if (level > 0)
		{
			BerReader local_raw = new BytesValue();
			local_raw.contents = Base64Utils.intToBytes(level, 2);
			this.setAttribute(AttributeIds.ATTR_SECURITY_LEVEL, local_raw.getEncoded());
		}
		else
		{
			if (this.attributes == null)
			{
				this.getAttributes();
			}
			
			if (this.attributes != null)
			{
				for (int i = 0; i < this.attributes.size(); i++)
				{
					KeyData2 local_KeyData2 = (KeyData2) this.attributes.elementAt(i);
					// Only the first matching entry is removed.
					if (AttributeIds.ATTR_SECURITY_LEVEL.equals(local_KeyData2.alias))
					{
						this.attributes.removeElementAt(i);
						return;
					}
				}
				return;
			}
			return;
		}
	}

	public void setCertificate(X509Certificate cert)
	{
		// Unlike setAttribute, this does not check modifiable. A KeyStoreProvider2 is created when
		// no store exists yet, then entryInfo is resolved by the certificate's subject name with
		// an empty public key.
		if (this.store == null)
		{
			this.store = new KeyStoreProvider2();
		}
		this.store.addCertificate(cert);
		this.entryInfo = this.store.getKeyEntry(cert.getSubjectDN().
				getName(), LineSeparators.EMPTY_BYTES);
	}
}
