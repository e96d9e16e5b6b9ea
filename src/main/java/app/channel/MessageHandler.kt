/*
 * MessageHandler answers Dart's message through a RequestHandler; ReplyHandler receives Dart's
 * answer to an outgoing message.
 */
package app.channel

import app.dispatch.RequestHandler

/** Receives a message from Dart and answers it through the handler. */
interface MessageHandler {
    fun onMessage(o: Any?, handler: RequestHandler)
}

/** Receives Dart's answer to a message sent to it. */
interface ReplyHandler {
    fun onReply(o: Any?)
}
