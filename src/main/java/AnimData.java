/**
* Container for animation resource data loaded from embedded packed asset files.
* <p>
* Holds raw arrays for sprite sheets, sprite entries, cell data, and sequence entry ranges used by {@link AnimPlayer}.
*/
public final class AnimData {
	/** Arrays describing the animation. 
* Filled by load().
*/
      public int           index            = -1;
     public short         frameCount     ;
     public byte[]       frameData      = null;
public short         spriteCount;
      public byte[]      spriteData     = null;
     public short        segmentCount;
     public short[]      segmentOffsets = null;
public short         cellCount;
 public byte[]     cellData   = null;
     public short         entryCount;
      public short[]      entryOffsets = null;


/** Reset internal buffers and indices to an empty state.
* <p>
* Allows freeing of resource data between loads.
*/
      public final void clear() {
        index = -1;
        // -1 marks the cleared state.
        frameCount = -1;
        frameData = null;
        spriteCount = -1;
        spriteData = null;
        segmentCount = -1;
        segmentOffsets = null;
        cellCount = -1;
        cellData = null;
        entryCount = -1;
        entryOffsets = null;
        // Requests collection so the dropped arrays can be reclaimed before the next load.
        System.gc();
    }
                /**	
	* Load animation resource data from a packed file stream.
* <p>
* Reads structured sections:
* <ul>
* <li>Frame descriptor table (coordinates/dimensions/flags).
* <li>Sprite entry table (segment references).
* <li>Segment offset table compressed by deltas.
* <li>Cell table with composite offsets.
* <li>Sequence entry offset table compressed by deltas.
* </ul>
* If called with "/BASIC_ANIM.pak", the stream is assumed to be ready and is neither reopened nor closed.
* <p>
* @param fileName The resource file to load ("/BASIC_ANIM.pak" for the already opened stream).
* @param index The animation index to register after successful load.
* @return true if all sections were read successfully; false on any parsing error.
*/
      public final boolean load( String fileName, int index ) {
        // Other files are first positioned at their pak entry. The basic stream is read from
        // wherever it currently stands.
        if ( fileName != "/BASIC_ANIM.pak" )
            GameCanvas.seekPakEntry( fileName, index );
        try {
            // Counts are 16-bit little-endian. Bytes 0x2C,0x01 give 300, and masking with 0xFFFF
            // allows up to 65535.
            frameCount = ( short ) ( GameCanvas.resourceStream.read() | ( GameCanvas.resourceStream.read() << 8 ) );
            frameData = new byte[ ( frameCount & 0xFFFF ) * 6 ];
            // Data that ends early closes an opened pak, returns false and leaves index unchanged.
            if ( GameCanvas.readBytes( frameData, 0, ( frameCount & 0xFFFF ) * 6 ) != ( frameCount & 0xFFFF ) * 6 ) {
                if ( fileName != "/BASIC_ANIM.pak" )
                    GameCanvas.closeStream();
                return false;
            }
            spriteCount = ( short ) ( GameCanvas.resourceStream.read() | ( GameCanvas.resourceStream.read() << 8 ) );
            spriteData = new byte[ ( spriteCount & 0xFFFF ) * 4 ];
            if ( GameCanvas.readBytes( spriteData, 0, ( spriteCount & 0xFFFF ) * 4 ) != ( spriteCount & 0xFFFF ) * 4 ) {
                if ( fileName != "/BASIC_ANIM.pak" )
                    GameCanvas.closeStream();
                return false;
            }
            segmentCount = ( short ) ( GameCanvas.resourceStream.read() | ( GameCanvas.resourceStream.read() << 8 ) );
            // Offsets are stored as one-byte deltas and summed into segmentCount+1 boundaries.
            // Deltas 3,2 give 0,3,5, so one segment holds at most 255 entries.
            segmentOffsets = new short[ ( segmentCount & 0xFFFF ) + 1 ];
            segmentOffsets[ 0 ] = 0;
            for ( int i = 1; i < ( segmentCount & 0xFFFF ) + 1; i++ )
                segmentOffsets[ i ] = ( short ) ( ( segmentOffsets[ i - 1 ] & 0xFFFF ) + ( GameCanvas.resourceStream.read() & 0xFF ) );
            cellCount = ( short ) ( GameCanvas.resourceStream.read() | ( GameCanvas.resourceStream.read() << 8 ) );
            cellData = new byte[ ( cellCount & 0xFFFF ) * 5 ];
            if ( GameCanvas.readBytes( cellData, 0, ( cellCount & 0xFFFF ) * 5 ) != ( cellCount & 0xFFFF ) * 5 ) {
                if ( fileName != "/BASIC_ANIM.pak" )
                    GameCanvas.closeStream();
                return false;
            }
            entryCount = ( short ) ( ( GameCanvas.resourceStream.read() & 0xFF ) | ( ( GameCanvas.resourceStream.read() & 0xFF ) << 8 ) );
            entryOffsets = new short[ ( entryCount & 0xFFFF ) + 1 ];
            entryOffsets[ 0 ] = 0;
            for ( int i = 1; i < ( entryCount & 0xFFFF ) + 1; i++ )
                entryOffsets[ i ] = ( short ) ( ( entryOffsets[ i - 1 ] & 0xFFFF ) + ( GameCanvas.resourceStream.read() & 0xFF ) );
            if ( fileName != "/BASIC_ANIM.pak" )
                GameCanvas.closeStream();
            // index is set only after every section has been read.
            this.index = index;
            return true;
        } catch ( Exception e ) {
            System.out.println( "loadAnim::" + e ); 
            return false;
        }
    }
}
