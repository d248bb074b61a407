package crypto;

public class NamedValue extends AeadBase
{
    public NamedValue()
    {
        value = "";
        name = "";
    }

    public NamedValue(String value, String name)
    {
        this.value = value;
        this.name = name;
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof String) {
            String s = (String)obj;
            if (s.indexOf(":") > 0)
                return s.equals(name + ":" + value);
            else 
                return s.equals(value);
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode()
    {
        return super.hashCode();
    }

    @Override
    public String toString()
    {
        StringBuffer result = new StringBuffer();

        result.append(ChallengeUtil.xorDecode(" 465/-9;8\"", 0, 5, 93));

        if (!this.name.equals(ChallengeUtil.xorDecode(" 465/-9;8\"", 5, 5, 85)))
            result.append(TextUtil.newBuilder(":").append(this.name).toString());
        
        result.append(TextUtil.newBuilder("=\"").append(this.value).append("\"").toString());

        return result.toString();
    }

    public String value;
    public String name;
}
