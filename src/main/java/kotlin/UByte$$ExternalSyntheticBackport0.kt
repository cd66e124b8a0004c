/*
 * Routes an object to the cleanup call that matches its runtime type, and throws
 * IllegalArgumentException for any type it does not handle.
 */
package kotlin

import android.content.res.TypedArray
import android.media.MediaDrm
import android.media.MediaMetadataRetriever
import com.google.android.gms.internal.ads.`zzdr$$ExternalSyntheticBackport0`
import java.util.concurrent.ExecutorService

object `UByte$$ExternalSyntheticBackport0` {
    // Closes, shuts down, recycles or releases the resource according to its type
    @JvmStatic
    @Throws(Exception::class)
    fun m(resource: Any?) {
        // This check comes first, so an object that is also one of the later types but implements
        // AutoCloseable is closed here.
        if (resource is AutoCloseable) {
            resource.close()
        } else if (resource is ExecutorService) {
            `zzdr$$ExternalSyntheticBackport0`.m(resource)
        } else if (resource is TypedArray) {
            resource.recycle()
        } else if (resource is MediaMetadataRetriever) {
            resource.release()
        } else if (resource is MediaDrm) {
            resource.release()
        } else {
            // Null and every unmatched type end up here and raise the exception.
            unsupported(resource)
        }
    }

    @JvmStatic
    fun unsupported(resource: Any?) {
        throw IllegalArgumentException()
    }
}
