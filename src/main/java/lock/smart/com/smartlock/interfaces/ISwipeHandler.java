/*
 * Swipe callbacks that rename or remove a device identified by its MAC.
 */
package lock.smart.com.smartlock.interfaces;

public interface ISwipeHandler {
    void onRename(String MAC);

    void onRemove(String MAC);
}
