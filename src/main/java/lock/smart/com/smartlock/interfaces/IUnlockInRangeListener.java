/*
 * Listener that receives only the address of a device.
 */
package lock.smart.com.smartlock.interfaces;

public interface IUnlockInRangeListener {

    void UnlockInRangeList(String address);
}
