package com.obmenia.lenzofleet.loader;

import android.content.Context;
import android.util.Log;

import com.obmenia.lenzofleet.accounts.NotAuthenticatedUserLoader;

/**
 * A {@link NotAuthenticatedUserLoader} that stores a reference to any exception thrown in {@link #loadData()}
 * 
 * @param <D> type of the loaded data
 */
public abstract class ThrowableLoader2<D> extends NotAuthenticatedUserLoader<D> {

	private static final String TAG = "ThrowableLoader";

	private final D data;

	private Exception exception;

	/**
	 * @param context
	 * @param data value returned when loading fails
	 */
	public ThrowableLoader2(final Context context, final D data) {
		super(context);
		this.data = data;
	}

	@Override
	public D load() {
		// Cleared on each load so getException reflects only the latest attempt.
		exception = null;
		D result;
		try {
			result = loadData();
		} catch (Exception e) {
			Log.d(TAG, "Exception loading data", e);
			exception = e;
			// Failure returns the fallback given to the constructor instead of throwing. Callers
			// must check getException to tell a failure from a real result.
			result = data;
		}
		return result;
	}

	/**
	 * Load data
	 * 
	 * @return loaded data
	 * @throws Exception
	 */
	public abstract D loadData() throws Exception;

	/**
	 * Get exception thrown by {@link #loadData()} if any
	 * 
	 * @return exception or null
	 */
	public Exception getException() {
		return exception;
	}

	/**
	 * Clear the stored exception
	 * 
	 * @return the exception that was stored, or null
	 */
	public Exception clearException() {
		// Reads and resets in one call so a stored error is reported once.
		Exception throwable = exception;
		exception = null;
		return throwable;
	}
}
