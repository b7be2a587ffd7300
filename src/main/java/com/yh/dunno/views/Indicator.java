/*
 * Draws one rounded bar, one item wide, beneath a row of tabs. The item width is the screen width
 * minus both side margins, divided by the item count. Switching tabs animates the view's
 * translationX instead of redrawing the bar at a new spot.
 */
package com.yh.dunno.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.yh.dunno.R;

/**
 * Offers a horizontal slider-style indicator to be moved underneath a tabbed control view.
 */
public class Indicator extends View
{

	int itemWidth;
	private int items = 2, sliderHeight = 9;
	int marginFromEachSide = 20, foregroundColor = getResources().getColor(R.color.white);

	public Indicator(Context context)
	{
		super(context);
	}

	public Indicator(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Recomputed on every draw from the full screen width, not the view width. Example: 1080
		// px minus 2×20 leaves 1040, split over 2 items gives 520.
		this.itemWidth = (Resources.getSystem().getDisplayMetrics().widthPixels - marginFromEachSide * 2) / items;
		Paint paint = new Paint();
		paint.setColor(foregroundColor);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRoundRect(new RectF(marginFromEachSide, 0, marginFromEachSide + itemWidth, sliderHeight),
				5, 5, paint);
	}

	public void animateToPosition(int position)
	{
		// Valid positions are 0 to items−1, which means 0 or 1 with two items.
		if (position < 0 || position > items - 1)
		{
			throw new IndexOutOfBoundsException();
		}

		ObjectAnimator animator =
				ObjectAnimator.ofFloat(this, "translationX", itemWidth * position);
		animator.setDuration(250);
		animator.start();
	}
}
