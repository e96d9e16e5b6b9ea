// Stand-in for the Flutter embedding's binary messenger; the host (the engine) implements it.
package io.flutter.plugin.common;

import app.channel.ReplyHandler;

/** Carries messages between this side and Dart. Messages stay plain objects. */
public interface BinaryMessenger {
    /** Registers the handler for messages from Dart on the channel; null removes it. */
    void setMessageHandler(String channel, Object handler);

    /** Sends a message to Dart on the channel; reply, when not null, receives Dart's answer. */
    void send(String channel, Object message, ReplyHandler reply);
}
