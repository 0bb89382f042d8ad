package lock.smart.com.smartlock.interfaces;

public interface IProgressOta {
    /**
     * progress is a double; otaFinishedText also passes a hexPin string.
     */
    void currentProgress(double progress);

    void otaFinishedText(String text, String hexPin);
}
