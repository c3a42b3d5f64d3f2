package com.telnonix.mobile.android.shell;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.telnonix.mobile.android.Backend;
import com.telnonix.mobile.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test: starts the app from its launcher against the running backend, logs in as the demo
 * user through the log-in screen, prints what the main screen shows and writes a screenshot to
 * target/start-app.png. Run: bash stubs/parse-server/start.sh && mvn -o -q test -Dtest=StartApp
 * -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity first = Shell.start(Shell.launcherIntent()).get();
        System.out.println("Launcher: " + first.getClass().getSimpleName() + (first.isFinishing() ? " (signed out, goes to log-in)" : ""));
        final Activity login = Shell.start(shadowOf(first).getNextStartedActivity()).get();
        System.out.println("Log-in screen: " + login.getClass().getSimpleName() + ", logging in as " + Backend.DEMO_USER);
        Shell.typeAndLogIn(login, Backend.DEMO_USER, Backend.PASSWORD);
        Backend.waitFor(() -> login.isFinishing());
        final Activity main = Shell.start(shadowOf(login).getNextStartedActivity()).get();
        final ViewGroup content = (ViewGroup) main.findViewById(R.id.content_frame);
        long end = System.currentTimeMillis() + 10000;
        while (rows(content).isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        Backend.waitFor(() -> main.findViewById(R.id.agency_name).getVisibility() == View.VISIBLE);

        System.out.println("Main screen: " + main.getClass().getSimpleName());
        System.out.println("Title: " + ((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
        System.out.println("Drawer header: " + ((TextView) main.findViewById(R.id.profile_name)).getText()
                + " / " + ((TextView) main.findViewById(R.id.agency_name)).getText());
        System.out.println("Drawer: " + MainActivityTest.drawerEntries(main));
        System.out.println("Home list, first rows:");
        for (String row : rows(content)) {
            System.out.println("  - " + row);
        }

        View root = main.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-app.png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /** The texts of the first three rows of the first list in the view. */
    private static List<String> rows(View view) {
        List<String> rows = new ArrayList<>();
        ViewGroup list = findList(view);
        for (int i = 0; list != null && i < list.getChildCount() && rows.size() < 3; i++) {
            List<String> texts = new ArrayList<>();
            texts(list.getChildAt(i), texts);
            if (!texts.isEmpty()) {
                rows.add(String.join(" | ", texts));
            }
        }
        return rows;
    }

    private static ViewGroup findList(View view) {
        if (view instanceof RecyclerView || view instanceof AbsListView) {
            return (ViewGroup) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ViewGroup found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null && found.getVisibility() == View.VISIBLE) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void texts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
