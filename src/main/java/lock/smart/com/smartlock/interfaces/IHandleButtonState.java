/*
 * Callback that sets a button's state from a single boolean flag.
 */
package lock.smart.com.smartlock.interfaces;

public interface IHandleButtonState {
    void changeButtonState(boolean state);
}
