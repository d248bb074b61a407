/*
 * Splits input into tokens for Enumeration callers. input and inputLength must be set together,
 * because scanning stops at inputLength. hasMoreTokens skips leading delimiters and stores that
 * position in savedPos, which nextToken reuses unless pendingSkip is set. Once the input is used
 * up, nextToken returns an empty string rather than throwing.
 */
package crypto;

import java.util.Enumeration;

public class Tokenizer implements Enumeration
{
	public boolean returnDelimiters = true;
	public String input = "";
	public int currentPos = 0;
	public int savedPos = -1;
	public boolean pendingSkip = false;
	public int inputLength = 0;
	public String delimiters = ChallengeUtil.xorDecode("", 0, 5, 5);
	/**
	 * A character above this value is never treated as a delimiter, even if delimiters contains
	 * it.
	 */
	public char maxDelimiter;
	public boolean emitDelimiter = false;
	public boolean quoteAware;
	
	public Tokenizer()
	{
		this.returnDelimiters = true;
		this.quoteAware = false;
	}
	
	@Override
	public boolean hasMoreElements()
	{
		return this.hasMoreTokens();
	}

	@Override
	public Object nextElement()
	{
		return this.nextToken();
	}
	
	public final int skipDelimiters(int index)
	{
		if (this.delimiters == null)
		{
			this.delimiters = "";
		}
		// With returnDelimiters false or emitDelimiter true, nothing is skipped. Otherwise, with
		// delimiters " ,", the input " ,a" starts at index 2.
		if (!this.returnDelimiters)
		{
			return index;
		}
		while (!this.emitDelimiter && index < this.inputLength)
		{
			char local_delimCheckChar = this.input.charAt(index);
			if (local_delimCheckChar > this.maxDelimiter || this.delimiters.indexOf(local_delimCheckChar) < 0)
			{
				break;
			}
			index++;
		}
		return index;
	}
	
	public String nextToken()
	{
		int local_delimiterCount = this.savedPos;
		if (local_delimiterCount < 0 || this.pendingSkip)
		{
			local_delimiterCount = this.skipDelimiters(this.currentPos);
		}
		this.currentPos = local_delimiterCount;
		this.pendingSkip = false;
		this.savedPos = -1;
		if (local_delimiterCount >= this.inputLength)
		{
			return "";
		}
		
		int local_localPos;
		scan:
		for (local_localPos = local_delimiterCount; local_localPos < this.inputLength; local_localPos++)
		{
			char local_localChar = this.input.charAt(local_localPos);
			// When quoteAware is set, delimiters inside single or double quotes do not end the
			// token.
			if (this.quoteAware && (local_localChar == '"' || local_localChar == '\''))
			{
				// Skip to the matching closing quote, honouring backslash escapes
				char local_delimiter = this.input.charAt(local_localPos);
				while (true)
				{
					local_localPos++;
					if (local_localPos < this.inputLength)
					{
						char local_eachChar = this.input.charAt(local_localPos);
						if (local_eachChar == '\\')
						{
							local_localPos++;
							continue;
						}
						if (local_eachChar != local_delimiter)
						{
							continue;
						}
					}
					if (local_localPos >= this.inputLength)
					{
						// an unclosed quote, or an escape as its last character, runs to the end
						local_localPos = this.inputLength;
						break scan;
					}
					break;
				}
			}
			// After a quoted run, local_localChar still holds the opening quote, so the token ends
			// here only on an unquoted delimiter.
			if (local_localChar <= this.maxDelimiter && this.delimiters.indexOf(local_localChar) >= 0)
			{
				break;
			}
		}
		// An empty token at a delimiter becomes that delimiter itself, so ",a" yields "," and then
		// "a".
		if (this.emitDelimiter && local_delimiterCount == local_localPos)
		{
			char local_localChar = this.input.charAt(local_localPos);
			if (local_localChar <= this.maxDelimiter && this.delimiters.indexOf(local_localChar) >= 0)
			{
				local_localPos++;
			}
		}
		this.currentPos = local_localPos;
		// The delimiter is consumed but left out of the token, so "a,,b" yields "a", "" and "b".
		if (!this.returnDelimiters)
		{
			local_localPos++;
			this.currentPos = local_localPos;
			return this.input.substring(local_delimiterCount, local_localPos - 1);
		}
		return this.input.substring(local_delimiterCount, local_localPos);
	}

	public boolean hasMoreTokens()
	{
		this.savedPos = this.skipDelimiters(this.currentPos);
		return this.savedPos < this.inputLength;
	}
}
