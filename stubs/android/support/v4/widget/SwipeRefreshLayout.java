// Stand-in for the support library's android.support.v4.widget.SwipeRefreshLayout, which
// support-v4 r7 lacks. A layout around one scrolling child: a downward pull while the child is
// at its top starts a refresh (refreshing set, mListener.onRefresh() called); while refreshing, a
// thin bar in the colour scheme is drawn along the top. RefreshLayout reads the private field
// mListener by reflection, so its name and type must stay.
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class SwipeRefreshLayout extends ViewGroup {
	private OnRefreshListener mListener;
	private boolean mRefreshing;
	private int[] mColors = {0xff33b5e5};
	private final Paint mPaint = new Paint();
	private final int mTouchSlop;
	private final int mBarHeight;
	private float mDownY;
	private boolean mPulled;

	public interface OnRefreshListener {
		void onRefresh();
	}

	public SwipeRefreshLayout(Context context) {
		this(context, null);
	}

	public SwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mBarHeight = Math.max(1, (int) (4 * getResources().getDisplayMetrics().density));
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	public void setRefreshing(boolean refreshing) {
		mRefreshing = refreshing;
		invalidate();
	}

	public boolean isRefreshing() {
		return mRefreshing;
	}

	public void setColorSchemeColors(int... colors) {
		mColors = colors;
		invalidate();
	}

	/** True when the child can scroll further up, so a downward drag scrolls it instead. */
	private boolean canChildScrollUp() {
		return getChildCount() > 0 && getChildAt(0).canScrollVertically(-1);
	}

	/** Follows the gesture; true once this gesture has started a refresh. */
	private boolean trackPull(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mPulled = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// A drag just past the touch slop starts a refresh here, mid-move. The support
			// library's layout needs a much longer pull before it refreshes.
			if (!mPulled && !mRefreshing && isEnabled() && !canChildScrollUp()
					&& ev.getY() - mDownY > mTouchSlop) {
				mPulled = true;
				setRefreshing(true);
				if (mListener != null) {
					mListener.onRefresh();
				}
			}
			break;
		}
		return mPulled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return trackPull(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		trackPull(ev);
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);
		int childWidth = MeasureSpec.makeMeasureSpec(Math.max(0, width - getPaddingLeft() - getPaddingRight()), MeasureSpec.EXACTLY);
		int childHeight = MeasureSpec.makeMeasureSpec(Math.max(0, height - getPaddingTop() - getPaddingBottom()), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(childWidth, childHeight);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + child.getMeasuredWidth(),
					getPaddingTop() + child.getMeasuredHeight());
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mRefreshing && mColors.length > 0) {
			float part = (float) getWidth() / mColors.length;
			for (int i = 0; i < mColors.length; i++) {
				mPaint.setColor(mColors[i]);
				canvas.drawRect(i * part, 0, (i + 1) * part, mBarHeight, mPaint);
			}
		}
	}
}
