/*
 * Clips an ImageView's drawing to a rounded rectangle with an 18-pixel corner radius. The clip
 * path is created once and rebuilt from the view's current size on every draw.
 */
package com.yh.dunno.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

//To implement rounded corner to ImageView
public class RoundRectCornerImageView extends AppCompatImageView
{

	private float radius = 18.0f;
	private Path path;
	private RectF rect;

	public RoundRectCornerImageView(Context context)
	{
		super(context);
		init();
	}

	public RoundRectCornerImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public RoundRectCornerImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	private void init()
	{
		path = new Path();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Rebuilt on each draw so the clip follows size changes.
		rect = new RectF(0, 0, this.getWidth(), this.getHeight());
		path.reset();
		path.addRoundRect(rect, radius, radius, Path.Direction.CW);
		// The clip must be set before super.onDraw so the image itself is drawn inside the rounded
		// corners.
		canvas.clipPath(path);
		super.onDraw(canvas);
	}
}
