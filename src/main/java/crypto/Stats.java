/*
 * Groups ten int values, from version to limit, in one mutable holder. The no-argument constructor
 * leaves them all at zero, and the other sets each in the declared parameter order.
 */
package crypto;

public class Stats {
   public int version;
   public int major;
   public int minor;
   public int flags;
   public int offset;
   public int size;
   public int count;
   public int level;
   public int index;
   public int limit;

   public Stats() {
   }

   public Stats(int version, int major, int minor, int flags, int offset, int size, int count, int level, int index, int limit) {
      this.version = version;
      this.major = major;
      this.minor = minor;
      this.flags = flags;
      this.offset = offset;
      this.size = size;
      this.count = count;
      this.level = level;
      this.index = index;
      this.limit = limit;
   }
}
