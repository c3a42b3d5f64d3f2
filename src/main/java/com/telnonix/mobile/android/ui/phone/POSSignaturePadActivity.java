package com.telnonix.mobile.android.ui.phone;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.SaveCallback;
import com.telnonix.mobile.android.model.CallToAction;
import com.telnonix.mobile.android.ui.BaseActivity;

import java.io.ByteArrayOutputStream;

/**
 * Sign-off of a POS request (data twoway:callToAction/<id>): the signer writes their name and
 * signs; the signature is stored on the call to action, which becomes AUTHORISED.
 */
public class POSSignaturePadActivity extends BaseActivity {

    SignatureView signatureView;
    EditText nameText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        nameText = new EditText(this);
        nameText.setHint("Name");
        signatureView = new SignatureView(this);
        Button saveButton = new Button(this);
        saveButton.setText("Sign");
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSignClicked();
            }
        });
        root.addView(nameText);
        root.addView(signatureView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(saveButton);
        setContentView(root);
    }

    void onSignClicked() {
        if (nameText.getText().length() == 0) {
            nameText.setError("This field is required");
            return;
        }
        if (signatureView.path.isEmpty()) {
            showAlertDialog("Please sign", this);
            return;
        }
        CallToAction callToAction = ParseObject.createWithoutData(CallToAction.class,
                CallToAction.getCallToActionId(getIntent().getData()));
        callToAction.setSignature(new ParseFile("signature.png", signatureView.toPng()));
        callToAction.setAuthorisedBy(nameText.getText().toString());
        callToAction.setStatus();
        callToAction.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    showAlertDialog("Unable to save callToAction. Please try again", POSSignaturePadActivity.this);
                } else {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
    }

    /** Draws the finger's strokes in black on white. */
    static class SignatureView extends View {
        final Path path = new Path();
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        SignatureView(Context context) {
            super(context);
            setBackgroundColor(Color.WHITE);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(6);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                path.moveTo(event.getX(), event.getY());
            } else {
                path.lineTo(event.getX(), event.getY());
            }
            invalidate();
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawPath(path, paint);
        }

        byte[] toPng() {
            Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            draw(canvas);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return out.toByteArray();
        }
    }
}
