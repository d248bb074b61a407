/*
 * Each key kind lives in its own field, and state picks which one the build and copy methods
 * accept. Each of those methods throws a ValidationException with code 288 when state is wrong or
 * material is missing. The RSA and CRT builders also fill in derived values, throwing code 280
 * when inputs are absent or the arithmetic fails.
 */
package crypto;

import java.math.BigInteger;
import java.util.Hashtable;

// Holds key material for one of four key kinds, selected by state (1-4),
// and hands out validated copies of it.
public class KeyManager2
{
  /**
   * Is 0 after reset, meaning no kind is selected, so every build and copy method rejects it and
   * hasKeyMaterial returns false.
   */
  public int state;
  public KeyBundle rsaKey;
  public CrtKeyData crtKey;
  public KeyContainer keyA;
  public KeyContainer keyB;
  public Hashtable attributes;
  
  public KeyManager2() {
    rsaKey = new KeyBundle();
    crtKey = new CrtKeyData();
    keyA = new KeyContainer();
    keyB = new KeyContainer();
    attributes = new Hashtable<>();
    // Reset replaces the four key objects just created and empties attributes, leaving state 0.
    reset();
  }
  
  public void reset() {
    state = 0;
    rsaKey = new KeyBundle();
    crtKey = new CrtKeyData();
    keyA = new KeyContainer();
    keyB = new KeyContainer();
    attributes.clear();
  }
  
  public String getStringAttribute() {
    if (!attributes.containsKey(StringLookup.formatTriple(21015, 12, 92))) {
      return "";
    }
    return (String)attributes.get(StringLookup.formatTriple(21027, 12, 98));
  }
  
  public boolean hasKeyMaterial() {
    boolean result = false;
    
    switch (state) {
      case 1: {
        // Kind 1 needs ivData, and then either a non-empty modulus or all four of salt, nonce, tag
        // and mac data.
        if (rsaKey.ivData != null && rsaKey.ivData.length > 0) {
          if (rsaKey.modulus == null || rsaKey.modulus.length <= 0) {
            if (rsaKey.saltData != null && rsaKey.saltData.length > 0) {
              if (rsaKey.nonceData != null && rsaKey.nonceData.length > 0) {
                if (rsaKey.tagData != null && rsaKey.tagData.length > 0) {
                  if (rsaKey.macData != null && rsaKey.macData.length > 0) {
                    result = true;
                  }
                }
              }
            }
          } else {
            result = true;
          }
        }
        break;
      }
      
      case 2: {
        if (crtKey.p != null && crtKey.p.length > 0 &&
            crtKey.q != null && crtKey.q.length > 0 &&
            crtKey.g != null && crtKey.g.length > 0 &&
            crtKey.x != null && crtKey.x.length > 0) {
          result = true;
        }
        break;
      }
      
      case 3: {
        if (keyA.thirdPart != null && keyA.thirdPart.length > 0) {
          result = true;
        }
        break;
      }
      
      case 4: {
        if (keyB.peerKey != null && keyB.peerKey.length > 0) {
          result = true;
        }
        break;
      }
    }
    
    return result;
  }
  
  public KeyBundle buildRsaKey() {
    if (state != 1) {
      String errorMsg = StringLookup.formatTriple(20202, 54, 122);
      throw new ValidationException(288, errorMsg);
    }
    if (!hasKeyMaterial()) {
      String errorMsg = StringLookup.formatTriple(20165, 37, 50);
      throw new ValidationException(288, errorMsg);
    }
    
    KeyBundle result = new KeyBundle();
    // Array references are shared with rsaKey, not cloned, so later changes to those arrays show
    // through in the returned bundle.
    result.keyData = rsaKey.keyData;
    result.ivData = rsaKey.ivData;
    result.saltData = rsaKey.saltData;
    result.nonceData = rsaKey.nonceData;
    result.tagData = rsaKey.tagData;
    result.macData = rsaKey.macData;
    result.digestData = rsaKey.digestData;
    result.modulus = rsaKey.modulus;
    
    if (result.ivData == null) {
      String errorMsg = StringLookup.formatTriple(20800, 34, 98);
      throw new ValidationException(280, errorMsg);
    }
    if (result.keyData == null && result.modulus == null) {
      String errorMsg = StringLookup.formatTriple(20834, 51, 12);
      throw new ValidationException(280, errorMsg);
    }
    
    try {
      // Derivation runs only when modulus, keyData, salt and nonce are all set, and it fills only
      // the fields that are still null.
      if (result.modulus != null && result.keyData != null &&
          result.saltData != null && result.nonceData != null) {
        BigInteger modulus = new BigInteger(1, result.modulus);
        BigInteger salt = new BigInteger(1, result.saltData);
        BigInteger nonce = new BigInteger(1, result.nonceData);
        
        // tagData becomes modulus mod (salt - 1), as big-endian two's-complement bytes; with
        // modulus 17 and salt 5 that is 17 mod 4 = 1.
        if (result.tagData == null) {
          BigInteger one = BigInteger.ONE;
          BigInteger saltMinusOne = salt.subtract(one);
          BigInteger reduced = modulus.mod(saltMinusOne);
          result.tagData = reduced.toByteArray();
        }
        // macData is the same reduction against nonce - 1; modulus 17 and nonce 3 give 17 mod 2 =
        // 1.
        if (result.macData == null) {
          BigInteger one = BigInteger.ONE;
          BigInteger nonceMinusOne = nonce.subtract(one);
          BigInteger reduced = modulus.mod(nonceMinusOne);
          result.macData = reduced.toByteArray();
        }
        if (result.digestData == null) {
          // digestData is the inverse of nonce modulo salt; nonce 3 and salt 5 give 2, since 3 × 2
          // = 6 ≡ 1 mod 5.
          BigInteger inverse = nonce.modInverse(salt);
          result.digestData = inverse.toByteArray();
        }
      }
    } catch (Exception e) {
      String errorMsg = StringLookup.formatTriple(20885, 32, 127);
      throw new ValidationException(280, errorMsg);
    }
    
    return result;
  }
  
  public CrtKeyData buildCrtKey() {
    if (state != 2) {
      String errorMsg = StringLookup.formatTriple(20398, 54, 99);
      throw new ValidationException(288, errorMsg);
    }
    if (!hasKeyMaterial()) {
      String errorMsg = StringLookup.formatTriple(20361, 37, 22);
      throw new ValidationException(288, errorMsg);
    }
    
    CrtKeyData result = new CrtKeyData();
    // computeCrtValue fills y in place, so crtKey itself keeps the computed y for later calls.
    crtKey = computeCrtValue(crtKey);
    result.p = crtKey.p;
    result.q = crtKey.q;
    result.g = crtKey.g;
    result.y = crtKey.y;
    result.x = crtKey.x;
    return result;
  }
  
  public KeyContainer copyKeyA() {
    if (state != 3) {
      String errorMsg = StringLookup.formatTriple(20549, 58, 101);
      throw new ValidationException(288, errorMsg);
    }
    if (!hasKeyMaterial()) {
      String errorMsg = StringLookup.formatTriple(20510, 39, 114);
      throw new ValidationException(288, errorMsg);
    }
    
    // Only the keyA fields for this kind are copied; localKey and peerKey stay at whatever a new
    // KeyContainer holds.
    KeyContainer result = new KeyContainer();
    result.typeCode = keyA.typeCode;
    result.params = keyA.params;
    result.keyPartA = keyA.keyPartA;
    result.keyPartB = keyA.keyPartB;
    result.thirdPart = keyA.thirdPart;
    return result;
  }
  
  public KeyContainer copyKeyB() {
    if (state != 4) {
      String errorMsg = StringLookup.formatTriple(20742, 58, 35);
      throw new ValidationException(288, errorMsg);
    }
    // This kind is checked through keyB.hasThirdPart() rather than through hasKeyMaterial.
    if (!keyB.hasThirdPart()) {
      String errorMsg = StringLookup.formatTriple(20703, 39, 37);
      throw new ValidationException(288, errorMsg);
    }
    
    KeyContainer result = new KeyContainer();
    result.typeCode = keyB.typeCode;
    result.params = keyB.params;
    result.localKey = keyB.localKey;
    result.peerKey = keyB.peerKey;
    return result;
  }
  
  // Fills in result = base^exponent mod modulus when it is missing
  public final CrtKeyData computeCrtValue(CrtKeyData input) {
    // p and q are read from crtKey while the other values come from input; buildCrtKey passes
    // crtKey itself, so both are the same object there.
    if (crtKey.p == null || crtKey.q == null || input.g == null) {
      String errorMsg = StringLookup.formatTriple(20917, 47, 31);
      throw new ValidationException(280, errorMsg);
    }
    if (input.y == null && input.x == null) {
      String errorMsg = StringLookup.formatTriple(20964, 51, 107);
      throw new ValidationException(280, errorMsg);
    }
    
    // y is computed only when absent, as g^x mod p; g 2, x 3 and p 11 give 8.
    if (input.y == null) {
      BigInteger base = new BigInteger(1, input.g);
      BigInteger modulus = new BigInteger(1, input.p);
      
      // The check above guarantees x is present whenever y is null, which is exactly this branch.
      BigInteger powered = base.modPow(new BigInteger(1, input.x), modulus);
      
      input.y = powered.toByteArray();
    }
    
    return input;
  }
  
  /**
   * These mode predicates match the four state values used by the switch in hasKeyMaterial.
   */
  public boolean isRsaMode() {
    return (state == 1);
  }
  
  public boolean isCrtMode() {
    return (state == 2);
  }
  
  public boolean isKeyAMode() {
    return (state == 3);
  }
  
  public boolean isKeyBMode() {
    return (state == 4);
  }
}
// End of KeyManager2.java
