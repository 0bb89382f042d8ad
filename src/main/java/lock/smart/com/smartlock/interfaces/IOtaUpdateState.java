/*
 * Callback that receives a new update state as a string.
 */
package lock.smart.com.smartlock.interfaces;

public interface IOtaUpdateState {
    void changeState(String state);
}
