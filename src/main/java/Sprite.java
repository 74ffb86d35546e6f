/*
 * Holds one sprite's geometry. Tiles are source rectangles on an image page; frames are built from
 * cells that each place a tile or a nested frame; sequences are lists of points, each choosing a
 * frame with an offset, a tick count and a flag mask. loadData fills these parallel arrays from
 * the ResourceReader stream in a fixed order, with integer widths chosen by bits of the leading
 * flags word. loadFromBytes attaches the IndexedImage that tiles are drawn from. drawPoint leads
 * to drawFrameOriented and then to drawTile, so loadData and loadFromBytes must both have run
 * first.
 */
import javax.microedition.lcdui.Graphics;

class Sprite {
    /**
     * Format bits read first by loadData; each tested bit switches a field between byte and short
     * storage or marks an optional section as present.
     */
    short flags;
    short tileCount;
    byte[] tileXs;
    short[] tileYs;
    byte[] tileWidths;
    byte[] tileHeights;
    short frameCount;
    byte[] framePivotXs;
    short[] framePivotYsWide;
    byte[] framePivotYs;
    byte[] frameWidths;
    byte[] frameHeights;
    short[] frameCellCounts;
    /**
     * Index of each frame's first cell in the cell arrays, a running sum of frameCellCounts.
     */
    short[] frameCellStarts;
    short[] cellTileIds;
    short[] cellXsWide;
    byte[] cellXs;
    short[] cellYsWide;
    byte[] cellYs;
    byte[] cellFlags;
    short seqCount;
    /**
     * Index of each sequence's first point in the point arrays.
     */
    short[] seqPointStarts;
    byte[] seqLengths;
    short[] pointIds;
    short[] pointXs;
    short[] pointYs;
    byte[] pointTicks;
    byte[] pointMasks;
    /**
     * Page of renderer that the tile rectangles refer to; it is selected before every tile draw.
     */
    int pageIndex;
    IndexedImage renderer;

    void clear() {
        this.tileXs = null;
        this.tileYs = null;
        this.tileWidths = null;
        this.tileHeights = null;
        this.frameWidths = null;
        this.frameHeights = null;
        this.framePivotXs = null;
        this.framePivotYsWide = null;
        this.framePivotYs = null;
        this.cellTileIds = null;
        this.cellXsWide = null;
        this.cellXs = null;
        this.cellYsWide = null;
        this.cellYs = null;
        this.cellFlags = null;
        this.seqLengths = null;
        this.pointIds = null;
        this.pointXs = null;
        this.pointYs = null;
        this.pointTicks = null;
        this.pointMasks = null;
        this.frameCellCounts = null;
    }

    void releaseRenderer() {
        this.renderer = null;
    }

    /**
     * The stream must already sit at this sprite's data, and the reads below happen strictly in
     * order, so adding or moving a read shifts every later field. Bit 0x4 widens the tile count,
     * 0x2 tile Y, 0x8 the frame count and point frame ids, 0x2000 frame pivot Y and point Y,
     * 0x4000 and 0x8000 cell X and Y, and 0x1000 point X. Bit 0x80 marks frame sizes, 0x40 cell
     * flags and point masks, and 0x20 point offsets.
     */
    void loadData() {
        clear();
        short s = ResourceReader.readShort();
        this.flags = s;
        s = (s & 0x4) == 0 ? ResourceReader.readUnsignedByte() : ResourceReader.readShort();
        this.tileCount = s;
        this.tileXs = new byte[s];
        this.tileYs = new short[this.tileCount];
        this.tileWidths = new byte[this.tileCount];
        this.tileHeights = new byte[this.tileCount];
        int i;
        for (i = 0; i < this.tileCount; i++) {
            // Tile X, width and height are read unsigned and stored in bytes, so readers mask them
            // with 255 to recover 0..255.
            this.tileXs[i] = (byte)ResourceReader.readUnsignedByte();
        }
        for (i = 0; i < this.tileCount; i++) {
            this.tileYs[i] = (this.flags & 0x2) == 0 ? ResourceReader.readUnsignedByte() : ResourceReader.readShort();
        }
        for (i = 0; i < this.tileCount; i++) {
            this.tileWidths[i] = (byte)ResourceReader.readUnsignedByte();
        }
        for (i = 0; i < this.tileCount; i++) {
            this.tileHeights[i] = (byte)ResourceReader.readUnsignedByte();
        }
        this.frameCount = (this.flags & 0x8) == 0 ? ResourceReader.readUnsignedByte() : ResourceReader.readShort();
        this.framePivotXs = new byte[this.frameCount];
        if ((this.flags & 0x2000) == 0) {
            this.framePivotYs = new byte[this.frameCount];
        } else {
            this.framePivotYsWide = new short[this.frameCount];
        }
        this.frameWidths = new byte[this.frameCount];
        this.frameHeights = new byte[this.frameCount];
        this.frameCellCounts = new short[this.frameCount];
        // Without bit 0x80, frame widths and heights stay 0.
        if ((this.flags & 0x80) != 0) {
            for (i = 0; i < this.frameCount; i++) {
                this.frameWidths[i] = (byte)ResourceReader.readUnsignedByte();
            }
            for (i = 0; i < this.frameCount; i++) {
                this.frameHeights[i] = (byte)ResourceReader.readUnsignedByte();
            }
        }
        for (i = 0; i < this.frameCount; i++) {
            this.framePivotXs[i] = ResourceReader.readByte();
        }
        for (i = 0; i < this.frameCount; i++) {
            if ((this.flags & 0x2000) == 0) {
                this.framePivotYs[i] = ResourceReader.readByte();
            } else {
                this.framePivotYsWide[i] = ResourceReader.readShort();
            }
        }
        int count = 0;
        this.frameCellStarts = new short[this.frameCount];
        for (i = 0; i < this.frameCount; i++) {
            this.frameCellCounts[i] = ResourceReader.readShort();
            this.frameCellStarts[i] = (short)count;
            // Counts are masked with 0xFFFF so they are read as unsigned; counts 3, 2 and 4 give
            // starts 0, 3 and 5 and 9 cells in all.
            count += this.frameCellCounts[i] & '\uffff';
        }
        this.cellTileIds = new short[count];
        if ((this.flags & 0x4000) == 0) {
            this.cellXs = new byte[count];
        } else {
            this.cellXsWide = new short[count];
        }
        if ((this.flags & 0x8000) == 0) {
            this.cellYs = new byte[count];
        } else {
            this.cellYsWide = new short[count];
        }
        this.cellFlags = new byte[count];
        if ((this.flags & 0x40) != 0) {
            for (i = 0; i < count; i++) {
                this.cellFlags[i] = ResourceReader.readByte();
            }
        }
        for (i = 0; i < count; i++) {
            this.cellTileIds[i] = ResourceReader.readShort();
        }
        for (i = 0; i < count; i++) {
            if ((this.flags & 0x4000) == 0) {
                // Narrow cell coordinates are read unsigned but stored in signed bytes, so 200
                // comes back as -56 through getCellX and getCellY.
                this.cellXs[i] = (byte)ResourceReader.readUnsignedByte();
            } else {
                this.cellXsWide[i] = ResourceReader.readShort();
            }
        }
        for (i = 0; i < count; i++) {
            if ((this.flags & 0x8000) == 0) {
                this.cellYs[i] = (byte)ResourceReader.readUnsignedByte();
            } else {
                this.cellYsWide[i] = ResourceReader.readShort();
            }
        }
        this.seqCount = ResourceReader.readUnsignedByte();
        this.seqLengths = new byte[this.seqCount];
        this.seqPointStarts = new short[this.seqCount];
        count = 0;
        for (i = 0; i < this.seqCount; i++) {
            this.seqLengths[i] = ResourceReader.readByte();
            this.seqPointStarts[i] = (short)count;
            // Lengths are masked with 255, so each sequence holds at most 255 points.
            count += this.seqLengths[i] & 255;
        }
        // When no sequence has points, the point arrays stay null and the loops below do nothing.
        if (count > 0) {
            this.pointXs = new short[count];
            this.pointYs = new short[count];
            this.pointTicks = new byte[count];
            this.pointMasks = new byte[count];
            this.pointIds = new short[count];
        }
        for (i = 0; i < count; i++) {
            this.pointIds[i] = (this.flags & 0x8) == 0 ? ResourceReader.readUnsignedByte() : ResourceReader.readShort();
        }
        for (i = 0; i < count; i++) {
            this.pointTicks[i] = ResourceReader.readByte();
            // A stored tick of 255 becomes 0.
            if ((this.pointTicks[i] & 255) == 255) {
                this.pointTicks[i] = 0;
            }
        }
        if ((this.flags & 0x20) != 0) {
            for (i = 0; i < count; i++) {
                // Narrow point offsets are read as signed bytes, unlike the narrow cell offsets.
                this.pointXs[i] = (this.flags & 0x1000) == 0 ? ResourceReader.readByte() : ResourceReader.readShort();
            }
            for (i = 0; i < count; i++) {
                this.pointYs[i] = (this.flags & 0x2000) == 0 ? ResourceReader.readByte() : ResourceReader.readShort();
            }
        }
        if ((this.flags & 0x40) != 0) {
            for (i = 0; i < count; i++) {
                this.pointMasks[i] = ResourceReader.readByte();
            }
        }
        // One trailing byte is read and discarded, so the stream ends past the whole record.
        ResourceReader.readByte();
    }

    /**
     * Replaces any previous renderer with a new IndexedImage loaded from image starting at offset.
     */
    void loadFromBytes(byte[] image, int offset) {
        releaseRenderer();
        this.renderer = new IndexedImage();
        this.renderer.load(image, offset);
    }

    /**
     * A negative point draws nothing. Otherwise the point's frame is drawn at its offset from x,
     * y, with flags XORed by the point's mask, so the mask can toggle flag bits for each point.
     */
    void drawPoint(Graphics g, int seq, int point, int x, int y, int flags) {
        if (point < 0) {
            return;
        }
        int i = this.seqPointStarts[seq] + point;
        drawFrame(g, this.pointIds[i], x + this.pointXs[i], y + this.pointYs[i], flags ^ this.pointMasks[i]);
    }

    void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        drawFrameOriented(g, frame, x, y, flags, true);
    }

    /**
     * When atPivot is true, x, y is the pivot; when false, the pivot is added first, so
     * unmirrored, x, y becomes the top-left corner. Flag bit 0x1 mirrors horizontally about the
     * pivot, and bit 0x2 raises the frame by half its height.
     */
    void drawFrameOriented(Graphics g, int frame, int x, int y, int flags, boolean atPivot) {
        if (frame < 0) {
            return;
        }
        if (!atPivot) {
            x += frameOffsetX(frame);
            y += frameOffsetY(frame);
        }
        // Example: width 20, pivot X 5 and x 100 put the left edge at 95 normally and at 85
        // mirrored, so the pivot lands 5 pixels from the right edge instead of the left.
        if ((flags & 0x1) == 0) {
            x -= frameOffsetX(frame);
        } else {
            x = x - (this.frameWidths[frame] & 255) + frameOffsetX(frame);
        }
        y -= frameOffsetY(frame);
        if ((flags & 0x2) != 0) {
            y -= (this.frameHeights[frame] & 255) >> 1;
        }
        short firstCell = this.frameCellStarts[frame];
        // Cells are drawn from last to first, so cell 0 is painted last and ends up on top.
        for (int i = (this.frameCellCounts[frame] & '\uffff') - 1; i >= 0; i--) {
            int tile = this.cellTileIds[firstCell + i];
            // Mirrored cells measure their offset from the right edge and then subtract the tile
            // width. With the frame above, a 6-pixel tile at cell X 2 starts at 97 either way,
            // since 95+2 and 85+20-2-6 both give 97, its mirror image about the pivot at 100.
            int drawX = (flags & 0x1) == 0 ? x + getCellX(frame, i) : x + (this.frameWidths[frame] & 255) - getCellX(frame, i);
            if ((flags & 0x1) != 0 && (this.cellFlags[firstCell + i] & 0x4) == 0) {
                drawX -= this.tileWidths[tile] & 255;
            }
            int drawY = y + getCellY(frame, i);
            // Cell flag 0x4 makes the cell's id name another frame of this sprite, which is drawn
            // recursively with the combined flags; otherwise the id names a tile.
            if ((this.cellFlags[firstCell + i] & 0x4) == 0) {
                drawTile(g, tile, drawX, drawY, flags ^ this.cellFlags[firstCell + i]);
            } else {
                if (((flags ^ this.cellFlags[firstCell + i]) & 0x1) != 0) {
                    // When the combined flags mirror a nested frame, drawX moves left by twice
                    // that frame's pivot X minus its width before the nested call applies its own
                    // mirroring.
                    drawX -= (frameOffsetX(tile) << 1) - frameWidth(tile);
                }
                drawFrame(g, tile, drawX, drawY, flags ^ this.cellFlags[firstCell + i]);
            }
        }
    }

    /**
     * Only bits 0x1 and 0x2 of flags reach the renderer; the source rectangle comes from the tile
     * arrays, with X, width and height unsigned.
     */
    void drawTile(Graphics g, int tileIndex, int x, int y, int flags) {
        int srcX = this.tileXs[tileIndex] & 255;
        short srcY = this.tileYs[tileIndex];
        int w = this.tileWidths[tileIndex] & 255;
        int h = this.tileHeights[tileIndex] & 255;
        byte pixelFlags = 0;
        if ((flags & 0x1) != 0) {
            pixelFlags = (byte)(pixelFlags | 0x1);
        }
        if ((flags & 0x2) != 0) {
            pixelFlags = (byte)(pixelFlags | 0x2);
        }
        this.renderer.setFrame(this.pageIndex);
        this.renderer.drawClipped(g, srcX, srcY, w, h, pixelFlags, x, y, 0);
    }

    int frameOffsetX(int frame) {
        return this.framePivotXs[frame];
    }

    /**
     * Pivot Y comes from the byte or the short array depending on bit 0x2000, matching how
     * loadData stored it.
     */
    int frameOffsetY(int frame) {
        return (this.flags & 0x2000) == 0 ? this.framePivotYs[frame] : this.framePivotYsWide[frame];
    }

    int frameWidth(int frame) {
        return this.frameWidths[frame] & 255;
    }

    int frameHeight(int frame) {
        return this.frameHeights[frame] & 255;
    }

    /**
     * Height of the frame that point number point of sequence seq refers to.
     */
    int pointFrameHeight(int seq, int point) {
        return this.frameHeights[this.pointIds[this.seqPointStarts[seq] + point]] & 255;
    }

    /**
     * cell counts from the frame's first cell; bit 0x4000 picks the wide or narrow array, as in
     * loadData.
     */
    int getCellX(int frame, int cell) {
        return (this.flags & 0x4000) == 0 ? this.cellXs[this.frameCellStarts[frame] + cell] : this.cellXsWide[this.frameCellStarts[frame] + cell];
    }

    int getCellY(int frame, int cell) {
        return (this.flags & 0x8000) == 0 ? this.cellYs[this.frameCellStarts[frame] + cell] : this.cellYsWide[this.frameCellStarts[frame] + cell];
    }
}
