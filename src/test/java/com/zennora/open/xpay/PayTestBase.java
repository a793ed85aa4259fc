/*
 * Base for the pay tests: before each test it starts StandInServer, takes the application and
 * builds a plain Activity as the game that calls pay(). Helpers build pay requests, open a
 * cashier, launch activities from started intents, keep their controllers for destroy and find
 * views. Every wait goes through waitFor, which idles the main looper and polls a condition
 * against the wall clock. The callback appends each non-lifecycle result to results in arrival
 * order, and after each test any still-queued intents are drained.
 */
package com.zennora.open.xpay;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.lanreto.layaboxh5.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandInServer;

/** What the pay tests share: the stand-in server, a game screen that calls pay(), and waits on the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class PayTestBase {

    protected Application app;
    protected Activity game;
    /**
     * Each launched activity's controller, so destroy can run its later lifecycle steps.
     */
    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
    /** The callback's answers as "status msg", lifecycle reports (2) left out. */
    protected final List<String> results = new ArrayList<>();
    protected final XPay.Callback callback = new XPay.Callback() {
        @Override
        public void onPayResult(int status, String msg) {
            // Lifecycle reports are dropped so tests can read the last entry as the flow's answer.
            if (status != XPay.PAY_LIFE_CYCLE) {
                results.add(status + " " + msg);
            }
        }
    };

    @Before
    public void startServer() throws Exception {
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start and resume, so it can start other
        // activities.
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void drainStarts() {
        // Pops started intents until none are left, so none carry over.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
    }

    /** A merchant's pay request for the order; bizExtra adds payBizData fields (",\"pay_type\":\"mixed\""). */
    protected static String payParam(String outTradeId, int cash, String bizExtra) {
        // bizExtra is spliced in before the closing braces, so it must start with a comma.
        // requestid is "r-" plus the order id, and cash goes in as a plain number: 1234 shows as
        // ¥12.34 on the cashier.
        return "{\"payBaseData\":{\"appid\":\"G0005\",\"merchantid\":\"656848\",\"clientuserid\":\"u1\","
                + "\"requestid\":\"r-" + outTradeId + "\",\"service_name\":\"paymentAccessRequest\"},"
                + "\"payBizData\":{\"out_trade_id\":\"" + outTradeId + "\",\"cash_charge_total\":" + cash
                + ",\"product_name\":\"60 gems\"" + bizExtra + "}}";
    }

    /** pay() as the game calls it, then the cashier it opens. */
    protected PayActivity openCashier(String outTradeId, int cash, String bizExtra) throws Exception {
        new WKXPay().pay(game, payParam(outTradeId, cash, bizExtra), callback);
        // Waits for the started cashier intent and launches it.
        return (PayActivity) launch(nextStarted());
    }

    protected void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 10 s of wall clock, idling the main looper every 10 ms before each check; a
        // condition that stays false fails the test with "timed out".
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
        }
        fail("timed out");
    }

    protected Intent nextStarted() throws Exception {
        final Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the found one is kept in the
        // array.
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts the activity the intent names, as the system would (implicit intents through the manifest). */
    @SuppressWarnings("unchecked")
    protected Activity launch(Intent intent) throws Exception {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), intent).setup();
        // Keyed by the activity so destroy can find it; only activities opened here have a
        // controller to destroy.
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** The system ends a finished activity. */
    protected void destroy(Activity activity) {
        controllers.get(activity).pause().stop().destroy();
    }

    /** The cashier's channel rows: a name and a radio each. */
    protected static List<RelativeLayout> channels(Activity cashier) {
        List<RelativeLayout> rows = new ArrayList<>();
        ViewGroup group = cashier.findViewById(R.id.wkxpay__pay_channels_group);
        for (int i = 0; i < group.getChildCount(); i++) {
            // Only RelativeLayout children count as rows; other children of the group are skipped.
            if (group.getChildAt(i) instanceof RelativeLayout) {
                rows.add((RelativeLayout) group.getChildAt(i));
            }
        }
        return rows;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Waits for the result page to show an answer other than "querying", then returns it. */
    protected String awaitResult(final Activity result) throws Exception {
        // The page has answered only when the confirm button shows and the wait text is not empty.
        waitFor(() -> result.findViewById(R.id.wkxpay__confirm_btn).getVisibility() == View.VISIBLE
                && !text(result, R.id.wkxpay__wait_tv).isEmpty());
        return text(result, R.id.wkxpay__wait_tv);
    }

    /** WeChat as installed on a phone: its package, signed with the certificate the SDK checks, naming its pay entry. */
    protected void installWeChat() throws Exception {
        // The SDK's own signature constant, read by reflection, signs the installed package so it
        // passes the SDK's signature check.
        Field sig = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        sig.setAccessible(true);
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        wx.signatures = new Signature[]{new Signature((String) sig.get(null))};
        wx.applicationInfo = new ApplicationInfo();
        wx.applicationInfo.packageName = wx.packageName;
        wx.applicationInfo.metaData = new Bundle();
        // Meta-data naming WeChat's pay entry class.
        wx.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
                "com.tencent.mm.plugin.wallet_index.ui.OrderHandlerUI");
        shadowOf(app.getPackageManager()).installPackage(wx);
        assertNotNull(app.getPackageManager().getPackageInfo("com.tencent.mm", 0));
    }
}
