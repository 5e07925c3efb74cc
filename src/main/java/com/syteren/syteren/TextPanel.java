/*
 * Draws a rounded box with left, centred or right aligned text lines into its own bitmap, and
 * animates through a MainActivity.ScheduledTask. Animation state 1 moves currentX/currentY toward
 * targetX/targetY without redrawing. State 2 shows a yellow expanded frame for one animDuration
 * tick, then restores it, calling onShowListener and onHideListener. setLines and setTextSize only
 * mark the layout stale; draw recomputes line positions before painting.
 */
package com.syteren.syteren;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

public class TextPanel
{
	// Видно ли текстовое поле?
	public boolean visible = true;
	/**
	 * Selects textColor or disabledColor in draw.
	 */
	public boolean enabled = true;

	public int textColor = Color.BLACK;
	public int disabledColor = Color.LTGRAY;

	private float textSize = 20;
	// Отступ строк при выравнивании влево, зависит от размера шрифта.
	private float shadowOffset = 2;

	// 0 - влево, 1 - по центру, 2 - вправо.
	private int alignment = 1;
	private int width, height;
	public int backColor = Color.WHITE;
	public int borderColor = Color.BLACK;
	private boolean needsLayout = true;

	// Рисовать тень под текстом.
	public boolean shadowEnabled = false;
	// Увеличенная рамка панели во время анимации 2.
	private boolean expanded = false;
	public int animDuration = 200;

	// ANIMATION DATA
	// ===START===

	public Runnable onShowListener, onHideListener, onDoneListener;
	// 0 - Nothing
	// 1 - Slide to target
	// 2 - Scale
	public int targetX, targetY, currentX, currentY, animSpeed;
	private int animState = 0;

	private MainActivity.ScheduledTask animator = new MainActivity.ScheduledTask(new Runnable() {
		@Override
		public void run() {
			if(animState == 1) {
				// Each tick closes half the gap and snaps once the gap is under dragThreshold;
				// with a gap of 100 and a threshold of 8 the gaps go 50, 25, 13, 7, then it snaps,
				// and onDoneListener runs on the next tick.
				int changeY = targetY - currentY, changeX = targetX - currentX;

				if(changeX == 0 && changeY == 0) {
					animState = 0;
					if(onDoneListener != null) onDoneListener.run();

				} else {
					if(Math.abs(changeX) < dragThreshold) currentX = targetX;
					else currentX += changeX / 2;

					if(Math.abs(changeY) < dragThreshold) currentY = targetY;
					else currentY += changeY / 2;
				}
			}

			if(animState == 2) {
				if(!expanded) {
					expanded = true;
					if(onShowListener != null) onShowListener.run();
					// The first tick expands and sets the period to animDuration; the next tick
					// collapses and ends the animation.
					animator.updatePeriod(animDuration);
				} else {
					animState = 0;
					expanded = false;
					if(onHideListener != null) onHideListener.run();
				}
				draw();
			}

			// The task stops in the same tick that finishes an animation.
			if(animState == 0) animator.stop(false);
		}
	});

	private static int dragThreshold = (int)(MainActivity.screenWidth * 0.01f);
	static {
		// At least 2, otherwise a one-pixel gap halves to zero each tick and the slide never ends.
		if(dragThreshold < 2) dragThreshold = 2;
	}

	public int getAnimState() { return animState; }
	public void startAnimation(int type, int speed, int updateSpeed, boolean active) {
		animState = type;
		animator.setActive(active);
		// If the task is already running, only the period changes, to 10, and speed and
		// updateSpeed are ignored.
		if(animator.isRunning()) animator.updatePeriod(10); else {
			animator.setDelay(updateSpeed);
			animator.setPeriod(speed);
		}
	}

	// ===END===

	private String[] lines;
	public Bitmap bitmap;
	private final Canvas canvas = new Canvas();
	private int textPadding;
	// Координаты строк, пересчитываются при смене текста или шрифта.
	private float[] xPositions, baselineY;
	private Typeface typeface;
	private final Paint paint = new Paint();

	public TextPanel(int w, int h) {
		width = w; height = h;
		init();
	}

	private void init()
	{
		bitmap = Bitmap.createBitmap(width, height, MainActivity.bitmapConfig);
		canvas.setBitmap(bitmap);

		typeface = CardTable.tableFont;
		paint.setTypeface(typeface);
		// Used both as the box inset and as the border stroke width.
		textPadding = MainActivity.screenHeight / 200;

		animator.flag = 1;
	}

	public void setLines(String[] text) {
		lines = text;
		needsLayout = true;
	}

	public String[] getLines() { return lines; }

	public void setTextSize(float size) {
		textSize = size; shadowOffset = size / 10; paint.setTextSize(textSize); needsLayout = true;
	}

	private void layoutLines() {
		if(lines == null) return;
		// The arrays are reused unless the line count changed.
		if(xPositions == null || xPositions.length != lines.length) xPositions = new float[lines.length];
		if(baselineY == null || baselineY.length != lines.length) baselineY = new float[lines.length];

		// Each line gets 0.7 of textSize, and the rest of the height is split into lines + 1 equal
		// gaps; a height of 100 with two lines at size 20 gives padding 24 and baselines at 38 and
		// 76.
		float safeLineHeight = textSize * 0.7f, remainingHeight = height - lines.length * safeLineHeight;
		float padding = remainingHeight / (lines.length + 1);

		// Строки распределяются по высоте с равными промежутками.
		for(int i = 0; i < lines.length; i++) {
			if(alignment == 0) {
				xPositions[i] = shadowOffset;
			} else {
				float measure = MenuPanel.measureText(lines[i], paint);

				if(alignment == 1) xPositions[i] = (width - measure) / 2;
				if(alignment == 2) xPositions[i] = width - measure;
			}

			baselineY[i] = (padding + safeLineHeight) * (i + 1);
		}
	}

	public void collapse() {
		expanded = false;
	}

	private RectF bRect = new RectF();
	public void draw() {
		bitmap.eraseColor(Color.TRANSPARENT);
		paint.setStrokeWidth(textPadding);

		int c;
		// When expanded, the box uses a yellow fill with insets of 3% of the width and 5% of the
		// height, instead of backColor and textPadding.
		if(expanded) {
			float p1 = width * 0.03f, p2 = height * 0.05f;
			c = Color.YELLOW;
			bRect.set(p1, p2, width - p1, height - p2);
		} else {
			c = backColor;
			bRect.set(textPadding, textPadding, width - textPadding, height - textPadding);
		}

		MenuPanel.drawRoundedBox(canvas, paint, bRect, borderColor, c);
		// Without lines only the box is drawn, and needsLayout stays set.
		if(lines == null) return;
		paint.setStrokeWidth(1);

		// Expanded text is outlined unless shadowEnabled is set; otherwise screens under 800 px
		// wide use fill only.
		if(expanded) {
			if(!shadowEnabled) {
				paint.setStyle(Paint.Style.STROKE);
			} else paint.setStyle(Paint.Style.FILL_AND_STROKE);
		} else {
			if(MainActivity.screenWidth < 800) paint.setStyle(Paint.Style.FILL);
			else paint.setStyle(Paint.Style.FILL_AND_STROKE);
		}

		// Layout waits for draw so that it measures with the current paint.
		if(needsLayout) {
			needsLayout = false;
			layoutLines();
		}

		if(shadowEnabled) {
			paint.setColor(Color.BLACK);
			// The shadow is drawn first, in black and offset by a tenth of textSize on both axes,
			// so the text covers it.
			int off = (int)(textSize * 0.1f);

			for(int i = 0; i < lines.length; i++)
				if(lines[i] != null) canvas.drawText(lines[i], xPositions[i] + off, baselineY[i] + off, paint);
		}

		if(enabled) paint.setColor(textColor);
		else paint.setColor(disabledColor);

		for(int i = 0; i < lines.length; i++)
			if(lines[i] != null) canvas.drawText(lines[i], xPositions[i], baselineY[i], paint);
	}
}
