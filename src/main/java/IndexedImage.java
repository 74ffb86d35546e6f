import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Handles indexed images and animation data.
 */
class IndexedImage
{
	/* Array of images for each frame */
	
	protected Image [] frames;
	
	/* Number of images in the animation */
	
	protected int frameCount;
	
	/* Number colors in the color table */
	
	protected int colorCount;
	
	/* Width and height of the image sequence */
	
	public int width;
	
	public int height;
	
	/* Used in parsing the file source */
	
	protected byte [] rawData;
	
	/* Format of the data is bitmap or palette */
	
	protected byte format;
	
	/* The index of the current frame in use */
	
	protected int currentFrame = -1;
	
	/* Source palette data */
	
	protected int [][] palettes;
	
	protected byte [][] paletteRows;
	
	/* Pixels for the animation frame */
	
	protected byte [] pixels;
	
	/* Size of the pixel data */
	
	protected int dataLength;
	
	/* Size of palette table */
	
	protected int paletteSize;
	
	/**
	 * Layout: one color-count byte (0 means 256), then frameCount * colorCount four-byte
	 * little-endian colors, then 16-bit little-endian width and height, then one palette index
	 * byte per pixel. frameCount must be set before this is called.
	 */
	void readPalette(byte [] data, int offset)
	{
		int i, j;		
		
		colorCount = data[offset++] & 0xff;
		
		// if color table is zero set the default to 256
		
		if (colorCount == 0)
			colorCount = 256;		
		
		/* Allocate memory for the palettes */

		palettes = new int[frameCount][colorCount];
				
		for (i = 0; i < frameCount; i++)
		{							
			for (j = 0; j < colorCount; j++)
			{
				// Stored as a little-endian int and later passed to createRGBImage as ARGB, so the
				// top byte is alpha.
				palettes[i][j] = (data[offset] & 0xff) |
				((data[offset + 1] & 0xff) << 8) |
				((data[offset + 2] & 0xff) << 16) |
				((data[offset + 3] & 0xff) << 24);				
				
				offset += 4;
			}
		}
		
		/* Read in the width and height */
		
		width = (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
		height = (data[offset + 2] & 0xff) | ((data[offset + 3] & 0xff) << 8);				
		offset += 4;
		
		/* Allocate memory for the image pixels and read */
		
		int size = width * height;		
		
		pixels = new byte[size];		
		
		for (i = 0; i < size; i++)
		{
			pixels[i] = data[offset];
			offset++;
		}		
	}
	
	/* Build up an image frame from the palette row */
	
	void buildFrame(int frame)
	{
		int size;		
		
		size = width * height;		
		
		int [] frameData = new int[size];
		
		for (int i = 0; i < size; i++)
		{
			// The mask keeps indices above 127 from going negative. An index at or above
			// colorCount throws.
			frameData[i] = palettes[frame][pixels[i] & 0xff];
		}		
		
		// Alpha processing is on, so palette entries with a low top byte draw transparent.
		frames[frame] = Image.createRGBImage(frameData, width, height, true);
		frameData = null;
		System.gc();		
	}
	
	/* Draws an animation frame */
	
	void drawFrame(Graphics graphics, int x, int y, int anchor)
	{
		graphics.drawImage(frames[currentFrame], x, y, anchor);
	}
	
	void drawFlipped(Graphics graphics, int x, int y,int width, int height,
				 int mirror, int destX,
				 int destY, int anchor)
	{
		int transform;

		transform = 0;
		// Mirror bit 0 maps to a horizontal mirror (2) and bit 1 to a vertical flip (1). With both
		// set the transform is 3, which is a 180 degree rotation.
		if (( mirror & 1) != 0)
			transform |= 2;
		if (( mirror & 2) != 0)
			transform |= 1;		
		
		graphics.drawRegion(frames[currentFrame], x, y, width, height, transform, destX,
					    destY, anchor);		
	}
	
	/* Load and create an indexed image sequence */
	
	void load(byte [] data, int offset)
	{
		parse(data, offset, false);
	}
	
	void parse(byte [] data, int offset, boolean retainPalette)
	{
		int i, j;
		
		/* Read the header */
		
		frameCount = (byte)(data[offset] & 0xf);		
		
		format = (byte)(data[offset] & 0x30);
		
		if (format == 16)
		{}
		
		if (format == 32)
		{
			// The palette data starts right after the header byte.
			readPalette(data, offset + 1);
		}
		
		/* Allocate memory for frames */
		
		frames = new Image[frameCount];
		
		/* Create the animation frames from encoded image data */
				
		if (format == 0)
		{
			// Format 0 header: a four-byte little-endian data length, then a two-byte
			// little-endian palette size, then the encoded image bytes.
			dataLength = (data[offset + 1] & 0xff) | ((data[offset + 2] & 0xff) << 8) |	((data[offset + 3] & 0xff) << 16) | ((data[offset + 4] 	& 0xff) << 24);					
									
			paletteSize = (data[offset + 5] & 0xff) | ((data[offset + 6] & 0xff) << 8);			
								
			offset += 7;
			
			/* Allocte space for pixel data */
			
			pixels = new byte[dataLength];			
			
			/* Read in the pixel data */
			
			for (i = 0; i < dataLength; i++)
			{
				pixels[i] = (byte)(data[offset] & 0xff);
				offset++;
			}			
			
			/* Scan out the image width & height */
			
			width = ((pixels[18] & 0xff) << 8) | (pixels[19] & 0xff);			
			
			// Width and height are read big-endian from fixed offsets inside the encoded image, so
			// every source must share that layout.
			height = ((pixels[22] & 0xff) << 8) | (pixels[23] & 0xff);	
			
			/* Pull the color table so each color table will contain unique data */			
			
			if (frameCount > 1)
			{								
				// Frame 0 takes its table from inside the encoded image. Each other frame's table
				// follows the image data, paletteSize bytes per frame.
				paletteRows = new byte[frameCount][paletteSize];			
			
				for (i = 0; i < paletteSize; i++)
				{
					paletteRows[0][i] = pixels[33 + i];
				}								
				
				/* Read in color tables for all the other frames */
				
				for (i = 1; i < frameCount; i++)
				{
					for (j = 0; j < paletteSize; j++)
					{
						paletteRows[i][j] = (byte)(data[offset] & 0xff);
						offset++;
					}
				}
			}
			else if (retainPalette)
			{
				paletteRows = new byte[1][paletteSize];			
			
				for (i = 0; i < paletteSize; i++)
				{
					paletteRows[0][i] = pixels[33 + i];
				}
			}
		}
			
		/* A single frame is built right away */	
		
		if (frameCount == 1)
		{
			// A single frame is built now and its source dropped. Multi-frame images keep pixels
			// so frames can be built on demand.
			setFrame(0);			
			
			/* Flush the resources */
			
			release(retainPalette);
		}	
	}
	
	/* Set the image sequence to the specified frame */
	
	void setFrame(int frame)
	{
		// An index past the end is ignored; a negative index throws.
		if (frame >= frameCount)
			return;		
		
		if (frames[frame] == null)
			ensureFrame(frame);		

		// currentFrame stays -1 until a frame is set, and drawing before that throws.
		currentFrame = frame;		
	}
	
	void ensureFrame(int frame)
	{
		if (frame >= frameCount)
			return;
		
		/* If the image is paletted, allocate and build frame */
		
		if (format == 32)
		{
			if (frames[frame] == null)
				buildFrame(frame);

			return;
		}

		/* Switch the palette to the newly read frame */
		
		if (frameCount > 1)
		{
			for (int i = 0; i < paletteSize; i++)
			{
				// This patches the shared buffer in place, so the image has to be created before
				// the next frame swaps its table in. Frames are cached, so each swap happens once.
				pixels[33 + i] = paletteRows[frame][i];
			}							
		}
		frames[frame] = Image.createImage(pixels, 0, dataLength);		
	}
	
	/* Draws a clipped portion of the animation */
	
	void drawClipped(Graphics graphics,int left, int top, int width, int height,
					int mirror,
					int destX, int destY, int anchor)
	{
		/* Do nothing if not on screen */
		
		if (left >= this.width)
			return;
		if (top >= this.height)
			return;
		if (left + width <= 0)
			return;
		if (top + height<= 0)
			return;
		
		/* Clip to image rectangle */
		
		if (left < 0)
		{
			width += left;
			left = 0;
		}
		if (top < 0)
		{
			height += top;
			top = 0;
		}
		// Clamp to the image's right edge. For a 40-wide image with left 30 and width 20, width
		// becomes 10.
		if (left + width >= this.width)
			width = this.width - left;		
		
		if (top + height >= this.height)
			height = this.height - top;				
		
		if (format == 32)
		{
			drawFlipped(graphics, left, top, width, height, mirror, destX, destY, anchor);
			return;
		}		
		
		// This replaces the caller's clip and does not restore it. Offsetting the whole image by
		// left and top puts the wanted region at destX, destY.
		graphics.setClip(destX, destY, width, height);
		
		// For encoded images nothing is drawn when mirror bit 0 is set.
		if ((mirror & 1) == 0)			
				graphics.drawImage(frames[currentFrame], destX - left, destY - top, anchor);
	}

	void release(boolean retainPalette)
	{
				
		// After this, frames that were not yet built cannot be built.
		rawData = null;
		
		if (retainPalette == false)
		{
			palettes = null;
			paletteRows = null;
		}
		
		pixels = null;
		
		System.gc();		
	}
}
