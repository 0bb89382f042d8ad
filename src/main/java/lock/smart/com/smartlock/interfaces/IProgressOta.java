package lock.smart.com.smartlock.interfaces;

public interface IProgressOta {
    /**
     * progress is a double; otaFinishedText also passes the lock's new firmware.
     */
    void currentProgress(double progress);

    void otaFinishedText(String text, String firmware);
}
