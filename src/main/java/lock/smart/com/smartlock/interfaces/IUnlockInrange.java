/*
 * Listener told whether the device at a given address is in range.
 */
package lock.smart.com.smartlock.interfaces;

public interface IUnlockInrange {
    void onunlockListner(boolean inRange, String address);
}
