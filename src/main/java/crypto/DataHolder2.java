package crypto;

/**
 * Adds a raw byte-array accessor pair to a cipher engine.
 */
public interface DataHolder2 extends CipherEngine {

   /**
    * Sets the data.
    *
    * @param data
    *           the new data
    */
   void setData(byte[] data);
   
   /**
    * Gets the data.
    *
    * @return the data
    */
   byte[] getData();
}
