/*
 * Callback reporting an authentication outcome through success() or error(), with no data.
 */
package lock.smart.com.smartlock.interfaces;

public interface AuthCallback {
    void success();

    void error();
}
