/*
 * Stand-in for Play services' FenceClient (README): play-services-awareness is not served here and
 * would need the Play services app. It keeps each fence and its PendingIntent under the fence's
 * key; with no activity recognition here, a fence's broadcast comes from whoever sends that
 * PendingIntent with FenceState's extras.
 */
package com.google.android.gms.awareness;

import android.app.PendingIntent;
import android.util.Pair;

import com.google.android.gms.awareness.fence.AwarenessFence;
import com.google.android.gms.awareness.fence.FenceUpdateRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FenceClient {

    /** Fences outlive the client, as they do in Play services. */
    private static final Map<String, Pair<AwarenessFence, PendingIntent>> FENCES = new HashMap<>();

    FenceClient() {
    }

    public Task<Void> updateFences(FenceUpdateRequest request) {
        synchronized (FENCES) {
            for (Map.Entry<String, Pair<AwarenessFence, PendingIntent>> fence : request.getFences().entrySet()) {
                if (fence.getValue() == null) FENCES.remove(fence.getKey());
                else FENCES.put(fence.getKey(), fence.getValue());
            }
        }
        return Tasks.forResult(null);
    }
}
