/*
 * Makes an animation jump: progress below 0.5 maps to 0, and anything else maps to 1.
 */
package com.telsavik.interpolators;

import android.animation.TimeInterpolator;

public class StepInterpolator implements TimeInterpolator
{
    private static final String LOG_TAG = StepInterpolator.class.getSimpleName();

    @Override
    public float getInterpolation(float input)
    {
        return (input < 0.5f ? 0f : 1f);
    }
}
