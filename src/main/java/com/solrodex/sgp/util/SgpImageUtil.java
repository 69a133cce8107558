/*
 * Utilities for Android bitmaps and screen-relative sizing, all static and stateless.
 * drawTextOnBitmap copies a bitmap and draws outlined caption text sized to fit its width.
 * getMatrix builds on getMaxScaleToParent to fit an image inside a parent area and center it.
 * getSize and getTextSize scale a design-time value by the ratio of the display width, read
 * through getDispWidth, to a design width. setPrefImageData stores a bitmap as Base64 in the
 * "pref" SharedPreferences file, choosing PNG or JPEG from the extension of the stored
 * "image_url", and recycles the bitmap it is given.
 */
package com.solrodex.sgp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;

/**
 * イメージ操作機能を提供するクラス.
 */
public class SgpImageUtil {
	
	/**
	 * Delegates with maxTextSize 0, so the text is capped at the default size of 32.
	 */
	public static Bitmap drawTextOnBitmap(Bitmap bitmap, String text, int gravity) {
		return drawTextOnBitmap(bitmap,text,gravity,0);
	}
	/**
	 *	Bitmapにテキストを描画します.
	 *	@param bitmap 画像情報
	 *	@param text 文字列
	 *	@param gravity 位置 (Gravity)
	 *	@param maxTextSize 最大テキストサイズ (0 = default)
	 *	@return 画像情報 (生成失敗時はnull)
	 */
	public static Bitmap drawTextOnBitmap(Bitmap bitmap, String text, int gravity, int maxTextSize) {
		Bitmap destBitmap = null;
		try {
			//画像コピー
			destBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
			float margin = 6;
			float maxWidth = destBitmap.getWidth() - margin * 2;
			Canvas canvas = new Canvas(destBitmap);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			//テキストの適正サイズを計算
			int maxSize = (maxTextSize==0) ? 32 : maxTextSize;
			float textSize = maxSize;
			// Grows the size from 8 and stops at the first size i whose successor i+1 overflows.
			// For a 100-pixel-wide bitmap maxWidth is 88, so if size 20 measures over 88 the text
			// gets size 19. If nothing overflows up to maxSize+1, textSize keeps maxSize. If size
			// 9 already overflows, the text gets 8, which may still not fit.
			for (int i=8; i<=maxSize; i++) {
				paint.setTextSize(i+1);
				if (paint.measureText(text) > maxWidth) {
					textSize = i;
					break;
				}
			}
			paint.setTextSize(textSize);
			//テキストの描画位置を取得
			float x = margin;
			float y = margin;
			// For TOP the baseline drops below the top margin by the font's ascent. Any other
			// gravity puts the baseline at height - margin - ceil(descent), so descenders end just
			// above the bottom margin.
			if (gravity == Gravity.TOP)
				y += -Math.ceil(paint.getFontMetrics().top);
			else
				y += destBitmap.getHeight() - margin * 2 - Math.ceil(paint.getFontMetrics().bottom);
			// Pass 0 draws a 4-pixel half-transparent black outline. Pass 1 fills half-transparent
			// white text over it at the same point, so the text stays readable on light or dark
			// images.
			for (int i=0; i<2; i++) {
				if (i == 0) {
					paint.setStrokeWidth(4);
					paint.setStyle(Style.STROKE);
					paint.setColor(Color.argb(0x80,0,0,0));
				} else {
					paint.setStrokeWidth(0);
					paint.setStyle(Style.FILL);
					paint.setColor(Color.argb(0x80,0xFF,0xFF,0xFF));
				}
				canvas.drawText(text, x, y, paint);
			}
		}catch (Exception e){
			// On any failure the partly drawn copy is released and null is returned, as
			// documented.
			if (destBitmap != null) {
				destBitmap.recycle();
				destBitmap = null;
			}
		}
		return destBitmap;
	}
	
	
	/**
	 * 端末のディスプレイの高さを取得します
	 * @param context
	 * @return ディスプレイの高さ
	 */
	public static int getDispHeight(Context context){
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		return disp.getHeight();
	}
	
	/**
	 * 端末のディスプレイの幅を取得します
	 * @param context
	 * @return ディスプレイの幅
	 */
	public static int getDispWidth(Context context){
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		return disp.getWidth();
	}
	
	/**
	 * 指定画像と親となる画像から自画像に適用する変換マトリックスを生成
	 * @param curWidth
	 * @param curHeight
	 * @param parentWidth
	 * @param parentHeight
	 * @param margin
	 * @param zoom
	 * @return
	 */
	public static Matrix getMatrix(int curWidth, int curHeight, int parentWidth, int parentHeight, int margin, boolean zoom){
		// The image is scaled uniformly, then shifted so the scaled image is centered. For
		// example, 200x100 in a 400x400 parent with margin 0 gives scale 2, a 400x200 result and
		// translation (0, 100).
		float scaleRatio = getMaxScaleToParent(curWidth,curHeight,parentWidth,parentHeight,margin);
		Matrix matrix = new Matrix();
		matrix.postScale(scaleRatio, scaleRatio);
		int transX = (parentWidth - (int)(curWidth * scaleRatio)) / 2;
		int transY = (parentHeight - (int)(curHeight * scaleRatio)) / 2;
		matrix.postTranslate(transX, transY);
		return matrix;
	}

	/**
	 * 指定画像と親の大きさから表示領域最大に変更する倍率を計算
	 * @param curWidth
	 * @param curHeight
	 * @param parentWidth
	 * @param parentHeight
	 * @param margin
	 * @return
	 */
	public static float getMaxScaleToParent(int curWidth, int curHeight, int parentWidth, int parentHeight, int margin){
		// margin is subtracted once from each parent dimension, not once per side. The smaller
		// ratio keeps the whole image inside, so a 200x100 image in 400x400 gets min(2, 4) = 2.
		// curWidth and curHeight must be nonzero.
		float widthRatio = (float)(parentWidth - margin) / curWidth;
		float heightRatio = (float)(parentHeight - margin) / curHeight;
		return Math.min(widthRatio, heightRatio);
	}
	
	/**
	 * 表示サイズの比率に合わせたサイズを計算
	 * @param context
	 * @param design
	 * @param value
	 * @return
	 */
	public static int getSize(Context context, int design, int value) {
	    // Scales value by display width over design width and rounds half up; with design 720,
	    // value 100 and a 1080-pixel display, 150.0 is returned as 150.
	    double r = 1.0F * value * getDispWidth(context) / design;
	    return (int) (r + .5);
	}

	/**
	 * 表示サイズの比率に合わせたサイズを計算
	 * @param context
	 * @param design
	 * @param value
	 * @return
	 */
	public static float getTextSize(Context context, int design, int value) {
	    // Uses the same ratio as getSize but truncates instead of rounding: 1080 / 720 * 15 = 22.5
	    // becomes 22.0.
	    double r = 1.0F * getDispWidth(context) / design * value;
	    return (int) (r);
	}
	
	
	/**
	 * サイズを変更した画像の生成
	 * @param context
	 * @param image
	 * @param width
	 * @param height
	 * @return
	 */
	public static Drawable resizeDrawable(Context context, Drawable image, int width, int height) {
		// Requires a BitmapDrawable; any other Drawable fails the cast. Filtering is off, so
		// pixels are sampled without smoothing.
		final Bitmap bitmap = Bitmap.createScaledBitmap(((BitmapDrawable) image).getBitmap(), width, height, false);
		final BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
		// Setting the target density to the bitmap's own keeps the drawable at the requested width
		// and height without further density scaling.
		drawable.setTargetDensity(bitmap.getDensity());
		return drawable;
	}

	/**
	 * Preferenceに画像のbase64のデータを保持
	 * @param ctx
	 * @param image
	 */
	public static void setPrefImageData(Context ctx, Bitmap image) {
		try {
			SharedPreferences prefs = ctx.getSharedPreferences("pref", Context.MODE_PRIVATE);
			// With no stored image URL nothing is written, though the finally block still recycles
			// the image.
			String strUrl = prefs.getString("image_url", null);
			if (strUrl == null) return;
			ByteArrayOutputStream baos = null;
			if (image != null) {
				try {
					String imgType = null;
					// The match is case-sensitive, so a URL ending in ".PNG" counts as
					// unsupported.
					if (strUrl.endsWith(".png")) {
						imgType = "png";
					} else if (strUrl.endsWith(".jpg")) {
						imgType = "jpeg";
					}
					baos = new ByteArrayOutputStream();
					// PNG ignores the quality argument, so 0 has no effect, and JPEG uses full
					// quality 100. An unsupported type returns early and leaves any Base64 already
					// stored as it is.
					if (imgType != null && imgType.compareTo("png") == 0) {
						image.compress(Bitmap.CompressFormat.PNG, 0, baos);
					} else if (imgType != null && imgType.compareTo("jpeg") == 0) {
						image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
					} else {
						// 未対応の形式は保存しない
						return;
					}
				} catch (Exception e) {
				}
			}
			if (baos != null) {
				byte[] imageBytes = baos.toByteArray();
				// The URL-safe alphabet with no line breaks keeps the value as one unbroken
				// string.
				String base64 = Base64.encodeToString(imageBytes, Base64.URL_SAFE|Base64.NO_WRAP);
				SharedPreferences.Editor ed = prefs.edit();
				ed.putString("base64", base64);
				ed.apply();
			} else {
				// A null image clears the stored Base64, so no stale image is kept.
				String base64 = prefs.getString("base64", null);
				if (base64 != null) {
					SharedPreferences.Editor ed = prefs.edit();
					ed.remove("base64");
					ed.apply();
				}
			}
		} catch (Exception e) {
		} finally {
			// The bitmap is recycled on every path, so callers hand it over and must not draw it
			// afterwards.
			if (image != null) {
				image.recycle();
			}
		}
	}
}
