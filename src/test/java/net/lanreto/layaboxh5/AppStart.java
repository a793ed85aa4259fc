/*
 * Walks through the whole start once and prints what happens instead of asserting. It starts the
 * server, launches MainActivity, then drives sign-in, TalkingData init, Utils, a WKData event and
 * a WKXPay payment through the same calls the script and a host app make. After each asynchronous
 * step, settle runs the main looper for a fixed time and next takes the activity that step
 * started. That activity is then built by hand, because Robolectric only records started intents
 * and never launches them. Finally it prints the answers the script received and the events the
 * collection server decoded.
 */
package net.lanreto.layaboxh5;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennora.data.open.WKData;
import com.zennora.open.xpay.PayActivity;
import com.zennora.open.xpay.WKXPay;

import net.lanreto.eiutils.Utils;
import net.lanreto.tdga.TalkingdataBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import demo.MainActivity;
import layaair.game.browser.ExportJavaFunction;
import standin.CollectionServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): the stand-in server on loopback, the app launched, then one call of each
 * example the README shows, as the game script and a host app make them, and what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Started first so the payment below has a server to reach.
        standin.StandInServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("app: " + RuntimeEnvironment.getApplication().getClass().getSimpleName()
                + ", screen: " + activity.getClass().getName() + " resumed");

        EightWrapper._initSDK("1.0", "wifinormal", "sdk");
        EightWrapper._loginSDK("");
        // The login reply is sent as a started activity, so settle lets any posted work run before
        // next() reads it.
        settle(1000);
        Intent reply = next();
        System.out.println("login reply opens: " + describe(reply));
        // Building WNYSLoginActivity from the reply is what delivers the sign-in result; without
        // it _loginSDK never answers the script.
        Robolectric.buildActivity(WNYSLoginActivity.class, reply).setup();

        TalkingdataBridge.tdGAInit("demo-td-app", "wifinormal");
        System.out.println("Utils: " + Utils.getPackageName() + " " + Utils.getVersionName()
                + " (" + Utils.getVersionCode() + ")");

        WKData.setDebugMode(true);
        WKData.onEvent("level_up", Collections.singletonMap("level", "2"));

        // The lambda only prints; the visible outcome of the payment is read from the cashier
        // screen below.
        new WKXPay().pay(activity, "{\"payBaseData\":{\"appid\":\"demo-app\"},"
                        + "\"payBizData\":{\"out_trade_id\":\"order-1\",\"cash_charge_total\":600,\"product_name\":\"60 gems\"}}",
                (status, msg) -> System.out.println("pay callback: " + status + " " + msg));
        // The pay request goes over the network, so it gets a longer settle (3000 ms, about 60
        // looper rounds) than the login.
        settle(3000);
        Intent cashier = next();
        System.out.println("pay opens: " + describe(cashier));
        Activity payActivity = Robolectric.buildActivity(PayActivity.class, cashier).setup().get();
        System.out.println("cashier shows: " + texts(payActivity.getWindow().getDecorView()));

        System.out.println("answers to the script: " + ExportJavaFunction.ANSWERS);
        System.out.println("events the collection server decoded:");
        for (CollectionServer.Event event : CollectionServer.events()) {
            System.out.println("  " + event);
        }
    }

    /**
     * Removes and returns the oldest activity intent the app has started, or null when none is
     * left, so each step must take its own intent in order.
     */
    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Implicit intents (the sign-in reply) are resolved through the manifest, as the system would. */
    private static String describe(Intent intent) {
        // resolveActivity returns null when no activity matches, so an unregistered intent makes
        // this throw NullPointerException.
        return RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name;
    }

    /** The texts a user sees on a screen. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // An invisible or gone view also hides its children, so the whole subtree is skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // Empty labels are left out, so blank TextViews add nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            // Walks depth first in child index order, so a parent's text comes before its
            // children's and siblings keep layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Lets the background work and the main looper run for a while, as a device would. */
    private static void settle(long millis) throws InterruptedException {
        // Uses wall-clock time. idle() runs everything queued on the main looper, and the 50 ms
        // sleep lets background threads progress; for example, 1000 ms gives about 20 rounds.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
