/*
 * Holds ten TextField buffers whose byte contents copyInto moves into a KeyBundle. isEmpty and
 * clearAll work on the same buffers. The buffer names do not match their targets: nameList fills
 * keyData, lengthList fills tagData and flagList fills privateExponent. reserveList and
 * commentList are cleared but are never copied or checked, and only the constructor sets size.
 */
package crypto;

//Holds the field buffers
public class FieldBuffers extends AeadBase
{
    //Field name
    public TextField nameList = new TextField();
    //Field value
    public TextField valueList = new TextField();
    //Field tag
    public TextField tagList = new TextField();
    //Field type
    public TextField typeList = new TextField();
    //Field length
    public TextField lengthList = new TextField();
    public TextField offsetList = new TextField();
    //Field index
    public TextField indexList = new TextField();
    public TextField flagList = new TextField();
    public TextField reserveList = new TextField();
    //Field comment
    public TextField commentList = new TextField();
    //Field count
    public int size = 0;
    
    //The class constructor
    public FieldBuffers()
    {
        // Starts with every buffer cleared; size is reset here because clearAll does not touch it.
        clearAll();
        size = 0;
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException 
    {
        return super.clone();
    }
    
   
    //Copy the buffer values into the key bundle
    public void copyInto(KeyBundle keys)
    {
      //Copy the field buffers into the key bundle
      if (this.nameList.size() > 0)
      {
          //Get the byte data
          keys.keyData = this.nameList.toByteArray();
      }
      
      if (this.valueList.size() > 0)
      {
          //Get the byte data
          keys.ivData = this.valueList.toByteArray();
      }
      
      if (this.flagList.size() > 0)
      {
          keys.privateExponent = this.flagList.toByteArray();
      }
      
      if (this.tagList.size() > 0)
      {
          keys.saltData = this.tagList.toByteArray();
      }
      
      if (this.typeList.size() > 0)
      {
          keys.nonceData = this.typeList.toByteArray();
      }
      
      if (this.lengthList.size() > 0)
      {
          keys.tagData = this.lengthList.toByteArray();
      }
      
      if (this.offsetList.size() > 0)
      {
          keys.macData = this.offsetList.toByteArray();
      }
      
      if (this.indexList.size() > 0)
      {
          keys.digestData = this.indexList.toByteArray();
      }
      
      // Padding runs after the copy, so it sees both newly copied fields and fields the bundle
      // already held; an empty buffer leaves its target unchanged.
      SslUtil.padRsaKeyFields(keys);
    }
    
    
    public boolean isEmpty()
    {
        // Checks only the eight buffers that copyInto reads, so text in reserveList or commentList
        // still counts as empty.
        if (valueList.size() > 0 ||
            nameList.size() > 0 ||
            this.tagList.size() > 0 ||
            this.typeList.size() > 0 ||
            this.lengthList.size() > 0 ||
            this.offsetList.size() > 0 ||
            this.indexList.size() > 0 ||
            this.flagList.size() > 0)
        {
            return false;
        }
        
        //Empty
        return true;
    }
    
    
    //Function to clear all buffers
    public void clearAll()
    {
        nameList.clear();
        valueList.clear();
        tagList.clear();
        typeList.clear();
        lengthList.clear();
        offsetList.clear();
        indexList.clear();
        flagList.clear();
        reserveList.clear();
        commentList.clear();
    }
    
    
    
 
}
