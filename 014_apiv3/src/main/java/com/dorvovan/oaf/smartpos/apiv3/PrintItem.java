/*
 * Holds one print element as plain mutable fields: text with position, width, size, alignment,
 * bold and reverse settings and a font, or a bitmap image. Setting one field has no effect on the
 * others. clone gives a shallow copy that shares the same text, image and font objects as the
 * original.
 */
package com.dorvovan.oaf.smartpos.apiv3;

import android.graphics.Bitmap;

import com.dorvovan.oaf.apiv3.device.printer.FontEntity;

public class PrintItem implements Cloneable {
	private String text;
	/**
	 * Only align and reversed have explicit defaults (0 and false); the other fields start at
	 * Java's zero, false or null.
	 */
	private int align = 0;
	private int width;
	private int y;
	private int x;
	private int size;
	private boolean bold;	// 加粗
	private boolean reversed = false;// 是否反白
	private String fontName;
	private Bitmap image;
	private FontEntity font;

	public String getFontName() {
		return fontName;
	}
	public void setFontName(String fontName) {
		this.fontName = fontName;
	}
	public int getSize() {
		return size;
	}
	public void setSize(int size) {
		this.size = size;
	}
	public int getX() {
		return x;
	}
	public void setX(int x) {
		this.x = x;
	}
	public int getY() {
		return y;
	}
	public void setY(int y) {
		this.y = y;
	}

	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public void setBold(boolean bold) {
		this.bold = bold;
	}
	public boolean isBold() {
		return bold;
	}
	public Bitmap getImage() {
		return image;
	}
	public void setImage(Bitmap image) {
		this.image = image;
	}
	public FontEntity getFont() {
		return font;
	}
	public void setFont(FontEntity font) {
		this.font = font;
	}
	public int getAlign() {
		return align;
	}
	public void setAlign(int align) {
		this.align = align;
	}
	public boolean isReversed() {
		return reversed;
	}
	public void setReversed(boolean reversed) {
		this.reversed = reversed;
	}

	/**
	 * Because the class implements Cloneable, super.clone does not throw here, so the result is a
	 * field-by-field copy and not null; changing the shared bitmap or font through the copy also
	 * affects the original.
	 */
	@Override
	public Object clone() {
		PrintItem item = null;
		try {
			item = (PrintItem) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return item;
	}
}
