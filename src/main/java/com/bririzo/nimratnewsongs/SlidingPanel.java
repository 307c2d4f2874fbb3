/*
 * A LinearLayout that can fade itself out, end up GONE, and keep its visibility when the view's
 * state is saved and restored. The constructor reads a duration from the layout attributes, loads
 * the fade animation once, sets that duration on it and attaches the end listener. hide() starts
 * the animation, and the listener sets the panel GONE when it ends. The visibility goes into a
 * SavedState parcel and is set again on restore, so a hidden panel stays hidden.
 */
package com.bririzo.nimratnewsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
	
	private int duration = 300;
	private boolean hidden = false;
	private Animation fadeAnimation = null; 

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // 300 is used when the attribute is absent.
        duration = a.getInt(R.styleable.SlidingPanel_duration, 300);
        a.recycle();

        // The one animation instance is reused by every hide() call, and the setDuration below
        // overrides any duration in the resource.
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        fadeAnimation.setDuration(duration);
        // Field initializers run after super() but before this body, so animationListener is
        // already non-null here.
        fadeAnimation.setAnimationListener(animationListener);
	}

	/** Fades the panel out; it is GONE once the fade ends. */
	public void hide() {
		hidden = true;
		startAnimation(fadeAnimation);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		SavedState ss = new SavedState(super.onSaveInstanceState());
		ss.visibility = getVisibility();
		return ss;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// The cast relies on the state coming from onSaveInstanceState above, and the parent's
		// share must be handed back to LinearLayout before the visibility is applied.
		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());
		setVisibility(ss.visibility);
	}
	
	// hides the panel once the fade animation has finished
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		public final void onAnimationStart(Animation animation)	{ }
		public final void onAnimationRepeat(Animation animation) { }
		public final void onAnimationEnd(Animation animation) {
			SlidingPanel.this.setVisibility(GONE);
		}
    };

	/**
	 * Adds the view's visibility int to whatever state the parent class saves.
	 */
	static class SavedState extends BaseSavedState {
	    int visibility;

	    SavedState(Parcelable superState) {
	        super(superState);
	    }

	    /**
	     * Constructor called from {@link #CREATOR}
	     */
	    private SavedState(Parcel in) {
	        super(in);
	        // Fields must be read in the same order writeToParcel writes them: the parent's state
	        // first, then visibility.
	        visibility = in.readInt();
	    }

	    @Override
	    public void writeToParcel(Parcel out, int flags) {
	        super.writeToParcel(out, flags);
	        out.writeInt(visibility);
	    }

	    public static final Parcelable.Creator<SavedState> CREATOR
	            = new Parcelable.Creator<SavedState>() {
	        public SavedState createFromParcel(Parcel in) {
	            return new SavedState(in);
	        }

	        public SavedState[] newArray(int size) {
	            return new SavedState[size];
	        }
	    };
	}
}
