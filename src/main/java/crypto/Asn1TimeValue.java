/*
 * Holds an ASN.1 time as text plus its tag, starting as UTCTime (0x17) unless reset() loads
 * another tag from the parsed contents, and turns it into a string with a four-digit year and no
 * trailing Z.
 */
package crypto;

public class Asn1TimeValue extends BerReader {

    public String value="";
	
	public Asn1TimeValue() {
		checkTag	=false;
		tag=0x17;
	}

	public Asn1TimeValue(String time) {
		checkTag	=false;
		tag=0x17;	
		value=time;
	}

	public String getTimeString() {
		String	t;

		if ((tag==0x17)&&(value.length()==13))
			/* UTCTime YYMMDDHHMMSSZ */
			{
			// Two-digit years below 50 become 20xx and the rest 19xx; for example 491231235959Z
			// becomes 20491231235959Z, then 20491231235959 after stripping.
			if (Integer.parseInt(Base64Utils.substringRange(value,0,2))<50)
				t=TextUtil.newBuilder("20").append(value).toString();
			else
				t=TextUtil.newBuilder("19").append(value).toString();
			}
		else if ((tag==0x18)&&(value.length()==15))
			/* GeneralizedTime YYYYMMDDHHMMSSZ */
			t=value;
		else
			throw new ProtocolException(IntFormatter3.encodeBlock(304, 31, 100));

		if (t.endsWith("Z")) {
			/* strip leading and trailing 'Z' characters */
			if (Base64Utils.isEmpty(t))
				t="";
			else {
				int start=0;
				// If every character were Z, both scans fall back to the full range, so the string
				// is kept whole rather than cut to nothing.
				while (start<t.length() && t.charAt(start)=='Z')
					start++;
				if (start>=t.length())
					start=0;
				int end=t.length()-1;
				while (end>=0 && t.charAt(end)=='Z')
					end--;
				if (end<0)
					end=t.length()-1;
				t=t.substring(start,end+1);
			}
		}
		return t;
	}

	@Override
	public void encodeTo(BerNode out) throws ProtocolException{
		out.writeTagged(Base64Utils.toDefaultBytes(value), tag);
	}

	@Override
	public void reset() {
		value=Base64Utils.bytesToString(contents);
		tag = firstByte;
	}


}
