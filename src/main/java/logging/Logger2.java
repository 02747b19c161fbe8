/*
 * Declares a tagged logging contract with ten levels; critical, error, severe, trace and verbose
 * also take a Throwable, while the other five take only a tag and a message.
 */
package logging;

public interface Logger2 {
    void logCritical(String tag, String message, Throwable throwable);

    void logDebug(String tag, String message);

    void logError(String tag, String message, Throwable throwable);

    void logFatal(String tag, String message);

    void logInfo(String tag, String message);

    void logNotice(String tag, String message);

    void logSevere(String tag, String message, Throwable throwable);

    void logTrace(String tag, String message, Throwable throwable);

    void logVerbose(String tag, String message, Throwable throwable);

    void logWarning(String tag, String message);
}
