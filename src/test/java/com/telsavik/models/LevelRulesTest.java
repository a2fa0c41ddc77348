/*
 * Checks the Level and Tube rules on hand-built tubes: when a level counts as solved, whether any
 * move remains, when a tube takes a ball, and the small tube's one-ball limit. Balls go in in the
 * order listed, so the last group listed is the top.
 */
package com.telsavik.models;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class LevelRulesTest {

    private static Level level(int numOfBallGroups, int[]... tubes) {
        return Level.recreateLevel(1, numOfBallGroups, new ArrayList<>(Arrays.asList(tubes)));
    }

    private static Tube tube(int... groups) {
        Tube tube = Tube.createTube();
        for (int group : groups) {
            tube.addBall(new Ball(group));
        }
        return tube;
    }

    @Test
    public void onlyFullSingleGroupOrEmptyTubesSolveALevel() {
        assertTrue(level(2, new int[]{1, 1, 1, 1}, new int[]{2, 2, 2, 2}).areAllTubesWithSameGroupBalls());
        // A group split across two tubes does not solve the level, even though each tube holds
        // only one group.
        assertFalse("partial", level(2, new int[]{1, 1, 1, 1}, new int[]{2, 2, 2}, new int[]{2})
                .areAllTubesWithSameGroupBalls());
        assertFalse("mixed", level(2, new int[]{1, 1, 1, 2}, new int[]{2, 2, 2, 1})
                .areAllTubesWithSameGroupBalls());
    }

    @Test
    public void anyMovePossibleFindsAMoveOrNone() {
        assertTrue(level(2, new int[]{1, 1, 1, 2}, new int[]{2, 2, 2, 1}).isAnyMovePossible());
        // The tops are 4, 4, 4, 3, 1 and 2: the three full tubes take nothing, and no other tube's
        // top matches 3, 1 or 2, so no move exists.
        assertFalse(level(4, new int[]{1, 2, 3, 4}, new int[]{1, 2, 3, 4}, new int[]{1, 2, 3, 4},
                          new int[]{4, 3}, new int[]{1}, new int[]{2}).isAnyMovePossible());
    }

    @Test
    public void tubeTakesBallOnlyWhenEmptyOrNotFullWithMatchingTop() {
        Level level = level(1);
        Tube full = tube(1, 1, 1, 1);
        assertFalse(full.mayAddBall(1));
        assertFalse(level.isMoveToTubePossible(1, full));
        assertFalse(full.addBall(new Ball(1)));

        Tube partial = tube(2, 1);
        assertFalse(partial.mayAddBall(2));
        assertFalse(level.isMoveToTubePossible(2, partial));
        assertTrue(level.isMoveToTubePossible(1, partial));

        // An empty tube takes any group, even one beyond the level's group count.
        assertTrue(Tube.createTube().mayAddBall(7));
        assertTrue(level.isMoveToTubePossible(7, Tube.createTube()));
    }

    @Test
    public void smallTubeHoldsOneBall() {
        Tube small = Tube.createSmallTube();
        assertTrue(small.addBall(new Ball(3)));
        assertTrue(small.isFull());
        assertFalse(small.mayAddBall(3));
        assertFalse(small.addBall(new Ball(3)));
        assertTrue(small.takeBall() != null && small.isEmpty());
    }
}
