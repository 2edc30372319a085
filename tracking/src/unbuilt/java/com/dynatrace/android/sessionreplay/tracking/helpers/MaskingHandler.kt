/*
 * Paints over the parts of a view tree that the masking validator selects, drawing straight onto a
 * canvas. getMaskedAreas walks the tree depth first. The first matching view on a branch ends the
 * descent there and contributes the frames OcclusionHandler reports as visible for it. Groups that
 * don't match pass the search on to their children. mask then fills every collected frame with one
 * solid paint, so the bitmap behind the canvas is changed in place.
 */
package com.dynatrace.android.sessionreplay.tracking.helpers

import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup

import com.dynatrace.android.sessionreplay.tracking.model.ViewFrame
import com.dynatrace.android.sessionreplay.tracking.validator.Validation

public class MaskingHandler : Any {
    private final val maskingValidator: Validation<in View>
    private final val occlusionHandler: OcclusionHandler
    public constructor(maskingValidator: Validation<in View>, occlusionHandler: OcclusionHandler) {
        this.maskingValidator = maskingValidator
        this.occlusionHandler = occlusionHandler
    }

    public final fun mask(view: View, canvas: Canvas) {
        if (!this.needMasking(view)) {
            return
        }
        val maskedAreas: List<ViewFrame> = this.getMaskedAreas(view)
        // Skips allocating a Paint when nothing in the tree matched.
        if (maskedAreas.isNotEmpty()) {
            this.mask(canvas, maskedAreas)
        }
    }

    private final fun getMaskedAreas(view: View): List<ViewFrame> {
        val maskedAreas: MutableList<ViewFrame> = ArrayList<ViewFrame>()
        if (this.isMasked(view)) {
            // A matching view that is not VISIBLE yields no frames, and its children are not
            // searched either.
            if (view.getVisibility() != 0) {
                return maskedAreas
            }
            else {
                // Frames come from the occlusion handler, so the mask follows the pieces of the
                // view it reports, not the view's full bounds.
                val frames: DividedRectangles = this.occlusionHandler.getVisibleFrames(view)
                maskedAreas.addAll(frames.viewFrames)
                return maskedAreas
            }
        }
        else if (view is ViewGroup) {
            val childCount: Int = view.getChildCount()
            for (index in 0 until childCount) {
                val child: View = view.getChildAt(index)
                maskedAreas.addAll(this.getMaskedAreas(child))
            }
        }

        return maskedAreas
    }

    private final fun mask(canvas: Canvas, maskedAreas: List<ViewFrame>) {
        val paint: Paint = Paint()
        paint.setStyle(Paint.Style.FILL)
        paint.setColor(-16777216)
        maskedAreas.forEach {
            canvas.drawRect(it.toRect(), paint)
        }
    }

    private final fun isMasked(view: View): Boolean {
        return maskingValidator.validate(view)
    }

    private final fun needMasking(view: View): Boolean {
        return true
    }
}
