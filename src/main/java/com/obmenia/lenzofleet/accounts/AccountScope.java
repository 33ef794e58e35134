package com.obmenia.lenzofleet.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.google.inject.AbstractModule;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.OutOfScopeException;
import com.google.inject.Provider;
import com.google.inject.Scope;

import java.util.HashMap;
import java.util.Map;

/**
 * Guice scope for the account a task runs with. {@link #enterWith(Account, AccountManager)} seeds
 * the {@link ObmeniaAccount} for the calling thread until {@link #exit()}; objects of this scope
 * are kept per thread while it is entered.
 */
public class AccountScope implements Scope {

	private static final Key<ObmeniaAccount> ACCOUNT_KEY = Key.get(ObmeniaAccount.class);

	/**
	 * @return module that binds this scope and the scoped {@link ObmeniaAccount}
	 */
	public static Module module() {
		return new AbstractModule() {
			@Override
			protected void configure() {
				AccountScope scope = new AccountScope();
				bind(AccountScope.class).toInstance(scope);
				bind(ACCOUNT_KEY).toProvider(new Provider<ObmeniaAccount>() {
					@Override
					public ObmeniaAccount get() {
						throw new IllegalStateException("ObmeniaAccount is only seeded by AccountScope.enterWith");
					}
				}).in(scope);
			}
		};
	}

	private final ThreadLocal<Map<Key<?>, Object>> values = new ThreadLocal<Map<Key<?>, Object>>();

	/**
	 * Enter the scope with the account for the calling thread
	 *
	 * @param account
	 * @param accountManager
	 */
	public void enterWith(final Account account, final AccountManager accountManager) {
		if (values.get() != null)
			throw new IllegalStateException("A scoping block is already in progress");
		Map<Key<?>, Object> map = new HashMap<Key<?>, Object>();
		map.put(ACCOUNT_KEY, new ObmeniaAccount(account, accountManager));
		values.set(map);
	}

	/**
	 * Exit the scope of the calling thread
	 */
	public void exit() {
		if (values.get() == null)
			throw new IllegalStateException("No scoping block in progress");
		values.remove();
	}

	@Override
	public <T> Provider<T> scope(final Key<T> key, final Provider<T> unscoped) {
		return new Provider<T>() {
			@Override
			@SuppressWarnings("unchecked")
			public T get() {
				Map<Key<?>, Object> map = values.get();
				if (map == null)
					throw new OutOfScopeException("Cannot access " + key + " outside of the account scope");
				T current = (T) map.get(key);
				if (current == null && !map.containsKey(key)) {
					current = unscoped.get();
					map.put(key, current);
				}
				return current;
			}
		};
	}

	@Override
	public String toString() {
		return "AccountScope";
	}
}
