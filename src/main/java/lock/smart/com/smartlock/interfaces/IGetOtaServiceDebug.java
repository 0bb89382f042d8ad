/*
 * Retrofit service fetching the debug update feed, parsed into an Rss object, at a path relative
 * to the base URL.
 */
package lock.smart.com.smartlock.interfaces;

import lock.smart.com.smartlock.model.Constants;
import lock.smart.com.smartlock.model.ota.Rss;

import retrofit2.Call;
import retrofit2.http.GET;

public interface IGetOtaServiceDebug {
    @GET(Constants.XML_OTA_b0_DEBUG_PATH)
    Call<Rss> getData();
}
