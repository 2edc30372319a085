package androidx.compose.foundation.layout;

/** Test fixture with the name and shape of the Compose foundation class. */
public enum LayoutOrientation {
    Horizontal, Vertical
}
