package crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

public class BerNode {
   public byte[] data = CipherSettings.EMPTY_BYTES;
   public int offset = 0;
   public int mark = 0;
   public int parsed = 0;
   public int limit = 0;
   public int tag = 0;
   public int length = 0;
   public boolean indefinite = false;
   public boolean parentIndefinite = false;
   public boolean endOfContent = false;
   public int tagByte = 0;
   public ByteArrayOutputStream out = null;
   public Vector<Integer> openStarts = new Vector<Integer>();
   public Vector<BerNode> children = null;
   public BerNode parent = null;
   public boolean definiteLength = true;
   public int lengthOffset = 0;

   public static boolean isValidDer(final byte[] derData) {
      return BerNode.checkDer(derData, false);
   }

   public BerNode() {
      out = new ByteArrayOutputStream();
   }

   public BerNode(final byte[] data) {
      this.data = data;
      this.limit = data.length;
   }

   public BerNode(final byte[] data, final int tagByte) {
      this.data = data;
      this.tagByte = tagByte;
      this.limit = data.length;
   }

   public BerNode(final byte[] data, final int tagByte, final BerNode parent) {
      this.data = data;
      this.tagByte = tagByte;
      this.parentIndefinite = parent.indefinite;
      this.limit = data.length;
      this.parent = parent;
   }

   public BerNode child(final int i) {
      if (this.children == null && this.out == null) {
         this.expand();
      }
      return this.children.get(i);
   }

   // Children of a node read from bytes: the elements inside one encoded element, or else the
   // elements the bytes hold one after another.
   public void expand() {
      if (BerNode.checkDer(this.data, false)) {
         this.parseChildren();
         return;
      }
      this.children = new Vector<BerNode>();
      final int[] tag = { 0 };
      final int[] contentStart = { 0 };
      final int[] contentEnd = { 0 };
      final int[] nodeStart = { 0 };
      final int[] next = { 0 };
      for (int i = this.offset; i < this.limit; i = next[0]) {
         if (!this.parseHeader(i, this.limit, tag, contentStart, contentEnd, nodeStart, next)) {
            throw new ProtocolException(446, StringCodec.decode(451, 13, 56));
         }
         final BerNode child = new BerNode(Base64Utils.copyRange(this.data, nodeStart[0], next[0] - nodeStart[0]));
         child.tag = tag[0];
         this.children.add(child);
      }
   }

   public int childCount() {
      return this.children == null ? 0 : this.children.size();
   }

   public void compact() throws ProtocolException {
      this.readHeader();
      final int skip = this.offset;
      if ((skip + this.length) > this.data.length) {
         throw new ProtocolException(447, StringCodec.decode(0, 13, 92));
      }
      final byte[] nData = new byte[this.length];
      System.arraycopy(this.data, skip, nData, 0, nData.length);
      this.data = nData;
      this.limit = this.length;
      this.parsed = (this.mark = (this.offset = 0));
   }

   public void appendNode(final BerNode node) throws ProtocolException {
      try {
         if (node.outerTag() != 0) {
            BerNode.writeHeader(this.out, node.outerTag(), node.out.size());
         }
         this.out.write(node.out.toByteArray());
      }
      catch (IOException e) {
         throw new ProtocolException(e);
      }
   }

   public void appendSlice(final BufferSlice slice) throws ProtocolException {
      final int sliceOffset = slice.offset;
      if (sliceOffset > 0) {
         // keep track of where the open length of the slice ends up
         this.lengthOffset = this.out.size() + sliceOffset;
      }
      try {
         this.out.write(slice.data);
      }
      catch (IOException e) {
         throw new ProtocolException(e);
      }
   }

   public void appendRaw(final byte[] data) throws ProtocolException {
      try {
         this.out.write(data);
      }
      catch (IOException e) {
         throw new ProtocolException(e);
      }
   }

   public void asSequence() throws ProtocolException {
      this.tagByte = 48;
   }

   public void beginConstructed(final int constructedTag) {
      final int offset = this.out.size();
      this.openStarts.add(offset);
      try {
         // the length is patched in when the node is closed
         this.out.write(new byte[] { (byte) constructedTag, -128 });
      }
      catch (Exception e) {
         throw new ProtocolException(e);
      }
   }

   public void beginSequence() {
      this.beginConstructed(48);
   }

   public boolean atEnd() throws ProtocolException {
      return !this.hasMoreNodes();
   }

   public void closeConstructed() {
      this.endConstructed(false);
   }

   public void endSequence() {
      this.endConstructed(false);
   }

   // Wraps what has been written so far in a SEQUENCE.
   public void endBlock() {
      final byte[] content = this.out.toByteArray();
      this.out.reset();
      try {
         BerNode.writeHeader(this.out, 48, content.length);
         this.out.write(content);
      }
      catch (IOException e) {
         throw new ProtocolException(e);
      }
   }

   public void endConstructed(final boolean isEmpty) {
      if (this.openStarts.size() <= 0) {
         throw new ProtocolException(445, StringCodec.decode(494, 19, 28));
      }
      int offset = this.openStarts.lastElement();
      this.openStarts.removeElementAt(this.openStarts.size() - 1);
      if (isEmpty) {
         try {
            this.out.write(new byte[] { 0, 0 });
         }
         catch (Exception e) {
            throw new ProtocolException(e);
         }
         return;
      }
      byte[] buf = this.out.toByteArray();
      int len = this.out.size() - (offset + 2);
      if (len < 128) {
         buf[offset + 1] = (byte) len;
      }
      else {
         // long form: insert the length bytes after the placeholder
         final byte[] contentLen = new byte[4];
         int lenCount = 0;
         while (len > 0) {
            contentLen[3 - lenCount] = (byte) (len & 0xFF);
            len >>= 8;
            ++lenCount;
         }
         buf[offset + 1] = (byte) (0x80 | lenCount);
         final byte[] pad = new byte[buf.length + lenCount];
         System.arraycopy(buf, 0, pad, 0, offset + 2);
         System.arraycopy(contentLen, 4 - lenCount, pad, offset + 2, lenCount);
         System.arraycopy(buf, offset + 2, pad, offset + 2 + lenCount, buf.length - (2 + offset));
         buf = pad;
      }
      this.out.reset();
      try {
         this.out.write(buf);
      }
      catch (Exception e2) {
         throw new ProtocolException(e2);
      }
   }

   public byte[] getEncoded() {
      return this.toBufferSlice().data;
   }

   public boolean hasMoreNodes() throws ProtocolException {
      final int origOffset = this.offset;
      final int origLen = this.length;
      final int origTag = this.tag;
      boolean ret = true;
      try {
         if (this.offset < this.limit) {
            this.readHeader();
            if (this.endOfContent) {
               ret = false;
            }
            else if (!this.parentIndefinite && (this.offset + this.length) - 1 >= this.data.length) {
               ret = false;
            }
         }
         else {
            ret = false;
         }
      }
      catch (ProtocolException e) {
         if (e.code == 447) {
            ret = false;
         }
         else {
            throw e;
         }
      }
      this.offset = origOffset;
      this.length = origLen;
      this.tag = origTag;
      return ret;
   }

   public byte[] readBitStringBytes() throws ProtocolException {
      final byte[] content = this.readContent();
      if (this.length == 0 || content[0] > 7) {
         throw new ProtocolException(446, StringCodec.decode(116, 15, 111));
      }
      if (content.length == 1) {
         return CipherSettings.EMPTY_BYTES;
      }
      final byte[] ret = new byte[content.length - 1];
      System.arraycopy(content, 1, ret, 0, ret.length);
      return ret;
   }

   public int readByte() throws ProtocolException {
      if (this.offset >= this.limit) {
         throw new ProtocolException(447, StringCodec.decode(315, 13, 1));
      }
      return this.data[this.offset++] & 0xFF;
   }

   public byte[] readContent() throws ProtocolException {
      this.readHeader();
      if (!this.indefinite) {
         if (this.offset + this.length > this.data.length) {
            throw new ProtocolException(447, StringCodec.decode(73, 13, 77));
         }
         final byte[] ret = new byte[this.length];
         System.arraycopy(this.data, this.offset, ret, 0, ret.length);
         this.offset += this.length;
         return ret;
      }
      else {
         if ((this.tag & 0x20) == 0) {
            throw new ProtocolException(446, StringCodec.decode(86, 15, 61));
         }
         // re-read the header and collect the nested segments
         this.offset -= 2;
         this.readHeader();
         final BerNode nest = new BerNode(this.data, this.tag, this);
         nest.offset = this.offset;
         if (!this.indefinite) {
            nest.limit = this.offset + this.length;
         }
         final ByteArrayBuilder bu = new ByteArrayBuilder();
         while (!nest.atEnd()) {
            bu.append(nest.readContent());
         }
         if (!nest.atEnd()) {
            throw new ProtocolException(446, StringCodec.decode(58, 15, 13));
         }
         if (nest.parentIndefinite) {
            final BerNode berNode = nest;
            berNode.offset += 2;
         }
         if (nest.parent != null) {
            nest.parent.offset = nest.offset;
         }
         return bu.toByteArray();
      }
   }

   public void readHeader() throws ProtocolException {
      this.tag = this.readByte();
      if ((this.tag & 0x1F) == 0x1F) {
         throw new ProtocolException(305, StringCodec.decode(252, 20, 18));
      }
      int lenByte = this.readByte();
      this.endOfContent = ((this.tag & 0xDF) == 0x0 && (lenByte & 0xDF) == 0x0);
      if (this.endOfContent) {
         return;
      }
      if ((lenByte & 0x80) > 0) {
         final byte lenLen = (byte) (lenByte & 0xFFFFFF7F);
         if ((this.indefinite = (lenLen == 0)) == true) {
            return;
         }
         if (lenLen > 4) {
            throw new ProtocolException(446, StringCodec.decode(272, 15, 52));
         }
         this.length = 0;
         for (int i = 0; i < lenLen; ++i) {
            this.length = (this.length << 8 | this.readByte());
         }
      }
      else {
         this.indefinite = false;
         this.length = lenByte;
      }
      if (this.length < 0) {
         throw new ProtocolException(446, StringCodec.decode(287, 15, 73));
      }
   }

   // The tag a writing node is wrapped in: tagByte, or else the tag callers set.
   public int outerTag() {
      return this.tagByte != 0 ? this.tagByte : this.tag;
   }

   public BufferSlice toBufferSlice() throws ProtocolException {
      final BufferSlice ret = new BufferSlice();
      if (this.outerTag() != 0) {
         final ByteArrayOutputStream hdrOut = new ByteArrayOutputStream();
         try {
            if (this.lengthOffset > 0 || !this.definiteLength) {
               // indefinite length, closed by two zero bytes
               hdrOut.write(this.outerTag());
               hdrOut.write(128);
               ret.offset = this.lengthOffset + 2;
            }
            else {
               BerNode.writeHeader(hdrOut, this.outerTag(), this.out.size());
            }
            hdrOut.write(this.out.toByteArray());
            if (ret.offset != 0) {
               hdrOut.write(new byte[2]);
            }
            ret.data = hdrOut.toByteArray();
         }
         catch (IOException e) {
            throw new ProtocolException(e);
         }
      }
      else {
         ret.data = this.out.toByteArray();
         ret.offset = this.lengthOffset;
      }
      return ret;
   }

   public int[] readOidComponents() throws ProtocolException {
      int[] tmp = new int[255];
      this.readHeader();
      int len = this.length;
      if (len == 0) {
         return new int[1];
      }
      // index 0 is left free for the first arc, split off below
      int next = 1;
      while (len > 0) {
         int cComponent = 0;
         while (true) {
            final int nextByte = this.readByte();
            if ((cComponent & 0xFE000000) != 0x0) {
               throw new ProtocolException(446, StringCodec.decode(131, 39, 38));
            }
            cComponent = (cComponent << 7) + (nextByte & 0xFFFFFF7F);
            --len;
            if ((nextByte & 0x80) == 0x0) {
               break;
            }
         }
         if (next == 255) {
            throw new ProtocolException(446, StringCodec.decode(170, 32, 46) + "255" + StringCodec.decode(202, 19, 46));
         }
         tmp[next] = cComponent;
         ++next;
      }
      final int[] components = new int[next];
      System.arraycopy(tmp, 0, components, 0, next);
      final int cComponent = components[1];
      components[0] = cComponent / 40;
      components[1] = cComponent % 40;
      return components;
   }

   public String readOid() throws ProtocolException {
      final int[] components = this.readOidComponents();
      final StringBuffer buffer = new StringBuffer();
      final int count = components.length;
      for (int i = 0; i < count; ++i) {
         // components are printed as unsigned values
         buffer.append(components[i] & 0xFFFFFFFFL);
         if (i < count - 1) {
            buffer.append('.');
         }
      }
      return buffer.toString();
   }

   public void reset() {
      this.out = new ByteArrayOutputStream();
      this.data = CipherSettings.EMPTY_BYTES;
      this.parsed = (this.mark = (this.offset = 0));
      this.limit = 0;
      this.tagByte = (this.tag = 0);
      this.parent = null;
      this.length = 0;
      this.openStarts.clear();
   }

   public byte[] readContent(final int idx) throws ProtocolException {
      this.skipChildren(idx);
      return this.readContent();
   }

   public BerNode readNode() throws ProtocolException {
      return new BerNode(this.readContent(), this.tag);
   }

   public BerNode findChildByTag(final int childTag) {
      if (this.children == null && this.out == null) {
         this.expand();
      }
      for (int i = 0; i < this.childCount(); ++i) {
         if (this.child(i).tag == childTag) {
            return this.child(i);
         }
      }
      return null;
   }

   public BerNode nodeAt(final int idx) throws ProtocolException {
      this.skipChildren(idx);
      return new BerNode(this.readContent(), this.tag);
   }

   public void skipChildren(final int idx) throws ProtocolException {
      if (idx < this.parsed) {
         this.parsed = (this.mark = 0);
      }
      this.offset = this.mark;
      while (this.parsed < idx) {
         this.readHeader();
         this.offset += this.length;
         ++this.parsed;
      }
      this.mark = this.offset;
   }

   public void writeIntegerBytes(final byte[] integerValue) throws ProtocolException {
      this.writeInteger(integerValue, 2);
   }

   public void writeOid(final String oid) throws ProtocolException {
      this.writeOidComponents(BerNode.parseOid(oid), 6);
   }

   public void writeObjectId(final String oid) throws ProtocolException {
      this.writeOidComponents(BerNode.parseOid(oid), 6);
   }

   public void writeInteger(final byte[] integerValue, final int intTag) throws ProtocolException {
      if (integerValue == null) {
         throw new ProtocolException(445, StringCodec.decode(343, 15, 15));
      }
      // a leading zero keeps a set high bit from reading as a sign
      final boolean shift = integerValue.length > 0 && (integerValue[0] & 0xFF) >= 128;
      try {
         BerNode.writeHeader(this.out, intTag, integerValue.length + (shift ? 1 : 0));
         if (shift) {
            this.out.write(0);
         }
         this.out.write(integerValue);
      }
      catch (IOException e) {
         throw new ProtocolException(e);
      }
   }

   public void writeIntegerBytes(final byte[] integerValue, final int intTag) throws ProtocolException {
      if (integerValue == null || integerValue.length == 0) {
         throw new ProtocolException(445, StringCodec.decode(358, 15, 35));
      }
      final byte[] padded_value = new byte[integerValue.length + 1];
      padded_value[0] = 0;
      System.arraycopy(integerValue, 0, padded_value, 1, integerValue.length);
      this.writeRaw(padded_value, intTag);
   }

   public void writeInt(final int intValue) throws ProtocolException {
      this.writeIntWithTag(intValue, 2);
   }

   public void writeIntWithTag(int intValue, final int intTag) throws ProtocolException {
      int byteCount = 4;
      while (true) {
         // drop leading bytes that only repeat the sign
         final int topBits = intValue & 0xFF800000;
         if ((topBits != 0 && topBits != 0xFF800000) || byteCount <= 1) {
            try {
               BerNode.writeHeader(this.out, intTag, byteCount);
            }
            catch (IOException e) {
               throw new ProtocolException(e);
            }
            for (; byteCount > 0; --byteCount) {
               this.out.write((byte) ((intValue & 0xFF000000) >>> 24));
               intValue <<= 8;
            }
            return;
         }
         --byteCount;
         intValue <<= 8;
      }
   }

   public static void writeHeader(final ByteArrayOutputStream out, final int tagVal, final int length) throws IOException {
      out.write(tagVal);
      if (length < 128) {
         out.write(length);
      }
      else {
         int lCount = 0;
         for (int i = 0; i < 4; ++i) {
            if (length >>> 8 * i != 0) {
               lCount = i + 1;
            }
         }
         out.write(0x80 | lCount);
         for (byte i = (byte)lCount; i > 0; --i) {
            out.write((length >>> 8 * i - 8 & 0xFF));
         }
      }
   }

   public void writeRaw(final byte[] data, final int tagVal) throws ProtocolException {
      if (data == null) {
         throw new ProtocolException(445, StringCodec.decode(328, 15, 74));
      }
      try {
         BerNode.writeHeader(this.out, tagVal, data.length);
         this.out.write(data);
      }
      catch (IOException e) {
         throw new ProtocolException(e);
      }
   }

   public void parseChildren() {
      final int[] tag = { 0 };
      final int[] contentStart = { 0 };
      final int[] contentEnd = { 0 };
      final int[] nodeStart = { 0 };
      final int[] next = { 0 };
      if (!this.parseHeader(this.offset, this.limit, tag, contentStart, contentEnd, nodeStart, next)) {
         throw new ProtocolException(446, StringCodec.decode(424, 13, 16));
      }
      if (next[0] != this.limit) {
         throw new ProtocolException(446, StringCodec.decode(437, 14, 14));
      }
      this.tag = tag[0];
      if ((this.tag & 0x20) == 0x20) {
         this.children = new Vector<BerNode>();
         final int end = contentEnd[0];
         for (int i = contentStart[0]; i < end; i = next[0]) {
            if (!this.parseHeader(i, end, tag, contentStart, contentEnd, nodeStart, next)) {
               throw new ProtocolException(446, StringCodec.decode(451, 13, 56));
            }
            final BerNode child = new BerNode(Base64Utils.copyRange(this.data, nodeStart[0], next[0] - nodeStart[0]));
            child.tag = tag[0];
            this.children.add(child);
         }
      }
   }

   public void parseTree() {
      this.parseChildren();
      for (int i = 0; i < this.childCount(); ++i) {
         this.child(i).parseTree();
      }
   }

   public static boolean checkDer(final byte[] derData, final boolean ignoreTrailing) {
      final int length = derData.length;
      final int[] tag = { 0 };
      final int[] contentStart = { 0 };
      final int[] contentEnd = { 0 };
      final int[] nodeStart = { 0 };
      final int[] next = { 0 };
      if (!BerNode.parseHeader(derData, 0, length, tag, contentStart, contentEnd, nodeStart, next)) {
         return false;
      }
      return (!ignoreTrailing) ? (nodeStart[0] == 0 && next[0] == length) : (nodeStart[0] == 0 && next[0] <= length);
   }

   public final boolean parseHeader(final int from, final int to, final int[] tag, final int[] contentStart, final int[] contentEnd, final int[] nodeStart, final int[] next) {
      nodeStart[0] = from;
      int pos = from;
      if (pos < 0 || to - pos < 2) {
         return false;
      }
      tag[0] = (this.data[pos++] & 0xFF);
      int lenByte = this.data[pos++] & 0xFF;
      if (tag[0] == 0 && lenByte == 0) {
         contentStart[0] = pos;
         contentEnd[0] = pos;
         next[0] = pos;
         return true;
      }
      boolean indef = false;
      if ((lenByte & 0x80) > 0) {
         final byte lbLength = (byte) (lenByte & 0xFFFFFF7F);
         if (lbLength > 4) {
            throw new ProtocolException(446, StringCodec.decode(464, 15, 103));
         }
         if (lbLength == 0) {
            lenByte = 0;
            indef = true;
         }
         else {
            if (to - pos < lbLength) {
               return false;
            }
            lenByte = 0;
            for (int i = 0; i < lbLength; ++i) {
               lenByte = (lenByte << 8 | (this.data[pos++] & 0xFF));
            }
         }
      }
      if (lenByte < 0) {
         throw new ProtocolException(446, StringCodec.decode(479, 15, 11));
      }
      contentStart[0] = pos;
      if (indef) {
         if ((tag[0] & 0x20) == 0x20) {
            // walk the children until the end-of-contents node
            final int[] cTag = { 0 };
            final int[] cContentStart = { 0 };
            final int[] cContentEnd = { 0 };
            final int[] cNodeStart = { 0 };
            final int[] cNext = { 0 };
            while (pos < to && this.parseHeader(pos, to, cTag, cContentStart, cContentEnd, cNodeStart, cNext)) {
               if (cTag[0] == 0 && cNext[0] - cNodeStart[0] == 2) {
                  contentEnd[0] = cNext[0] - 2;
                  next[0] = cNext[0];
                  return true;
               }
               pos = cNext[0];
            }
            return false;
         }
         // primitive: scan for two zero bytes
         while (pos < to - 1) {
            final byte b1 = this.data[pos];
            final byte b2 = this.data[pos + 1];
            if ((b1 & 0xFFFFFFDF) == 0x0 && (b2 & 0xFFFFFFDF) == 0x0) {
               contentEnd[0] = pos;
               next[0] = pos + 2;
               return true;
            }
            ++pos;
         }
         return false;
      }
      else {
         if (lenByte <= to - pos) {
            contentEnd[0] = (next[0] = pos + lenByte);
            return true;
         }
         return false;
      }
   }

   public final void writeOidComponents(final int[] components, final int tag) throws ProtocolException {
      final int length = components.length;
      final ByteArrayOutputStream builtOid = new ByteArrayOutputStream();
      int i = 2;
      if (length < 2) {
         builtOid.write(0);
         i = 1;
      }
      else {
         builtOid.write(components[0] * 40 + components[1]);
      }
      while (i < length) {
         final int value = components[i++];
         if (value >= 0 && value < 127) {
            builtOid.write(value);
         }
         else {
            int startMask = 127;
            int startShift = 0;
            int mask = 127;
            int num_shift = 0;
            // find the highest 7-bit group holding set bits
            while (startMask != 0) {
               if ((value & startMask) != 0x0) {
                  mask = startMask;
                  num_shift = startShift;
               }
               startMask <<= 7;
               startShift += 7;
            }
            while (mask != 127) {
               // widen the mask again after the truncated top group
               if (mask == 30 << 20) {
                  mask = 254 << 20;
               }
               builtOid.write((value & mask) >>> num_shift | 0x80);
               mask >>>= 7;
               num_shift -= 7;
            }
            builtOid.write(value & mask);
         }
      }
      final byte[] raw = builtOid.toByteArray();
      try {
         BerNode.writeHeader(this.out, tag, raw.length);
         this.out.write(raw);
      }
      catch (IOException e) {
         throw new ProtocolException(e);
      }
   }

   public static int[] parseOid(final String oid) {
      final int[] raw = new int[255];
      final int oidLength = oid.length();
      int index = 0;
      int i = 0;
      while (i < oidLength) {
         while (i < oidLength && !Character.isDigit(oid.charAt(i))) {
            ++i;
         }
         int j;
         for (j = i; j < oidLength && Character.isDigit(oid.charAt(j)); ++j) {
         }
         if (i != j) {
            raw[index++] = (int)Long.parseLong(oid.substring(i, j));
            i = j;
         }
         else {
            i = j;
         }
      }
      final int[] packed = new int[index];
      System.arraycopy(raw, 0, packed, 0, index);
      return packed;
   }

   public static boolean parseHeader(final byte[] data, final int from, final int to, final int[] tag, final int[] contentStart, final int[] contentEnd, final int[] nodeStart, final int[] next) {
      nodeStart[0] = from;
      int pos = from;
      if (pos < 0 || to - pos < 2) {
         return false;
      }
      tag[0] = (data[pos++] & 0xFF);
      int lenByte = data[pos++] & 0xFF;
      if (tag[0] == 0 && lenByte == 0) {
         contentStart[0] = pos;
         contentEnd[0] = pos;
         next[0] = pos;
         return true;
      }
      boolean indef = false;
      if ((lenByte & 0x80) > 0) {
         final char lbLength = (char) (lenByte & 0xFFFFFF7F);
         if (lbLength > '\u0004') {
            return false;
         }
         if (lbLength == '\0') {
            lenByte = 0;
            indef = true;
         }
         else {
            if (to - pos < lbLength) {
               return false;
            }
            lenByte = 0;
            for (int i = 0; i < lbLength; ++i) {
               lenByte = (lenByte << 8 | (data[pos++] & 0xFF));
            }
         }
      }
      if (lenByte < 0) {
         return false;
      }
      contentStart[0] = pos;
      if (indef) {
         if ((tag[0] & 0x20) == 0x20) {
            // walk the children until the end-of-contents node
            final int[] cTag = { 0 };
            final int[] cContentStart = { 0 };
            final int[] cContentEnd = { 0 };
            final int[] cNodeStart = { 0 };
            final int[] cNext = { 0 };
            while (pos < to && BerNode.parseHeader(data, pos, to, cTag, cContentStart, cContentEnd, cNodeStart, cNext)) {
               if (cTag[0] == 0 && cNext[0] - cNodeStart[0] == 2) {
                  contentEnd[0] = cNext[0] - 2;
                  next[0] = cNext[0];
                  return true;
               }
               pos = cNext[0];
            }
            return false;
         }
         // primitive: scan for two zero bytes
         while (pos < to - 1) {
            final byte b1 = data[pos];
            final byte b2 = data[pos + 1];
            if ((b1 & 0xFFFFFFDF) == 0x0 && (b2 & 0xFFFFFFDF) == 0x0) {
               contentEnd[0] = pos;
               next[0] = pos + 2;
               return true;
            }
            ++pos;
         }
         return false;
      }
      else {
         if (lenByte <= to - pos) {
            contentEnd[0] = (next[0] = pos + lenByte);
            return true;
         }
         return false;
      }
   }

   public void writeOctets(final byte[] octets) throws ProtocolException {
      this.writeRaw(octets, 4);
   }

   public void writeBitString(final byte[] bytes, final int tag) throws ProtocolException {
      if (bytes == null || bytes.length == 0 || bytes[0] > 7) {
         throw new ProtocolException(445, StringCodec.decode(373, 15, 37));
      }
      this.writeRaw(bytes, tag);
   }

   public int readInteger() throws ProtocolException {
      this.readHeader();
      if (this.length > 4) {
         for (int i = 0; i < this.length - 4; ++i) {
            final int p = this.readByte();
            if (p != 0) {
               throw new ProtocolException(446, StringCodec.decode(13, 15, 8));
            }
         }
      }
      if (this.offset >= this.limit) {
         throw new ProtocolException(447, StringCodec.decode(302, 13, 120));
      }
      // sign-extend from the first content byte
      int b = ((this.data[this.offset] & 0xFF & 0x80) != 0x0) ? -1 : 0;
      for (int i = 0; i < this.length; ++i) {
         b = (b << 8 | this.readByte());
      }
      return b;
   }

   // The names callers use for what the methods above do.

   public void parse() throws ProtocolException {
      this.parseTree();
   }

   public void decode() throws ProtocolException {
      this.parseTree();
   }

   public BerNode getChild(final int i) {
      return this.child(i);
   }

   public BerNode childAt(final int i) {
      return this.child(i);
   }

   public int count() {
      return this.childCount();
   }

   public int size() {
      return this.childCount();
   }

   public byte[] readContents() throws ProtocolException {
      return this.readContent();
   }

   public void write(final byte[] data) throws ProtocolException {
      this.appendRaw(data);
   }

   public void writeNode(final BerNode node) throws ProtocolException {
      this.appendNode(node);
   }

   public void writeBytes(final byte[] data, final int tagVal) throws ProtocolException {
      this.writeRaw(data, tagVal);
   }

   public void writeTagged(final byte[] data, final int tagVal) throws ProtocolException {
      this.writeRaw(data, tagVal);
   }

   public void writeTagged(final int intValue, final int intTag) throws ProtocolException {
      this.writeIntWithTag(intValue, intTag);
   }

   public void writeTagged(final String text, final int tagVal) throws ProtocolException {
      this.writeRaw(text.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), tagVal);
   }

   public void writeRaw(final BerNode node) throws ProtocolException {
      this.appendNode(node);
   }

   // What a writing node has written, or else the encoding a reading node holds.
   public byte[] toBytes() {
      return this.out != null ? this.toBufferSlice().data : this.data.clone();
   }

   public byte[] toByteArray() {
      return this.toBytes();
   }

   // The content octets of the node this one holds (its header skipped).
   public byte[] bytes() throws ProtocolException {
      if (this.out != null) {
         return this.toBytes();
      }
      final int[] tag = { 0 };
      final int[] contentStart = { 0 };
      final int[] contentEnd = { 0 };
      final int[] nodeStart = { 0 };
      final int[] next = { 0 };
      if (!this.parseHeader(this.offset, this.limit, tag, contentStart, contentEnd, nodeStart, next)) {
         throw new ProtocolException(446, StringCodec.decode(424, 13, 16));
      }
      return Base64Utils.copyOfRange(this.data, contentStart[0], contentEnd[0]);
   }

   public byte[] getBytes() throws ProtocolException {
      return this.bytes();
   }

   // The content read as a signed big-endian integer.
   public int intValue() throws ProtocolException {
      return new java.math.BigInteger(this.bytes()).intValue();
   }

   // The names some callers use for writeIntegerBytes and appendRaw (an encoded child appended as it is).
   public void writeBigInteger(final byte[] integerValue) throws ProtocolException {
      this.writeIntegerBytes(integerValue);
   }

   public void add(final byte[] encoded) throws ProtocolException {
      this.appendRaw(encoded);
   }

   // The names KeyFileParser uses for child, intValue and bytes.
   public BerNode get(final int i) {
      return this.child(i);
   }

   public int asInt() throws ProtocolException {
      return this.intValue();
   }

   public byte[] asBytes() throws ProtocolException {
      return this.bytes();
   }

   // The names other callers use for the writers above: an OID, a constructed value opened and
   // closed, a value under a tag, encoded bytes appended as they are, the node's encoding.
   public void writeString(final String oid) throws ProtocolException {
      this.writeOid(oid);
   }

   public void addString(final String oid) throws ProtocolException {
      this.writeOid(oid);
   }

   public void startSequence() {
      this.beginSequence();
   }

   public void begin() {
      this.beginSequence();
   }

   public void end() {
      this.endSequence();
   }

   public void writeByte(final int constructedTag) {
      this.beginConstructed(constructedTag);
   }

   public void close() {
      this.closeConstructed();
   }

   public void finish() throws ProtocolException {
      this.asSequence();
   }

   public void appendTagged(final byte[] data, final int tagVal) throws ProtocolException {
      this.writeRaw(data, tagVal);
   }

   public void addTagged(final byte[] data, final int tagVal) throws ProtocolException {
      this.writeRaw(data, tagVal);
   }

   public void writeValue(final byte[] data, final int tagVal) throws ProtocolException {
      this.writeRaw(data, tagVal);
   }

   public void writeField(final byte[] data, final int tagVal) throws ProtocolException {
      this.writeRaw(data, tagVal);
   }

   public void writeContents(final byte[] data, final int tagVal) throws ProtocolException {
      this.writeRaw(data, tagVal);
   }

   public void parseBody(final byte[] data, final int tagVal) throws ProtocolException {
      this.writeRaw(data, tagVal);
   }

   public void writeValue(final int intValue, final int intTag) throws ProtocolException {
      this.writeIntWithTag(intValue, intTag);
   }

   public void appendBytes(final byte[] encoded) throws ProtocolException {
      this.appendRaw(encoded);
   }

   public void writeBytes(final byte[] encoded) throws ProtocolException {
      this.appendRaw(encoded);
   }

   public void setContents(final byte[] encoded) throws ProtocolException {
      this.appendRaw(encoded);
   }

   public void writeSlice(final BufferSlice slice) throws ProtocolException {
      this.appendSlice(slice);
   }

   public BerNode build() {
      return this;
   }

   public byte[] encode() throws ProtocolException {
      return this.toBytes();
   }

   public static boolean isWellFormed(final byte[] derData) {
      return BerNode.isValidDer(derData);
   }

   public static boolean isValid(final byte[] derData) {
      return BerNode.isValidDer(derData);
   }

   // Reading in order inside a node: the first read steps into a constructed node's contents.
   public void enter() throws ProtocolException {
      if (this.offset == 0 && this.data.length > 0 && (this.data[0] & 0x20) != 0 && BerNode.checkDer(this.data, false)) {
         this.readHeader();
      }
   }

   public byte[] getContents() throws ProtocolException {
      this.enter();
      return this.readContent();
   }

   public byte[] contents() throws ProtocolException {
      return this.getContents();
   }

   public int getInt() throws ProtocolException {
      this.enter();
      return this.readInteger();
   }

   public String getOid() throws ProtocolException {
      this.enter();
      return this.readOid();
   }

   public String text() throws ProtocolException {
      return this.getOid();
   }

   public BerNode getFirst() throws ProtocolException {
      this.enter();
      return this.readNode();
   }

   public BerNode inner() throws ProtocolException {
      return this.getFirst();
   }

   public byte[] contentAt(final int idx) throws ProtocolException {
      return this.readContent(idx);
   }

   // A parsed node's value as text: an OID in dotted form, else its contents as UTF-8.
   public String stringValue() throws ProtocolException {
      final BerNode n = new BerNode(this.data);
      if (this.data.length > 0 && (this.data[0] & 0xFF) == 6) {
         return n.readOid();
      }
      return new String(n.readContent(), java.nio.charset.StandardCharsets.UTF_8);
   }
}
