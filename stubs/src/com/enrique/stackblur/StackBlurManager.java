// A small working replacement for the outside blur library: a box blur of the pixel array
// (one horizontal and one vertical pass), then a white layer laid over it.
package com.enrique.stackblur;

import android.graphics.Bitmap;

public class StackBlurManager {

	/**
	 * Returns a new bitmap: the input blurred with the given radius (in pixels), then covered
	 * with white at the given alpha (0 = no white, 255 = all white).
	 */
	public Bitmap returnBlurWhiteImage(Bitmap image, int radius, int alpha) {
		int w = image.getWidth();
		int h = image.getHeight();
		int[] pixels = new int[w * h];
		int[] temp = new int[w * h];
		image.getPixels(pixels, 0, w, 0, 0, w, h);
		boxPass(pixels, temp, h, w, w, 1, radius);
		boxPass(temp, pixels, w, h, 1, w, radius);
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			pixels[i] = (whiten(p >>> 24, alpha) << 24) | (whiten((p >> 16) & 0xff, alpha) << 16)
					| (whiten((p >> 8) & 0xff, alpha) << 8) | whiten(p & 0xff, alpha);
		}
		Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		result.setPixels(pixels, 0, w, 0, 0, w, h);
		return result;
	}

	// Averages each pixel with its neighbours within radius along lines of len pixels; edge
	// pixels are repeated past the ends.
	private static void boxPass(int[] in, int[] out, int lines, int len, int lineStep, int step, int radius) {
		int div = radius * 2 + 1;
		for (int l = 0; l < lines; l++) {
			int base = l * lineStep;
			int a = 0, r = 0, g = 0, b = 0;
			for (int i = -radius; i <= radius; i++) {
				int p = in[base + clamp(i, len) * step];
				a += p >>> 24;
				r += (p >> 16) & 0xff;
				g += (p >> 8) & 0xff;
				b += p & 0xff;
			}
			for (int i = 0; i < len; i++) {
				out[base + i * step] = ((a / div) << 24) | ((r / div) << 16) | ((g / div) << 8) | (b / div);
				int pOut = in[base + clamp(i - radius, len) * step];
				int pIn = in[base + clamp(i + radius + 1, len) * step];
				a += (pIn >>> 24) - (pOut >>> 24);
				r += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
				g += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
				b += (pIn & 0xff) - (pOut & 0xff);
			}
		}
	}

	private static int clamp(int i, int len) {
		return i < 0 ? 0 : (i >= len ? len - 1 : i);
	}

	private static int whiten(int c, int alpha) {
		return c + (255 - c) * alpha / 255;
	}
}
