package net.lanreto.layaboxh5;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.zennora.data.open.WKData;
import com.zennora.open.xpay.WKXPay;

import net.lanreto.eiutils.Utils;
import net.lanreto.tdga.TalkingdataBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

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
        standin.StandInServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("app: " + RuntimeEnvironment.getApplication().getClass().getSimpleName()
                + ", screen: " + activity.getClass().getName() + " resumed");

        EightWrapper._initSDK("1.0", "wifinormal", "sdk");
        EightWrapper._loginSDK("");
        settle(1000);
        System.out.println("login reply opened: " + next());

        TalkingdataBridge.tdGAInit("demo-td-app", "wifinormal");
        System.out.println("Utils: " + Utils.getPackageName() + " " + Utils.getVersionName()
                + " (" + Utils.getVersionCode() + ")");

        WKData.setDebugMode(true);
        WKData.onEvent("level_up", Collections.singletonMap("level", "2"));

        new WKXPay().pay(activity, "{\"payBaseData\":{\"appid\":\"demo-app\"},"
                        + "\"payBizData\":{\"out_trade_id\":\"order-1\",\"cash_charge_total\":600,\"product_name\":\"60 gems\"}}",
                (status, msg) -> System.out.println("pay callback: " + status + " " + msg));
        settle(3000);
        System.out.println("pay opened: " + next());

        System.out.println("answers to the script: " + ExportJavaFunction.ANSWERS);
        System.out.println("events the collection server decoded:");
        for (CollectionServer.Event event : CollectionServer.events()) {
            System.out.println("  " + event);
        }
    }

    private static String next() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            return "nothing";
        }
        // Implicit intents (the sign-in reply) are resolved through the manifest, as the system would.
        return RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name + " " + intent.getExtras();
    }

    /** Lets the background work and the main looper run for a while, as a device would. */
    private static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
