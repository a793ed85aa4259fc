package com.zennora.data.open;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ConnectivityUploader implements Delayable, Trigger {

    private static final ConnectivityUploader INSTANCE = new ConnectivityUploader();
    private boolean registered = false;
    private Context context;

    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private AtomicBoolean uploading = new AtomicBoolean(false);
    private volatile WifiInfoCache cache;

    private ConnectivityUploader() {
    }

    public static ConnectivityUploader getInstance() {
        return INSTANCE;
    }

    public synchronized void register(Context context) {
        if (!registered) {
            try {
                this.context = context;
                IntentFilter filter = new IntentFilter();
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                context.registerReceiver(connectivityReceiver, filter);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            registered = true;
        }
    }

    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                    return;
                }

                NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                Logger.d("extra_network_info:%s", info);

                if (info == null || !info.isConnected()) {
                    return;
                }

                if (info.getType() != ConnectivityManager.TYPE_WIFI) {
                    return;
                }

                final WifiState state = WifiHelper.getCurrentWifiState(context);
                if (state == null) {
                    return;
                }
                executor.execute(new Task() {
                    @Override
                    public void execute() {
                        getCache().save(state.toJson());
                    }
                });
            } catch (Throwable ignored) {
            }
        }
    };


    private WifiInfoCache getCache() {
        if (cache == null) {
            synchronized (this) {
                if (cache == null) {
                    cache = new WifiInfoCache(context);
                }
            }
        }
        return cache;
    }

    @Override
    public void onTrigger(Context context, String policy, int type) {
        if (!uploading.compareAndSet(false, true)) {
            return;
        }
        Logger.d("uploadWiFiInfo");
        try {
            executor.execute(new EventBatchUploader(getCache()));
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void setUploading(boolean uploading) {
        this.uploading.set(uploading);
    }

    @Override
    public long getLastTime() {
        return getCache().getLastCleanTime();
    }

    @Override
    public long getMaxDelay() {
        return SdkConfig.getRetryInterval();
    }

}
