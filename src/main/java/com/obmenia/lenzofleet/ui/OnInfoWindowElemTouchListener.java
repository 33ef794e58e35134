package com.obmenia.lenzofleet.ui;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.androidmapsextensions.Marker;

/**
 * A class, instances of which allow to receive callbacks from buttons in an
 * InfoWindow.
 * 
 */
public abstract class OnInfoWindowElemTouchListener implements
		View.OnTouchListener {
	private final View view;
	private Marker marker;
	private float releaseX, releaseY;
	private final Handler handler = new Handler();
	private boolean pressed = false;

	public OnInfoWindowElemTouchListener(View view) {
		this.view = view;
	}

	public void setMarker(Marker marker) {
		this.marker = marker;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (0 <= event.getX() && event.getX() <= view.getWidth()
				&& 0 <= event.getY() && event.getY() <= view.getHeight()) {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				startPress();
				break;

			// We need to delay releasing of the view a little so it shows the
			// pressed state on the screen
			case MotionEvent.ACTION_UP:
				releaseX = event.getX();
				releaseY = event.getY();
				// A 150 ms delay so the pressed state is drawn before the click is confirmed.
				handler.postDelayed(confirmClickRunnable, 150);
				break;

			case MotionEvent.ACTION_CANCEL:
				endPress();
				break;
			default:
				break;
			}
		} else {
			// If the touch goes outside of the view's area
			// (like when moving finger out of the pressed button)
			// just release the press
			endPress();
		}
		// Returns false so the event is not consumed here.
		return false;
	}

	private void startPress() {
		if (!pressed) {
			pressed = true;
			// Drops a confirm still pending from an earlier release.
			handler.removeCallbacks(confirmClickRunnable);
			// Shows the info window again so it is drawn with the new press state.
			if (marker != null)
				marker.showInfoWindow();
		}
	}

	private boolean endPress() {
		if (pressed) {
			this.pressed = false;
			handler.removeCallbacks(confirmClickRunnable);
			if (marker != null)
				marker.showInfoWindow();
			return true;
		} else
			return false;
	}

	private final Runnable confirmClickRunnable = new Runnable() {
		public void run() {
			// Fires only if the press is still active, so a cancel or a move outside the view
			// produces no click.
			if (endPress()) {
				// The hit zone is the right fifth and bottom third, using integer division. For a
				// 200x90 view the limits are 160 and 60, so a release at (170, 70) passes true.
				float width_area = (view.getWidth() - view.getWidth() / 5);
				float height_area = (view.getHeight() - view.getHeight() / 3);
				if (releaseX >= width_area && releaseY >= height_area)
					onClickConfirmed(view, marker, true);
				else
					onClickConfirmed(view, marker, false);
			}
		}
	};

	/**
	 * This is called after a successful click
	 */
	protected abstract void onClickConfirmed(View v, Marker marker,
			boolean infowindow);
}
