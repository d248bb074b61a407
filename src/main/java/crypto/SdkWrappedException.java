/*
 * Wraps a WrappedError as the SDK runtime exception, putting its error code in brackets after the
 * message and keeping its cause.
 */
package crypto;

import com.alrovan.ipworks3ds.sdk.exception.SDKRuntimeException;

public class SdkWrappedException extends SDKRuntimeException
{
	public SdkWrappedException(WrappedError cause)
	{
		super(new RuntimeException(cause.getMessage()+" ["+cause.errorCode+"]", cause.getCause()));
	}
	public SdkWrappedException(String message, WrappedError cause)
	{
		// The extra message comes first, separated from the error's message by a tab.
		super(new RuntimeException(message+"\t"+cause.getMessage()+" ["+cause.errorCode+"]", cause.getCause()));
	}
}
