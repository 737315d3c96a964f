/*
 * Wraps raw reply bytes and offers bounds-checked reads that return null when the requested range
 * runs past the end or the count is not positive.
 */
package ua.com.telvolio.fp;

public class Response {
	private byte[] mBytes;
	
	public Response(byte[] bytes) {
		mBytes = bytes;
	}
	
	public byte[] getBytes() {
		return mBytes;
	}
	
	public byte[] getBytes(int startPosition, int countBytes) {
		if(mBytes == null)
			return null;
		
		if(countBytes <= 0)
			return null;
		
		// For 4 bytes, getBytes(2, 2) copies indexes 2 and 3, while getBytes(3, 2) needs 5 bytes
		// and returns null.
		if(mBytes.length < startPosition + countBytes)
			return null;
		
		byte[] bytes = new byte[countBytes];
		for(int i = 0; i < countBytes; i++) {
			bytes[i] = mBytes[startPosition + i];
		}
		
		return bytes;
	}
	
	/**
	 * Boxed so that a missing byte can be reported as null.
	 */
	public Byte getByte(int index) {
		byte[] bytes = getBytes(index, 1);
		
		if(bytes == null)
			return null;
		
		return bytes[0];
	}
}
