/*
 * Walks a variable-length header one field at a time: each onBlock call handles the field whose
 * size was last put in pending, then sets parseState and pending for the next field, with pending
 * 0 ending the header. Three leading bytes and a flag byte come first, then six fixed bytes. After
 * them come optional fields whose presence is given by flag bits 4, 8, 16 and 2, tested in that
 * order.
 */
package crypto;

public class OptionParser extends BlockTransformer
{
	public int optionFlags = 0;
	public int parseState = 100;

	public OptionParser()
	{
		new TextField();
		pending = 3;
		parseState = 100;
	}

	@Override
	public void onBlock(byte[] data, int pos, int n)
	{

		switch (parseState)
		{
			case 100:
				parseState = 110;
				pending = 1;
				break;
			case 110:
				// Later states test this byte's bits to decide which optional fields follow.
				optionFlags = data[pos];
				parseState = 120;
				pending = 6;
				break;
			case 120:
				if ((optionFlags & 4) != 0)
				{
					parseState = 130;
					pending = 2;
				}
				else if ((optionFlags & 8) != 0)
				{
					parseState = 140;
					pending = 1;
				}
				else if ((optionFlags & 16) != 0)
				{
					parseState = 150;
					pending = 1;
				}
				else if ((optionFlags & 2) != 0)
				{
					parseState = 160;
					pending = 2;
				}
				else
				{
					pending = 0;
				}
				break;
			case 130:
			{
				// Little-endian length: bytes 0x10 and 0x02 give 16 + 512 = 528 bytes to skip in
				// state 131.
				int len = (data[pos] & 255) + ((data[pos+1] & 255) << 8);
				if (len > 0)
				{
					parseState = 131;
					pending = len;
				}
				else if ((optionFlags & 8) != 0)
				{
					parseState = 140;
					pending = 1;
				}
				else if ((optionFlags & 16) != 0)
				{
					parseState = 150;
					pending = 1;
				}
				else if ((optionFlags & 2) != 0)
				{
					parseState = 160;
					pending = 2;
				}
				else
				{
					pending = 0;
				}
				break;
			}
			case 131:
				pending = 0;
				if ((optionFlags & 8) != 0)
				{
					parseState = 140;
					pending = 1;
				}
				else if ((optionFlags & 16) != 0)
				{
					parseState = 150;
					pending = 1;
				}
				else if ((optionFlags & 2) != 0)
				{
					parseState = 160;
					pending = 2;
				}
				else
				{
					pending = 0;
				}
				break;
			case 140:
				// The field is read one byte at a time until a zero byte; until then state and
				// pending stay unchanged.
				if (data[pos] == 0)
				{
					if ((optionFlags & 16) != 0)
					{
						parseState = 150;
						pending = 1;
					}
					else if ((optionFlags & 2) != 0)
					{
						parseState = 160;
						pending = 2;
					}
					else
					{
						pending = 0;
					}
				}
				break;
			case 150:
				if (data[pos] == 0)
				{
					if ((optionFlags & 2) != 0)
					{
						parseState = 160;
						pending = 2;
					}
					else
					{
						pending = 0;
					}
				}
				break;
			case 160:
				// Bit 2's field is the last possible one, so the header ends here.
				pending = 0;
				break;
		}
	}
}
