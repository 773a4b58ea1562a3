/*
 * Defers a CallbackHolder's dispatch onto a Handler's thread. Only the latest posted callback is
 * held, and each dispatch clears it, so runnables queued later find null and skip.
 */
package jp.co.telteno.kakooyo.lib;

import android.os.Handler;

public class PostedCallback
{
    private CallbackHolder callback;
    public void postCallback( Handler handler , CallbackHolder aCallback )
    {
        callback = aCallback;

        handler.post( new Runnable() {
            public void run()
            {
                if( callback != null )
                {
                    callback.dispatch();
                    callback = null;
                }
            }
        } );
    }
}
