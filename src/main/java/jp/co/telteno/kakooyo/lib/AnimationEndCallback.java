/*
 * Listener that holds one object and passes it to the overridable onAnimationFinished when the
 * animation ends; its other callbacks do nothing.
 */
package jp.co.telteno.kakooyo.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public class AnimationEndCallback extends AnimatorListenerAdapter {
	private Object target;
	
	public AnimationEndCallback(Object target) {
		this.target = target;
	}
	
	public void onAnimationFinished(Animator anim, Object target) {
		
	}
	
	public void onAnimationCancel(Animator anim) {
		
	}
	
	public void onAnimationEnd(Animator anim) {
		onAnimationFinished(anim, target);
		// The reference is dropped after the first end, so any later end hands the hook null.
		this.target = null;
	}
	
	public void onAnimationRepeat(Animator anim) {
		
	}
	
	public void onAnimationStart(Animator anim) {
		
	}
}
