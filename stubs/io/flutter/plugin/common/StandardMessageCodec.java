// Stand-in for the Flutter embedding's standard message codec: messages stay plain objects here.
package io.flutter.plugin.common;

/**
 * Empty here, unlike Flutter's codec, which encodes and decodes messages.
 */
public final class StandardMessageCodec {
}
