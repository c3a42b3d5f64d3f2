package com.telnonix.mobile.android.ui.phone;

import android.net.Uri;

/**
 * Plays a news feed video full screen as VideoPlayerActivity does; the intent's "videoUrl" extra
 * is the video's address.
 */
public class VideoActivity extends VideoPlayerActivity {

    @Override
    protected Uri getVideoUri() {
        return Uri.parse(getIntent().getStringExtra("videoUrl"));
    }
}
