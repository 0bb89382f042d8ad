/*
 * Click callback that receives the MAC string of the chosen device.
 */
package lock.smart.com.smartlock.interfaces;

public interface IThunderClicked {
    void onClicked_Thunder(String deviceMAC);
}
