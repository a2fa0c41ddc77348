/*
 * Holds one ball's group number, which is set once at construction and can be logged; tubes and
 * levels compare balls by this number.
 */
package com.telsavik.models;

import android.util.Log;

public class Ball
{
    private static final String LOG_TAG = Ball.class.getSimpleName();

    private int group;

    Ball(int group)
    {
        this.group = group;
    }

    int getGroup()
    {
        return group;
    }

    void printBallInfo()
    {
        Log.i(LOG_TAG, "Ball group: " + group);
    }
}
