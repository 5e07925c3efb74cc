/*
 * Keeps a pool of up to ten speech bubbles and draws them over the card table; each bubble types
 * its text into its own bitmap, one character per scheduled tick. initScale must run first,
 * because it fills the two size presets that every Bubble's bitmap and layout read. A bubble comes
 * from obtain(), and show() lays out its text and frame. Its first tick places it at a screen slot
 * that fits; later ticks type, pause, page and scroll the text. idleTimer glides running bubbles
 * toward their slots, drawAll paints them, and stop() hands each one back to the pool through
 * remove().
 */
package com.syteren.syteren;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

public class BubbleManager {
	private static float scaleX;
	private static float scaleY;	
	/**
	 * Index 0 is the compact preset and index 1 the preset 1.4 times larger; initScale fills both.
	 */
	private static final int[] widths = new int[2];	
	private static final int[] heights = new int[2];	
	private static final int[] paddings = new int[2];	
	private static final int[] lineHeights = new int[2];
	private static final Paint paint = new Paint();

	/**
	 * Each tick moves every running bubble a tenth of the way to positions[side][slot] and
	 * offsetsY[slot], but never less than its step, and snaps once it is closer than step. Example
	 * with step 5 and 100 to go: it moves 10, then 9, then at least 5 per tick until within 5.
	 */
	public static final MainActivity.ScheduledTask idleTimer = new MainActivity.ScheduledTask
											(50, new Runnable() {
		public void run() {			
			boolean running = false;
			for (int i = 0; i < count; i++) {
				Bubble bubble = bubbles[i];
				if (bubble.isRunning()) {
					int x = bubble.positions[bubble.side][bubble.slot];
					int y = bubble.offsetsY[bubble.slot];
					if (bubble.curX != x || bubble.curY != y) {
						running = true;
						int signX = x - bubble.curX < 0? -1 : 1;
						int signY = y - bubble.curY < 0? -1 : 1;
						int deltaX = x - bubble.curX;
						int deltaY = y - bubble.curY;
						if (Math.abs(deltaX) < bubble.step) {
							bubble.curX = x;
						} else {
							deltaX /= 10;
							int step = deltaX;
							if (Math.abs(step) < bubble.step) 
								step = bubble.step * signX;
							bubble.curX += step;
						}
						if (Math.abs(deltaY) < bubble.step) {
							bubble.curY = y;
						} else {
							deltaY /= 10;
							int step = deltaY;
							if (Math.abs(step) < bubble.step) 
								step = bubble.step * signY;
							bubble.curY += step;
						}
					}
				}
			}						
			// The timer stops itself only when no bubble moved this tick.
			if (!running) {
				idleTimer.stop(false);
			}
		}
	});
	
	/**
	 * When true, the next typing tick of any bubble clears it and starts idleTimer if it is not
	 * running.
	 */
	public static boolean tipPending = false;
	
	public static void initScale() {		
		paint.setAntiAlias(true);
		scaleX = CardTable.UIScale;
		scaleY = CardTable.UIScale;
		// sizeIndex = 0
		widths[0] = (int)(200 * scaleX); 
		heights[0] = (int)(100 * scaleY);
		paddings[0] = (int)(2 * scaleX);
		// Padding is also the frame's stroke width, so it is kept at least one pixel.
		if (paddings[0] < 1) paddings[0] = 1;
		lineHeights[0] = (int)(26 * scaleX);
		// sizeIndex = 1
		widths[1] = (int)(widths[0] * 1.4f);
		heights[1] = (int)(heights[0] * 1.4f);
		paddings[1] = (int)(paddings[0] * 1.4f);
		if (paddings[1] < 2) paddings[1] = 2;
		lineHeights[1] = (int)(lineHeights[0] * 1.4f);
	}	

	public static void drawAll(Canvas canvas) {
		int x;
		int y;
		int maxX;
		for (int i = 0; i < count; i++) {
			Bubble bubble = bubbles[i];
			// firedCount -1 means the bubble has not ticked yet, so it is skipped.
			if (bubble.firedCount > -1 && bubble.isRunning()) {
				// The large preset is pinned to a bottom corner: the right one unless there is no
				// author or the author is in slot 1.
				if (bubble.sizeIndex == 1) {
					x = bubble.author != null && bubble.author.slot != 1?
									MainActivity.screenWidth - bubble.boxWidth : 0;
					y = MainActivity.screenHeight - bubble.boxHeight;						
				} else {
					// show only picks the compact preset when there is an author, so author can be
					// dereferenced here; curX and curY are unscaled offsets from the author.
					x = (int)(bubble.author.x + scaleX * bubble.curX);
					if (x < 0) x = 0;
					maxX = MainActivity.screenWidth - bubble.boxWidth;
					if (StageScript.nextStage == 7 || StageScript.nextStage == 8
									|| StageScript.nextStage == 4 || StageScript.nextStage == 3) {
						y = MainActivity.screenHeight -
										DurakTable.handPanel.height - bubble.boxHeight - 1;
						x = bubble.author == CardTable.Dealer.seatA? 0 : maxX;							
					} else {
						// Only x is clamped to the screen; y is not.
						if (x > maxX) x = maxX;
						y = (int)(bubble.author.y + scaleY * bubble.curY);
					}					
				}
				canvas.drawBitmap(bubble.bitmap, x, y, null);
			}			
		}		
	}
	
	static class Bubble extends MainActivity.ScheduledTask {
		public static boolean soundEnabled = true;
		/**
		 * Always allocated at the large preset so the instance can be reused for either size; the
		 * area outside the box stays transparent.
		 */
		final Bitmap bitmap = Bitmap.createBitmap(widths[1], heights[1], MainActivity.bitmapConfig); 
		final Canvas canvas = new Canvas(bitmap);
		/**
		 * Unscaled x offsets of the three candidate slots, for an unflipped (0) and a flipped (1)
		 * author.
		 */
		int[][] positions = new int[2][3];
		int[] offsetsY = new int[3];
		int side;
		int slot;
		int sizeIndex;
		int lineIndex;
		int lineCur;
		private int spanStart;
		private Paint textPaint = new Paint();
		int[] lineCounts;
		char[] chars;
		float[] charX;
		int[] charLine;
		private RectF bounds;
		boolean autoHide;
		int strLength;
		int boxWidth;
		int boxHeight;
		int tileWidth;
		int tileHeight;
		int step;
		int maxLines;
		int delay;
		int margin;
		int curX;
		int curY;
		int textY;
		private boolean isSpecial;
		
		/**
		 * spanStart marks where the current page began; scrolling redraws text from there.
		 */
		public void start() {	
			spanStart = 0;
			super.start();
		}
		
		/**
		 * remove throws unless this bubble is still in the active list, so a bubble is stopped
		 * once per obtain.
		 */
		public void stop(boolean complete) {
			remove(this);
			if (author != null) {
				author.bubble = null;
				author = null;
			}
			super.stop(complete);
		}
		
		public Bubble() {
			sizeIndex = 4;
			repeatCount = 1;
			textPaint.setTypeface(CardTable.tableFont);			
			textPaint.setStyle(Paint.Style.FILL);
			textPaint.setAntiAlias(true);
			// Types one character per tick
			action = new Runnable() {
				public void run() {					
					if (tipPending) { 
						tipPending = false;
						if (!idleTimer.isRunning()) {
							idleTimer.active = false;
							idleTimer.start();
						}
					}
					// On the last character, delay -1 calls updatePeriod(-1); any other delay
					// becomes the wait before the end tick.
					if (firedCount == strLength - 1) { 
						if (active) setActive(autoHide);
						if (delay == -1) updatePeriod(-1); else delayLeft = delay;
					}
					// With delay -1, firedCount is stepped back and the bubble is not stopped
					// here.
					if (firedCount == strLength) {
						if (delay == -1) {
							firedCount--;
						} else {
							stop(false);
						}
						return; 
					}
					if (firedCount < strLength - 1) {
						// A page break coming next gets a pause of 700 before it is typed.
						if (chars[firedCount + 1] == 1) {
							delayLeft = 700;
						}
					}
					// A page break clears the frame, restarts line counting and re-centres the
					// text for the new page's line count.
					if (chars[firedCount] == 1) {
						spanStart = firedCount;
						drawFrame();
						lineIndex = 0;
						lineCur++;			
						updateOffset();
						return;						
					}			
					if (chars[firedCount] == 2) return;
					if (chars[firedCount] == 3) {
						delayLeft = 500;
						return;						
					}
					if (charLine[firedCount] - lineIndex > 3) { 
						lineIndex++;
						drawFrame();
						int charY;
						for (int i = spanStart + 1; i < firedCount; i++) {
							if (chars[i] > 4) {
								charY = charLine[i] - lineIndex;
								if (charY > 0)
									canvas.drawText(chars, i, 1, charX[i], 
											margin + charY * lineHeights[sizeIndex], textPaint);
							}
						}
					}
					float volume = CardTable.soundVolumes[20];
					if (CardTable.GameState.state[0] == 1 && soundEnabled) {								
						CardTable.soundPool.play(CardTable.soundIds[20], volume, 
								volume, 0, 0, author != null? author.scaleFactor : 1);
					}					
					canvas.drawText(chars, firedCount, 1, charX[firedCount], 
						textY + (charLine[firedCount] - lineIndex) * lineHeights[sizeIndex], textPaint);
					if (author == null) return;					
					if (author.cursor.parts[2] == null) return;
					// While typing, cursor pose 8 alternates between offsets[0] and offsets[1] on
					// each character and holds offsets[0] during a pause.
					if (author.cursor.parts[8] != null || author.cursor.parts[2].frames[1][4] == 2) {
						int speed = (delayLeft > 0? offsets[0] : offsets[firedCount % 2]);
						author.cursor.poses[8] = speed;						
						if (isSpecial) author.cursor.poses[3] = (delayLeft > 999? 2 : 1);
						author.cursor.dirty = true;						
					}
				}				
			};
		}
		
		private int[] offsets = new int[2];
		
		public void show(CardTable.Seat player, String str, int delay_, boolean autoHide) {						
			// soundEnabled is static, so this re-enables sound for every bubble.
			soundEnabled = true;
			author = player; 
			updatePeriod(author != null? author.pileLimit : 100);
			delay = delay_;
			this.autoHide = autoHide;
			if (author != null && author.slot <= 0) {
				sizeIndex = 0;
			} else {
				sizeIndex = 1;
			}			
			textPaint.setTextSize(lineHeights[sizeIndex]);			
			// Capacities per string: 50 spaces, 10 page breaks, 20 line breaks including page
			// breaks, 40 pauses.
			int[][] indices = {new int[50], new int[10], new int[20], new int[40]};
			int[] indicesCount = new int[4];
			// The ten spare chars leave room for the breaks that wrapping inserts.
			chars = new char[str.length() + 10];
			str.getChars(0, str.length(), chars, 0);			
			int count = 0;
			// "#c", "#n" and "#p" markers become control chars 1, 2 and 3
			for (int i = 0; i < chars.length; i++) {
				int span = -1;
				if (chars[i] == '#') {
					switch (chars[i + 1]) {
						case 'n': span = 2; break;
						case 'c': span = 1; break;
						case 'p': span = 3; break;
					}
					// Example "Hi#nyo": chars[2] becomes 2, "yo" shifts left into 3 and 4,
					// chars[5] is cleared, and strLength ends as 5.
					chars[i] = (char) span;
					count++;
					for (int j = i + 1; j < chars.length - 1; j++)
						chars[j] = chars[j + 1];
					chars[str.length() - count] = 0;
				}		
				if (chars[i] == ' ') span = 0;
				if (span > -1) {
					indices[span][indicesCount[span]] = i;
					indicesCount[span]++;
					if (span == 1) {
						indices[2][indicesCount[2]] = i;
						indicesCount[2]++;
					}
				}
			}
			strLength = str.length() - count;			
			float[] w = new float[str.length() + 10];	
			textPaint.getTextWidths(chars, 0, strLength, w);			
			margin = paddings[sizeIndex] * 4;
			int maxWidth = widths[sizeIndex] - margin * 2;			
			float width = 0;
			int index = -1;
			int indexX = 0;
			while (index < strLength) {
				index++;
				if (chars[index] == 1 || chars[index] == 2) {
					indexX = index;
				} else {
					width += w[index];
					// Once the width reaches the limit, the line wraps. Example with a limit of
					// 100 and 20-wide chars in "aaa bbb": the first b reaches 100, the space at 3
					// becomes a break, and scanning resumes at 4 with width 0.
					if (width < maxWidth) continue;
					// Wrap at the last space after the previous break, or insert a break
					int spaceSlot = indicesCount[0] - 1;
					while (spaceSlot >= 0 && indices[0][spaceSlot] > index) spaceSlot--;
					// The space must lie on the current line; it leaves the space list, and
					// rescanning starts just after it.
					if (spaceSlot >= 0 && indices[0][spaceSlot] >= indexX) {
						indexX = indices[0][spaceSlot];
						for (int j = spaceSlot; j < indicesCount[0] - 1; j++)
							indices[0][j] = indices[0][j + 1];
						indicesCount[0]--;
						index = indexX;
					} else {
						// With no usable space, a zero-width break is inserted before the
						// overflowing char, and every recorded index past it shifts by one.
						for (int j = strLength; j > index; j--) {
							chars[j] = chars[j - 1];
							w[j] = w[j - 1];
						}
						for (int j = 0; j < 4; j++) {
							for (int k = 0; k < indicesCount[j]; k++)
								if (indices[j][k] > index) {
									indices[j][k]++;
								}
						}
						w[index] = 0;
						strLength++;
						indexX = index;
					}
					chars[indexX] = 2;
					indices[2][indicesCount[2]] = indexX;
					indicesCount[2]++;
				}
				width = 0;
			}			
			boolean sorted;
			int indexTemp;
			// Wrap breaks were appended after the parsed page breaks, so the line-break list must
			// be sorted before lines are walked in order.
			do {
				sorted = true;
				for (int i = 0; i < indicesCount[2] - 1; i++)
					if (indices[2][i] > indices[2][i + 1]) {
						indexTemp = indices[2][i];
						indices[2][i] = indices[2][i + 1];
						indices[2][i + 1] = indexTemp;
						sorted = false;
					}
			} while (!sorted);						
			charX = new float[strLength];
			charLine = new int[strLength];
			int start;
			int end;
			float[] lineW = new float[indicesCount[2] + 1];
			lineCounts = new int[indicesCount[1] + 1];
			lineCur = 0;			
			maxLines = 0;
			float maxWidth2 = 0;
			// Line i runs from just after break i-1 up to break i, and the last line ends at
			// strLength. Each page break passed starts a new page, and charLine gets the line's
			// 1-based number within its page; only chars above 9 are measured.
			for (int i = 0; i < indicesCount[2] + 1; i++) {
				start = i == 0? 0 : indices[2][i - 1] + 1;
				if (i == indicesCount[2])
					end = strLength;
				else
					end = indices[2][i];
				while (lineCur < indicesCount[1] && indices[1][lineCur] < start) {
					if (lineCounts[lineCur] > maxLines)
						maxLines = lineCounts[lineCur];					
					lineCur++;
					lineCounts[lineCur] = 0;
				} 
				lineCounts[lineCur]++;
				lineW[i] = 0;
				for (int j = start; j < end; j++) {								
					if (chars[j] > 9) {
						lineW[i] += w[j];
						charLine[j] = lineCounts[lineCur];						
					}
				}
				if (maxWidth2 < lineW[i]) 
					maxWidth2 = lineW[i];
			}
			if (lineCounts[lineCur] > maxLines) maxLines = lineCounts[lineCur];						
			// Example, compact preset at scale 1: margin is 8, so a widest line of 150 gives
			// boxWidth 166, and two lines give boxHeight 2*26+24 = 76.
			boxWidth = (int)maxWidth2 + margin * 2;
			if (boxWidth > widths[sizeIndex]) boxWidth = widths[sizeIndex];
			// At most three lines show at once; longer pages scroll while typing.
			if (maxLines > 3) maxLines = 3;
			boxHeight = maxLines * lineHeights[sizeIndex] + margin * 3;					
			if (boxWidth > widths[sizeIndex]) boxWidth = widths[sizeIndex];
			if (boxHeight > heights[sizeIndex]) boxHeight = heights[sizeIndex];
			
			step = boxWidth / 20;
			if (step < 1) step = 1;
			
			// The box size in unscaled units matches positions and offsetsY, which are multiplied
			// by scale when drawn.
			tileWidth = (int)(boxWidth / scaleX);
			tileHeight = (int)(boxHeight / scaleY);
			float lineX;
			for (int i = 0; i < indicesCount[2] + 1; i++) {
				start = i == 0? 0 : indices[2][i - 1] + 1;
				if (i == indicesCount[2])
					end = strLength;
				else
					end = indices[2][i];
				lineX = (boxWidth - lineW[i]) / 2;
				for (int j = start; j < end; j++) {								
					if (chars[j] > 9) {
						charX[j] = lineX;
						lineX += w[j];
					}
				}				
			}
			if (author != null) {
				// Slot 0 is centred on coords[0], slot 1 starts at coords[2], and slot 2 ends at
				// coords[3]; the flipped side mirrors each slot across the seat width.
				int[] coords = author.computeOffsets();
				this.positions[0][0] = coords[0] - tileWidth / 2;
				this.offsetsY[0] = coords[1];
				this.positions[0][1] = coords[2];
				this.offsetsY[1] = coords[1];
				this.positions[0][2] = coords[3] - tileWidth;	
				this.offsetsY[2] = this.offsetsY[1];
				for (int i = 0; i < 3; i++) 	
					this.positions[1][i] = -this.positions[0][i] + author.seatWidth -
								(int)(boxWidth / scaleX);
			}	
			// The inset is half the stroke width, so the stroke, centred on bounds, stays inside
			// the bitmap.
			int padding = paddings[sizeIndex] / 2;
			bounds = new RectF(padding, padding, boxWidth - padding, boxHeight - padding);		
			lineIndex = 0;
			lineCur = 0;
			
			updateOffset();			
			drawFrame();			
			if (author != null) {
				this.offsets[0] = author.cursor.getParam(8);
				if (this.offsets[0] != 1)
					this.offsets[1] = 1;
				else
					this.offsets[1] = 0;					
				Cursor.Piece card = author.cursor.getPart(0);
				this.isSpecial = card == null? false : card.kind == Cursor.KINDS[1];
			}
			// The first tick chooses a slot and snaps the bubble there instead of gliding from an
			// old position.
			onFirstFire = resetTask;
		}		
		
		public Runnable resetTask = new Runnable() {
			public void run() {
				register();
				curX = positions[side][slot];
				curY = offsetsY[slot];
			}			
		};
		
		/**
		 * Uses the first slot whose box fits the screen width without going above the top, and
		 * falls back to slot 0; the bottom edge is never checked.
		 */
		private void register() {			
			if (author == null) return;
			side = author.flipped? 1 : 0;
			int i;
			for (i = 0; i < 3; i++) {					
				int x = (int)(author.x + scaleX * positions[side][i]);
				int y = (int)(author.y + scaleY * offsetsY[i]);
				if (x >= 0 && x + boxWidth <= MainActivity.screenWidth
								&& y >= 0) {
					break;
				}					
			}
			slot = i > 2? 0 : i;
		}
				
		/**
		 * Example: with maxLines 3 and a one-line page, textY becomes margin plus one line height.
		 */
		private void updateOffset() {
			float linesCount = Math.min(maxLines, 3);
			int lines = lineCounts[lineCur];												
			textY = margin;
			if (lines < linesCount)
				textY += (int)(((1.0f * linesCount - lines) / 2) * lineHeights[sizeIndex]); 
		}
		
		private void drawFrame() {			
			bitmap.eraseColor(Color.TRANSPARENT);
			paint.setStrokeWidth(paddings[sizeIndex]);			
			MenuPanel.drawRoundedBox(canvas, paint, bounds, Color.BLACK, 0xFFFFFF00);
		}				
	}
	
	
	
	/**
	 * Active bubbles sit below count; instances past count are kept for reuse.
	 */
	public static final Bubble[] bubbles = new Bubble[10];	
	protected static int count = 0;
	/**
	 * Capacity is ten, so an eleventh concurrent obtain throws ArrayIndexOutOfBoundsException.
	 */
	public static Bubble obtain() {	
		if (bubbles[count] == null)
			bubbles[count] = new Bubble();
		count++;
		return bubbles[count - 1];
	}
	public static void remove(Bubble cloud) {
		int cloudIndex = -1;
		for (int i = 0; i < count; i++) {
			if (bubbles[i] == cloud) {
				cloudIndex = i;
				break;
			}
		}
		if (cloudIndex == -1) 
			throw new NullPointerException("SPEECH CLOUD NOT FOUND");
		// The last active bubble is swapped into the gap, which keeps the active range contiguous
		// but changes drawing order.
		if (cloudIndex > -1 && cloudIndex < count - 1) {
			Bubble temp = bubbles[cloudIndex];
			bubbles[cloudIndex] = bubbles[count - 1];
			bubbles[count - 1] = temp;
		}
		count--;
	}
	
	
}
