package crypto;

public class Digest224 extends StateBase
{
    public Digest224()
    {
        bitLength = 224;
        reset();
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        Digest224 result = new Digest224();
        copyInto(result);
        return result;
    }

    @Override
    public void reset()
    {
        super.reset();
        state[0] = -8341449602262348382L;
        state[1] = 8350123849800275158L;
        state[2] = 2160240930085379202L;
        state[3] = 7466358040605728719L;
        state[4] = 1111592415079452072L;
        state[5] = 8638871050018654530L;
        state[6] = 4583966954114332360L;
        state[7] = 1230299281376055969L;
    }
}
