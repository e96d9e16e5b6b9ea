/*
 * Empty marker interface, which LazyHandler implements to hold a capture session.
 */
package callback;

public interface CallbackHandler {
}
