/*
 * Opens and closes a view by animating its layout height over 300 ms. expand measures the view at
 * its parent's width with no height limit to learn its full height, starts it at 1 px and visible,
 * then grows it in step with the animation's progress. collapse shrinks the view from its last
 * measured height toward zero. Both write the height through HeightAnimation.setHeight, which also
 * requests a new layout on each frame. On the last frame both put back WRAP_CONTENT, so the view
 * sizes itself to its content again; collapse sets GONE first, so the view takes no space.
 */
package com.valmerix.rfdcontroller;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Opens and closes a panel by animating its height.
 */
public class animation_view_expand_collapse {

    /** Shows the view and grows it from nothing to its measured height. */
    public static void expand(final View v) {
        int width = ((View) v.getParent()).getWidth();
        v.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = v.getMeasuredHeight();
        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);
        v.startAnimation(new HeightAnimation(v) {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // For example, with a targetHeight of 200 px and interpolatedTime 0.25, the height
                // is 50 px.
                setHeight(interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (targetHeight * interpolatedTime));
            }
        });
    }

    /** Shrinks the view to nothing and leaves it GONE. */
    public static void collapse(final View v) {
        // This is the height from the last measure pass; if the view was never measured it is 0
        // and nothing visibly shrinks.
        final int initialHeight = v.getMeasuredHeight();
        v.startAnimation(new HeightAnimation(v) {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                    setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                } else {
                    // With an initialHeight of 200 px and interpolatedTime 0.25, the height is 200
                    // - 50 = 150 px.
                    setHeight(initialHeight - (int) (initialHeight * interpolatedTime));
                }
            }
        });
    }

    private abstract static class HeightAnimation extends Animation {
        private final View view;

        HeightAnimation(View view) {
            this.view = view;
            setDuration(300);
        }

        void setHeight(int height) {
            view.getLayoutParams().height = height;
            view.requestLayout();
        }

        @Override
        public boolean willChangeBounds() {
            // Tells the framework that the animation changes the view's bounds and not only how it
            // is drawn.
            return true;
        }
    }
}
