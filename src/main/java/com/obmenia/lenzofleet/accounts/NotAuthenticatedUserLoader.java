package com.obmenia.lenzofleet.accounts;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loader that runs {@link #load()} in the background without entering the account scope, and
 * keeps the last result to hand back on restart.
 *
 * @param <D> type of the loaded data
 */
public abstract class NotAuthenticatedUserLoader<D> extends AsyncTaskLoader<D> {

	private D data;

	/**
	 * @param context
	 */
	public NotAuthenticatedUserLoader(final Context context) {
		super(context);
	}

	@Override
	protected void onStartLoading() {
		if (data != null)
			deliverResult(data);
		if (takeContentChanged() || data == null)
			forceLoad();
	}

	@Override
	public D loadInBackground() {
		return load();
	}

	@Override
	public void deliverResult(final D data) {
		if (isReset())
			return;
		this.data = data;
		if (isStarted())
			super.deliverResult(data);
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		data = null;
	}

	/**
	 * Load data
	 *
	 * @return data
	 */
	public abstract D load();
}
