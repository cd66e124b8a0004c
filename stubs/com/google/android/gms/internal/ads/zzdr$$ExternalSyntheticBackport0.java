// Stand-in for the Google Mobile Ads SDK's ExecutorService close backport, which the Kotlin close
// helper calls (the SDK is not served here): shuts the executor down and waits until it ends.
package com.google.android.gms.internal.ads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public final class zzdr$$ExternalSyntheticBackport0 {
    public static void m(ExecutorService executor) {
        executor.shutdown();
        try {
            while (!executor.awaitTermination(1, TimeUnit.DAYS)) { }
        } catch (InterruptedException e) {
            // Returns at once, where ExecutorService.close keeps waiting after shutdownNow.
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
