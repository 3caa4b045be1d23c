package com.torlelor.synthesizersoundboard;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Image view that sizes itself from its drawable's aspect ratio, optionally capped by a scaled
 * size of a chosen ancestor view.
 */
public class AspectRatioImageView extends ImageView {

	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);

		// The adjust attribute holds flags: 1 = width, 2 = height
		this.adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		// Flags are bits, so a value of 3 adjusts both width and height.
		this.adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		// NO_ID means no ancestor cap; onMeasure skips the ancestor search in that case.
		this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		a.recycle();
	}

	@Override
	protected void onMeasure(int wSpec, int hSpec) {
		final int wSpecMode = MeasureSpec.getMode(wSpec);
		final int hSpecMode = MeasureSpec.getMode(hSpec);
		final int wSpecSize = MeasureSpec.getSize(wSpec);
		final int hSpecSize = MeasureSpec.getSize(hSpec);
		final int paddingH = getPaddingLeft() + getPaddingRight();
		final int paddingV = getPaddingTop() + getPaddingBottom();

		double w = MeasureSpec.getSize(wSpec) - paddingH;
		double h = MeasureSpec.getSize(hSpec) - paddingV;

		// The ancestor is only consulted when at least one ratio differs from 1; with both at 1
		// the incoming specs are used as they are.
		if (this.parentId != View.NO_ID
				&& (this.widthRatio != 1.0f || this.heightRatio != 1.0f)) {
			// If we need to use a different width/height, we need to find the
			// parent ViewGroup so we can get its layout parameters.
			View parent = this.getParent() instanceof View ? (View) this.getParent() : null;
			// Walks up the parent chain and stops at the first view whose id matches, or at the
			// top, whose parent (the window's root) is not a View.
			while (parent != null) {
				if (parent.getId() == this.parentId) {
					// We found the parent. Now get its layout parameters.
					final ViewGroup.LayoutParams parentLayoutParams = parent
							.getLayoutParams();
					if (parentLayoutParams != null) {
						// Compute the parent's adjusted width/height, taking
						// into account the ratios.
						final double parentW = (
								parentLayoutParams.width > 0
								? parentLayoutParams.width * this.widthRatio 
								: parent.getMeasuredWidth() * this.widthRatio
								)
								- paddingH;
						// A fixed layout size (> 0) is used directly; MATCH_PARENT or WRAP_CONTENT
						// falls back to the measured size. Example: width 400, ratio 0.5, padding
						// 20 gives 180. The cap only shrinks w/h, and a cap of 0 or less is
						// ignored.
						final double parentH = (
								parentLayoutParams.height > 0
								? parentLayoutParams.height * this.heightRatio 
								: parent.getMeasuredHeight() * this.heightRatio
								)
								- paddingV;
						
						// Now apply.
						if (parentW > 0 && w > parentW) {
							w = parentW;
						}
						if (parentH > 0 && h > parentH) {
							h = parentH;
						}
					}
					break;
				}
				parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
			}
		}

		final Drawable d = getDrawable();
		
		if (d != null) {
			// ADJUST WIDTH AND HEIGHT
			if (this.adjustWidth && this.adjustHeight) {
				final double iW = d.getIntrinsicWidth();
				final double iH = d.getIntrinsicHeight();

				// Drawables with no intrinsic size report -1, so they fall back to default
				// measuring.
				if (iW > 0 && iH > 0) {
					// Fits inside both bounds: a 300x300 box and a 100x50 drawable give scale
					// min(3, 6) = 3, so 300x150. The +.5 rounds before the int cast truncates.
					final double scale = Math.min(Math.abs(w / iW),
							Math.abs(h / iH));

					w = iW * scale + .5f;
					h = iH * scale + .5f;

					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) w + paddingH,
									MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) h + paddingV,
									MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(wSpec, hSpec);
				}
				// ADJUST WIDTH ONLY
			} else if (this.adjustWidth) {
				final double iW = d.getIntrinsicWidth();

				if (iW > 0) {
					final double iH = d.getIntrinsicHeight();

					// Height follows width: w = 200 with a 100x50 drawable gives 100.5, so 100.
					// The width spec passes through unless the ancestor cap shrank the width.
					h = (w * iH / iW) + .5f;

					super.onMeasure(w < wSpecSize - paddingH
							? MeasureSpec.makeMeasureSpec((int) w + paddingH, MeasureSpec.EXACTLY) : wSpec,
							MeasureSpec.makeMeasureSpec((int) h + paddingV,
									MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(wSpec, hSpec);
				}
				// ADJUST HEIGHT ONLY
			} else if (this.adjustHeight) {
				final double iH = d.getIntrinsicHeight();

				if (iH > 0) {
					final double iW = d.getIntrinsicWidth();

					// Mirror of the width-only case: the width is derived and the height spec is
					// kept unless the ancestor cap shrank the height.
					w = (h * iW / iH) + .5f;

					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) w + paddingH,
									MeasureSpec.EXACTLY), h < hSpecSize - paddingV
							? MeasureSpec.makeMeasureSpec((int) h + paddingV, MeasureSpec.EXACTLY) : hSpec);
				} else {
					super.onMeasure(wSpec, hSpec);
				}
				// DON'T ADJUST
			} else {
				super.onMeasure(wSpec, hSpec);
			}
			
		// NO DRAWABLE
		} else {
			super.onMeasure(wSpec, hSpec);
		}
	}
}
