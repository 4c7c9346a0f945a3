// Stand-in for the kankan wheel widget's WheelView: a small working replacement written from this app's calls.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of texts: the current item is drawn in the middle between its neighbours.
 * Dragging moves the items with the finger, a fling keeps them moving (Scroller), and when the
 * movement ends the wheel settles on the nearest item. A cyclic wheel wraps around from the last
 * item to the first. Scroll listeners hear onScrollingStarted when a drag or fling begins and
 * onScrollingFinished once the wheel has settled; getCurrentItem then gives the item in the
 * middle.
 *
 * Each item is 40 dp high whatever the view's height; moving the finger up by n item heights
 * turns the wheel n items forward (to higher indices). Fling and settle animations run on
 * Handler posts on the main looper.
 */
public class WheelView extends View {
	private static final int ITEM_HEIGHT_DP = 40;
	private static final int TEXT_SIZE_SP = 20;
	private static final int SETTLE_DURATION_MS = 400;
	private static final int FRAME_MS = 16;

	private NumericWheelAdapter adapter;
	private int visibleItems = 5;
	private boolean cyclic;
	private int currentItem;
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	private final int itemHeight;
	/** How far in pixels the items are moved down from their resting place, |offset| < itemHeight. */
	private int scrollingOffset;
	private boolean scrolling;
	private boolean settling;
	private int lastScrollerY;

	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint();
	private final Scroller scroller;
	private final GestureDetector gestureDetector;
	private final Handler animationHandler = new Handler(Looper.getMainLooper());

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		itemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ITEM_HEIGHT_DP,
				getResources().getDisplayMetrics());
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP,
				getResources().getDisplayMetrics());
		textPaint.setTextSize(textSize);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setColor(Color.GRAY);
		currentPaint.setTextSize(textSize);
		currentPaint.setTextAlign(Paint.Align.CENTER);
		currentPaint.setColor(Color.BLACK);
		linePaint.setColor(Color.LTGRAY);
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// a touch stops a running fling or settle
				animationHandler.removeCallbacks(animationStep);
				scroller.forceFinished(true);
				settling = false;
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				startScrolling();
				doScroll((int) -distanceY);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				startScrolling();
				lastScrollerY = 0;
				scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -0x7FFFFFF, 0x7FFFFFF);
				animationHandler.post(animationStep);
				return true;
			}
		});
	}

	public void setAdapter(NumericWheelAdapter adapter) {
		this.adapter = adapter;
		scrollingOffset = 0;
		requestLayout();
		invalidate();
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	/** Moves straight to the item, without scroll notifications. */
	public void setCurrentItem(int index) {
		int count = getItemsCount();
		if (count == 0)
			return;
		if (cyclic) {
			index %= count;
			if (index < 0)
				index += count;
		} else {
			index = Math.max(0, Math.min(count - 1, index));
		}
		animationHandler.removeCallbacks(animationStep);
		scroller.forceFinished(true);
		currentItem = index;
		scrollingOffset = 0;
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	private int getItemsCount() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	private void startScrolling() {
		if (!scrolling) {
			scrolling = true;
			for (OnWheelScrollListener l : new ArrayList<OnWheelScrollListener>(scrollingListeners))
				l.onScrollingStarted(this);
		}
	}

	private void finishScrolling() {
		invalidate();
		if (scrolling) {
			scrolling = false;
			for (OnWheelScrollListener l : new ArrayList<OnWheelScrollListener>(scrollingListeners))
				l.onScrollingFinished(this);
		}
	}

	/** Moves the items down by delta pixels (up when negative), stepping currentItem as they pass. */
	private void doScroll(int delta) {
		int count = getItemsCount();
		if (count == 0)
			return;
		scrollingOffset += delta;
		int steps = scrollingOffset / itemHeight;
		int pos = currentItem - steps;
		scrollingOffset -= steps * itemHeight;
		if (cyclic) {
			pos %= count;
			if (pos < 0)
				pos += count;
		} else {
			// nothing beyond the first and last items
			if (pos < 0 || pos > count - 1) {
				pos = Math.max(0, Math.min(count - 1, pos));
				scrollingOffset = 0;
			}
			if ((pos == 0 && scrollingOffset > 0) || (pos == count - 1 && scrollingOffset < 0))
				scrollingOffset = 0;
		}
		currentItem = pos;
		invalidate();
	}

	/** Scrolls to the nearest item, then reports the end of scrolling. */
	private void settle() {
		int offset = scrollingOffset;
		int target = -offset;
		if (Math.abs(offset) > itemHeight / 2)
			target = offset > 0 ? itemHeight - offset : -itemHeight - offset;
		if (target == 0) {
			finishScrolling();
			return;
		}
		settling = true;
		lastScrollerY = 0;
		scroller.startScroll(0, 0, 0, target, SETTLE_DURATION_MS);
		animationHandler.post(animationStep);
	}

	private final Runnable animationStep = new Runnable() {
		public void run() {
			if (scroller.computeScrollOffset()) {
				int y = scroller.getCurrY();
				int delta = y - lastScrollerY;
				lastScrollerY = y;
				if (delta != 0)
					doScroll(delta);
				animationHandler.postDelayed(this, FRAME_MS);
			} else if (settling) {
				settling = false;
				finishScrolling();
			} else {
				// a fling has ended
				settle();
			}
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getItemsCount() == 0)
			return super.onTouchEvent(event);
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN && getParent() != null)
			getParent().requestDisallowInterceptTouchEvent(true);
		boolean flung = gestureDetector.onTouchEvent(event) && action == MotionEvent.ACTION_UP
				&& !scroller.isFinished();
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && !flung && scrolling)
			settle();
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float textWidth = 0;
		int count = getItemsCount();
		if (count > 0) {
			textWidth = Math.max(currentPaint.measureText(adapter.getItem(0)),
					currentPaint.measureText(adapter.getItem(count - 1)));
		}
		int width = (int) textWidth + itemHeight + getPaddingLeft() + getPaddingRight();
		int height = visibleItems * itemHeight + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
				resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getItemsCount();
		if (count == 0)
			return;
		float centerX = getWidth() / 2f;
		float centerY = getHeight() / 2f;
		int half = visibleItems / 2 + 1;
		for (int i = -half; i <= half; i++) {
			int index = currentItem + i;
			if (cyclic) {
				index %= count;
				if (index < 0)
					index += count;
			} else if (index < 0 || index >= count) {
				continue;
			}
			Paint p = i == 0 ? currentPaint : textPaint;
			float y = centerY + i * itemHeight + scrollingOffset;
			float baseline = y - (p.descent() + p.ascent()) / 2;
			canvas.drawText(adapter.getItem(index), centerX, baseline, p);
		}
		canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
		canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);
	}
}
