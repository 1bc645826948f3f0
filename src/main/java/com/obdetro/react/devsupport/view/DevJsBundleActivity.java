/*
 * Shows one scrolling screen that switches between two pages: a list page and the settings page of
 * one entry. The list page has an add form above the list of hybridId settings. All three views
 * get the same list, loaded once from RNXDevSettingImpl.getSettingsList, and call back into this
 * activity through DevJsBundlerHandler. Tapping an entry fills the settings page and swaps it in.
 * Coming back from that page, or adding an entry, has the list redraw itself.
 */
package com.obdetro.react.devsupport.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.facebook.rn30.react.R;
import com.obdetro.react.devsupport.RNXDevSettingImpl;

import java.util.List;

/**
 * Hosts the JS bundle source views: the hybridId list with its add form, and the settings of the
 * hybridId tapped in the list.
 */
public class DevJsBundleActivity extends Activity implements DevJsBundlerHandler {
    /**
     * The one list handed to the add, list and setting views; the list view is redrawn from it
     * after an add and after leaving the settings page.
     */
    private List<RNXDevSettingImpl> mHybridIdDetails;
    private View mListPage;
    private ReactJsBundleListView mListView;
    private ReactJsBundleSettingView mSettingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.pub_react_dev_jsbundle);
        mHybridIdDetails = RNXDevSettingImpl.getSettingsList(this);

        ReactJsBundleAddView addView = new ReactJsBundleAddView(this);
        addView.setData(mHybridIdDetails, this);
        mListView = new ReactJsBundleListView(this);
        mListView.setOrientation(LinearLayout.VERTICAL);
        mListView.setData(mHybridIdDetails, this);
        LinearLayout listPage = new LinearLayout(this);
        listPage.setOrientation(LinearLayout.VERTICAL);
        listPage.addView(addView);
        listPage.addView(mListView);
        mListPage = listPage;

        mSettingView = new ReactJsBundleSettingView(this);
        // Starts hidden, so the list page shows first; the handlers below keep exactly one of the
        // two pages visible.
        mSettingView.setVisibility(View.GONE);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(mListPage);
        root.addView(mSettingView);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(root);
        setContentView(scrollView);
    }

    @Override
    public void onItemHybridIdClick(Integer index) {
        // index is a position in mHybridIdDetails. The settings view is refilled on every tap, so
        // it always shows the entry chosen last.
        mSettingView.setData(mHybridIdDetails, index, this);
        mListPage.setVisibility(View.GONE);
        mSettingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackFromView() {
        mSettingView.setVisibility(View.GONE);
        mListPage.setVisibility(View.VISIBLE);
        mListView.reflashData();
    }

    @Override
    public void onAddHybridId() {
        mListView.reflashData();
    }

    @Override
    public void onBackPressed() {
        // While the settings page is up, back goes to that view instead of closing the activity.
        // Only on the list page does back reach the system and finish it.
        if (mSettingView.getVisibility() == View.VISIBLE) {
            mSettingView.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }
}
