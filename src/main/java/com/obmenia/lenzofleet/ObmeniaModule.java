/*
 * Guice module that installs ServicesModule and the account-scope module. It provides two HTTP
 * clients: an account-bound AccountClient and a DefaultClient that needs only the device UDID.
 */
package com.obmenia.lenzofleet;

import com.google.inject.AbstractModule;
import com.google.inject.Provider;
import com.google.inject.Provides;
import com.obmenia.lenzofleet.accounts.AccountClient;
import com.obmenia.lenzofleet.accounts.AccountScope;
import com.obmenia.lenzofleet.accounts.ObmeniaAccount;
import com.obmenia.lenzofleet.core.client.DefaultClient;
import com.obmenia.lenzofleet.core.client.ObmeniaClient;
import com.obmenia.lenzofleet.core.service.UdidProvider;

public class ObmeniaModule extends AbstractModule {

	public ObmeniaModule() {
	}

	@Override
	protected void configure() {
		install(new ServicesModule());
		install(AccountScope.module());
	}

	@Provides
	ObmeniaClient client(Provider<ObmeniaAccount> account, UdidProvider udid) {
		return new AccountClient(account, udid);
	}
	
	@Provides
	DefaultClient defaultClient(UdidProvider udid) {
		return new DefaultClient( udid);
	}
}
