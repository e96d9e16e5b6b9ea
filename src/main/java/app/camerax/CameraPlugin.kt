/*
 * Registers the camera and display proxy APIs on the host's messenger when attached. Both share
 * one Registrar built from the binding's context. Detaching sets up the same messenger again with
 * adapters that carry a null api.
 */
package app.camerax

import android.content.Context
import app.pigeon.CameraProxyApi
import app.pigeon.DisplayProxyApi
import app.pigeon.Registrar
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.BinaryMessenger

/** Attaches the camera instance-creation handlers to the host's messenger and removes them again. */
class CameraPlugin : FlutterPlugin {
    override fun onAttachedToEngine(binding: FlutterPluginBinding) {
        // binding.context must be a Context, or the cast throws ClassCastException.
        val registrar = Registrar(binding.context as Context)
        for (api in listOf(CameraProxyApi(registrar), DisplayProxyApi(registrar))) {
            CallbackAdapter(0, CallbackAdapter(0, api)).setUpMessenger(binding.messengerOrAdapter as BinaryMessenger)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        // Uses the same double wrapping as attach, with a null api, on the same messenger.
        CallbackAdapter(0, CallbackAdapter(0, null)).setUpMessenger(binding.messengerOrAdapter as BinaryMessenger)
    }
}
