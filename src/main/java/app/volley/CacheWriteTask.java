package app.volley;

import com.mopub.volley.CacheDispatcher;
import com.mopub.volley.Request;

/*
A Runnable that puts a request on the dispatcher's queue.
 */

public class CacheWriteTask implements Runnable {

    public final Request request;
    public final CacheDispatcher dispatcher;

    /**
     * Keeps the dispatcher and request for a later run; both are final, so one task always
     * enqueues the same request.
     */
    public CacheWriteTask(CacheDispatcher dispatcher, Request request) {
        this.dispatcher = dispatcher;
        this.request = request;
    }

    @Override
    public void run() {
        // hand the request over to the dispatcher's queue
        try {
            dispatcher.d.put(request);
        } catch (InterruptedException ie) {
            // restore the interrupt flag
            Thread.currentThread().interrupt();
        }
    }
}
