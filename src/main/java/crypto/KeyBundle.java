package crypto;

/**
 * Plain holder; every field starts null until assigned.
 */
public class KeyBundle {
   public byte[] keyData = null;
   public byte[] ivData = null;
   public byte[] saltData = null;
   public byte[] nonceData = null;
   public byte[] tagData = null;
   public byte[] macData = null;
   public byte[] digestData = null;
   public byte[] extraData = null;
}
