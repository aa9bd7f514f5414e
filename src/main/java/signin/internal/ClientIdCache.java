package signin.internal;

import android.content.Context;
import android.util.SparseIntArray;

public final class ClientIdCache {

    private final SparseIntArray cache = new SparseIntArray();
    private j3.f_2 fallbackResolver;

    public ClientIdCache(j3.f_2 resolver) {
        com.google.android.gms.common.internal.h_2.i(resolver);
        this.fallbackResolver = resolver;
    }

    public final int resolveId(Context ctx, k3.a_2.f_2 options) {
        com.google.android.gms.common.internal.h_2.i(ctx);
        com.google.android.gms.common.internal.h_2.i(options);
        int effectiveId = 0;
        if (options.f()) {
            int storageId = options.h();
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
                        effectiveId = this.fallbackResolver.h(ctx, storageId);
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
