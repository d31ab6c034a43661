// Stand-in for MPAndroidChart's Description (MPAndroidChart is not served): the chart's
// description label, which the app only switches off; it carries no text, so nothing is drawn.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
