// Stand-in for the Flutter embedding's method call.
package I4;

/** A call from Dart: a is the method name, b its arguments. */
public final class n_2 {
    public final String a;
    public final Object b;

    public n_2(String method, Object arguments) {
        this.a = method;
        this.b = arguments;
    }
}
