/*
 * Draws a menu panel and its child widgets into a shared bitmap, and turns a touch on a child into
 * a timed series of press steps. The panel keeps its children in a fixed array whose order is the
 * draw order and, read backwards, the hit-test order. draw paints the background chosen by mode,
 * then every visible child at the panel's offset, through bufferCanvas. pressAt picks the topmost
 * visible, enabled child under the point and arms the panel's timer, whose runs call that child's
 * handlePress with tick 0, 1, 2 and so on until no child is active. All panels and widgets share
 * one static Paint and Matrix, so each widget sets the paint state it needs before drawing, and
 * setBuffer must supply the target bitmap before start or draw.
 */
package com.syteren.syteren;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;

/**
 * The panel is itself a scheduled task with taskId 5, and it owns a second task, timer, that
 * drives presses and pending effects.
 */
public class MenuPanel extends MainActivity.ScheduledTask
{
    /**
     * Shared by every panel and widget. Each drawAt and applyPaint overwrites color, style, stroke
     * width and text size, so no paint state should be assumed to carry over from one widget to
     * the next.
     */
    private static final Paint paint = new Paint();
    private static final Matrix matrix = new Matrix();
	protected static int scale;

    public static void register()
	{
		// One unit per 200 pixels of screen height, at least 1, so a 1080-pixel-high screen gives
		// 5. It is the stroke width of box borders and of the mode 1 bar.
		scale = MainActivity.screenHeight / 200;
		if(scale<1) scale=1;

		paint.setTypeface(CardTable.tableFont);
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
	}

	public int x,y,width,height;

    //MODE: 0: transparent, 1: thin line menu bar, 2: static bkgnd
	private int mode;
	/**
	 * Touch point relative to the active child's left and top, set by pressAt and passed to every
	 * handlePress call.
	 */
	private int dragOffsetX, dragOffsetY;
	public boolean acceptsInput;

    public Bitmap backgroundBitmap; // for mode=2
	private Bitmap buffer;
	private final Canvas bufferCanvas = new Canvas();
    public TextPanel pendingEffect; // started on the next timer tick

    public Widget activeChild = null;
	public int backgroundColor = Color.LTGRAY;
	/**
	 * Press step counter passed to handlePress. pressAt resets it to 0, and each timer run that
	 * reaches the active child increments it after the call.
	 */
	private int tick = 0;
	public MainActivity.ScheduledTask timer = new MainActivity.ScheduledTask(new Runnable() {
		@Override
		public void run()
		{
			// A pending effect takes this run in place of a press step: it is started once,
			// cleared, and the timer period is set to -1.
			if(MenuPanel.this.pendingEffect!=null)
			{
				MenuPanel.this.pendingEffect.startAnimation(2, 10, 0, true);
				MenuPanel.this.pendingEffect = null;
				MenuPanel.this.timer.updatePeriod(-1);
			}
			else
			{
				// With no active child there is nothing to press, so the timer stops itself.
				// Because resetChildren clears activeChild, it ends a running press on the next
				// run.
				if(MenuPanel.this.activeChild==null)
				{
					MenuPanel.this.timer.stop(false);
					return;
				}
				MenuPanel.this.activeChild.handlePress(tick,dragOffsetX,dragOffsetY);
				tick++;
			}
		}
	});


    /**
     * Fixed capacity of 64. Only the first childCount2 slots are used, and array order is draw
     * order, with later children drawn on top.
     */
    protected Widget[] children2 = new Widget[64];
    protected int childCount2;

	public MenuPanel(int mode, int x, int y, int width, int height)
	{
		init(mode);
		setBounds(x,y,width,height);
	}

	public void setMode(int mode)
	{
		this.mode = mode;
		// The flag is 3 for the transparent mode and 2 for the others, and the timer gets the same
		// value so both tasks agree.
		this.flag = mode==0 ? 3 : 2;
		this.timer.flag = flag;
	}

	private void init(int mode)
	{
		this.taskId = 5;
		setMode(mode);
	}
	
	public void setBounds(int x, int y, int width, int height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public boolean contains(int x2, int y2)
	{
		// Edges are inclusive, so a panel at x 10 with width 100 accepts x from 10 to 110.
		return x2>=this.x && x2<=this.x+this.width && y2>=this.y && y2<=this.y+this.height;
	}

    @Override
    public void start()
    {
        // The timer is made inactive with period -1 so no old press continues. resetChildren and
        // draw then fill the buffer with an unpressed panel before the task itself starts.
        this.timer.setActive(false);
        this.timer.setPeriod(-1);
        this.acceptsInput = true;
        this.resetChildren();
        this.draw();
        super.start();
    }

	public void hide(boolean fade)
	{
		// Input is refused and both the panel task and its timer are stopped before the panel is
		// handed to DurakTable.slideDown with the fade flag.
		this.acceptsInput = false;
		this.stop(false);
		this.timer.stop(false);
		DurakTable.slideDown(this,fade);
	}

	public void setBuffer(Bitmap buffer)
	{
		this.buffer = buffer;
		this.bufferCanvas.setBitmap(buffer);
		// REPLACE makes the panel rectangle the whole clip, so later drawing lands only inside it:
		// for x 10, y 20, width 100 and height 50 the clip runs from 10,20 to 110,70. The clip
		// uses the bounds at this moment, so a later setBounds needs another setBuffer.
		this.bufferCanvas.clipRect(this.x, this.y, this.x + this.width, this.y + this.height, Region.Op.REPLACE);
	}

    //TODO: avoid memory allocation!
    public static float measureText(String text, Paint paint)
    {
        // Sums the per-character widths from getTextWidths using the paint's current typeface and
        // size. Null or empty text gives 0.
        if(text==null || text.length()<1) return 0;
        float width = 0;
        float[] temp = new float[text.length()];
        paint.getTextWidths(text,temp);
        for(int i=0;i<text.length();i++) width += temp[i];
        return width;
    }

	public static void drawRoundedBox(Canvas canvas, Paint paint,RectF bounds, int border, int main)
	{
		// Corner radius is 10% of the box height, so a 40-pixel-high box gets radius 4. The fill
		// is drawn first and the border is stroked over it with the paint's current stroke width.
		// The paint is left in STROKE style with the border color.
		float corner = 0.1f * (bounds.bottom - bounds.top);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(main);
		canvas.drawRoundRect(bounds,corner,corner, paint);
		paint.setColor(border);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRoundRect(bounds,corner,corner,paint);
	}
	
	abstract static class Widget
    {
		/**
		 * TODO: rewrite and unify architecture (sometime)
		*/

        //layout related
        protected int left, top;
        protected int right, bottom;
        protected int width, height;
        protected MenuPanel parent;

        //settings/attributes
		public int tag;
		public int zOrder; // sort key used by sortChildren

        //state flags
		boolean visible=true;
        boolean enabled=true;

        public void setBounds(int left, int top, int width, int height)
        {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
            // right and bottom are cached edges, kept equal to left+width and top+height by both
            // setBounds and setPosition.
            this.right = this.left + this.width;
            this.bottom = this.top + this.height;
        }

        public void setPosition(int left, int top)
        {
            this.left = left;
            this.top = top;
            this.right = this.left + this.width;
            this.bottom = this.top + this.height;
        }

        public boolean contains(int x, int y)
        {
            // Same inclusive test as the panel's, made against the widget's own edges without
            // adding any panel offset.
            return x>=this.left && x<=this.right && y>=this.top && y<=this.bottom;
        }

        public void reset()
		{
		}

        /**
         * Executes drawing of the widget at the given offset
         *
         * */
        abstract void drawAt(int x, int y);

        /**
         * 0: start press; 1: stop press; 2...:continue press
         */
        abstract void handlePress(int tick, int x, int y);
	}
	
	abstract static class TextBlock extends Widget
	{
		private String[] lines;
        private float[] lineX,lineY;

        public Typeface font;
        public int textColor=Color.BLACK,inactiveColor=Color.LTGRAY,shadowColor=Color.BLACK;
		private float textSize=20f;

		public float lineGap = 2; // left inset of left-aligned lines
		private int align = 1;  // 0: left, 1: center, 2: right
		private boolean needsLayout = true;
		public boolean shadow=false;

		private void setupFont()
		{
			this.font = CardTable.tableFont;
		}
		
		public TextBlock(){ this.setupFont(); }

		public TextBlock(int left, int top, int width, int height)
		{
			this.setupFont();
			this.setBounds(left,top,width,height);
		}

		@Override
		public void setBounds(int left, int top, int width, int height)
		{
			super.setBounds(left,top,width,height);
			this.needsLayout = true;
		}

		public void setLabels(String[] lines)
		{
			this.lines = lines;
			this.needsLayout = true;
		}

		public void setTextSize(float size)
		{
			this.textSize = size;
			// The gap follows the size, so size 20 gives a gap of 2.
			this.lineGap = size / 10f;
			this.needsLayout = true;
		}

		public void applyPaint()
		{
			paint.setTypeface(this.font);
			paint.setStrokeWidth(1);
            // Parents under 800 pixels wide draw plain filled glyphs; wider ones also stroke them
            // at width 1, which thickens the text. parent must already be set by addChild.
            if(this.parent.width < 800)
                paint.setStyle(Paint.Style.FILL);
            else
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setTextSize(this.textSize);
		}
		// Manual re-layout  cause of setLabels
		public void layoutLines()
		{
			// Nothing is laid out without labels. The position arrays are reallocated only when
			// the number of lines changes.
			if(this.lines==null) return;
			if(this.lineX==null || this.lineX.length!=this.lines.length)
				this.lineX = new float[this.lines.length];
			
			if(this.lineY==null || this.lineY.length!=this.lines.length)
				this.lineY = new float[this.lines.length];

			//TODO: corrections: resize ha megvan kell, auto-wrap ...

			// distribute the lines evenly over the height
			float totalFontHeight = this.textSize * 0.7f; // font size
			// totalFontHeight is the height taken by each line. The space left over is split into
			// n+1 equal gaps above, between and below the lines: height 100, textSize 20 and two
			// lines give 14 per line, 72 left over and gaps of 24.
			float emptyHeight = this.height - totalFontHeight * this.lines.length;
			float emptyDist = emptyHeight / (1.0f + this.lines.length);

			for(int i=0;i<this.lines.length;i++)
			{
				if(align==0)
					this.lineX[i] = this.lineGap;
				else
				{
					float extent = MenuPanel.measureText(this.lines[i],paint);
					if(align==1) this.lineX[i] = (this.width-extent) * 0.5f;
					if(align==2) this.lineX[i] = (this.width-extent);
				}
				// lineY is a baseline relative to the widget top, so the example above gives
				// baselines at 38 and 76. If the text is taller than the widget the gaps turn
				// negative and the lines move up past the top.
				this.lineY[i] = (totalFontHeight + emptyDist) * (1 + i);
			}
		}

        @Override
		public void drawAt(int offsetX, int offsetY)
		{
			if(this.lines==null) return;
			// applyPaint must run before layout, because layoutLines measures text with the shared
			// paint's font and size.
			this.applyPaint();
			if(this.needsLayout)
			{
				// The flag is cleared first. A later setLabels or setBounds during drawing then
				// still triggers a new layout.
				this.needsLayout = false;
				this.layoutLines();
			}
		
			if(this.shadow)
			{
				paint.setColor(this.shadowColor);
				// The shadow is drawn first, offset down and right by 10% of the text size
				// truncated to int (2 pixels at size 20). The text drawn next then covers all of
				// it but the edge.
				int shadowDist =  (int)(this.textSize * 0.1f);
				for(int i=0;i<this.lines.length;i++)
					if(this.lines[i]!=null)
						this.parent.bufferCanvas.drawText(this.lines[i],this.left + offsetX + this.lineX[i]+shadowDist,this.top + offsetY + this.lineY[i]+shadowDist,paint);
			}

			if(this.enabled)
				paint.setColor(this.textColor);
			else
				paint.setColor(this.inactiveColor);

			for(int i=0;i<this.lines.length;i++)
				if(this.lines[i]!=null)
					this.parent.bufferCanvas.drawText(this.lines[i],this.left + offsetX + this.lineX[i],this.top + offsetY + this.lineY[i],paint);
				
		}

	}// TextBlock
	
	static class TextLabel extends TextBlock
	{
		public TextLabel(){ this.initAsLabel(); }

		public TextLabel(int left, int top, int width, int height)
		{
			super(left,top,width,height);
			this.initAsLabel();
		}
		
		private void initAsLabel()
		{
			// A label is disabled so pressAt never picks it. Its inactiveColor is set to black, so
			// its text still draws black through the disabled-color path.
			this.enabled = false;
			this.inactiveColor = Color.BLACK;
		}

        @Override
		void handlePress(int tick, int x, int y)
		{
			//this only displays text -> nothing happens on press
		}
	}

    public interface ClickListener
    {
        /**
         * Clickevent function
         * @param button - Widget which was pressed
         * @param x - touch x relative to the widget
         * @param y - touch y relative to the widget
         */
        void onAction(Widget button, int x, int y);
    }

	static class ImageToggle extends TextBlock
	{
		public ClickListener onSelect;
		public ClickListener onDeselect;
		public boolean showOverlay = false; // if true, CardTable.eyeSprite is drawn over the image
		public boolean showBadge = false; // if true, CardTable.splitterSprite is drawn over the image

		private ScaledSprite imageState;
		private boolean selected=false;
        private int padding;
		private boolean layoutDirty=true;
        private RectF boundsRect = new RectF();

        public int groupId = 1;
        public int fillColor = Color.WHITE;
		public int borderColor = Color.BLACK;
		public boolean framed = false;
		public boolean selectable = false;
        public boolean stretchImage = true;
		/**
		 * Given to the panel timer as its period when a press starts, ahead of the tick 1 release
		 * step. The default is 200.
		 */
		public int pressDuration = 200;


		public ImageToggle(){};

        public ImageToggle(int left, int top, int width, int height)
        {
            super(left,top,width,height);
        }

		public void setSelected(boolean selected)
		{
			this.selected = selected;
			this.layoutDirty = true;
		}

        @Override
		public void reset()
		{
			this.selected = false;
			this.layoutDirty = true;
		}
		
		@Override
		public void setBounds(int left,int top,int width, int height)
		{
			super.setBounds(left,top,width,height);
			// Before any image is set the flag still holds its initial true, so only an existing
			// sprite needs marking.
			if(this.imageState!=null) this.layoutDirty = true;
		}
		@Override
		public void applyPaint()
		{
			super.applyPaint();
			// A selected toggle outlines its text: STROKE alone, or FILL_AND_STROKE when a shadow
			// is drawn.
			if(this.selected)
			{
				if(!this.shadow)
					paint.setStyle(Paint.Style.STROKE);
				else
					paint.setStyle(Paint.Style.FILL_AND_STROKE);
			}
		}
		
		public void setImage(Bitmap image, boolean useSize, boolean framed)
		{
			// The sprite is created once. On later calls with useSize the existing sprite is
			// recycled before the new bitmap is assigned.
			if(this.imageState==null)
				this.imageState = new ScaledSprite();
            else if(useSize)
                this.imageState.recycle();
			this.imageState.bitmap = image;
            this.framed = framed;
            // An unframed image is inset 3% on each side, so width 100 and height 60 give offset
            // 3,1 and size 94 by 56. layoutImage replaces these values on a draw only when
            // layoutDirty is set, as it is at first and after a bounds, selection or reset change.
            float frameX = this.framed ? 0 : this.width * 0.03f;
            float frameY = this.framed ? 0 : 0.03f * this.height;
            this.imageState.offsetX = (int)frameX;
            this.imageState.offsetY = (int)frameY;
            this.imageState.setSize((int)(this.width - frameX*2),(int)(this.height - frameY*2));
		}

		/**
		 * Padding is 2% of the width when selected and 3% otherwise. For width 100 that is 2 or 3.
		 * stretchImage stretches the image to fill the padded box. Otherwise a uniform scale keeps the
		 * aspect ratio and centres the image. imageState and its bitmap must be non-null.
		 */
		private void layoutImage()
		{
			this.padding = (int)((this.selected ? 0.02f : 0.03f) * this.width);
            if(this.stretchImage)
            {
                this.imageState.setSize(this.width - this.padding*2, this.height - this.padding*2);
                this.imageState.offsetX = this.padding;
                this.imageState.offsetY = this.padding;
            }
            else
            {
                float scale = Math.min((this.width - this.padding*2)*1.0f/this.imageState.bitmap.getWidth(),(this.height - this.padding*2)*1.0f/this.imageState.bitmap.getHeight());
                this.imageState.setScale(scale,scale);
                // Centres the scaled image: width 100 with a scaled width of 80 gives offsetX 10.
                this.imageState.offsetX = (this.width - this.imageState.scaledWidth)/2;
                this.imageState.offsetY = (this.height - this.imageState.scaledHeight)/2;
            }
		}

        @Override
		public void drawAt(int x, int y)
		{
			// The border stroke uses the panel scale. super.drawAt then sets the stroke width back
			// to 1 through applyPaint for the text.
			paint.setStrokeWidth(scale);
			int ax = this.left + x, ay = this.top + y;
			if(!this.framed) // if framed, then image has frame, so dont need to draw anything
			{
				int bx = this.right + x, by = this.bottom + y;
				int mainColor;
				// A selected box grows 3% outward on every side and is filled yellow. An
				// unselected one fills exactly its bounds with fillColor.
				if(this.selected)
				{
					float offset = this.width * 0.03f, offset2 = this.height * 0.03f;
					this.boundsRect.set(ax-offset,ay-offset2,bx+offset,by+offset2);
					mainColor = Color.YELLOW;
				}
				else
				{
					this.boundsRect.set(ax,ay,bx,by);
					mainColor = this.fillColor;
				}
				// The box is drawn before the text and the image, so both appear on top of it.
				MenuPanel.drawRoundedBox(this.parent.bufferCanvas, paint, this.boundsRect, this.borderColor, mainColor);
			}

            super.drawAt(x, y);

			if(this.imageState!=null)
			{
                // Image layout waits until drawing and runs again only after a change marks it
                // dirty.
                if(this.layoutDirty)
                {
                    this.layoutDirty = false;
                    this.layoutImage();
                }

				// setScale followed by postTranslate scales around the origin, then moves the
				// image to the widget corner plus its offset. The shared matrix is rebuilt for
				// each bitmap.
				MenuPanel.matrix.setScale(imageState.scaleX, imageState.scaleY);
				MenuPanel.matrix.postTranslate(ax + imageState.offsetX, ay + imageState.offsetY);
				this.parent.bufferCanvas.drawBitmap(this.imageState.bitmap,MenuPanel.matrix,paint);
				// Badge and overlay use the CardTable sprites' own scale and offset relative to
				// the widget corner. They are drawn after the image so they sit over it.
				if(this.showBadge)
				{
					MenuPanel.matrix.setScale(CardTable.splitterSprite.scaleX, CardTable.splitterSprite.scaleY);
					MenuPanel.matrix.postTranslate(ax + CardTable.splitterSprite.offsetX, ay +  CardTable.splitterSprite.offsetY);
					this.parent.bufferCanvas.drawBitmap(CardTable.splitterSprite.bitmap,MenuPanel.matrix,paint);
				}
				if(showOverlay)
				{
					MenuPanel.matrix.setScale(CardTable.eyeSprite.scaleX, CardTable.eyeSprite.scaleY);
					MenuPanel.matrix.postTranslate(ax + CardTable.eyeSprite.offsetX, ay + CardTable.eyeSprite.offsetY);
					this.parent.bufferCanvas.drawBitmap(CardTable.eyeSprite.bitmap,MenuPanel.matrix,paint);
				}
			}
		}

        /**
         * 0: start press; 1: stop press; 2...:continue press
         */
        @Override
		void handlePress(int tick, int x, int y)
		{
			// Tick 0 flips the selection and fires onSelect with the touch point relative to the
			// widget. Tick 1 always clears the selection, so a press ends with the toggle
			// unselected whatever its state before. Later ticks do nothing.
			if(tick==0)
			{
				this.selected = !this.selected;
				this.parent.timer.updatePeriod(this.pressDuration);
                if(this.onSelect!=null) this.onSelect.onAction(this,x,y); // start callback
				this.layoutDirty = true;
				this.parent.draw();
			}
			else if(tick==1)
			{
				this.selected = false;
				this.parent.timer.updatePeriod(-1);
                if(this.onDeselect!=null) this.onDeselect.onAction(this,x,y); // release callback
				this.layoutDirty = true;
				this.parent.draw();
			}
		}
	}// ImageToggle

	//region internal layout stuff
    /**
	 * Adds a child widget to this panel
	 * @param child - child which will be added
	 */
	public void addChild(Widget child)
	{
		// A widget belongs to one panel at a time, and adding one that already has a parent
		// throws. There is no capacity check, so a 65th child overflows the 64-slot array.
		if(child.parent!=null) throw new NullPointerException("ZOLTAN VIEW HAVE FORM");
		child.parent = this;
		this.children2[this.childCount2++] = child;
	}

    /**
     * Removes given child widget from widgetlist
     * @param child
     */
	public void removeChild(Widget child)
	{
		if(child.parent!=this)
			throw new NullPointerException("ZOLTAN FORM NOT HAVE THIS VIEW");

		// Linear search. The remaining children shift left to keep draw order and the freed last
		// slot is nulled, so removing B from A,B,C leaves A,C with count 2.
		int idx = -1;
		for(int i=0;i<this.childCount2;i++)
			if(child==this.children2[i])
			{
				idx = i;
				break;
			}

		if(idx==-1)
			throw new NullPointerException("ZOLTAN FORM NOT HAVE THIS VIEW");
		else
		{
			for(int i=idx;i<this.childCount2-1;i++)
				this.children2[i] = this.children2[i + 1];
			this.childCount2--;
			this.children2[this.childCount2] = null;
			child.parent = null;
		}
	}

	/**
	 * Sorts ascending by zOrder, so higher values draw later and are hit-tested first. Only a
	 * strict greater-than swaps, so children with equal zOrder keep their adding order; with fewer
	 * than two children the loop body never runs.
	 */
	public void sortChildren() // basic bubble sort
	{
		boolean good;
		do
		{
			good = true;
			for(int i=0;i<this.childCount2-1;i++)
			{
				if(this.children2[i].zOrder > this.children2[i + 1].zOrder)
				{
					Widget child = this.children2[i];
					this.children2[i] = this.children2[i + 1];
					this.children2[i+ 1] = child;
					good = false;
				}
			}
		}
		while(!good);
	}
	//endregion

    public void draw()
	{
		// eraseColor clears the whole buffer bitmap to transparent, not only the panel's clip.
		if(this.mode ==0)  // transparent panel
			this.buffer.eraseColor(0);
		
		if(this.mode==1) // draw thin bar
		{
			this.bufferCanvas.drawColor(this.backgroundColor);
			// basePen is half the stroke width, so the bar's top edge lies on the panel top: with
			// scale 4 the line is centred 2 pixels down and covers y to y+4.
			int basePen = scale/2;
			paint.setStrokeWidth(scale);
			paint.setColor(Color.BLACK);
			this.bufferCanvas.drawLine(this.x,this.y+basePen,this.x+this.width,this.y+basePen,paint);
		}
		// The background is drawn at the canvas origin, not at x,y, and is cut to the panel
		// rectangle by the clip. backgroundBitmap must be set for this mode.
		if(this.mode==2) // draw static background image
			this.bufferCanvas.drawBitmap(this.backgroundBitmap,0,0,null);

		// Children draw in array order with the panel position as offset, so later ones cover
		// earlier ones. Hidden children are skipped.
		for(int i=0;i<this.childCount2;i++)
			if(this.children2[i].visible)
				this.children2[i].drawAt(this.x,this.y);
	}

	public boolean pressAt(int px, int py)
    {
		for(int i=this.childCount2-1;i>-1;i--) // top element first (= drawn last)
		{
			// Only visible, enabled children take a press, and the point is tested against the
			// child's own bounds. The first hit becomes activeChild, tick restarts at 0 and the
			// timer is armed; true tells the caller the press was taken.
			if(this.children2[i].visible && this.children2[i].enabled)
			if(this.children2[i].contains(px,py))
			{
				this.activeChild = this.children2[i];
				this.dragOffsetX = px - this.children2[i].left;
				this.dragOffsetY = py - this.children2[i].top;
				this.timer.updatePeriod(600); //long press delay
                this.tick = 0;
				return true;
			}
		}
		return false;
	}

	public void resetChildren()
	{
        // Clearing activeChild makes the timer stop itself on its next run. Each child then
        // returns to its rest state through reset.
        this.pendingEffect = null;
		this.activeChild = null;
		for(int i=0;i<this.childCount2;i++)
            this.children2[i].reset();
	}
}
