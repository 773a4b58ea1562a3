/*
 * Records, per view, a layout rectangle and/or an alpha chosen by flag bits, then reapplies them
 * all with applyAll. Views are held by weak reference so the list does not keep them alive.
 * Entries taken from another list are copied rather than shared.
 */
package jp.co.telteno.kakooyo.model;

import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.kakooyo.lib.Utils;

//
//  ビューステートのリスト
//

public class ViewStateList {

    public class ViewState {
        public int flags;
        public WeakReference<View> view;
        public FloatRect rect;
        public float alpha;

        public ViewState() {
            flags = 0;
            rect = new FloatRect();
            alpha = 1.0f;
        }

        public void copyFrom(ViewState src) {
            // Creates a fresh weak reference to the same view, which may already be null if the
            // view was collected.
            view = new WeakReference<View>(src.view.get());
            flags = src.flags;
            rect.set(src.rect);
            alpha = src.alpha;
        }
    }

    private List<ViewState> queue = new ArrayList<>();

    // flags: 1 = 矩形を適用, 2 = アルファを適用
    public void addView(View v, FloatRect rect, float alpha, int flags) {
        ViewState item = new ViewState();
        item.view = new WeakReference(v);

        // Only flagged values are stored; e.g. flags 3 records both rect and alpha, and flags 2
        // records only alpha, leaving rect empty.
        if ((flags & 1) != 0) {
            item.rect.set(rect);
        }
        if ((flags & 2) != 0) {
            item.alpha = alpha;
        }
        item.flags = flags;
        queue.add(item);
    }

    public void clear() {
        queue.clear();
    }

    public ViewState get(int index) {
        return queue.get(index);
    }

    /**
     * Compares by identity and returns the first match; addView does not check for duplicates.
     */
    public ViewState findByView(View view) {
        for (int i = 0; i < queue.size(); i++) {
            ViewState item = queue.get(i);
            if (item.view.get() == view) {
                return item;
            }
        }
        return null;
    }

    public void addState(ViewState item) {
        ViewState copy = new ViewState();
        copy.copyFrom(item);
        queue.add(copy);
    }

    public void addAll(ViewStateList stack) {
        for (int i = 0; i < stack.size(); i++) {
            addState(stack.get(i));
        }
    }

    public int size() {
        return queue.size();
    }

    /**
     * Clears first, so passing this same list empties it.
     */
    public void replaceAll(ViewStateList stack) {
        clear();
        addAll(stack);
    }

    /**
     * Applies entries in insertion order; the rect goes to Utils.applyLayout as size and origin.
     */
    public void applyAll() {
        for (int i=0; i<queue.size(); i++) {
            ViewState item = queue.get(i);
            if ((item.flags & 1) != 0) {
                Utils.applyLayout(item.view.get(), item.rect.getSize(), item.rect.getOrigin());
            }
            if ((item.flags & 2) != 0) {
                item.view.get().setAlpha(item.alpha);
            }
        }
    }
}
