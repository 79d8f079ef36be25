package com.mivorio.dev781143.app1039984;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's first page: the screens of R.array.launcher_screens by their titles; a tap opens one.
 */
public class LauncherActivity extends ListActivity {
    private String[] screens;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screens = getResources().getStringArray(R.array.launcher_screens);
        String[] titles = new String[screens.length];
        for (int i = 0; i < screens.length; i++) {
            // Each screen's title is the string <simple class name>_activity_title.
            String name = screens[i].substring(screens[i].lastIndexOf('.') + 1);
            titles[i] = getString(getResources().getIdentifier(name + "_activity_title", "string", getPackageName()));
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        startActivity(new Intent().setClassName(this, screens[position]));
    }
}
