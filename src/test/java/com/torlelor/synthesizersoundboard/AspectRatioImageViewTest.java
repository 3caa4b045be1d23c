/*
 * Robolectric test of AspectRatioImageView's measuring. view() builds the view from layout
 * attributes with a 100x50 drawable, and measure() applies AT_MOST specs. One test walks four
 * layouts: both adjust flags, width only, a music_controls parent that caps the width by ratio and
 * padding, and a window with no such ancestor. Every expected size keeps the drawable's 2:1 shape.
 */
package com.torlelor.synthesizersoundboard;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
    /**
     * The attributes stand in for a layout entry: which sides to adjust, the id of the ancestor
     * the cap is taken from, and the fraction of that ancestor's width.
     */
    private static AspectRatioImageView view(String adjust, String widthRatio)
    {
        AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust)
                .addAttribute(R.attr.parentId, "@id/music_controls")
                .addAttribute(R.attr.widthRatio, widthRatio);
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        return view;
    }

    /**
     * AT_MOST lets the view pick any size up to the box, so the results show the view's own sizing
     * rather than the spec's.
     */
    private static void measure(AspectRatioImageView view, int width, int height)
    {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void sizesFromTheDrawableAndTheAncestorCap()
    {
        // Both flags: a 300x300 box and a 100x50 drawable give 300x150
        AspectRatioImageView both = view("width|height", "1");
        measure(both, 300, 300);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        // Width only: w = 200 with a 100x50 drawable gives a height of 100
        AspectRatioImageView width = view("width", "1");
        measure(width, 200, 300);
        assertEquals(100, width.getMeasuredHeight());

        // Ancestor cap: width 400, ratio 0.5, padding 20 gives 180 for the image
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        parent.setId(R.id.music_controls);
        parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        // Worked: 400 x 0.5 = 200 wide; 200 minus 20 padding leaves 180 for the image, and half of
        // 180 is 90 tall.
        AspectRatioImageView capped = view("width|height", "0.5");
        capped.setPadding(10, 0, 10, 0);
        parent.addView(capped);
        measure(capped, 300, 300);
        assertEquals(200, capped.getMeasuredWidth());
        assertEquals(90, capped.getMeasuredHeight());

        // No ancestor has the id: the search ends at the window's root and the specs stay
        Activity activity = Robolectric.setupActivity(Activity.class);
        AspectRatioImageView unmatched = view("width|height", "0.5");
        // setContentView puts the view under the activity's content root, so the 300x300 box and
        // the 2:1 drawable give 300x150, as in the first case.
        activity.setContentView(unmatched);
        measure(unmatched, 300, 300);
        assertEquals(300, unmatched.getMeasuredWidth());
        assertEquals(150, unmatched.getMeasuredHeight());
    }
}
