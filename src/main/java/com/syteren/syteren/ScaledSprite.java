/*
 * Wraps a bitmap together with scale factors and offsets, and keeps scaledWidth and scaledHeight
 * in step with the scale. loadBitmap decodes an asset into the bitmap these sprites use.
 */
package com.syteren.syteren;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ScaledSprite {
    public Bitmap bitmap;
    public int scaledWidth;
    public int scaledHeight;
    public int offsetX = 0;
    public int offsetY = 0;
    public float scaleX = 1F;
    public float scaleY = 1F;
    public float rotation = 0F;

    /**
     * Needs a non-null bitmap, because the scaled size is computed from its pixel size.
     */
    public void setScale(float x, float y) {
        this.scaleX = x;
        this.scaleY = y;
        this.scaledWidth = (int)(this.scaleX * this.bitmap.getWidth());
        this.scaledHeight = (int)(this.scaleY * this.bitmap.getHeight());
    }

    public void setSize(int width, int height) {
        this.setScale(width*1F/this.bitmap.getWidth(), height*1F/this.bitmap.getHeight());
    }

    /**
     * Applies one factor to both axes to keep the aspect ratio. For example, a 300x450 bitmap with
     * setWidth(100) becomes 100x150.
     */
    public void setWidth(int w) {
        float scale = w * 1F / this.bitmap.getWidth();
        this.setScale(scale, scale);
    }

    public void recycle() {
        if (this.bitmap!=null && !this.bitmap.isRecycled()) {
            this.bitmap.recycle();
        }
    }

	/**
	 * Decodes as RGB_565, so any transparency is lost. Returns null if the asset cannot be opened
	 * or read.
	 */
	public static Bitmap loadBitmap(AssetManager assets, String res) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        InputStream stream = null;
        try {
            stream = assets.open(res);
            BufferedInputStream bufferedStream = new BufferedInputStream(stream);
            Bitmap bmp = BitmapFactory.decodeStream(bufferedStream, null, options);
            bufferedStream.close();
             return bmp;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
