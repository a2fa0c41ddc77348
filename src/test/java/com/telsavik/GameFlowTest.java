/*
 * Runs the activities under Robolectric and moves the main looper clock by hand, so lifts, drops
 * and delayed steps finish between taps. Helpers address tubes by index across rows of six, read a
 * tube's groups from the Tube set as its view tag, with the last group on top, and count visible
 * balls by their drawables. Preferences for max level and helps are written before a game starts,
 * and the finish screen is awaited by polling with real and looper time together.
 */
package com.telsavik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telsavik.helpers.SoundManager;
import com.telsavik.models.Settings;
import com.telsavik.models.Tube;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * The game's screens and moves, through its activities as the manifest joins them, on the
 * shipped levels.xml (level 1: two groups, level 2: four, level 3: five) and settings.xml.
 */
@RunWith(RobolectricTestRunner.class)
public class GameFlowTest {

    /**
     * Ball views of one tube; topBall takes the highest shown index as the top, so ball_0 is the
     * bottom.
     */
    private static final int[] BALLS = {R.id.ball_0, R.id.ball_1, R.id.ball_2, R.id.ball_3};
    /**
     * Three rows of six give room for eighteen tubes.
     */
    private static final int[] ROWS = {R.id.tubes_row_1, R.id.tubes_row_2, R.id.tubes_row_3};

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Kept so a test can pause and resume the running game or read the activity again after a
     * restart.
     */
    private ActivityController<GameActivity> gameController;

    /**
     * Advances the main looper's clock, running every task that falls due within that time.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static LinearLayout row(Activity game, int rowNum) {
        return game.findViewById(ROWS[ rowNum ]);
    }

    /**
     * Index 6 maps to row 1, column 0, which is where level 2's help tube lands, since its six
     * tubes fill row 0.
     */
    private static View tube(Activity game, int index) {
        return row(game, index / 6).getChildAt(index % 6);
    }

    private static int[] groups(Activity game, int index) {
        return ((Tube) tube(game, index).getTag()).getGroups();
    }

    /**
     * Counts on shown balls filling the slots from ball_0 upward, which topBall also relies on.
     */
    private static int ballsShown(Activity game, int index) {
        int count = 0;
        for (int ball : BALLS) {
            if (((ImageView) tube(game, index).findViewById(ball)).getDrawable() != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * An empty tube would give index -1 here, so callers use this only on tubes that hold balls.
     */
    private static View topBall(Activity game, int index) {
        return tube(game, index).findViewById(BALLS[ ballsShown(game, index) - 1 ]);
    }

    /**
     * One second lets the lift or move animation end before the next tap.
     */
    private static void tap(Activity game, int index) {
        tube(game, index).performClick();
        idle(1000);
    }

    private static void move(Activity game, int from, int to) {
        tap(game, from);
        tap(game, to);
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(context.getString(R.string.prefs_name), Context.MODE_PRIVATE);
    }

    /**
     * commit writes at once, so the activity created next reads the new value.
     */
    private void store(int keyId, int value) {
        prefs().edit().putInt(context.getString(keyId), value).commit();
    }

    /**
     * -1 marks a key that was never stored.
     */
    private int stored(int keyId) {
        return prefs().getInt(context.getString(keyId), -1);
    }

    private GameActivity startGame(int levelNum) {
        Intent intent = new Intent(context, GameActivity.class)
                .putExtra(context.getString(R.string._intentExtraKey_LevelNum_), levelNum);
        // setup runs create, start and resume; the extra 600 ms lets the level's delayed setup run
        // before the first tap.
        gameController = Robolectric.buildActivity(GameActivity.class, intent).setup();
        idle(600);
        return gameController.get();
    }

    /** The finish screen opens after the screenshot is saved, at least three seconds on. */
    private static Intent nextStarted(Activity activity, long waitMillis) throws InterruptedException {
        // Checks every 100 ms up to waitMillis, so 10000 gives up to 100 checks, and returns null
        // if nothing started.
        for (long waited = 0; waited < waitMillis; waited += 100) {
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            // Real time passes alongside looper time on each step.
            Thread.sleep(100);
            idle(100);
        }
        return null;
    }

    private void assertFinishScreen(Intent intent, int levelNum, boolean solved) {
        assertEquals(LevelFinishedActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(levelNum, intent.getIntExtra(context.getString(R.string._intentExtraKey_LevelNum_), 0));
        // The default is the opposite of the expected value, so a missing extra fails either way.
        assertEquals(solved, intent.getBooleanExtra(context.getString(R.string._intentExtraKey_IsLevelSolved_), !solved));
    }

    private static Dialog shownTutorial() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only a showing dialog with the tutorial's play button counts, so a dismissed
            // tutorial is not found.
            if (dialog.isShowing() && dialog.findViewById(R.id.tutorial_play_button) != null) {
                return dialog;
            }
        }
        return null;
    }

    private static SoundPool soundPool(SoundManager sounds) throws Exception {
        // soundPool is private, so it is read by reflection to reach its Robolectric shadow.
        Field field = SoundManager.class.getDeclaredField("soundPool");
        field.setAccessible(true);
        return (SoundPool) field.get(sounds);
    }

    @Test
    public void startShowsLevelAndPlayOpensIt() {
        // The manifest's launcher intent has no level extra and nothing is stored, so home shows
        // 1.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        TextView levelNumber = main.findViewById(R.id.homeLevelNumber);
        assertEquals("1", levelNumber.getText().toString());
        assertEquals(Settings.getInstance(context.getAssets()).getHomeLevelNumberTextColor(),
                     levelNumber.getCurrentTextColor());

        main.findViewById(R.id.buttonPlay).performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), play.getComponent().getClassName());
        GameActivity game = Robolectric.buildActivity(GameActivity.class, play).setup().get();
        idle(600);
        assertEquals("1", text(game, R.id.levelLabel));
        assertEquals(4, row(game, 0).getChildCount());
        // Level 1's data 1,1,1,2,2,2,2,1 is cut into tubes of four, so tube 0 holds 1,1,1,2 with 2
        // on top, and two empty tubes follow.
        assertArrayEquals(new int[]{1, 1, 1, 2}, groups(game, 0));
    }

    @Test
    public void levelLaysOutGroupsPlusTwoTubesInRowsOfSix() {
        GameActivity game = startGame(3);
        assertEquals("3", text(game, R.id.levelLabel));
        // Five groups plus two empty tubes make seven: six in row 0, one in row 1, and row 2 stays
        // hidden.
        assertEquals(6, row(game, 0).getChildCount());
        assertEquals(1, row(game, 1).getChildCount());
        assertEquals(View.VISIBLE, row(game, 1).getVisibility());
        assertEquals(View.GONE, row(game, 2).getVisibility());
        assertEquals(4, ballsShown(game, 4));
        assertEquals(0, ballsShown(game, 5));
        // Tube 4 is the last filled tube and tube 5 the first empty one.
        assertArrayEquals(new int[]{5, 5, 5, 1}, groups(game, 4));
    }

    @Test
    public void tapLiftsTopBallAndTapAgainLowersIt() {
        GameActivity game = startGame(1);
        View ball = topBall(game, 0);
        tap(game, 0);
        // Lifting moves the ball up, which is a negative translation.
        assertTrue(ball.getTranslationY() < 0);
        tap(game, 0);
        assertEquals(0f, ball.getTranslationY(), 0f);

        // Tapping empty tube 2 with nothing lifted selects nothing, so the next tap on tube 0
        // lifts its ball again.
        tap(game, 2);
        tap(game, 0);
        assertTrue("an empty tube tapped alone leaves the next tap free", ball.getTranslationY() < 0);
    }

    @Test
    public void legalMoveCarriesBallAndIllegalOneIsRefused() throws Exception {
        GameActivity game = startGame(1);
        // Tube 0's top 2 goes into empty tube 2.
        move(game, 0, 2);
        assertArrayEquals(new int[]{1, 1, 1}, groups(game, 0));
        assertArrayEquals(new int[]{2}, groups(game, 2));
        assertEquals(3, ballsShown(game, 0));
        assertEquals(1, ballsShown(game, 2));

        SoundManager sounds = SoundManager.getInstance(game);
        // Loading wrong_move and marking it loaded now lets the refused move play it at once;
        // clearPlayed drops the play that the load itself triggered.
        sounds.playSounds(R.raw.wrong_move);
        ShadowSoundPool pool = shadowOf(soundPool(sounds));
        pool.notifyResourceLoaded(R.raw.wrong_move, true);
        pool.clearPlayed();
        // Tube 0's top is now 1 and tube 2's is 2, so the move is refused and nothing changes.
        move(game, 0, 2);
        assertArrayEquals(new int[]{1, 1, 1}, groups(game, 0));
        assertArrayEquals(new int[]{2}, groups(game, 2));
        assertEquals(1, ballsShown(game, 2));
        assertTrue(pool.wasResourcePlayed(R.raw.wrong_move));
    }

    @Test
    public void solvedLevelStoresMaxLevelSavesScreenAndContinuesWithNext() throws Exception {
        GameActivity game = startGame(1);
        File screen = new File(context.getFilesDir(), context.getString(R.string.levelSolutionScreenImageFileName));
        // Three moves solve level 1: the 2 into the empty tube, tube 1's top 1 onto tube 0's three
        // 1s, then that 2 onto tube 1's three 2s.
        move(game, 0, 2);
        move(game, 1, 0);
        move(game, 2, 1);

        Intent finished = nextStarted(game, 10000);
        // The finish intent carries the next level, 2, which is also stored as the max level.
        assertFinishScreen(finished, 2, true);
        assertEquals(2, stored(R.string._key_MaxLevel_));
        assertTrue(screen.length() > 0);

        LevelFinishedActivity finishScreen =
                Robolectric.buildActivity(LevelFinishedActivity.class, finished).setup().get();
        finishScreen.findViewById(R.id.buttonContinue).performClick();
        assertTrue(finishScreen.isFinishing());
        // Continue only finishes the finish screen; pausing and resuming the game runs its
        // onResume, which loads level 2 with six tubes in row 0.
        gameController.pause().resume();
        idle(600);
        assertEquals("2", text(game, R.id.levelLabel));
        assertEquals(6, row(game, 0).getChildCount());
    }

    @Test
    public void solvingLastLevelKeepsItsNumber() throws Exception {
        store(R.string._key_MaxLevel_, 3);
        GameActivity game = startGame(3);
        // Each pair is a from and a to tube; the six moves sort level 3's five groups.
        int[][] solution = {{0, 5}, {4, 0}, {3, 4}, {2, 3}, {1, 2}, {5, 1}};
        for (int[] step : solution) {
            move(game, step[ 0 ], step[ 1 ]);
        }
        assertFinishScreen(nextStarted(game, 10000), 3, true);
        // With no level 4 the finish screen keeps 3, and the game marks its own intent as having
        // no more levels.
        assertTrue(game.getIntent().getBooleanExtra(context.getString(R.string._intentExtraKey_NoMoreLevels_), false));
        assertEquals(3, stored(R.string._key_MaxLevel_));
    }

    /**
     * Level 2 has no move left once tube 3 gives its two top balls to the empty tubes. The last
     * tap is left for the caller to play out.
     */
    private static void getStuck(GameActivity game) {
        move(game, 3, 4);
        tap(game, 3);
        // No idle follows, so the result of this move and the stuck check it starts run under the
        // caller's own looper handling.
        tube(game, 5).performClick();
    }

    @Test
    public void stuckLevelWithoutHelpEndsFailed() throws Exception {
        // With no helps stored, the stuck level ends failed at once.
        store(R.string._key_NumOfHelps_, 0);
        GameActivity game = startGame(2);
        getStuck(game);
        assertFinishScreen(nextStarted(game, 10000), 2, false);
    }

    @Test
    public void stuckLevelWhoseHelpIsNotTakenEndsFailedAfterTheBlink() throws Exception {
        // With no helps value stored the help button blinks, and if it is left untouched the level
        // still ends failed.
        GameActivity game = startGame(2);
        getStuck(game);
        assertFinishScreen(nextStarted(game, 10000), 2, false);
    }

    @Test
    public void helpTappedDuringTheBlinkAddsSmallTubeAndLevelGoesOn() throws Exception {
        GameActivity game = startGame(2);
        getStuck(game);
        View help = game.findViewById(R.id.buttonHelp);
        // Runs tasks one at a time until the blink fades the help button to alpha 0, capped at
        // 10000 tasks so the loop ends even if no blink comes.
        for (int task = 0; task < 10000 && help.getAlpha() > 0f; task++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals("the help button blinks", 0f, help.getAlpha(), 0f);
        help.performClick();
        idle(3000);
        assertTrue(((Tube) tube(game, 6).getTag()).isSmallTube());
        // The added tube gives the level a move again, so no finish screen starts within 4 s.
        assertNull(nextStarted(game, 4000));
    }

    @Test
    public void helpSpendsOneAndAddsSmallTubeThatTakesOneBall() {
        GameActivity game = startGame(2);
        game.findViewById(R.id.buttonHelp).performClick();
        // Help works from the start of a level, not only when stuck; it leaves 2 helps stored and
        // puts the small tube alone in row 1.
        assertEquals(2, stored(R.string._key_NumOfHelps_));
        assertEquals(1, row(game, 1).getChildCount());
        assertTrue(((Tube) tube(game, 6).getTag()).isSmallTube());

        // Tube 0's top 4 fills the small tube.
        move(game, 0, 6);
        assertArrayEquals(new int[]{4}, groups(game, 6));
        assertEquals(1, ballsShown(game, 6));
        // The full small tube refuses tube 1's ball.
        move(game, 1, 6);
        assertArrayEquals("the small tube holds one ball", new int[]{1, 2, 3, 4}, groups(game, 1));
        // Tapping tube 1 again lowers the ball the refused move left lifted, so the next tap picks
        // the small tube.
        tap(game, 1);
        // The small tube's ball goes into empty tube 4.
        move(game, 6, 4);
        assertArrayEquals(new int[0], groups(game, 6));
        assertArrayEquals(new int[]{4}, groups(game, 4));
        assertEquals(0, ballsShown(game, 6));
    }

    @Test
    public void withoutHelpsOfflineVideoIsUnavailableAndRewardAddsSmallTube() {
        store(R.string._key_NumOfHelps_, 0);
        GameActivity game = startGame(2);
        // Without helps the button is hidden, so goHelp is called directly to reach the video
        // path.
        assertEquals(View.INVISIBLE, game.findViewById(R.id.buttonHelp).getVisibility());
        // A null active network means offline, so no video can be offered.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        game.goHelp(null);
        assertEquals(context.getString(R.string.video_unavailable_dialog_title),
                     shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(0, row(game, 1).getChildCount());

        // The reward callback adds the small tube without touching the stored helps.
        game.videoRewardedForActionID(context.getString(R.string.videoRewardId));
        assertTrue(((Tube) tube(game, 6).getTag()).isSmallTube());
        assertEquals(0, stored(R.string._key_NumOfHelps_));
    }

    @Test
    public void restartLaysLevelOutAnewAndBackGoesHomeWithLevel() {
        store(R.string._key_MaxLevel_, 2);
        GameActivity game = startGame(2);
        move(game, 3, 4);
        // Level 2's tube 3 holds 4,3,2,1 with 1 on top; after that 1 moves away, the restart must
        // put it back and leave tube 4 empty.
        game.goRefresh(null);
        idle(600);
        GameActivity restarted = gameController.get();
        assertArrayEquals(new int[]{4, 3, 2, 1}, groups(restarted, 3));
        assertEquals(0, ballsShown(restarted, 4));

        // Back starts the home screen with the current level, so home shows 2.
        restarted.goBack(null);
        Intent home = shadowOf(restarted).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        assertEquals("2", text(main, R.id.homeLevelNumber));
    }

    @Test
    public void tutorialShowsOnlyWhileMaxLevelIsOne() {
        // No stored max level counts as 1, so the tutorial shows, and its play button closes it.
        startGame(1);
        shownTutorial().findViewById(R.id.tutorial_play_button).performClick();
        assertNull(shownTutorial());

        store(R.string._key_MaxLevel_, 2);
        startGame(1);
        assertNull(shownTutorial());
    }

    @Test
    public void loadingShowsUntilStartInterstitialAnswerOnlyWhenSettingsAskIt() throws Exception {
        GameActivity game = startGame(2);
        // cmsStarted is called by hand while the shipped settings ask for a loading dialog.
        game.cmsStarted();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog && loading.isShowing());
        // An unavailable answer closes the dialog.
        game.startInterstitialUnavaiableForActionID(context.getString(R.string.cms_app_start));
        assertFalse(loading.isShowing());

        Settings settings = Settings.getInstance(context.getAssets());
        // The flag is changed on the object getInstance hands out, and finally restores it so
        // later tests see the shipped value.
        Field flag = Settings.class.getDeclaredField("showLoadingAfterCMSRestart");
        flag.setAccessible(true);
        flag.setBoolean(settings, false);
        try {
            game.cmsStarted();
            // No new dialog is made, so the latest one is the dialog already closed.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
        finally {
            flag.setBoolean(settings, true);
        }
    }

    @Test
    public void finishScreenShowsOutcomeAndSavedImage() throws Exception {
        // A 40 by 20 PNG is written where the finish screen looks for its image.
        File screen = new File(context.getFilesDir(), context.getString(R.string.levelSolutionScreenImageFileName));
        try (FileOutputStream out = new FileOutputStream(screen)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(context, LevelFinishedActivity.class)
                .putExtra(context.getString(R.string._intentExtraKey_IsLevelSolved_), false);
        LevelFinishedActivity failed = Robolectric.buildActivity(LevelFinishedActivity.class, intent).setup().get();
        assertEquals(context.getString(R.string.level_failed), text(failed, R.id.finishTitle));
        ImageView image = failed.findViewById(R.id.finishSolutionImage);
        // The image loader decodes away from the looper, so this waits up to 5 s of real and
        // looper time.
        for (int waited = 0; image.getDrawable() == null && waited < 5000; waited += 100) {
            Thread.sleep(100);
            idle(100);
        }
        assertNotNull(image.getDrawable());

        // The same intent, now marked solved, shows the solved title.
        intent.putExtra(context.getString(R.string._intentExtraKey_IsLevelSolved_), true);
        LevelFinishedActivity solved = Robolectric.buildActivity(LevelFinishedActivity.class, intent).setup().get();
        assertEquals(context.getString(R.string.level_solved), text(solved, R.id.finishTitle));
    }
}
