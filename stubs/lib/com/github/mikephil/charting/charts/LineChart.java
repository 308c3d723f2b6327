// Stand-in for MPAndroidChart's LineChart, which no registry here serves: a plain View with the
// usual constructors, so that item_sensor inflates and ItemSensorBinding binds it.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class LineChart extends View {
    public LineChart(Context context) { super(context); }
    public LineChart(Context context, AttributeSet attrs) { super(context, attrs); }
    public LineChart(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
}
