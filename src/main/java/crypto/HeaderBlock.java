/*
 * Encodes and decodes a header block frame made of prefix-coded integers and optionally
 * Huffman-coded strings, with dynamic tables kept on the connection. encode walks the context's
 * pending headers, matches each against the pendingBuffer table, emits an index or a literal, adds
 * new entries to that table and hands the body to the PacketHeader encoder as payload. decode lets
 * the base class parse the frame, strips the padding and priority fields, and rebuilds the header
 * list against the sentBuffer table, which it updates as literals arrive.
 */
package crypto;

import java.util.Vector;

public class HeaderBlock extends PacketHeader {
	public static final String[] tokenNames = {
		StringLookup.concatInts(93, 10, 23), StringLookup.concatInts(103, 10, 95), StringLookup.concatInts(113, 16, 39), StringLookup.concatInts(129, 17, 93), StringLookup.concatInts(146, 7, 81),
	};

	public boolean useHuffman = true;
	/**
	 * Count of zero bytes appended after the headers; a non-zero value sets flag 8 and a leading
	 * length byte.
	 */
	public int padding = 0;
	public int sizeUpdateFlags = 0;
	public int sizeUpdate = 0;
	public Vector headers = new Vector();
	public FrameReader context = null;

	public HeaderBlock(FrameReader context) {
		this.context = context;
	}

	// Prefix-coded integer: values that do not fit the prefix continue in 7-bit groups
	public static byte[] encodeInt(int value, int prefixBits) {
		ByteArrayBuilder res = new ByteArrayBuilder();
		// Flag bits of the first byte are left zero for callers to set. E.g. 1337 with 5 bits: max
		// 31, so byte 31, remainder 1306 gives 154 (26 plus the 128 continuation bit), then 10; a
		// value equal to max also takes this path, e.g. 31 gives 31, 0.
		int max = ( 1 << prefixBits ) - 1;
		if (value < max) {
			res.appendByte((byte) (value & 0xFF));
		} else {
			res.appendByte((byte) (max & 0xFF));
			value -= max;
			while (value >= 128) {
				res.appendByte((byte) ((value % 128 + 128) & 0xFF));
				value = value / 128;
			}
			res.appendByte((byte) (value & 0xFF));
		}
		return res.toByteArray();
	}

	public boolean isEndStream() {
		// End of stream is bit 0 of the minor flags.
		return ( minor & 1 ) == 1;
	}

	public static String decodeString(ByteBufferStream in) {
		String name;
		// The high bit of the first byte marks Huffman coding; decodeInt with 7 bits masks it out
		// of the length.
		boolean huff = ( in.byteAt(in.position) & 0x80 ) == 0x80;
		int len = decodeInt(in, 7);
		if (huff) {
			name = HuffmanCodec.huffmanDecode(in.readBytes(len));
		} else {
			byte[] data = in.readBytes(len);
			name = Base64Utils.stripTrailingNul(data);
		}
		return name;
	}

	@Override
	public byte[] encode() {
		byte[] value;
		ByteBufferStream body = new ByteBufferStream();
		if (padding > 0) {
			body.putByte(padding);
			minor |= 8;
		}
		// When flag 0x20 is already set, a 4-byte sizeUpdate and one flag byte follow the padding
		// length.
		boolean prioritySet = ( minor & 0x20 ) == 0x20;
		if (prioritySet) {
			body.putInt32(sizeUpdate);
			body.putByte(sizeUpdateFlags);
		}
		boolean huff = useHuffman;
		FrameReader context = this.context;
		Vector requestHeaders = context.pendingHeaders;
		CompressStream connection = context.connection;
		FilterTable sl = connection.pendingBuffer;
		String neverIndexKeys = connection.neverIndexList;
		String[] neverIndexKeyList = new String[0];
		// The never-index list is comma-separated and matched ignoring case.
		if (neverIndexKeys.length() > 0) {
			neverIndexKeyList = Base64Utils.splitTokensTrimmed(neverIndexKeys, ",", true);
		}
		ByteBufferStream hdr = new ByteBufferStream();

		for (int i = 0; i < requestHeaders.size(); i++) {
			String name = ( (NameValuePair) requestHeaders.get(i) ).name.toLowerCase();
			String val = ( (NameValuePair) requestHeaders.get(i) ).value;
			int index = -1;
			boolean neverIndex = false;
			for (int m = 0; m < neverIndexKeyList.length; m++) {
				if (name.equalsIgnoreCase(neverIndexKeyList[ m ])) {
					neverIndex = true;
					break;
				}
			}
			// Full name and value match; the search starts at 1, so position 0 is never used.
			for (int j1 = 1; j1 < sl.entries.size(); j1++) {
				if (((NameValuePair) sl.entries.get(j1)).name.equals(name) && ((NameValuePair) sl.entries.get(j1)).value.equals(val)) {
					index = j1;
					break;
				}
			}
			// No full match: emit a literal, naming it by table index when the name alone is
			// found, else writing the name string.
			if (index == -1) {
				int nameIndex = -1;
				for (int j1 = 1; j1 < sl.entries.size(); j1++) {
					if (((NameValuePair) sl.entries.get(j1)).name.equals(name)) {
						nameIndex = j1;
						break;
					}
				}
				if (nameIndex != -1) {
					byte[] data;
					if (neverIndex) {
						// Never-indexed names use a 4-bit prefix with the top four bits cleared;
						// others use a 6-bit prefix with 0x40, e.g. index 3 gives 0x43.
						data = encodeInt(nameIndex, 4);
						data[ 0 ] = (byte) (data[ 0 ] & 0xF);
					} else {
						data = encodeInt(nameIndex, 6);
						data[ 0 ] = (byte) (data[ 0 ] | 0x40);
					}

					hdr.writeBytes(data);
				} else {
					// Unknown name: type byte 0x00 or 0x40 with a zero index, followed by the name
					// string.
					if (neverIndex) {
						hdr.writeByte((byte) 0);
					} else {
						hdr.writeByte((byte) 0x40);
					}

					if (huff) {
						byte[] stringData = HuffmanCodec.huffmanEncode(name);
						int length = stringData.length;
						byte[] encodedLen = encodeInt(length, 7);
						// Setting 0x80 on the first length byte flags the string as Huffman coded.
						encodedLen[ 0 ] = (byte) (encodedLen[ 0 ] | (byte) 0x80);
						hdr.writeBytes(encodedLen);
						hdr.writeBytes(stringData);
					} else {
						hdr.writeBytes( encodeInt(name.length(), 7) );
						hdr.writeBytes( Base64Utils.toBytes(name) );
					}
				}
				if (huff) {
					byte[] stringData = HuffmanCodec.huffmanEncode(val);
					int length = stringData.length;
					byte[] encodedLen = encodeInt(length, 7);
					encodedLen[ 0 ] = (byte) (encodedLen[ 0 ] | (byte) 0x80);
					hdr.writeBytes(encodedLen);
					hdr.writeBytes(stringData);
				} else {
					hdr.writeBytes( encodeInt(val.length(), 7) );
					hdr.writeBytes( Base64Utils.toBytes(val) );
				}
				// Only indexable pairs enter the table, which is then trimmed to 4096.
				if (!neverIndex) {
					sl.addEntry(name, val);
					sl.trimTo(4096);
				}
			} else {
				// Full match: a single index with 0x80 set, e.g. index 5 gives 0x85.
				value = encodeInt(index, 7);
				value[ 0 ] = (byte) (value[ 0 ] | 0x80);
				hdr.writeBytes(value);
			}
		}
		body.writeBytes(hdr.toByteArray());
		if (padding > 0) {
			body.writeBytes(new byte[padding]);
		}
		// Frame type 1 is set before the base class encodes the payload.
		major = 1;
		payload = body.toByteArray();
		return super.encode();
	}

	// Decoding
	@Override
	public void decode(byte[] data) {
		// The minor, length and payload fields read below come from super.decode.
		super.decode(data);
		ByteBufferStream rdr = new ByteBufferStream(payload);
		if ((minor & 8) == 8) {
			padding = (int) (rdr.readByte() & 0xFF);
			// Padding must be smaller than the frame length, else a ValidationException with code
			// 1.
			if (padding >= length) {
				throw new ValidationException(1, StringLookup.concatInts(161, 75, 79));
			}
		}
		boolean prioritySet = ( minor & 0x20 ) == 0x20;
		if (prioritySet) {
			sizeUpdate = rdr.readInt32();
			sizeUpdateFlags = rdr.readByte() & 0xFF;
		}
		data = rdr.readRemaining();
		// Trailing padding is excluded by passing data.length minus padding as the byte count.
		headers = HeaderBlock.decodeHeaders(data, 0, data.length - padding, context);
	}

	// Reads a prefix-coded integer with the given number of prefix bits
	public static int decodeInt(ByteBufferStream str, int bits) {
		int res = 0;
		int nbit = 0;
		// E.g. with 5 bits, bytes 31, 154, 10 give 31 + 26 + 10 * 128 = 1337.
		int limit = ( 1 << bits ) - 1;
		res += ((int) (str.readByte() & 0xFF)) & limit;
		if (res < limit) {
			return res;
		} else {
			nbit = 0;
		}
		int value;
		do {
			value = (int) (str.readByte() & 0xFF);
			// Allows at most five continuation bytes (nbit 0 to 28) and rejects any sum over
			// Integer.MAX_VALUE.
			if (nbit > 28 || (long) res + ((long) (value & 0x7F) << nbit) > Integer.MAX_VALUE) {
				throw new ValidationException(1, "Header integer out of range.");
			}
			res += (value & 0x7F) << nbit;
			nbit += 7;
		} while ((value & 0x80) == 0x80);

		return res;
	}

	public static Vector decodeHeaders(byte[] data, int offset, int byteCount, FrameReader context) {
		// Indices resolve against sentBuffer and literal entries added here are trimmed to the
		// connection's tableSize.
		FilterTable st = context.connection.sentBuffer;
		Vector headers = new Vector();
		ByteBufferStream str = new ByteBufferStream(data);
		byte cur;
		String name = "";
		String value = "";
		while ((str.position + offset) < byteCount) {
			cur = str.byteAt(str.position);
			name = "";
			value = "";
			if ((cur & 0x80) == 0x80) {
				// first bit set? use index table
				int index = decodeInt(str, 7);
				name = st.getEntry(index).name;
				value = st.getEntry(index).value;
			} else if ((cur & 0x40) == 0x40) {
				// literal, added to the table
				if (cur != 0x40) {
					int index = decodeInt(str, 6);
					name = st.getEntry(index).name;
				} else {
					str.readByte();
					name = decodeString(str);
				}
				value = decodeString(str);
				st.addEntry(name, value);
				st.trimTo(context.connection.tableSize);
			} else if ((cur & 0xF0) == 0x10) {
				// never indexed
				if (cur != 0x10) {
					int index = decodeInt(str, 4);
					name = st.getEntry(index).name;
				} else {
					str.readByte();
					name = decodeString(str);
				}
				value = decodeString(str);
			} else if ((cur & 0xF) == cur) {
				// not indexed
				if (cur != 0) {
					int index = decodeInt(str, 4);
					name = st.getEntry(index).name;
				} else {
					str.readByte();
					name = decodeString(str);
				}
				value = decodeString(str);
			} else {
				if ((cur & 0x20) == 0x20) {
					// max size update
					int newSize = decodeInt(str, 5);
					context.connection.tableSize = newSize;
					st.trimTo(newSize);
					context.connection.sendTrailer(StringLookup.concatInts(236, 60, 29) + newSize + ".", HttpConnection.LOG_TAG);
					continue;
				} else {
					value = "";
				}
			}
			// Each form other than a size update appends one pair.
			headers.add(new NameValuePair(name, value));
		}
		return headers;
	}
}
