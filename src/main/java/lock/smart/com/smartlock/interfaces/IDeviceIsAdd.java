/*
 * Single-method callback signalling that a device was not found.
 */
package lock.smart.com.smartlock.interfaces;

public interface IDeviceIsAdd {
    void notFound();

}
