/*
 * Click callback with no arguments, fired when settings are chosen.
 */
package lock.smart.com.smartlock.interfaces;

public interface ISettingsClicker {
    void onSettingClicked();
}
