package demo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * The launcher and game screen. The LayaAir engine that would draw the game is not part of this
 * build, so the screen holds a plain view. The script bridges reach the activity through
 * MAIN_ACTIVITY, and both ad packages through their Config.MAIN_ACTIVITY.
 */
public class MainActivity extends Activity {
    public static MainActivity MAIN_ACTIVITY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MAIN_ACTIVITY = this;
        com.selbezo.ads.gdtunion.Config.MAIN_ACTIVITY = this;
        com.selbezo.ads.toutiao.Config.MAIN_ACTIVITY = this;

        setContentView(new View(this));
    }
}
