package com.telsavik;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

/**
 * Shows whether the level was solved and the screenshot GameActivity saved. Continue returns to
 * GameActivity, whose onResume loads the level it passed on.
 */
public class LevelFinishedActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_level_finished);
        boolean isLevelSolved = getIntent().getBooleanExtra(getString(R.string._intentExtraKey_IsLevelSolved_), false);
        ((TextView) findViewById(R.id.finishTitle)).setText(isLevelSolved ? R.string.level_solved : R.string.level_failed);

        File imageFile = new File(getFilesDir(), getString(R.string.levelSolutionScreenImageFileName));
        ImageLoader.getInstance().displayImage("file://" + imageFile.getAbsolutePath(),
                                               (ImageView) findViewById(R.id.finishSolutionImage));
    }

    public void goContinue(View v) {
        finish();
    }
}
