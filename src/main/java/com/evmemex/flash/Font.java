/*
 * Measures and draws single characters for native code using one shared Paint. SetFont sets the
 * typeface, size and style flags. The metric getters and GetCharAlpha then read whatever settings
 * the last SetFont left, starting from the default typeface in antialiased white. GetCharAlpha
 * draws one character into an 8-bit alpha bitmap and copies the pixels into a caller buffer.
 */
package com.evmemex.flash;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.nio.ByteBuffer;

/* Font类，负责字体相关 */
public class Font {	
	/* 变量 */	
	private Paint mPaint = null; //画笔
	
	/* jni方法 */
	public native void FontInitJni();
	public native void FontUninitJni();
	
	/* 构造函数 */
	public Font() {
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.WHITE); 
		FontInitJni();
	}

	@Override
	protected void finalize() {
		FontUninitJni();
	} 
	
	/* 设置字体格式 */
	public void SetFont(String fontName, int fontSize, int bold, int italic, int under) {
		// The typeface is always created plain; bold and italic are drawn as fake bold and skew
		// below.
		Typeface fontStyle = Typeface.create(fontName, Typeface.NORMAL);
		mPaint.setTypeface(fontStyle);
		mPaint.setTextSize(fontSize);
		if (bold != 0) mPaint.setFakeBoldText(true);
		else mPaint.setFakeBoldText(false);
		if (italic != 0) mPaint.setTextSkewX(-0.25f);
		else mPaint.setTextSkewX(0);
		if (under != 0) mPaint.setUnderlineText(true);
		else mPaint.setUnderlineText(false);
	}
	
	/* 文字上面部分高度 */
	public int GetAscent() {
		Paint.FontMetricsInt fontMetrics = mPaint.getFontMetricsInt();
		// Ascent is negative above the baseline, so abs gives a positive height.
		return Math.abs(fontMetrics.ascent);
	}

	/* 文字下面部分高度 */
	public int GetDescent() {
		Paint.FontMetricsInt fontMetrics = mPaint.getFontMetricsInt();
		return Math.abs(fontMetrics.descent);
	}
	
	/* 获取字符宽度 */
	public int GetWidth(int chValue) {
		// The cast keeps only the low 16 bits of chValue, and only the first char is measured.
		char[] single = new char[2];
		float[] widths = new float[2];
		single[0] = (char) chValue;
		single[1] = 0;
		mPaint.getTextWidths(single, 0, 1, widths);
		return (int) widths[0];
	}

	/* 获取字符与透明度 */
	public int GetCharAlpha(int chValue, ByteBuffer buf) {
		//1.求出字符的宽高
		float[] widths = new float[2];
		char[] single = new char[2];
		single[0] = (char) chValue;
		single[1] = 0;
		mPaint.getTextWidths(single, 0, 1, widths);
		int width = (int) widths[0];		
		Paint.FontMetricsInt fm = mPaint.getFontMetricsInt();
		// Height is the full ascent-to-descent box, the same for every character at this size.
		int height = fm.descent - fm.ascent;
		// A zero-width character, such as a control or zero-width space, has no pixels to draw.
		if (width == 0) return (height << 8 | width);

		//2.创建图片，画图，获取buffer
		Bitmap thisBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
		Canvas thisCanvas = new Canvas(thisBitmap);
		// Drawing at y = -ascent puts the top of the ascent at row 0.
		thisCanvas.drawText(single, 0, 1, 0, -fm.ascent, mPaint);
		thisBitmap.copyPixelsToBuffer(buf);
		thisBitmap.recycle();
		// Packs height above bit 8 and width in the low byte; width 12 and height 20 give 20<<8|12
		// = 5132.
		return (height << 8 | width);
	}
}
