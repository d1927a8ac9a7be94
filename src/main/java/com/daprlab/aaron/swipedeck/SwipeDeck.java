package com.daprlab.aaron.swipedeck;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import com.daprlab.aaron.swipedeck.Utility.SwipeCallback;
import com.daprlab.aaron.swipedeck.Utility.UndoList;

import java.util.ArrayList;

/**
 * A stack of cards from a BaseAdapter: the top card follows a drag and, past a third of its width,
 * flies out left or right; swiped cards can be brought back one by one.
 */
public class SwipeDeck extends FrameLayout {

    // the top card and the one shown under it
    private static final int NUMBER_OF_CARDS = 2;
    /**
     * Milliseconds for a swipe-out after release; swipeTopCardLeft and swipeTopCardRight take
     * their own duration instead.
     */
    private static final int SWIPE_DURATION = 300;
    private static final int RETURN_DURATION = 200;

    private BaseAdapter mAdapter;
    private SwipeDeckCallback mCallback;
    private int mLeftImageId, mRightImageId;
    // adapter position of the top card
    private int mPosition;
    // positions of the swiped cards, the last one on top
    private final UndoList<Integer> mUndoList = new UndoList<>();
    // the stacked cards, top first; a card flying out is no longer among them
    private final ArrayList<View> mCards = new ArrayList<>();
    /**
     * Set on the top card only. It is null while the deck shows no card, so the swipe methods then
     * do nothing.
     */
    private SwipeListener mTopListener;

    /**
     * Any adapter change rebuilds the deck from the same mPosition; positions are not shifted to
     * follow inserted or removed items.
     */
    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            renderCards();
        }

        @Override
        public void onInvalidated() {
            renderCards();
        }
    };

    public interface SwipeDeckCallback {
        void cardSwipedLeft(long stableId);

        void cardSwipedRight(long stableId);

        boolean isDragEnabled(long itemId);
    }

    public SwipeDeck(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(BaseAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mAdapter = adapter;
        mAdapter.registerDataSetObserver(mDataSetObserver);
        // A new adapter starts at its first item. The undo history holds positions in the old
        // adapter, so it is dropped.
        mPosition = 0;
        mUndoList.clear();
        renderCards();
    }

    public void setCallback(SwipeDeckCallback callback) {
        mCallback = callback;
    }

    /** Id of the view in each card that shows while the card is dragged left. */
    public void setLeftImage(int resId) {
        mLeftImageId = resId;
    }

    /** Id of the view in each card that shows while the card is dragged right. */
    public void setRightImage(int resId) {
        mRightImageId = resId;
    }

    public void swipeTopCardLeft(int duration) {
        if (mTopListener != null) {
            mTopListener.swipeOut(-1, duration);
        }
    }

    public void swipeTopCardRight(int duration) {
        if (mTopListener != null) {
            mTopListener.swipeOut(1, duration);
        }
    }

    /** Puts the last swiped card back on top. */
    public void unSwipeCard() {
        // Null when nothing has been swiped, which leaves the deck as it is.
        Integer position = mUndoList.undo();
        if (position != null) {
            mPosition = position;
            renderCards();
        }
    }

    /** Rebuilds the stacked cards from the adapter, from the top card's position down. */
    private void renderCards() {
        for (View card : mCards) {
            removeView(card);
        }
        mCards.clear();
        mTopListener = null;
        // At most NUMBER_OF_CARDS views are built. With 5 items and mPosition 4, end is 5 and one
        // card is built; at or past the count, none is.
        int end = Math.min(mAdapter.getCount(), mPosition + NUMBER_OF_CARDS);
        for (int i = mPosition; i < end; i++) {
            View card = mAdapter.getView(i, null, this);
            // below the cards added before it and below any card still flying out
            addView(card, 0);
            mCards.add(card);
        }
        if (!mCards.isEmpty()) {
            // Only the top card gets a touch listener, so the card below cannot be dragged.
            mTopListener = new SwipeListener(mCards.get(0), new CardCallback(mPosition));
        }
    }

    private static void setAlpha(View view, float alpha) {
        if (view != null) {
            view.setAlpha(alpha);
        }
    }

    /** What the deck does when a card is dragged or swiped. */
    private class CardCallback implements SwipeCallback {
        /**
         * Fixed when the callback is created, so it reports this card's item even after mPosition
         * has moved on.
         */
        private final int mCardPosition;

        CardCallback(int position) {
            mCardPosition = position;
        }

        @Override
        public boolean isDragEnabled() {
            // mCallback must be set before the first drag passes the touch slop, or this throws.
            return mCallback.isDragEnabled(mAdapter.getItemId(mCardPosition));
        }

        @Override
        public void cardSwipedLeft(View card) {
            cardSwiped(card);
            mCallback.cardSwipedLeft(mAdapter.getItemId(mCardPosition));
        }

        @Override
        public void cardSwipedRight(View card) {
            cardSwiped(card);
            mCallback.cardSwipedRight(mAdapter.getItemId(mCardPosition));
        }

        private void cardSwiped(View card) {
            // The card is taken out of mCards before renderCards, so the rebuild leaves it in the
            // layout while it flies; cardOffScreen removes it later.
            mCards.remove(card);
            mUndoList.addUndo(mCardPosition);
            // The next item becomes the top card; past the last item the deck shows nothing.
            mPosition = mCardPosition + 1;
            renderCards();
        }

        @Override
        public void cardUndo() {
            // unSwipeCard rebuilds the returning card from the adapter
        }

        @Override
        public void cardOffScreen(View card) {
            removeView(card);
        }

        @Override
        public void cardActionDown() {
            // keep a scrolling parent from taking the drag over
            getParent().requestDisallowInterceptTouchEvent(true);
        }

        @Override
        public void cardActionUp() {
            // the parent's intercept flag is cleared with the gesture's end
        }
    }

    /** Moves one card with the finger and sends it off or back on release. */
    private class SwipeListener implements View.OnTouchListener {
        private final View mCard;
        private final SwipeCallback mSwipeCallback;
        private final View mLeftImage, mRightImage;
        private final int mTouchSlop;
        private float mDownX, mDownY;
        private boolean mDragging;

        SwipeListener(View card, SwipeCallback swipeCallback) {
            mCard = card;
            mSwipeCallback = swipeCallback;
            mLeftImage = card.findViewById(mLeftImageId);
            mRightImage = card.findViewById(mRightImageId);
            mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            setAlpha(mLeftImage, 0);
            setAlpha(mRightImage, 0);
            // the card must take the press for the rest of the gesture to reach it
            card.setClickable(true);
            card.setOnTouchListener(this);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // raw coordinates, since the card itself moves under the finger
            float dx = event.getRawX() - mDownX;
            float dy = event.getRawY() - mDownY;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mCard.animate().cancel();
                    // Subtracting the current translation keeps a card that is caught
                    // mid-animation under the finger, so dx starts from where the card already is.
                    mDownX = event.getRawX() - mCard.getTranslationX();
                    mDownY = event.getRawY() - mCard.getTranslationY();
                    mDragging = false;
                    mSwipeCallback.cardActionDown();
                    // the card's own click handling sees the press
                    return false;
                case MotionEvent.ACTION_MOVE:
                    // A drag starts only once the offset exceeds the touch slop and the deck
                    // allows it; until then, each such move asks again.
                    if (!mDragging && Math.hypot(dx, dy) > mTouchSlop && mSwipeCallback.isDragEnabled()) {
                        mDragging = true;
                        // a drag is not a tap: cancel the card's pressed state
                        MotionEvent cancel = MotionEvent.obtain(event);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        v.onTouchEvent(cancel);
                        cancel.recycle();
                    }
                    if (mDragging) {
                        mCard.setTranslationX(dx);
                        mCard.setTranslationY(dy);
                        // The hint fades in with distance. On a 300 px card the threshold is 100,
                        // so dx of 50 gives 0.5 and 100 or more gives 1.
                        float alpha = Math.min(1f, Math.abs(dx) / threshold());
                        setAlpha(mLeftImage, dx < 0 ? alpha : 0);
                        setAlpha(mRightImage, dx > 0 ? alpha : 0);
                        return true;
                    }
                    return false;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mSwipeCallback.cardActionUp();
                    if (!mDragging) {
                        return false;
                    }
                    mDragging = false;
                    // A cancelled gesture never swipes; the card always goes back.
                    boolean release = event.getActionMasked() == MotionEvent.ACTION_UP;
                    if (release && dx < -threshold()) {
                        swipeOut(-1, SWIPE_DURATION);
                    } else if (release && dx > threshold()) {
                        swipeOut(1, SWIPE_DURATION);
                    } else {
                        setAlpha(mLeftImage, 0);
                        setAlpha(mRightImage, 0);
                        mCard.animate().translationX(0).translationY(0).setDuration(RETURN_DURATION).setListener(null);
                    }
                    return true;
            }
            return false;
        }

        private float threshold() {
            // The width is taken as at least 1 px, so the threshold is never 0 before layout; a
            // threshold of 0 would make the alpha Infinity or NaN.
            return Math.max(mCard.getWidth(), 1) / 3f;
        }

        /** direction -1 is left, 1 is right. */
        void swipeOut(int direction, int duration) {
            // The flying card takes no more touches, so it cannot be swiped twice.
            mCard.setOnTouchListener(null);
            setAlpha(direction < 0 ? mLeftImage : mRightImage, 1);
            if (direction < 0) {
                // The callback rebuilds the deck before the animation starts. The new cards are
                // added below this one, which stays on top while it flies.
                mSwipeCallback.cardSwipedLeft(mCard);
            } else {
                mSwipeCallback.cardSwipedRight(mCard);
            }
            // Deck width plus card width moves the card clear of the deck: a 1080 px deck and a
            // 1000 px card give 2080 px.
            mCard.animate().translationX(direction * (getWidth() + mCard.getWidth())).setDuration(duration)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mSwipeCallback.cardOffScreen(mCard);
                        }
                    });
        }
    }
}
