package com.dranetra.logging;

/**
 * Hands out the app's loggers, one per tag.
 */
public class LoggerFactory {

    /**
     * Get a logger writing under the given tag.
     *
     * @param tag - log tag, usually the class TAG constant
     * @return - the logger
     */
    public static Logger obtainLogger(String tag) {
        return new Logger(tag);
    }
}
