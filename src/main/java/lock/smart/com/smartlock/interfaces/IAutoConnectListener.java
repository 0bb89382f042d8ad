/*
 * Listener told whether the device at a given address is in range.
 */
package lock.smart.com.smartlock.interfaces;

public interface IAutoConnectListener {

    void AutoConnect_Listner(boolean inRange, String address);
}
