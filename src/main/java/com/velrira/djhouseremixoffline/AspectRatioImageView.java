package com.velrira.djhouseremixoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Sizes the image from the drawable's intrinsic aspect ratio. The available space can be capped by
 * an ancestor view's size scaled by widthRatio and heightRatio.
 */
public class AspectRatioImageView extends ImageView
{
	private final boolean fitWidth;
	private final boolean fitHeight;
	private final int referenceViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);

		// Attribute indices: 0 = fit flags (1 = width, 2 = height), 1 = reference view,
		// 2 = width ratio, 3 = height ratio.
		this.fitWidth = ((a.getInt(0, 0) & 1) == 1);
		// The fit flags are bits, so a value of 3 sets both fitWidth and fitHeight.
		this.fitHeight = ((a.getInt(0, 0) & 2) == 2);

		// -1 means no reference view, and onMeasure then skips the ancestor search.
		this.referenceViewId = a.getResourceId(1, -1);
		// Both ratios default to 1.0. When both are 1, the reference view is ignored even if one
		// is set.
		this.widthRatio = a.getFloat(2, 1.0f);
		this.heightRatio = a.getFloat(3, 1.0f);

		// Every attribute must be read before recycle, because the TypedArray cannot be used
		// afterwards.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int measureWidthMode = MeasureSpec.getMode(widthMeasureSpec);
		int measureHeightMode = MeasureSpec.getMode(heightMeasureSpec);
		int measureWidthSize = MeasureSpec.getSize(widthMeasureSpec);
		int measureHeightSize = MeasureSpec.getSize(heightMeasureSpec);

		double maxWidth = -1;
		double maxHeight = -1;
		int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
		int paddingHeight = this.getPaddingTop() + this.getPaddingBottom();

		// The space available for the drawable is the spec size minus padding. In UNSPECIFIED mode
		// (as in a scrolling container) the spec size may be 0; fitting both sides then ignores it.
		maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
		maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;

		// See if the size needs to be adjusted based upon the specified reference view.
		if (this.referenceViewId != -1 && (this.widthRatio != 1 || this.heightRatio != 1))
		{
			// Walks up the ancestors and stops at the first id match. If nothing matches, the
			// limits stay unchanged.
			ViewParent parent = this.getParent();
			View parentView = (parent instanceof View) ? (View)parent : null;
			while (parentView != null)
			{
				if (parentView.getId() == this.referenceViewId)
				{
					// This view has the ID we are looking for, so resize ourself to fit this
					// view within these maximum dimensions.
					ViewGroup.LayoutParams lp = parentView.getLayoutParams();
					if (lp != null)
					{
						double width = -1;
						double height = -1;

						// Only a positive lp.width is a fixed pixel size. MATCH_PARENT,
						// WRAP_CONTENT and 0 use the ancestor's last measured width instead.
						if (lp.width > 0)
							width = lp.width * this.widthRatio;
						else // If there is a relative width, then use the measured width.
							width = parentView.getMeasuredWidth() * this.widthRatio;

						width -= paddingWidth;

						if (lp.height > 0)
							height = lp.height * this.heightRatio;
						else // If there is a relative height, then use the measured height.
							height = parentView.getMeasuredHeight() * this.heightRatio;

						height -= paddingHeight;

						// If we have set a height or width to be something specific then
						// only use these values if they are smaller than the dimensions of
						// this view.
						maxHeight = (height > 0 && maxHeight > height) ? height : maxHeight;
						// The ancestor can only shrink the limits. For example, an ancestor 400
						// wide with widthRatio 0.5 and padding 20 gives 180, which replaces a spec
						// limit of 280.
						maxWidth = (width > 0 && maxWidth > width) ? width : maxWidth;
					}

					break;
				}

				// The root's parent is no view, which ends the walk.
				parent = parentView.getParent();
				parentView = (parent instanceof View) ? (View)parent : null;
			}
		}

		Drawable drawable = this.getDrawable();
		// If we have a drawable loaded in this image view, then use the specified
		// parameters to determine how big it should be.
		if (drawable != null)
		{
			if (this.fitWidth && this.fitHeight)
			{
				double drawableWidth = drawable.getIntrinsicWidth();
				double drawableHeight = drawable.getIntrinsicHeight();

				// A drawable without an intrinsic size reports -1, so this falls back to the
				// incoming specs.
				if (drawableWidth > 0 && drawableHeight > 0)
				{
					// Determine how much the height and the with dimensions need to be scaled
					// to fit in their respecitive pixel boundaries.
					double mscaleW = Math.abs(maxWidth / drawableWidth);
					double mscaleH = Math.abs(maxHeight / drawableHeight);

					// Not you need to find the SMALLEST of the scale factors otherwise you
					// will use too large of a number to scale and end up with pixel dimensions
					// larger than your have available.
					// An UNSPECIFIED side bounds nothing, so the other side's scale alone counts.
					double scale = (measureHeightMode == MeasureSpec.UNSPECIFIED) ? mscaleW
							: (measureWidthMode == MeasureSpec.UNSPECIFIED) ? mscaleH
							: Math.min(mscaleW, mscaleH);

					// These calculations below scale the drawable up or down proportionally.
					// Just multiply the number of drawable pixels times the scale factor
					// of the width and height dimensions.
					int pixelWidth = (int) (drawableWidth * scale + 0.5f);
					// Adding 0.5 before the int cast rounds non-negative sizes to the nearest
					// pixel.
					int pixelHeight = (int) (drawableHeight * scale + 0.5f);

					super.onMeasure(
							MeasureSpec.makeMeasureSpec(pixelWidth + paddingWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(pixelHeight + paddingHeight, MeasureSpec.EXACTLY));
				}
				else
				{
					// If the drawable has a zero dimension (width or height), then we have
					// to fall back on the XML-defined dimensions to size our ImageView.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (this.fitWidth)
			{
				double drawableWidth = drawable.getIntrinsicWidth();

				if (drawableWidth > 0)
				{
					// The basic formula is A / B = C / D  where A, B and C are constants and D
					// is the variable you are solving for.  We already know the width in pixels
					// and the drawable width, and we already know the height in pixels but not the
					// drawable height, so use the formula below to determine the drawable height
					// so we can correctly size the ImageView for its drawable.
					double drawableHeight = drawable.getIntrinsicHeight();


					// Keeps the incoming width spec and derives only the height. For example,
					// maxWidth 300 with a 200x100 drawable gives 150.
					int pixelHeight = (int) (maxWidth * drawableHeight / drawableWidth + 0.5f);

					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(pixelHeight + paddingHeight, MeasureSpec.EXACTLY));
				}
				else
				{
					// If the drawable has a zero dimension (width or height), then we have
					// to fall back on the XML-defined dimensions to size our ImageView.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (this.fitHeight)
			{
				double drawableHeight = drawable.getIntrinsicHeight();

				if (drawableHeight > 0)
				{
					// The basic formula is A / B = C / D  where A, B and C are constants and D
					// is the variable you are solving for.  We already know the height in pixels
					// and the drawable height, and we already know the width in pixels but not the
					// drawable width, so use the formula below to determine the drawable width
					// so we can correctly size the ImageView for its drawable.
					double drawableWidth = drawable.getIntrinsicWidth();

					// Keeps the incoming height spec and derives only the width. For example,
					// maxHeight 300 with a 200x100 drawable gives 600.
					int pixelWidth = (int) (drawableWidth * maxHeight / drawableHeight + 0.5f);

					super.onMeasure(
							MeasureSpec.makeMeasureSpec(pixelWidth + paddingWidth, MeasureSpec.EXACTLY),
							heightMeasureSpec);
				}
				else
				{
					// If the drawable has a zero dimension (width or height), then we have
					// to fall back on the XML-defined dimensions to size our ImageView.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
