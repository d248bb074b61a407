/*
 * Parses one setting written as "name=value" or a bare "name" into public fields, strips
 * surrounding double quotes from the value, and moves an optional "[...]" index out of the name
 * into indexText. Typed readers then turn the value into a boolean, int or long. When the text
 * does not fit, they raise ProtocolException 202 with the name and value in the message. The index
 * text is parsed only when getIndex first asks for it.
 */
package crypto;

public class ErrorCode2
{
	public String name;
	public String value;
	/**
	 * Set when the input has no '=', e.g. "verbose" gives name "verbose" and an empty value.
	 */
	public boolean flagOnly = false;
	// flagOnly and value under the names Message2 and HtmlTokenizer read
	public boolean overwrite;
	public boolean isFlag;
	public String text;
	/**
	 * -1 means the index is not parsed yet or is not a number; see getIndex.
	 */
	public int cachedIndex = -1;
	public String indexText = "";
	
	public ErrorCode2(String input)
	{
		this.name = "";
		this.value = "";
		this.text = "";
		// Null or empty input leaves name, value and text empty and every flag false.
		if (input == null || input.length() == 0)
		{
			return;
		}
			
		int local_indexOfEquals = input.indexOf("=");
		if (local_indexOfEquals == -1)
		{
			this.flagOnly = true;
			this.name = input.trim();
		}
		else
		{
			this.name = input.substring(0, local_indexOfEquals).trim();
			// An '=' as the last character leaves value empty, so "k=" gives name "k" and value
			// "".
			if (local_indexOfEquals < input.length() - 1)
			{
				this.value = input.substring(local_indexOfEquals + 1).trim();
			}
			// Quotes are removed at the front and, if one is there, at the back, so "\"abc\"" and
			// "\"abc" both become abc.
			if (this.value.startsWith("\""))
			{
				int local_valueLength = this.value.length();
				int local_endIndex = this.value.charAt(local_valueLength - 1) == '"' ? local_valueLength - 1 : local_valueLength;
				this.value = this.value.substring(1, local_endIndex);
			}
		}
		// The bracketed part is cut out of the name and kept in indexText, e.g. "arr[3]x" gives
		// indexText "3" and name "arrx". With no ']' the rest of the name is taken, so "arr[2"
		// gives "2" and "arr".
		int local_indexBracketOpen = this.name.indexOf("[");
		if (local_indexBracketOpen != -1)
		{
			int local_indexBracketClose = this.name.indexOf("]", local_indexBracketOpen);
			if (local_indexBracketClose < 0)
			{
				local_indexBracketClose = this.name.length();
			}
			if (local_indexBracketClose != local_indexBracketOpen)
			{
				this.indexText = this.name.substring(local_indexBracketOpen + 1, local_indexBracketClose).trim();
			}
			this.name = this.name.substring(0, local_indexBracketOpen) + (local_indexBracketClose != this.name.length() ? this.name.substring(local_indexBracketClose + 1) : "");
		}
		// The early return for empty input skips this step. Otherwise both flags mirror flagOnly
		// and text starts as the parsed value.
		this.overwrite = this.isFlag = this.flagOnly;
		this.text = this.value;
	}
	
	public boolean asBoolean()
		throws ProtocolException
	{
		// Case and surrounding blanks are ignored. "1" or either of two pooled words means true,
		// while "0", an empty value or a third pooled word means false.
		String local_valueLowercase = this.value.toLowerCase().trim();
		if (local_valueLowercase.equals("1") || 
				local_valueLowercase.equals(StringConstants.get(0, 3, 18)) || 
				local_valueLowercase.equals(StringConstants.get(3, 4, 4)))
		{
			return true;
		}
		// Any other value is rejected rather than read as false.
		if (!local_valueLowercase.equals("0") &&
				!local_valueLowercase.equals("") 
				&& !local_valueLowercase.equals(StringConstants.get(7, 5, 27)))
		{
			throw new ProtocolException(202, StringBuilders.appendAll(new StringBuilder().append(StringConstants.get(12, 29, 122)).append(this.name).append(StringConstants.get(41, 4, 38)), this.value, "]"));
		}
		return false;
	}
	
	public int asInt()
		throws ProtocolException
	{
		// The same 1/0 word mapping as asBoolean runs first, so the boolean words also read as 1
		// or 0.
		String local_valueLowercase = this.value.toLowerCase().trim();
		if (local_valueLowercase.equals("1") || 
				local_valueLowercase.equals(StringConstants.get(45, 3, 71)) || 
				local_valueLowercase.equals(StringConstants.get(48, 4, 42)))
		{
			return 1;
		}
		if (local_valueLowercase.equals("0") || 
				local_valueLowercase.equals("") || 
				local_valueLowercase.equals(StringConstants.get(52, 5, 57)))
		{
			return 0;
		}
		try
		{
			if (local_valueLowercase.startsWith(""))
			{
				return (int) Base64Utils.parseHexInt(local_valueLowercase.substring(2));
			}
			return Integer.parseInt(local_valueLowercase);
		}
		catch (Exception e)
		{
			// Any parse failure, including overflow, is reported as ProtocolException 202 naming
			// the setting and its value.
			throw new ProtocolException(202, StringBuilders.appendAll(new StringBuilder().append(StringConstants.get(57, 29, 92)).append(this.name).append(StringConstants.get(86, 4, 86)), this.value, "]"));
		}
	}
	
	public long asLong()
		throws ProtocolException
	{
		String local_localValueInLowerCase = this.value.toLowerCase().trim();
		try
		{
			if (local_localValueInLowerCase.startsWith(""))
			{
				return Base64Utils.parseHexLong(local_localValueInLowerCase.substring(2));
			}
			return Long.parseLong(local_localValueInLowerCase);
		}
		catch (Exception e)
		{
			// Any parse failure is reported as ProtocolException 202 naming the setting and its
			// value.
			throw new ProtocolException(202, StringBuilders.appendAll(new StringBuilder().append(StringConstants.get(90, 26, 60)).append(this.name).append(StringConstants.get(116, 4, 50)), this.value, "]"));
		}
	}

	public int getIndex()
	{
		// A failed parse leaves cachedIndex at -1, so the parse is retried on every call and -1 is
		// returned when the name had no usable index.
		if (this.cachedIndex < 0)
		{
			try
			{
				this.cachedIndex = Integer.parseInt(this.indexText);
			}
			catch (Exception e){}
		}
		return this.cachedIndex;
	}
	
	public String getName()
	{
		return this.name;
	}

	public String getValue()
	{
		return this.value;
	}

	public boolean isFlagOnly()
	{
		return this.flagOnly;
	}

	/**
	 * Gives the same result as isFlagOnly.
	 */
	public boolean isQuery()
	{
		return this.flagOnly;
	}
	
	/**
	 * Reads the same field as getValue, so any quotes are already stripped.
	 */
	public String getRawValue()
	{
		return this.value;
	}
	
	/**
	 * Delegates to Base64Utils.equalsIgnoreCaseStr with the parsed name, which no longer contains
	 * any bracketed index.
	 */
	public boolean matchesName(String name_to_check)
	{
		return Base64Utils.equalsIgnoreCaseStr(this.name, name_to_check);
	}

	/**
	 * Alias of matchesName.
	 */
	public boolean argumentmatch(String name_to_check)
	{
		return matchesName(name_to_check);
	}

	/**
	 * Alias of asBoolean, so it throws the same ProtocolException on text it does not recognise.
	 */
	public boolean toBoolean()
	{
		return asBoolean();
	}

	/**
	 * Alias of asBoolean.
	 */
	public boolean valueAsBool()
	{
		return asBoolean();
	}

	/**
	 * Alias of asInt.
	 */
	public int toInt()
	{
		return asInt();
	}

	/**
	 * Alias of asInt.
	 */
	public int valueAsInt()
	{
		return asInt();
	}
}
