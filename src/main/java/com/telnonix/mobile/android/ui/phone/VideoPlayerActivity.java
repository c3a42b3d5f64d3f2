package com.telnonix.mobile.android.ui.phone;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.VideoView;

import com.telnonix.mobile.android.R;

/**
 * Plays a planogram video full screen; the intent's data is the video's URL.
 */
public class VideoPlayerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        VideoView videoView = (VideoView) findViewById(R.id.video_view);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoURI(getVideoUri());
        videoView.start();
    }

    /**
     * The video to play: the intent's data.
     */
    protected Uri getVideoUri() {
        return getIntent().getData();
    }
}
