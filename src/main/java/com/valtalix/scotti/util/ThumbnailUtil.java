/*
 * Maps any string, by a byte sum of its text, to one of the bundled drawables: a thumbnail, a
 * gradient background, a pattern, or a blend of a background and a pattern. getTotalByte is the
 * shared hash: each selector takes its result modulo a count constant and passes Math.abs of the
 * remainder to a switch, so the same string always lands on the same image. The overlay methods
 * pick the background from one string and the pattern from another. They then either stack the two
 * as Drawable layers or draw them into a new ARGB_8888 bitmap.
 */
package com.valtalix.scotti.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.valtalix.scotti.R;

public class ThumbnailUtil {
	
	private static final int RESOURCE_COUNT	= 48;			// 썸네일 리소스 총 개수
	private static final int BG_COUNT		= 6;			// 백그라운드 리소스 총 개수
	private static final int PT_COUNT		= 8;			// 그래픽 리소스 총 개수
	
	/**
	 * Index one past the last numbered thumbnail; getResourceID(int) maps it to the empty image
	 * rather than to a numbered thumbnail.
	 */
	public static final int EMPTY_THUMBNAIL_ID = RESOURCE_COUNT;
	
	// 문자열의 바이트 값을 모두 더하여 반환합니다.
	public static int getTotalByte(String s) {
		// A null string adds nothing, so it yields 0 and every selector picks its first image.
		int total = 0;
		if(s != null) {
			// getBytes() encodes with the platform default charset, so the sum for non-ASCII text
			// depends on that charset.
			byte byString[] = s.getBytes();
			for(int i = 0; i < byString.length; i++) {
				// Bytes are signed, so bytes above 0x7F add negative values and the total can be
				// negative; callers wrap their remainder in Math.abs for that reason.
				total += byString[i];
			}
		}
		return total;
	}
	
	// 인덱스에 해당하는 썸네일 리소스 ID를 반환합니다.
	public static int getResourceID(int index) {
		// The initial value only matters if the switch is changed; at present every path through
		// it assigns id.
		int id = R.drawable.sandisk_thumbnail_48;
		switch(index) {
		case 0: id = R.drawable.sandisk_thumbnail_01; break;
		case 1: id = R.drawable.sandisk_thumbnail_02; break;
		case 2: id = R.drawable.sandisk_thumbnail_03; break;
		case 3: id = R.drawable.sandisk_thumbnail_04; break;
		case 4: id = R.drawable.sandisk_thumbnail_05; break;
		case 5: id = R.drawable.sandisk_thumbnail_06; break;
		case 6: id = R.drawable.sandisk_thumbnail_07; break;
		case 7: id = R.drawable.sandisk_thumbnail_08; break;
		case 8: id = R.drawable.sandisk_thumbnail_09; break;
		case 9: id = R.drawable.sandisk_thumbnail_10; break;
		case 10: id = R.drawable.sandisk_thumbnail_11; break;
		case 11: id = R.drawable.sandisk_thumbnail_12; break;
		case 12: id = R.drawable.sandisk_thumbnail_13; break;
		case 13: id = R.drawable.sandisk_thumbnail_14; break;
		case 14: id = R.drawable.sandisk_thumbnail_15; break;
		case 15: id = R.drawable.sandisk_thumbnail_16; break;
		case 16: id = R.drawable.sandisk_thumbnail_17; break;
		case 17: id = R.drawable.sandisk_thumbnail_18; break;
		case 18: id = R.drawable.sandisk_thumbnail_19; break;
		case 19: id = R.drawable.sandisk_thumbnail_20; break;
		case 20: id = R.drawable.sandisk_thumbnail_21; break;
		case 21: id = R.drawable.sandisk_thumbnail_22; break;
		case 22: id = R.drawable.sandisk_thumbnail_23; break;
		case 23: id = R.drawable.sandisk_thumbnail_24; break;
		case 24: id = R.drawable.sandisk_thumbnail_25; break;
		case 25: id = R.drawable.sandisk_thumbnail_26; break;
		case 26: id = R.drawable.sandisk_thumbnail_27; break;
		case 27: id = R.drawable.sandisk_thumbnail_28; break;
		case 28: id = R.drawable.sandisk_thumbnail_29; break;
		case 29: id = R.drawable.sandisk_thumbnail_30; break;
		case 30: id = R.drawable.sandisk_thumbnail_31; break;
		case 31: id = R.drawable.sandisk_thumbnail_32; break;
		case 32: id = R.drawable.sandisk_thumbnail_33; break;
		case 33: id = R.drawable.sandisk_thumbnail_34; break;
		case 34: id = R.drawable.sandisk_thumbnail_35; break;
		case 35: id = R.drawable.sandisk_thumbnail_36; break;
		case 36: id = R.drawable.sandisk_thumbnail_37; break;
		case 37: id = R.drawable.sandisk_thumbnail_38; break;
		case 38: id = R.drawable.sandisk_thumbnail_39; break;
		case 39: id = R.drawable.sandisk_thumbnail_40; break;
		case 40: id = R.drawable.sandisk_thumbnail_41; break;
		case 41: id = R.drawable.sandisk_thumbnail_42; break;
		case 42: id = R.drawable.sandisk_thumbnail_43; break;
		case 43: id = R.drawable.sandisk_thumbnail_44; break;
		case 44: id = R.drawable.sandisk_thumbnail_45; break;
		case 45: id = R.drawable.sandisk_thumbnail_46; break;
		case 46: id = R.drawable.sandisk_thumbnail_47; break;
		case 47: id = R.drawable.sandisk_thumbnail_48; break;
		// Index 48 (EMPTY_THUMBNAIL_ID) is the only way to reach the empty image; the String
		// overload never produces it, because its remainder stays within 0..47.
		case 48: id = R.drawable.sandisk_thumbnail_empty; break;
		// Negative or out-of-range indexes fall back to the last numbered thumbnail, not to the
		// empty one.
		default: id = R.drawable.sandisk_thumbnail_48; break;
		}
		return id;
	}
	
	// getTotalByte 과 RESOURCE_COUNT 를 이용해 getResourceID(int id) 에 넘길 id 값을 추출하기 위한 메소드입니다.
	public static int getResourceID(String resName) {
		// Java's % keeps the sign of the dividend, so a negative sum gives a remainder in -47..0
		// and Math.abs brings it into 0..47. For example, "ab" sums to 97+98=195, and 195 % 48 =
		// 3, which gives sandisk_thumbnail_04.
		int result = getTotalByte(resName) % RESOURCE_COUNT;
		return getResourceID(Math.abs(result));
	}
	
	// Background 이미지 리소스 반환 메소드
	public static Drawable getBackgroundImage(Context mContext, String resName) {
		// Same hashing with BG_COUNT. "ab" gives 195 % 6 = 3, which selects sandisk_gradient_04;
		// the default branch is unreachable as long as BG_COUNT matches the six cases.
		int result = getTotalByte(resName) % BG_COUNT;
		Drawable dr;

		switch(Math.abs(result)) {
		case 0: dr = mContext.getResources().getDrawable(R.drawable.sandisk_gradient_01);	break;
		case 1: dr = mContext.getResources().getDrawable(R.drawable.sandisk_gradient_02); 	break;
		case 2: dr = mContext.getResources().getDrawable(R.drawable.sandisk_gradient_03);	break;
		case 3: dr = mContext.getResources().getDrawable(R.drawable.sandisk_gradient_04);	break;
		case 4: dr = mContext.getResources().getDrawable(R.drawable.sandisk_gradient_05); 	break;
		case 5: dr = mContext.getResources().getDrawable(R.drawable.sandisk_gradient_06);	break;
		default: dr = mContext.getResources().getDrawable(R.drawable.sandisk_gradient_01);	break;
		}
		return dr;
	}
	
	// Pattern 이미지 리소스 반환 메소드
	public static Drawable getPatternImage(Context mContext, String resName) {
		// With PT_COUNT = 8, "ab" gives 195 % 8 = 3, which selects sandisk_pattern_04. If a
		// pattern is added, PT_COUNT and the case list must change together.
		int result = getTotalByte(resName) % PT_COUNT;
		Drawable dr;

		switch(Math.abs(result)) {
		case 0: dr = mContext.getResources().getDrawable(R.drawable.sandisk_pattern_01); break;
		case 1: dr = mContext.getResources().getDrawable(R.drawable.sandisk_pattern_02); break;
		case 2: dr = mContext.getResources().getDrawable(R.drawable.sandisk_pattern_03); break;
		case 3: dr = mContext.getResources().getDrawable(R.drawable.sandisk_pattern_04); break;
		case 4: dr = mContext.getResources().getDrawable(R.drawable.sandisk_pattern_05); break;
		case 5: dr = mContext.getResources().getDrawable(R.drawable.sandisk_pattern_06); break;
		case 6: dr = mContext.getResources().getDrawable(R.drawable.sandisk_pattern_07); break;
		case 7: dr = mContext.getResources().getDrawable(R.drawable.sandisk_pattern_08); break;
		default: dr = mContext.getResources().getDrawable(R.drawable.sandisk_pattern_01); break;
		}
		return dr;
	}
	
	// 파일명과 파일 경로로 Background 이미지와 Pattern 이미지를 합성해 리턴 합니다.
	public static LayerDrawable getOverlayDrawable(Context mContext, String fileName, String filePath) {
		// Layer order matters: LayerDrawable paints index 0 first, so the pattern sits on top of
		// the background.
		Drawable[] d = new Drawable[2];
		// The background is chosen from fileName and the pattern from filePath, so two files with
		// the same name in different folders can still differ in their pattern.
		d[0] = getBackgroundImage(mContext, fileName);
		d[1] = getPatternImage(mContext, filePath);
		return new LayerDrawable(d);
	}
	
	// Background Bitmap
	public static Bitmap getBackgroundBmp(Context mContext, String resName) {
		// The result is decoded at the resource's own size with no scaling, and a new Bitmap is
		// decoded on every call.
		int result = getTotalByte(resName) % BG_COUNT;
		Bitmap bmp;
		switch(Math.abs(result)) {
		case 0: bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.sandisk_gradient_01); break;
		case 1: bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.sandisk_gradient_02); break;
		case 2: bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.sandisk_gradient_03); break;
		case 3: bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.sandisk_gradient_04); break;
		case 4: bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.sandisk_gradient_05); break;
		case 5: bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.sandisk_gradient_06); break;
		default: bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.sandisk_gradient_01); break;
		}
		
		return bmp;
	}
	// Background Bitmap resized to size x size
	public static Bitmap getBackgroundBmp(Context mContext, String resName, int size) {
		int result = getTotalByte(resName) % BG_COUNT;
		Bitmap bmp;
		switch(Math.abs(result)) {
		case 0: bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.sandisk_gradient_01); break;
		case 1: bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.sandisk_gradient_02); break;
		case 2: bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.sandisk_gradient_03); break;
		case 3: bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.sandisk_gradient_04); break;
		case 4: bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.sandisk_gradient_05); break;
		case 5: bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.sandisk_gradient_06); break;
		default: bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.sandisk_gradient_01); break;
		}
		// The same size is passed for width and height, so the result is square whatever the
		// aspect ratio of the source.
		return BitmapUtil.getResizedBitmap(bmp, size, size);
	}
	
	// Pattern Bitmap
	public static Bitmap getPatternBmp(Context mContext, String resName) {
		int result = getTotalByte(resName) % PT_COUNT;
		Bitmap bmp;

		switch(Math.abs(result)) {
		case 0: bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.sandisk_pattern_01); break;
		case 1: bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.sandisk_pattern_02); break;
		case 2: bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.sandisk_pattern_03); break;
		case 3: bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.sandisk_pattern_04); break;
		case 4: bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.sandisk_pattern_05); break;
		case 5: bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.sandisk_pattern_06); break;
		case 6: bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.sandisk_pattern_07); break;
		case 7: bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.sandisk_pattern_08); break;
		default: bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.sandisk_pattern_01); break;
		}
		return bmp;
	}
	// Pattern Bitmap resized to size x size
	public static Bitmap getPatternBmp(Context mContext, String resName, int size) {
		int result = getTotalByte(resName) % PT_COUNT;
		Bitmap bmp;

		switch(Math.abs(result)) {
		case 0: bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.sandisk_pattern_01); break;
		case 1: bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.sandisk_pattern_02); break;
		case 2: bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.sandisk_pattern_03); break;
		case 3: bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.sandisk_pattern_04); break;
		case 4: bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.sandisk_pattern_05); break;
		case 5: bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.sandisk_pattern_06); break;
		case 6: bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.sandisk_pattern_07); break;
		case 7: bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.sandisk_pattern_08); break;
		default: bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.sandisk_pattern_01); break;
		}
		// Same square resize as the background overload, using the decoded pattern of the selected
		// index.
		return BitmapUtil.getResizedBitmap(bmp, size, size);
	}
	
	// Overlay Bitmap
	public static Bitmap getOverlayBmp(Context mContext, String fileName, String filePath) {
		Bitmap backgroundBmp = getBackgroundBmp(mContext, fileName);
		Bitmap patternBmp = getPatternBmp(mContext, filePath);
		// The canvas takes the background's dimensions, so any part of the pattern that extends
		// past them is cut off.
		Bitmap bmOverlay = Bitmap.createBitmap(backgroundBmp.getWidth(), backgroundBmp.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmOverlay);
		// An identity Matrix with a null Paint copies the background unchanged at its native size,
		// starting at the origin.
		canvas.drawBitmap(backgroundBmp, new Matrix(), null);
		Paint p = new Paint();
		// An alpha of 128 out of 255 draws the pattern at about half opacity, so the gradient
		// shows through.
		p.setAlpha(128);
		// The pattern is drawn at (0,0) without scaling, so it is aligned to the top-left corner
		// of the canvas.
		canvas.drawBitmap(patternBmp, 0, 0, p);
		return bmOverlay;
	}
	// Overlay Bitmap, at most size x size
	public static Bitmap getOverlayBmp(Context mContext, String fileName, String filePath, int size) {
		Bitmap backgroundBmp = getBackgroundBmp(mContext, fileName);
		Bitmap patternBmp = getPatternBmp(mContext, filePath);
		Bitmap bmOverlay;
		// When the requested size is larger than the background width, the full background size is
		// used instead, so the result is never enlarged. Only the width is compared, so a
		// background that is shorter than it is wide still gets a size x size canvas once size is
		// at or below its width.
		if( size > backgroundBmp.getWidth() ) {
			bmOverlay = Bitmap.createBitmap(backgroundBmp.getWidth(), backgroundBmp.getHeight(), Bitmap.Config.ARGB_8888);
		} else {
			// The size x size canvas does not scale the images drawn onto it. The background and
			// pattern keep their native size, and only their top-left size x size region is kept.
			// For example, with a 200x200 background and size 64, the top-left 64x64 crop remains.
			bmOverlay = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		}
		Canvas canvas = new Canvas(bmOverlay);
		// Draws the same layers as the unsized overload; only the canvas bounds differ.
		canvas.drawBitmap(backgroundBmp, new Matrix(), null);
		Paint p = new Paint();
		p.setAlpha(128);
		canvas.drawBitmap(patternBmp, 0, 0, p);
		return bmOverlay;
	}
	
}
