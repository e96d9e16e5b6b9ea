/*
 * A metering request needs a region, while its rect and size may be null.
 */
package app.metering

import app.pigeon.SizeHolder

class MeteringRect

class RegionHolder {
    companion object {
        @JvmField
        val DEFAULT = RegionHolder()
    }
}

class MeteringRequest(val region: RegionHolder, val rect: MeteringRect?, val size: SizeHolder?)
