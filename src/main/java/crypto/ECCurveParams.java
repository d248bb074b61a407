/*
 * Maps small curve ids to positions in the ParamSet registry and builds standard ECParameterSpec
 * objects from the stored byte arrays. curveIdFromSpec goes the other way by rebuilding a ParamSet
 * from a spec and looking it up. The ids 0, 1, 2, 7, 8, 9 and 10 map to positions 0, 1, 2, 7, 10,
 * 12 and 14; curveIdFromName resolves only ids 0 to 2. Instances carry key type 3 and report their
 * size from the order or modulus.
 */
package crypto;

import java.math.BigInteger;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

/**
 * Parameters that specify an elliptic curve.
 *
 */
public class ECCurveParams extends KeyData {
	public BigInteger modulus = null;
	public BigInteger coefficient = null;
	public BigInteger order = null;
	public int curveId = -1;

	public static ECParameterSpec getCurveSpec(int id) throws TlsException {
		ECParameterSpec spec = null;
		// map the curve id to its position in the registry
		int index = 7;
		if (id == 0) {
			index = 0;
		} else if (id == 1) {
			index = 1;
		} else if (id == 2) {
			index = 2;
		} else if (id == 10) {
			index = 14;
		} else if (id == 9) {
			index = 12;
		} else if (id == 8) {
			index = 10;
		} else if (id != 7) {
			index = -1;
		}
		ParamSet pset = (ParamSet) ParamSet.registry.get(index);
		// If the registry yields nothing for that position, a TlsException is thrown.
		if (pset == null) {
			throw new TlsException(StringLookup.formatTriple(19986, 41, 50));
		}
		// ParamSet fields are read by position: data is the field prime, modulus and coefficientA
		// are the a and b coefficients, coefficientB and generator are the generator's x and y;
		// each array is read as an unsigned number.
		EllipticCurve curve = new EllipticCurve(new ECFieldFp(new BigInteger(1, pset.data)), new BigInteger(1, pset.modulus), new BigInteger(1, pset.coefficientA), null);
		ECPoint gp = new ECPoint(new BigInteger(1, pset.coefficientB), new BigInteger(1, pset.generator));
		// The cofactor is narrowed to an int with intValue.
		spec = new ECParameterSpec(curve, gp, new BigInteger(1, pset.order), new BigInteger(1, pset.cofactor).intValue());
		return spec;
	}

	/**
	 * Same lookup, but turns TlsException into an unchecked ValidationException with code 280.
	 */
	public static ECParameterSpec getCurveSpecUnchecked(int id) {
		try {
			return getCurveSpec(id);
		} catch (TlsException t) {
			throw new ValidationException(280, t.getMessage());
		}
	}

	public ECCurveParams() {
		this.keyType = 3;
		this.modulus = null;
		this.coefficient = null;
		this.order = null;
		this.curveId = -1;
	}

	public static int curveIdFromName(String name) {
		// Names are compared ignoring case; null or any other name gives -1.
		if (name == null)
			return -1;
		else if (name.equalsIgnoreCase(StringLookup.formatTriple(20027, 8, 111)))
			return 0;
		else if (name.equalsIgnoreCase(StringLookup.formatTriple(20035, 8, 6)))
			return 1;
		else if (name.equalsIgnoreCase(StringLookup.formatTriple(20043, 8, 122)))
			return 2;
		else
			return -1;
	}

	/**
	 * Returns the two's-complement form from toByteArray, which gains a leading zero byte when a
	 * positive value's top bit is set; null passes through.
	 */
	public static byte[] toUnsignedBytes(BigInteger num) {
		if (num == null)
			return null;
		else
			return num.toByteArray();
	}

	public static int curveIdFromSpec(ECParameterSpec spec) {
		if (spec == null)
			return -1;
		// The cast requires a prime-field curve; any other field type throws ClassCastException.
		ECFieldFp fF = (ECFieldFp) (spec.getCurve().getField());
		ParamSet ps = new ParamSet(toUnsignedBytes(fF.getP()),
			toUnsignedBytes(spec.getCurve().getA()),
			toUnsignedBytes(spec.getCurve().getB()),
			toUnsignedBytes(spec.getGenerator().getAffineX()),
			toUnsignedBytes(spec.getGenerator().getAffineY()),
			toUnsignedBytes(spec.getOrder()),
			spec.getCurve().getSeed());
		// The position is mapped back through the inverse of getCurveSpec's table, e.g. position
		// 12 gives id 9.
		int index = ps.findIndex();
		if (index == 0)
			return 0;
		else if (index == 1)
			return 1;
		else if (index == 2)
			return 2;
		else if (index == 14)
			return 10;
		else if (index == 12)
			return 9;
		else if (index == 10)
			return 8;
		else if (index == 7)
			return 7;
		else
			return -1;
	}

	@Override
	public int fieldBitLength() {
		if (this.order != null) {
			return this.order.bitLength();
		} else if (this.modulus != null) {
			return this.modulus.bitLength();
		} else {
			return 0;
		}
	}
}
