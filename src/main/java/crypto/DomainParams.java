/*
 * Holds a prime, generator base, subgroup order and cofactor, all null at first, with one
 * KeySizeRange built from 512, 4096 and 64 and a length of 1024.
 */
package crypto;

import java.math.BigInteger;

/**
 * Domain parameters with a supported key size range.
 *
 */
public class DomainParams extends Section {
	public BigInteger prime = null;
	public BigInteger generatorBase = null;
	public BigInteger subgroupOrder = null;
	public BigInteger cofactorValue = null;

	public DomainParams() {
		this.items = new KeySizeRange[] {
			new KeySizeRange(0x200, 0x1000, 64),
		};
		this.length = 1024;
	}
}
