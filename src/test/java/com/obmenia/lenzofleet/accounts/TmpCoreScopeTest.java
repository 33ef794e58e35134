package com.obmenia.lenzofleet.accounts;

import android.accounts.Account;
import android.app.Activity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TmpCoreScopeTest {
    @Test
    public void scope() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        android.accounts.AccountManager.get(a).addAccountExplicitly(new Account("x@y.z", "com.obmenia.lenzofleet"), "pw", null);
        AuthenticatedUserTask<String> t = new AuthenticatedUserTask<String>(a) {
            @Override protected String run(Account acc) throws Exception {
                com.obmenia.lenzofleet.core.client.ObmeniaClient c = roboguice.RoboGuice.getInjector(getContext()).getInstance(com.obmenia.lenzofleet.core.client.ObmeniaClient.class);
                c.configureRequest(com.github.kevinsawicki.http.HttpRequest.get("http://127.0.0.1:1/"));
                return acc.name + "/" + ((com.obmenia.lenzofleet.accounts.AccountClient) c).getPassword();
            }
        };
        assertEquals("x@y.z/pw", t.call());
    }
}
