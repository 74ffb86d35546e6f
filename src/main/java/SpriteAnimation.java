import javax.microedition.lcdui.Graphics;

/* Animated instance of a sprite */

class SpriteAnimation
{
	/* Parent sprite, points to a single sprite animation */
	
	Sprite sprite;	
	
	/* Current animation sequence to draw */
	
	int sequence = -1;
	
	/* Offset in the animation stream */
	 
	int pointIndex;
		
	/* Number of ticks elapsed in the animation */
	
	int elapsed;
	
	/* Number of ticks spent on the current frame */
	
	int tickCount;	
	
	/* Point type of the animation */
	
	byte type;
	
	/* Boolean is the animation complete */
	
	boolean finished;
	
	/* Position of the animation on the canvas */
	
	int prevX;
	
	int prevY;
	
	/**
	 * Positions are fixed point with 10 fractional bits: setPosition(3, 5) stores 3072 and 5120.
	 * Coordinates beyond about two million overflow.
	 */
	int fixedX;
	
	int fixedY;
	
	/* Point rendering flags */
	
	int flags;	
	
	/* Page index passed to the sprite when drawing */
	
	byte pageIndex;

	SpriteAnimation()
	{
		
	}
	
	SpriteAnimation(int type, Sprite sprite)
	{
		this.sprite = sprite;
		this.type = (byte)type;
	}
	
	void advance()
	{
		// Flag 0x100 freezes everything, including prevX and prevY. Flag 0x200 still records the
		// previous position but holds the frame.
		if ((flags & 0x100) != 0x0)
			return;
		
		prevX = fixedX;
		prevY = fixedY;
		
		if ((flags & 0x200) == 0x00)
			step();
	}
	
	/* Draw the sprite type at the specified point */
	
	void draw(Graphics graphics)
	{
		if (sprite == null || sequence == -1)
			return;
		
		sprite.pageIndex = pageIndex;
		sprite.drawPoint(graphics, sequence, pointIndex, getX(), getY(), flags);
	}
	
	/* Set the animation to the specified sequence index */
	
	void setSequence(short seq)
	{
		// Setting the current sequence again does not restart it; call reset for that.
		if (seq == sequence)
			return;

		sequence = seq;
		reset();
		onFrameChange();		
	}
	
	/* Set the type data offset to the begining */
	
	void reset()
	{
		elapsed = 0;
		pointIndex = 0;
		tickCount = 0;	
		finished = false;
	}
	
	/* Is the animation complete? */
	
	boolean isDone()
	{		
		// Also true before the first step, since elapsed starts at 0.
		return elapsed == 0 || finished;
	}
	
	/* Step one frame of animation, calls an event when frame changes */
	
	void step()
	{		
		if (sprite == null || sequence == -1)
			return;	
		
		// A tick count of zero marks a point the animation stops on. It sets finished and stays
		// there.
		int ticks = sprite.pointTicks[sprite.seqPointStarts[sequence] + pointIndex] & 0xff;
		
		if (ticks == 0x0)
		{					
			elapsed = 0;
			finished = true;
			return;
		}
		
		elapsed++;
		tickCount++;
		
		if (tickCount >= ticks)
		{
			tickCount = 0;			
			pointIndex++;
			
			// Past the last point it wraps to 0 and keeps stepping on later calls. finished stays
			// true until reset.
			if (pointIndex >= sprite.seqLengths[sequence])
			{				
				finished = true;
				elapsed = 0;
				pointIndex = 0;
				tickCount = 0;
			}	
			
			/* Frame change in the animation */
			
			onFrameChange();
		}
	}
	
	/* Event to be overridden by the sub-class */
	
	void onFrameChange()
	{
		
	}
	
	/* Set the insertion point where the animation is to be rendered each frame */
	
	void setPosition(int x, int y)
	{				
		fixedX = x << 10;
		fixedY = y << 10;
	}
	
	int getX()
	{
		// The arithmetic shift rounds toward negative infinity, so a fixed value of -1 gives -1.
		return fixedX >> 10;
	}
	
	int getY()
	{
		return fixedY >> 10;
	}
}
