package app.pigeon

/** The embedding's messenger under the name the camera code uses. */
typealias ChannelMessenger = io.flutter.plugin.common.BinaryMessenger
