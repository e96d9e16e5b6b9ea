// Stand-in for the Flutter embedding's method channel.
package I4;

/** A named channel on which Dart calls methods. */
public final class q_2 {
    private final f_2 messenger;
    private final String name;

    public q_2(f_2 messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Registers the handler under the channel's name; null unregisters it. */
    public void b(p_2 handler) {
        messenger.setMessageHandler(name, handler);
    }
}
