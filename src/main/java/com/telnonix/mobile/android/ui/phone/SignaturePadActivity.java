/*
 * Collects a hand-drawn signature and attaches it to a survey's branch instance on the server.
 * onCreate adds a SignatureView to the layout's pad container, then wires Clear to reset the view
 * and Save to saveSignature. Saving is two chained background steps: a cloud function looks up the
 * instance by scorecard id and branch id, then the instance is saved with the PNG as its
 * signature. The saving flag covers both steps, so repeated taps start no second upload. Success
 * shows a toast and finishes; any failure shows an alert and leaves the pad as drawn, so the user
 * can retry.
 */
package com.telnonix.mobile.android.ui.phone;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.SaveCallback;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Scorecard;
import com.telnonix.mobile.android.model.ScorecardBranchInstance;
import com.telnonix.mobile.android.ui.BaseActivity;
import com.telnonix.mobile.android.util.LogUtils;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Sign-off of a completed survey: the user draws a signature, which is stored as a PNG file in
 * userSignature of the survey's instance for the scorecard (intent data twoway:scorecard/id) and
 * the branch (extra "branch", twoway:branch/id).
 */
public class SignaturePadActivity extends BaseActivity {

    private static final String TAG = LogUtils.makeLogTag(SignaturePadActivity.class);

    private SignatureView mSignatureView;
    private boolean saving = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the base class's onCreate has already begun finishing the activity, the layout is not
        // built.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_signature_pad);
        // The drawing view is made in code and placed in the signature_pad container, so the
        // layout only supplies its frame.
        mSignatureView = new SignatureView(this);
        ((ViewGroup) findViewById(R.id.signature_pad)).addView(mSignatureView);
        findViewById(R.id.signature_clear_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSignatureView.clear();
            }
        });
        findViewById(R.id.signature_save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSignature();
            }
        });
    }

    private void saveSignature() {
        // An untouched or cleared pad never uploads. This check comes before the saving check, so
        // the prompt still appears while an upload is running.
        if (mSignatureView.isEmpty()) {
            Toast.makeText(this, R.string.signature_missing, Toast.LENGTH_SHORT).show();
            return;
        }
        if (saving) {
            return;
        }
        // Set before any background work. It is cleared on the lookup's failure path and when the
        // save finishes, so only one lookup-and-save chain runs at a time.
        saving = true;
        // The PNG bytes are taken at tap time into a fresh array, so strokes drawn or cleared
        // while the upload runs do not change what is sent.
        final ParseFile signature = new ParseFile("signature.png", mSignatureView.toPng());
        String branchUri = getIntent().getStringExtra("branch");
        Map<String, String> params = new HashMap<String, String>();
        params.put("scorecardId", Scorecard.getScorecardId(getIntent().getData()));
        // The extra is the string form of the branch URI (twoway:/branch/<id>, or twoway:branch/<id>
        // where the platform keeps the path relative): the id is its last segment.
        String branchPath = Uri.parse(branchUri).getSchemeSpecificPart();
        // For twoway:branch/abc123 the scheme-specific part is branch/abc123, and the text after
        // the last slash is abc123. Without a slash, lastIndexOf returns -1 and the whole part
        // becomes the id.
        params.put("branchId", branchPath.substring(branchPath.lastIndexOf('/') + 1));
        ParseCloud.callFunctionInBackground("getScorecardBranchInstance", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object response, ParseException e) {
                // Both a Parse error and a response without a ScorecardBranchInstance under that
                // key reach the same error path; the instanceof test also rejects a null value.
                Object instance = e == null ? ((HashMap) response).get("scorecardBranchInstance") : null;
                if (!(instance instanceof ScorecardBranchInstance)) {
                    // Released before the alert so that Save works again.
                    saving = false;
                    showAlertDialog(getString(R.string.signature_save_error), SignaturePadActivity.this);
                    return;
                }
                final ScorecardBranchInstance scorecardBranchInstance = (ScorecardBranchInstance) instance;
                scorecardBranchInstance.setSignature(signature);
                scorecardBranchInstance.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        // Cleared on both outcomes of the instance save.
                        saving = false;
                        if (e != null) {
                            LogUtils.LOGD(TAG, e.getLocalizedMessage());
                            showAlertDialog(getString(R.string.signature_save_error), SignaturePadActivity.this);
                        } else {
                            Toast.makeText(SignaturePadActivity.this, R.string.signature_saved, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                });
            }
        });
    }

    /**
     * A white pad that draws the finger's strokes in black.
     */
    static class SignatureView extends View {
        /**
         * All strokes build up in one Path. Each ACTION_DOWN starts a new subpath with moveTo, so
         * separate strokes are not joined by a line.
         */
        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Turns false on the first MOVE or UP. A single tap (DOWN then UP at one point) therefore
         * counts as drawn.
         */
        private boolean empty = true;

        SignatureView(Context context) {
            super(context);
            setBackgroundColor(Color.WHITE);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            // A width of 4 density-independent pixels: on a screen with density 2.0 the stroke is
            // 8 pixels wide.
            paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Only down, move and up are handled. Any other action, such as a cancel, returns
            // false without redrawing.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    path.moveTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    path.lineTo(event.getX(), event.getY());
                    empty = false;
                    break;
                default:
                    return false;
            }
            // Redraws so onDraw paints the longer path.
            invalidate();
            return true;
        }

        boolean isEmpty() {
            return empty;
        }

        void clear() {
            path.reset();
            empty = true;
            invalidate();
        }

        byte[] toPng() {
            // A view that has not been laid out measures 0 by 0, and createBitmap rejects sizes of
            // zero, so each side is at least 1 pixel.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
            // draw paints the white background and then the path, so the PNG is black on white
            // rather than transparent.
            draw(new Canvas(bitmap));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return out.toByteArray();
        }
    }
}
