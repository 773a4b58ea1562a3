/*
 * Builds and shows an AlertDialog from keys in a PropertyBag, and reports the user's choice to a
 * CallbackHolder as one integer code. Title, message and button labels can each come as a literal
 * string or a resource id. A button, an item or cancellation dispatches through the shared
 * listener field and then nulls it, so only the first of these reaches the callback. Calling show
 * again on the same helper replaces the callback that handlers of earlier dialogs will use.
 */
package jp.co.telteno.kakooyo.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.KeyEvent;

import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.PropertyBag;

public class AlertDialogHelper {

    /**
     * Callback for the most recent show call; cleared after its first dispatch, which makes every
     * result one-shot.
     */
    private CallbackHolder listener;
    
    /**
     * Codes passed to dispatchCode: Ok is 1, No is -1 and Cancel is 0. List items send their index
     * plus one, so picking the first item also yields 1.
     */
    public static enum DialogResult {
        Ok(1), No(-1), Cancel(0);
        
        public int code;
        
        private DialogResult(int code) {
            this.code = code;
        }
    }

    public AlertDialog show(Activity context, PropertyBag bag, CallbackHolder callback) {
        this.listener = callback;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        Resources res = context.getResources();
        // Each "_str" key is read before its "_rid" key, so when both are present the resource
        // string overrides the literal one.
        if(bag.contains("title_str"))
            builder.setTitle(bag.getString("title_str"));
        if(bag.contains("title_rid"))
            builder.setTitle(res.getString(bag.getInt("title_rid")));
        // The icon can only be given as a resource id, passed straight to the builder.
        if(bag.contains("icon_rid")) {
            builder.setIcon(bag.getInt("icon_rid"));
        }
        if(bag.contains("body_str"))
            builder.setMessage(bag.getString("body_str"));
        if(bag.contains("body_rid"))
            builder.setMessage(res.getString(bag.getInt("body_rid")));

        // The positive button is added only when a label was supplied; without one the dialog has
        // no OK button.
        String ok_btn = null;
        if(bag.contains("ok_str"))
            ok_btn = bag.getString("ok_str");
        if(bag.contains("ok_rid"))
            ok_btn = res.getString(bag.getInt("ok_rid"));
        if(ok_btn != null) {
            builder.setPositiveButton(ok_btn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The null check and the reset after dispatch stop a second result from being
                    // sent.
                    if(listener != null) {
                        listener.dispatchCode(DialogResult.Ok.code);
                        listener = null;
                    }
                }
            });
        }
        
        String cancel_btn = null;
        if(bag.contains("cancel_str"))
            cancel_btn = bag.getString("cancel_str");
        if(bag.contains("cancel_rid"))
            cancel_btn = res.getString(bag.getInt("cancel_rid"));
        if(cancel_btn != null) {
            builder.setNegativeButton(cancel_btn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(listener != null) {
                        listener.dispatchCode(DialogResult.No.code);
                        listener = null;
                    }
                }
            });
        }

        // The stored value must be a CharSequence array or the cast throws. Tapping the third
        // entry gives which = 2, which dispatches code 3.
        if(bag.contains("items")) {
            builder.setItems((CharSequence[]) bag.get("items"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(listener != null) {
                        listener.dispatchCode(which + 1);
                        listener = null;
                    }
                }
            });
        }
        
        // Returning true consumes the search key so it gets no default handling; every other key
        // returns false and is handled normally.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) {
                if(KeyEvent.KEYCODE_SEARCH == arg1)
                    return true;

                return false;
            }
        });

        // Dialogs are cancelable unless the bag says otherwise. When not cancelable, no cancel
        // listener is installed, so only a button or an item can produce a result.
        boolean cancelable = true;
        if(bag.contains("cancelable"))
            cancelable = bag.getBoolean("cancelable");

        builder.setCancelable(cancelable);
        if(cancelable) {
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                    if(listener != null) {
                        listener.dispatchCode(DialogResult.Cancel.code);
                        listener = null;
                    }
                }
            });
        }
            
        // The shown dialog is returned so the caller can dismiss it or inspect it later.
        AlertDialog result = builder.create();

        result.show();

        return result;
    }
}
