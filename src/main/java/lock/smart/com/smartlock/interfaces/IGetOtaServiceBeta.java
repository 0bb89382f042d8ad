/*
 * Retrofit service fetching the beta update feed, parsed into an Rss object, at a path relative to
 * the base URL.
 */
package lock.smart.com.smartlock.interfaces;

import lock.smart.com.smartlock.model.Constants;
import lock.smart.com.smartlock.model.ota.Rss;

import retrofit2.Call;
import retrofit2.http.GET;

public interface IGetOtaServiceBeta {
    @GET(Constants.XML_OTA_BETA_UPDATE_URL_PATH)
    Call<Rss> getData();
}
