// Stand-in for the Flutter embedding's method-call result; the host implements it.
package H4;

/** The answer to one method call. */
public interface k_2 {
    /** Success with a result. */
    void d(Object result);

    /** The method is not implemented. */
    void b();
}
