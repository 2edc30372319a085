package com.dynatrace.android.instrumentation.sensor.compose.transformation;

/**
 * Material RangeSlider: its value change finished function is in the same slot as Slider's.
 */
public class ComposeRangeSliderTransformation extends ComposeSliderTransformation {

    public ComposeRangeSliderTransformation(boolean useSemantics) {
        super(useSemantics);
    }

    @Override
    protected String getComponentName() {
        return "RangeSlider";
    }
}
