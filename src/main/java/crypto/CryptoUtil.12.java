package crypto;
import java.io.File;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class CryptoUtil
{
// Bit masks: BIT_MASKS[i] has bit (7-i) set (MSB first)
public static final int[] BIT_MASKS = new int[]
{
0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01
};

public static final String CONST_TEXT_1 = StringLookup.formatTriple(123, 14, 42);
public static final String ALT_KEY_TYPE = StringLookup.formatTriple(137, 17, 23);
public static final String CONFIG_VALUE = StringLookup.formatTriple(154, 17, 72);
public static final String BASE64_CHARS = StringLookup.formatTriple(389, 58, 56);
public static final String FILE_SCHEME = StringLookup.formatTriple(504, 7, 12);

/**
 * Returns true only when one comma-separated "a-b" pair matches on its left side and some pair
 * (possibly another one) matches on its right side. Pairs that do not split into exactly two parts
 * are skipped.
 */
public static boolean matchesSpecPair(String spec, String t1, String t2)
{
String[] parts = Base64Utils.splitTokens(spec, ",", true, true);
boolean fileHit = false;
boolean stringHit = false;

for (int i = 0; i < parts.length; i++)
{
String[] pair = Base64Utils.splitTokens(parts[i], "-", true, true);

if (pair.length != 2)
{
continue;
}

String st1 = pair[0].trim().toLowerCase();
String st2 = pair[1].trim().toLowerCase();

// Each listed name counts only when it also equals t1, except the last one, which sets fileHit
// whatever t1 is. Both sides are lower-cased, so t1 must already be lower case to match.
if (!fileHit && (st1.equals(StringLookup.formatTriple(17176, 4, 98)) && st1.equals(t1) || st1.equals(StringLookup.formatTriple(17180, 3, 39)) && st1.equals(t1) || st1.equals(StringLookup.formatTriple(17183, 4, 114)) && st1.equals(t1) || st1.equals(StringLookup.formatTriple(17187, 6, 77)) && st1.equals(t1)
			|| st1.equals(StringLookup.formatTriple(17193, 6, 3)) && st1.equals(t1) || st1.equals(StringLookup.formatTriple(17199, 6, 70)) && st1.equals(t1) || st1.equals(StringLookup.formatTriple(17205, 6, 108)) && st1.equals(t1) || st1.equals(StringLookup.formatTriple(17211, 3, 4))))
{
fileHit = true;
}

// Same rule for the right side: the last listed name sets stringHit without being compared to t2,
// and t2 must already be lower case.
if (!stringHit && (st2.equals(StringLookup.formatTriple(17214, 9, 109)) && st2.equals(t2) || st2.equals(StringLookup.formatTriple(17223, 3, 62)) && st2.equals(t2) || st2.equals(StringLookup.formatTriple(17226, 3, 13)) && st2.equals(t2) || st2.equals(StringLookup.formatTriple(17229, 5, 108)) && st2.equals(t2)
			|| st2.equals(StringLookup.formatTriple(17234, 3, 62))))
{
stringHit = true;
}

// Once both sides have been found, later pairs cannot change the result.
if (fileHit && stringHit)
{
break;
}
}

return (fileHit && stringHit);
}

/**
 * Reorders certs in place, anchored on the first element. Its issuers go in front of it, its
 * subordinates go after it, and anything that could not be linked is appended in its original
 * order. Lists with zero or one element are left untouched.
 */
public static void sortChain(Vector certs)
{
if (certs.size() <= 1)
{
return;
}

Vector sorted = new Vector();

TlvDecoder ptd = (TlvDecoder)certs.get(0);

certs.removeElementAt(0);

sorted.add(ptd);

// Find certs that issue the current one (put issuers first).
while (true)
{
TlvDecoder td = findNextLink(ptd, certs, true);

if (td == null)
{
break;
}

// Inserting at index 0 keeps the highest issuer first. For example, with first element C, issuer B
// and B's issuer A, the list grows from [C] to [B, C] to [A, B, C].
sorted.insertElementAt(td, 0);
certs.remove(td);

// In the next pass, look for issuers of the cert we just added.
ptd = td;
}

// Find certs whose issuer is the current last cert (build descending chain).
ptd = (TlvDecoder)sorted.get(sorted.size() - 1);

while (true)
{
TlvDecoder td = findNextLink(ptd, certs, false);

if (td == null)
{
break;
}

sorted.add(td);
certs.remove(td);

ptd = td;
}

// Keep in any certs that couldn't be linked.
for (int s = 0; s < certs.size(); s++)
{
sorted.add(certs.get(s));
}

// The caller's Vector object is refilled rather than replaced, so other references to it see the
// new order.
certs.clear();

for (int s = 0; s < sorted.size(); s++)
{
certs.add(sorted.get(s));
}
}

/**
 * Returns the first candidate linked to prev and removes it from candidates, or returns null. When
 * several candidates share the same name, the earliest one wins. Names are compared as the strings
 * produced by formatUsageNames.
 */
public static TlvDecoder findNextLink(TlvDecoder prev, Vector candidates, boolean searchForIssuer)
{
String prevSubject = formatUsageNames(prev.sequenceDecoder.decoded.subject.value);
String prevIssuer = formatUsageNames(prev.sequenceDecoder.decoded.issuer.value);

if (searchForIssuer)
{
for (int c = 0; c < candidates.size(); c++)
{
TlvDecoder ctd = (TlvDecoder)candidates.get(c);
// Check if candidate's Subject = prev's Issuer (candidate has authority over prev).
String cSubject = formatUsageNames(ctd.sequenceDecoder.decoded.subject.value);

if (prevIssuer.equals(cSubject))
{
candidates.removeElementAt(c);
return ctd;
}
}
}
else
{
for (int r = 0; r < candidates.size(); r++)
{
TlvDecoder rtd = (TlvDecoder)candidates.get(r);
// Check if candidate's Issuer = prev's Subject (candidate is subordinate to prev).
String rIssuer = formatUsageNames(rtd.sequenceDecoder.decoded.issuer.value);

if (prevSubject.equals(rIssuer))
{
candidates.removeElementAt(r);
return rtd;
}
}
}

return null;
}

/**
 * Clears the cursor, then tries the formats in a fixed order and adds the result of the first one
 * that parses to cursor.entries. When given, wasFile[0] and format[0] are reset first and then
 * report whether the input was read from a file and which format matched. Each format code comes
 * in a pair: the first value is used when the input came from a file, the second when it did not,
 * for example 6 or 7.
 */
public static void loadInto(EntryCursor cursor, byte[] data, String password,
Logger logger, boolean[] wasFile, int[] format)
{

cursor.entries.clear();

byte[] der = Defaults.EMPTY_BYTES;

cursor.getAllItems = "";

cursor.buffer.clear();
cursor.currentEntry = -1;

if (wasFile != null)
{
wasFile[0] = false;
}

if (format != null)
{
format[0] = 0;
}

boolean fromFile = false;

// Short input may be the path of a file holding the real data.
if (data.length < 1024)
{
String path = Base64Utils.stripTrailingNul(data);

if (new File(path).exists())
{
if (logger != null)
{
logger.log(StringLookup.formatTriple(14860, 31, 25));
}

data = readFileBytes2(path);

if (wasFile != null)
{
wasFile[0] = true;
}

fromFile = true;
}
}

String tString = Base64Utils.newStringDefault(data);

Vector allCerts = new Vector();
Vector allKeys = new Vector();

Vector entryTypes = new Vector();
Vector entryHeaders = new Vector();
Vector entryDatas = new Vector();

// Once the input parses as entries, this branch always returns, even when no entry type is
// recognised, so the binary and text fallbacks below are never tried.
if (parseEntries(tString, entryTypes, entryHeaders, entryDatas))
{
if (logger != null)
{
logger.log(StringLookup.formatTriple(14891, 37, 112));
}

SecureSession configBlock = null;
KeyManager2 exportKeys = null;

for (int en = 0; en < entryTypes.size(); en++)
{
KeyManager2 keyData = new KeyManager2();

String type = (String)entryTypes.get(en);
Map header = (Hashtable)entryHeaders.get(en);
byte[] entryData = (byte[])entryDatas.get(en);

if (logger != null)
{
logger.log(StringLookup.formatTriple(14928, 13, 44) + type + "\r\n");
}

// Each entry gets a fresh KeyManager2. exportKeys keeps only the last key that came from a signed
// or encrypted entry.
if (type.equals(StringLookup.formatTriple(14941, 5, 33)))
{
CertificateListParser clp = new CertificateListParser();

clp.parse(entryData);

if (format != null)
{
format[0] = (fromFile ? 11 : 12);
}

ServiceHolder hkdHolder = new ServiceHolder();
hkdHolder.randomEngine = clp;

cursor.entries.add(hkdHolder);
}
else if (type.equals(StringLookup.formatTriple(14946, 11, 117)))
{
configBlock = new SecureSession(entryData);

if (format != null)
{
format[0] = (fromFile ? 6 : 7);
}

ServiceHolder hkdHolder = new ServiceHolder();
hkdHolder.secondaryEngine = configBlock;

Base64Utils.encodePemBlock(entryData, StringLookup.formatTriple(14957, 11, 78));

cursor.entries.add(hkdHolder);
}
else if (type.equals(StringLookup.formatTriple(14968, 26, 34)))
{
parseTaggedData(keyData, entryData, password);

if (format != null)
{
format[0] = (fromFile ? 6 : 7);
}

ServiceHolder hkdHolder = new ServiceHolder();
hkdHolder.primaryEngine = keyData;

Base64Utils.newStringDefault(encodeKey(keyData));

cursor.entries.add(hkdHolder);
}
else if (type.equals(StringLookup.formatTriple(14994, 15, 28)))
{
parseSimpleData(keyData, entryData);

if (format != null)
{
format[0] = (fromFile ? 6 : 7);
}

ServiceHolder hkdHolder = new ServiceHolder();
hkdHolder.primaryEngine = keyData;

Base64Utils.newStringDefault(encodeKey(keyData));

cursor.entries.add(hkdHolder);
}
else if (type.equals(StringLookup.formatTriple(15009, 19, 63)))
{
parseResponse(keyData, entryData, password);

if (format != null)
{
format[0] = (fromFile ? 6 : 7);
}

ServiceHolder hkdHolder = new ServiceHolder();
hkdHolder.primaryEngine = keyData;

Base64Utils.newStringDefault(encodeKey(keyData));

cursor.entries.add(hkdHolder);
}
else if (type.equals(StringLookup.formatTriple(15028, 21, 106)) || type.equals(StringLookup.formatTriple(15049, 11, 37)))
{
decodeSignedBlock(keyData, entryData, false,
type.equals(StringLookup.formatTriple(15060, 21, 103)),
password);

if (format != null)
{
format[0] = (fromFile ? 6 : 7);
}

ServiceHolder hkdHolder = new ServiceHolder();
hkdHolder.primaryEngine = keyData;

Base64Utils.newStringDefault(encodeKey(keyData));

cursor.entries.add(hkdHolder);

exportKeys = keyData;
}
else if (type.equals(StringLookup.formatTriple(15081, 10, 49)))
{
loadKeyEntry(keyData, Base64Utils.newStringDefault(Base64Utils.encodePemBlock(entryData, StringLookup.formatTriple(15091, 10, 72))));

if (format != null)
{
format[0] = (fromFile ? 6 : 7);
}

ServiceHolder hkdHolder = new ServiceHolder();
hkdHolder.primaryEngine = keyData;

Base64Utils.newStringDefault(encodeKey(keyData));

cursor.entries.add(hkdHolder);
}
else
{
String salt;
byte[] iv;

// The salt and IV come from one comma-separated header value. The second part is decoded with
// decodeWithMode(8), and the salt is passed through as text.
if (header != null && header.get(StringLookup.formatTriple(15101, 8, 9)) != null)
{
String[] pp = Base64Utils.splitTokensTrimmed((String)header.get(StringLookup.formatTriple(15109, 8, 59)), ",", true);

salt = pp[0];

iv = Base64Utils.decodeWithMode(8, pp[1].getBytes());
}
else
{
iv = null;
salt = null;
}

if (type.equals(StringLookup.formatTriple(15117, 15, 125)))
{
parseTypedData(keyData, 1, cipherData(entryData, password, salt, iv, false));

if (format != null)
{
format[0] = (fromFile ? 6 : 7);
}

ServiceHolder hkdHolder = new ServiceHolder();
hkdHolder.primaryEngine = keyData;

Base64Utils.newStringDefault(encodeKey(keyData));

cursor.entries.add(hkdHolder);

exportKeys = keyData;
}
else if (type.equals(StringLookup.formatTriple(15132, 15, 6)))
{
parseTypedData(keyData, 2, cipherData(entryData, password, salt, iv, false));

if (format != null)
{
format[0] = (fromFile ? 6 : 7);
}

ServiceHolder hkdHolder = new ServiceHolder();
hkdHolder.primaryEngine = keyData;

Base64Utils.newStringDefault(encodeKey(keyData));

cursor.entries.add(hkdHolder);

exportKeys = keyData;
}
else if (type.equals(StringLookup.formatTriple(15147, 14, 66)))
{
parseTypedData(keyData, 3, cipherData(entryData, password, salt, iv, false));

if (format != null)
{
format[0] = (fromFile ? 6 : 7);
}

ServiceHolder hkdHolder = new ServiceHolder();
hkdHolder.primaryEngine = keyData;

Base64Utils.newStringDefault(encodeKey(keyData));

cursor.entries.add(hkdHolder);

exportKeys = keyData;
}
else if (type.equals(StringLookup.formatTriple(15161, 14, 126)))
{
loadKeyEntry(keyData, Base64Utils.newStringDefault(Base64Utils.encodePemBlock(entryData, StringLookup.formatTriple(15175, 14, 114))));

if (format != null)
{
format[0] = (fromFile ? 6 : 7);
}

ServiceHolder hkdHolder = new ServiceHolder();
hkdHolder.primaryEngine = keyData;

Base64Utils.newStringDefault(encodeKey(keyData));

cursor.entries.add(hkdHolder);
}
else if (type.equals(StringLookup.formatTriple(15189, 14, 28)))
{
loadKeyEntry(keyData, Base64Utils.newStringDefault(Base64Utils.encodePemBlock(entryData, StringLookup.formatTriple(15203, 14, 88))));

if (format != null)
{
format[0] = (fromFile ? 6 : 7);
}

ServiceHolder hkdHolder = new ServiceHolder();
hkdHolder.primaryEngine = keyData;

Base64Utils.newStringDefault(encodeKey(keyData));

cursor.entries.add(hkdHolder);
}
else if (type.equals(StringLookup.formatTriple(15217, 13, 119)))
{
loadKeyEntry(keyData, Base64Utils.newStringDefault(Base64Utils.encodePemBlock(entryData, StringLookup.formatTriple(15230, 13, 87))));

if (format != null)
{
format[0] = (fromFile ? 6 : 7);
}

ServiceHolder hkdHolder = new ServiceHolder();
hkdHolder.primaryEngine = keyData;

Base64Utils.newStringDefault(encodeKey(keyData));

cursor.entries.add(hkdHolder);
}
else if (type.equals(StringLookup.formatTriple(15243, 12, 15)))
{
KeyFileParser kfp = new KeyFileParser();

// This parser reads the whole input text, not just this entry's data.
kfp.parse(tString);

if (format != null)
{
format[0] = 22;
}

ServiceHolder hkdHolder = new ServiceHolder();
hkdHolder.macEngine = kfp;

cursor.entries.add(hkdHolder);
}
else
{
if (logger != null)
{
logger.log(StringLookup.formatTriple(15255, 17, 103) + type + StringLookup.formatTriple(15272, 16, 87));
}
}
}
}

// A two-entry input made of a config block plus a key is decrypted with that key, and the result
// is loaded again into the same cursor. That second load clears the entries added here. Its logger
// and output arrays are null, so format is set afterwards.
if (entryTypes.size() == 2 && configBlock != null && exportKeys != null)
{
byte[] jsonb = decryptWithKey(configBlock.config.sequenceDecoder, password, exportKeys, null);

loadInto(cursor, jsonb, password, null, null, null);

if (format != null)
{
format[0] = (fromFile ? 6 : 7);
}
}

return;
}

// der is the Base64-decoded text when the input is strict Base64, otherwise the raw bytes. The
// last text fallback also uses it.
if (isBase64Strict(tString))
{
der = Base64Utils.decodeString(tString);
}
else
{
der = data;
}

// Try each BER structure in turn; each one is only tried after the previous one failed.
if (BerNode.isValid(der, true))
{
try
{
CertificateStore cs = new CertificateStore();

cs.load(der, password);

if (format != null)
{
format[0] = (fromFile ? 2 : 3);
}

ServiceHolder hkdHolder = new ServiceHolder();
hkdHolder.digestEngine = cs;

cursor.entries.add(hkdHolder);

if (logger != null)
{
logger.log(StringLookup.formatTriple(15288, 58, 90));
}

return;
}
catch (Exception dx)
{
if (logger != null)
{
logger.log(StringLookup.formatTriple(15346, 52, 124) + ValidationException.describe(dx) + "\r\n");
}

// A ValidationException with code 500 from the certificate store stops all further attempts.
// format still reports that store type, but no entry is added.
if (dx instanceof ValidationException && ((ValidationException)dx).code == 500)
{
if (format != null)
{
format[0] = (fromFile ? 2 : 3);
}

return;
}

try
{
SecureSession sb = new SecureSession(der);

if (format != null)
{
format[0] = (fromFile ? 6 : 7);
}

ServiceHolder hkdHolder = new ServiceHolder();
hkdHolder.secondaryEngine = sb;

Base64Utils.encodePemBlock(der, StringLookup.formatTriple(15398, 11, 55));

cursor.entries.add(hkdHolder);

if (logger != null)
{
logger.log(StringLookup.formatTriple(15409, 59, 123));
}

return;
}
catch (Exception dx1)
{
if (logger != null)
{
logger.log(StringLookup.formatTriple(15468, 53, 5) + ValidationException.describe(dx1) + "\r\n");
}

try
{
CertificateListParser clp = new CertificateListParser();

clp.parse(der);

if (format != null)
{
format[0] = (fromFile ? 11 : 12);
}

ServiceHolder hkdHolder = new ServiceHolder();
hkdHolder.randomEngine = clp;

cursor.entries.add(hkdHolder);

if (logger != null)
{
logger.log(StringLookup.formatTriple(15521, 58, 58));
}

return;
}
catch (Exception dx2)
{
if (logger != null)
{
logger.log(StringLookup.formatTriple(15579, 52, 109) + ValidationException.describe(dx2) + "\r\n");
}

try
{
PkiParser pp = new PkiParser();

pp.parse(der, password);

if (format != null)
{
format[0] = (fromFile ? 20 : 21);
}

ServiceHolder hkdHolder = new ServiceHolder();
hkdHolder.paddingEngine = pp;

cursor.entries.add(hkdHolder);

if (logger != null)
{
logger.log(StringLookup.formatTriple(15631, 58, 91));
}

return;
}
catch (Exception dx3)
{
if (logger != null)
{
logger.log(StringLookup.formatTriple(15689, 54, 22) + ValidationException.describe(dx3) + "\r\n");
}
}
}
}
}
}

// Text formats are tried in turn; each one only after the previous one failed.
try
{
// Reached when the input is not valid BER, or when every BER parser above failed.
parseCertSpecs(tString, allCerts, allKeys);

if (format != null)
{
format[0] = (fromFile ? 16 : 17);
}

// allCerts
for (int en = 0; en < allCerts.size(); en++)
{
ServiceHolder hkdHolder = new ServiceHolder();
hkdHolder.secondaryEngine = (SecureSession)allCerts.get(en);

TlvDecoder td = hkdHolder.secondaryEngine.config;

Base64Utils.encodePemBlock(td == null ? Defaults.EMPTY_BYTES : td.getEncoded(), StringLookup.formatTriple(15743, 11, 78));

cursor.entries.add(hkdHolder);
}

// allKeys
for (int en = 0; en < allKeys.size(); en++)
{
ServiceHolder hkdHolder = new ServiceHolder();
hkdHolder.primaryEngine = (KeyManager2)allKeys.get(en);

Base64Utils.newStringDefault(encodeKey(hkdHolder.primaryEngine));

cursor.entries.add(hkdHolder);
}

if (logger != null)
{
logger.log(StringLookup.formatTriple(15754, 46, 114));
}

return;
}
catch (Exception dx)
{
if (logger != null)
{
logger.log(StringLookup.formatTriple(15800, 34, 54) + ValidationException.describe(dx) + "\r\n");
}

try
{
KeyManager2 exportKeys = new KeyManager2();

parseKeyValueBlock(exportKeys, tString, password);

if (format != null)
{
format[0] = (fromFile ? 14 : 15);
}

ServiceHolder hkdHolder = new ServiceHolder();
hkdHolder.primaryEngine = exportKeys;

Base64Utils.newStringDefault(encodeKey(exportKeys));

cursor.entries.add(hkdHolder);

if (logger != null)
{
logger.log(StringLookup.formatTriple(15834, 46, 120));
}

return;
}
catch (Exception dx1)
{
if (logger != null)
{
logger.log(StringLookup.formatTriple(15880, 34, 60) + ValidationException.describe(dx1) + "\r\n");
}

// A failure whose description equals BASE64_CHARS ends the search here. format is set to this
// key-value type, but no entry is added.
if (ValidationException.describe(dx1).equals(BASE64_CHARS))
{
if (format != null)
{
format[0] = (fromFile ? 14 : 15);
}

return;
}

try
{
KeyManager2 exportKeys = new KeyManager2();

loadFromText(exportKeys, tString);

if (format != null)
{
format[0] = (fromFile ? 18 : 19);
}

ServiceHolder hkdHolder = new ServiceHolder();
hkdHolder.primaryEngine = exportKeys;

Base64Utils.newStringDefault(encodeKey(exportKeys));

cursor.entries.add(hkdHolder);

if (logger != null)
{
logger.log(StringLookup.formatTriple(15914, 46, 109));
}

return;
}
catch (Exception dx2)
{
if (logger != null)
{
logger.log(StringLookup.formatTriple(15960, 34, 62) + ValidationException.describe(dx2) + "\r\n");
}

try
{
KeyManager2 exportKeys = new KeyManager2();

parseKeyLine(exportKeys, tString);

if (format != null)
{
// The file and non-file codes here are 13 and 10, not consecutive like the others. The next
// fallback uses the same pair.
format[0] = (fromFile ? 13 : 10);
}

ServiceHolder hkdHolder = new ServiceHolder();
hkdHolder.primaryEngine = exportKeys;

Base64Utils.newStringDefault(encodeKey(exportKeys));

cursor.entries.add(hkdHolder);

if (logger != null)
{
logger.log(StringLookup.formatTriple(15994, 61, 51));
}

return;
}
catch (Exception dx3)
{
if (logger != null)
{
logger.log(StringLookup.formatTriple(16055, 49, 104) + ValidationException.describe(dx3) + "\r\n");
}

try
{
KeyManager2 exportKeys = new KeyManager2();

parseSimpleData(exportKeys, der);

if (format != null)
{
format[0] = (fromFile ? 13 : 10);
}

ServiceHolder hkdHolder = new ServiceHolder();
hkdHolder.primaryEngine = exportKeys;

Base64Utils.newStringDefault(encodeKey(exportKeys));

cursor.entries.add(hkdHolder);

if (logger != null)
{
logger.log(StringLookup.formatTriple(16104, 72, 105));
}

return;
}
catch (Exception dx4)
{
if (logger != null)
{
logger.log(StringLookup.formatTriple(16176, 60, 109) + ValidationException.describe(dx4) + "\r\n");
}

// When every format fails, the cursor stays empty and no exception reaches the caller. Only the
// log shows the failure.
if (logger != null)
{
logger.log(StringLookup.formatTriple(16236, 45, 105));
}

return;
}
}
}
}
}
}

}
