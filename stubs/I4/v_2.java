// Stand-in for the Flutter embedding's message codec: messages stay plain objects here.
package I4;

public final class v_2 {
}
