package jp.co.telteno.kakooyo.canvas.panel;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.kakooyo.ActivityBase;
import jp.co.telteno.kakooyo.AppRoot;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.draw.DrawCanvasView;
import jp.co.telteno.kakooyo.lib.AnimationUpdateCallback;
import jp.co.telteno.kakooyo.model.FloatPoint;
import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.model.ViewStateList;

/**
 * Base for the panels placed by PanelCtrl. Subclasses describe the child states they want in
 * computeLayout. The controller either applies those states at once or calls createAnimators,
 * which compares them with the stored viewStates, animates the difference, and then stores the new
 * states. The empty hooks are called by the controller around layout changes and teardown. attach
 * must be called before any getter, since they all go through the weakly held canvas.
 */
public class PanelBase extends LinearLayout {

  private WeakReference<CanvasView> canvasRef;

  /**
   * Identifies the panel for PanelCtrl lookups and gives its bit in the saved visibility mask.
   */
  public PanelCtrl.PanelType type;

  public boolean visible = false;

  /**
   * Size of the first state returned by the last layout, updated by setLayout and createAnimators.
   */
  public FloatSize layoutState = new FloatSize();

  /**
   * Last applied states; createAnimators uses them as animation start values.
   */
  public ViewStateList viewStates = new ViewStateList();

  /**
   * Duration in milliseconds of every animator this panel creates.
   */
  public int animDuration = 200;

  public PanelBase(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CanvasView getCanvas2() {
    return canvasRef.get();
  }

  public void attach(CanvasView canvasView) {
    canvasRef = new WeakReference<>(canvasView);
  }

  public void onLayoutChanged(int state) {
  }

  /**
   * Returns null here. PanelCtrl.setLayout skips panels that return null, while createAnimators
   * needs a non-empty list whose first entry is the panel's own size.
   */
  public ViewStateList computeLayout(FloatSize size) {
    return null;
  }

  public void onShown() {
  }

  public void onHidden() {
  }

  /**
   * Runs both hooks back to back so a panel re-applies its show and hide handling;
   * restorePanelVisibility calls this after setting visible.
   */
  public void refresh() {
    onShown();
    onHidden();
  }

  public void onDestroy() {
  }

  /**
   * Builds, without starting, animators from the stored states to those computeLayout gives for
   * the size. A view is animated only if it had a stored state with the same flags; otherwise it
   * is skipped, but its new state is still stored for next time. For example, a view whose stored
   * width is 200 and new width is 300 gets an int animator from 200 to 300 that writes its layout
   * width each frame.
   */
  public List<Animator> createAnimators(FloatSize size) {
    List<Animator> animators = new ArrayList<>();
    ViewStateList newStates = computeLayout(size);
    for (int i = 0; i < newStates.size(); i++) {
      ViewStateList.ViewState newState = newStates.get(i);
      View target = newState.view.get();
      ViewStateList.ViewState oldState = viewStates.findByView(target);
      if (oldState == null || newState.flags != oldState.flags) {
        continue;
      }
      // flag 1: size and position, flag 2: alpha
      if ((newState.flags & 1) != 0) {
        FloatSize newSize = newState.rect.getSize();
        FloatSize oldSize = oldState.rect.getSize();
        if (newSize.equalsSize(oldSize) == false) {
          if (newSize.width != oldSize.width) {
            // Width and height change through layout params so the parent re-lays the view out;
            // position changes through translation properties instead.
            ValueAnimator anim = ValueAnimator.ofInt((int) oldSize.width, (int) newSize.width);
            anim.addUpdateListener(new AnimationUpdateCallback(target) {
              @Override
              public void onUpdate(ValueAnimator value, Object target) {
                View view = (View) target;
                final int width = (int) value.getAnimatedValue();
                ViewGroup.LayoutParams param = view.getLayoutParams();
                param.width = width;
                view.setLayoutParams(param);
              }
            });
            anim.setDuration(animDuration);
            animators.add(anim);
          }
          if (newSize.height != oldSize.height) {
            ValueAnimator anim = ValueAnimator.ofInt((int) oldSize.height, (int) newSize.height);
            anim.addUpdateListener(new AnimationUpdateCallback(target) {
              @Override
              public void onUpdate(ValueAnimator value, Object target) {
                View view = (View) target;
                final int height = (int) value.getAnimatedValue();
                ViewGroup.LayoutParams param = view.getLayoutParams();
                param.height = height;
                view.setLayoutParams(param);
              }
            });
            anim.setDuration(animDuration);
            animators.add(anim);
          }
        }
        FloatPoint newPos = newState.rect.getOrigin();
        FloatPoint oldPos = oldState.rect.getOrigin();
        if (newPos.equalsPoint(oldPos) == false) {
          if (newPos.x != oldPos.x) {
            ObjectAnimator anim = ObjectAnimator.ofFloat(target, "translationX", oldPos.x, newPos.x);
            anim.setDuration(animDuration);
            animators.add(anim);
          }
          if (newPos.y != oldPos.y) {
            ObjectAnimator anim = ObjectAnimator.ofFloat(target, "translationY", oldPos.y, newPos.y);
            anim.setDuration(animDuration);
            animators.add(anim);
          }
        }
      }
      if ((newState.flags & 2) != 0) {
        if (newState.alpha != oldState.alpha) {
          ObjectAnimator anim = ObjectAnimator.ofFloat(target, "alpha", oldState.alpha, newState.alpha);
          anim.setDuration(animDuration);
          animators.add(anim);
        }
      }
    }
    // Stored states are replaced even for skipped views, so the next call starts from these
    // values.
    layoutState.set(newStates.get(0).rect.getSize());
    viewStates.replaceAll(newStates);
    return animators;
  }

  /**
   * Casts the same canvas to DrawCanvasView, which holds only when the attached canvas is of that
   * type.
   */
  public DrawCanvasView getDrawCanvas() {
    return (DrawCanvasView)canvasRef.get();
  }

  public AppRoot getDocument() {
    return getCanvas2().getBaseManager();
  }

  public ActivityBase getActivity() {
    return getCanvas2().getActivity();
  }

  public PanelCtrl getPanelCtrl() {
    return getCanvas2().getPanelCtrl();
  }
}
