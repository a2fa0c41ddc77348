package com.telsavik;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.telsavik.models.Settings;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The game's jobs, through its activities as the manifest joins them, on the shipped levels.xml
 * and settings.xml.
 */
@RunWith(RobolectricTestRunner.class)
public class GameFlowTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static LinearLayout row(Activity game, int rowId) {
        return (LinearLayout) game.findViewById(rowId);
    }

    @Test
    public void startShowsLevelAndPlayOpensIt() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        TextView levelNumber = (TextView) main.findViewById(R.id.homeLevelNumber);
        assertEquals("1", levelNumber.getText().toString());
        assertEquals(Settings.getInstance(context.getAssets()).getHomeLevelNumberTextColor(),
                     levelNumber.getCurrentTextColor());

        main.findViewById(R.id.buttonPlay).performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), play.getComponent().getClassName());
        GameActivity game = Robolectric.buildActivity(GameActivity.class, play).setup().get();
        idle(600);
        assertEquals("1", text(game, R.id.levelLabel));
        assertEquals(4, row(game, R.id.tubes_row_1).getChildCount());
    }
}
