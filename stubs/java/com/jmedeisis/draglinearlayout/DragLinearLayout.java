// Replacement for the DragLinearLayout library: a vertical LinearLayout whose children are reordered by dragging their handle.
package com.jmedeisis.draglinearlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class DragLinearLayout extends LinearLayout {

	/**
	 * Told right before the dragged view (first) and its neighbour (second) change places.
	 */
	public interface OnViewSwapListener {
		void onSwap(View firstView, int firstPosition, View secondView, int secondPosition);
	}

	private OnViewSwapListener swap_listener = null;
	private ScrollView container_scroll_view = null;
	private float drag_start_y;

	public DragLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setOnViewSwapListener(OnViewSwapListener listener) {
		swap_listener = listener;
	}

	/**
	 * The scroll view that must not scroll while a child is dragged; by default the parent.
	 */
	public void setContainerScrollView(ScrollView scroll_view) {
		container_scroll_view = scroll_view;
	}

	public void addDragView(View child, View drag_handle) {
		addView(child);
		setViewDraggable(child, drag_handle);
	}

	public void removeDragView(View child) {
		removeView(child);
	}

	public void setViewDraggable(final View child, View drag_handle) {
		drag_handle.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					drag_start_y = event.getRawY();
					ViewParent scrolling = container_scroll_view != null ? container_scroll_view : getParent();
					scrolling.requestDisallowInterceptTouchEvent(true);
					return true;
				case MotionEvent.ACTION_MOVE:
					drag(child, event.getRawY() - drag_start_y);
					return true;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					child.setTranslationY(0);
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * The child follows the finger; once past half of its neighbour it takes the neighbour's
	 * place. The neighbour is the one moved, so the dragged child keeps the touch.
	 */
	private void drag(View child, float dy) {
		int position = indexOfChild(child);
		int other = dy > 0 ? position + 1 : position - 1;
		if (position >= 0 && other >= 0 && other < getChildCount()
				&& Math.abs(dy) > getChildAt(other).getHeight() / 2f) {
			View neighbour = getChildAt(other);
			if (swap_listener != null) {
				swap_listener.onSwap(child, position, neighbour, other);
			}
			removeViewAt(other);
			addView(neighbour, position);
			float shift = dy > 0 ? neighbour.getHeight() : -neighbour.getHeight();
			drag_start_y += shift;
			dy -= shift;
		}
		child.setTranslationY(dy);
	}
}
