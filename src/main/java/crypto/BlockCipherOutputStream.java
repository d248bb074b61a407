/*
 * Encrypts a byte stream block by block. Writes collect in a one-block buffer, and full blocks go
 * through the cipher in place. finalDigest passes the remaining partial or full block to
 * cipher.finish and returns the result. A full buffer is processed only when more data arrives, so
 * the last block always stays buffered for the finish step.
 */
package crypto;

/** 
 * Output stream for block ciphers, manages a buffer 
 * for block size data.
 */
public class BlockCipherOutputStream extends StreamDigest {

	public byte[] blockBuffer;
	public byte[] key, iv;
	public CipherEngine cipher;
	public CipherSpecBase cipherParams;
	public int bufferPos;
	
	/**
	 * Resets this stream, clearing the internal buffer 
	 * and recreating the cipher unless the current one can be kept.
	 */
	@Override
	public void reset() throws TlsException {
		bufferPos = 0;
		for(int i=0; i<blockBuffer.length; i++) blockBuffer[i] = 0;//clear buffer
		// A padded engine is kept across resets; any other engine is rebuilt from key and iv.
		if(cipher == null || cipher.isPadded() == false)
			this.cipher = cipherParams.createEngine(key, iv);//reset cipher
	}

	/**
	 * Writes a single byte, processing the internal buffer 
	 * through the cipher first when it is full.
	 */
	public void writeByte(byte inByte) throws TlsException {
		
		if(bufferPos == blockBuffer.length){ //if buffer is full, empty and process
			try {
				cipher.process(blockBuffer, 0, blockBuffer.length, blockBuffer, 0);
			} catch (Exception e) { throw new TlsException(e.toString()); }
			bufferPos = 0;
		}
		//write any byte to buffer, after processing if needed
		blockBuffer[bufferPos++] = inByte;
	}
	
	/**
	 * Puts all data into the internal buffer, flushing to the 
	 * cipher when the buffer is full.
	 */
	@Override
	public void update2(byte[] input, int offset, int length) throws TlsException {
		//determine free space in buffer
		int freeSpace = blockBuffer.length - bufferPos;
		// A length equal to freeSpace just fills the buffer; that block is processed on the next
		// write or finished by finalDigest.
		if(length > freeSpace){
			//if length greater than free space
			//fill to capacity and clear buffer
			System.arraycopy(input, offset, blockBuffer, bufferPos, freeSpace);
			try {
				cipher.process(blockBuffer, 0, blockBuffer.length, blockBuffer, 0);
			} catch (Exception e) { throw new TlsException(e.toString()); }
			bufferPos = 0;
			//subtract number written from length,
			//add number written to offset
			length -= freeSpace;
			offset += freeSpace;
			//process whole blocks straight from the input while
			//more than one block remains
			while(length > blockBuffer.length){
				try {
					cipher.process(input, offset, blockBuffer.length, blockBuffer, 0);
					length -= blockBuffer.length;
					offset += blockBuffer.length;
				} catch (Exception e) { throw new TlsException(e.toString()); }
			}
		}
		System.arraycopy(input, offset, blockBuffer, bufferPos, length);
		bufferPos += length;
	}

	/**
	 * Constructor, sizes the buffer to one block of the cipher 
	 * and sets up the cipher with the given key and a zero IV.
	 * @throws TlsException
	 */
	public BlockCipherOutputStream(CipherSpecBase cipherParams, byte[] key) throws TlsException{
		super();
		// The IV is always 16 zero bytes, whatever the block size.
		byte[] iv = new byte[16];
		count = cipherParams.blockBits / 2;
		this.cipherParams = cipherParams;
		// mode and purpose are set on the caller's cipherParams before reset uses it to create the
		// engine.
		cipherParams.mode = 1;
		cipherParams.purpose = 3;
		this.key = key; this.iv = iv;
		this.blockBuffer = new byte[cipherParams.blockBits / 8];
		// reset needs blockBuffer, key and iv to be set first.
		reset();//init the internal buffer through the cipher
	}
	
	/**
	 * Finishes input with the remaining buffered data and resets the stream.
	 */
	@Override
	public byte[] finalDigest() throws TlsException {
		byte[] output;
		try {
			output = cipher.finish(blockBuffer, 0, bufferPos);
		} catch (Exception e) { throw new TlsException(e.toString()); }
		
		//on a full final block keep only one block of output
		if(bufferPos == (cipherParams.blockBits / 8)){
			byte[] finishBlock = new byte[cipherParams.blockBits / 8];
			System.arraycopy(output, 0, finishBlock, 0, finishBlock.length);
			output = finishBlock;
		}
		reset();
		return output;
	}
}
