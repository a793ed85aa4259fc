package com.zennora.open.xpay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScratchC2Test {
    @Test
    public void explore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long a = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(100));
        System.out.println("SCRATCH currentTimeMillis advanced by " + (System.currentTimeMillis() - a) + " uptime " + SystemClock.uptimeMillis());
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        System.out.println("SCRATCH installed before: " + WXAPIFactory.createWXAPI(act, null).isWXAppInstalled());
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.tencent.mm";
        shadowOf(app.getPackageManager()).installPackage(pi);
        System.out.println("SCRATCH installed after: " + WXAPIFactory.createWXAPI(act, null).isWXAppInstalled());

        PayResp resp = new PayResp();
        resp.errCode = 0;
        resp.prepayId = "p1";
        Bundle b = new Bundle();
        resp.toBundle(b);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = app.getPackageName() + ".wxapi.WXPayEntryActivity";
        args.bundle = b;
        Context wx = new ContextWrapper(app) {
            @Override public String getPackageName() { return "com.tencent.mm"; }
        };
        System.out.println("SCRATCH send: " + MMessageActV2.send(wx, args));
        Intent sent = shadowOf(app).getNextStartedActivity();
        System.out.println("SCRATCH sent: " + sent + " " + (sent == null ? null : sent.getExtras()));
    }
}
