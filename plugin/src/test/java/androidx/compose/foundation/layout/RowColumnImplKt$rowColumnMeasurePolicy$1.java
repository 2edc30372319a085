package androidx.compose.foundation.layout;

/** Test fixture with the name and shape of the Compose foundation class (which has no toString). */
public class RowColumnImplKt$rowColumnMeasurePolicy$1 {

    final LayoutOrientation $orientation;

    public RowColumnImplKt$rowColumnMeasurePolicy$1(LayoutOrientation orientation) {
        this.$orientation = orientation;
    }
}
