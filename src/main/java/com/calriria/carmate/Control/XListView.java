/*
 * Turns vertical drags into a growing header and turns the release into refresh or load-more
 * callbacks. onTouchEvent follows the finger's raw Y through a gesture and resizes the header
 * content through setHeaderHeight. On release it calls startRefresh or startLoadMore, which set a
 * busy flag and call the listener. While a flag is set, no second refresh or load-more can start,
 * so the owner must call stopRefresh or stopLoadMore when its work ends. The footer row goes in
 * with the first setAdapter call.
 */
package com.calriria.carmate.Control;

import Tools.Trans;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calriria.carmate.R;

/**
 * A list with a pull-to-refresh header and a load-more footer. The header is the list's first row,
 * so the adapter's rows start at position 1.
 */
public class XListView extends ListView {

	/**
	 * Both callbacks come from touch handling (the end of a drag or a footer tap), and each should
	 * be answered with stopRefresh or stopLoadMore.
	 */
	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private IXListViewListener mListener;
	private View mHeaderContent, mHeaderArrow, mFooterContent;
	private final View mFooterView;
	private TextView mHeaderHint, mHeaderTime, mFooterHint;
	private ProgressBar mHeaderProgress, mFooterProgress;
	private boolean mEnablePullRefresh = true, mPullRefreshing = false;
	private boolean mEnablePullLoad = false, mPullLoading = false, mFooterAdded = false;
	/**
	 * Height the header must pass at release to start a refresh, and the height it keeps while
	 * refreshing.
	 */
	private final int mHeaderHeight;
	/**
	 * mLastY is the last raw Y of a gesture (-1 between gestures); mMoved adds up the signed
	 * movement since the finger went down, negative when dragging up.
	 */
	private float mLastY = -1, mMoved = 0;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHeaderHeight = Trans.GetPX(60, context);
		LayoutInflater inflater = LayoutInflater.from(context);
		View header = inflater.inflate(R.layout.include_xlistview_header, null);
		mHeaderContent = header.findViewById(R.id.xlistview_header_content);
		mHeaderArrow = header.findViewById(R.id.xlistview_header_arrow);
		mHeaderHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) header.findViewById(R.id.xlistview_header_time);
		mHeaderProgress = (ProgressBar) header.findViewById(R.id.xlistview_header_progressbar);
		setHeaderHeight(0);
		// Added with null data and not selectable, so the list ignores taps on it; it takes
		// position 0.
		addHeaderView(header, null, false);

		View footer = inflater.inflate(R.layout.include_xlistview_footer, null);
		mFooterContent = footer.findViewById(R.id.xlistview_footer_content);
		mFooterHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterProgress = (ProgressBar) footer.findViewById(R.id.xlistview_footer_progressbar);
		// A footer tap goes through the same guards in startLoadMore as the upward drag.
		mFooterContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		mFooterContent.setVisibility(View.GONE);
		mFooterView = footer;
	}


	@Override
	public void setAdapter(ListAdapter adapter) {
		// The footer goes in once, before the first adapter, so it stays the last row.
		if (!mFooterAdded) {
			mFooterAdded = true;
			addFooterView(mFooterView, null, false);
		}
		super.setAdapter(adapter);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		// Only the content is hidden, but onTouchEvent also checks mEnablePullRefresh, so a
		// disabled header never grows.
		mHeaderContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		// Enabling or disabling also resets the footer to its idle hint with no spinner.
		mFooterContent.setVisibility(enable ? View.VISIBLE : View.GONE);
		mFooterHint.setText(R.string.xlistview_footer_hint_normal);
		mFooterProgress.setVisibility(View.INVISIBLE);
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText(time);
	}

	public void stopRefresh() {
		// The flag is cleared before the resize, so setHeaderHeight picks the normal hint and
		// shows the arrow again.
		if (mPullRefreshing) {
			mPullRefreshing = false;
			setHeaderHeight(0);
		}
	}

	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			mFooterHint.setText(R.string.xlistview_footer_hint_normal);
			mFooterProgress.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * With mHeaderHeight 120, a height of 130 shows the ready hint and 100 shows the normal one;
	 * during a refresh the loading hint and spinner replace the arrow.
	 */
	private void setHeaderHeight(int height) {
		mHeaderContent.getLayoutParams().height = height;
		mHeaderContent.requestLayout();
		if (mPullRefreshing) {
			mHeaderHint.setText(R.string.xlistview_header_hint_loading);
		} else {
			mHeaderHint.setText(height > mHeaderHeight ? R.string.xlistview_header_hint_ready : R.string.xlistview_header_hint_normal);
		}
		mHeaderArrow.setVisibility(mPullRefreshing ? View.INVISIBLE : View.VISIBLE);
		mHeaderProgress.setVisibility(mPullRefreshing ? View.VISIBLE : View.INVISIBLE);
	}

	private void startRefresh() {
		// The flag is set first so the resize shows the loading state, and the header stays open
		// until stopRefresh.
		mPullRefreshing = true;
		setHeaderHeight(mHeaderHeight);
		if (mListener != null)
			mListener.onRefresh();
	}

	private void startLoadMore() {
		// A second tap or drag while loading does not call onLoadMore again.
		if (!mEnablePullLoad || mPullLoading)
			return;
		mPullLoading = true;
		mFooterHint.setText(R.string.xlistview_header_hint_loading);
		mFooterProgress.setVisibility(View.VISIBLE);
		if (mListener != null)
			mListener.onLoadMore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			mMoved = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			mMoved += dy;
			int visible = mHeaderContent.getLayoutParams().height;
			// The header grows only at the top of the list and when no refresh is running; once it
			// is open it also follows upward moves back down to 0. Returning true keeps the list
			// from scrolling while the header changes size.
			if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0 && (visible > 0 || dy > 0)) {
				// The drag is damped by 1.8: a 90 px pull on a closed header gives 50 px, and
				// shrinking stops at 0.
				setHeaderHeight(Math.max(0, (int) (visible + dy / 1.8f)));
				return true;
			}
			break;
		// Every action other than down and move, cancel included, ends the gesture here.
		default:
			// A pull down far enough refreshes; a pull up at the end of the list loads more.
			if (!mPullRefreshing) {
				if (mEnablePullRefresh && mHeaderContent.getLayoutParams().height > mHeaderHeight)
					startRefresh();
				else
					setHeaderHeight(0);
			}
			// Over the whole gesture the finger must have risen more than the threshold (with 120,
			// a total of -150 qualifies), and the last row, which is the footer, must be on
			// screen.
			if (mMoved < -mHeaderHeight && getLastVisiblePosition() == getCount() - 1)
				startLoadMore();
			mLastY = -1;
			break;
		}
		// Moves that were not used and all releases still reach ListView, so scrolling and item
		// clicks keep working.
		return super.onTouchEvent(ev);
	}
}
