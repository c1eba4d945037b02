/*
 * Hosts one content fragment at a time in the container and swaps it when a tab view is clicked;
 * each tab's tag holds a fragment class name. The discount tab is shown on first launch.
 */
package com.selnolor.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.selnolor.R;
import com.umeng.analytics.MobclickAgent;

public class MainActivity extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // On recreation this is skipped, because the fragment manager restores the previous
        // fragment itself.
        if (savedInstanceState == null) {
            onTabClicked(findViewById(R.id.tab_discount));
        }
    }

    /** Shows the fragment that the tab's tag names. */
    public void onTabClicked(View tab) {
        // The tag must be a fully qualified Fragment class name; each click makes a new instance
        // with no arguments.
        Fragment fragment = Fragment.instantiate(this, (String) tab.getTag());
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
