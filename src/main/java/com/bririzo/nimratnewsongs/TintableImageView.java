/*
 * An ImageView that tints its image with a color filter, taking the color from a ColorStateList
 * that matches its current drawable state. The constructors read the tint attribute once, and
 * setTint can replace the list and blend mode later. drawableStateChanged reapplies the filter
 * when the state changes, but only if the list is stateful. The default blend mode is SRC_IN.
 */
package com.bririzo.nimratnewsongs;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initTint(context, attrs, 0);
	}

	public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initTint(context, attrs, defStyle);
	}
	
	private void applyTint() {
		if(tintList!=null) {
			// 0 (transparent) is used when no entry in the list matches the current state.
			setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
		}
	}

	private void initTint(Context context, AttributeSet attrs, int defStyle) {
		// A missing resource is swallowed, which leaves tintList null and no filter applied.
		try {
			if(context!=null) {
				TintTypedArray attributes = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
		        // A nonzero id points to a color resource, which is resolved through
		        // AppCompatResources. Otherwise the attribute may hold a plain color, which is
		        // read directly.
		        final int list = attributes.getResourceId(R.styleable.TintableImageView_tint, 0);
				if(list!=0) {
					tintList = AppCompatResources.getColorStateList(context, list);
				} else {
			        tintList = attributes.getColorStateList(R.styleable.TintableImageView_tint);
				}
				attributes.recycle();
		        applyTint();
			}
		}
		catch(Resources.NotFoundException e) { }
	}

	
	public final void setTint(final ColorStateList tint, final PorterDuff.Mode mode) { 
		tintList = tint; tintMode = mode;
		// A null tint removes any existing filter instead of applying one.
		if(tint!=null) {
			super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
			invalidate();
		} else { super.clearColorFilter(); }
	}
	
	// reapplies the tint when the drawable state changes,
	// eg pressed, disabled, active etc
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		
	    // A non-stateful list has only one color, so it never needs reapplying.
	    if(tintList!=null && tintList.isStateful())
	    	applyTint();	
	}
	
}
