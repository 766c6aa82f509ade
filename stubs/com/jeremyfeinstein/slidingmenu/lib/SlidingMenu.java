// Stand-in for jfeinstein's SlidingMenu library, written for this app (no network): a FrameLayout whose second child slides right over the first.
package com.jeremyfeinstein.slidingmenu.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

/** Child 0 is the behind view (menu, laid out at the left, behindWidth wide); child 1 is the content. */
public class SlidingMenu extends FrameLayout {

    public interface CanvasTransformer {
        void transformCanvas(Canvas canvas, float percentOpen);
    }

    public interface OnClosedListener {
        void onClosed();
    }

    private static final long DURATION_MS = 250;

    private CanvasTransformer transformer;
    private OnClosedListener closedListener;
    private float behindScrollScale;
    private int behindWidth;
    private boolean slidingEnabled = true;
    private boolean menuShowing;
    private float offset;
    private ValueAnimator animator;
    private Canvas canvas;

    public SlidingMenu(Context context) {
        super(context);
    }

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnClosedListener(OnClosedListener listener) {
        closedListener = listener;
    }

    public void setBehindCanvasTransformer(CanvasTransformer t) {
        transformer = t;
    }

    /** 0 keeps the behind view still; otherwise it moves this fraction of the content's travel. */
    public void setBehindScrollScale(float scale) {
        behindScrollScale = scale;
        if (animator == null) {
            apply(offset);
        }
    }

    public void setBehindWidth(int px) {
        behindWidth = px;
        requestLayout();
        if (animator == null && menuShowing) {
            apply(openWidth());
        }
    }

    /**
     * There is no touch handling in this stub, so the flag only stops toggle and showMenu from
     * opening the menu, whereas the library also lets the user open or close it by dragging the
     * content with a finger.
     */
    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }

    public boolean isSlidingEnabled() {
        return slidingEnabled;
    }

    /** The target state: true as soon as an opening starts, false as soon as a closing starts. */
    public boolean isMenuShowing() {
        return menuShowing;
    }

    public void toggle() {
        toggle(true);
    }

    public void toggle(boolean animate) {
        if (menuShowing) {
            slideTo(false, animate);
        } else if (slidingEnabled) {
            slideTo(true, animate);
        }
    }

    public void showContent() {
        slideTo(false, true);
    }

    public void showMenu() {
        if (slidingEnabled) {
            slideTo(true, true);
        }
    }

    private void slideTo(final boolean open, boolean animate) {
        menuShowing = open;
        ValueAnimator old = animator;
        animator = null;
        if (old != null) {
            old.cancel(); // its listener ignores it now, as it is no longer 'animator'
        }
        float target = open ? openWidth() : 0f;
        if (!animate) {
            apply(target);
            if (!open) {
                notifyClosed();
            }
            return;
        }
        if (offset == target) {
            return; // already there
        }
        final ValueAnimator a = ValueAnimator.ofFloat(offset, target);
        a.setDuration(DURATION_MS);
        a.setInterpolator(new DecelerateInterpolator());
        a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator va) {
                if (va == animator) {
                    apply((Float) va.getAnimatedValue());
                }
            }
        });
        a.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (animation != animator) {
                    return;
                }
                animator = null;
                apply(open ? openWidth() : 0f);
                if (!open) {
                    notifyClosed();
                }
            }
        });
        animator = a;
        a.start();
    }

    private int openWidth() {
        if (behindWidth > 0) {
            return behindWidth;
        }
        View behind = getChildAt(0);
        return behind != null ? behind.getWidth() : 0;
    }

    private void apply(float x) {
        offset = x;
        View behind = getChildAt(0);
        View content = getChildAt(1);
        int width = openWidth();
        if (content != null) {
            content.setTranslationX(x);
        }
        if (behind != null) {
            behind.setTranslationX(behindScrollScale == 0f ? 0f : (x - width) * behindScrollScale);
        }
        if (transformer != null) {
            if (canvas == null) {
                canvas = new Canvas();
            }
            float percent = width > 0 ? x / width : (menuShowing ? 1f : 0f);
            // The transformer gets a new Canvas that backs no bitmap and is never drawn, so any
            // scaling or translation it applies changes nothing on screen in this stub, unlike the
            // library, which hands it the behind view's drawing canvas while that view draws.
            transformer.transformCanvas(canvas, percent);
        }
    }

    private void notifyClosed() {
        if (closedListener != null) {
            closedListener.onClosed();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        View behind = getChildAt(0);
        if (behind != null && behindWidth > 0 && behind.getVisibility() != GONE) {
            int h = Math.max(0, getMeasuredHeight() - getPaddingTop() - getPaddingBottom());
            behind.measure(MeasureSpec.makeMeasureSpec(behindWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View behind = getChildAt(0);
        if (behind != null && behindWidth > 0 && behind.getVisibility() != GONE) {
            int l = getPaddingLeft();
            int t = getPaddingTop();
            behind.layout(l, t, l + behind.getMeasuredWidth(), t + behind.getMeasuredHeight());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.end(); // settle in the target state rather than leave an animator running
        }
        super.onDetachedFromWindow();
    }
}
