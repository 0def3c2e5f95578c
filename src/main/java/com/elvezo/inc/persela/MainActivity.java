/*
 * Builds its list from the package's own manifest at creation. Each activity other than this one
 * goes by class name into screens and by label into a matching titles list, so a row's position
 * indexes both. A tap turns that position back into a class name and starts the activity with an
 * explicit intent.
 */
package com.elvezo.inc.persela;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: lists the app's screens, the other activities of the manifest, by their titles; a
 * tap opens one.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

	/**
	 * Class names in the same order as the adapter's titles; onItemClick relies on that order.
	 */
	private final List<String> screens = new ArrayList<>();

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		List<CharSequence> titles = new ArrayList<>();
		try {
			for (ActivityInfo info : getPackageManager().getPackageInfo(getPackageName(),
					PackageManager.GET_ACTIVITIES).activities) {
				// Skips its own entry, so the launcher never lists itself.
				if (!info.name.equals(getClass().getName())) {
					screens.add(info.name);
					titles.add(info.loadLabel(getPackageManager()));
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			// The package being asked about is this app's own, so the lookup is not expected to
			// fail; the checked exception is rethrown unchecked.
			throw new IllegalStateException(e);
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		// The position indexes screens directly because the adapter was built from titles in the
		// same order.
		startActivity(new Intent().setClassName(this, screens.get(position)));
	}
}
