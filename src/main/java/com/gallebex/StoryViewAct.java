/*
 * Plays a profile's stories in order from ProfileDetailAct.currentStories, which must be filled
 * before this screen starts. Every call to next stops any playing video and advances one index. It
 * then shows the story in either the video view or the photo view, hiding the other. onCreate
 * makes the first call, each tap on flStory makes another, and the screen finishes after the last
 * story.
 */
package com.gallebex;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.squareup.picasso.Picasso;

import java.util.List;

import vv.ddcc.MediaNode;

/**
 * Shows the stories in ProfileDetailAct.currentStories one after another: a tap goes on to the
 * next, and the screen closes after the last.
 */
public class StoryViewAct extends AppCompatActivity {

    List<MediaNode> stories;
    /**
     * Starts at -1 so that the first next() moves to index 0.
     */
    int shown = -1;
    ImageView photo;
    VideoView video;
    TextView counter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_story);
        stories = ProfileDetailAct.currentStories.getItems();
        photo = findViewById(R.id.ivStory);
        video = findViewById(R.id.vvStory);
        counter = findViewById(R.id.tvStoryCount);
        findViewById(R.id.flStory).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });
        next();
    }

    void next() {
        video.stopPlayback();
        // With an empty list, the first call from onCreate finishes the screen at once.
        if (++shown >= stories.size()) {
            finish();
            return;
        }
        MediaNode story = stories.get(shown);
        // One-based for display: the third of five stories has shown 2 and reads "3/5".
        counter.setText((shown + 1) + "/" + stories.size());
        // A story counts as a video when it has any video versions, and only the first of them is
        // played.
        boolean isVideo = !story.getVideoVersions().isEmpty();
        video.setVisibility(isVideo ? View.VISIBLE : View.GONE);
        photo.setVisibility(isVideo ? View.GONE : View.VISIBLE);
        if (isVideo) {
            video.setVideoPath(story.getVideoVersions().get(0).getUrl());
            video.start();
        } else {
            // Loads the last entry of the image candidates list.
            Picasso.with(this).load(story.getImageVersions().getCandidates().get(story.getImageVersions().getCandidates().size() - 1).getUrl()).into(photo);
        }
    }

    @Override
    protected void onStop() {
        video.stopPlayback();
        super.onStop();
    }
}
