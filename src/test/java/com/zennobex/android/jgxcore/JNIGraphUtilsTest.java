/*
 * Checks JNIGraphUtils image decoding, texture padding and its static size helpers. Blank PNGs are
 * made with ImageIO and fed through the fill-then-load buffer steps.
 */
package com.zennobex.android.jgxcore;

import static com.zennobex.android.jgxcore.JNIGraphUtils.*;
import static org.junit.Assert.*;

import android.graphics.BitmapFactory;
import com.zennobex.android.IGAPlatform.JSMainActivity;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class JNIGraphUtilsTest {
	/**
	 * Sizes aImageFileData with fillImageFileData and copies the PNG in; the load must then
	 * release the buffer by nulling it.
	 */
	private static int load(JNIGraphUtils g, int w, int h, boolean texture) throws Exception {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB), "png", o);
		g.fillImageFileData(o.size());
		System.arraycopy(o.toByteArray(), 0, g.aImageFileData, 0, o.size());
		int r = texture ? g.loadImageAsTexture() : g.loadImage();
		assertNull(g.aImageFileData);
		return r;
	}

	@Test
	public void engineDecodesImagesAndTextures() throws Exception {
		Robolectric.buildActivity(JSMainActivity.class).setup();
		JNIGraphUtils g = JNIApp.sharedInstance().mGraphUtils;
		assertEquals(0, load(g, 100, 60, false));
		// A plain image keeps its size. Pitch is four bytes per pixel (100*4 = 400), and
		// aImageData holds one element per pixel (100*60 = 6000).
		assertEquals("100x60 400 6000", g.iImageWidth + "x" + g.iImageHeight + " " + g.iImagePitch + " " + g.aImageData.length);
		assertEquals(0, load(g, 100, 60, true));
		// As a texture, 100x60 is padded to 128x64, giving pitch 512 and 8192 elements; 64x32 is
		// already a power of two.
		assertEquals("128x64 512 8192", g.iImageWidth + "x" + g.iImageHeight + " " + g.iImagePitch + " " + g.aImageData.length);
		assertEquals(0, load(g, 64, 32, true));
		assertEquals(64 * 32, g.aImageData.length);
		g.drawText('A', 20);
		assertEquals(256, g.iTextPitch);
	}

	private static int sample(int w, int h, int minSide, int maxPixels) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.outWidth = w;
		o.outHeight = h;
		return computeSampleSize(o, minSide, maxPixels);
	}

	@Test
	public void sampleSizeAndPowerOfTwo() {
		// Expected sample sizes for dimensions and limits. With both limits -1 the result is 1,
		// and results need not be powers of two, as 24 shows.
		assertEquals(4, sample(1000, 800, -1, 100000));
		assertEquals(1, sample(1000, 800, -1, -1));
		assertEquals(2, sample(1000, 800, 300, -1));
		assertEquals(8, sample(1000, 800, 100, 100000));
		assertEquals(4, sample(1000, 800, 500, 100000));
		assertEquals(16, sample(1000, 1000, -1, 10000));
		assertEquals(24, sample(4000, 4000, 200, -1));
		assertEquals("128 64 128 1", nextPOT(100) + " " + nextPOT(64) + " " + nextPOT(65) + " " + nextPOT(1));
	}
}
