/*
 * Measures an ImageView so its drawable keeps its intrinsic aspect ratio along the axes chosen by
 * the adjustMode bits. The constructor reads the styled attributes once into final fields.
 * onMeasure may first shrink the available content size to a fraction of an ancestor found by id,
 * then derives the free axis from the drawable and passes exact specs to ImageView's own
 * measurement. With no drawable, no usable intrinsic size or no mode bits, the incoming specs pass
 * through unchanged.
 */
package com.mivorio.dev781143.app1039984;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	/**
	 * Bit 1 of adjustMode: height follows the available width; with bit 2 also set, the drawable
	 * is fitted inside both limits.
	 */
	private final boolean widthDriven;
	private final boolean heightDriven;
	/**
	 * View.NO_ID, or both ratios left at 1, turns the ancestor lookup off.
	 */
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		int adjustMode = a.getInt(R.styleable.AspectRatioImageView_adjustMode, 0);
		// Example: adjustMode 3 sets both flags, 2 sets only heightDriven, and 0 sets neither.
		widthDriven = ((adjustMode & 1) == 1);
		heightDriven = ((adjustMode & 2) == 2);
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		final int paddingX = getPaddingLeft() + getPaddingRight();
		final int paddingY = getPaddingTop() + getPaddingBottom();
		// The spec mode is ignored; only its size, less padding, sets the starting content limits.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingY;

		// limit the size to a fraction of the ancestor with the configured id
		if (parentId != View.NO_ID && (widthRatio != 1 || heightRatio != 1))
		{
			ViewParent p = getParent();
			// Walks upward until a parent that is not a View, so the nearest ancestor with the id
			// wins.
			while (p instanceof View)
			{
				View v = (View) p;
				if (v.getId() == parentId)
				{
					ViewGroup.LayoutParams lp = v.getLayoutParams();
					if (lp != null)
					{
						double w, h;
						// A positive layout size is used first; MATCH_PARENT or WRAP_CONTENT fall
						// back to the ancestor's last measured size.
						if (lp.width > 0)
						{
							w = lp.width;
						}
						else
						{
							w = v.getMeasuredWidth();
						}
						// Example: an ancestor 1000 wide with widthRatio 0.5 and 20 px of
						// horizontal padding gives w = 480.
						w = w * widthRatio - paddingX;

						if (lp.height > 0)
						{
							h = lp.height;
						}
						else
						{
							h = v.getMeasuredHeight();
						}
						h = h * heightRatio - paddingY;

						// The ancestor limit can only shrink the spec's size, and a non-positive
						// result is ignored.
						if (w > 0 && maxWidth > w)
						{
							maxWidth = w;
						}
						if (h > 0 && maxHeight > h)
						{
							maxHeight = h;
						}
					}
					break;
				}
				p = p.getParent();
			}
		}

		final Drawable d = getDrawable();
		if (d != null)
		{
			final double intrinsicWidth;
			final double intrinsicHeight;

			double scale;

			if (widthDriven && heightDriven)
			{
				intrinsicWidth = d.getIntrinsicWidth();
				intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicWidth > 0 && intrinsicHeight > 0)
				{
					// Example: a 200x100 drawable with 480x480 available gives scale min(2.4, 4.8)
					// = 2.4, so 480x240 plus padding; adding 0.5 before the cast rounds to the
					// nearest pixel.
					scale = Math.min(Math.abs(maxWidth / intrinsicWidth), Math.abs(maxHeight / intrinsicHeight));
					final int width = (int) (intrinsicWidth * scale + 0.5) + paddingX;
					final int height = (int) (intrinsicHeight * scale + 0.5) + paddingY;

					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
						height, MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (widthDriven)
			{
				intrinsicWidth = d.getIntrinsicWidth();
				if (intrinsicWidth > 0)
				{
					intrinsicHeight = d.getIntrinsicHeight();
					// Width keeps the parent's spec; height follows the ratio, so 480 wide for a
					// 200x100 drawable gives 240 plus vertical padding.
					final int height = (int) (maxWidth * intrinsicHeight / intrinsicWidth + 0.5) + paddingY;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (heightDriven)
			{
				intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicHeight > 0)
				{
					intrinsicWidth = d.getIntrinsicWidth();
					final int width = (int) (maxHeight * intrinsicWidth / intrinsicHeight + 0.5) + paddingX;
					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else
			{
				// Not adjusted view bounds
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
