/*
 * Retrofit service that downloads a raw response body from a caller-supplied URL.
 */
package lock.smart.com.smartlock.interfaces;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface IGetOtaFile {
    @GET
    Call<ResponseBody> getData(@Url String urlPath);
}
