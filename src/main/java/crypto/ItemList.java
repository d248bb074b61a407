package crypto;

public class ItemList extends FilterChain
{
    public ItemList()
    {
        tag = 0x31;
    }

    @Override
    public BerReader createFilter()
    {
        return new PairCodec3();
    }

    @Override
    public void encodeTo(BerNode node) throws ValidationException
    {
        BerNode writer = new BerNode();
        int i = 0;
        while (i < filters.size()) {
            if (!(filters.get(i) instanceof PairCodec3))
                throw new ValidationException(222, TripleFormatter.formatTripleSixteenth(92, 37, 104));
            ((PairCodec3)filters.get(i)).encodeTo(writer);
            i++;
        }
        
        writer.tag = tag;
        node.writeBytes(writer.getBytes());
    }
}
