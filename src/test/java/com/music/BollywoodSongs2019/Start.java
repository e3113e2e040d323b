/*
 * Starts the launcher activity in a 360x640dp xhdpi window with native graphics. It settles, lets
 * one more 100 ms frame pass, then prints the title, each laid-out row and the now-playing text.
 * Only rows currently attached as children of the RecyclerView are printed, so the count depends
 * on what fits on the screen. The screenshot is drawn from the window's decor view into a bitmap
 * of its measured size and written as PNG. The target directory must already exist, or
 * FileOutputStream throws.
 */
package com.music.BollywoodSongs2019;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

/**
 * The app's start (README): the host launches the launcher activity Audio622327 as a device
 * would, prints what the screen shows and writes target/screenshot.png. Run it with
 * `mvn test -Dtest=Start`; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start
{
	@Test
	public void start() throws Exception
	{
		Host host = new Host();
		Audio622327 activity = Robolectric.buildActivity(Audio622327.class).setup().get();
		host.settle();
		shadowMainLooper().idleFor(Duration.ofMillis(100));

		System.out.println("Title: " + activity.getSupportActionBar().getTitle());
		RecyclerView rows = activity.findViewById(R.id.recycler);
		for (int i = 0; i < rows.getChildCount(); i++)
		{
			View row = rows.getChildAt(i);
			TextView title = row.findViewById(R.id.title);
			TextView description = row.findViewById(R.id.description);
			// A row's description is added only when its view is visible.
			System.out.println("Track " + (i + 1) + ": " + title.getText() + (description.getVisibility() == View.VISIBLE ? " - " + description.getText() : ""));
		}
		System.out.println("Now playing: " + ((TextView)activity.findViewById(R.id.track_title)).getText());

		View decor = activity.getWindow().getDecorView();
		// The bitmap is sized from the decor view, which has a size only after layout.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png"))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screenshot.png");
	}
}
