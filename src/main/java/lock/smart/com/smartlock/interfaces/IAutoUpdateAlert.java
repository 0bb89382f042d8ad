/*
 * Single-method callback run when the user confirms an update alert.
 */
package lock.smart.com.smartlock.interfaces;

public interface IAutoUpdateAlert {
    void onAlertConfirm();
}
