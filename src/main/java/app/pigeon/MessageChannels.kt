/*
 * Registers or clears the constructor message handlers on the messenger, choosing the channel set
 * by the api's class.
 */
package app.pigeon

import app.camerax.CallbackAdapter

object MessageChannels {
    private val CAMERA_CHANNELS = listOf(8 to "ApiBoundCallback", 9 to "Range", 10 to "Size",
        12 to "CaptureRequestOptions", 14 to "IndexedCallback", 16 to "MeteringRequest", 17 to "ApiBoundListener")
    private val DISPLAY_CHANNELS = listOf(11 to "CaptureRequestKey", 13 to "DisplayPointFactory", 15 to "SizeHolder")

    /** Registers the instance-creation handlers that the api serves; a null api removes all of them. */
    fun setUp(messenger: ChannelMessenger?, api: Api?) {
        // A null messenger leaves every handler as it was.
        if (messenger == null) {
            return
        }
        // A null api, or any other Api subclass, falls to else and covers all ten channels; a null
        // api then clears each one.
        val channels = when (api) {
            is CameraProxyApi -> CAMERA_CHANNELS
            is DisplayProxyApi -> DISPLAY_CHANNELS
            else -> CAMERA_CHANNELS + DISPLAY_CHANNELS
        }
        for ((kind, type) in channels) {
            // Example: with a CameraProxyApi, the pair 10 and "Size" puts CallbackAdapter(10, api)
            // on the channel whose name has ".Size." before pigeon_defaultConstructor.
            messenger.setMessageHandler("dev.flutter.pigeon.camera_android_camerax.$type.pigeon_defaultConstructor",
                api?.let { CallbackAdapter(kind, it) })
        }
    }
}
