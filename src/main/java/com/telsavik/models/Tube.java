/*
 * Models one tube as a fixed array of ball slots, four for a normal tube and one for the small
 * tube. Balls fill from index 0 upward with no gaps, because addBall takes the first empty slot
 * and takeBall clears the highest filled one. The top ball is therefore the highest non-null slot.
 * Level reads and changes tubes through these methods.
 */
package com.telsavik.models;

public class Tube
{
    private static final String LOG_TAG = Tube.class.getSimpleName();
    private static final int NO_GROUP = -1;
    private static final int STORAGE_SIZE_NORMAL = 4;
    private static final int STORAGE_SIZE_SMALL = 1;

    private Ball[] storage;
    private boolean isSmallTube;
    private int storageSize;

    private Tube()
    {
    }

    static Tube createTube()
    {
        Tube tube = new Tube();
        tube.isSmallTube = false;
        tube.storageSize = STORAGE_SIZE_NORMAL;
        tube.storage = new Ball[tube.storageSize];
        return tube;
    }

    static Tube createSmallTube()
    {
        Tube tube = new Tube();
        tube.isSmallTube = true;
        tube.storageSize = STORAGE_SIZE_SMALL;
        tube.storage = new Ball[tube.storageSize];
        return tube;
    }

    public boolean isSmallTube()
    {
        return isSmallTube;
    }

    boolean isEmpty()
    {
        for (int i = 0; i < storageSize; i++)
        {
            if (storage[i] != null)
            {
                return false;
            }
        }

        return true;
    }

    public boolean isFull()
    {
        for (int i = 0; i < storageSize; i++)
        {
            if (storage[i] == null)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Compares every filled slot with the bottom ball. An empty tube gives true, and a tube
     * holding 1, 1, 2 stops at index 2 with false.
     */
    boolean areBallsSameGroup()
    {
        boolean result = false;

        for (int i = 0; i < storageSize; i++)
        {
            if (storage[i] == null || storage[i].getGroup() == storage[0].getGroup())
            {
                result = true;
            }
            else
            {
                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * An empty tube takes any group. Otherwise there must be a free slot and the top group must
     * match, so a tube holding 3, 3 accepts 3 but not 2.
     */
    boolean mayAddBall(int group)
    {
        return isEmpty() || (!isFull() && getTopBallGroup() == group);
    }

    public boolean addBall(Ball ball)
    {
        for (int i = 0; i < storageSize; i++)
        {
            if (storage[i] == null)
            {
                storage[i] = ball;
                return true;
            }
        }

        return false;
    }

    /**
     * Returns NO_GROUP (-1) for an empty tube, so check isEmpty first when a real group is needed.
     */
    public int getTopBallGroup()
    {
        for (int i = storageSize - 1; i >= 0; i--)
        {
            if (storage[i] != null)
            {
                return storage[i].getGroup();
            }
        }

        return NO_GROUP;
    }

    /**
     * Returns null when the tube is empty.
     */
    public Ball takeBall()
    {
        for (int i = storageSize - 1; i >= 0; i--)
        {
            if (storage[i] != null)
            {
                Ball topBall = storage[i];
                storage[i] = null;
                return topBall;
            }
        }

        return null;
    }

    /**
     * Lists groups bottom to top, the same order recreateLevel feeds to addBall, so the result can
     * rebuild this tube.
     */
    public int[] getGroups()
    {
        int numOfBalls = count();
        int[] groups = new int[numOfBalls];
        for (int i = 0; i < numOfBalls; i++)
        {
            groups[i] = storage[i].getGroup();
        }

        return groups;
    }

    /**
     * Counts filled slots from the bottom up to the first gap; since balls leave no gaps, this
     * equals the number of balls.
     */
    private int count()
    {
        int count = 0;

        for (int i = 0; i < storageSize; i++)
        {
            if (storage[i] != null)
            {
                count++;
            }
            else
            {
                break;
            }
        }

        return count;
    }

    void printTubeInfo()
    {
        for (Ball ball : storage)
        {
            if (ball != null)
            {
                ball.printBallInfo();
            }
        }
    }
}
