//  Abstract base class
public abstract class DigestBase {
        
  /**
   ** Internal word (integer)-sized block
   */
  private byte[] buffer;
        
  /**
   ** Position in internal block
   */
  private int bufferPos;
        
  /**
   ** Number of seen bytes
   */
  private long byteCount;
        
  // --------------------------------------------------------------------------
        
  protected DigestBase() {
    // Block size is 4 bytes; compressBlock consumes that many from the given offset.
    buffer = new byte[4];
    bufferPos = 0;
  }
        
  /**
   ** Writes a single byte
   **
   ** IN b - the byte to be written
   */
  private void writeByte( byte b ) {
    buffer[bufferPos++] = b;
    if ( bufferPos == buffer.length ) {
      compressBlock( buffer, 0 );
      bufferPos = 0;
    }
    byteCount++;
  }
        
  /**
   ** Writes the first len bytes from the array input, starting at
   ** offset
   */
  public final void update( byte[] input, int offset, int len ) {
    // Force the input into an internal block
    while ( bufferPos!=0 && len>0 ) {
      writeByte( input[offset] );
      offset++;
      len--;
    }
                
    // Process whole blocks directly
    while ( len>buffer.length ) {
      compressBlock( input, offset );
      offset += buffer.length;
      len -= buffer.length;
      byteCount += buffer.length;
    }
                
    // Write remaining bytes
    while ( len>0 ) {
      writeByte( input[offset] );
      offset++;
      len--;
    }
  }
        
  /**
   ** Generates the final fingerprint
   */
  public final void finish() {
    // Calculate the length in bits
    long lengthInBits = byteCount<<3;
                
    // Write some padding: 0x80 0 0 0 ....
    writeByte( (byte)0x80 );
    // Zeros fill up to a block boundary. For 6 bytes, 2 stay buffered, 0x80 makes 3, one zero
    // completes the block; the length is 48 bits.
    while ( bufferPos!=0 ) {
      writeByte( (byte)0 );
    }
                
    // Write the length
    processLength( lengthInBits );
                
    // Process the final block
    processBlock();
  }
        
  // --------------------------------------------------------------------------
        
  /**
   ** Resets the hash
   */
  public void reset() {
    // State held by subclasses is not cleared here.
    byteCount = 0;
    bufferPos = 0;
    for ( int i=0; i<buffer.length; i++ ) {
      buffer[i] = 0;
    }
  }
        
  // --------------------------------------------------------------------------
        
  /**
   ** Compresses the 4 first entries from <tt>b</tt> into the internal
   ** state
   */
  protected abstract void compressBlock( byte[] b, int offset );
        
  /**
   ** Updates the internal state with the message length in bits
   */
  protected abstract void processLength( long lengthInBits );
        
  /**
   ** Generates the final message digest
   */
  protected abstract void processBlock();
}
