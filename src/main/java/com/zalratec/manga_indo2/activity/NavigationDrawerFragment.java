/*
 * Builds the navigation drawer: six fixed rows, plus one row per AppConfig.mangaTypes entry once a
 * background load finishes, and reports each selection to the host through
 * NavigationDrawerCallbacks. The starting row comes from saved state, a notification extra, the
 * start-section setting, or row 2 when offline. The same background load also refills the shared
 * AppConfig.mangaList from a web page, and search reads that list. Opening, closing and the
 * action-bar toggle work only after the host calls setUp with its DrawerLayout. Before that,
 * selectItem only checks the row and notifies the host.
 */
package com.zalratec.manga_indo2.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalratec.manga_indo2.R;
import com.zalratec.manga_indo2.adapter.DrawerListAdapter;
import com.zalratec.manga_indo2.common.AppConfig;
import com.zalratec.manga_indo2.common.Manga;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class NavigationDrawerFragment extends Fragment {

	
	private NavigationDrawerCallbacks callbacks;
	private ActionBarDrawerToggle drawerToggle;
	private DrawerLayout drawerLayout;
	private ListView drawerList;
	private View drawerView;
	/**
	 * Persisted flag; while it is false and no state is being restored, setUp opens the drawer
	 * once.
	 */
	private boolean userLearnedDrawer;
	private boolean fromSavedState;
	private int selectedPosition = 0;
	private DrawerListAdapter adapter;
	/**
	 * One subtitle per row; only row 1 is ever set, by setCount.
	 */
	private String[] subtitles;
	/**
	 * Each entry is {title, number}: the fixed rows carry "0", and manga-type rows carry their
	 * 1-based index.
	 */
	private List<String[]> menuItems;
	/**
	 * The adapter holds this same array, so the click handler rewrites it in place.
	 */
	private int[] icons;
	/**
	 * A one-element array the adapter shares, so changing element 0 moves the highlight without a
	 * new adapter.
	 */
	private int[] selectedState;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		userLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("navigation_drawer_learned", false);
		if (savedInstanceState != null) {
			selectedPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
			fromSavedState = true;
		}
		// On first creation menuItems is still null, so the host receives a null item for this
		// position.
		selectItem(selectedPosition);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		drawerList = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Row 5 is ignored on click and leaves the selection unchanged; rows from 6 up,
				// the manga types, are handled like the others.
				if (position != 5) {
					if (position == 0) {
						icons[0] = R.drawable.home_icon;
						icons[1] = R.drawable.favorites_icon;
						icons[2] = R.drawable.download_green;
						icons[3] = R.drawable.recent_icon;
						icons[4] = R.drawable.setting;
					} else if (position == 1) {
						icons[0] = R.drawable.home_icon;
						icons[1] = R.drawable.favorites_icon;
						icons[2] = R.drawable.download_green;
						icons[3] = R.drawable.recent_icon;
						icons[4] = R.drawable.setting;
					} else if (position == 2) {
						icons[0] = R.drawable.home_icon;
						icons[1] = R.drawable.favorites_icon;
						icons[2] = R.drawable.download_green;
						icons[3] = R.drawable.recent_icon;
						icons[4] = R.drawable.setting;
					} else if (position == 3) {
						icons[0] = R.drawable.home_icon;
						icons[1] = R.drawable.favorites_icon;
						icons[2] = R.drawable.download_green;
						icons[3] = R.drawable.recent_icon;
						icons[4] = R.drawable.setting;
					}

					// The shared selection is updated before notifying, so the adapter redraws
					// with the new highlight.
					selectedState[0] = position;
					adapter.notifyDataSetChanged();
					selectItem(position);
				}
			}
		});

		icons = new int[] {
				R.drawable.home_icon,
				R.drawable.favorites_icon,
				R.drawable.download_green,
				R.drawable.recent_icon,
				R.drawable.setting,
		};
		// Opening from a notification always starts on row 1, whatever the network state.
		boolean isOpenFromNotif = getActivity().getIntent().getBooleanExtra("Notification", false);
		if (isOpenFromNotif) {
			selectedPosition = 1;
		} else {
			if (AppConfig.isNetworkAvailable(getContext())) {
				selectedPosition = AppConfig.getStartSection(getContext());
			} else {
				selectedPosition = 2;
			}
		}
		selectedState = new int[] { selectedPosition };
		subtitles = new String[] { null, null, null, null, null };

		menuItems = new ArrayList<String[]>();
		menuItems.add(new String[] {getString(R.string.title_section1), "0"});
        menuItems.add(new String[] {getString(R.string.title_section2), "0"});
        menuItems.add(new String[] {getString(R.string.title_section3), "0"});
        menuItems.add(new String[] {getString(R.string.title_section4), "0"});
        menuItems.add(new String[] {getString(R.string.title_section5), "0"});
        menuItems.add(new String[] {getString(R.string.genres_name), "0"});

		adapter = new DrawerListAdapter(getActivity(), menuItems, subtitles, icons, selectedState);
		drawerList.setAdapter(adapter);
		// selectItem below checks the row again and, now that menuItems exists, passes the row's
		// entry to the host.
		drawerList.setItemChecked(selectedPosition, true);

		// Offline, no type rows are added here; onCreateOptionsMenu retries when the drawer opens.
		if (AppConfig.isNetworkAvailable(getContext())) {
			new MangaListLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {});
		}
		selectItem(selectedPosition);
		
		return drawerList;
	}

	/**
	 * Shows count as the subtitle of row 1; zero or a negative count clears it. It needs
	 * onCreateView to have run, because subtitles and adapter are created there.
	 */
	public void setCount(int count) {
		if (count > 0) {
			subtitles[1] = String.valueOf(count);
		} else {
			subtitles[1] = null;
		}
		adapter.notifyDataSetChanged();
	}
	
	public boolean isDrawerOpen() {
		// False until setUp has supplied the layout.
		return (drawerLayout != null && drawerLayout.isDrawerOpen(drawerView));
	}

	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		drawerView = getActivity().findViewById(fragmentId);
		this.drawerLayout = drawerLayout;

		this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_drawer);

		drawerToggle = new ActionBarDrawerToggle(getActivity(), this.drawerLayout, R.drawable.ic_drawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				// Drawer events can arrive after the fragment is detached, when getActivity would
				// be null.
				if (isAdded()) {
					getActivity().supportInvalidateOptionsMenu();
				}
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				if (isAdded()) {
					if (!userLearnedDrawer) {
						userLearnedDrawer = true;
						// Written only on the first opening, so the automatic opening in setUp
						// happens at most until the user has seen the drawer.
						PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("navigation_drawer_learned", true).commit();
					}
					getActivity().supportInvalidateOptionsMenu();
				}
			}
		};

		if (!userLearnedDrawer && !fromSavedState) {
			this.drawerLayout.openDrawer(drawerView);
		}
		// Posted so syncState runs after the layout has restored its open or closed state.
		this.drawerLayout.post(new Runnable() {
			@Override
			public void run() {
				drawerToggle.syncState();
			}
		});
		this.drawerLayout.setDrawerListener(drawerToggle);
	}

	/**
	 * Checks the row, closes the drawer, then notifies the host. A position past the end of
	 * menuItems sends a null item.
	 */
	private void selectItem(int position) {
		selectedPosition = position;
		if (drawerList != null) {
			drawerList.setItemChecked(position, true);
		}
		if (drawerLayout != null) {
			drawerLayout.closeDrawer(drawerView);
		}
		if (callbacks != null) {
			if (menuItems != null && menuItems.size() > position) {
				callbacks.onNavigationItemSelected(position, menuItems.get(position));
			} else {
				callbacks.onNavigationItemSelected(position, null);
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			callbacks = (NavigationDrawerCallbacks)activity;
		}
		catch (ClassCastException exc) {
			// Rethrown with a message that names the interface the host must implement.
			throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Dropped so selectItem never calls into a detached activity.
		callbacks = null;
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putInt("selected_navigation_drawer_position", selectedPosition);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// While the drawer is open, the global menu and the app title replace the section's own.
		if (drawerLayout != null && isDrawerOpen()) {
			inflater.inflate(R.menu.global, menu);
			restoreActionBar();
			// the extra entries are only missing while just the six fixed ones are listed
			if (menuItems.size() <= 6 && AppConfig.isNetworkAvailable(getContext())) {
				new MangaListLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {});
			}
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle consumes the home button to open or close the drawer; other items fall
		// through.
		return this.drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}
	private void restoreActionBar() {
		ActionBar bar = getActionBar();
		bar.setDisplayShowTitleEnabled(true);
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		bar.setTitle(R.string.app_name);
	}

	private ActionBar getActionBar() {
		return ((AppCompatActivity)getActivity()).getSupportActionBar();
	}

	public interface NavigationDrawerCallbacks {
		void onNavigationItemSelected(int position, String[] item);
	}

	private class MangaListLoadTask extends AsyncTask<String, Integer, List<String[]>> {

		@Override
		protected List<String[]> doInBackground(String ... params) {
			return this.loadMangaList(params);
		}

		@Override
		protected void onPostExecute(List<String[]> result) {
			this.updateMenu(result);
		}

		/**
		 * The type rows are built before the network request, so they are returned even if the
		 * fetch fails. With three manga types the rows are {t0,"1"}, {t1,"2"} and {t2,"3"}. The
		 * outer catch also swallows errors that are not Exceptions.
		 */
		protected List<String[]> loadMangaList(String ... params) {
			List<String[]> typeItems = new ArrayList<String[]>();
			try {
				try {
					int index = 0;
					for ( String mangaType : AppConfig.mangaTypes) {
						typeItems.add(new String[]{mangaType, String.valueOf(++index)});
					}

					Document doc = Jsoup.connect("http://www.komikid.com/changeMangaList?type=text").timeout(10000).get();
					// Each anchor inside any element of class manga-list becomes one Manga, with
					// the anchor's text as name and its href as link.
					Elements links = doc.body().getElementsByClass("manga-list");
					// The list is cleared only after the page has been fetched and parsed, so a
					// failed request leaves the previous list in place.
					// One refill at a time: two loads may run at once.
					synchronized (AppConfig.mangaList) {
					AppConfig.mangaList.clear();
					for (Element link : links) {
						Elements list = link.getElementsByTag("a");
						for (Element anchor : list) {
							Manga item = new Manga();
							item.name = anchor.text();
							item.link = anchor.attr("href");
							AppConfig.mangaList.add(item);
						}
					}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (Throwable ignored) {
			}
			return typeItems;
		}

		protected void updateMenu(List<String[]> result) {
			// Loads complete one at a time on the main thread, so the first adds the type rows and
			// any later one sees more than six rows and skips, which avoids duplicates.
			if (result != null && menuItems.size() <= 6) {
				menuItems.addAll(result);
			}
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

}
