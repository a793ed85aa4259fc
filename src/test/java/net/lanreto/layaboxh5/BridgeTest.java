/*
 * Tests the bridge as the script sees it. Every answer the Java side sends back is added to
 * ExportJavaFunction.ANSWERS, which is emptied before each test so assertAnswers can require
 * exactly one entry. One test runs under WNYSApplication and checks the values it hands WKCommon,
 * the analytics debug switch, the MainActivity references shared with the ad configs, and a pay
 * round trip. The others cover _initSDK and login. There, WkLogin.answerNextAsSignedIn sets the
 * data the next reply carries, and WNYSLoginActivity, built from the started reply intent,
 * delivers the answer.
 */
package net.lanreto.layaboxh5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.lantern.auth.openapi.WkLogin;
import com.zennora.data.open.SdkConfig;
import com.zennora.data.open.WKData;
import com.zennora.open.xpay.WKXPay;
import com.zennora.open.xpay.XPayConfig;
import com.zennora.openapi.common.WKCommon;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import demo.MainActivity;
import layaair.game.browser.ExportJavaFunction;
import layaair.game.browser.ExportJavaFunction.Answer;

/** The app's start, _initSDK and the login round trip, as the script calls them. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    @Before
    public void clearAnswers() {
        // ANSWERS is static, so without this an earlier test's answers would break the size check
        // in assertAnswers.
        ExportJavaFunction.ANSWERS.clear();
    }

    @Test
    @Config(application = WNYSApplication.class)
    public void appStartConfiguresCoreStartsSdksAndHandsOnMainActivity() throws Exception {
        // WNYSApplication passes these literal values through unchanged, so the asserts below pin
        // exactly what it configures.
        Application app = RuntimeEnvironment.getApplication();
        WKCommon common = WKCommon.getInstance();
        assertSame(app, common.getApplication());
        assertEquals("YOUR_APP_ID", common.getAppId());
        assertEquals("YOUR_AES_KEY", common.getAesKey());
        assertEquals("YOUR_AES_IV", common.getAesIv());
        assertEquals("YOUR_MD5_KEY", common.getMd5Key());
        assertEquals("wifinormal", common.getChannel());
        assertFalse(common.isOverSea());

        // Analytics started: a mode is applied at once (before init it is only kept for later).
        WKData.setDebugMode(true);
        // Both directions are checked, so a flag that never changes still fails.
        assertTrue(SdkConfig.debugEnabled);
        WKData.setDebugMode(false);
        assertFalse(SdkConfig.debugEnabled);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Setting up MainActivity publishes it in three static MAIN_ACTIVITY fields, and each must
        // be the same instance.
        assertSame(main, MainActivity.MAIN_ACTIVITY);
        assertSame(main, com.selbezo.ads.gdtunion.Config.MAIN_ACTIVITY);
        assertSame(main, com.selbezo.ads.toutiao.Config.MAIN_ACTIVITY);

        // Pay started: the request reaches the pay server (the test one, served here) and its answer the callback.
        standin.StandInServer.start();
        // Set before pay so the request goes to the test pay server.
        XPayConfig.IS_TEST = true;
        List<String> results = new CopyOnWriteArrayList<>();
        // "{}" carries no order data, so the expected answer is -1 PARAM_ERROR. A
        // CopyOnWriteArrayList is used because the callback may run on another thread.
        new WKXPay().pay(main, "{}", (status, msg) -> results.add(status + " " + msg));
        // Polls at most 200 rounds of 50 ms, about 10 s, idling the main looper each round so a
        // callback posted there can run; it stops at the first result.
        for (int i = 0; i < 200 && results.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("[-1 PARAM_ERROR]", results.toString());
    }

    @Test
    public void initSdkAnswersAtOnce() {
        EightWrapper._initSDK("1.0", "wifinormal", "sdk");
        // _initSDK answers synchronously with a null value, so no looper idling is needed.
        assertAnswers(EightWrapper.class, "_initSDK", null);
    }

    @Test
    public void loginAnswersTheSignedInUsersData() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Must come before _loginSDK, because login consumes and clears the pending data.
        WkLogin.answerNextAsSignedIn("{\"uid\":\"u-42\",\"token\":\"t\"}");
        EightWrapper._loginSDK("");
        shadowOf(Looper.getMainLooper()).idle();
        Intent reply = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The reply is an implicit intent; resolving it through the manifest checks that
        // WNYSLoginActivity is registered to receive it.
        assertEquals(WNYSLoginActivity.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(reply, 0).activityInfo.name);
        Robolectric.buildActivity(WNYSLoginActivity.class, reply).setup();
        assertAnswers(EightWrapper.class, "_loginSDK", "{\"uid\":\"u-42\",\"token\":\"t\"}");
    }

    @Test
    public void loginDropsRefusalsAndDataOfTenCharactersOrLess() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Application app = RuntimeEnvironment.getApplication();
        // Three logins: null sends a refusal with no data, ten characters is dropped, and eleven
        // characters ("0123456789A") is the only one answered.
        for (String data : new String[] {null, "0123456789", "0123456789A"}) {
            if (data != null) {
                WkLogin.answerNextAsSignedIn(data);
            }
            EightWrapper._loginSDK("");
            // Each reply is delivered before the next login, so the intents are taken in the order
            // they were started.
            Robolectric.buildActivity(WNYSLoginActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        }
        assertAnswers(EightWrapper.class, "_loginSDK", "0123456789A");
    }

    /** The script received exactly one answer, this one. */
    static void assertAnswers(Object target, String method, Object value) {
        assertEquals(1, ExportJavaFunction.ANSWERS.size());
        Answer answer = ExportJavaFunction.ANSWERS.get(0);
        // assertSame on the class object because the bridge methods are static and answer with
        // EightWrapper.class as the target.
        assertSame(target, answer.target);
        assertEquals(method, answer.method);
        assertEquals(value, answer.value);
    }
}
