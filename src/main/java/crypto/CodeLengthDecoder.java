/*
 * Reads a DEFLATE-style dynamic Huffman block header from a BitReader: three counts, the
 * code-length code lengths, then the run-length-coded lengths for both tables. readTables returns
 * false whenever bits run out, and phase, index, state and symbol keep its place, so a later call
 * with more input resumes there. On true, allLengths has been split into literalLengths and
 * distanceLengths.
 */
package crypto;

public class CodeLengthDecoder {
	public HuffmanDecoder codeLengthDecoder;
	
	public byte[] allLengths;
	public byte[] literalLengths;
	public byte[] distanceLengths;
	public byte[] codeLengthCodeLengths;
	
	/**
	 * The switch cases in readTables fall through, so one call runs every step from phase onward.
	 */
	public int phase;
	public int symbol;
	public int index;
	public int state;
	
	public int literalCount;
	public int distanceCount;
	public int codeLengthCount;
	
	/**
	 * The order in which the code length code lengths are encoded.
	 */
	public static int[] codeLengthOrder = new int[19];
	
	public CodeLengthDecoder() {
		codeLengthOrder = new int[] { 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15 };
		phase = 0;
	}
	
	public boolean readTables(BitReader bits) throws ValidationException {
		try {
			switch (phase) {
				case 0: {
					int value = bits.readBits(5);
					if (value == -1)
						return false;
					
					// A 5-bit value of 29, for example, gives 286 literal lengths.
					literalCount = value + 257;
					phase = 1;
				}
						
				case 1: {
					int value = bits.readBits(5);
					if (value == -1)
						return false;
					
					distanceCount = value + 1;
					phase = 2;
					
					allLengths = new byte[literalCount + distanceCount];
				}
					
				case 2: {
					int value = bits.readBits(4);
					if (value == -1)
						return false;
					
					codeLengthCount = value + 4;
					codeLengthCodeLengths = new byte[19];
					index = 0;
					phase = 3;
				}
						
				case 3:
					while (index < codeLengthCount) {
						int value = bits.tryReadBits(3);
						if (value == -1)
							return false;
						
						// Entries for symbols past codeLengthCount keep the array's default 0.
						codeLengthCodeLengths[codeLengthOrder[index++]] = (byte)value;
					}
					
					codeLengthDecoder = new HuffmanDecoder(codeLengthCodeLengths);
					
					index = 0;
					phase = 4;
					state = 6;
					
				case 4:
					if (!decodeLengths(bits, allLengths, codeLengthDecoder))
						return false;
					
					literalLengths = new byte[literalCount];
					distanceLengths = new byte[distanceCount];
					System.arraycopy(allLengths, 0, literalLengths, 0, literalLengths.length);
					System.arraycopy(allLengths, literalLengths.length, distanceLengths, 0, distanceLengths.length);
					return true;
			}
			
			return true;
		}
		catch (Exception ex) {
			if (ex instanceof ValidationException)
				throw (ValidationException)ex;
			else
				throw new ValidationException(101, ChallengeUtil.xorDecode("", 0, 20, 76));
		}
	}
	
	/**
	 * Fills lengths from index and expands repeat codes as it goes; progress lives in fields, so a
	 * false return loses nothing.
	 */
	public boolean decodeLengths(BitReader bits, byte[] lengths, HuffmanDecoder decoder) throws ArrayIndexOutOfBoundsException {
		int repeat;
		
		while (index < lengths.length) {
			// State 6 means a new symbol is needed; 7 keeps the pending symbol
			// so that decoding can resume once more bits are available.
			if (state == 6) {
				if ((symbol = decoder.decodeSymbol(bits)) == -1)
					return false;
				
				state = 7;
			}
			
			switch (symbol) {
				default: {
					lengths[index++] = (byte)symbol;
					state = 6;
					break;
				}
				case 16: {
					byte b = lengths[index - 1];
					// tryReadBits gives -1 when bits are missing, so repeat is 2 only then, and
					// state 7 keeps the symbol for the next call. Symbol 16 copies the previous
					// length 3 to 6 times.
					repeat = bits.tryReadBits(2) + 3;
					if (repeat == 2)
						return false;
					
					state = 6;
					for (int i = 0; i < repeat; i++)
						lengths[index++] = b;
					
					break;
				}
				case 17: {
					repeat = bits.tryReadBits(3) + 3;
					if (repeat == 2)
						return false;
					
					state = 6;
					for (int i = 0; i < repeat; i++)
						lengths[index++] = 0;
					
					break;
				}
				case 18: {
					// Symbol 18 writes 11 to 138 zeros, and symbol 17 writes 3 to 10.
					repeat = bits.tryReadBits(7) + 11;
					if (repeat == 10)
						return false;
					
					state = 6;
					for (int i = 0; i < repeat; i++)
						lengths[index++] = 0;
					
					break;
				}
			}
		}
		
		return true;
	}
	
}
