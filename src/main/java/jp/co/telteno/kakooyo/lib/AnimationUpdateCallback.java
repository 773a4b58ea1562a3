/*
 * Forwards each value-animator update, plus the object given at construction, to the overridable
 * onUpdate; the object is kept across all frames.
 */
package jp.co.telteno.kakooyo.lib;

import android.animation.ValueAnimator;

public class AnimationUpdateCallback implements ValueAnimator.AnimatorUpdateListener {
	private  Object target;
	public AnimationUpdateCallback(Object target) {
		this.target = target;
	}
	
	public void onUpdate(ValueAnimator animation, Object target) {
		
	}
	
	public void onAnimationUpdate(ValueAnimator animation) {
		onUpdate(animation, target);
	}
	
	
}
