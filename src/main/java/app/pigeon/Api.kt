/*
 * Wiring for the Dart-facing APIs: each Api holds a Registrar, which carries the Android Context
 * and its own InstanceManager of Dart-created objects keyed by identifier. MessageChannels.setUp
 * tells CameraProxyApi and DisplayProxyApi apart to pick channels. PigeonError carries the code
 * and details that ErrorWrapper puts into replies.
 */
package app.pigeon

import android.content.Context
import android.hardware.camera2.CaptureRequest
import android.util.Size

/** Keeps the instances that Dart created, each under its identifier. */
class InstanceManager {
    val instances = HashMap<Long, Any>()

    fun addDartCreatedInstance(identifier: Long, instance: Any) {
        // A duplicate identifier throws IllegalArgumentException and leaves the first instance in
        // place.
        require(!instances.containsKey(identifier)) { "Identifier has already been added: $identifier" }
        instances[identifier] = instance
    }
}

class Registrar(val context: Context) {
    val instanceManager = InstanceManager()
}

open class Api(val registrar: Registrar)

class CameraProxyApi(registrar: Registrar) : Api(registrar) {
    companion object {
        /**
         * Copies, then wraps, so later edits to the argument don't show and the result rejects
         * changes.
         */
        fun buildRequestOptions(options: Map<CaptureRequest.Key<*>, Any?>): Map<CaptureRequest.Key<*>, Any?> =
            java.util.Collections.unmodifiableMap(HashMap(options))
    }
}

class DisplayProxyApi(registrar: Registrar) : Api(registrar)

class ApiBoundCallback(val api: CameraProxyApi)

class ApiBoundListener(val api: CameraProxyApi)

class SizeHolder(val size: Size)

class StrongReferenceCall(val identifier: Long)

class PigeonError(val code: String, override val message: String?, val details: Any?) : Throwable()

object ValueMapper {
    /** A value and its argument as a message list. */
    fun map(value: Any?, arg: Any?): List<Any?> = listOf(value, arg)
}
