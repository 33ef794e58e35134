package com.obmenia.lenzofleet.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;

import com.google.inject.Inject;

import java.io.IOException;
import java.util.concurrent.Executor;

import roboguice.inject.ContextScope;
import roboguice.util.RoboAsyncTask;

/**
 * Task for accessing user information using their stored authentication
 * information
 *
 * @param <ResultT> type of result
 */
public abstract class AuthenticatedUserTask<ResultT> extends RoboAsyncTask<ResultT> {

	@Inject
	private AccountScope accountScope;

    @Inject
    private ContextScope contextScope;

	@Inject
	private Activity activity;

	/**
	 * Create authenticated user task for context
	 *
	 * @param context
	 */
	protected AuthenticatedUserTask(Context context) {
		super(context);
	}

	/**
	 * Create authenticated user task for context and executor
	 *
	 * @param context
	 * @param executor
	 */
    public AuthenticatedUserTask(Context context, Executor executor) {
        super(context,executor);
    }

	/**
	 * Run the task
	 *
	 * @param activeAccount
	 * @return result
	 * @throws Exception
	 */

	protected abstract ResultT run(Account activeAccount) throws Exception;

	/**
	 * Final so subclasses supply only run; the scopes are always entered before it and exited
	 * after it.
	 */
	@Override
	public final ResultT call() throws Exception {
		// Account lookup uses the injected activity, not the context passed to the constructor.
		final AccountManager accountManager = AccountManager.get(activity);
		final Account account = AccountUtils.getAccount(accountManager,
				activity);
		// The account scope wraps the context scope, so the context scope is exited first.
		accountScope.enterWith(account, accountManager);
		try {
            contextScope.enter(getContext());
            try {
                return run(account);
            } catch (IOException e) {
                // Retry once after refreshing the account when unauthorized
                if (AccountUtils.isUnauthorized(e)) {
                    // If the refresh fails, the original exception is rethrown. A failure in the
                    // retry propagates with no further retry.
                    if (AccountUtils.updateAccount(account, activity))
                        return run(account);
                }
                throw e;
            }   finally {
                contextScope.exit(getContext());
            }
		} finally {
			accountScope.exit();
		}
	}

}
