/*
 * Stand-in for the MPAndroidChart library, which no registry here serves: whether a chart shows
 * its description. The stand-in has no description text to show.
 */
package com.github.mikephil.charting.components;

public class Description {

    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
