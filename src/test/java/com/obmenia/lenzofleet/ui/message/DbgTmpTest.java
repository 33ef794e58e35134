package com.obmenia.lenzofleet.ui.message;

import android.view.View;
import android.view.ViewGroup;
import com.obmenia.lenzofleet.Fleet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DbgTmpTest {
    static void dump(View v, String ind) {
        System.out.println(ind + v.getClass().getSimpleName() + " id=" + (v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "-"));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
    }
    @Test
    public void dbg() throws Exception {
        Fleet.start();
        Fleet.signIn("promoter1", "promoter123");
        ReceivedListActivity a = Robolectric.buildActivity(ReceivedListActivity.class).setup().get();
        System.out.println("FRAGS " + a.getSupportFragmentManager().getFragments());
        dump(a.getWindow().getDecorView(), "");
        Fleet.stop();
    }
}
