/*
 * Turns touches on a view into either a horizontal drag of the overlay view or a tap. A gesture
 * becomes a swipe once it passes the touch slop; the overlay then follows the finger and fades. On
 * release it either animates off screen and is reported through onDismiss, or slides back. A
 * gesture that never passes the slop and is not cancelled ends in handleClick, which maps the
 * touched view's id to a callback.
 */
package com.pelladex.client.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.pelladex.client.R;

/**
 * Touch listener for the audio player overlay: a horizontal swipe of the view dismisses it, a tap
 * on one of its children is reported by the child's id.
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {

    public interface DismissCallbacks {
        void onDismiss(View view);

        void onTextClicked();

        void onPreviousClicked();

        void onPauseClicked();

        void onResumeClicked();

        void onNextClicked();
    }

    /**
     * This view moves and fades. The v passed to onTouch may be a different view and is used only
     * for its click id.
     */
    private final View mView;
    private final DismissCallbacks mCallbacks;
    private final int mSlop;
    private final long mAnimationTime;

    /**
     * Screen X at ACTION_DOWN. Raw coordinates stay stable while the view itself is translated.
     */
    private float mDownX;
    private boolean mSwiping;

    public SwipeDismissTouchListener(View view, DismissCallbacks callbacks) {
        mView = view;
        mCallbacks = callbacks;
        mSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        mAnimationTime = view.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getRawX();
                mSwiping = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float deltaX = event.getRawX() - mDownX;
                // Once set, mSwiping stays true until the gesture ends, even if the finger returns
                // within the slop.
                if (Math.abs(deltaX) > mSlop) {
                    mSwiping = true;
                }
                if (mSwiping) {
                    mView.setTranslationX(deltaX);
                    // With width 300, a deltaX of -150 gives alpha 0.5, and a distance of 300 or
                    // more gives 0. Math.max(1, width) avoids dividing by zero before layout.
                    mView.setAlpha(Math.max(0f, 1f - Math.abs(deltaX) / Math.max(1, mView.getWidth())));
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mSwiping) {
                    float finalDeltaX = event.getRawX() - mDownX;
                    // More than a third of the width dismisses in the swipe direction. With width
                    // 300 the swipe must pass 100, so 120 leaves to the right and -80 slides back.
                    if (Math.abs(finalDeltaX) > mView.getWidth() / 3f) {
                        dismiss(finalDeltaX > 0);
                    } else {
                        restore();
                    }
                } else {
                    handleClick(v);
                }
                mSwiping = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mSwiping) {
                    restore();
                }
                mSwiping = false;
                return true;
            default:
                return false;
        }
    }

    private void dismiss(boolean toRight) {
        mView.animate()
                .translationX(toRight ? mView.getWidth() : -mView.getWidth())
                .alpha(0f)
                .setDuration(mAnimationTime)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The view's animator is shared, so this handler is removed before it
                        // could run again for a later animation.
                        mView.animate().setListener(null);
                        mCallbacks.onDismiss(mView);
                        // reset for next use
                        mView.setTranslationX(0f);
                        mView.setAlpha(1f);
                    }
                });
    }

    private void restore() {
        // Clears any dismiss listener still set, so the end of this animation cannot report
        // onDismiss.
        mView.animate().translationX(0f).alpha(1f).setDuration(mAnimationTime).setListener(null);
    }

    private void handleClick(View v) {
        int id = v.getId();
        if (id == R.id.view_player_text) {
            mCallbacks.onTextClicked();
        } else if (id == R.id.image_player_previous) {
            mCallbacks.onPreviousClicked();
        } else if (id == R.id.image_player_next) {
            mCallbacks.onNextClicked();
        } else if (id == R.id.image_player_play) {
            // the play button's tag holds the shown icon
            Object tag = v.getTag();
            if (tag instanceof Integer && (Integer) tag == R.drawable.ic_pause_black_24dp) {
                mCallbacks.onPauseClicked();
            } else {
                mCallbacks.onResumeClicked();
            }
        }
    }
}
