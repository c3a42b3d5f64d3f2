package com.telnonix.mobile.android.ui.phone;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.telnonix.mobile.android.R;

/**
 * Shows a news feed image full screen; the intent's "URL" extra is the image's address.
 */
public class ImageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);
        ImageView image = (ImageView) findViewById(R.id.image_view);
        Picasso.with(this).load(getIntent().getStringExtra("URL"))
                .placeholder(R.drawable.ic_icon_img_placeholder)
                .error(R.drawable.ic_icon_img_placeholder)
                .into(image);
    }
}
