package gms.common;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;

/**
 * Utility to convert a {@link Status} to an {@link ApiException}.
 */
public class ApiExceptionFactory {

    /**
     * Converts a {@link Status} to an {@link ApiException}, a {@link ResolvableApiException}
     * where the status allows it.
     */
    public static ApiException fromStatus(Status status) {
        if (status.hasResolution()) {
            return new ResolvableApiException(status);
        } else {
            // Every other status yields a plain ApiException. Both kinds carry the status.
            return new ApiException(status);
        }
    }
}
