package com.obmenia.lenzofleet;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.obmenia.lenzofleet.core.client.DefaultClient;
import com.obmenia.lenzofleet.core.client.ObmeniaClient;
import com.obmenia.lenzofleet.core.domain.User;
import com.obmenia.lenzofleet.core.service.PublicService;
import com.obmenia.lenzofleet.core.service.UserService;

/**
 * Builds services on the clients from ObmeniaModule. UserService gets the account-bound client and
 * PublicService the account-free default client.
 */
public class ServicesModule extends AbstractModule {

	@Override
	protected void configure() {

	}

	@Provides
	UserService userService(ObmeniaClient client) {
		return new UserService(client);
	}
	
	@Provides
	User currentUser(UserService userService) throws Exception {
		return null;
	}
	
	@Provides
	PublicService publicService(DefaultClient client) {
		return new PublicService(client);
	}
	
}
