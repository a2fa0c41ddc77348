/*
 * Runs one level of a ball-sorting puzzle. initLevel reads the level's flat list of ball groups
 * from the levels asset file, splits it into tubes and builds one inflated tube view per tube in
 * up to three rows. Taps go through tubeClickListener: a first tap lifts a tube's top ball, and a
 * second tap on another tube either plays a four-step animation chain that carries the ball
 * across, or blinks the offending balls. isMoving locks input while any of these animations runs.
 * After every landed ball maybeEndGameProcedure decides whether the level is solved or stuck, may
 * offer the extra small tube as help, and finally saves a snapshot of the tubes, waits, and opens
 * the finished screen, after an interstitial when one shows. Tube sizes are recomputed whenever
 * the banner or native ad area changes layout.
 */
package com.telsavik;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kovacnicaCmsLibrary.CMSActivity;
import com.kovacnicaCmsLibrary.CMSMain;
import com.kovacnicaCmsLibrary.customComponents.CMSAutoResizeTextView;
import com.kovacnicaCmsLibrary.models.ads.CMSAd;
import com.kpn.KPNMain;
import com.telsavik.helpers.LoadingManager;
import com.telsavik.helpers.SoundManager;
import com.telsavik.interpolators.StepInterpolator;
import com.telsavik.models.Level;
import com.telsavik.models.Settings;
import com.telsavik.models.Tube;
import com.telsavik.parsers.LevelsXmlParser;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Extends CMSActivity, whose ad callbacks (banner, native, interstitial, rewarded video) are
 * overridden near the end to place ads, resize tubes and continue navigation once an ad closes.
 */
public class GameActivity extends CMSActivity {

    private static final String LOG_TAG = "GameActivity";

    /**
     * Each row holds up to six tubes: tube index 0-5 goes to row 1, 6-11 to row 2 and 12 and up to
     * row 3. The largest tube width is also the screen width divided by this value.
     */
    private static final int TUBES_PER_ROW = 6;
    /**
     * Counted from the start of the background save in saveSolutionScreen, so the time spent
     * writing the PNG is part of these 3000 ms.
     */
    private static final long WAIT_TIME_BEFORE_GOING_TO_FINISH_SCREEN = 3000; // Minimalno cekanje pre ekrana kraja nivoa (ms)

    /**
     * One overlay image that carries the moving ball between tubes; the source slot is emptied
     * once it lifts off, and the destination slot is filled only when it lands.
     */
    private ImageView animationBall;

    /**
     * The tube view whose top ball is currently lifted, or null when nothing is selected.
     * moveBallInsideTube sets it on a lift and clears it on a lower, and a completed move clears
     * it when the ball lands.
     */
    private View lastClickedView;
    /**
     * Source and destination tube views of the move in progress, fixed by the click listener
     * before the animation chain starts.
     */
    private View srcView;
    private View dstView;
    /**
     * The ball slot being lifted or moved; moveBallInsideTube and the move chain share it across
     * their animation callbacks.
     */
    private View viewToMove;

    /**
     * Tube models read from the views' tags; createOneTube and addSmallTube store each Tube as its
     * view's tag.
     */
    private Tube srcTube;
    private Tube dstTube;

    private Level level;
    /**
     * One-based number of the level on screen, clamped to lastPossibleLevelNum. After a solve it
     * already holds the next level's number.
     */
    private int levelNum;
    /**
     * Count of levels in the levels asset file.
     */
    private int lastPossibleLevelNum;
    private int numOfTubes;
    /**
     * Input lock: set by a tap and released at the end of every animation path, so taps that
     * arrive during an animation are dropped.
     */
    private boolean isMoving;
    /**
     * isLevelFinished makes onResume rebuild the board; goHelp and a video reward clear both flags
     * so a stuck level can go on.
     */
    private boolean isLevelFinished;
    private boolean isLevelSolved;
    /**
     * Set when the lifted ball sits in the small tube, so the next lift out of it rises higher;
     * cleared on use or when the ball is lowered.
     */
    private boolean isMovingFromSmallTube;
    /**
     * True once a third row is in use; the native ad is then kept hidden because the tubes need
     * that height.
     */
    private boolean isGameUsingAllTubesRows;

    private LayoutInflater inflater;

    /**
     * Maps a ball group number from the level data to its index in ballGroupResId, 0 to groups-1.
     */
    private SparseIntArray indicesByGroup;
    /**
     * Drawable ids looked up by the name "ball_" plus the group number, for example group 7 gives
     * ball_7.
     */
    private int[] ballGroupResId;

    /**
     * Created on the UI thread in onCreate and used for the delayed row reveal and the posted tube
     * resizes.
     */
    private Handler handler;

    /**
     * Current tube size; updateTubeSize may only shrink it below the maxima computed in initLevel.
     */
    private int tubeWidth;
    private int tubeHeight;
    private int maxTubeWidth;
    private int maxTubeHeight;
    /**
     * Set by updateTubeSize and consumed (reset) by resizeAllTubes.
     */
    private boolean isTubeSizeChanged;

    private LinearLayout tubesContainer;
    private LinearLayout tubesRow1;
    private LinearLayout tubesRow2;
    private LinearLayout tubesRow3;
    /**
     * Row chosen by adjustCurrentTubesRow; the tube builders use it as the parent for inflation
     * and append to it.
     */
    private LinearLayout currentTubesRow;
    /**
     * One params object given to every tube in the rows; updateTubeSize replaces it rather than
     * editing it.
     */
    private LinearLayout.LayoutParams tubeParams;

    private SharedPreferences prefs;
    /**
     * Remaining free helps, kept in shared preferences under the help-count key.
     */
    private int numOfHelps;
    /**
     * Resource flag; when true each tube shows its zero-based index on its label.
     */
    private boolean showTubeNumber;
    /**
     * Set by the back action so that, when the back interstitial closes,
     * takeoverADhiddenForActionID goes on to the main screen.
     */
    private boolean shouldFinishActivity;
    /**
     * True while a native ad has been filled into nativeAdItem; onResume and
     * nativeAvaiableForActionID fill one only while this is false.
     */
    private boolean mShownNativeAd = false;

    /**
     * Shared by the ball blink and help-button blink animations.
     */
    private StepInterpolator interpolator;
    /**
     * Kept so goHelp can cancel a running help blink.
     */
    private ObjectAnimator helpBlinkAnimator;

    private TextView levelLabel;
    private ImageView levelLabelBg;
    /**
     * Label width after the fix below; while it equals the label's current width, later posts of
     * the runnable do nothing.
     */
    private int fixedLevelLabelWidth;
    private RelativeLayout nativeAdItem;
    private Context context;
    private AlertDialog watchVideoDialog;

    /**
     * Set when the help blink is cancelled; Android calls onAnimationEnd right after
     * onAnimationCancel, and this flag stops that end from finishing the level.
     */
    private boolean tryingToUseHelp = false;

    // Ovaj Runnable podesava sirinu TextView brojaca levela prema proporcijama bg slicice
    private Runnable levelLabelAspectFixer = new Runnable() {

        @Override
        public void run() {
            if (fixedLevelLabelWidth != levelLabel.getWidth()) { // podesi samo jednom
                int oldLevelLabelWidth = levelLabel.getWidth();
                int oldLevelLabelHeight = levelLabel.getHeight();
                int newLevelLabelWidth = levelLabelBg.getWidth();
                int newLevelLabelHeight = levelLabelBg.getHeight();

                // Sirina labele prema odnosu strana bg slicice, a margine tako da ostane centrirana
                float aspect = (float) levelLabelBg.getWidth() / (float) levelLabelBg.getHeight();
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) levelLabel.getLayoutParams();
                // Label width follows the background's aspect ratio: a 300x100 background gives
                // aspect 3, so a 60 px tall label becomes 180 px wide.
                params.width = (int) (levelLabel.getHeight() * aspect);
                // Half the width change goes into each side margin: from 240 to 180 px each margin
                // grows by 30, so the label keeps its centre.
                params.setMargins(params.leftMargin + (oldLevelLabelWidth - params.width) / 2, params.topMargin,
                                  params.rightMargin + (oldLevelLabelWidth - params.width) / 2, params.bottomMargin);
                levelLabel.setLayoutParams(params);

                // Proporcionalno podesi desni padding
                levelLabel.setPadding(levelLabel.getPaddingLeft(), levelLabel.getPaddingTop(),
                                      levelLabel.getPaddingRight() * newLevelLabelHeight / oldLevelLabelHeight,
                                      levelLabel.getPaddingBottom());
                // Recorded after the right padding is scaled by background height over old label
                // height, for example 20 px times 90/60 gives 30 px.
                fixedLevelLabelWidth = params.width;
            }
        }
    };

    /**
     * Resizes the tubes on each layout change of the ad and banner areas. Being one object, it is
     * added to each area once however often an ad or banner arrives.
     */
    private View.OnLayoutChangeListener tubesLayoutResizer = new View.OnLayoutChangeListener() {

        // The bounds are ignored; any layout change of an ad or banner area just triggers a full
        // size recalculation.
        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            resizeAllTubes();
        }
    };


    /**
     * Two-tap state machine: the first tap (or a repeat tap on the same tube) lifts or lowers the
     * top ball, and a tap on a different tube tries to move the lifted ball there.
     */
    private View.OnClickListener tubeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Taps during an animation are dropped; each branch below must release the lock again,
            // either at once or when its animation ends.
            if (!isMoving) {
                isMoving = true;
                // ako je prvi put kliknut
                if (lastClickedView == v || lastClickedView == null) {
                    // No tube selected yet, or the selected one tapped again: the ball in that
                    // tube is toggled up or down.
                    moveBallInsideTube(v);
                }
                // ako nije prvi put kliknut
                else {
                    // Source is the tube with the lifted ball, destination the one just tapped.
                    srcTube = (Tube) lastClickedView.getTag();
                    dstTube = (Tube) v.getTag();
                    // ako je potez dozvoljen -- premesti lopticu
                    if (level.isMoveToTubePossible(srcTube.getTopBallGroup(), dstTube)) {
                        // lastClickedView points at the destination for the duration of the move;
                        // moveBallPushToTube clears it when the ball lands.
                        srcView = lastClickedView;
                        dstView = v;
                        lastClickedView = v;
                        moveBallToTargetTube();
                    }
                    // ako nije dozvoljen -- upozori igraca
                    else {
                        // Ako nisu iste boje, trepcu vrhovi obe epruvete
                        View[] viewsForAnimation = new View[ 5 ];
                        // Different top groups: only the two top balls blink. On an empty tube
                        // getTopBallView returns null, and that entry is skipped.
                        if (srcTube.getTopBallGroup() != dstTube.getTopBallGroup()) {
                            viewsForAnimation[ 0 ] = getTopBallView(lastClickedView);
                            viewsForAnimation[ 1 ] = getTopBallView(v);
                            viewsForAnimation[ 2 ] = null;
                            viewsForAnimation[ 3 ] = null;
                            viewsForAnimation[ 4 ] = null;
                        }
                        else {
                            // da li je target tube pun?
                            if (dstTube.isFull()) {
                                // Same group but a full target: the source top and all four target
                                // slots blink. When the groups match and the target is not full,
                                // every entry stays null, so only the wrong-move sound plays.
                                viewsForAnimation[ 0 ] = getTopBallView(lastClickedView);
                                viewsForAnimation[ 1 ] = v.findViewById(R.id.ball_3);
                                viewsForAnimation[ 2 ] = v.findViewById(R.id.ball_2);
                                viewsForAnimation[ 3 ] = v.findViewById(R.id.ball_1);
                                viewsForAnimation[ 4 ] = v.findViewById(R.id.ball_0);
                            }
                        }

                        // trepcu loptice
                        SoundManager.getInstance(GameActivity.this).playSounds(R.raw.wrong_move);
                        // blinkView ignores null entries, so the fixed five calls cover both
                        // cases.
                        blinkView(viewsForAnimation[ 0 ]);
                        blinkView(viewsForAnimation[ 1 ]);
                        blinkView(viewsForAnimation[ 2 ]);
                        blinkView(viewsForAnimation[ 3 ]);
                        blinkView(viewsForAnimation[ 4 ]);
                        // The lock is released at once; the source ball stays lifted and
                        // lastClickedView is unchanged, so the next tap on another tube retries
                        // from the same source.
                        isMoving = false;
                    }
                }
            }
        }
    };

    /**
     * Scans the slots from ball_3 (top) down to ball_0; a slot is empty when its drawable is null.
     * Returns null for an empty tube.
     */
    private View getTopBallView(View v) {
        // Nadji koja je loptica na vrhu (ako uopste)
        if (((ImageView) v.findViewById(R.id.ball_3)).getDrawable() != null) {
            return v.findViewById(R.id.ball_3);
        }
        else if (((ImageView) v.findViewById(R.id.ball_2)).getDrawable() != null) {
            return v.findViewById(R.id.ball_2);
        }
        else if (((ImageView) v.findViewById(R.id.ball_1)).getDrawable() != null) {
            return v.findViewById(R.id.ball_1);
        }
        else if (((ImageView) v.findViewById(R.id.ball_0)).getDrawable() != null) {
            return v.findViewById(R.id.ball_0);
        }
        return null;
    }

    /**
     * Fades the view from transparent to opaque over 300 ms, repeated twice for three runs of
     * about 900 ms in all; a null view is skipped.
     */
    private void blinkView(final View viewForAnimation) {
        if (viewForAnimation != null) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    ObjectAnimator animator = ObjectAnimator.ofFloat(viewForAnimation, "alpha", 0f, 1f);
                    animator.setInterpolator(interpolator);
                    animator.setDuration(300);
                    animator.setRepeatCount(2);
                    animator.start();
                }
            });
        }
    }

    @SuppressWarnings ("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);
        // Kept for building the finished-screen intent from inside callbacks.
        context = this;
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        handler = new Handler();
        showTubeNumber = getResources().getBoolean(R.bool.showTubeNumber);
        initLevel();
        levelLabel = findViewById(R.id.levelLabel);
        levelLabelBg = findViewById(R.id.levelLabelBg);
        levelLabel.setTextColor(Settings.getInstance(getAssets()).getInGameLevelNumberTextColor());
        shouldFinishActivity = false;
        interpolator = new StepInterpolator();
        mShownNativeAd = false;
        nativeAdItem = findViewById(R.id.nativeAdBottom);
    }

    /**
     * Builds the whole board from preferences, the intent and the level file; called from onCreate
     * and again from onResume after a finished level, when the intent already carries the next
     * level number.
     */
    private void initLevel() {
        prefs = getSharedPreferences(getString(R.string.prefs_name), Context.MODE_PRIVATE);

        // Dugme za pomoc se vidi samo ako ima preostalih pomoci ili je spreman video sa nagradom
        int defaultNumOfHelps = getResources().getInteger(R.integer.defaultNumOfHelps);
        // Falls back to the default help count from resources when nothing is stored yet.
        numOfHelps = prefs.getInt(getString(R.string._key_NumOfHelps_), defaultNumOfHelps);

        // The help button shows the remaining count, and is hidden when there are no free helps
        // and no rewarded video is ready.
        if (numOfHelps <= 0 &&
            !CMSMain.isADreadyForActionID(this, getString(R.string.videoRewardId))) {
            View buttonHelp = findViewById(R.id.buttonHelp);
            buttonHelp.setVisibility(View.INVISIBLE);
        }
        else {
            View buttonHelp = findViewById(R.id.buttonHelp);
            buttonHelp.setVisibility(View.VISIBLE);
            String text = "" + numOfHelps;
            ((TextView) findViewById(R.id.buttonHelp)).setText(text);
        }

        isMoving = false;
        isLevelFinished = false;
        isMovingFromSmallTube = false;

        // Starts from the highest level reached; an intent extra overrides it on the next line.
        levelNum = prefs.getInt(getString(R.string._key_MaxLevel_), 1);
        // Ako je prosledjen broj nivoa u intentu, treba ga koristiti umesto najveceg dostignutog
        levelNum = getIntent().getIntExtra(getString(R.string._intentExtraKey_LevelNum_), levelNum);
        ArrayList<int[]> allLevelsInfo = LevelsXmlParser.getAllLevelsInfoFromFile(getAssets());
        // Levels are numbered from 1, so the list size is the last valid number and the index
        // below is levelNum - 1.
        lastPossibleLevelNum = allLevelsInfo.size();
        if (levelNum > lastPossibleLevelNum) {
            levelNum = lastPossibleLevelNum;
        }

        // A flat list of ball group numbers for the whole level, tube after tube.
        int[] levelInfo = allLevelsInfo.get(levelNum - 1);

        // Distinct groups in HashSet iteration order; this order decides each group's index in
        // indicesByGroup and ballGroupResId for the current build only.
        Integer[] ballGroups = getBallGroupsFromLevelInfo(levelInfo);
        int numOfBallGroupsInLevel = ballGroups.length;

        // Svaka epruveta na pocetku ima isti broj loptica
        int numOfBallsInOneTube = levelInfo.length / numOfBallGroupsInLevel;
        // Tube length is entries divided by groups: 12 entries in 3 groups give 4 balls per tube
        // and 3 tubes.
        ArrayList<int[]> allTubesIntArrays = new ArrayList<>();

        // Niz loptica iz nivoa deli se na epruvete
        int[] oneTubeIntArray = new int[ numOfBallsInOneTube ];
        // Entry i goes into slot i % n, and the array is stored when its last slot is filled; with
        // n = 4, entries 0-3 form tube 0 and 4-7 tube 1. Entries past the last full tube are
        // dropped.
        for (int i = 0; i < levelInfo.length; i++) {
            oneTubeIntArray[ i % numOfBallsInOneTube ] = levelInfo[ i ];
            // Epruveta je puna -- dodaj je u listu i pocni novu
            if (i % numOfBallsInOneTube == numOfBallsInOneTube - 1) {
                allTubesIntArrays.add(oneTubeIntArray);
                oneTubeIntArray = new int[ numOfBallsInOneTube ];
            }
        }
        level = Level.recreateLevel(levelNum, numOfBallGroupsInLevel, allTubesIntArrays);

        // Grupe loptica iz nivoa povezi sa drawable-ima
        indicesByGroup = new SparseIntArray();
        // Index i of a group here matches index i of its drawable id below.
        for (int i = 0; i < ballGroups.length; i++) {
            indicesByGroup.put(ballGroups[ i ], i);
        }

        ballGroupResId = new int[ numOfBallGroupsInLevel ];
        for (int i = 0; i < numOfBallGroupsInLevel; i++) {
            // getIdentifier returns 0 when no drawable of that name exists.
            ballGroupResId[ i ] = getResources().getIdentifier("ball_" + ballGroups[ i ], "drawable", getPackageName());
        }

        String text = "" + levelNum;
        ((TextView) findViewById(R.id.levelLabel)).setText(text);

        numOfTubes = level.getNumOfTubes();
        // For example 13 tubes is more than 12, so the third row is used and the native ad stays
        // hidden.
        isGameUsingAllTubesRows = numOfTubes > TUBES_PER_ROW * 2;

        tubesContainer = findViewById(R.id.tubes_container);
        tubesRow1 = findViewById(R.id.tubes_row_1);
        tubesRow2 = findViewById(R.id.tubes_row_2);
        tubesRow3 = findViewById(R.id.tubes_row_3);
        // Ocisti od prethodnih kanti
        tubesRow1.removeAllViews();
        tubesRow2.removeAllViews();
        tubesRow3.removeAllViews();
        // The rows stay hidden until the runnable posted below shows the ones in use, 500 ms
        // later.
        tubesRow1.setVisibility(View.INVISIBLE);
        tubesRow2.setVisibility(View.INVISIBLE);
        tubesRow3.setVisibility(View.INVISIBLE);

        Tube[] tubes = level.getTubes();

        // Six tubes fill the screen width and height is 2.73 times width: a 1080 px wide screen
        // gives 180 by 491 px.
        maxTubeWidth = ((TelsavikApplication) getApplication()).getScreenWidth() / TUBES_PER_ROW;
        maxTubeHeight = (int) (maxTubeWidth * 2.73);

        // Start at the maximum; updateTubeSize may only shrink from here.
        tubeWidth = maxTubeWidth;
        tubeHeight = maxTubeHeight;

        // Smanji epruvete ako ne stanu u raspolozivu visinu
        updateTubeSize();
        // Built again here for the tube builders, from whatever size updateTubeSize left.
        tubeParams = new LinearLayout.LayoutParams(tubeWidth, tubeHeight);
        for (int i = 0; i < numOfTubes; i++) {
            // Must run before createOneTube, which inflates against currentTubesRow.
            adjustCurrentTubesRow(i);
            FrameLayout oneTube = createOneTube(tubes[ i ]);
            if (showTubeNumber) {
                oneTube.findViewById(R.id.tube_label).setVisibility(View.VISIBLE);
                // Labels show the zero-based tube index.
                text = "" + i;
                ((TextView) oneTube.findViewById(R.id.tube_label)).setText(text);
            }
            else {
                oneTube.findViewById(R.id.tube_label).setVisibility(View.GONE);
            }
            currentTubesRow.addView(oneTube);
        }

        animationBall = findViewById(R.id.animation_ball);

        // Shows only the rows the current tube count needs, half a second after the build.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                adjustTubesRowsVisibility(numOfTubes);
            }
        }, 500);

        // Tutorijal se prikazuje dok igrac nije presao prvi nivo
        if (prefs.getInt(getString(R.string._key_MaxLevel_), 1) == 1) {
            showTutorialDialog();
        }
    }

    /**
     * Applies a new size to all three rows; the flag is reset first so a later call with no change
     * does nothing.
     */
    private void resizeAllTubes() {
        updateTubeSize();
        if (isTubeSizeChanged) {
            isTubeSizeChanged = false;
            resizeOneRow(tubesRow3);
            resizeOneRow(tubesRow2);
            resizeOneRow(tubesRow1);
        }
    }

    /**
     * Divides the height left for the tubes evenly among the rows in use and shrinks the tubes
     * when that is below the maximum.
     */
    private void updateTubeSize() {
        // Menja velicinu samo ako nova visina nije veca od maksimalne
        // Ako se prikazuje native reklama: tubesContainer se proteze do vrha reklame
        int tubesContainerHeight;
        // With the native ad visible, the space runs from the top of the tube container to the top
        // of the ad.
        if (nativeAdItem != null && nativeAdItem.getVisibility() == View.VISIBLE) {
            tubesContainerHeight = nativeAdItem.getTop() - tubesContainer.getTop();
        }
        else {
            tubesContainerHeight = ((TelsavikApplication) getApplication()).getScreenHeight() - tubesContainer.getTop();
        }

        int numOfTubesRows;
        // Same thresholds as adjustTubesRowsVisibility: 1-6 tubes use one row, 7-12 two and 13 or
        // more three.
        if (numOfTubes > TUBES_PER_ROW * 2) {
            numOfTubesRows = 3;
        }
        else if (numOfTubes > TUBES_PER_ROW) {
            numOfTubesRows = 2;
        }
        else {
            numOfTubesRows = 1;
        }

        // For example 900 px over 2 rows gives 450; with a 491 px maximum the tubes become 450
        // tall and (int)(450 / 2.73) = 164 wide. Had it been 600, above the maximum, nothing would
        // change.
        int newTubeHeight = tubesContainerHeight / numOfTubesRows;
        // A zero or negative height, as when the ad's top is not below the container's top, is
        // ignored.
        if (newTubeHeight > 0 && newTubeHeight <= maxTubeHeight) {
            tubeHeight = newTubeHeight;
            tubeWidth = (int) (tubeHeight / 2.73f);
            // A new params object, which resizeOneRow assigns to every tube.
            tubeParams = new LinearLayout.LayoutParams(tubeWidth, tubeHeight);
            isTubeSizeChanged = true;
        }
    }

    /**
     * Gives each tube view in the row the current tubeParams, and its tube image and ball
     * container one shared WRAP_CONTENT by tubeHeight params; then the row itself takes the tube
     * height.
     */
    private void resizeOneRow(LinearLayout tubesRow) {
        int numOfTubesInRow = tubesRow.getChildCount();
        FrameLayout.LayoutParams tubeContentParams = new FrameLayout.LayoutParams
                (ViewGroup.LayoutParams.WRAP_CONTENT, tubeHeight);
        for (int j = 0; j < numOfTubesInRow; j++) {
            // Only FrameLayout children tagged with a Tube model are resized.
            if (tubesRow.getChildAt(j) instanceof FrameLayout) {
                FrameLayout oneTube = (FrameLayout) tubesRow.getChildAt(j);
                if (oneTube.getTag() instanceof Tube) {
                    oneTube.setLayoutParams(tubeParams);
                    oneTube.findViewById(R.id.tube).setLayoutParams(tubeContentParams);
                    oneTube.findViewById(R.id.balls_container).setLayoutParams(tubeContentParams);
                }
            }
        }
        // Red dobija visinu epruvete
        tubesRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, tubeHeight));
    }

    /**
     * Blinks the help button five times (500 ms, repeated 4 times), about 2.5 s. If the help is
     * not used by the end, the stuck level is finished.
     */
    private void startHelpBlinkAnimator() {
        helpBlinkAnimator = ObjectAnimator.ofFloat(findViewById(R.id.buttonHelp), "alpha", 0f, 1f);
        helpBlinkAnimator.setInterpolator(interpolator);
        helpBlinkAnimator.setDuration(500);
        helpBlinkAnimator.setRepeatCount(4);
        helpBlinkAnimator.addListener(new AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // goHelp cancels the animator; cancel sets tryingToUseHelp before the end callback
                // runs, so tapping help during the blink skips finishing the level.
                if (isLevelFinished && !tryingToUseHelp) {
                    doFinishLevel();
                }
                // Reset so a later blink starts clean.
                tryingToUseHelp = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                tryingToUseHelp = true;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        helpBlinkAnimator.start();
    }

    /**
     * For example 6 tubes show row 1 only, 7 show rows 1-2, and 13 show all three.
     */
    private void adjustTubesRowsVisibility(int numOfTubes) {
        tubesRow1.setVisibility(View.VISIBLE);
        if (numOfTubes <= TUBES_PER_ROW) {
            tubesRow2.setVisibility(View.GONE);
            tubesRow3.setVisibility(View.GONE);
        }
        else if (numOfTubes <= TUBES_PER_ROW * 2) {
            tubesRow2.setVisibility(View.VISIBLE);
            tubesRow3.setVisibility(View.GONE);
        }
        else {
            tubesRow2.setVisibility(View.VISIBLE);
            tubesRow3.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps a zero-based tube index to its row: 0-5 row 1, 6-11 row 2, 12 and above row 3.
     */
    private void adjustCurrentTubesRow(int i) {
        if (i < TUBES_PER_ROW) {
            currentTubesRow = tubesRow1;
        }
        else if (i < TUBES_PER_ROW * 2) {
            currentTubesRow = tubesRow2;
        }
        else {
            currentTubesRow = tubesRow3;
        }
    }

    /**
     * Inflated with the current row as the parent for layout params only; the caller adds it to
     * the row. Clicks go to the shared tubeClickListener and the Tube model rides in the tag.
     */
    private FrameLayout createOneTube(Tube tube) {
        FrameLayout oneTube = (FrameLayout) inflater.inflate(R.layout.layout_tube, currentTubesRow, false);
        oneTube.setLayoutParams(tubeParams);
        oneTube.setTag(tube);
        oneTube.setOnClickListener(tubeClickListener);
        oneTube.findViewById(R.id.tube).setLayoutParams
                (new FrameLayout.LayoutParams(tubeWidth, tubeHeight));
        // The ball column is half the tube width and centred horizontally.
        oneTube.findViewById(R.id.balls_container).setLayoutParams
                (new FrameLayout.LayoutParams(tubeWidth / 2, tubeHeight, Gravity.CENTER_HORIZONTAL));

        // Prvo isprazni sve loptice
        ((ImageView) oneTube.findViewById(R.id.ball_3)).setImageResource(0);
        ((ImageView) oneTube.findViewById(R.id.ball_2)).setImageResource(0);
        ((ImageView) oneTube.findViewById(R.id.ball_1)).setImageResource(0);
        ((ImageView) oneTube.findViewById(R.id.ball_0)).setImageResource(0);

        // groups[0] is the bottom ball and goes into ball_0; at most four are drawn. For {5, 5, 2}
        // slots 0 and 1 show group 5, slot 2 group 2, and ball_3 stays empty (null drawable),
        // which is how top balls and free slots are found elsewhere.
        int[] groups = tube.getGroups();
        if (groups.length > 3) {
            ((ImageView) oneTube.findViewById(R.id.ball_3)).
                    setImageResource(ballGroupResId[ indicesByGroup.get(groups[ 3 ]) ]);
        }
        if (groups.length > 2) {
            ((ImageView) oneTube.findViewById(R.id.ball_2)).
                    setImageResource(ballGroupResId[ indicesByGroup.get(groups[ 2 ]) ]);
        }
        if (groups.length > 1) {
            ((ImageView) oneTube.findViewById(R.id.ball_1)).
                    setImageResource(ballGroupResId[ indicesByGroup.get(groups[ 1 ]) ]);
        }
        if (groups.length > 0) {
            ((ImageView) oneTube.findViewById(R.id.ball_0)).
                    setImageResource(ballGroupResId[ indicesByGroup.get(groups[ 0 ]) ]);
        }
        return oneTube;
    }

    /**
     * Activates the small tube in the model and appends its view after the last tube. With 12
     * tubes its index is 12, so it opens row 3 and the native ad is hidden.
     */
    private void addSmallTube() {
        level.activateSmallTube();
        numOfTubes += 1;
        adjustTubesRowsVisibility(numOfTubes);
        adjustCurrentTubesRow(numOfTubes - 1);
        // Ako mala epruveta ide u treci red, native reklama se sakriva
        if (currentTubesRow == tubesRow3) {
            isGameUsingAllTubesRows = true;
            if (nativeAdItem != null) {
                nativeAdItem.setVisibility(View.GONE);
                // With isGameUsingAllTubesRows now true this keeps the ad gone.
                updateNativeAdLayoutSize();
            }
        }
        FrameLayout oneTube = (FrameLayout) inflater.inflate(R.layout.layout_tube, currentTubesRow, false);
        oneTube.setLayoutParams(tubeParams);
        oneTube.setTag(level.getSmallTube());
        oneTube.setOnClickListener(tubeClickListener);
        oneTube.findViewById(R.id.tube).setLayoutParams
                (new FrameLayout.LayoutParams(tubeWidth, tubeHeight));
        oneTube.findViewById(R.id.balls_container).setLayoutParams
                (new FrameLayout.LayoutParams(tubeWidth / 2, tubeHeight, Gravity.CENTER_HORIZONTAL));
        // Mala epruveta ima svoju sliku
        ((ImageView) oneTube.findViewById(R.id.tube)).setImageResource(R.drawable.test_tube_small);
        ((ImageView) oneTube.findViewById(R.id.ball_3)).setImageResource(0);
        ((ImageView) oneTube.findViewById(R.id.ball_2)).setImageResource(0);
        ((ImageView) oneTube.findViewById(R.id.ball_1)).setImageResource(0);
        ((ImageView) oneTube.findViewById(R.id.ball_0)).setImageResource(0);
        int[] groups = level.getSmallTube().getGroups();
        // Mala epruveta prikazuje samo donju lopticu
        if (groups.length > 0) {
            ((ImageView) oneTube.findViewById(R.id.ball_0)).
                    setImageResource(ballGroupResId[ indicesByGroup.get(groups[ 0 ]) ]);
        }

        // The small tube never shows an index label.
        oneTube.findViewById(R.id.tube_label).setVisibility(View.GONE);
        currentTubesRow.addView(oneTube);

        // The row count may have risen, for example from 6 to 7 tubes, which halves the space each
        // row gets.
        resizeAllTubes();
    }

    /**
     * Collects the distinct values of the level data; the array order is the set's iteration
     * order.
     */
    private Integer[] getBallGroupsFromLevelInfo(int[] levelInfo) {
        HashSet<Integer> set = new HashSet<>();
        for (int group : levelInfo) {
            if (!set.contains(group)) {
                set.add(group);
            }
        }
        Integer[] ballGroups = new Integer[ set.size() ];
        set.toArray(ballGroups);
        return ballGroups;
    }

    /**
     * Shows the tutorial layout as a dialog with a transparent window background; its play button
     * dismisses it.
     */
    private void showTutorialDialog() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            View popup = inflater.inflate(R.layout.layout_tutorial, findViewById(R.id.activity_game), false);
            ImageView playButton = popup.findViewById(R.id.tutorial_play_button);

            AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(popup);
            final AlertDialog dialog = builder.create();

            playButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            dialog.show();
        }
    }

    /**
     * The model move (take from source, add to destination) is done before any animation; the view
     * slots catch up only when the ball lands.
     */
    private void moveBallToTargetTube() {
        srcTube = (Tube) srcView.getTag();
        dstTube = (Tube) dstView.getTag();
        dstTube.addBall(srcTube.takeBall());
        // Top ball of the source, scanned from ball_3 down like getTopBallView.
        viewToMove = null;
        // Nadji koja je loptica na vrhu (ako uopste)
        if (((ImageView) srcView.findViewById(R.id.ball_3)).getDrawable() != null) {
            viewToMove = srcView.findViewById(R.id.ball_3);
        }
        else if (((ImageView) srcView.findViewById(R.id.ball_2)).getDrawable() != null) {
            viewToMove = srcView.findViewById(R.id.ball_2);
        }
        else if (((ImageView) srcView.findViewById(R.id.ball_1)).getDrawable() != null) {
            viewToMove = srcView.findViewById(R.id.ball_1);
        }
        else if (((ImageView) srcView.findViewById(R.id.ball_0)).getDrawable() != null) {
            viewToMove = srcView.findViewById(R.id.ball_0);
        }
        moveBallOutOfTube();
    }

    /**
     * Puts the overlay ball at the moving slot's screen position with the same image and size,
     * hides the slot, and lifts the overlay by three quarters of a ball height in 100 ms.
     */
    private void moveBallOutOfTube() {
        animationBall.setImageDrawable(((ImageView) viewToMove).getDrawable());
        animationBall.setLayoutParams(new RelativeLayout.LayoutParams(viewToMove.getWidth(), viewToMove.getHeight()));
        int[] location = new int[ 2 ];
        viewToMove.getLocationOnScreen(location);

        // Animaciona loptica se postavlja na poziciju loptice koja se pomera
        animationBall.setX(location[ 0 ]);
        animationBall.setY(location[ 1 ]);
        animationBall.setVisibility(View.VISIBLE);
        viewToMove.setVisibility(View.INVISIBLE);

        // Integer arithmetic: an 80 px ball gives (80 * 3) / 4 = 60 px.
        float moveOffsetY = (viewToMove.getHeight() * 3) / 4;

        if (isMovingFromSmallTube) {
            isMovingFromSmallTube = false;
            // Iz male epruvete loptica mora vise da se podigne
            moveOffsetY += animationBall.getHeight() * 3;
        }

        ObjectAnimator additionalMoveUp = ObjectAnimator.ofFloat(animationBall, "translationY",
                                                                 animationBall.getTranslationY(),
                                                                 animationBall.getTranslationY() - moveOffsetY);
        additionalMoveUp.setDuration(100);
        additionalMoveUp.start();
        additionalMoveUp.addListener(new AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The source slot is reset to empty: the lift translation is cleared, the drawable
                // nulled so scans read it as free, and it is shown again.
                viewToMove.setTranslationX(0);
                viewToMove.setTranslationY(0);
                ((ImageView) viewToMove).setImageDrawable(null);
                viewToMove.setVisibility(View.VISIBLE);
                moveBallHorizontallyToTube();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    /**
     * Slides the overlay to the screen x of the destination's bottom slot; 150 ms times the share
     * of screen width covered, so 540 px on a 1080 px screen takes 75 ms.
     */
    private void moveBallHorizontallyToTube() {
        // Donja loptica ciljne epruvete odredjuje horizontalnu poziciju
        ImageView refView = dstView.findViewById(R.id.ball_0);

        int[] location = new int[ 2 ];
        refView.getLocationOnScreen(location);
        float moveTargetX = location[ 0 ];
        float travelRangeRatio = Math.abs(animationBall.getTranslationX() - moveTargetX) / ((TelsavikApplication) getApplication()).getScreenWidth();

        ObjectAnimator additionalMoveHorizontal = ObjectAnimator.ofFloat(animationBall,
                                                                         "translationX",
                                                                         animationBall.getTranslationX(),
                                                                         moveTargetX);
        additionalMoveHorizontal.setDuration((long) (150f * travelRangeRatio));
        additionalMoveHorizontal.start();
        additionalMoveHorizontal.addListener(new AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                moveBallVerticallyToTube();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    /**
     * Moves the overlay to 7/4 of a ball height above the destination's top slot: ball_3 at y =
     * 400 with an 80 px ball gives 400 - 140 = 260. Duration scales with distance over screen
     * width, as in the horizontal step.
     */
    private void moveBallVerticallyToTube() {
        dstTube = (Tube) dstView.getTag();
        View refView = dstView.findViewById(R.id.ball_3);

        int[] location = new int[ 2 ];
        refView.getLocationOnScreen(location);

        float travelRangeRatio = Math.abs(
                animationBall.getTranslationY()
                - location[ 1 ]
                - (animationBall.getHeight() * 7) / 4) / ((TelsavikApplication) getApplication()).getScreenWidth();
        ObjectAnimator additionalMoveVertical = ObjectAnimator.ofFloat(animationBall, "translationY",
                                                                       animationBall.getTranslationY(),
                                                                       location[ 1 ]
                                                                       - (animationBall.getHeight() * 7) / 4);
        additionalMoveVertical.setDuration((long) (150f * travelRangeRatio));
        additionalMoveVertical.start();
        additionalMoveVertical.addListener(new AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                moveBallPushToTube();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    /**
     * Drops the overlay in 100 ms onto the lowest free slot of the destination, then shows the
     * ball there.
     */
    private void moveBallPushToTube() {
        // Nadji prvo prazno mesto u ciljnoj epruveti
        int refViewResId = R.id.ball_3;

        // Scans from the bottom up; ball_3 stays the default if all four slots are filled.
        if (((ImageView) dstView.findViewById(R.id.ball_0)).getDrawable() == null) {
            refViewResId = R.id.ball_0;
        }
        else if (((ImageView) dstView.findViewById(R.id.ball_1)).getDrawable() == null) {
            refViewResId = R.id.ball_1;
        }
        else if (((ImageView) dstView.findViewById(R.id.ball_2)).getDrawable() == null) {
            refViewResId = R.id.ball_2;
        }
        else if (((ImageView) dstView.findViewById(R.id.ball_3)).getDrawable() == null) {
            refViewResId = R.id.ball_3;
        }

        final ImageView refView = dstView.findViewById(refViewResId);

        int[] location = new int[ 2 ];
        refView.getLocationOnScreen(location);
        ObjectAnimator additionalMoveVertical = ObjectAnimator.ofFloat(animationBall, "translationY",
                                                                       animationBall.getTranslationY(), location[ 1 ]);
        additionalMoveVertical.setDuration(100);
        additionalMoveVertical.start();
        additionalMoveVertical.addListener(new AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The landing slot takes the overlay's image, so it now reads as filled; then the
                // lock is released, the selection cleared and the level checked.
                refView.setTranslationX(0);
                refView.setTranslationY(0);
                refView.setImageDrawable(animationBall.getDrawable());
                refView.setVisibility(View.VISIBLE);
                animationBall.setVisibility(View.INVISIBLE);
                isMoving = false;
                lastClickedView = null;
                SoundManager.getInstance(GameActivity.this).playSounds(R.raw.correct_move);
                maybeEndGameProcedure();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // On cancel the lock is also released and the level still checked.
                isMoving = false;
                SoundManager.getInstance(GameActivity.this).playSounds(R.raw.correct_move);
                maybeEndGameProcedure();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    /**
     * Lifts or lowers the top ball of one tube. The lift grows by one ball height for each empty
     * slot above the ball, so every lifted ball ends at the same height. With 80 px balls: ball_3
     * moves -80, ball_2 -160, ball_1 -240, ball_0 -320. A small tube only ever holds ball_0 and
     * lifts it one height; the flag its lift sets makes moveBallOutOfTube add three more heights.
     */
    private void moveBallInsideTube(View v) {
        // The branches are tried in order, so a small tube with a bottom ball always lifts that
        // ball by one height.
        viewToMove = null;
        // Nadji koja je loptica na vrhu (ako uopste)
        int moveLength = 0;
        if (((Tube) v.getTag()).isSmallTube() && ((ImageView) v.findViewById(R.id.ball_0)).getDrawable() != null) {
            viewToMove = v.findViewById(R.id.ball_0);
            moveLength = -viewToMove.getHeight();
            isMovingFromSmallTube = true;
        }
        else if (((ImageView) v.findViewById(R.id.ball_3)).getDrawable() != null) {
            viewToMove = v.findViewById(R.id.ball_3);
            moveLength = -viewToMove.getHeight();
        }
        else if (((ImageView) v.findViewById(R.id.ball_2)).getDrawable() != null) {
            viewToMove = v.findViewById(R.id.ball_2);
            moveLength = -viewToMove.getHeight() * 2;
        }
        else if (((ImageView) v.findViewById(R.id.ball_1)).getDrawable() != null) {
            viewToMove = v.findViewById(R.id.ball_1);
            moveLength = -viewToMove.getHeight() * 3;
        }
        else if (((ImageView) v.findViewById(R.id.ball_0)).getDrawable() != null) {
            viewToMove = v.findViewById(R.id.ball_0);
            moveLength = -viewToMove.getHeight() * 4;
        }

        if (viewToMove != null) {
            // A ball resting at translation 0 is lifted; one already lifted is lowered back, which
            // is what a repeat tap on the same tube does.
            if (viewToMove.getTranslationY() == 0d) {
                // Recorded only on a lift, so the next tap on another tube becomes the move
                // target.
                lastClickedView = v;
                ObjectAnimator ballUp = ObjectAnimator.ofFloat(viewToMove, "translationY", 0, moveLength);
                ballUp.setDuration(100);
                ballUp.start();
                ballUp.addListener(new AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        isMoving = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                SoundManager.getInstance(this).playSounds(R.raw.ball_out);
            }
            else {
                // Lowering deselects the tube and drops any pending extra lift from the small
                // tube.
                lastClickedView = null;
                isMovingFromSmallTube = false;
                ObjectAnimator ballDown = ObjectAnimator.ofFloat(viewToMove,
                                                                 "translationY", viewToMove.getTranslationY(), 0);
                ballDown.setDuration(100);
                ballDown.start();
                ballDown.addListener(new AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        isMoving = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                SoundManager.getInstance(this).playSounds(R.raw.ball_in);
            }
        }
        else {
            // An empty tube has nothing to lift; the lock is released and the selection is left as
            // it was.
            isMoving = false;
        }
    }

    /**
     * Called after every landed ball. Solved means advance and remember the level; no possible
     * move means stuck. A solved level finishes at once, and a stuck one first goes through the
     * help check.
     */
    private void maybeEndGameProcedure() {
        if (level.areAllTubesWithSameGroupBalls()) {
            // Nivo je resen: predji na sledeci i zapamti najveci dostignuti nivo
            int maxLevelNum = prefs.getInt(getString(R.string._key_MaxLevel_), 1);
            // On the last level, say 100, the number stays 100 and noMoreLevels is set.
            levelNum += 1;
            boolean noMoreLevels = false;
            if (levelNum > lastPossibleLevelNum) {
                levelNum = lastPossibleLevelNum;
                noMoreLevels = true;
            }

            // Only a new record is stored: replaying level 3 with 10 reached gives 4, which is not
            // saved.
            if (levelNum > maxLevelNum) {
                prefs.edit().putInt(getString(R.string._key_MaxLevel_), levelNum).apply();
            }

            // Written into this activity's own intent; initLevel reads it back on the next
            // onResume, which loads the next level.
            getIntent().putExtra(getString(R.string._intentExtraKey_LevelNum_), levelNum);
            getIntent().putExtra(getString(R.string._intentExtraKey_NoMoreLevels_), noMoreLevels);
            isLevelFinished = true;
            isLevelSolved = true;
        }
        else if (!level.isAnyMovePossible()) {
            // Zaglavio se -- nema vise mogucih poteza
            isLevelFinished = true;
            isLevelSolved = false;
        }

        if (isLevelFinished) {
            if (isLevelSolved) {
                SoundManager.getInstance(this).playSounds(R.raw.level_solved);
                doFinishLevel();
            }
            else {
                SoundManager.getInstance(this).playSounds(R.raw.level_failed);
                checkAvailableHelp();
            }
        }
    }

    // Ako mala epruveta nije iskoriscena i pomoc je dostupna, trepce dugme za pomoc; inace kraj nivoa
    private void checkAvailableHelp() {
        if (!level.isUsingSmallTube()) {
            // Same test initLevel uses for the help button: no free helps and no ready video means
            // no help to offer.
            if (numOfHelps <= 0 &&
                !CMSMain.isADreadyForActionID(this, getString(R.string.videoRewardId))) {
                doFinishLevel();
            }
            else {
                startHelpBlinkAnimator();
            }
        }
        else {
            doFinishLevel();
        }
    }

    /**
     * Hides help, then starts the snapshot, wait and finished-screen flow.
     */
    private void doFinishLevel() {
        View buttonHelp = findViewById(R.id.buttonHelp);
        buttonHelp.setVisibility(View.INVISIBLE);
        saveSolutionScreen();
    }

    /**
     * levelNum is already the next level after a solve; the solved flag tells that screen which
     * outcome to show.
     */
    private void startLevelFinishedActivity() {
        Intent intent = new Intent(context, LevelFinishedActivity.class);
        intent.putExtra(getString(R.string._intentExtraKey_LevelNum_), levelNum);
        intent.putExtra(getString(R.string._intentExtraKey_IsLevelSolved_), isLevelSolved);
        startActivity(intent);
    }

    /**
     * Returning with a finished level rebuilds the board from the updated intent. The label fix is
     * posted each time because view sizes are known only after layout.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isLevelFinished) {
            initLevel();
        }
        levelLabelBg.post(levelLabelAspectFixer);

        // Ako je mala epruveta vec iskoriscena, sakrij dugme za pomoc
        if (level.isUsingSmallTube()) {
            View buttonHelp = findViewById(R.id.buttonHelp);
            buttonHelp.setVisibility(View.INVISIBLE);
        }
        hideSystemUI();

        // A native ad is filled only when none is shown, the network is up and the third row is
        // unused.
        if (!isGameUsingAllTubesRows && MainActivity.isNetworkAvailable(this) && !mShownNativeAd) {
            updateNativeAdLayout();
        }
        updateNativeAdLayoutSize();
        SoundManager.getInstance(this).onResumeActivity();
    }

    /**
     * Shows the native ad at exactly one tube's height and re-fits the tubes around it; otherwise
     * hides it. The listener is one shared object, so re-adding it does not duplicate it.
     */
    private void updateNativeAdLayoutSize() {
        if (nativeAdItem != null) {
            if (mShownNativeAd && !isGameUsingAllTubesRows) {
                RelativeLayout.LayoutParams localParams =
                        (RelativeLayout.LayoutParams) nativeAdItem.getLayoutParams();
                localParams.height = tubeHeight;
                nativeAdItem.setLayoutParams(localParams);

                nativeAdItem.setVisibility(View.VISIBLE);

                nativeAdItem.addOnLayoutChangeListener(tubesLayoutResizer);
                // Posted so the resize runs after the ad's new height has been laid out.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        resizeAllTubes();
                    }
                });
            }
            else {
                nativeAdItem.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills the native ad view with image, title, call-to-action and styling from Settings,
     * registers it with the ad library and marks it shown; with no ad available, the area is
     * hidden instead.
     */
    public void updateNativeAdLayout() {
        CMSAd nativeAd = CMSMain.getNativeAdForActionID(this,
                                                         getString(R.string.nativeId));
        if (nativeAd == null) {
            removeNativeAds();
        }
        else {
            nativeAdItem.setBackgroundColor(Settings.getInstance(getAssets()).getNativeHomeBgdColor());
            final ImageView iconI = nativeAdItem.findViewById(R.id.nativeAdI);
            try {
                ImageLoader imageLoader = ImageLoader.getInstance();
                imageLoader.displayImage(nativeAd.splashHorizontalLink(), iconI);
            }
            catch (Exception e) {
                Log.e(LOG_TAG, "Greska pri ucitavanju nativa ad slicice!");
            }

            CMSAutoResizeTextView adTitle = nativeAdItem.findViewById(R.id.nativeTitleT);
            String title = nativeAd.getName();
            // The name is repeated three times and cut to 40 characters plus an ellipsis: "Puzzle"
            // gives "Puzzle Puzzle Puzzle" (20 characters, kept), while a 15 character name gives
            // 47 and is cut.
            title += " " + title + " " + title;
            if (title.length() > 40) {
                title = title.substring(0, 40) + "\u2026";
            }
            adTitle.setText(title);
            adTitle.setTextColor(Settings.getInstance(getAssets()).getNativeHomeTitleColor());

            CMSAutoResizeTextView buttonAd = nativeAdItem.findViewById(R.id.nativeGetT);
            buttonAd.setText(nativeAd.getCallToAction());
            buttonAd.setTextColor(Settings.getInstance(getAssets()).getNativeHomeCtaTextColor());

            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.RECTANGLE);
            if (Settings.getInstance(getAssets()).useNativeHomeCtaRadius()) {
                // Corners of 5 dp and a stroke of 3 dp, converted to pixels for this screen.
                float radii = TelsavikApplication.convertDpToPixel(5, this);
                shape.setCornerRadii(new float[]{radii, radii, radii, radii, radii, radii, radii, radii});
            }
            shape.setColor(Settings.getInstance(getAssets()).getNativeHomeCtaBgdColor());
            if (Settings.getInstance(getAssets()).useNativeHomeCtaStroke()) {
                int stroke = (int) TelsavikApplication.convertDpToPixel(3, this);
                shape.setStroke(stroke, Settings.getInstance(getAssets()).getNativeHomeCtaStrokeColor());
            }
            buttonAd.setBackground(shape);

            // Title, button and image are the views registered for ad clicks.
            List<View> mViews = new ArrayList<>();
            mViews.add(adTitle);
            mViews.add(buttonAd);
            mViews.add(iconI);
            nativeAd.registerViewForInteraction(this, nativeAdItem, mViews);

            View mustView = nativeAd.mustIncludeView(this);
            RelativeLayout rlMustViewHolder = nativeAdItem.findViewById(R.id.rlMustViewHolder);
            if (rlMustViewHolder != null) {
                // The holder is emptied first so repeated fills do not stack views.
                rlMustViewHolder.removeAllViews();
                if (mustView != null) {
                    rlMustViewHolder.addView(mustView);
                }
            }

            // Reports the ad as used, then records it as shown.
            CMSMain.nativeAdUsed(this, nativeAd.getAdID());
            mShownNativeAd = true;
            nativeAdItem.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        SoundManager.getInstance(this).onPauseActivity();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // When the activity is only going to the background, the ad is dropped if the library asks
        // for it.
        if (!isFinishing()) {
            if (CMSMain.shouldRemoveNativeAd()) {
                removeNativeAds();
            }
        }
    }

    public void removeNativeAds() {
        nativeAdItem.setVisibility(View.GONE);
        mShownNativeAd = false;
    }

    /**
     * After a native click, a fresh ad is loaded in its place while the third row is unused and
     * in-game native ads are enabled.
     */
    @Override
    public void nativeDidClick(String adId) {
        super.nativeDidClick(adId);
        if (!isGameUsingAllTubesRows && Settings.getInstance(getAssets()).isInGameNativeAdsEnabled()) {
            updateNativeAdLayout();
        }
    }

    /**
     * Forwards the library start to LoadingManager with the restart message and whether loading
     * shows after a restart.
     */
    @Override
    public void cmsStarted() {
        super.cmsStarted();
        LoadingManager.getInstance().cmsStarted(this,
                                                getString(R.string.cms_app_start),
                                                Settings.getInstance(getAssets()).isShowLoadingAfterCMSRestart());
    }

    @Override
    public void onBackPressed() {
        // The flag is set before the interstitial call; if one shows, the main screen opens once
        // it closes, otherwise right away.
        shouldFinishActivity = true;
        if (!CMSMain.showInterstitialForActionID(this,
                                                 getString(R.string.restartOrBackInterstitialId))) {
            goToMainActivity();
        }
    }

    /**
     * Button entry point; behaves like the back action.
     */
    public void goBack(View v) {
        onBackPressed();
    }

    private void goToMainActivity() {
        SoundManager.getInstance(this).playSounds(R.raw.click);
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity forward and closes the activities above it,
        // this one included.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(getString(R.string._intentExtraKey_LevelNum_), levelNum);
        intent.putExtra(getString(R.string._intentExtraKey_AlreadyBeenInMain_), true);
        startActivity(intent);
    }

    /**
     * recreate runs onCreate again with the current intent, so the same level starts over (or the
     * next one, if a solve already wrote it).
     */
    public void goRefresh(View v) {
        SoundManager.getInstance(this).playSounds(R.raw.click);
        recreate();
    }

    public void goHelp(View v) {
        // Cancelling first sets tryingToUseHelp, so the blink's end callback does not finish the
        // stuck level.
        if (helpBlinkAnimator != null) {
            helpBlinkAnimator.cancel();
        }

        View buttonHelp = findViewById(R.id.buttonHelp);
        buttonHelp.setVisibility(View.INVISIBLE);

        // Pomoc samo ako mala epruveta nije vec aktivirana
        if (!level.isUsingSmallTube()) {
            // A free help is spent and saved, the small tube added and both finish flags cleared
            // so the stuck level can go on.
            if (numOfHelps > 0) {
                numOfHelps -= 1;
                prefs.edit().putInt(getString(R.string._key_NumOfHelps_), numOfHelps).apply();
                addSmallTube();
                isLevelFinished = false;
                isLevelSolved = false;
            }
            else {
                // With no free helps, a rewarded video is offered; offline gets the unavailable
                // dialog, and with no ready video nothing more happens.
                if (!MainActivity.isNetworkAvailable(this)) {
                    showVideoUnavailableDialog();
                }
                else if (CMSMain.isADreadyForActionID(this,
                                                      getString(R.string.videoRewardId))) {
                    showWatchVideoDialog();
                }
            }
        }
        SoundManager.getInstance(this).playSounds(R.raw.use_help);
    }

    /**
     * Plain dialog with one OK button that closes it.
     */
    private void showVideoUnavailableDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(GameActivity.this).create();
        alertDialog.setTitle(getString(R.string.video_unavailable_dialog_title));
        alertDialog.setMessage(getString(R.string.video_unavailable_dialog_text));
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(android.R.string.ok),
                              new DialogInterface.OnClickListener() {

                                  public void onClick(DialogInterface dialog, int which) {
                                      dialog.dismiss();
                                  }
                              });
        alertDialog.show();
    }

    /**
     * Builds the watch-video prompt unless one is already showing. Cancel and any dismissal show
     * the help button again; OK closes it and requests the video, showing the unavailable dialog
     * if it cannot play. The reward arrives later through videoRewardedForActionID.
     */
    private void showWatchVideoDialog() {
        if (watchVideoDialog == null || !watchVideoDialog.isShowing()) {
            RelativeLayout popupView =
                    (RelativeLayout) getLayoutInflater().inflate(R.layout.layout_popup_watch_video,
                                                                 null);

            popupView.findViewById(R.id.watch_video_cancel).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    findViewById(R.id.buttonHelp).setVisibility(View.VISIBLE);
                    watchVideoDialog.dismiss();
                }
            });

            popupView.findViewById(R.id.watch_video_ok).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    watchVideoDialog.dismiss();
                    if (!CMSMain.showVideoRewardlForActionID(GameActivity.this,
                                                             getString(R.string.videoRewardId))) {
                        showVideoUnavailableDialog();
                    }
                }
            });

            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setView(popupView);

            watchVideoDialog = alert.create();
            if (watchVideoDialog.getWindow() != null) {
                watchVideoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            watchVideoDialog.setTitle(null);
            watchVideoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    findViewById(R.id.buttonHelp).setVisibility(View.VISIBLE);
                }
            });
            watchVideoDialog.show();
        }
    }

    /**
     * From KitKat on uses sticky immersive mode, hiding both bars with stable layout; older
     * versions only hide the status bar and the action bar.
     */
    @SuppressLint ("InlinedApi")
    private void hideSystemUI() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        else {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);

            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }
    }

    /**
     * Puts the new banner into its area, shows it, and re-fits the tubes now and on every later
     * layout change of that area.
     */
    @Override
    public void bannerAvaiableForActionID(String actionId) {
        ViewGroup banner = CMSMain.bannerViewForActionID(GameActivity.this,
                                                         getString(R.string.bannerId));
        if (banner != null) {
            RelativeLayout bannerR = findViewById(R.id.bannerR);
            bannerR.removeAllViews();
            bannerR.addView(banner);
            bannerR.setVisibility(View.VISIBLE);
            bannerR.addOnLayoutChangeListener(tubesLayoutResizer);
            handler.post(new Runnable() {

                @Override
                public void run() {
                    resizeAllTubes();
                }
            });
        }
    }

    @Override
    public void bannerUnavaibleForActionID(String actionId) {
        findViewById(R.id.bannerR).setVisibility(View.GONE);
    }

    /**
     * When an interstitial is available and the activity is not finishing, KPNMain is started and
     * LoadingManager is told; the unavailable case below does the same.
     */
    @Override
    public void startInterstitialAvaiableForActionID(String actionId) {
        super.startInterstitialAvaiableForActionID(actionId);
        if (!isFinishing()) {
            KPNMain.INSTANCE.start(this);
            LoadingManager.getInstance().startInterstitialAvaiableForActionID();
        }
    }

    @Override
    public void startInterstitialUnavaiableForActionID(String actionId) {
        super.startInterstitialUnavaiableForActionID(actionId);
        if (!isFinishing()) {
            KPNMain.INSTANCE.start(this);
            LoadingManager.getInstance().startInterstitialUnavaiableForActionID();
        }
    }

    /**
     * An interstitial closed: the back one with the flag set goes to the main screen, and the
     * level-end one opens the finished screen; these mirror the paths taken when no interstitial
     * shows.
     */
    @Override
    public void takeoverADhiddenForActionID(String actionId) {
        super.takeoverADhiddenForActionID(actionId);
        if (actionId.equalsIgnoreCase(getString(R.string.restartOrBackInterstitialId)) &&
            shouldFinishActivity) {
            shouldFinishActivity = false;
            goToMainActivity();
        }
        else if (actionId.equalsIgnoreCase(getString(R.string.finishLevelInterstitialId))) {
            startLevelFinishedActivity();
        }
    }

    @Override
    public void nativeAvaiableForActionID(String actionId) {
        super.nativeAvaiableForActionID(actionId);
        // Handled only for the in-game native id, with in-game native ads enabled and the third
        // row unused; otherwise the area is hidden.
        if (actionId.equalsIgnoreCase(getString(R.string.nativeId)) &&
            Settings.getInstance(getAssets()).isInGameNativeAdsEnabled() &&
            !isGameUsingAllTubesRows) {
            if (MainActivity.isNetworkAvailable(this) && !mShownNativeAd) {
                updateNativeAdLayout();
            }
            updateNativeAdLayoutSize();
        }
        else {
            nativeAdItem.setVisibility(View.GONE);
        }
    }

    /**
     * A watched video gives the same small tube as a spent help, without touching the help count.
     */
    @Override
    public void videoRewardedForActionID(String actionId) {
        super.videoRewardedForActionID(actionId);
        addSmallTube();
        isLevelFinished = false;
        isLevelSolved = false;
    }

    /**
     * Turns on the container's drawing cache, builds a bitmap from it, then turns the cache off
     * again.
     */
    private Bitmap createSolutionBitmap() {
        tubesContainer.setDrawingCacheEnabled(true);
        tubesContainer.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(tubesContainer.getDrawingCache());
        tubesContainer.setDrawingCacheEnabled(false);
        return bitmap;
    }

    private void saveBitmapToFile(Bitmap bitmap) {
        String filename = getString(R.string.levelSolutionScreenImageFileName);

        // Ukloni staru sliku iz kesa ImageLoader-a i iz fajlova
        File imageFile = new File(getFilesDir(), filename);
        ImageLoader.getInstance().getDiskCache().remove("file://" + imageFile.getAbsolutePath());
        deleteFile(filename);

        try (FileOutputStream outputStream = openFileOutput(filename, Context.MODE_PRIVATE)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The bitmap is taken on the UI thread while the solved or stuck board is still on screen;
     * saving and waiting run in the background, then an interstitial or the finished screen
     * follows.
     */
    private void saveSolutionScreen() {
        // Snimak epruveta se cuva pre prelaska na ekran kraja nivoa
        Bitmap bitmap = createSolutionBitmap();
        new AsyncTask<Bitmap, Void, Void>() {

            long startTime;

            @Override
            protected Void doInBackground(Bitmap... params) {
                startTime = System.currentTimeMillis();
                saveBitmapToFile(bitmap);

                // Sacekaj da ukupno prodje bar WAIT_TIME_BEFORE_GOING_TO_FINISH_SCREEN
                long usedTime = System.currentTimeMillis() - startTime;
                // If saving took 400 ms the thread sleeps 2600 ms; if it took longer than 3000 ms
                // there is no wait.
                long remainingTime = WAIT_TIME_BEFORE_GOING_TO_FINISH_SCREEN - usedTime;
                if (remainingTime > 0) {
                    try {
                        Thread.sleep(remainingTime);
                    }
                    catch (InterruptedException e) {
                        Log.e(LOG_TAG, "Greska u pauziranju, ignorisi.");
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // When the interstitial shows, takeoverADhiddenForActionID opens the finished
                // screen after it closes.
                if (!CMSMain.showInterstitialForActionID(GameActivity.this,
                                                         getString(R.string.finishLevelInterstitialId))) {
                    startLevelFinishedActivity();
                }
            }
        }.execute(bitmap);
    }

}
