/*
 * Mirrors the result of a BLE advertising start request into the shared
 * BleBroadcaster.instance.advertising flag: false after a failure, which is also printed with its
 * error code, and true after success.
 */
package app.bluetooth;

import broadcast.BleBroadcaster;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;

public final class AdvertiseStatusCallback extends AdvertiseCallback {
    @Override
    public void onStartFailure(int errorCode) {
        super.onStartFailure(errorCode);
        System.out.printf("adv:发送失败！！ %d \n", errorCode);
        BleBroadcaster.instance.advertising = false;
    }

    @Override
    public void onStartSuccess(AdvertiseSettings settingsInEffect) {
        super.onStartSuccess(settingsInEffect);
        BleBroadcaster.instance.advertising = true;
    }
}
