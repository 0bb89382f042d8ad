/*
 * Callback handing over one Rss.Item entry parsed from an update feed.
 */
package lock.smart.com.smartlock.interfaces;

import lock.smart.com.smartlock.model.ota.Rss;

public interface IReceivedUpdateData {
    void dataReceived(Rss.Item data);
}
