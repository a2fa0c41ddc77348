/*
 * Holds one puzzle board as an array of tubes rebuilt from saved per-tube group lists, plus an
 * optional one-slot tube switched on later. Callers move balls through the Tube objects from
 * getTubes, then ask this class whether the board is solved or whether any move is left. Both
 * checks scan only the main tubes array.
 */
package com.telsavik.models;

import android.util.Log;

import java.util.ArrayList;

public class Level
{
    private static final String LOG_TAG = Level.class.getSimpleName();
    private static final int NUM_OF_BALLS_IN_ONE_GROUP = 4;

    private Tube[] tubes;
    private Tube smallTube;
    private int numOfTubes;
    private boolean isUsingSmallTube;
    private int levelNum;

    private Level()
    {
    }

    public int getNumOfTubes()
    {
        return numOfTubes;
    }

    /**
     * The small tube is created at most once, on the first call. It is kept apart from tubes, so
     * the solved check and the move check never look at it.
     */
    public void activateSmallTube()
    {
        if (!isUsingSmallTube)
        {
            isUsingSmallTube = true;
            smallTube = Tube.createSmallTube();
        }
    }

    public Tube getSmallTube()
    {
        return smallTube;
    }

    public boolean isUsingSmallTube()
    {
        return isUsingSmallTube;
    }

    public Tube[] getTubes()
    {
        return tubes;
    }

    /**
     * Builds a board with two more tubes than ball groups, so 3 groups give 5 tubes. Each int
     * array fills tube i from the bottom, and tubes past the list's size stay empty. Entries
     * beyond a tube's four slots are dropped because addBall returns false.
     */
    public static Level recreateLevel(int levelNumber, int numOfBallGroups, ArrayList<int[]> allTubeIntArrays)
    {
        Level level = new Level();
        level.levelNum = levelNumber;
        level.numOfTubes = numOfBallGroups + 2;
        level.isUsingSmallTube = false;

        level.tubes = new Tube[level.numOfTubes];
        for (int i = 0; i < level.numOfTubes; i++)
        {
            level.tubes[i] = Tube.createTube();

            if (i < allTubeIntArrays.size())
            {
                int[] groups = allTubeIntArrays.get(i);
                for (int group : groups)
                {
                    level.tubes[i].addBall(new Ball(group));
                }
            }
        }

        return level;
    }

    public boolean areAllTubesWithSameGroupBalls()
    {
        boolean result = true;

        for (Tube tube : tubes)
        {
            // A partially filled tube or one with mixed groups means the level is not solved
            if ((!tube.isFull() && !tube.isEmpty()) || !tube.areBallsSameGroup())
            {
                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * Stops at the first tube whose top group another tube accepts. A move into any empty tube
     * counts, so this returns false only when no tube's top ball fits anywhere else.
     */
    public boolean isAnyMovePossible()
    {
        boolean result = false;

        loopOuter:
        for (Tube srcTube : tubes)
        {
            if (!srcTube.isEmpty())
            {
                int srcTubeGroup = srcTube.getTopBallGroup();

                for (Tube dstTube : tubes)
                {
                    if (srcTube != dstTube)
                    {
                        if (dstTube.mayAddBall(srcTubeGroup))
                        {
                            result = true;
                            break loopOuter;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Uses the same rule as Tube.mayAddBall. The empty check comes first, so the -1 top group of
     * an empty tube is never compared.
     */
    public boolean isMoveToTubePossible(int group, Tube destTube)
    {
        return destTube.isEmpty() || (!destTube.isFull() && group == destTube.getTopBallGroup());
    }

    private static Ball[] createAllBalls(int numOfBallGroups)
    {
        Ball[] allBalls = new Ball[numOfBallGroups * NUM_OF_BALLS_IN_ONE_GROUP];

        for (int i = 0; i < numOfBallGroups; i++)
        {
            for (int j = 0; j < NUM_OF_BALLS_IN_ONE_GROUP; j++)
            {
                allBalls[i * NUM_OF_BALLS_IN_ONE_GROUP + j] = new Ball(i);
            }
        }

        return allBalls;
    }

    public void printTubesContent()
    {
        Log.i(LOG_TAG, "Level: " + levelNum);
        for (Tube tube : tubes)
        {
            tube.printTubeInfo();
        }
    }
}
