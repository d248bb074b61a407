/*
 * FilterChain under tag 48 whose filters are CascadeCipher objects. encodeTo encodes every filter
 * into a fresh BerNode, then writes the collected bytes to the output under tag.
 */
package crypto;

public class RecordBlock extends FilterChain
{
    public RecordBlock()
    {
        tag = 48;
    }
    
    @Override
    public BerReader createFilter()
    {
        return new CascadeCipher();
    }
    
    @Override
    public void encodeTo(BerNode o) throws ValidationException
    {
        BerNode ss = new BerNode();
        
        for (int i = 0; i < filters.size(); i++)
        {
            // Any other filter type throws before anything reaches o, because ss is written only
            // after the loop completes.
            if (!(filters.get(i) instanceof CascadeCipher))
            {
                throw new ValidationException(222, 
                    ChallengeUtil.xorDecode("", 46, 41, 84));
            }
            
            ((ChainedTransform) filters.get(i)).encodeTo(ss);
        }
        
        o.writeRaw(ss.toBytes(), tag);
    }
}
