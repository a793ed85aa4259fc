package com.zennora.data.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CollectionServer;

/** WKDataExt's account, economy and pay events (debug mode: each sent at once). */
@RunWith(RobolectricTestRunner.class)
public class WKDataExtTest {

    @Before
    public void setUp() throws Exception {
        Sdk.server();
        WKData.setDebugMode(true);
    }

    @After
    public void tearDown() {
        // Debug mode is global, so it is turned off after each test.
        WKData.setDebugMode(false);
    }

    @Test
    public void accountAndEconomyEventsCarryTheSignedInUser() throws Exception {
        WKDataExt.onRegister("phone", "u-42");
        WKDataExt.onProfileSignIn("phone", "u-42");
        // Numbers reach the server as strings: the charge 6 as "6.0", the reward 2.5 as "2.5", the
        // purchase count 3 as "3".
        WKDataExt.onCharge(6);
        WKDataExt.onReward(2.5, "daily");
        WKDataExt.onPurchase("gem", 3, 1.5);
        WKDataExt.onUse("gem", 1);
        // $logout still carries the user signing off; only the events after it lose $uid.
        WKDataExt.onProfileSignOff();
        WKDataExt.onCharge(1);

        CollectionServer.Event register = Sdk.received("$register");
        assertEquals("phone", register.ext.getString("provider"));
        assertEquals("u-42", register.ext.getString("$uid"));
        assertEquals("u-42", Sdk.received("$login").ext.getString("$uid"));
        // Two $charge events are sent, so each is told apart by its amount.
        assertEquals("u-42", Sdk.received("$charge", e -> "6.0".equals(e.ext.optString("amount"))).ext.getString("$uid"));
        CollectionServer.Event reward = Sdk.received("$reward");
        assertEquals("daily", reward.ext.getString("reason"));
        assertEquals("2.5", reward.ext.getString("amount"));
        assertEquals("u-42", reward.ext.getString("$uid"));
        CollectionServer.Event purchase = Sdk.received("$purchase");
        assertEquals("gem", purchase.ext.getString("item"));
        assertEquals("3", purchase.ext.getString("number"));
        assertEquals("1.5", purchase.ext.getString("amount"));
        assertEquals("u-42", purchase.ext.getString("$uid"));
        CollectionServer.Event use = Sdk.received("$use");
        assertEquals("1", use.ext.getString("number"));
        assertEquals("u-42", use.ext.getString("$uid"));
        assertEquals("u-42", Sdk.received("$logout").ext.getString("$uid"));
        assertFalse(Sdk.received("$charge", e -> "1.0".equals(e.ext.optString("amount"))).ext.has("$uid"));
    }

    @Test
    public void payFinishEventsCarryTheParamsOfTheirStart() throws Exception {
        WKDataExt.onPayStart("o-1", 6, "60 gems", 1, WKDataExt.PaySource.Tenpay);
        WKDataExt.onPaySuccess("o-1");
        WKDataExt.onPayStart("o-2", 3, "30 gems", 2, WKDataExt.PaySource.Alipay);
        WKDataExt.onPayCancel("o-2");
        WKDataExt.onPayStart("o-3", 1, "10 gems", 1, WKDataExt.PaySource.Shengpay);
        WKDataExt.onPayError("o-3", "declined");

        // More than one $paystart is sent, so this one is picked by orderId.
        assertEquals("6.0", Sdk.received("$paystart", e -> "o-1".equals(e.ext.optString("orderId"))).ext.getString("cash"));
        CollectionServer.Event success = Sdk.received("$paysuccess");
        assertEquals("o-1", success.ext.getString("orderId"));
        assertEquals("6.0", success.ext.getString("cash"));
        assertEquals("60 gems", success.ext.getString("item"));
        assertEquals("1", success.ext.getString("number"));
        // Pay sources arrive as numbers: Tenpay as "4", Alipay as "2" and Shengpay as "9".
        assertEquals("4", success.ext.getString("source"));
        CollectionServer.Event cancel = Sdk.received("$paycancel");
        assertEquals("30 gems", cancel.ext.getString("item"));
        assertEquals("2", cancel.ext.getString("source"));
        CollectionServer.Event error = Sdk.received("$payerror");
        assertEquals("declined", error.ext.getString("label"));
        assertEquals("9", error.ext.getString("source"));
    }

    @Test
    public void payParamsAreRemovedOnceTheOrderFinishes() throws Exception {
        WKDataExt.onPayStart("o-9", 6, "60 gems", 1, WKDataExt.PaySource.Tenpay);
        // A second start for the same order replaces the first, so the cancel carries "12.0".
        WKDataExt.onPayStart("o-9", 12, "120 gems", 1, WKDataExt.PaySource.Tenpay);
        WKDataExt.onPayCancel("o-9");
        assertEquals("12.0", Sdk.received("$paycancel").ext.getString("cash"));
        // The cancel finished o-9 and removed its params, so a later success has the orderId but
        // no cash or item.
        WKDataExt.onPaySuccess("o-9");
        CollectionServer.Event late = Sdk.received("$paysuccess");
        assertEquals("o-9", late.ext.getString("orderId"));
        assertFalse(late.ext.has("cash"));
        assertFalse(late.ext.has("item"));
    }
}
