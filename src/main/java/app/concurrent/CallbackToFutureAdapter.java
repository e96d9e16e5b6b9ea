/*
 * Builds a CompleterFuture, hands its Completer to a Resolver and labels the future with whatever
 * the resolver returns.
 */
package app.concurrent;

public final class CallbackToFutureAdapter {
    /**
     * Makes a future and hands its completer to the resolver. A resolver that throws leaves the
     * future failed with that exception.
     */
    public static CompleterFuture getFuture(Resolver resolver) {
        var future = new CompleterFuture();
        try {
            // The label appears in the future's toString only while the future is pending.
            future.setLabel(resolver.attachCompleter(new Completer(future)));
        } catch (Throwable t) {
            future.setException(t);
        }
        return future;
    }
}
