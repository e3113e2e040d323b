package android.support.v4.view;

import android.view.MenuItem;

import com.music.BollywoodSongs2019.R;

/**
 * Stand-in for a support-library helper the screen calls by its shrunk name (28.0.0 has no class
 * g): b() shows an indeterminate progress bar as the menu item's action view, a() removes it.
 */
public final class g
{
	public static void b(MenuItem item)
	{
		item.setActionView(R.layout.refresh_progress);
	}

	public static void a(MenuItem item)
	{
		item.setActionView(null);
	}
}
