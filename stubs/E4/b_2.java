// Stand-in for the Flutter embedding's plug-in interface (the engine is not served here).
package E4;

/** A plug-in: m is called when the host attaches it, c when it detaches it. */
public interface b_2 {
    void m(a_2 binding);

    void c(a_2 binding);
}
