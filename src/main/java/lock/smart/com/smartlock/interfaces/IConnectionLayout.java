/*
 * Callback that switches a layout according to a connected flag.
 */
package lock.smart.com.smartlock.interfaces;

public interface IConnectionLayout {
    void changeLayout(boolean connected);
}
