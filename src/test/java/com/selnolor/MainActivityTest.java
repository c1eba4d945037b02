package com.selnolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.selnolor.activity.DiscountListFragment;
import com.selnolor.activity.GuideListFragment;
import com.selnolor.activity.MainActivity;
import com.selnolor.activity.MyAccountFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTestCase {

    @Test
    public void startsOnDiscountsAndSwitchesTabs() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> current(main) instanceof DiscountListFragment);
        waitFor(() -> ((ListView) main.findViewById(R.id.list)).getAdapter().getCount() > 1);

        main.findViewById(R.id.tab_guide).performClick();
        waitFor(() -> current(main) instanceof GuideListFragment);
        waitFor(() -> ((ListView) main.findViewById(R.id.list)).getAdapter().getCount() > 1);
        assertEquals("攻略", ((TextView) main.findViewById(R.id.nav_titlie)).getText().toString());

        main.findViewById(R.id.tab_account).performClick();
        waitFor(() -> current(main) instanceof MyAccountFragment);
        assertTrue(main.findViewById(R.id.btn_login).isShown());
    }

    private static Object current(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
