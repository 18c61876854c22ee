// Stand-in for the QuickBlox QBRTCConfig, written for this app: call settings. The answer
// time interval is how long a call rings before it counts as not answered.
package com.quickblox.videochat.webrtc;

public final class QBRTCConfig {

    private static volatile int maxOpponentsCount = 10;
    private static volatile int disconnectTime = 10;
    private static volatile long answerTimeInterval = 60L;
    private static volatile boolean debugEnabled;

    private QBRTCConfig() {
    }

    public static void setMaxOpponentsCount(int count) {
        maxOpponentsCount = count;
    }

    public static int getMaxOpponentsCount() {
        return maxOpponentsCount;
    }

    /**
     * Only stored: nothing here reads the disconnect time or debug flag, which QuickBlox applies
     * to disconnect timeouts and logging.
     */
    public static void setDisconnectTime(int seconds) {
        disconnectTime = seconds;
    }

    public static void setAnswerTimeInterval(long seconds) {
        answerTimeInterval = seconds;
    }

    public static long getAnswerTimeInterval() {
        return answerTimeInterval;
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }
}
