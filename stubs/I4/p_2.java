// Stand-in for the Flutter embedding's method-call handler interface.
package I4;

import H4.k_2;

/** Answers one method call from Dart through result. */
public interface p_2 {
    void j(k_2 result, n_2 call);
}
