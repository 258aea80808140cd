package com.obmetra.send2printer.viewers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the Picture handed to setPicture from its top left corner; a null picture draws nothing.
 */
public class PictureView extends View {
	Picture _picture;

	public PictureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPicture(Picture picture) {
		_picture = picture;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (_picture != null)
			canvas.drawPicture(_picture);
	}
}
