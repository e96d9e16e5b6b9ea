// Stand-in for the Flutter embedding's basic message channel.
package io.flutter.plugin.common;

import app.channel.MessageHandler;
import app.channel.ReplyHandler;

/** A named channel for plain messages in both directions. */
public final class BasicMessageChannel {
    private final BinaryMessenger messenger;
    private final String name;

    /**
     * Codec and taskQueue are ignored here, unlike Flutter, which encodes messages with codec.
     */
    public BasicMessageChannel(BinaryMessenger messenger, String name, StandardMessageCodec codec, Object taskQueue) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Registers the handler for messages from Dart. */
    public void setMessageHandler(MessageHandler handler) {
        messenger.setMessageHandler(name, handler);
    }

    /** Sends a message to Dart. */
    public void send(Object message, ReplyHandler reply) {
        messenger.send(name, message, reply);
    }
}
