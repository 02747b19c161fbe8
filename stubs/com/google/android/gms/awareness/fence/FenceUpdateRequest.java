/*
 * Stand-in for Play services' FenceUpdateRequest (README): play-services-awareness is not served
 * here and would need the Play services app. The fences to register or remove, by key.
 */
package com.google.android.gms.awareness.fence;

import android.app.PendingIntent;
import android.util.Pair;

import java.util.LinkedHashMap;
import java.util.Map;

public final class FenceUpdateRequest {

    private final Map<String, Pair<AwarenessFence, PendingIntent>> fences;

    private FenceUpdateRequest(Map<String, Pair<AwarenessFence, PendingIntent>> fences) {
        this.fences = fences;
    }

    /** Stand-in's own accessor, for FenceClient. */
    public Map<String, Pair<AwarenessFence, PendingIntent>> getFences() {
        return fences;
    }

    public static final class Builder {

        private final Map<String, Pair<AwarenessFence, PendingIntent>> fences = new LinkedHashMap<>();

        public Builder addFence(String fenceKey, AwarenessFence fence, PendingIntent pendingIntent) {
            fences.put(fenceKey, Pair.create(fence, pendingIntent));
            return this;
        }

        /** A removal is kept as the key without a fence. */
        public Builder removeFence(String fenceKey) {
            fences.put(fenceKey, null);
            return this;
        }

        public FenceUpdateRequest build() {
            return new FenceUpdateRequest(new LinkedHashMap<>(fences));
        }
    }
}
