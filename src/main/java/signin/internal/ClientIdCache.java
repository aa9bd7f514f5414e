/*
 * Caches Google Play services availability results in a SparseIntArray, keyed by the minimum APK
 * version a client requires; getCachedId returns -1 when there is no entry. resolveId returns 0
 * straight away for clients that do not require Play services. clearCache empties the cache, so
 * every version is asked again.
 */
package signin.internal;

import android.content.Context;
import android.util.SparseIntArray;

import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.internal.Preconditions;

public final class ClientIdCache {

    private final SparseIntArray cache = new SparseIntArray();
    private GoogleApiAvailabilityLight fallbackResolver;

    public ClientIdCache(GoogleApiAvailabilityLight resolver) {
        Preconditions.checkNotNull(resolver);
        this.fallbackResolver = resolver;
    }

    /**
     * On a cache miss, a cached 0 under any larger version key is reused as 0 without calling
     * fallbackResolver; otherwise the resolver is asked, and either way the value is cached.
     * Example: with {20: 0} cached, a request for 15 returns 0 and caches {15: 0}, while a request
     * for 25 calls the resolver.
     */
    public final int resolveId(Context ctx, Api.Client options) {
        Preconditions.checkNotNull(ctx);
        Preconditions.checkNotNull(options);
        int effectiveId = 0;
        if (options.requiresGooglePlayServices()) {
            int storageId = options.getMinApkVersion();
            effectiveId = this.getCachedId(ctx, storageId);
            if (effectiveId == -1) {
                effectiveId = -1;
                int cacheIndex = 0;

                while(true) {
                    if (cacheIndex < this.cache.size()) {
                        int currentKey = this.cache.keyAt(cacheIndex);
                        if (currentKey <= storageId || this.cache.get(currentKey) != 0) {
                            ++cacheIndex;
                            continue;
                        }

                        // a higher key already resolved to 0, so this one resolves to 0 as well
                        effectiveId = 0;
                    }

                    if (effectiveId == -1) {
                        effectiveId = this.fallbackResolver.isGooglePlayServicesAvailable(ctx, storageId);
                    }

                    this.cache.put(storageId, effectiveId);
                    break;
                }
            }
        }

        return effectiveId;
    }

    public final int getCachedId(Context ctx, int id) {
        return this.cache.get(id, -1);
    }

    public final void clearCache() {
        this.cache.clear();
    }
}
