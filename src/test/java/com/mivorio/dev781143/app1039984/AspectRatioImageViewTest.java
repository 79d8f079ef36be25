/*
 * Tests how AspectRatioImageView sizes a 100x50 drawable when told to adjust both width and
 * height, with a widthRatio of 0.5 relative to the ancestor named by parentId. measureInWindow
 * places the view inside a LinearLayout inside a 400x300 FrameLayout and runs a real layout pass.
 * When the ancestor is found, half its width caps the view at 200x100. When the id matches no
 * ancestor, only the measure spec limits the view, giving 400x200.
 */
package com.mivorio.dev781143.app1039984;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * A 400x300 frame (id widget_frame) holding a LinearLayout holding the view with a 100x50
     * drawable, fitted in both directions; returns the view after the window's layout pass.
     */
    private AspectRatioImageView measureInWindow(String parentId) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The attributes are given as they would appear in XML, with parentId as a resource
        // reference.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjustMode, "width|height")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.parentId, parentId)
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);

        FrameLayout frame = new FrameLayout(activity);
        frame.setId(android.R.id.widget_frame);
        LinearLayout row = new LinearLayout(activity);
        row.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        frame.addView(row, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The content view gets a fixed size of 400x300, so the frame, and with it the measure
        // spec, is 400 wide and 300 high.
        activity.setContentView(frame, new FrameLayout.LayoutParams(400, 300));
        // Idling the main looper runs the layout pass that measures the view.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    @Test
    public void fitsDrawableInsideWidthRatioOfAncestor() {
        // Half the frame's width caps the width at 200: scale 2, not the 4 that 400x300 allows.
        AspectRatioImageView view = measureInWindow("@android:id/widget_frame");
        // Height follows the same scale: 50 x 2 = 100.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void ancestorIdNotFoundUpToWindowLeavesSpecBounds() {
        // No ancestor up to the window has the summary id.
        AspectRatioImageView view = measureInWindow("@android:id/summary");
        // Width is the tighter limit: 400 / 100 = 4, while 300 / 50 = 6. The height is therefore
        // 50 x 4 = 200.
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }
}
