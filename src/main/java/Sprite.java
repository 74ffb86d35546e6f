import javax.microedition.lcdui.Graphics;

class Sprite {
    short flags;
    short entryCount;
    byte[] tileIds;
    short[] tileParams;
    byte[] tileWidths;
    byte[] tileHeights;
    short frameCount;
    byte[] frameWidths;
    short[] frameHeightsWide;
    byte[] frameHeights;
    byte[] frameOffsetsX;
    byte[] frameOffsetsY;
    short[] frameCellCounts;
    short[] frameCellStarts;
    short[] cellTileIds;
    short[] cellXsWide;
    byte[] cellXs;
    short[] cellYsWide;
    byte[] cellYs;
    byte[] cellFlags;
    short seqCount;
    short[] frameSeqStarts;
    byte[] seqLengths;
    short[] pointIds;
    short[] pointXs;
    short[] pointYs;
    byte[] pointAttrs;
    byte[] pointMasks;
    int pageIndex;
    IndexedImage renderer;

    void clear() {
        this.tileIds = null;
        this.tileParams = null;
        this.tileWidths = null;
        this.tileHeights = null;
        this.frameOffsetsX = null;
        this.frameOffsetsY = null;
        this.frameWidths = null;
        this.frameHeightsWide = null;
        this.frameHeights = null;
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
        this.pointAttrs = null;
        this.pointMasks = null;
        this.frameCellCounts = null;
    }

    void releaseRenderer() {
        this.renderer = null;
    }

    void loadData() {
        clear();
        short s = ResourceReader.readShort();
        this.flags = s;
        s = (s & 0x4) == 0 ? ResourceReader.readUnsignedByte() : ResourceReader.readShort();
        this.entryCount = s;
        this.tileIds = new byte[s];
        this.tileParams = new short[this.entryCount];
        this.tileWidths = new byte[this.entryCount];
        this.tileHeights = new byte[this.entryCount];
        int i;
        for (i = 0; i < this.entryCount; i++) {
            this.tileIds[i] = (byte)ResourceReader.readUnsignedByte();
        }
        for (i = 0; i < this.entryCount; i++) {
            this.tileParams[i] = (this.flags & 0x2) == 0 ? (short)ResourceReader.readUnsignedByte() : ResourceReader.readShort();
        }
        for (i = 0; i < this.entryCount; i++) {
            this.tileWidths[i] = (byte)ResourceReader.readUnsignedByte();
        }
        for (i = 0; i < this.entryCount; i++) {
            this.tileHeights[i] = (byte)ResourceReader.readUnsignedByte();
        }
        this.frameCount = (this.flags & 0x8) == 0 ? (short)ResourceReader.readUnsignedByte() : ResourceReader.readShort();
        this.frameWidths = new byte[this.frameCount];
        if ((this.flags & 0x2000) == 0) {
            this.frameHeights = new byte[this.frameCount];
        } else {
            this.frameHeightsWide = new short[this.frameCount];
        }
        this.frameOffsetsX = new byte[this.frameCount];
        this.frameOffsetsY = new byte[this.frameCount];
        this.frameCellCounts = new short[this.frameCount];
        if ((this.flags & 0x80) != 0) {
            for (i = 0; i < this.frameCount; i++) {
                this.frameOffsetsX[i] = (byte)ResourceReader.readUnsignedByte();
            }
            for (i = 0; i < this.frameCount; i++) {
                this.frameOffsetsY[i] = (byte)ResourceReader.readUnsignedByte();
            }
        }
        for (i = 0; i < this.frameCount; i++) {
            this.frameWidths[i] = ResourceReader.readByte();
        }
        for (i = 0; i < this.frameCount; i++) {
            if ((this.flags & 0x2000) == 0) {
                this.frameHeights[i] = ResourceReader.readByte();
            } else {
                this.frameHeightsWide[i] = ResourceReader.readShort();
            }
        }
        int count = 0;
        this.frameCellStarts = new short[this.frameCount];
        for (i = 0; i < this.frameCount; i++) {
            this.frameCellCounts[i] = ResourceReader.readShort();
            this.frameCellStarts[i] = (short)count;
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
        this.seqCount = (short)ResourceReader.readUnsignedByte();
        this.seqLengths = new byte[this.seqCount];
        this.frameSeqStarts = new short[this.seqCount];
        count = 0;
        for (i = 0; i < this.seqCount; i++) {
            this.seqLengths[i] = ResourceReader.readByte();
            this.frameSeqStarts[i] = (short)count;
            count += this.seqLengths[i] & 255;
        }
        if (count > 0) {
            this.pointXs = new short[count];
            this.pointYs = new short[count];
            this.pointAttrs = new byte[count];
            this.pointMasks = new byte[count];
            this.pointIds = new short[count];
        }
        for (i = 0; i < count; i++) {
            this.pointIds[i] = (this.flags & 0x8) == 0 ? (short)ResourceReader.readUnsignedByte() : ResourceReader.readShort();
        }
        for (i = 0; i < count; i++) {
            this.pointAttrs[i] = ResourceReader.readByte();
            if ((this.pointAttrs[i] & 255) == 255) {
                this.pointAttrs[i] = (byte)0;
            }
        }
        if ((this.flags & 0x20) != 0) {
            for (i = 0; i < count; i++) {
                this.pointXs[i] = (this.flags & 0x1000) == 0 ? (short)ResourceReader.readByte() : ResourceReader.readShort();
            }
            for (i = 0; i < count; i++) {
                this.pointYs[i] = (this.flags & 0x2000) == 0 ? (short)ResourceReader.readByte() : ResourceReader.readShort();
            }
        }
        if ((this.flags & 0x40) != 0) {
            for (i = 0; i < count; i++) {
                this.pointMasks[i] = ResourceReader.readByte();
            }
        }
        ResourceReader.readByte();
    }

    void loadFromBytes(byte[] image, int length) {
        releaseRenderer();
        this.renderer = new IndexedImage();
        this.renderer.load(image, length);
    }

    void drawPoint(Graphics g, int frame, int point, int x, int y, int flags) {
        if (point < 0) {
            return;
        }
        int i = this.frameSeqStarts[frame] + point;
        drawFrame(g, this.pointIds[i], x + this.pointXs[i], y + this.pointYs[i], flags ^ this.pointMasks[i]);
    }

    void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        drawFrameOriented(g, frame, x, y, flags, true);
    }

    void drawFrameOriented(Graphics g, int frame, int x, int y, int flags, boolean topLeft) {
        if (frame < 0) {
            return;
        }
        if (!topLeft) {
            x += frameOffsetX(frame);
            y += frameOffsetY(frame);
        }
        if ((flags & 0x1) == 0) {
            x -= frameOffsetX(frame);
        } else {
            x = x - (this.frameOffsetsX[frame] & 255) + frameOffsetX(frame);
        }
        y -= frameOffsetY(frame);
        if ((flags & 0x2) != 0) {
            y -= (this.frameOffsetsY[frame] & 255) >> 1;
        }
        short s = this.frameCellStarts[frame];
        int priority = 0;
        for (int i = (this.frameCellCounts[frame] & '\uffff') - 1; i >= 0; i--) {
            int tile = this.cellTileIds[s + i];
            int drawX = (flags & 0x1) == 0 ? x + getCellX(frame, i) : x + (this.frameOffsetsX[frame] & 255) - getCellX(frame, i);
            if ((flags & 0x1) != 0 && (this.cellFlags[s + i] & 0x4) == 0) {
                drawX -= this.tileWidths[tile] & 255;
            }
            int drawY = y + getCellY(frame, i);
            if ((this.cellFlags[s + i] & 0x4) == 0) {
                drawTile(g, tile, drawX, drawY, flags ^ this.cellFlags[s + i]);
            } else {
                if (((flags ^ this.cellFlags[s + i]) & 0x1) != 0) {
                    drawX -= (frameOffsetX(tile) << 1) - frameWidth(tile);
                }
                drawFrame(g, tile, drawX, drawY, flags ^ this.cellFlags[s + i]);
            }
        }
    }

    void drawTile(Graphics g, int tileIndex, int x, int y, int flags) {
        int tile = this.tileIds[tileIndex] & 255;
        short frame = this.tileParams[tileIndex];
        int w = this.tileWidths[tileIndex] & 255;
        int h = this.tileHeights[tileIndex] & 255;
        byte pixelFlags = (byte)0;
        if ((flags & 0x1) != 0) {
            pixelFlags = (byte)(pixelFlags | 0x1);
        }
        if ((flags & 0x2) != 0) {
            pixelFlags = (byte)(pixelFlags | 0x2);
        }
        this.renderer.setFrame(this.pageIndex);
        this.renderer.drawClipped(g, tile, frame, w, h, pixelFlags, x, y, 0);
    }

    int frameOffsetX(int frame) {
        return this.frameWidths[frame];
    }

    int frameOffsetY(int frame) {
        return (this.flags & 0x2000) == 0 ? this.frameHeights[frame] : this.frameHeightsWide[frame];
    }

    int frameWidth(int frame) {
        return this.frameOffsetsX[frame] & 255;
    }

    int frameHeight(int frame) {
        return this.frameOffsetsY[frame] & 255;
    }

    int getCellOffsetY(int frame, int point) {
        return this.frameOffsetsY[this.pointIds[this.frameSeqStarts[frame] + point]] & 255;
    }

    int getCellX(int frame, int point) {
        return (this.flags & 0x4000) == 0 ? this.cellXs[this.frameCellStarts[frame] + point] : this.cellXsWide[this.frameCellStarts[frame] + point];
    }

    int getCellY(int frame, int point) {
        return (this.flags & 0x8000) == 0 ? this.cellYs[this.frameCellStarts[frame] + point] : this.cellYsWide[this.frameCellStarts[frame] + point];
    }
}
