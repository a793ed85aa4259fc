/*
 * Empty activity that receives the login result intent, decodes it, passes the data on to
 * EightWrapper and closes at once.
 */
package net.lanreto.layaboxh5;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.lantern.auth.stub.WkSDKResp;

public class WNYSLoginActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature must come before setContentView, or Android throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        setContentView(new View(this));

        WkSDKResp resp = WkSDKResp.decode(getIntent());
        if ("login".equals(resp.mWhat)) {
            // Data of 10 characters or fewer is dropped, so JS then gets no login callback at all.
            if (resp.mData != null && resp.mData.length() > 10) {
                EightWrapper._loginSDK_callback(resp.mData);
            }
        }

        finish();
    }
}
