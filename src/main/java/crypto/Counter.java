/*
 * Groups seven TextField buffers and a timestamp on top of AeadBase. The constructor creates every
 * buffer, so none is null when resetBuffers clears them.
 */
package crypto;

public class Counter extends AeadBase
{
	public TextField readBuffer;
	public TextField writeBuffer;
	public TextField handshakeBuffer;
	public TextField alertBuffer;
	public TextField dataBuffer;
	public TextField headerBuffer;
	public TextField trailerBuffer;
	public long timestamp;
	
	public Counter()
	{
		super();
		readBuffer = new TextField();
		writeBuffer = new TextField();
		handshakeBuffer = new TextField();
		alertBuffer = new TextField();
		dataBuffer = new TextField();
		headerBuffer = new TextField();
		trailerBuffer = new TextField();
	}
	
	/**
	 * Clears all seven buffers but leaves timestamp untouched.
	 */
	public void resetBuffers()
	{
		readBuffer.clear();
		writeBuffer.clear();
		handshakeBuffer.clear();
		alertBuffer.clear();
		dataBuffer.clear();
		headerBuffer.clear();
		trailerBuffer.clear();
	}
}
