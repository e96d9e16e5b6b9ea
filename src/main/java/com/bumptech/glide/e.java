package com.bumptech.glide;

import app.concurrent.Completer;
import app.concurrent.CompleterFuture;
import app.concurrent.Resolver;

public final class e {
    /**
     * Makes a future and hands its completer to the resolver. A resolver that throws leaves the
     * future failed with that exception.
     */
    public static CompleterFuture n(Resolver resolver) {
        var future = new CompleterFuture();
        try {
            future.setLabel(resolver.attachCompleter(new Completer(future)));
        } catch (Throwable t) {
            future.setException(t);
        }
        return future;
    }
}
