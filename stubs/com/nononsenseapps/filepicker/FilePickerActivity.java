// Replacement for the file picker library's FilePickerActivity (the library is not on the
// registries here). It does the one job the app asks of it: picking a folder. It lists the
// folders inside the current one, with ".." to go up; tapping a folder enters it, and the button
// picks the current folder and returns it as the data Uri "/root" + its absolute path, the form
// the callers undo. Back finishes with RESULT_CANCELED. The views are built in code.
package com.nononsenseapps.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FilePickerActivity extends Activity {

    private static final String EXTRA_START_PATH = "nononsense.intent.START_PATH";
    private static final String UP = "..";

    private File current;
    private TextView path_view;
    private ArrayAdapter<String> folders;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Other extras, such as the mode, are ignored: this stub always picks one folder, whereas
        // the library picks files or folders as the mode asks.
        String start = getIntent().getStringExtra(EXTRA_START_PATH);
        current = new File(start != null ? start : Environment.getExternalStorageDirectory().getPath());

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        path_view = new TextView(this);
        layout.addView(path_view);

        Button choose = new Button(this);
        choose.setText("Choose this folder");
        choose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().setData(Uri.fromFile(new File("/root" + current.getAbsolutePath()))));
                finish();
            }
        });
        layout.addView(choose);

        ListView list = new ListView(this);
        folders = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(folders);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = folders.getItem(position);
                show(UP.equals(name) ? current.getParentFile() : new File(current, name));
            }
        });
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        setContentView(layout);
        show(current);
    }

    private void show(File folder) {
        current = folder;
        path_view.setText(folder.getAbsolutePath());
        List<String> names = new ArrayList<String>();
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) names.add(child.getName());
            }
        }
        Collections.sort(names);
        if (folder.getParentFile() != null) names.add(0, UP);
        folders.clear();
        folders.addAll(names);
    }
}
