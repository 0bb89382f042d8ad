/*
 * Checks a remote RSS feed (release, debug or beta) for firmware that fits the connected lock,
 * then downloads, unpacks, verifies and installs the chosen package. readXmlFeed or
 * readBetaXmlFeed fetch the feed asynchronously and hand it to checkForUpdate, which stores the
 * first suitable item in the static currentItem. It then either notifies the settings screen or,
 * for automatic checks, shows a dialog that opens SettingsActivity. downloadOtaFile writes the
 * enclosure to disk, then runs unzipFile, checkFileXmlData (info file, hardware, signature) and
 * finally startOta. The feed metadata and the current item are static, so every instance sees the
 * item chosen by any other.
 */
package lock.smart.com.smartlock.helper.ota;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import java.io.File;
import java.util.List;

import lock.smart.com.smartlock.R;
import lock.smart.com.smartlock.activity.MainActivity;
import lock.smart.com.smartlock.activity.SettingsActivity;
import lock.smart.com.smartlock.gatt.Ota;
import lock.smart.com.smartlock.helper.Decompress;
import lock.smart.com.smartlock.interfaces.IAutoUpdateAlert;
import lock.smart.com.smartlock.interfaces.IGetOtaFile;
import lock.smart.com.smartlock.interfaces.IGetOtaService;
import lock.smart.com.smartlock.interfaces.IGetOtaServiceBeta;
import lock.smart.com.smartlock.interfaces.IGetOtaServiceDebug;
import lock.smart.com.smartlock.interfaces.IHandleButtonState;
import lock.smart.com.smartlock.interfaces.IOtaUpdateState;
import lock.smart.com.smartlock.interfaces.IReceivedUpdateData;
import lock.smart.com.smartlock.model.Constants;
import lock.smart.com.smartlock.model.DeviceStorage;
import lock.smart.com.smartlock.model.Global;
import lock.smart.com.smartlock.model.ota.Rss;
import lock.smart.com.smartlock.model.ota.Update;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.simplexml.SimpleXmlConverterFactory;

public class OtaUpdate {
    private static final String TAG = OtaUpdate.class.getSimpleName();
    /**
     * Static, like the two fields below, so they are shared by all instances; currentItem is set
     * by checkForUpdate or downloadOtaFile and read by the download, unzip, check, install and
     * dialog steps.
     */
    private static Rss mOtaMetaData;
    private static Rss mOtaBetaMetaData;
    private static Rss.Item currentItem;
    /**
     * These three callbacks are set only by the SettingsActivity constructor; the alert callback
     * below is set only by the MainActivity constructor.
     */
    private IHandleButtonState mHandleButtonStateInterface;
    private IOtaUpdateState mUpdateStateInterface;
    private IReceivedUpdateData mReceivedUpdateDataInterface;
    private IAutoUpdateAlert mAutoUpdateAlert;
    /**
     * Parsed info file of the unpacked package; set to null when reading it throws, which
     * checkFileXmlData treats as failure.
     */
    private Update updateData;
    private DeviceStorage device;
    private Context mContext;

    public static Rss getOtaBetaMetaData() {
        return mOtaBetaMetaData;
    }

    private static void setOtaBetaMetaData(Rss mOtaBetaMetaData) {
        OtaUpdate.mOtaBetaMetaData = mOtaBetaMetaData;
    }

    public static Rss getOtaMetaData() {
        return mOtaMetaData;
    }

    private static void setOtaMetaData(Rss mOtaMetaData) {
        OtaUpdate.mOtaMetaData = mOtaMetaData;
    }

    private Update getUpdateData() {
        return updateData;
    }

    private void setUpdateData(Update updateData) {
        this.updateData = updateData;
    }

    public DeviceStorage getDevice() {
        return device;
    }

    public void setDevice(DeviceStorage device) {
        this.device = device;
    }

    private static Rss.Item getCurrentItem() {
        return currentItem;
    }

    private static void setCurrentItem(Rss.Item current_Item) {
        currentItem = current_Item;
    }

    /**
     * Constructor for manual checks and downloads; the context must be a SettingsActivity or the
     * casts throw ClassCastException.
     */
    public OtaUpdate(Context context, DeviceStorage device) {
        this.mContext = context;
        this.device = device;
        this.mReceivedUpdateDataInterface = ((SettingsActivity) context);
        this.mUpdateStateInterface = ((SettingsActivity) context);
        this.mHandleButtonStateInterface = ((SettingsActivity) context);
    }

    /**
     * Constructor for automatic checks; the context must be a MainActivity, and the button, state
     * and data callbacks stay null, which fits the auto path because readXmlFeed and
     * checkForUpdate skip every call to them when isAutoUpdate is true.
     */
    public OtaUpdate(Context context, DeviceStorage device, boolean isAutoUpdate) {
        this.mContext = context;
        this.device = device;
        this.mAutoUpdateAlert = ((MainActivity) context);
    }

    /**
     * Returns at once: the request is enqueued and its result handled later in the callbacks.
     * isDebug chooses between the release and debug feed services; in automatic mode failures are
     * only logged and nothing is shown.
     */
    private void readXmlFeed(final boolean isAutoUpdate, boolean isDebug) {

        try {
            // Using retrofit
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(Constants.XML_OTA_UPDATE_BASE_URL)
                    .client(new OkHttpClient())
                    .addConverterFactory(SimpleXmlConverterFactory.create())
                    .build();
            final Call<Rss> call;
            if (!isDebug) {
                IGetOtaService apiService = retrofit.create(IGetOtaService.class);
                call = apiService.getData();
            } else {
                IGetOtaServiceDebug apiService = retrofit.create(IGetOtaServiceDebug.class);
                call = apiService.getData();
            }

            call.enqueue(new Callback<Rss>() {
                @Override
                public void onResponse(Call<Rss> call, Response<Rss> response) {
                    Log.i(TAG, " Response success " + response.message());
                    try {
                        // Retrofit gives a null body for non-2xx responses. The exception
                        // checkForUpdate then throws ends a manual check like a parse error.
                        Rss data = response.body();
                        // The metadata is stored before it is checked, so getOtaMetaData can
                        // return null after a response with no body.
                        setOtaMetaData(data);
                        checkForUpdate(data, false, isAutoUpdate);
                    } catch (Exception e) {
                        Log.e(TAG, "OTA onResponse Problem with Global.otaMetaData " + e.getMessage());
                        if (!isAutoUpdate) {
                            UpdateIntents.errorMessageIntent(OtaErrorHandling.LOCK_UPDATE_ERROR_PARSING_UPDATE, mContext);
                            mHandleButtonStateInterface.changeButtonState(true);
                        }
                    }
                }

                @Override
                public void onFailure(Call<Rss> call, Throwable t) {
                    Log.e("Response fail", t.getMessage());
                    if (!isAutoUpdate) {
                        UpdateIntents.showConnectionError(mContext);
                        mHandleButtonStateInterface.changeButtonState(true);
                    }
                }
            });

        } catch (Exception e) {
            // Catches exceptions thrown while building the client or the call, before any request
            // is sent.
            Log.e(TAG, " readXmlFeed " + e.getMessage());
            if (!isAutoUpdate) {
                UpdateIntents.errorMessageIntent(OtaErrorHandling.LOCK_UPDATE_ERROR_PARSING_UPDATE, mContext);
            }
        }
    }

    /**
     * Always acts as a manual check: checkForUpdate gets isBeta true, which lets pre-release
     * versions count as newer, and isAutoUpdate false. Every error path re-enables the button, so
     * the SettingsActivity constructor is required.
     */
    private void readBetaXmlFeed() {

        try {
            // Using retrofit
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(Constants.XML_OTA_UPDATE_BASE_URL)
                    .client(new OkHttpClient())
                    .addConverterFactory(SimpleXmlConverterFactory.create())
                    .build();
            IGetOtaServiceBeta apiService =
                    retrofit.create(IGetOtaServiceBeta.class);

            Call<Rss> call = apiService.getData();
            call.enqueue(new Callback<Rss>() {
                @Override
                public void onResponse(Call<Rss> call, Response<Rss> response) {
                    Log.d("OtaDebug", "Beta XML feed downloaded");
                    Log.i(TAG, " Response beta success " + response.message());
                    try {
                        Rss betaData = response.body();
                        setOtaBetaMetaData(betaData);
                        checkForUpdate(betaData, true, false);
                    } catch (Exception e) {
                        Log.e(TAG, "onResponse Beta Problem with Global.otaBetaMetaData " + e.getMessage());
                        UpdateIntents.errorMessageIntent(OtaErrorHandling.LOCK_UPDATE_ERROR_PARSING_UPDATE, mContext);
                        mHandleButtonStateInterface.changeButtonState(true);
                    }
                }

                @Override
                public void onFailure(Call<Rss> call, Throwable t) {
                    Log.d("OtaDebug", "Beta XML download failure");
                    Log.e(TAG, " Response beta fail " + t.getMessage());
                    UpdateIntents.showConnectionError(mContext);
                    mHandleButtonStateInterface.changeButtonState(true);
                }
            });

        } catch (Exception e) {
            Log.e(TAG, " readBetaXmlFeed: " + e.getMessage());
            UpdateIntents.errorMessageIntent(OtaErrorHandling.LOCK_UPDATE_ERROR_PARSING_UPDATE, mContext);
        }

    }

    /**
     * The file path comes from FileHelper and the current item's enclosure URL. If the file is
     * missing or is a directory, updateData keeps its previous value; only an exception resets it
     * to null.
     */
    private void readFileXmlData(String fileName) {
        try {
            Serializer serializer = new Persister();
            String fileLocation = FileHelper.getFilePath(fileName, mContext, getCurrentItem().getEnclosure().getUrl());
            File file = new File(fileLocation);

            if (file.exists() && !file.isDirectory()) {
                Log.i(TAG, " readFileXmlData:  File exist");
                setUpdateData(serializer.read(Update.class, file));
            }
        } catch (Exception e) {
            Log.e(TAG, " readFileXmlData " + e.getMessage());
            setUpdateData(null);
            UpdateIntents.errorMessageIntent(OtaErrorHandling.LOCK_UPDATE_ERROR_COULD_NOT_READ_FILE, mContext);
        }
    }

    /**
     * A null item keeps the previously stored current item, for example one chosen by
     * checkForUpdate. If none was ever stored, getCurrentItem() throws inside the try and the
     * error is reported as a file read failure.
     */
    public void downloadOtaFile(final Context context, Rss.Item item) {
        if (item != null) {
            setCurrentItem(item);
        }

        try {
            // Using retrofit
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(Constants.XML_OTA_UPDATE_BASE_URL)
                    .client(new OkHttpClient())
                    .addConverterFactory(SimpleXmlConverterFactory.create())
                    .build();
            IGetOtaFile apiService =
                    retrofit.create(IGetOtaFile.class);

            // The enclosure URL is passed to the file service as the download target.
            Call<ResponseBody> call = apiService.getData(getCurrentItem().getEnclosure().getUrl());
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    Log.d("OtaDebug", "OTA file downloaded to disk...");
                    Log.i(TAG, " Response file success, " + response.message());
                    // When writing fails, nothing further happens here and the chain stops; the
                    // button callback is handed to FileHelper instead.
                    boolean writtenToDisk = FileHelper.writeResponseBodyToDisk(response.body(), mContext, getCurrentItem(),
                            mHandleButtonStateInterface);
                    Log.i(TAG, " File download was a success? " + writtenToDisk);
                    if (writtenToDisk) {
                        // Unzipping must come first: checkFileXmlData reads the info file by name,
                        // and unzipFile is the step that extracts the archive.
                        unzipFile(context);
                        checkFileXmlData();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Log.e(TAG, "Response file fail! " + t.getMessage());
                    UpdateIntents.showConnectionError(mContext);
                    mHandleButtonStateInterface.changeButtonState(true);
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "downloadOtaFile " + e.getMessage());
            UpdateIntents.errorMessageIntent(OtaErrorHandling.LOCK_UPDATE_ERROR_COULD_NOT_READ_FILE, mContext);
        }
    }

    /* UNZIP file */
    private void unzipFile(Context context) {
        // A null name makes FileHelper return the archive's own path; the contents are extracted
        // to the root of the app's external files directory.
        String zipFile = FileHelper.getFilePath(null, mContext, getCurrentItem().getEnclosure().getUrl());
        String unzipLocation = context.getExternalFilesDir(null) + File.separator;
        Log.d("OtaDebug", "Unzipping OTA file: " + unzipLocation);
        mUpdateStateInterface.changeState(mContext.getString(R.string.unzipping_file));

        Decompress d = new Decompress(zipFile, unzipLocation);
        d.unzip();
    }

    /* Check xml info */
    private void checkFileXmlData() {
        // Three gates in order: the info file must parse, its hardware range must match the
        // device, and the package must match the base64 signature from the feed. Each failure
        // re-enables the button, and startOta runs only when all three pass.
        readFileXmlData(Constants.INFO_FILE_NAME);
        if (getUpdateData() == null) {
            mHandleButtonStateInterface.changeButtonState(true);
            return;
        }
        if (OtaUpdateValidation.validateInfoXml(getUpdateData(), getDevice().getHardware(), device)) {
            byte[] decodedSignature = FileHelper.base64Decode(currentItem.getEnclosure().getSignature());
            // The signature is checked on the file that getOtaFile returns for false, while
            // startOta hands Ota the file returned for true.
            if (FileHelper.verifyData(FileHelper.getOtaFile(false, mContext, getCurrentItem()
                    .getEnclosure().getUrl()), decodedSignature)) {
                Log.i(TAG, "info.xml Signature is valid!");
                mUpdateStateInterface.changeState(mContext.getString(R.string.installing_update));
                Log.d("OtaDebug", "OTA file checksum file is valid, starting the --OTA--");
                startOta();
            } else {
                Log.e(TAG, " info.xml Signature verification fail!");
                UpdateIntents.errorMessageIntent(OtaErrorHandling.LOCK_UPDATE_ERROR_VERIFYING_UPDATE, mContext);
                mHandleButtonStateInterface.changeButtonState(true);
            }
        } else {
            Log.e(TAG, " info.xml Hardware is not compatible");
            UpdateIntents.errorMessageIntent(OtaErrorHandling.LOCK_UPDATE_ERROR_NOT_COMPATIBLE_WITH_HARDWARE, mContext);
            mHandleButtonStateInterface.changeButtonState(true);
        }
    }

    /* Begin the OTA */
    private void startOta() {
        // Ota is built from the device, the package file and the current item. Global.isOtaChecked
        // is cleared once the update starts; broadcastOtaFinishIntent sets it back to true.
        Ota ota = new Ota(getDevice(), FileHelper.getOtaFile(true, mContext, getCurrentItem()
                .getEnclosure().getUrl()), mContext, getCurrentItem());
        Log.d("OtaDebug", "startOta: " + ota.toString());
        ota.startWithOtaUpdate();
        Global.isOtaChecked = false;
    }

    /* Checking for update */
    public void checkForLockUpdate(boolean isAutoUpdate, boolean isDebug) {
        // Public entry for release or debug feed checks; the result arrives through callbacks and
        // broadcasts, not as a return value.
        readXmlFeed(isAutoUpdate, isDebug);
    }


    /* OTA checker for beta versions */
    public void checkForBetaLockUpdate() {
        readBetaXmlFeed();
    }

    /**
     * Walks the feed items in order and takes the first one with a hardware group that matches the
     * device's model and hardware range, and that is newer than the device firmware unless the
     * device turns that check off. The letter prefixes are removed, so "H1.2.0" becomes "1.2.0"
     * and "F2.0.1" becomes "2.0.1". A null feed throws here, and the caller reports it as a parse
     * error. The Boolean result is not used by callers in this file.
     */
    private Boolean checkForUpdate(Rss updateData, boolean isBeta, boolean isAutoUpdate) {
        // removes the H from the hardware
        String hVersion = device.getHardware().replace("H", "");
        // removes the F from the firmware
        String fVersion = device.getFirmware().replace("F", "");
        List<Rss.Item> items = updateData.getChannel().getItem();

        for (Rss.Item item : items) {
            Log.i(TAG + " Firmware version : ", item.getVersion());

            List<Rss.Hardware> hardwareGroups = item.getCompatibleWith();
            for (Rss.Hardware hardware : hardwareGroups) {

                if (OtaUpdateValidation.isHardwareVersionCompatible(hardware.getMinHardwareRevision(),
                        hardware.getMaxHardwareRevision(), hVersion, hardware.getModel(), device)) {

                    if (!device.isDisableFirmwareVersionChecking()) {
                        // With firmware 2.0.1, item 2.1.0 passes, while 2.1.0-rc.1 passes only
                        // when isBeta is true. continue moves on to the item's next hardware
                        // group, where the same version test fails again, so the item is in effect
                        // skipped.
                        if (!OtaUpdateValidation.isFirmwareHigher(item.getVersion(), fVersion, isBeta))
                            continue;
                    } else

                        Log.i(TAG, "Firmware checking is disabled!");

                    // A GATT mismatch ends the whole search with false; later items are not tried,
                    // and no "no update" broadcast is sent. The error message is sent even in
                    // automatic mode.
                    if (!OtaUpdateValidation.isGATTVersionCompatible(item.getGattCompatibilityVersion())) {
                        if (mContext != null)
                            UpdateIntents.errorMessageIntent(OtaErrorHandling.LOCK_UPDATE_ERROR_NOT_COMPATIBLE_WITH_APP, mContext);
                        return false;
                    }

                    Log.i(TAG, "Firmware version compatible and ready for update : " + item.getVersion());
                    setCurrentItem(item);
                    // Manual mode passes the item to the settings screen and broadcasts the button
                    // change; automatic mode records the device and asks the user through a
                    // dialog.
                    if (!isAutoUpdate) {
                        if (mReceivedUpdateDataInterface != null) {
                            mReceivedUpdateDataInterface.dataReceived(getCurrentItem());
                        }
                        UpdateIntents.updateButtonIntent(mContext);
                    } else {
                        setTempDevice();
                        showDownloadDialog();
                    }

                    Log.i(TAG, "Found update");
                    return true;
                }
            }
        }

        // Reached only when no item matched.
        if (!isAutoUpdate) {
            UpdateIntents.updateNoUpdateIntent(mContext);
        }
        Log.e(TAG, "No compatible update available");

        return false;
    }

    /**
     * Global.tempDevice holds the device only when it is authenticated; otherwise it is cleared,
     * so no value from an earlier device remains.
     */
    private void setTempDevice() {
        if (device.isAuthenticated()) {
            Global.tempDevice = device.getDevice();
        } else {
            Global.tempDevice = null;
        }
    }

    /**
     * The dialog cannot be cancelled by tapping outside it. The positive button confirms through
     * the MainActivity callback, then opens SettingsActivity with the item's description, the
     * auto-update flag, the device and the item. The negative button only dismisses; currentItem
     * stays set.
     */
    private void showDownloadDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.SwipeDialogLight)
                .setTitle(R.string.update_available)
                .setMessage(mContext.getString(R.string.update_available_msg, device.getName()))
                .setCancelable(false)
                .setPositiveButton(R.string.view_info, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mAutoUpdateAlert.onAlertConfirm();
                        Intent intent = new Intent(mContext, SettingsActivity.class);
                        intent.putExtra(SettingsActivity.UPDATE_INFO, getCurrentItem().getDescription());
                        intent.putExtra(SettingsActivity.IS_AUTO_UPDATE, true);
                        intent.putExtra(SettingsActivity.DEVICE, device);
                        intent.putExtra(SettingsActivity.ITEM, getCurrentItem());
                        mContext.startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }
}
