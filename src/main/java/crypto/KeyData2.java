/*
 * Holds an alias, a data byte array and a critical flag. The no-argument form leaves an empty
 * alias, an empty array and false.
 */
package crypto;

public class KeyData2 extends AeadBase {
   public String alias = "";
   public byte[] data = new byte[0];
   public boolean critical = false;

   public KeyData2() {
   }

   @Override
   public Object clone() throws CloneNotSupportedException {
      return super.clone();
   }

   public KeyData2(String alias, byte[] data, boolean critical) {
      this.alias = alias;
      this.data = data;
      this.critical = critical;
   }

}
