package com.bririzo.nimratnewsongs;

final class ViewStyleables {

	static final class StyleableAttrs {
		static final int[] SlidingPanel = R.styleable.SlidingPanel;
		static final int[] TintableImageView = R.styleable.TintableImageView;
	}
}
