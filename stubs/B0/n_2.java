// Stand-in for the Flutter embedding's basic message channel.
package B0;

import I4.f_2;
import I4.v_2;

import app.channel.MessageHandler;
import app.channel.ReplyHandler;

/** A named channel for plain messages in both directions. */
public final class n_2 {
    private final f_2 messenger;
    private final String name;

    public n_2(f_2 messenger, String name, v_2 codec, Object taskQueue) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Registers the handler for messages from Dart. */
    public void W(MessageHandler handler) {
        messenger.setMessageHandler(name, handler);
    }

    /** Sends a message to Dart. */
    public void V(Object message, ReplyHandler reply) {
        messenger.send(name, message, reply);
    }
}
