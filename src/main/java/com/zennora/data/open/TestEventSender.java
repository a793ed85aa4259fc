/*
 * Copies upload records to a test content provider, holding one lazily created instance.
 * checkProvider resolves the provider's authority on a background task and caches the answer, so
 * isProviderAvailable returns false until that check has finished. sendTestEvent inserts a
 * record's values asynchronously and does not consult the cached flag itself.
 */
package com.zennora.data.open;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;

import com.zennora.openapi.common.WKCommon;
import com.zennora.openapi.common.utils.WkUtils;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Copies upload records to a content provider with the authority "com.zennora.opendata.test" when one
 * is installed.
 */
public class TestEventSender {

    /**
     * Records are inserted under the "event" path of the test authority.
     */
    private static final Uri CONTENT_URI = Uri.parse("content://com.zennora.opendata.test/event");

    /**
     * This stays false until a checkProvider task completes, and each later check overwrites it.
     */
    private AtomicBoolean providerAvailable = new AtomicBoolean(false);

    private TestEventSender() {
    }

    public static TestEventSender getInstance() {
        return InstanceHolder.instance;
    }

    public void checkProvider(final Context context) {
        TaskExecutor.execute(new Task() {
            @Override
            public void execute() {
                providerAvailable.set(queryProviderInstalled(context));
            }
        });
    }

    public boolean isProviderAvailable() {
        return providerAvailable.get();
    }

    public void sendTestEvent(final Context context, final TestEventRecord record) {
        TaskExecutor.execute(new Task() {
            @Override
            public void execute() {
                Logger.d("send test event[%s]", record.toContentValues());
                // The insert runs on a TaskExecutor thread. toContentValues is called twice, so
                // the row inserted is a fresh copy, not the one that was logged.
                context.getContentResolver().insert(CONTENT_URI,
                        record.toContentValues());
            }
        });
    }

    private boolean queryProviderInstalled(Context context) {
        final PackageManager pm = context.getPackageManager();
        // This returns null when no provider with that authority is installed or visible, so the
        // flag is false in that case.
        ProviderInfo providerInfo = pm.resolveContentProvider("com.zennora.opendata.test", PackageManager.GET_META_DATA);
        Logger.d("test provider info = %s", providerInfo);
        return providerInfo != null;
    }

    /**
     * The JVM initialises this holder on the first getInstance call, so the instance is created
     * only once.
     */
    static class InstanceHolder {
        private static final TestEventSender instance = new TestEventSender();
    }

    public static class TestEventRecord {
        String packageName, appName, appVersion, sdkVersion, uploadUrl, channel, response, appId;
        long timestamp;

        /**
         * All values are captured here, so later changes to the channel or app id do not reach a
         * record that has already been built.
         */
        public TestEventRecord(Context context, String uploadUrl, String response, long timestamp) {
            this.timestamp = timestamp;
            packageName = context.getPackageName();

            ApplicationInfo applicationInfo = context.getApplicationInfo();
            // The label's text, whether it is a string resource or a literal (labelRes 0).
            appName = applicationInfo.loadLabel(context.getPackageManager()).toString();
            appVersion = WkUtils.getVersionName(context);
            // The SDK version is a fixed literal, not read from the build.
            sdkVersion = "3.0.2";
            this.uploadUrl = uploadUrl;
            channel = WKCommon.getInstance().getChannel();
            this.response = response;
            appId = WKCommon.getInstance().getAppId();
        }

        /**
         * These keys are the provider's column names, and timestamp is stored as a long.
         */
        ContentValues toContentValues() {
            ContentValues values = new ContentValues();
            values.put("pkg", packageName);
            values.put("appName", appName);
            values.put("appVersion", appVersion);
            values.put("sdkVersion", sdkVersion);
            values.put("uploadUrl", uploadUrl);
            values.put("channel", channel);
            values.put("response", response);
            values.put("timestamp", timestamp);
            values.put("appId", appId);
            return values;
        }
    }
}
