package com.lordelio;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Wraps one product row; the child must contain text1, text2 and icon views, which are restyled
 * when the row is crossed or resized.
 */
public class ProductView extends FrameLayout {

	protected final View child;

	protected final TextView title, caption;
	protected final ImageView image;
	
	public boolean crossed;
	
	protected final Animation enlarge, shrink;
	
	protected final boolean forceLarge;
	
	protected final ColorMatrix greymatrix = new ColorMatrix();
	protected final ColorFilter greyfilter;

	public ProductView(Context context, View child, Animation enlarge, Animation shrink, boolean forceLarge) {
		super(context);

		crossed = false;

		this.child = child;
		
		// capture references to internal views inside
		this.title = (TextView)this.child.findViewById(android.R.id.text1);
		this.caption = (TextView)this.child.findViewById(android.R.id.text2);
		this.image = (ImageView)this.child.findViewById(android.R.id.icon);

		this.enlarge = enlarge;
		this.shrink = shrink;
		
		this.forceLarge = forceLarge;

		// The child and its views are assigned first because setSelected below runs triggerSize,
		// which reads them.
		this.addView(this.child);

		// sync with selected state
		this.setSelected(false);
		
		// Saturation 0 gives a greyscale filter, built once and reused on every crossed change.
		greymatrix.setSaturation(0);
		greyfilter = new ColorMatrixColorFilter(greymatrix);
	}
	
	/**
	 * Set this particular product as crossed-out, usually changing visual properties.
	 * 
	 * @param crossed whether the product is crossed out
	 */
	public void setCrossed(boolean crossed) {
		this.crossed = crossed;
		
		if (crossed) {
			// modify text styles
			title.setPaintFlags(title.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
			caption.setPaintFlags(caption.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
			
			// make image greyscale
			image.setColorFilter(greyfilter);

		} else {
			// remove text modifications
			title.setPaintFlags(title.getPaintFlags()&~Paint.STRIKE_THRU_TEXT_FLAG);
			caption.setPaintFlags(caption.getPaintFlags()&~Paint.STRIKE_THRU_TEXT_FLAG);

			// remove image modifications
			image.clearColorFilter();

		}
		
		// make image more transparent when crossed, unless selected
		final boolean selected = this.isSelected();
		// Alpha is 128 only when crossed and not selected, otherwise 255.
		final int alpha = selected ? 255 : (crossed) ? 128 : 255;
		image.setAlpha(alpha);
	}

	/**
	 * Kick off animation if changing into selected state.
	 */
	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		// Deselecting clears the icon animation so a running enlarge does not linger.
		if (!selected) this.image.clearAnimation();

		// make sure we trigger even if state didn't change
		this.triggerSize(true);
	}

	public void triggerSize(boolean allowAnimate) {
		boolean selected = this.isSelected();
		boolean animate = allowAnimate;
		
		// force selected state if needed
		if (forceLarge) {
			// Forced rows always use the large size and never animate.
			selected = true;
			animate = false;
		}
		
		// Icon height is 120 or 80; the row gets 10 more, so 130 or 90.
		final int dip = selected ? 120 : 80;
		final int alpha = selected ? 255 : (crossed) ? 128 : 255;
		
		// setup parent sizing
		this.child.setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, dip + 10));

		// setup animation and image sizing
		final Drawable dim = this.image.getDrawable();
		
		// make sure we have a drawable
		if (this.image.getVisibility() == View.VISIBLE && dim != null)  {

			// Width keeps the drawable's aspect ratio, e.g. 120 high with a 200x100 drawable gives
			// 240; integer division truncates.
			final int width = (dip * dim.getIntrinsicWidth()) / dim.getIntrinsicHeight();
			// These params only apply when the icon's parent inside the child is a RelativeLayout.
			this.image.setLayoutParams(new RelativeLayout.LayoutParams(width, dip));
			this.image.setAlpha(alpha);
			
			if (selected && animate) {
				this.image.startAnimation(enlarge);
			}			
		}
	}
}
