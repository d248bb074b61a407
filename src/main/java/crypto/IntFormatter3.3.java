package crypto;

public class IntFormatter3
{
    public static String formatInts(int i1, int i2, int i3 )
    {
        return ChallengeUtil.xorDecode("",
                i1, i2, i3);
    }
}
