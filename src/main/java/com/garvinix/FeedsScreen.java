package com.garvinix;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.gallebex.MoviePlayerAct;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import vv.ddcc.DownloadManager;

/**
 * The saved files of one kind (argument "type": 0 images under Pictures/, 1 videos under Movies/),
 * newest first. While shown, {@link #listRefresher} reloads it.
 */
public class FeedsScreen extends Fragment {

    public interface ListRefresher {
        void refresh();
    }

    /**
     * One slot only: just the latest created view is reloaded, and the field is null when no view
     * exists.
     */
    public static ListRefresher listRefresher;

    private final List<File> files = new ArrayList<>();
    /**
     * Kept as a field so onDestroyView can compare by identity and clear the static only if it is
     * still this screen's.
     */
    private final ListRefresher refresher = new ListRefresher() {
        @Override
        public void refresh() {
            load();
        }
    };
    private ArrayAdapter<String> adapter;

    public static FeedsScreen newInstance(int type) {
        FeedsScreen screen = new FeedsScreen();
        Bundle args = new Bundle();
        args.putInt("type", type);
        screen.setArguments(args);
        return screen;
    }

    private boolean videos() {
        // Any type other than 1, including a missing argument that reads as 0, is treated as
        // images.
        return getArguments().getInt("type") == 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        // The adapter holds only file names; files holds the matching File objects.
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = files.get(position);
                if (videos()) {
                    Intent intent = new Intent(getActivity(), MoviePlayerAct.class);
                    intent.putExtra("videoPath", file.getAbsolutePath());
                    // The index is the position in the newest-first order.
                    intent.putExtra("index", position);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(file), "image/*");
                    startActivity(intent);
                }
            }
        });
        // Set after the adapter exists, because load fills it.
        listRefresher = refresher;
        load();
        return list;
    }

    @Override
    public void onDestroyView() {
        // An older screen destroyed after a newer one was created leaves the newer refresher in
        // place.
        if (listRefresher == refresher) {
            listRefresher = null;
        }
        super.onDestroyView();
    }

    void load() {
        // listFiles returns null when the folder is missing or unreadable, which leaves the list
        // empty.
        File[] found = DownloadManager.folder(getActivity(), videos()).listFiles();
        files.clear();
        if (found != null) {
            files.addAll(Arrays.asList(found));
        }
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Comparing b to a sorts in descending order: files changed at times 200 and 100
                // list as 200 first.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        // Rebuilt from files after sorting so that adapter positions match files.
        adapter.clear();
        for (File file : files) {
            adapter.add(file.getName());
        }
    }
}
