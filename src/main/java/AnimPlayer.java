import javax.microedition.lcdui.Graphics;

/**
* The animation player which handles playing, drawing and collision detection for animated sprite sequences.
* <p>
* Uses {@link AnimData} for resource data and draws sprites with transformations, manages animation timing and provides metadata for collision (hurt rectangles and attack boxes).
*/
public final class AnimPlayer {
/** 
  * Animation resource reference.
  * When bound, player uses its frame/sprite/sequence buffers to build draw commands.
  */
     public AnimData data           = null;

/**
* Indicates the current playback has finished.
* <p>
* Set true when the frame index runs past the last frame of the animation.
*/
    public boolean finished       = false;
/**
* When true, frames keep advancing even while a focus target is set.
*/
    public boolean advancesDuringFocus        = false;
/**
* Direction flag.
* <p>
* When false, sprites are drawn mirrored horizontally.
*/
    public boolean facingRight       = true;
/**
* Palette column used to pick the sprite image from GameCanvas.imageSlots.
*/
    public int     palette        = 0;
/** 
  * Sprite image index picked from GameCanvas.imageSlots; also holds the segment type code for non-image segments.
  */
     public int     imageIndex;
/** 
  * Current cell width/height for standalone sprite use.
  */
     public int     frameWidth;
     public int      frameHeight;
/** 
  * Reference point for drawing.
  * Used as the top-left or origin to offset relative transforms.
  */
     public int     drawX;
     public int     drawY;
/**     
  * Half sizes of the current rectangle or attack box segment.
  */
     public int     halfWidth;
     public  int     halfHeight;
/**     
  * Draw anchor; also used as scratch for the module id and attack box code.
  */
     public int     anchor;
/**     
  * Frame index at the start of the last draw.
  */
     public  int     prevFrame      = 0;

/**     
  * Rectangle data (e.g., hitboxes).
  * rectCount == number of active rectangles; rectX / rectY hold center coordinates.
  */
     public  short   rectCount      = 0;
/**     
  * Attack boxes, kept like the rectangles as centre and half sizes.
  * attackBoxCount == number of active attack boxes; attackBoxCode holds each box's hit code.
  */
     public short  attackBoxCount     = 0;
   public  short[] rectX          = new short[3];
 public short[] rectY          = new short[3];
  public short[] rectHalfW      = new short[3];
   public short[] rectHalfH      = new short[3];
	
 public short[] attackBoxX          = new short[3];
  public short[] attackBoxY          = new short[3];
public short[] attackBoxHalfW      = new short[3];
 public short[] attackBoxHalfH      = new short[3];
public  short[] attackBoxCode       = new short[3];
/**   
  * IDs of segments to skip during draw.
  * Initialized to -1 to disable skipping by default.
  */
     public int[]   skipIds        = new int[2];

/**   
  * Runtime indices:
  * * animIndex — current animation id
  * * advanceCount — number of frame advances since playAnimation
  * * frameIndex — index of the current cell in the global cell table
  */
public     int     animIndex;
public int     advanceCount;
public int     frameIndex;
/**   
  * Current frame end marker (used to detect completion of sequences).
  */
        public int     frameEnd;

/**   
  * Entry iteration bounds (entryStart/entryEnd index into spriteData).
  * Used by inner draw loops to iterate the entries that compose the current frame.
  * entryIndex is the loop counter used by drawFrames().
  * spriteIndex holds the computed segment descriptor index for the current entry.
  * segmentId is the segment id pulled from cellData.
  */

        public  int     entryStart;
         public  int     entryEnd;
         public  int     spriteIndex;
       public int     segmentId;
       public int     entryIndex;
/**   
  * Timing fields:
  * frameTick — internal counter increased each update.
  * frameDelay — the frame advances once frameTick exceeds half of it (-1 = no automatic advance).
  */
        public int     frameTick;
     public  int     frameDelay;
/**   
  * Flags & transform:
  * flags — per-frame flags (mirror/flip) loaded from cellData.
  * transform — composed rotation/flip bits used by spriteTransforms lookups.
  */
       public  int     flags;
        public int     transform;
	

/**   
  * Construct an AnimPlayer with skipIds set to -1 so all segments are drawn.
  */
   public AnimPlayer(){
   // -1 never equals a masked byte, so no segment is skipped.
   skipIds[0] = -1;
   skipIds[1] = -1;
   }
   /**   
  * Draw the current frame and advance the animation.
  * For each entry of the current frame (entryStart..entryEnd-1), entries whose segment id is in skipIds are skipped.
  * Offsets from cellData and spriteData are combined with the flip flags and moved by x/y.
  * Image segments (high bit 0x80 set) are drawn from the sprite image picked via GameCanvas.imageSlots; when applyCamera is set the camera offsets are subtracted.
  * Segments of type 2 are stored as rectangles, type 3 as attack boxes with a hit code.
  * Afterwards, unless paused by a focus target or certain game modes, the frame timer advances
  * and the next frame is loaded once frameTick exceeds frameDelay/2; past the last frame finished is set.
  */

    public final void drawFrames(int x, int y, boolean applyCamera) {
        // prevFrame keeps the frame that was drawn, before any advance below. The counts reset so
        // collision data reflects only this frame.
        prevFrame = frameIndex;
        rectCount = 0;
        attackBoxCount = 0;
        for (entryIndex = entryStart; entryIndex < entryEnd; entryIndex++) {
            // Each spriteData entry is 4 bytes. Bytes 0-1 hold a 13-bit little-endian frameData
            // index, whose top 3 bits are the entry's transform bits. Bytes 2-3 hold signed x/y
            // offsets. For example, bytes 0x05,0x21 give index 0x105 = 261 and transform 1.
            spriteIndex = ((data.spriteData[entryIndex * 4 + 0] & 0xFF) | ((data.spriteData[entryIndex * 4 + 1] & 0xFF) << 8)) & 0x1FFF;
            drawX = 0;
            // Byte 5 of the 6-byte frameData record is the segment id. Since it is masked to
            // 0..255, a skipIds value of -1 never matches.
            if (((data.frameData[spriteIndex * 6 + 5] & 0xFF) == skipIds[0]) || ((data.frameData[spriteIndex * 6 + 5] & 0xFF) == skipIds[1])) {
                continue;
            }
            // Bit 0 of flags is the horizontal flip and bit 1 is the vertical flip, taken from the
            // top 3 bits of cell byte 1.
            flags = (data.cellData[frameIndex * 5 + 1] & 0xFF) >> 5;
            transform = (data.spriteData[entryIndex * 4 + 1] & 0xFF) >> 5;
            // Both parts are signed bytes, so the summed offset ranges from -256 to 254 before
            // flipping.
            drawX = data.cellData[frameIndex * 5 + 3] + data.spriteData[entryIndex * 4 + 2];
            drawY = data.cellData[frameIndex * 5 + 4] + data.spriteData[entryIndex * 4 + 3];
            // When not facingRight, the cell's horizontal flip bit is inverted, so an already flipped
            // cell draws unflipped.
            if (!facingRight) {
                // mirror when facing left
                if ((flags & 1) == 0) {
                    flags |= 1;
                }else{
                    flags &= (~1);
                }
            }
            // A flip negates the offset about the player's origin and toggles the matching
            // transform bit. A flip set in both the cell and the entry therefore cancels out.
            if ((flags & 2) != 0) {
                drawY *= -1;
                // apply vertical flip
                if ((transform & 2) != 0){
                   transform &= ~2;
                }else{
                    transform |= 2;
                }
            }
            if ((flags & 1) != 0) {
                drawX *= -1;
                // apply horizontal flip
              if ((transform & 1) != 0){
                transform &= ~1;
              } else{
                transform |= 1;
              }
            }
            // The position is added after flipping so the mirror happens around the player origin,
            // not the screen origin.
            drawX += x;
            drawY += y;
            // Bit 0x80 of byte 0 marks an image segment. The low 7 bits select the imageSlots row,
            // and the palette selects the column.
            if (((data.frameData[spriteIndex * 6 + 0] & 0xFF) & 0x80) != 0) {
                // it's an image
                 anchor = ((data.frameData[spriteIndex * 6 + 0] & 0xFF) & 0x7F);
               imageIndex = GameCanvas.imageSlots[anchor][palette];
                    if(imageIndex==0)                                                                   
                    System.out.println("module image : "+anchor+" palette : "+palette);
                     // The anchor is TOP|LEFT when facingRight and TOP|RIGHT otherwise.
                     if(facingRight) anchor = Graphics.LEFT | Graphics.TOP;
                     else anchor = Graphics.RIGHT | Graphics.TOP;
                        // Scroll and shake offsets are subtracted only for image segments.
                        // Rectangles and attack boxes always keep the unshifted coordinates.
                        if (applyCamera) {
                       drawX -= GameCanvas.scrollX;
                             drawY -= GameCanvas.scrollY;
                    }
                if (GameCanvas.images[imageIndex] == null) { /* Skip null image slots (no sprite sheet loaded at this index) */ }else{
                    // Only when not facingRight and transform bit 4 is set, drawX shifts by width
                    // minus height. A 16x8 region moves right by 8.
                    if (!facingRight)
                        if ((transform & 4) != 0) drawX += (data.frameData[spriteIndex * 6 + 3] & 0xFF) - (data.frameData[spriteIndex * 6 + 4] & 0xFF);
                      GameCanvas.graphics.drawRegion(GameCanvas.images[imageIndex],
                            (data.frameData[spriteIndex * 6 + 1] & 0xFF), (data.frameData[spriteIndex * 6 + 2] & 0xFF),
                            (data.frameData[spriteIndex * 6 + 3] & 0xFF), (data.frameData[spriteIndex * 6 + 4] & 0xFF),
                            GameCanvas.spriteTransforms[transform], drawX, drawY, anchor);
                }
            } else {
                // For other segments the low 7 bits are a type code. Only types 2 and 3 are
                // recorded; other types are ignored.
                imageIndex = data.frameData[spriteIndex * 6 + 0] & 0xFF & 0x7F;
                // it's a rect
                if (imageIndex == 2) {
                    // Halving truncates, so a width of 15 gives halfWidth 7.
                    halfWidth = (data.frameData[spriteIndex * 6 + 3] & 0xFF) / 2;
                    halfHeight = (data.frameData[spriteIndex * 6 + 4] & 0xFF) / 2;
                    if (facingRight) {
                        // The center lies right of drawX when facingRight and left of it otherwise.
                        // It is always below drawY, matching the TOP anchor.
                        rectX[rectCount] = (short) (drawX + halfWidth);
                    } else {
                        rectX[rectCount] = (short) (drawX - halfWidth);
                    }
                    rectY[rectCount] = (short) (drawY + halfHeight);
                    rectHalfW[rectCount] = (short) halfWidth;
                    rectHalfH[rectCount] = (short) halfHeight;
                    rectCount++;
                } else if (imageIndex == 3) {
                    halfWidth = (data.frameData[spriteIndex * 6 + 3] & 0xFF) / 2;
                    halfHeight = (data.frameData[spriteIndex * 6 + 4] & 0xFF) / 2;
                    if (facingRight) {
                        attackBoxX[attackBoxCount] = (short) (drawX + halfWidth);
                    } else {
                        attackBoxX[attackBoxCount] = (short) (drawX - halfWidth);
                    }
                    attackBoxY[attackBoxCount] = (short) (drawY + halfHeight);
                    attackBoxHalfW[attackBoxCount] = (short) halfWidth;
                    attackBoxHalfH[attackBoxCount] = (short) halfHeight;
                    // The 12-bit shape code is byte 1 as the low bits plus the low nibble of byte
                    // 2 as the high bits. For example, bytes 0x8F,0x0F give 0x0F8F = 3983, which
                    // maps to type 1.
                    anchor = (data.frameData[spriteIndex * 6 + 1] & 0xFF) | ((data.frameData[spriteIndex * 6 + 2] & 0xFF & 0x0F) << 8);
                    // Listed codes become small type codes. Any other code is stored unchanged,
                    // and it fits in a short because it is at most 12 bits.
                    if (anchor == 3983) {
                        anchor = 1;
                    } else if (anchor == 3855) {
                        anchor = 2;
                    } else if(anchor == 2056) {
                        anchor = 3;
                    } else if(anchor == 1028) {
                        anchor = 4;
                    }else if(anchor == 4095) {
                        anchor = 33;
                    } else if(anchor == 3276) {
                        anchor = 34;
                    } else if(anchor == 2184) {
                        anchor = 35;
                    } else if(anchor == 1092) {
                        anchor = 36;
                    }
                    attackBoxCode[attackBoxCount] = (short) anchor;
                    attackBoxCount++;
 
        }
      }
    }
        // update frame
        if ((GameCanvas.focusTarget == null || advancesDuringFocus) && GameCanvas.gameMode != 50 && GameCanvas.gameMode != 2 && GameCanvas.gameMode != 3 && GameCanvas.gameMode != 64) {
            frameTick++;
            // frameTick still counts, but a delay of -1 never advances the frame.
            if (frameDelay == -1) {
                return;
            }
            // The frame advances once frameTick passes half the delay. With delay 6 this happens
            // on the 4th draw after loadFrame (tick 4 > 3). With delay 1 it happens on every draw
            // (1 > 0).
            if (frameTick > frameDelay / 2) {
                frameIndex++;
                advanceCount++;
                if (frameIndex < frameEnd) {
                    loadFrame();
                } else {
                    // frameEnd is exclusive, so the frame stays on the last cell. loadFrame is not
                    // called, so frameTick keeps growing and each later draw repeats this step,
                    // still bumping advanceCount.
                    frameIndex--;
                    finished = true;
                }
            }
        }
    }
/**
  * Start playing an animation sequence.
  * Sets finished = false.
  * Records animIndex.
  * Initializes frameIndex to the first cell for that sequence, sets frameEnd and advanceCount to 0, then calls loadFrame().
  */
 public final void playAnimation(int animation) {
        finished = false;
        animIndex = animation;
        // entryOffsets are cumulative, so animation n covers cells from entryOffsets[n] up to but
        // not including entryOffsets[n+1]. animation must be below entryCount.
        frameIndex = data.entryOffsets[animIndex] & 0xFFFF;
        advanceCount = 0;
        frameEnd = data.entryOffsets[animIndex + 1] & 0xFFFF;
        loadFrame();
    }
/** 
  * Load the current frame's state for processing in drawFrames. Called when advancing frames or starting animations.
  * Algorithm:
  * Read the segment id (segmentId) from cellData for the current frameIndex.
  * If the segment id is 0x1FFF, it is a jump entry: cellData[frameIndex*5 + 2] gives the target frame relative to the sequence start; the segment id is then read from the new location.
  * Reset frameTick = 0.
  * Compute entryStart / entryEnd from segmentOffsets (bounds of the entries composing this segment).
  * Read frameDelay from cellData[frameIndex*5 + 2], and if delay == 0 set frameDelay = -1 (no automatic time-based advance).
  */
    public final void loadFrame() {
        segmentId = ((data.cellData[frameIndex * 5 + 0] & 0xFF) | ((data.cellData[frameIndex * 5 + 1] & 0xFF) << 8)) & 0x1FFF;
        // A jump cell's byte 2 is a frame offset from the sequence start. Only one jump is
        // followed.
        if (segmentId == 0x1FFF) {
            frameIndex = (data.entryOffsets[animIndex] & 0xFFFF) + (data.cellData[frameIndex * 5 + 2] & 0xFF);
            segmentId = ((data.cellData[frameIndex * 5 + 0] & 0xFF) | ((data.cellData[frameIndex * 5 + 1] & 0xFF) << 8)) & 0x1FFF;
        }
        frameTick = 0;
        // segmentOffsets has segmentCount+1 entries, so segmentId+1 is valid for any segmentId below
        // segmentCount.
        entryStart = data.segmentOffsets[segmentId] & 0xFFFF;
        entryEnd = data.segmentOffsets[segmentId + 1] & 0xFFFF;
        // The delay is read after any jump, so it comes from the target cell.
        frameDelay = data.cellData[frameIndex * 5 + 2] & 0xFF;
        if (frameDelay == 0) {
            frameDelay = -1;
        }
    }
/**
  * Set the current frame as an offset relative to the sequence start.
  * Recomputes frameIndex = entryOffsets[animIndex] + offset, then loads the frame metadata.
  */
    public final void setFrameOffset(int offset) {
        // finished and frameEnd are left unchanged.
        this.frameIndex = (data.entryOffsets[animIndex] & 0xFFFF) + offset;
        loadFrame();
    }
/**
  * Set frame and immediately read basic frame dims (helper).
  * Loads frame, then navigates cellData → spriteData → frameData to read basic cell width/height and stores frameWidth/frameHeight.
  */
    public final void setFrameAndSize(int offset) {
        this.frameIndex = (data.entryOffsets[animIndex] & 0xFFFF) + offset;
        loadFrame();
        // Only the first entry's region size is taken.
        entryIndex = entryStart;//just take the first entry if any
        spriteIndex = ((data.spriteData[entryIndex * 4 + 0] & 0xFF) | ((data.spriteData[entryIndex * 4 + 1] & 0xFF) << 8)) & 0x1FFF;
        frameWidth = data.frameData[spriteIndex * 6 + 3] & 0xFF;
        frameHeight = data.frameData[spriteIndex * 6 + 4] & 0xFF;
    }
/**
  * Reset skip list so all sprites are drawn.
  * Resets skipIds to -1.
  */
 public final void clearSkips() {
        skipIds[0] = -1;
        skipIds[1] = -1;
    }
}
