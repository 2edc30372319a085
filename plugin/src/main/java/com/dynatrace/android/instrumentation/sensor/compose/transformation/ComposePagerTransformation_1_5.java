package com.dynatrace.android.instrumentation.sensor.compose.transformation;

/**
 * Foundation 1.5 to 1.8: the pager composables take the PagerState first (1.4: after the page
 * count); the state is found by type, so only the names differ: the mangled suffix may be absent.
 */
public class ComposePagerTransformation_1_5 extends ComposePagerTransformation {

    public ComposePagerTransformation_1_5(boolean useSemantics) {
        super(useSemantics);
    }

    @Override
    protected String orientation(String methodName) {
        if (methodName.equals("HorizontalPager") || methodName.startsWith("HorizontalPager-")) {
            return "horizontal";
        }
        if (methodName.equals("VerticalPager") || methodName.startsWith("VerticalPager-")) {
            return "vertical";
        }
        return null;
    }
}
