/*
 * Lists the project IDs that have an entry in DebugButton's mConfigMap and opens the matching
 * config screen on tap. The list is created empty in onCreate and refilled from the map in every
 * onResume, so projects registered while this screen was in the background appear on return.
 */
package com.obdetro.debugbutton;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The debug button's entry screen: one row per project with a config, opening the project's own
 * config screen where one is registered and ConfigActivity otherwise.
 */
public class GlobalSettingActivity extends Activity {

    private ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String projectID = mAdapter.getItem(position);
                // A null value for the project, or a missing entry, opens the shared
                // ConfigActivity; either screen gets the projectID extra.
                Class<? extends Activity> configActivity = DebugButton.getInstance().mConfigMap.get(projectID);
                Intent intent = new Intent(GlobalSettingActivity.this, configActivity != null ? configActivity : ConfigActivity.class);
                intent.putExtra("projectID", projectID);
                startActivity(intent);
            }
        });
        setContentView(listView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        List<String> projects = new ArrayList<>(DebugButton.getInstance().mConfigMap.keySet());
        // Sorted alphabetically so the rows keep a fixed order whatever order the map's key set
        // yields.
        Collections.sort(projects);
        // Cleared first so that each resume shows the current keys once, with no duplicates from
        // an earlier resume.
        mAdapter.clear();
        mAdapter.addAll(projects);
    }
}
