package com.telnonix.mobile.android.ui.phone;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.telnonix.mobile.android.R;

/**
 * Shows one photo full screen; the intent's data is the photo's URL.
 */
public class PhotoViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_view);
        ImageView photo = (ImageView) findViewById(R.id.photo_view);
        Picasso.with(this).load(getIntent().getData()).into(photo);
    }
}
