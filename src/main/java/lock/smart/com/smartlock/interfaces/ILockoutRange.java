/*
 * Listener told whether the device at a given address is in range.
 */
package lock.smart.com.smartlock.interfaces;

public interface ILockoutRange {

    void lock_outrange_listner(boolean inRange, String address);
}
