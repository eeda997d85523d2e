/*
 * A ViewPager whose pages are ImageViewTouch views: a drag goes to the image while the image can
 * still scroll that way, and the page turns only after it cannot. Each change of the pager's
 * scroll state runs the listener set in init. That listener uses getCurrentPageView to find the
 * child laid out at the current item and zooms it back to 1x.
 */
package com.valtalix.scotti.component.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.valtalix.scotti.component.imageview.ImageViewTouch;

public class ImageViewTouchViewPager extends ViewPager {

    private static final String TAG = ImageViewTouchViewPager.class.getSimpleName();

    public ImageViewTouchViewPager(Context context) {

        super(context);
        init();
    }

    public ImageViewTouchViewPager(Context context, AttributeSet attrs) {

        super(context, attrs);
        init();
    }

    /**
     * ViewPager asks this before it takes over a drag. For an ImageViewTouch, the view's own
     * canScroll(dx) decides, so a zoomed image keeps the drag until it reaches an edge; other
     * views get the default check.
     */
    @Override
    protected boolean canScroll(View view, boolean checkV, int dx, int x, int y) {

        if (view instanceof ImageViewTouch) {
            return ((ImageViewTouch) view).canScroll(dx);
        }

        return super.canScroll(view, checkV, dx, x, y);
    }

    private void init() {

        setOnPageChangeListener(new SimpleOnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {

                super.onPageScrollStateChanged(state);

                try {
                    // On every scroll state change, the child laid out at the current item's page
                    // is zoomed back to 1x over 300 ms. If that child is not an ImageViewTouch, the
                    // cast throws and nothing is reset.
                    ImageViewTouch image = (ImageViewTouch) getCurrentPageView();

                    if (image != null) {
                        image.zoomTo(1, 300);
                    }
                } catch (ClassCastException e) {
                    Log.e(TAG, "This view pager should have only ImageViewTouch as a children.", e);
                }
            }
        });
    }

    /**
     * Picks the child by its left edge, not its child index. Page i should start at paddingLeft +
     * i * (width + pageMargin); for example, width 1080, margin 20, no padding and item 2 give
     * 2200. The nearest non-decor child wins, and null is returned when there are no non-decor
     * children.
     */
    private View getCurrentPageView() {

        int pageWidth = getWidth() + getPageMargin();
        int expectedLeft = getPaddingLeft() + getCurrentItem() * pageWidth;
        View current = null;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (((ViewPager.LayoutParams) child.getLayoutParams()).isDecor) {
                continue;
            }
            int distance = Math.abs(child.getLeft() - expectedLeft);
            if (distance < bestDistance) {
                bestDistance = distance;
                current = child;
            }
        }
        return current;
    }
}
