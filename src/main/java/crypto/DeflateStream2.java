/*
 * Computes a digest over data fed in chunks, choosing among 23 modes (0–22). Modes 10–16 use a
 * hash object that is first loaded with dictionaryBuffer's bytes; every other valid mode uses a
 * digest object. reset() builds the object for the current mode, and process() then drives a state
 * cycle: 0 or 1 after creation, 2 once the hash object is loaded, and 3 or 4 after a final call,
 * which makes the next process() call restart the object. Settings arrive through applyArgument,
 * and a change of mode, provider or noWrap rebuilds the object.
 */
package crypto;

import java.io.IOException;
import java.io.InputStream;

public class DeflateStream2 extends CipherSettings
{
	/**
	 * Set only for modes 10–16; reset() leaves it null otherwise.
	 */
	public DataHolder deflater;
	/**
	 * Set for modes 0–9 and 17–22; reset() leaves it null otherwise.
	 */
	public StreamDigest inflater;
	public StatusListener3 listener = null;
	public java.io.InputStream inputStream = null;

	public TextField inputBuffer = new TextField();
	public ByteSequence counter = new ByteSequence();
	public TextField outputBuffer = new TextField();
	/**
	 * Its bytes are loaded into the hash object on the first process() call after that object is
	 * created or restarted.
	 */
	public TextField dictionaryBuffer = new TextField();

	public boolean noWrap;
	public boolean ownsStream;
	public int mode;
	public long expectedSize;
	public long bytesProcessed;
	/**
	 * 0 = digest object ready, 1 = hash object not yet loaded, 2 = hash object loaded, 3 and 4 =
	 * hash or digest object finished.
	 */
	public int state;
	public boolean flag;

	public boolean autoFlush;
	public int flushMode;

	public DeflateStream2(Object listenerObj, Object contextObj)
	{
		super(contextObj);
		noWrap = false;
		ownsStream = false;
		if (listenerObj instanceof StatusListener3)
		{
			listener = (StatusListener3)listenerObj;
		}
		// Mode 2 is the default, so reset() below builds a digest object and sets state 0.
		mode = 2;
		
		reset();
		dictionaryBuffer.clear();
		counter.clear();
		inputBuffer.clear();
		outputBuffer.clear();
		closeInput();
		expectedSize = 0;
		bytesProcessed = 0;
		state = 0;
		flag = true;
		autoFlush = true;
		flushMode = 1;
	}

	/**
	 * Returns the digest bytes only when isLast is true; otherwise the input is fed to the active
	 * object and nothing is appended to the freshly cleared outputBuffer.
	 */
	public byte[] process(byte[] input, boolean isLast)
	{
		int payloadLen = input.length;
		outputBuffer.clear();
		try
		{
			// Restarting a finished object lets one instance hash several messages in turn; state
			// 4 goes back to 0, and state 3 goes back to 1 so the dictionary bytes are reloaded
			// below.
			switch (state)
			{
				case 4:
					inflater.reset();
					state = 0;
					break;
				case 3:
					deflater.reset();
					state = 1;
					break;
			}
		}
		catch (TlsException e)
		{
			throw new ComponentException(e);
		}

		switch (state)
		{
			case 1:
				try
				{
					deflater.setData(dictionaryBuffer.toBytes());
				}
				catch (TlsException e)
				{
					throw new ComponentException(e);
				}
				state = 2;
				break;
			case 0:
				// For modes 17–20 the digest object is used as a Keccak and given flushMode as its
				// padding type before any data is fed.
				if ((mode <= 20) && (mode >= 17))
					((Keccak)inflater).setPaddingType(flushMode);
				break;
		}

		// By this point state is 0 or 2, so only state 2 selects the hash object and any other
		// state the digest object.
		if (isLast)
		{
			try
			{
				if (state == 2)
				{
					deflater.finish(input, 0, payloadLen);
					byte[] hash = SslUtil.getDigestBytes(deflater);
					outputBuffer.append(hash);
					// State 3 marks the hash object as finished, so the next process() call
					// restarts it.
					state = 3;
				}
				else
				{
					inflater.finish(input, 0, payloadLen);
					byte[] hash = SslUtil.getDigestBytes(inflater);
					outputBuffer.append(hash);
					// State 4 marks the digest object as finished in the same way.
					state = 4;
				}
			}
			catch (Exception e)
			{
				throw new ComponentException(0, ComponentException.describe(e));
			}
		}
		else
		{
			try
			{
				if (state == 2)
				{
					deflater.update2(input, 0, payloadLen);
				}
				else
				{
					inflater.update2(input, 0, payloadLen);
				}
			}
			catch (Exception e)
			{
				throw new ComponentException(0, ComponentException.describe(e));
			}
		}
		byte[] results = outputBuffer.toBytes();
		return results;
	}

	//region Settings
	public void setLevel(int value)
	{
		// Any value outside 0–22 makes reset() throw with code 101 after setting state 0.
		mode = value;
		reset();
	}
	public int getOutputLength()
	{
		// States 0 and 4 belong to the digest object, states 1 to 3 to the hash object.
		if (state == 0 || state == 4)
		{
			return SslUtil.getDigestBits(inflater);
		}
		else
		{
			return SslUtil.getDigestBits(deflater);
		}
	}
	//endregion

	public void reset()
	{
		inflater = null;
		deflater = null;
		// providerSet takes precedence: 2 when it is set, else 3 with noWrap and 1 without. Only
		// the digest modes use it.
		int variant = (CipherSettings.providerSet ? 2 : (noWrap ? 3 : 1));
		try
		{
			switch (mode)
			{
				case 0:
					inflater = SslUtil.getDigestWithSize(StringPool.decode(124, 4, 82), variant);
					inflater.reset();
					state = 0;
					break;
				case 1:
					inflater = SslUtil.getDigestWithSize(StringPool.decode(128, 6, 23), variant);
					inflater.reset();
					state = 0;
					break;
				case 2:
					inflater = SslUtil.getDigestWithSize(StringPool.decode(134, 6, 94), variant);
					inflater.reset();
					state = 0;
					break;
				case 3:
					inflater = SslUtil.getDigestWithSize(StringPool.decode(140, 6, 50), variant);
					inflater.reset();
					state = 0;
					break;
				case 4:
					inflater = SslUtil.getDigestWithSize(StringPool.decode(146, 6, 72), variant);
					inflater.reset();
					state = 0;
					break;
				case 5:
					inflater = SslUtil.getDigestWithSize(StringPool.decode(172, 3, 50), variant);
					inflater.reset();
					state = 0;
					break;
				case 6:
					inflater = SslUtil.getDigestWithSize(StringPool.decode(175, 3, 96), variant);
					inflater.reset();
					state = 0;
					break;
				case 7:
					inflater = SslUtil.getDigestWithSize(StringPool.decode(178, 3, 116), variant);
					inflater.reset();
					state = 0;
					break;
				case 8:
					inflater = SslUtil.getDigestWithSize(StringPool.decode(181, 9, 125), variant);
					inflater.reset();
					state = 0;
					break;
				case 9:
					inflater = SslUtil.getDigestWithSize(StringPool.decode(190, 7, 98), variant);
					inflater.reset();
					state = 0;
					break;
				case 10:
					deflater = SslUtil.getHashFunction(StringPool.decode(197, 7, 64));
					deflater.reset();
					state = 1;
					break;
				case 11:
					deflater = SslUtil.getHashFunction(StringPool.decode(217, 8, 51));
					deflater.reset();
					state = 1;
					break;
				case 12:
					deflater = SslUtil.getHashFunction(StringPool.decode(255, 10, 127));
					deflater.reset();
					state = 1;
					break;
				case 13:
					deflater = SslUtil.getHashFunction(StringPool.decode(225, 10, 42));
					deflater.reset();
					state = 1;
					break;
				case 14:
					deflater = SslUtil.getHashFunction(StringPool.decode(235, 10, 8));
					deflater.reset();
					state = 1;
					break;
				case 15:
					deflater = SslUtil.getHashFunction(StringPool.decode(245, 10, 110));
					deflater.reset();
					state = 1;
					break;
				case 16:
					deflater = SslUtil.getHashFunction(StringPool.decode(204, 13, 121));
					deflater.reset();
					state = 1;
					break;
				case 17:
					inflater = SslUtil.getDigestWithSize(StringPool.decode(265, 8, 53), variant);
					inflater.reset();
					state = 0;
					break;
				case 18:
					inflater = SslUtil.getDigestWithSize(StringPool.decode(273, 8, 115), variant);
					inflater.reset();
					state = 0;
					break;
				case 19:
					inflater = SslUtil.getDigestWithSize(StringPool.decode(281, 8, 17), variant);
					inflater.reset();
					state = 0;
					break;
				case 20:
					inflater = SslUtil.getDigestWithSize(StringPool.decode(289, 8, 8), variant);
					inflater.reset();
					state = 0;
					break;
				case 21:
					inflater = SslUtil.getDigestWithSize(StringPool.decode(152, 10, 104), variant);
					inflater.reset();
					state = 0;
					break;
				case 22:
					inflater = SslUtil.getDigestWithSize(StringPool.decode(162, 10, 4), variant);
					inflater.reset();
					state = 0;
					break;
				default:
					state = 0;
					throw new ComponentException(101, StringPool.decode(297, 21, 96));
			}
		}
		catch (TlsException e)
		{
			// Both cases use code 101; the message depends on whether the object was created
			// before the failure.
			if (inflater == null && deflater == null)
			{
				throw new ComponentException(101, StringPool.decode(338, 21, 0));
			}
			else
			{
				throw new ComponentException(101, StringPool.decode(318, 20, 80));
			}
		}
	}
	public final void closeInput()
	{
		// The stream is closed only when ownsStream is set; inputStream is cleared in finally even
		// when close fails, and a failure becomes code 304.
		try
		{
			if (ownsStream && inputStream != null)
			{
				inputStream.close();
			}
		}
		catch (java.io.IOException e)
		{
			throw new ComponentException(304, StringPool.decode(390, 19, 29));
		}
		finally
		{
			inputStream = null;
		}
	}
	//region Custom Properties
	@Override
	public String applyArgument(ErrorCode2 prop)
				throws ComponentException
	{
		// Each named setting returns its current value as text when flagOnly is set, otherwise
		// applies the new value and returns an empty string. The first name is read-only; without
		// flagOnly it is checked against the names below, and unknown names go to the base class.
		if (prop.matchesName(StringPool.decode(31, 8, 97)) && prop.flagOnly)
		{
			return new StringBuilder("").append(getOutputLength()).toString();
		}

		if (prop.matchesName(StringPool.decode(39, 11, 10)))
		{
			if (prop.flagOnly)
			{
				return new StringBuilder("").append(flushMode).toString();
			}
			else
			{
				flushMode = prop.asInt();
			}
		}
		else if (prop.matchesName(StringPool.decode(50, 31, 38)))
		{
			if (prop.flagOnly)
			{
				return new StringBuilder("").append(autoFlush).toString();
			}
			else
			{
				autoFlush = prop.asBoolean();
			}
		}
		else if (prop.matchesName(StringPool.decode(81, 19, 9)))
		{
			if (prop.flagOnly)
			{
				return super.applyArgument(prop);
			}
			else
			{
				boolean newVal = prop.asBoolean();
				// Only a real change is passed to the base class and followed by reset(), which
				// rebuilds the object with the new variant and drops any data fed so far.
				if (CipherSettings.providerSet != newVal)
				{
					super.applyArgument(prop);
					reset();
				}
			}
		}
		else if (prop.matchesName(StringPool.decode(100, 15, 113)))
		{
			if (prop.flagOnly)
			{
				return (noWrap ? StringPool.decode(115, 4, 93) : StringPool.decode(119, 5, 89));
			}
			else
			{
				boolean wrapFlag = prop.asBoolean();
				// As above, reset() runs only when the flag actually changes.
				if (wrapFlag != noWrap)
				{
					noWrap = wrapFlag;
					reset();
				}
			}
		}
		else
		{
			return super.applyArgument(prop);
		}

		return "";
	}
	//endregion

	public void reportProgress(long bytes)
	{
		// Counts of zero or less are ignored. percent stays -1 when expectedSize is 0 or less;
		// otherwise 150 of 200 bytes gives 75, capped at 100.
		if (bytes > 0)
		{
			bytesProcessed += bytes;
			int percent = -1;
			if (expectedSize > 0)
			{
				percent = (int)(bytesProcessed * 100L / expectedSize);
				if (percent > 100)
					percent = 100;
			}
			if (listener != null)
			{
				listener.onProgress(bytesProcessed, percent);
			}
		}
	}
	@Override
	public void report(int cmd, String msg)
	{
		if (listener != null)
		{
			listener.onStatus(cmd, msg);
		}
	}
}
