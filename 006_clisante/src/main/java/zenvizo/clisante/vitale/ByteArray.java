/*
 * Holds one byte array and moves it across the JNA boundary: GetPointer copies it into newly
 * allocated native memory, and setBytes(Pointer, Integer) replaces it with bytes read from a
 * native address. The constructor keeps the caller's array and getBytes hands back the stored one,
 * so writes through either are seen here.
 */
package zenvizo.clisante.vitale;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;

public class ByteArray {
	private byte[] _octets;
		
	public ByteArray(byte[] octets) throws IllegalArgumentException {
		if (null == octets){
			throw new IllegalArgumentException("Le tableau doit être non null");
		} else {
			_octets = octets; 
		}
	}

	public ByteArray(int iSize) throws IllegalArgumentException {
		
		if (iSize < 0){
			throw new IllegalArgumentException("La taille du tableau doit être positive");
		} else {
			_octets = new byte[iSize];
		}
	}
	
	public byte getByte(int indice) throws ArrayIndexOutOfBoundsException{
		return _octets[indice];
	}
	

	public void setByte(int indice, byte cByte) throws ArrayIndexOutOfBoundsException{
		_octets[indice] = cByte;
	}
	
	public byte[] getBytes() {
		return _octets;
	}
	
	public void setBytes(Pointer value, Integer nbValues) {
		// A negative count is rejected before the stored array is replaced, so the old bytes stay;
		// a count of 0 leaves an empty array without reading the pointer.
		if (nbValues < 0) {
			throw new IllegalArgumentException("La taille du tableau doit être positive");
		}
		_octets = new byte[nbValues];
		for (int i = 0; i < nbValues ; i++) {
			setByte(i, value.getByte(i));
		}
	}
	
	public Pointer GetPointer(){
		
		if (null == _octets){
			return null;
		}
		
		// JNA's Memory rejects a zero-size allocation, so an empty array gives null; the returned
		// block is freed once garbage collected, so keep a reference while native code uses it.
		if ( _octets.length <=0) 
		{
			return null;
		}
		
		Memory memoireAllouee = new Memory(_octets.length);
        memoireAllouee.clear();
        memoireAllouee.write(0, _octets, 0, _octets.length);
		return memoireAllouee;
	}
	
	public int getSize(){
		int inTaille = -1;
		
		if (null != _octets) {
			inTaille = _octets.length;
		}
		
		return inTaille;
	}
	
	public boolean isEgalZero(){
		boolean bRet = true;
		if (null != _octets){
		    for ( int i=0; i < _octets.length; i++) {
		    	if (_octets[i] != 0) {
		    		bRet = false;
	    			break;
		    	}
		    }			
		} 
		
		return bRet;
	}
		
	public boolean isEqualTo(ByteArray buffer){
		boolean isEqual = true;
		// Sizes are compared first so both arrays can be indexed to the same length; {1,2} against
		// {1,3} passes that check, then fails at index 1.
		if (getSize() != buffer.getSize()) {
			return false;
		}
		
		for (int i = 0; i < _octets.length ; i++ ) {
			if (_octets[i] != buffer.getByte(i)) {
				isEqual = false;
				break;
			}
		}
		return isEqual;
	}
		
	
	/**
	 * The loop bound is offset plus the source size, so with offset 2 and a 5-byte source all
	 * 5 bytes are copied, source bytes 0..4 into positions 2..6.
	 */
	public void setBytes(int offset, ByteArray baBuffer) {
		// The writes have no bounds check of their own, so if offset plus the source size passes
		// getSize the copy stops with ArrayIndexOutOfBoundsException after the earlier bytes are
		// already written.
		if (null != _octets){
			int j = 0;
			for (int i = offset; i < offset + baBuffer.getSize(); i++) {
				_octets[i] = baBuffer.getByte(j);
				j++;
			}
		}
	}
	
}
