/*
 * Implements a scrollable list widget for a MIDP canvas, with optional row badges, marks, per-row
 * panels, sliders and arrows, plus static helpers that draw panels, frames, sliders and gradients.
 * load stores the caller's arrays and settings, then runs computeItemWidth and layout. layout
 * derives row height, column width, visible row count and top offset, then calls computeColumns,
 * placeArrows and clampScroll in that order. handleInput moves either the cursor or the first
 * visible row under a 500 ms throttle shared by all instances, and can run per-row commands. paint
 * reads the derived fields to draw rows, panels and badges.
 */
import javax.microedition.lcdui.Graphics;

class PagedList  {

	/**
	 * Shared by all instances and the static helpers that draw from it. It must be assigned before
	 * paint, drawFrame, drawTiledBackground or drawSlider run.
	 */
	static Sprite uiSheet;

	/**
	 * Index into GameCanvas.sprites for row badges. Values 12 and 198 are drawn through
	 * GameCanvas.drawIcon instead.
	 */
	int badgeSheet;
	/**
	 * Selected row. selectRow and handleInput keep it within 0..rowCount-1, but load stores the
	 * caller's value unchecked.
	 */
	private int cursor;
	/**
	 * When true, up/down scroll firstVisible and leave the cursor in place. In style 1 it also
	 * picks the selected row's panel colour.
	 */
	boolean scrollViewport;
	/**
	 * Set by layout only when rowData exists and there is exactly one column. It lets stepping and
	 * scrolling wrap from one end to the other.
	 */
	boolean circular;
	private boolean enabled = true;
	/**
	 * Raised only while selectRow runs its select command, so that command can be told apart from
	 * one triggered by a key.
	 */
	boolean suppressSound;
	boolean sideArrows = false;
	/**
	 * This and downPressed are cleared at the start of each handleInput and set when a step is
	 * taken in that direction. Either one being set allows the select command to run.
	 */
	boolean upPressed = false;
	boolean downPressed = false;
	/**
	 * True when the last handleInput changed the cursor. A viewport scroll leaves it false.
	 */
	boolean moved;
	int[] columnAnchors;
	/**
	 * Fixed width per column for computeColumns. A value of -1, or a null array, means the
	 * column's text is measured instead.
	 */
	int[] columnHints;
	/**
	 * Command ids indexed by cursor. selectCodes run after a step, confirmCodes on the confirm
	 * key.
	 */
	int[] selectCodes;
	int[] confirmCodes;
	/**
	 * Per-row overlay on the badge: 1 and 2 draw different frames, any other value draws nothing.
	 */
	byte[] rowMarks;
	int[] rowBadges;
	int[] rowKinds;
	int[] rowValues;
	boolean[] rowChecked;
	int[] rowColors;
	int[] rowModes;
	int left;
	int top;
	int width;
	int height;
	byte style;
	int rowCount;
	int colCount;
	/**
	 * Cell text, read row-major: cell (row, col) is at row * colsVisible + col.
	 */
	short[][] rowData;
	int indent;
	int rowGap;
	int rowHeight;
	int colWidth;
	int visibleRows;
	int colsVisible;
	int prevArrowX;
	int prevArrowY;
	int nextArrowX;
	int nextArrowY;
	/**
	 * Only bit 0x10 is read here. When every row fits, it pins the rows to the top instead of
	 * centring them.
	 */
	int flags;
	int firstVisible;
	/**
	 * Pixel offset from top to the first row. It is negative in compact styles when a row is
	 * taller than the list.
	 */
	int topOffset;

	/**
	 * Left x of each column relative to left, with one extra entry holding the right edge. It
	 * stays null for a single column without badges, and paint then falls back to a uniform j *
	 * colWidth grid.
	 */
	int[] columnX;

	/**
	 * Static, so a move in any list throttles every list. It is set to 0 when no key is held.
	 */
	static long lastMoveTime;
	/**
	 * Widest row text with a minimum of 80, or a width taken from the screen in styles 1 and 4.
	 * Slider width and compact arrow positions are based on it.
	 */
	int itemWidth;
	int borderLeft;
	int borderRight;

	/**
	 * Width reserved for the badge column and for the side-arrow strip.
	 */
	static final int PANEL_BORDER_WIDTH = 27;

	/**
	 * Replaces rather than clears the marks array, giving each of rowCount rows mark 0, which
	 * paint draws as nothing.
	 */
	void clearMarks() {
		rowMarks = new byte[this.rowCount];
		for (int i = 0; i < this.rowCount; i++)
			rowMarks[i] = 0;
	}

	/**
	 * Configures the whole list; paint and handleInput rely on the fields it and layout set.
	 * columnX is reset to null because computeColumns can return before rebuilding it, and a stale
	 * array would misplace columns. lastMoveTime is set to now, so a key still held from the
	 * previous screen cannot step this list for 500 ms.
	 */
	void load(int x, int y, int width, int height, byte style, int rowCount, int colCount, short[][] rowData,
			  int[] rowBadges, boolean enabled, int badgeSheet, byte[] rowMarks, int[] rowValues, int[] rowKinds,
			  boolean[] rowChecked, int[] confirmCodes, int[] selectCodes,
			  boolean scrollViewport, int flags, int cursor, int[] columnAnchors, int[] columnHints, boolean hasSideArrows,
			  int[] rowModes) {
		this.left = x;
		this.top = y;
		this.width = width;
		this.height = height;
		this.style = style;
		this.rowCount = rowCount;
		this.colCount = colCount;
		this.rowBadges = rowBadges;
		this.enabled = enabled;
		this.rowMarks = rowMarks;
		this.rowModes = rowModes;
		this.rowData = rowData;
		this.cursor = 0;
		lastMoveTime = System.currentTimeMillis();
		this.columnX = null;
		this.badgeSheet = badgeSheet;
		this.confirmCodes = confirmCodes;
		this.selectCodes = selectCodes;
		// Marks are read only inside paint's badge branch, so an array is created only when badges
		// exist.
		if ((rowMarks == null) && (this.rowBadges != null))
			clearMarks();
		this.rowValues = rowValues;
		this.rowKinds = rowKinds;
		this.rowChecked = rowChecked;
		this.scrollViewport = scrollViewport;
		this.flags = flags;
		this.cursor = cursor;
		this.columnAnchors = columnAnchors;
		this.columnHints = columnHints;
		this.sideArrows = hasSideArrows;
		this.indent = 1;
		// Panelled styles 1 and 4 get a 2 px gap between rows, the others 1 px.
		if ((this.style == 1) || (this.style == 4))
			this.rowGap = 2;
		else
			this.rowGap = 1;
		// computeItemWidth must run before layout, because layout narrows itemWidth for side
		// arrows and placeArrows positions by it.
		computeItemWidth();
		layout();
	}

	/**
	 * Swaps the text of the first count rows in compact styles 2 and 3 only; other styles ignore
	 * the call. It re-measures width and moves the arrows without a full relayout. count must not
	 * exceed either array's length.
	 */
	void loadRows(String[] source, int count) {
		if ((this.style == 2) || (this.style == 3)) {
			for (int i = 0; i < count; i++)
				this.rowData[i] = TextUtil.toChars(source[i]);
			computeItemWidth();
			placeArrows();
		}
	}

	/**
	 * Rows outside 0..rowCount-1, or a list without data, are ignored. The new row is scrolled
	 * into view and its select command runs. moved is not updated.
	 */
	void selectRow(int row) {
		if (this.rowData != null)
			if ((row >= 0) && (row < this.rowCount)) {
				this.cursor = row;
				clampScroll();
				if (this.selectCodes != null) {
					this.suppressSound = true;
					GameCanvas.runCommand(this.selectCodes[this.cursor]);
					this.suppressSound = false;
				}
			}
	}

	/**
	 * Changes only the flags; no relayout or clamping follows.
	 */
	void setScrollMode(boolean viewport, boolean enabled) {
		this.enabled = enabled;
		this.scrollViewport = viewport;
	}

	int getSelected() {
		return this.cursor;
	}

	boolean isEnabled() {
		return this.enabled;
	}

	/**
	 * Example: style 1, width 200, height 120, one column, badges present, rowCount 10, no side
	 * arrows. colWidth = (200-1-1-27) / 1 = 171 and rowHeight = 26. visibleRows = (120+2) / 28 =
	 * 4, fewer than 10, so 28 px are reserved for arrows: (120-28+2) / 28 = 3 rows, and topOffset
	 * = (122 - 3*28) / 2 = 19.
	 */
	void layout() {
		this.borderLeft = this.borderRight = 1;
		int badgeWidth = rowBadges != null ? PANEL_BORDER_WIDTH : 0;
		this.colWidth = (((this.width - this.borderLeft) - this.borderRight) - badgeWidth) / this.colCount;
		int baseRowHeight = 28;
		// Style 4 rows are at least two text lines tall (2 * (lineHeight - 2)) plus 2 px; for
		// example lineHeight 16 gives max(26, 28) + 2 = 30.
		if (this.style == 4) {
			this.rowHeight = baseRowHeight - 2;
			if (this.rowHeight < 2 * (TextUtil.lineHeight - 2))
				this.rowHeight = 2 * (TextUtil.lineHeight - 2);
			this.rowHeight += 2;
		} else if (this.style == 1)
			this.rowHeight = baseRowHeight - 2;
		else
			this.rowHeight = baseRowHeight;
		// Compact styles show a single row, centred vertically by (height - rowHeight) / 2.
		if ((this.style == 2) || (this.style == 3)) {
			this.visibleRows = 1;
			this.topOffset = this.height - this.rowHeight >> 1;
		} else {
			this.visibleRows = (this.height + this.rowGap) / (this.rowHeight + this.rowGap);
			this.visibleRows = (this.visibleRows <= this.rowCount) ? this.visibleRows : this.rowCount;
			// When all rows fit, flag 0x10 pins them to the top: offset rowGap for styles 1 and 4,
			// 0 otherwise. Without the flag they are centred: (height - n*rowHeight -
			// (n-1)*rowGap) / 2.
			if (this.visibleRows < this.rowCount) {
				if ((this.sideArrows) && (this.rowCount > this.visibleRows)) {
					// Side arrows take a 27 px strip on the right: borderRight grows from 1 to 27,
					// and colWidth and (except in style 0) itemWidth lose 26.
					this.borderRight += PANEL_BORDER_WIDTH - 1;
					this.colWidth -= PANEL_BORDER_WIDTH - 1;
					if (this.style != 0)
						this.itemWidth -= PANEL_BORDER_WIDTH - 1;
				} else {
					// Without side arrows, 28 px of height are given up for the top and bottom
					// arrows, and the remainder is split evenly as topOffset.
					this.visibleRows = (((this.height - 28) + this.rowGap) / (this.rowHeight + this.rowGap));
					this.visibleRows = (this.visibleRows <= this.rowCount) ? this.visibleRows : this.rowCount;
					this.topOffset = (this.height + this.rowGap - this.visibleRows * (this.rowHeight + this.rowGap)) / 2;
				}
			} else if ((this.flags & 0x10) != 0)
				if ((this.style == 1) || (this.style == 4))
					this.topOffset = this.rowGap;
				else
					this.topOffset = 0;
			else
				this.topOffset = this.height - this.visibleRows * this.rowHeight
						- (this.visibleRows - 1) * this.rowGap >> 1;
		}
		// colsVisible is copied from colCount here and not changed elsewhere in this class.
		this.colsVisible = this.colCount;
		if (this.rowData == null)
			this.circular = false;
		else
			this.circular = (this.colsVisible == 1);
		// computeColumns needs colsVisible, placeArrows needs topOffset and visibleRows, and
		// clampScroll must see the final visibleRows, so this order matters.
		computeColumns();
		placeArrows();
		clampScroll();
	}

	/**
	 * Example for compact styles: left 0, colWidth 200, itemWidth 80 gives prevArrowX =
	 * 100-1-1-40-6 = 52 and nextArrowX = 100+1+1+40+6 = 148. The arrow y is clamped to top when
	 * topOffset is negative.
	 */
	void placeArrows() {
		if ((this.style == 2) || (this.style == 3)) {
			this.prevArrowX = this.left + (this.colWidth >> 1) - this.borderLeft - this.indent - this.itemWidth / 2
					- 6;
			this.prevArrowY = this.top + this.topOffset;
			if (this.prevArrowY < this.top)
				this.prevArrowY = this.top;
			this.nextArrowX = this.left + (this.colWidth >> 1) + this.borderLeft + this.indent + this.itemWidth / 2 + 6;
			this.nextArrowY = this.top + this.topOffset;
			if (this.nextArrowY < this.top)
				this.nextArrowY = this.top;
		} else if (this.visibleRows < this.rowCount) {
			if (this.sideArrows) {
				// Both arrows sit at the middle of the right strip. The previous arrow is 8 px
				// below the first row's top, and the next arrow is at the bottom of the last
				// visible row.
				this.prevArrowX = this.left + this.width - (this.borderRight / 2);
				this.prevArrowY = this.top + this.topOffset + 8;
				this.nextArrowX = this.prevArrowX;
				this.nextArrowY = this.top + this.topOffset + this.visibleRows * (this.rowHeight + this.rowGap)
						- this.rowGap;
			} else {
				// Arrows are centred horizontally. The next arrow y adds 2 * topOffset because
				// layout split the reserved 28 px evenly above and below the rows.
				this.prevArrowX = this.left + this.width / 2;
				this.prevArrowY = this.top;
				this.nextArrowX = this.left + this.width / 2;
				this.nextArrowY = this.top + 2 * this.topOffset + this.visibleRows * (this.rowHeight + this.rowGap)
						- this.rowGap;
			}
		} else {
			// Zeroed when every row fits and nothing can scroll.
			this.prevArrowX = 0;
			this.prevArrowY = 0;
			this.nextArrowX = 0;
			this.nextArrowY = 0;
		}
	}

	/**
	 * Builds columnX by measuring the widest cell per column, plus indent, then spreading the
	 * spare width over every column except the last. Example: listWidth 200, borders 1 and 1, no
	 * badges, measured widths 50 and 30. The spare is 200-1-1-80 = 118, all given to column 0, so
	 * columnX = [0, 168, 198]. rowData must hold at least rowCount * colCount cells.
	 */
	void computeColumns() {
		int listWidth = this.width;
		// The side-arrow strip trims 3 px from the width used to stretch columns.
		if (this.sideArrows)
			listWidth -= 3;
		if ((this.colsVisible == 1) && (this.rowBadges == null))
			return;

		this.columnX = new int[this.colsVisible + 1];
		int[] colWidths = new int[this.colsVisible];
		for (int c = colWidths.length - 1; c >= 0; c--)
			colWidths[c] = 0;
		// Cells are scanned flat and the column is found by i % colsVisible, matching the
		// row-major order paint uses.
		for (int i = this.rowCount * this.colCount - 1; i >= 0; i--) {
			int colIndex = i % this.colsVisible;
            int cellWidth;
            if ( ( columnHints == null ) || ( columnHints[colIndex] == -1 )) {
				cellWidth = TextUtil.charsWidth( rowData[ i ] );
            } else {
                cellWidth = columnHints[colIndex];
            }
			cellWidth += this.indent;
			if (cellWidth > colWidths[colIndex])
				colWidths[colIndex] = cellWidth;
        }

        int fitWidth = 0;
        for (int i = 0; i < colWidths.length; i++) {
            fitWidth += colWidths[ i ];
		}
        // With badges, every column starts after the 27 px badge area plus borderLeft and a 4 px
        // margin.
        int baseWidth = rowBadges != null ? PANEL_BORDER_WIDTH+borderLeft+3+1 : 0;
		int stretchedCols = (colWidths.length - 1);
		// only need to stretch when not-single-col
		if (stretchedCols > 0) {
            // Integer division drops the leftover pixels. The result is negative when text is
            // wider than the list, which shrinks the stretched columns.
            int extraPerCol = (listWidth - borderLeft -borderRight - fitWidth - baseWidth) / stretchedCols;
	        for (int i = 0; i < stretchedCols; i++)
	            colWidths[i] += extraPerCol;
        }
		// Prefix sums: columnX[i] is baseWidth plus the widths of columns 0..i-1.
		for ( int i = colsVisible; i >= 1; i-- ) {
			this.columnX[ i ] = baseWidth;
			for ( int j = 0; j < i; j++ ) {
				this.columnX[ i ] += colWidths[ j ];
			}
		}
		this.columnX[0] = baseWidth;
	}

	/**
	 * Keeps firstVisible within 0..rowCount-visibleRows and the cursor inside the view. Example:
	 * rowCount 10, visibleRows 4, cursor 7, firstVisible 2. Since 7 >= 2+4, firstVisible becomes
	 * 7-3 = 4. Without data it is reset to 0.
	 */
	void clampScroll() {
		if (this.rowData != null) {
			if (this.firstVisible > this.rowCount - this.visibleRows)
				this.firstVisible = (this.rowCount - this.visibleRows);
		} else {
			this.firstVisible = 0;
		}
		if (this.cursor < this.firstVisible) {
			this.firstVisible = this.cursor;
			if (this.firstVisible < 0)
				this.firstVisible = 0;
		}
		if (this.cursor >= this.firstVisible + this.visibleRows) {
			this.firstVisible = this.cursor - (this.visibleRows - 1);
			if (this.firstVisible < 0)
				this.firstVisible = 0;
		}
	}

	/**
	 * Styles 1 and 4 take the list width in landscape or the screen width in portrait, less 14 px.
	 * Other styles measure the widest text line with font 0 and use at least 80. The MIN_VALUE
	 * start lets any measurement win, and with no rows the result is 80.
	 */
	void computeItemWidth() {
		if ( ( this.style == 4 ) || ( this.style == 1 ) ) {
			if ( GameCanvas.screenHeight < GameCanvas.screenWidth)
	            this.itemWidth = this.width;
			else 
				this.itemWidth = GameCanvas.screenWidth;
			
			this.itemWidth-= 12+2;
			return;
		}
		this.itemWidth = Integer.MIN_VALUE;
		TextUtil.setFont(0);
		TextUtil.setColor(0);
		for (int i = 0; i < this.rowCount; i++) {
			int textWidth = TextUtil.getMaxLineWidth(TextUtil.splitLines(this.rowData[i]));
			if (this.itemWidth < textWidth)
				this.itemWidth = textWidth;
		}
		if (this.itemWidth < 80)
			this.itemWidth = 80;
	}

	/**
	 * Overrides the width without moving arrows or relaying out. Call placeArrows or layout
	 * afterwards if positions depend on it.
	 */
	void setItemWidth(int w) {
		this.itemWidth = w;
	}

	/**
	 * A textCenterX of -1 means text follows the column grid; any other value is used as the text
	 * x for styles 0, 2 and 3. The clip is reset first because the helpers leave their own clips.
	 * Compact styles draw nothing while GameCanvas.spinnerState is 0.
	 */
	void paint(Graphics g, int textCenterX) {
		g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
		if ( ( GameCanvas.spinnerState == 0 ) && ( this.style == 2 || this.style == 3 ) )
			return;

		if ((this.style == 1) || (this.style == 4)) {
			g.setColor(GameCanvas.listBackgroundColor);
			g.fillRect(this.left, this.top, this.width, this.height);
		}
		int rowhalfheight = this.rowHeight >> 1;
		int colHalfWidth = this.colWidth >> 1;
		TextUtil.setColor(0);
		int startx = this.left + this.borderLeft + this.indent;
		if (this.rowData != null) {
			// Scroll arrows here are for styles 0, 1 and 4 only. Style 3 draws its arrows around
			// the selected row instead.
			if ((canScrollUp()) && ((this.style == 4) || (this.style == 1) || (this.style == 0)))
				uiSheet.drawFrame(g, 49, this.prevArrowX, this.prevArrowY, 0);
			if ((canScrollDown()) && ((this.style == 4) || (this.style == 1) || (this.style == 0)))
				uiSheet.drawFrame(g, 50, this.nextArrowX, this.nextArrowY, 0);
			// Starts at the first cell of the first visible row. dataIndex then advances once per
			// cell, including empty ones.
			int dataIndex = this.colsVisible * this.firstVisible;
			int x = 0;
			int align = 0;
			for (int i = 0; i < this.visibleRows; i++) {
                int y = this.top + this.topOffset + i * (this.rowHeight + this.rowGap);
				// The last visible row's panel is one rowGap taller, so it also covers the gap
				// below it. Its flags add 0x8, which drawPanel uses for the bottom edge.
				int extraHeight = i == this.visibleRows - 1 ? this.rowGap + this.rowGap : this.rowGap;
				for (int j = 0; j < this.colsVisible; j++) {
					int cellx = j * this.colWidth;
					int cellRight = (j + 1) * this.colWidth;
					if (this.columnX != null) {
						cellx = this.columnX[j];
						cellRight = this.columnX[(j + 1)];
					}
					if ( rowColors != null ) {
						TextUtil.setColor(rowColors[dataIndex]);
					}
					if (this.rowData[dataIndex] != null) {
						switch (this.style) {
						// Style 0 falls through into the compact case. x is the column midpoint
						// there, while styles 1 and 4 anchor at the column's left edge.
						case 0:
							if (textCenterX != -1)
								startx = textCenterX;
						case 2:
						case 3:
							align = 3;
							if (textCenterX == -1)
								x = startx + colHalfWidth + cellx;
							else
								x = textCenterX;
							break;
						case 1:
						case 4:
							align = 6;
							x = startx + cellx;
						}
						// Selection is per row, so in a multi-column list every cell of the
						// cursor's row takes the selected branch.
						if (i == this.cursor - this.firstVisible) {
							switch (this.style) {
							case 0:
						        // The slider is 12 px wider than the widest item and centred on x.
						        int labelSliderWidth = this.itemWidth+12;
								drawSliderWithLabel(g, x - (labelSliderWidth) / 2,
										y + (this.rowHeight - PART_H) / 2, labelSliderWidth, this.enabled, -1);
								if (this.enabled) {
								}
								g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
								break;
							case 2:
						        int sliderWidth = this.itemWidth+12;
								drawSlider(g, x - (sliderWidth) / 2, y + (this.rowHeight - 28) / 2,
										sliderWidth, this.enabled);
								break;
							case 3:
								// Frames 47 and 48 flank the item 6 px beyond half its width,
								// matching placeArrows.
								uiSheet.drawFrame(g, 47, x - this.itemWidth / 2 - 6, y + rowhalfheight, 0);
								uiSheet.drawFrame(g, 48, x + this.itemWidth / 2 + 6, y + rowhalfheight, 0);
								g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
								break;
							case 1:
								// The panel is drawn once per row, from column 0, across the full
								// list. The side-arrow variant is 26 px narrower so the strip
								// stays clear, and its flags add the right edge (6 or 14 instead
								// of 4 or 12).
								if (j == 0) {
									if ((this.sideArrows) && (this.rowCount > this.visibleRows)) {
										drawPanel(
												g,
												3,
												this.left,
												y - this.rowGap,
												this.width - PANEL_BORDER_WIDTH + 1,
												extraHeight + this.rowHeight,
												this.scrollViewport ? 1380365 : 6703947,
												i == this.visibleRows - 1 ? 14 : 6, true, null, 0);
										break;
									}
									drawPanel(g, 3, this.left, y - this.rowGap, this.width, extraHeight + this.rowHeight,
											this.scrollViewport ? 1380365 : 6703947, i == this.visibleRows - 1 ? 12
													: 4, true, null, 0);
								}
								break;
							case 4:
								if (j == 0) {
									if ((this.sideArrows) && (this.rowCount > this.visibleRows)) {
										drawPanel(g, 3, this.left, y - this.rowGap, this.width - PANEL_BORDER_WIDTH + 1,
												extraHeight + this.rowHeight, 6703947, i == this.visibleRows - 1 ? 14 : 6,
												true, null, 0);
										break;
									}
									drawPanel(g, 3, this.left, y - this.rowGap, this.width, extraHeight + this.rowHeight,
											6703947, i == this.visibleRows - 1 ? 12 : 4, true, null, 0);
								}
							}
						} else {
							switch (this.style) {
							case 0:
						        int labelSliderWidth = this.itemWidth+12;
								drawSliderWithLabel(g, x - (labelSliderWidth) / 2,
										y + (this.rowHeight - PART_H) / 2, labelSliderWidth, false, -1);
								g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
								break;
							case 1:
								if (j == 0) {
									if ((this.sideArrows) && (this.rowCount > this.visibleRows)) {
										drawPanel(g, 3, this.left, y - this.rowGap, this.width - PANEL_BORDER_WIDTH + 1,
												extraHeight + this.rowHeight, 1380365,
												i == this.visibleRows - 1 ? 14 : 6, true, null, 0);
										break;
									}
									drawPanel(g, 3, this.left, y - this.rowGap, this.width, extraHeight + this.rowHeight,
											1380365, i == this.visibleRows - 1 ? 12 : 4, true, null, 0);
								}
								break;
							case 4:
								if (j == 0) {
									if ((this.sideArrows) && (this.rowCount > this.visibleRows)) {
										drawPanel(
												g,
												3,
												this.left,
												y - this.rowGap,
												this.width - PANEL_BORDER_WIDTH + 1,
												extraHeight + this.rowHeight,
												this.rowChecked[(this.firstVisible + i)] ? 2894647 : 1380365,
												i == this.visibleRows - 1 ? 14 : 6, this.rowChecked[(this.firstVisible + i)],
												null, 0);
										break;
									}
									drawPanel(
											g,
											3,
											this.left,
											y - this.rowGap,
											this.width,
											extraHeight + this.rowHeight,
											this.rowChecked[(this.firstVisible + i)] ? 2894647 : 1380365,
											i == this.visibleRows - 1 ? 12 : 4, this.rowChecked[(this.firstVisible + i)],
											null, 0);
								}
							}
						}
						if (this.style == 3) {
							TextUtil.setFont(0);
							TextUtil.setColor(0);
						} else {
							TextUtil.setFont(0);
							TextUtil.setColor(0);
						}
						// Style 4 text is centred on the screen and truncated to twice the
						// distance from the first column to the screen middle, so it cannot cross
						// that column. Example: screen 240, left 10, columnX[0] 31 gives
						// (120-10-31)*2 = 158.
						if (this.style == 4) {
							int available_width = 0;
							if (this.columnX != null) {
								int firstColumnX = this.columnX[0] >= 0 ? this.columnX[0] : 0;
								available_width =  ((GameCanvas.screenWidth >> 1) - this.left - firstColumnX)  << 1;
							} else {
								available_width = this.colWidth;
							}
							TextUtil.drawText(g, TileMap.truncateChars(this.rowData[dataIndex], available_width), GameCanvas.screenWidth >> 1, y + rowhalfheight,
									33);
							// rowKinds chooses the renderer for rowValues: 0 item info, 1 an item
							// effect row, anything else effect turns. The last also depends on
							// whether list 0's selection is above 1.
							if ( this.rowKinds[ this.firstVisible + i ] == 0 ) {
								TileMap.drawItemInfo( g, this.rowValues[ this.firstVisible + i ],
										( GameCanvas.screenWidth-this.itemWidth )/2, y-2 + rowhalfheight,
										this.itemWidth, false, true, GameCanvas.gameState != 70, false );
							} else if ( this.rowKinds[ this.firstVisible + i ] == 1) {
							    // Left alignment x for the effect row: 24 px past the badge
							    // column's left edge.
							    int alignX = left+borderLeft+3+1+24;
								ItemEffects.drawItemRowAt( g, this.rowValues[ this.firstVisible + i ], 
										(GameCanvas.screenWidth-this.itemWidth )/2, y + rowhalfheight,
										this.itemWidth, true, alignX);
							} else {
								BattleController.drawEffectTurns(g, this.rowValues[ this.firstVisible + i ], 
										GameCanvas.lists[0].getSelected() > 1 ? 1 : 0, (GameCanvas.screenWidth-this.itemWidth )/2, y-2 + rowhalfheight,
										this.itemWidth );
							}
						} else if (this.style == 1) {
							// A rowModes entry of -1, or a null array, leaves the current text
							// style as it is.
							if ((this.rowModes != null) && (this.rowModes[dataIndex] != -1))
								switch (this.rowModes[dataIndex]) {
								case 1:
									TextUtil.setFont(0);
									TextUtil.setColor(0);
									break;
								case 2:
									TextUtil.setFont(0);
									TextUtil.setColor(0);
									break;
								default:
									TextUtil.setFont(0);
									TextUtil.setColor(0);
								}
							int available_width = 0;
							if (this.columnX != null) {
								int firstColumnX = this.columnX[0] >= 0 ? this.columnX[0] : 0;
								available_width =  ((GameCanvas.screenWidth >> 1) - this.left - firstColumnX)  <<  1;
							} else {
								available_width = this.colWidth;
							}
							// With columnAnchors, text wraps inside the cell box using that
							// column's anchor. Otherwise it is a single truncated line.
							if (this.columnAnchors != null) {
								TextUtil.drawWrapped( g, rowData[ dataIndex ], x, y, cellRight - cellx, rowHeight, 0, columnAnchors[ j ] );
							} else {
								TextUtil.drawText(g, TileMap.truncateChars(this.rowData[dataIndex], available_width), x, y + rowhalfheight,
										align);
							}
							if ((this.rowModes != null) && (this.rowModes[dataIndex] != -1)) {
								TextUtil.setFont(0);
								TextUtil.setColor(0);
							}
						} else {
							TextUtil.drawText(g, this.rowData[dataIndex], x + this.borderLeft, y + rowhalfheight, align);
						}
						TextUtil.setFont(0);
						TextUtil.setColor(0);
					}
					// Advanced even for null cells, so later cells stay in their columns.
					dataIndex++;
				}
				// Badges are drawn once per row, after its cells. A badge of -1 means none.
				if ((this.rowBadges != null) && (this.rowBadges[(this.firstVisible + i)] != -1)) {
					// Sheets 12 and 198 are placed 12 px above the row middle. Other sheets are
					// centred on their frame height.
					if ((this.badgeSheet == 12) || (this.badgeSheet == 198)) {
						GameCanvas.drawIcon(g, this.badgeSheet, this.rowBadges[(this.firstVisible + i)], this.left + this.borderLeft + 3 + 1,
								y + rowhalfheight - 12);
					} else {
						GameCanvas.sprites[this.badgeSheet].drawFrameOriented(g, this.rowBadges[(this.firstVisible + i)], this.left
								+ this.borderLeft + 3 + 1, y + rowhalfheight
								- (GameCanvas.sprites[this.badgeSheet].frameHeight(this.rowBadges[(this.firstVisible + i)]) >> 1), 0,
								false);
					}
					// The mark is offset 6 px right and down from the badge's top-left.
					if (rowMarks != null) {
						int markOffset = 6;
						int markX = this.left + this.borderLeft + 3 + 1 + markOffset;
						int markY = y + rowhalfheight - 12 + markOffset;
						if (rowMarks[(this.firstVisible + i)] == 1) {
							GameCanvas.sprites[16].drawFrameOriented(g, 23, markX, markY, 0, false);
						} else if (rowMarks[(this.firstVisible + i)] == 2) {
							GameCanvas.sprites[16].drawFrameOriented(g, 51, markX, markY, 0, false);
						}
					}
				}
			}
			TextUtil.setColor(0);

		}
	}

	/**
	 * Returns -1 without data or when disabled, and -3 when a command with a non-zero id ran.
	 * Otherwise it returns the cursor. A step in one direction sets lastMoveTime to now, which
	 * fails the other direction's 500 ms test, so at most one step happens per call.
	 */
	int handleInput() {
		if (this.rowData == null)
			return -1;
		if (!this.enabled)
			return -1;
		this.upPressed = (this.downPressed = false);
		// Releasing every key clears the throttle, so the next press moves at once. A held key
		// steps at most every 500 ms.
		if ( !GameCanvas.isKeyHeld() )
			lastMoveTime = 0L;
		int oldCursor = this.cursor;
		// step backwards, at most once per 500 ms
		if (
				( ( !isCompact() ) &&
						( ( GameCanvas.isPressed( 131076L, 131136L ) ) || 
								( GameCanvas.isKeyRepeated( 131076L, 131136L ) ) ) && ( System.currentTimeMillis() - lastMoveTime >= 500L ) ) ||
								( isCompact() && System.currentTimeMillis() - lastMoveTime >= 500L && 
												( ( GameCanvas.isPressed( 32784L, 32772L ) ) || 
												( GameCanvas.isHeld( 32784L, 32772L ) ) ) ) ) {
			// Compact styles test other key masks and accept a held key, while the other styles
			// accept a press or a key repeat.
			lastMoveTime = System.currentTimeMillis();
			this.upPressed = true;
			// Example: rowCount 10, visibleRows 4, firstVisible 0. Scrolling up gives -1, which
			// becomes 6 when circular and 0 otherwise.
			if (this.scrollViewport) {
				this.firstVisible -= 1;
				if (this.firstVisible < 0) {
					if (this.circular)
						this.firstVisible = (this.rowCount - this.visibleRows);
					else
						this.firstVisible = 0;
				}
			} else {
				// Circular lists wrap from row 0 to rowCount-1. The others stop at 0.
				if (this.circular) {
					this.cursor -= 1;
					if (this.cursor < 0)
						this.cursor += this.rowCount;
				} else if (this.cursor >= 1)
					this.cursor -= 1;
				// Brings the view to the new cursor.
				clampScroll();
			}
		}
		// step forwards, at most once per 500 ms
		if (
				( !isCompact() ) && (
				(
						( ( GameCanvas.isPressed( 262400L, 262160L ) ) || 
								( GameCanvas.isKeyRepeated( 262400L, 262160L ) ) ) && ( System.currentTimeMillis() - lastMoveTime >= 500L ) ) ) ||
								( isCompact() && System.currentTimeMillis()-lastMoveTime >= 500 && 
												(  ( GameCanvas.isPressed( 65600L, 65792L ) ) || 
												( GameCanvas.isHeld( 65600L, 65792L ) ) ) ) )  {
			lastMoveTime = System.currentTimeMillis();
			this.downPressed = true;
			if (this.scrollViewport) {
				this.firstVisible += 1;
				// Example: rowCount 10, visibleRows 4, firstVisible 6+1 = 7. Since 7+4 > 10, it
				// wraps to 0 when circular and stays at 6 otherwise.
				if (this.firstVisible + this.visibleRows > this.rowCount) {
					if (this.circular)
						this.firstVisible = 0;
					else
						this.firstVisible = (this.rowCount - this.visibleRows);
				}
			} else {
				if (this.circular) {
					this.cursor += 1;
					if (this.cursor >= this.rowCount)
						this.cursor -= this.rowCount;
				} else if (this.cursor < this.rowCount - 1)
					this.cursor += 1;
				clampScroll();
			}
		}
		// A viewport scroll leaves the cursor alone, so it never sets moved.
		this.moved = (this.cursor != oldCursor);
		if (this.style == 0) {
		}
		// Confirm is ignored on the call that moved the cursor, so one input cannot both step and
		// confirm. A zero command id still runs, but the cursor is returned instead of -3.
		if ((this.confirmCodes != null) && (GameCanvas.isPressed(20512L, 20512L)) && (!this.moved)) {
			GameCanvas.runCommand(this.confirmCodes[this.cursor]);
			return this.confirmCodes[this.cursor] != 0 ? -3 : this.cursor;
		}
		// Runs after any step, including a viewport scroll where the cursor stayed put.
		if ((this.selectCodes != null) && ((this.upPressed) || (this.downPressed))) {
			GameCanvas.runCommand(this.selectCodes[this.cursor]);
			return this.selectCodes[this.cursor] != 0 ? -3 : this.cursor;
		}
		return this.cursor;
	}

	boolean canScrollUp() {
		// Circular lists with hidden rows can always scroll. Otherwise only when the view is below
		// the top.
		return ((this.circular) && (this.visibleRows < this.rowCount)) || (this.firstVisible > 0);
	}

	boolean canScrollDown() {
		// Compares the cells through the bottom of the view with rowData.length, so any slots in
		// rowData beyond rowCount count as content below.
		return ((this.circular) && (this.visibleRows < this.rowCount))
				|| ((this.firstVisible + this.visibleRows) * this.colsVisible < this.rowData.length);
	}

	/**
	 * Draws corner frames 2..5 of uiSheet at the corners chosen by mask bits 0x1 top-left, 0x2
	 * top-right, 0x4 bottom-left and 0x8 bottom-right. The clip is left set to the box.
	 */
	public static void drawFrame(Graphics g, int anchorLeft, int anchorTop, int drawWidth, int drawHeight, int mask) {
		g.setClip(anchorLeft, anchorTop, drawWidth, drawHeight);
		if ((mask & 0x1) != 0)
			uiSheet.drawFrame(g, 2, anchorLeft, anchorTop, 0);
		if ((mask & 0x2) != 0)
			uiSheet.drawFrame(g, 3, anchorLeft + drawWidth, anchorTop, 0);
		if ((mask & 0x4) != 0)
			uiSheet.drawFrame(g, 4, anchorLeft, anchorTop + drawHeight, 0);
		if ((mask & 0x8) != 0)
			uiSheet.drawFrame(g, 5, anchorLeft + drawWidth, anchorTop + drawHeight, 0);
	}

	/**
	 * Tiles frame 22 on an 80 by 40 grid, clips to the box, then restores the full-screen clip.
	 */
	public static void drawTiledBackground(Graphics g, int x, int y, int width, int height) {
		g.setClip(x, y, width, height);
		for (int i = 0; i < width; i += 80)
			for (int j = 0; j < height; j += 40)
				uiSheet.drawFrame(g, 22, x + i, y + j, 0);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	/**
	 * Fills, then tiles edges, then draws corners and an optional wrapped title, clipped to the
	 * box. flags bits: 0x1 left, 0x2 right, 0x4 top, 0x8 bottom. type picks the frame set; types 4
	 * and 5 use sprite sheet 196, the others sheet 16.
	 */
	public static void drawPanel(Graphics g, int type, int x, int y, int width, int height, int color, int flags,
			boolean fillbackground, short[] title, int valign) {
		int drawTop = (flags & 0x4) != 0 ? 1 : 0;
		int drawBottom = (flags & 0x8) != 0 ? 1 : 0;
		int drawLeft = (flags & 0x1) != 0 ? 1 : 0;
		int drawRight = (flags & 0x2) != 0 ? 1 : 0;
		int horizontalEdge;
        int verticalEdge;
        int horizontalEdgeWidth;
		int topLeftCorner;
        int horizontalEdgeHeight;
        int topRightCorner;
        int bottomLeftCorner;
        int bottomRightCorner;
		switch (type) {
		case 0:
			horizontalEdge = 1;
			verticalEdge = 0;
			topLeftCorner = 2;
			topRightCorner = 3;
			bottomLeftCorner = 4;
			bottomRightCorner = 5;
			break;
		case 2:
			horizontalEdge = 6;
			verticalEdge = 7;
			topLeftCorner = 8;
			topRightCorner = 9;
			bottomLeftCorner = 10;
			bottomRightCorner = 11;
			break;
		case 3:
			horizontalEdge = 56;
			verticalEdge = 57;
			topLeftCorner = 52;
			topRightCorner = 53;
			bottomLeftCorner = 54;
			bottomRightCorner = 55;
			break;
		case 4:
			horizontalEdge = 4;
			verticalEdge = 5;
			topLeftCorner = 0;
			topRightCorner = 1;
			bottomLeftCorner = 2;
			bottomRightCorner = 3;
			break;
		case 5:
			horizontalEdge = 10;
			verticalEdge = 11;
			topLeftCorner = 6;
			topRightCorner = 7;
			bottomLeftCorner = 8;
			bottomRightCorner = 9;
			break;
		default:
			horizontalEdge = 12;
			verticalEdge = 13;
			topLeftCorner = 14;
			topRightCorner = 15;
			bottomLeftCorner = 16;
			bottomRightCorner = 17;
		}
		Sprite sprite = GameCanvas.sprites[16];
		if ((type == 4) || (type == 5))
			sprite = GameCanvas.sprites[196];
		g.setClip(x, y, width, height);
		if (fillbackground) {
			g.setColor(color);
			g.fillRect(x, y, width, height);
		}
		horizontalEdgeWidth = sprite.frameWidth(horizontalEdge);
		horizontalEdgeHeight = sprite.frameHeight(horizontalEdge);
		int verticalEdgeWidth = sprite.frameWidth(verticalEdge);
		int verticalEdgeHeight = sprite.frameHeight(verticalEdge);
        int curX;
        int curY;
        if ( ( drawTop != 0 ) || ( drawBottom != 0 ) ) {
			curX = x;
			curY = y;
			// The <= bound draws one extra tile to cover any remainder. Example: width 100 with 16
			// px tiles gives 100/16 = 6, so 7 tiles span 112 px and the clip cuts them at 100.
			for (int l = 0; l <= width / horizontalEdgeWidth; l++) {
				if (drawTop != 0) sprite.drawFrame(g, horizontalEdge, curX, curY, 0);
				if (drawBottom != 0) sprite.drawFrame(g, horizontalEdge, curX, curY + height - horizontalEdgeHeight, 0);
				curX += horizontalEdgeWidth;
			}
        }
		curX = x;
		curY = y;
		if ( ( drawLeft != 0 ) || ( drawRight != 0 ) ) {
			for (int l = 0; l <= height / verticalEdgeHeight; l++) {
				if (drawLeft != 0) sprite.drawFrame(g, verticalEdge, curX, curY, 0);
				if (drawRight != 0)
					sprite.drawFrame(g, verticalEdge, curX + width - verticalEdgeWidth, curY, 0);
				curY += verticalEdgeHeight;
			}
		}
		curX = x;
		curY = y;
		if (drawLeft != 0)
			if (drawTop != 0)
				sprite.drawFrame(g, topLeftCorner, curX, curY, 0);
		if (drawRight != 0)
			if (drawTop != 0)
				sprite.drawFrame(g, topRightCorner, curX + width, curY, 0);
		if (drawLeft != 0)
			if (drawBottom != 0)
				sprite.drawFrame(g, bottomLeftCorner, curX, curY + height, 0);
		if (drawRight != 0)
			if (drawBottom != 0)
				sprite.drawFrame(g, bottomRightCorner, curX + width, curY + height, 0);
		if (title != null) {
			// The title is inset by at least 5 px on each side, or by the vertical edge width if
			// that is larger, and by 5 px top and bottom.
			int inset_left = verticalEdgeWidth >= 5 ? verticalEdgeWidth : 5;
			int inset_top = 5;
			TextUtil.drawWrapped(g, title, x + inset_left, y + inset_top, width - (inset_left << 1), height - (inset_top << 1), 0, valign);
		}
		// Restores the full-screen clip that the callers' following draws expect.
		g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
	}

	public static void fillBackground(Graphics g, int x, int y, int winWidth, int winHeight) {
		g.setColor(2111835);
		g.fillRect(x, y, winWidth, winHeight);
	}

	/**
	 * Components are not masked, so each must be within 0..255; packRgb(1, 2, 3) gives 0x010203.
	 */
	public static final int packRgb(int r, int g, int b) {
		return r << 16 | g << 8 | b;
	}

	public boolean isCompact() {
		return ( this.style == 2) || ( this.style == 3);
	}

	/**
	 * Draws a horizontal gradient one 1 px column at a time, with column i = (end*i +
	 * start*(cols-i)) / cols per channel. Example: cols 4, red 0 to 255 gives 0, 63, 127, 191, so
	 * the end colour itself is never drawn. When cols is 0 nothing is drawn and nothing is
	 * divided.
	 */
	public static void drawGradient(Graphics g, int xpos, int ypos, int cols, int rows, int startColor, int endColor) {
		int startRed = startColor >> 16 & 0xFF;
		int startGreen = startColor >> 8 & 0xFF;
		int startBlue = startColor & 0xFF;
		int endRed = endColor >> 16 & 0xFF;
		int endGreen = endColor >> 8 & 0xFF;
		int endBlue = endColor & 0xFF;
		for (int i = 0; i < cols; i++) {
			g.setColor(packRgb((endRed * i + startRed * (cols - i)) / cols,
					(endGreen * i + startGreen * (cols - i)) / cols,
					(endBlue * i + startBlue * (cols - i)) / cols));
			g.fillRect(xpos, ypos, 1, rows);
			xpos++;
		}
	}

    /**
     * Fixed slider height, which style 0 rows use to centre the slider vertically.
     */
    static final int PART_H = 28;

	/**
	 * End caps 33 and 34 go first, then middle tiles (top 28, bottom 29, fill 31 or 32) clipped to
	 * width, then the state caps 38 to 41 over the ends. The tile count (width + 2*capWidth) /
	 * partWidth + 1 overshoots and is trimmed by the clip. textId -1 draws no label.
	 */
	public static void drawSliderWithLabel(Graphics g, int x, int y, int width, boolean active, int textId) {
		Sprite sp = GameCanvas.sprites[16];
		int partWidth = sp.frameWidth(28);
		int height = PART_H;
		int midParts = (width+2*sp.frameWidth(33)) / partWidth;

		int drawX = x;

		int drawY = y;
		sp.drawFrame(g, 33, drawX, y+height/2, 0);
		sp.drawFrame(g, 34, drawX+width, y+height/2, 0);
		g.setClip(drawX,drawY,width,height);
		for (int i=0;i<midParts+1;++i) {
			sp.drawFrame(g, 28, drawX, drawY, 0);

			sp.drawFrame(g, 29, drawX, drawY+height, 0);

			sp.drawFrame(g, active ? 31 : 32, drawX, y+height/2, 0);
			drawX += partWidth;
		}
		g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );

		sp.drawFrame(g, active ? 38 : 40, x, y+height/2, 0);
		sp.drawFrame(g, active ? 39 : 41, x+width, y+height/2, 0);

		if (textId>-1) {
			TextUtil.drawWrapped(g,textId,x,y,width,height,0,3);
		}

	}

	/**
	 * Same layout as drawSliderWithLabel, but height and cap width come from frame 24 of sprite
	 * sheet 16 and the state-dependent caps 24 to 27. The drawing uses uiSheet.
	 */
	public void drawSlider(Graphics g, int x, int y, int width, boolean active) {
		Sprite sp = GameCanvas.sprites[16];
		int partWidth = sp.frameWidth(28);
		int height = sp.frameHeight(24);
		int midParts = (width+2*sp.frameWidth(24)) / partWidth;

		int drawX = x, drawY = y;
		uiSheet.drawFrame(g, active ? 24 : 25, drawX, y+height/2, 0);
		uiSheet.drawFrame(g, active ? 26 : 27, drawX+width, y+height/2, 0);
		g.setClip(drawX,drawY,width,height);
		for (int i=0;i<midParts+1;++i) {
			uiSheet.drawFrame(g, 28, drawX, drawY, 0);
			uiSheet.drawFrame(g, 29, drawX, drawY+height, 0);
			uiSheet.drawFrame(g, active ? 31 : 32, drawX, y+height/2, 0);
			drawX += partWidth;
		}
		g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );

		uiSheet.drawFrame(g, active ? 38 : 40, x, y+height/2, 0);
		uiSheet.drawFrame(g, active ? 39 : 41, x+width, y+height/2, 0);

	}

}
