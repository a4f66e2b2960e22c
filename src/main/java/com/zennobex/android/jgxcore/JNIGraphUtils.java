/*
 * Decodes images and rasterizes text for a native caller, passing all results through public
 * fields instead of return values. For images, the caller sizes aImageFileData with
 * fillImageFileData, fills it, then calls loadImage or loadImageAsTexture and reads the iImage
 * fields and the ARGB ints in aImageData. Text is drawn into one shared 64x64 bitmap and copied
 * into aTextData, with its size in the iText fields. The custom font, scaled by mFontSizeScale, is
 * tried first, and the system font at the unscaled size is used when the result has zero width or
 * height.
 */
package com.zennobex.android.jgxcore;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

public class JNIGraphUtils {
	/**
	 * Fallback paint using the default typeface, used whenever no custom font is set or the custom
	 * font yields an empty result.
	 */
	private Paint	mSystemFont = new Paint();
	public Paint	mCustomFont = null;
	
	/* for DrawText */
	public Bitmap fontImage = null;
	public Canvas fontCanvas = null;

	/* for Image */
	public byte[] aImageFileData = null;
	public int iImageWidth = 0;
	public int iImageHeight = 0;
	public int iImagePitch = 0;
	public int iImageAlpha = 0;
	public int[] aImageData = null;

	/* for text */
	public int iTextWidth = 0;
	public int iTextHeight = 0;
	public int iTextPitch = 0;
	public int iTextAlpha = 0;
	public int[] aTextData = null;
	
	private float mFontSizeScale = 1.0f;
	private Rect  mTextRect = new Rect(); 

	JNIGraphUtils() {
        // All text is rasterized into this 64x64 bitmap, and aTextData holds exactly 64*64 ints to
        // match; text larger than 64 pixels is clipped when copied.
        fontImage = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        fontCanvas = new Canvas(fontImage);
        fontImage.eraseColor(0);
		aTextData = new int[64*64];
		mSystemFont.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
		mSystemFont.setAntiAlias(true);
	}
	
	public void setFontFace(Typeface face)
	{
		if (face != null) {
			mCustomFont = new Paint();
			mCustomFont.setTypeface(face);
			mCustomFont.setAntiAlias(true);
		} else {
			mCustomFont = null;
		}
	}
	
	public void setFontSizeScale(float scale)
	{
		// The scale multiplies only the custom font's size; the system font fallback always uses
		// the requested size.
		mFontSizeScale = scale;
	}

	public void fillImageFileData(int len)
	{
		// The caller must fill this array before loading; its length is the byte range handed to
		// the decoder.
		aImageFileData = new byte[len];
	}
	
	public int loadImage()
	{
		int result = 0;
		Bitmap img = BitmapFactory.decodeByteArray(aImageFileData, 0, aImageFileData.length);
		// The input buffer is dropped right after decoding, so each load needs a fresh
		// fillImageFileData; a second load without one throws NullPointerException on the length
		// read.
		aImageFileData = null;
		
		if (img != null) {
			iImageWidth = img.getWidth();
			iImageHeight = img.getHeight();
			// Pitch is bytes per row at 4 bytes per ARGB int, so a width of 100 gives 400.
			iImagePitch = iImageWidth << 2;
			iImageAlpha = img.hasAlpha() ? 1 : 0;
			aImageData = new int[iImageWidth * iImageHeight];
			img.getPixels(aImageData, 0, iImageWidth, 0, 0, iImageWidth, iImageHeight);
			img.recycle();
		}
		else
			result = -1;
		
		return result;
	}

	public int loadImageAsTexture()
	{
		int result = 0;
		Bitmap img = null;
		Bitmap bmp = BitmapFactory.decodeByteArray(aImageFileData, 0, aImageFileData.length);
		aImageFileData = null;
		
		if (bmp == null)
			result = -1;
		else {
			// The image is stretched, not padded, to power-of-two sides: a 100x60 bitmap is drawn
			// scaled into 128x64.
			int dest_w = nextPOT(bmp.getWidth());
			int dest_h = nextPOT(bmp.getHeight());
			
			if (dest_w != bmp.getWidth() || dest_h != bmp.getHeight()) {
				img = Bitmap.createBitmap(dest_w, dest_h, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(img);
				canvas.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), 
							new Rect(0, 0, dest_w, dest_h), null);
				bmp.recycle();
			}
			else
				img = bmp;
			
			if (img != null) {
				iImageWidth = img.getWidth();
				iImageHeight = img.getHeight();
				iImagePitch = iImageWidth << 2;
				iImageAlpha = img.hasAlpha() ? 1 : 0;
				aImageData = new int[iImageWidth * iImageHeight];
				img.getPixels(aImageData, 0, iImageWidth, 0, 0, iImageWidth, iImageHeight);
				img.recycle();
			}
			else
				result = -1;
		}
		
		return result;
	}
	
	public void releaseImageData()
	{
		aImageFileData = null;
		aImageData = null;
	}
	
	public int getTextWidth(String str, int font_size) {
		int width = 0;
		
		if (mCustomFont != null) {
			width = getTextWidthWithFont(mCustomFont, str, font_size * mFontSizeScale);
		}
		
		// A zero width from the custom font falls back to the system font at the unscaled size.
		if (width == 0)
			width = getTextWidthWithFont(mSystemFont, str, font_size);
		
		return width;
	}

	private int getTextWidthWithFont(Paint font, String str, float font_size) {
		font.setTextSize(font_size);
		font.getTextBounds(str, 0, str.length(), mTextRect);
		return mTextRect.width() >= 0 ? mTextRect.width() : 0;
	}

	public void drawText(char c, int font_size) {
		String str = String.format("%c", c);
		
		// Both sizes are reset first so the fallback check sees only this call's result.
		iTextWidth = iTextHeight = 0;
		if (mCustomFont != null) {
			drawTextWithFont(mCustomFont, str, font_size * mFontSizeScale);
		}
		
		if (iTextWidth == 0 || iTextHeight == 0)
			drawTextWithFont(mSystemFont, str, font_size);
	}
	
	public void drawTextEx(String str, int font_size) {
		iTextWidth = iTextHeight = 0;
		
		if (mCustomFont != null) {
			drawTextWithFont(mCustomFont, str, font_size * mFontSizeScale);
		}
		
		if (iTextWidth == 0 || iTextHeight == 0)
			drawTextWithFont(mSystemFont, str, font_size);
	}

	private void drawTextWithFont(Paint font, String str, float font_size) {
		font.setTextSize(font_size);
        fontImage.eraseColor(0);
        font.getTextBounds(str, 0, str.length(), mTextRect);
        font.setColor(Color.WHITE);
       	// Width is the right edge of the text bounds measured from x = 0, and height is ascent
       	// plus descent plus the bounds' bottom: ascent -12, descent 3 and bottom 3 give 18.
       	iTextWidth = Math.max(0, mTextRect.right);
        iTextHeight = Math.max(0, (int)(-font.ascent() + font.descent() + mTextRect.bottom));
        // Drawing with the baseline at -ascent puts the top of the text at row 0 of the bitmap.
        fontCanvas.drawText(str, 0, -font.ascent(), font);
        // Only the clipped region is copied, using the bitmap width as the row stride, so rows in
        // aTextData are always 64 ints apart.
        if (iTextWidth > 0)
        	fontImage.getPixels(aTextData, 0, fontImage.getWidth(), 0, 0, 
        						Math.min(iTextWidth, fontImage.getWidth()), 
        						Math.min(iTextHeight, fontImage.getHeight()));
        // Pitch follows the bitmap, 64 * 4 = 256 bytes, whatever the text width is.
        iTextPitch = fontImage.getWidth() << 2;
	}
	
	/**
	 * A value of -1 disables either limit. lowerBound is the smallest factor that keeps the pixel
	 * count within maxNumOfPixels, and upperBound is the largest that keeps both sides at least
	 * minSideLength. For 4000x3000 with a limit of 1000000 pixels: ceil(sqrt(12)) = 4, the upper
	 * bound is 128, and 4 is chosen. Results up to 8 round up to a power of two, and larger ones
	 * round up to a multiple of 8, so 10 becomes 16.
	 */
	public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;
		
		int lowerBound = (maxNumOfPixels == -1) ? 1 : (int)Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		int upperBound = (minSideLength == -1) ? 128 : (int)Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));
		
		int roundedSize;
		
		if (upperBound < lowerBound) {
			roundedSize = lowerBound;
		}
		else if (maxNumOfPixels == -1 && minSideLength == -1) {
			roundedSize = 1;
		}
		else if (minSideLength == -1) {
			roundedSize = lowerBound;
		}
		else {
			roundedSize = upperBound;
		}
		
		if (roundedSize <= 8) {
			int initialSize = 1;
	    	while (initialSize < roundedSize) {
	        	initialSize <<= 1;
	    	}
	    	roundedSize = initialSize;
		}
		else 
			roundedSize = (roundedSize + 7) / 8 * 8;
		
	    return roundedSize;
	}

	/**
	 * Smears the highest set bit of x - 1 into every lower bit and adds 1: 100 gives 99, then 127,
	 * then 128, while 64 stays 64. For 0 the result is 0.
	 */
	static int nextPOT(int x) {
		x = x - 1;
		x = x | (x >> 1);
		x = x | (x >> 2);
		x = x | (x >> 4);
		x = x | (x >> 8);
		x = x | (x >> 16);
		return x + 1;
	}
}
