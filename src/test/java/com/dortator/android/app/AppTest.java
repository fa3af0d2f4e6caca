/*
 * Robolectric tests of app start and the main screen. Launching through the splash screen must
 * unpack the package to external storage, hand off to MainActivity after the delay and render the
 * page. A page that cannot be read must show its error instead.
 */
package com.dortator.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /** The README's start: the launcher opens the splash, then the main screen shows the page. */
    @Test
    public void launchUnpacksThePackageThenOpensTheMainScreen() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Granting the splash screen's permissions up front lets it proceed without a permission
        // prompt.
        shadowOf(app).grantPermissions(SplashActivity.PERMISSIONS);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        System.out.println("splash: welcome image shown " + (splash.findViewById(R.id.splash_gif).getVisibility() == View.VISIBLE));

        File index = new File(Environment.getExternalStorageDirectory(), "dortator/main/index.js");
        assertTrue(index.isFile());
        assertTrue(new File(index.getParentFile().getParentFile(), "package.zip").isFile());
        // The clock moves in two steps to pin the hand-off time: nothing has started at 2900 ms,
        // and the next screen has started by 3000 ms.
        ShadowLooper.idleMainLooper(2900, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(null, shadowOf(splash).peekNextStartedActivity());
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The from extra tells MainActivity that the splash screen opened it.
        assertEquals("splash", next.getStringExtra("from"));
        assertTrue(splash.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ViewGroup container = main.findViewById(R.id.container);
        String page = ((TextView) container.getChildAt(0)).getText().toString();
        System.out.println("main screen: page in its container:\n" + page);
        // The container's first child is a TextView holding the page file's text, so the rendered
        // page must equal index.js exactly.
        assertEquals(new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8), page);

        // a second launch finds the package of the app's version installed and leaves it alone
        Files.write(index.toPath(), "changed".getBytes(StandardCharsets.UTF_8));
        // A second splash run must leave the edited index.js as it is, which shows that unpacking
        // was skipped.
        Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        assertEquals("changed", new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8));
    }

    /** The page renders into the container and the progress hides; an unreadable page shows its error. */
    @Test
    public void mainScreenRendersThePageOrShowsTheError() {
        MainActivity main = Pages.openMain().get();
        // One child in the container and a hidden progress bar mean onViewCreated ran.
        assertEquals(1, ((ViewGroup) main.findViewById(R.id.container)).getChildCount());
        assertEquals(View.GONE, main.findViewById(R.id.progress).getVisibility());

        // A file URL pointing at a missing file drives the render into onException.
        Intent missing = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("file:///nowhere/index.js"));
        MainActivity broken = Robolectric.buildActivity(MainActivity.class, missing).setup().get();
        TextView tip = broken.findViewById(R.id.index_tip);
        assertEquals(View.VISIBLE, tip.getVisibility());
        // The assert message prints the tip, and the tip must name the missing path.
        assertTrue(tip.getText().toString(), tip.getText().toString().contains("/nowhere/index.js"));
        assertEquals(0, ((ViewGroup) broken.findViewById(R.id.container)).getChildCount());
    }
}
