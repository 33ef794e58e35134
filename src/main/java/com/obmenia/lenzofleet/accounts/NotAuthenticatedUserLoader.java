package com.obmenia.lenzofleet.accounts;

import android.content.Context;

import com.github.kevinsawicki.wishlist.AsyncLoader;

/**
 * Loader that runs {@link #load()} in the background without entering the account scope, and
 * keeps the last result to hand back on restart.
 *
 * @param <D> type of the loaded data
 */
public abstract class NotAuthenticatedUserLoader<D> extends AsyncLoader<D> {

	/**
	 * @param context
	 */
	public NotAuthenticatedUserLoader(final Context context) {
		super(context);
	}

	@Override
	public D loadInBackground() {
		return load();
	}

	/**
	 * Load data
	 *
	 * @return data
	 */
	public abstract D load();
}
