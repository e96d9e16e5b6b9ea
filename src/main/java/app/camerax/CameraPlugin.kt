package app.camerax

import android.content.Context
import app.pigeon.CameraProxyApi
import app.pigeon.DisplayProxyApi
import app.pigeon.Registrar

/** Attaches the camera instance-creation handlers to the host's messenger and removes them again. */
class CameraPlugin : E4.b_2 {
    override fun m(binding: E4.a_2) {
        val registrar = Registrar(binding.X as Context)
        for (api in listOf(CameraProxyApi(registrar), DisplayProxyApi(registrar))) {
            CallbackAdapter(0, CallbackAdapter(0, api)).setUpMessenger(binding.Y as I4.f_2)
        }
    }

    override fun c(binding: E4.a_2) {
        CallbackAdapter(0, CallbackAdapter(0, null)).setUpMessenger(binding.Y as I4.f_2)
    }
}
