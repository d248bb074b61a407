package crypto;

// XTEA-style 64-bit block cipher with a configurable round count.
// Modes 3, 4 and 6 go through Xtea.cryptBlock; other modes decrypt the
// block inline, where decodeMode selects the operator grouping.
public class TeaCipher extends FeedbackModeCipher
{
  public int rounds=32;
  public int decodeMode=0;
  public int[] key=new int[4];
  
  public TeaCipher(byte[] key,byte[] iv,int unitBits,int bufferSize,int rounds,int decodeMode,int mode)
  {
    super(iv,8,8,unitBits,bufferSize,mode);
    Xtea.readKey(key,this.key);
    this.rounds=rounds;
    this.decodeMode=decodeMode;
    finished=true;
  }
  
  @Override
  public void transformBlock() throws Exception
  {
    if(this.mode==4 || this.mode==3 || this.mode==6)
      Xtea.cryptBlock(counter,key,rounds,decodeMode);
    else
    {
      byte[] data=counter;
      int[] k=this.key;
      int n=this.rounds;
      int decodeMode=this.decodeMode;
      int y=0,z=0,sum;
      int delta=0x9e3779b9;
      int i;
      // Starting sum is rounds times delta, taken mod 2^32; the 32-round value is given as a
      // constant.
      if(n==32)
        sum=-957401312;
      else
        sum=n*-1640531527;
      y=Xtea.readInt(data,0);
      z=Xtea.readInt(data,4);
      if(decodeMode==0)
      {
        for(i=0;i<n;++i)
        {
          // Shifts bind tighter than +, and + tighter than ^, so decodeMode 0 groups the terms
          // differently from the branch below.
          z-=y<<4^(y>>>5)+y^k[sum>>>11&3]+sum;
          sum-=delta;
          y-=z<<4^(z>>>5)+z^k[sum&3]+sum;
        }
      }
      else
      {
        for(i=0;i<n;++i)
        {
          z-=(y<<4^y>>>5)+y^k[sum>>>11&3]+sum;
          sum-=delta;
          y-=(z<<4^z>>>5)+z^k[sum&3]+sum;
        }
      }
      Xtea.writeInt(y,data,0);
      Xtea.writeInt(z,data,4);
    }
  }
}
// End of TeaCipher.java
