/*
 * Runs startup and navigation for the manga reader. onCreate binds the in-app billing service to
 * learn whether "removeads" was bought, starts the ad SDKs, works out the download and cover
 * folders from the saved storage (or the first one found), prepares data if none is saved yet,
 * and, when online, starts three background tasks. Drawer selections swap fragments into the
 * container and set sectionTitle, which the options-menu methods compare against title strings to
 * choose the menu and to rebuild the list after a sort change. State shared with other code lives
 * in static AppConfig fields such as billingService, adsRemoved, the folders, filterUrl and
 * activity.
 */
package com.zalratec.manga_indo2.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.backup.BackupManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.StrictMode;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdView;
import com.zalratec.manga_indo2.R;
import com.zalratec.manga_indo2.common.AppConfig;
import com.zalratec.manga_indo2.common.Manga;
import com.zalratec.manga_indo2.common.MangaStore;
import com.zalratec.manga_indo2.common.StorageHelper;
import com.startapp.android.publish.StartAppSDK;

import io.presage.Presage;
import io.presage.utils.IADHandler;

import org.apache.commons.io.IOUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Implements the drawer callbacks so that drawer taps arrive in onNavigationItemSelected.
 */
public class MainActivity extends AppCompatActivity implements
		NavigationDrawerFragment.NavigationDrawerCallbacks {

	/**
	 * Looked up in onCreate; onCreateOptionsMenu and updateFavoriteCount use it, so it must be set
	 * before the first menu is built.
	 */
	private NavigationDrawerFragment navigationDrawer;
	/**
	 * Title of the current section. The menu code compares it as a string with the title
	 * resources, so it picks both the menu and which fragment is rebuilt after sorting.
	 */
	private CharSequence sectionTitle;
	/**
	 * Each use is null-checked: it is resumed, paused and destroyed with the activity, and
	 * refreshAdState destroys it and sets it to null.
	 */
	private AdView adBanner;
	/**
	 * Set only while the settings fragment is showing, so that onActivityResult can pass results
	 * on to it; every other drawer selection sets it to null.
	 */
	private SettingsFragment activeFragment;

	/**
	 * Publishes the bound binder as AppConfig.billingService, and clears it on disconnect so other
	 * code can test it for null.
	 */
	ServiceConnection billingConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			AppConfig.billingService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			AppConfig.billingService = IInAppBillingService.Stub.asInterface(service);

			// check if removeads already bought
			if (AppConfig.billingService != null) {
				try {
					// Billing API version 3, item type "inapp", null continuation token: this asks
					// for the first page of owned one-time items; a RESPONSE_CODE of 0 means
					// success.
					Bundle ownedItems = AppConfig.billingService.getPurchases(3, getPackageName(), "inapp", null);
					if (ownedItems.getInt("RESPONSE_CODE") == 0) {
						ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
						ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

						// The three lists are parallel, so index i refers to the same purchase in
						// each; only the SKU decides the outcome.
						for (int i = 0; i < purchaseDataList.size(); ++i) {
							String purchaseData = purchaseDataList.get(i);
							String signature = signatureList.get(i);
							String sku = ownedSkus.get(i);

							// The SKU match ignores case; the first match sets adsRemoved, hides
							// the ads and returns, ending the loop.
							if (sku.equalsIgnoreCase("removeads")) {
								AppConfig.adsRemoved = true;
								refreshAdState();
								return;
							}
						}
					}
				}
				catch (Exception e) {
					// Any failure, such as a remote exception or a missing list, is only printed
					// and leaves adsRemoved unchanged.
					e.printStackTrace();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// bind billing service to check purchases
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Restricting the intent to the Play Store package makes it explicit, which bindService
		// requires on newer Android versions.
		serviceIntent.setPackage("com.android.vending");
		// Binding is asynchronous, so adsRemoved may become true after the ad setup below has run;
		// onServiceConnected calls refreshAdState to cover that case.
		bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);

		if (AppConfig.hasPendingNotification(this)) {
			// cancel pending notification
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Cancels the notification that was posted with id 1.
			notificationManager.cancel(1);
		}

		// init
		AppConfig.backupManager = new BackupManager(this);

		// init ads
		if (!AppConfig.adsRemoved) {
			//Presage ad initiate
			try {
				// The context is set before start; SDK exceptions are caught so that an ad failure
				// cannot stop startup.
				Presage.getInstance().setContext(getBaseContext());
				Presage.getInstance().start();
			} catch (Exception e) {
				e.printStackTrace();
			}

			//StartApp ad initiate
			StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", true);

			findViewById(R.id.adView).setVisibility(View.GONE);
		} else {
			findViewById(R.id.adView).setVisibility(View.GONE);
		}

		// region >> init folder
		AppConfig.init(this);

		// Returns null when no storage has been saved; otherwise it is an array with the display
		// name at [0] and the path at [1], as used below.
		if (AppConfig.getStorageSetting(this) == null) {
			// default to the first storage
			AppConfig.storageList = StorageHelper.getStorageList(this);
			// With no storage found, only a toast is shown and downloadFolder and coverFolder stay
			// unset.
			if (AppConfig.storageList.size() == 0) {
				Toast.makeText(this, "SD-Card not available. Please check!", Toast.LENGTH_LONG).show();
			} else {
				// The first entry is saved, so later launches take the user-defined branch.
				StorageHelper.StorageInfo storage = AppConfig.storageList.get(0);
				AppConfig.saveStorageSetting(this, storage);

				// folder path
				AppConfig.downloadFolder = AppConfig.buildFolderPath(storage.path,
						getString(R.string.app_name),
						"MangaDownload");
				// Both folders go under the same storage path and app name and differ only in the
				// last segment.
				AppConfig.coverFolder = AppConfig.buildFolderPath(storage.path, getString(R.string.app_name),
						"MangaCover");
			}
		}
		else {
			// user defined
			String[] info = AppConfig.getStorageSetting(this);
			AppConfig.downloadFolder = AppConfig.buildFolderPath(info[1], getString(R.string.app_name),
					"MangaDownload");
			AppConfig.coverFolder = AppConfig.buildFolderPath(info[1], getString(R.string.app_name),
					"MangaCover");

			// The paths are set even when the storage is missing; the check only warns the user.
			if (!AppConfig.isStorageAvailable("", info[1])) {
				Toast.makeText(this, info[0] + " not available. Please check!", Toast.LENGTH_LONG).show();
			}

			new Thread(new Runnable() {
				@Override
				public void run() {
					// storageList is filled on a separate thread, so until that thread finishes it
					// keeps its previous value.
					AppConfig.storageList = StorageHelper.getStorageList(MainActivity.this);
				}
			}).start();
		}
		// endregion

		// >> check any info got prepared
		SharedPreferences pref = getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
		// Defaults to false, so a first launch always takes the data-preparation path.
		boolean validData = pref.getBoolean("ValidData", false);
		if (validData == false) {
			// With no saved data and no network, the only way out is a non-cancelable dialog whose
			// button finishes the activity.
			if (!AppConfig.isNetworkAvailable(this)) {
				// >> no data & no network
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
				alertDialog
						.setMessage("Please connect to the internet & try again!")
						.setCancelable(false)
						.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										MainActivity.this.finish();
									}
								});
				alertDialog.show();
			}
			else {
				// >> no data & network available
				// >> start preparing data
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
				StrictMode.setThreadPolicy(policy);
				new Thread(new Runnable() {
					@Override
					public void run() {
						// prepareData runs on the worker thread; if it returns false, the finish
						// call is posted back to the UI thread.
						if (!AppConfig.prepareData(MainActivity.this)) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									finish();
								}
							});
						}
					}
				}).start();
			}
		}

		MangaStore.noop();

		// All three tasks use THREAD_POOL_EXECUTOR rather than the serial default, so a slow
		// favorites refresh does not hold up the reset of downloads.
		if (AppConfig.isNetworkAvailable(this)) {
			// check for a message from the server
			if (!AppConfig.adsRemoved) {
				// adsRemoved is read here before the asynchronous billing check may have finished,
				// so the message check can still run for a buyer.
				new UpdateCheckTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
			}

			// refresh favorites, then update the count on the navigation drawer
			new FavoritesRefreshTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);

			// reset unfinished downloads
			new RefreshDownloadsTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
		}

		// The drawer fragment comes from the layout; sectionTitle is set before setUp so that the
		// menu code has a title to compare.
		navigationDrawer = (NavigationDrawerFragment)
				getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		sectionTitle = getTitle();
		navigationDrawer.setUp(R.id.navigation_drawer,
				(DrawerLayout) findViewById(R.id.drawer_layout));
	}

	@Override
	protected void onResume() {
		// Set before super.onResume so that static helpers refer to the activity now in front.
		AppConfig.activity = this;
		super.onResume();
		// trigger interstitial
		if (!AppConfig.adsRemoved) {
			try {
				// An interstitial is requested on every resume; the handler methods are empty, so
				// whatever the SDK reports is ignored.
				Presage.getInstance().adToServe("interstitial", new IADHandler() {
					@Override
					public void onAdFound() {
					}

					@Override
					public void onAdNotFound() {
					}

					@Override
					public void onAdError(int i) {
					}

					@Override
					public void onAdClosed() {
					}

					@Override
					public void onAdDisplayed() {
					}
				});

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// landscape, portrait
		setRequestedOrientation(AppConfig.getOrientation(this));
		if (adBanner != null) {
			adBanner.resume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (adBanner != null) {
			adBanner.pause();
		}
	}

	@Override
	public void onNavigationItemSelected(int position, String[] item) {
		final FragmentManager fragmentManager =
				getSupportFragmentManager();

		// Cleared first, so that only a category selection leaves a filter URL set and only the
		// settings entry keeps a fragment reference.
		AppConfig.filterUrl = "";
		activeFragment = null;
		// Positions 0 to 4 are the fixed sections; any other position with a non-null item is
		// treated as a category.
		if (position == 0) {
			// home
			fragmentManager
					.beginTransaction()
					.replace(R.id.container,
							HomeFragment.newInstance())
					.commit();
		}
		else if (position == 1) {
			// favorites
			fragmentManager.beginTransaction()
					.replace(R.id.container,
							FavoritesFragment.newInstance())
					.commit();
		}
		else if (position == 2) {
			// download
			fragmentManager.beginTransaction()
					.replace(R.id.container,
							DownloadFragment.newInstance())
					.commit();
		}
		else if (position == 3) {
			// recent
			fragmentManager.beginTransaction()
					.replace(R.id.container,
							RecentFragment.newInstance())
					.commit();
		}
		else if (position == 4) {
			// settings
			activeFragment = SettingsFragment.newInstance();
			fragmentManager.beginTransaction()
					.replace(R.id.container,
							activeFragment)
					.commit();
		}
		else if (item != null) {
			// item[0] is the title shown and item[1] the category value put into the URL; the URL
			// is stored in AppConfig.filterUrl before HomeFragment is created.
			sectionTitle = item[0];
			// set url
			AppConfig.filterUrl = String.format("http://www.komikid.com/filterList?cat=%s&alpha=&sortBy=views&asc=false&page=", item[1]);

			fragmentManager.beginTransaction()
					.replace(R.id.container, HomeFragment.newInstance())
					.commit();
		}
	}

	/**
	 * Maps section numbers 1 to 5 to title resources; any other number leaves sectionTitle
	 * unchanged.
	 */
	public void onSectionAttached(int number) {
		switch (number) {
			case 1:
				sectionTitle = getString(R.string.title_section1);
				break;
			case 2:
				sectionTitle = getString(R.string.title_section2);
				break;
			case 3:
				sectionTitle = getString(R.string.title_section3);
				break;
			case 4:
				sectionTitle = getString(R.string.title_section4);
				break;
			case 5:
				sectionTitle = getString(R.string.title_section5);
				break;
		}
	}

	public void setActionBarTitle() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(sectionTitle);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		boolean result = true;
		// With the drawer closed, the menu is chosen by the current title; with it open, the
		// default menu is used and the favorite count is recomputed instead.
		if (navigationDrawer.isDrawerOpen() == false) {
			if (sectionTitle.equals(getString(R.string.title_section4))) {
				getMenuInflater().inflate(R.menu.recent, menu);
			}
			else if (getString(R.string.title_section2)
					.contentEquals(sectionTitle)) {
				getMenuInflater().inflate(R.menu.favorites, menu);
				setupEditMenuActions(menu);

				SharedPreferences pref = getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
				// OTHER_SORT is shared by favorites and downloads: 1 is A–Z, 2 is time and 3 is
				// recent. A missing or unknown value checks recent, so 7 would check sortRecent.
				int savedSortMethod = pref.getInt("OTHER_SORT", 3);
				switch (savedSortMethod) {
					case 1:
						menu.findItem(R.id.sortAZ).setChecked(true);
						break;
					case 2:
						menu.findItem(R.id.sortTime).setChecked(true);
						break;
					case 3:
						menu.findItem(R.id.sortRecent).setChecked(true);
						break;
					default:
						menu.findItem(R.id.sortRecent).setChecked(true);
						break;
				}
			}
			else if (getString(R.string.title_section3).contentEquals(sectionTitle)) {
				getMenuInflater().inflate(R.menu.download, menu);
				setupEditMenuActions(menu);

				SharedPreferences pref = getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
				int savedSortMethod = pref.getInt("OTHER_SORT", 3);
				switch (savedSortMethod) {
					case 1:
						menu.findItem(R.id.sortAZ).setChecked(true);
						break;
					case 2:
						menu.findItem(R.id.sortTime).setChecked(true);
						break;
					case 3:
						menu.findItem(R.id.sortRecent).setChecked(true);
						break;
					default:
						menu.findItem(R.id.sortRecent).setChecked(true);
						break;
				}
			}
			else if (sectionTitle.equals(getString(R.string.title_section5))) {
				getMenuInflater().inflate(R.menu.setting, menu);
			}
			else {
				getMenuInflater().inflate(R.menu.main, menu);
			}
			// The title is applied after the menu is built, each time the menu is created while
			// the drawer is closed.
			setActionBarTitle();
		}
		else {
			updateFavoriteCount();
			result = super.onCreateOptionsMenu(menu);
		}
		return result;
	}

	/**
	 * Edit mode shows Ok and Cancel and hides Edit, and both Ok and Cancel restore it. Returning
	 * false lets the normal handling of the click go on.
	 */
	private void setupEditMenuActions(final Menu menu) {
		menu.findItem(R.id.action_edit).setOnMenuItemClickListener(
				new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						menu.findItem(R.id.action_ok).setVisible(true);
						menu.findItem(R.id.action_cancel).setVisible(true);
						menu.findItem(R.id.action_edit).setVisible(false);
						return false;
					}
				});
		menu.findItem(R.id.action_ok).setOnMenuItemClickListener(
				new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						menu.findItem(R.id.action_ok).setVisible(false);
						menu.findItem(R.id.action_cancel).setVisible(false);
						menu.findItem(R.id.action_edit).setVisible(true);
						return false;
					}
				});
		menu.findItem(R.id.action_cancel).setOnMenuItemClickListener(
				new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						menu.findItem(R.id.action_ok).setVisible(false);
						menu.findItem(R.id.action_cancel).setVisible(false);
						menu.findItem(R.id.action_edit).setVisible(true);
						return false;
					}
				});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Opening search does not return; sortOption stays 0, so the sort block below is skipped.
		if (id == R.id.action_search) {
			startActivity(new Intent(this, SearchActivity.class));
		}

		// The ids map to the same codes that onCreateOptionsMenu reads back: 1, 2 or 3.
		int sortOption = 0;
		if (id == R.id.sortAZ) {
			sortOption = 1;
		}
		if (id == R.id.sortTime) {
			sortOption = 2;
		}
		if (id == R.id.sortRecent) {
			sortOption = 3;
		}

		if (sortOption > 0) {
			item.setChecked(true);

			SharedPreferences.Editor editor =
					getSharedPreferences("MangaInfo", Context.MODE_PRIVATE).edit();
			editor.putInt("OTHER_SORT", sortOption);
			editor.apply();

			// After the new sort value is stored, the favorites or downloads fragment is replaced
			// with a new instance; other sections only save the value.
			if (sectionTitle.equals(getString(R.string.title_section2))) {
				getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.container, FavoritesFragment.newInstance())
						.commit();
			}
			else if (sectionTitle.equals(getString(R.string.title_section3))) {
				getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.container, DownloadFragment.newInstance())
						.commit();
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Asks the backup manager to schedule a backup of changed app data.
		if (AppConfig.backupManager != null) {
			AppConfig.backupManager.dataChanged();
		}

		if (adBanner != null) {
			adBanner.destroy();
		}

		// Unbinds only while a service is set; billingService is cleared when the service
		// disconnects.
		if (AppConfig.billingService != null) {
			unbindService(billingConnection);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (activeFragment != null) {
			// Results go only to the settings fragment, and only while it is showing;
			// refreshAdState then applies adsRemoved whatever the result was.
			activeFragment.onActivityResult(requestCode, resultCode, data);
		}

		refreshAdState();
	}

	public void refreshAdState() {
		// Does nothing while adsRemoved is false.
		if (AppConfig.adsRemoved) {
			// remove the ads
			StartAppSDK.enableReturnAds(false);
			if (adBanner != null) {
				adBanner.destroy();
				adBanner = null;
			}
			StartAppSDK.enableReturnAds(false);
			findViewById(R.id.adView).setVisibility(View.GONE);
		}
	}

	public void updateFavoriteCount() {
		// Runs on the UI thread, so it can be called from background callbacks. It counts
		// favorites whose stored manga has isNew set and skips ids that fail to load. For example,
		// 3 favorites, one missing and one new, gives 1.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					int favCount = 0;
					ArrayList<String> favIds = AppConfig.getInstance(MainActivity.this).getList("FAVORITES");
					for (String id : favIds) {
						Manga manga = MangaStore.loadManga(id);
						if (manga != null) {
							if (manga.isNew == true) {
								favCount++;
							}
						}
					}
					navigationDrawer.setCount(favCount);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Reads a text file named after the package. Line one is the message and line two the target
	 * package; with fewer than two lines both stay empty and no dialog is shown.
	 */
	private class UpdateCheckTask extends AsyncTask<String, Void, Void> {
		private String messageText = "";
		private String targetPackage = "";

		@Override
		protected Void doInBackground(String... args) {
			try {
				String urlString = "http://apps.example/Data/Manga_Android/" +
						getPackageName() + ".msg";
				URL url = new URL(urlString);
				String msgInfo = IOUtils.toString(url);
				String[] msgInfoArray = msgInfo.split("\n");
				if (msgInfoArray.length > 1) {
					messageText = msgInfoArray[0];
					targetPackage = msgInfoArray[1];
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			// Yes opens the store app through the market scheme and falls back to the store web
			// page when no activity handles that scheme; No only dismisses the dialog.
			if (messageText.isEmpty() == false) {
				AlertDialog alertDialog =
						new AlertDialog.Builder(MainActivity.this).create();
				alertDialog.setMessage(messageText);
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
						getString(R.string.yes_msg),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
										int which) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse("market://details?id=" +
											targetPackage));
							startActivity(intent);
						} catch (ActivityNotFoundException anfe) {
							Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse("https://play.google.com/store" +
											"/apps/details?id=" +
											targetPackage));
							startActivity(intent);
						}
					}
				});
				alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
						getString(R.string.no_msg),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
										int which) {
						dialog.dismiss();
					}
				});
				alertDialog.show();
			}
		}
	}

	private class FavoritesRefreshTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... args) {
			// The work queue is unbounded, so it never fills and the pool never grows past its 5
			// core threads; each favorite is refreshed as a separate job.
			ThreadPoolExecutor executorPool = new ThreadPoolExecutor(5,
					Integer.MAX_VALUE, 1, TimeUnit.MINUTES,
					new LinkedBlockingQueue<Runnable>());

			ArrayList<String> favIds = AppConfig.getInstance(MainActivity.this).getList("FAVORITES");
			for (final String id : favIds) {
				executorPool.execute(new Runnable() {
					@Override
					public void run() {
						AppConfig.refreshManga(id);
					}
				});
			}
			// shutdown accepts no new jobs and lets queued ones finish; the wait is capped at one
			// minute, after which the count is updated even if refreshes are still running.
			executorPool.shutdown();
			try {
				executorPool.awaitTermination(1, TimeUnit.MINUTES);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			// Runs on the UI thread once the refresh wait ends, so the drawer count reflects the
			// refreshed data.
			updateFavoriteCount();
		}
	}

	private class RefreshDownloadsTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... args) {
			ArrayList<String> downloadIds = AppConfig.getInstance(MainActivity.this).getList("DOWNLOAD");
			// Reversing the list means the most recently added downloads are handled, and resumed,
			// first.
			Collections.reverse(downloadIds);
			// A download still flagged while none runs here was cut off when the app last closed.
			boolean resumable = AppConfig.activeDownloads == 0;
			for (final String id : downloadIds) {
				Manga manga = MangaStore.loadManga(id);
				//region >> check invalid or old manga
				if (manga == null) {
					continue;
				}
				//endregion

				//region >> update chapter downloads
				manga.isDownloading = manga.isDownloading && resumable;
				for (Manga.Chapter chapter : manga.chapters) {
					// A finished chapter (2) is first reset to 1 and then marked 2 again only if
					// every page file exists. For example, 10 of 10 pages found gives 2, while 7
					// of 10 gives downloadNumber 7 and status 1. A chapter with no images never
					// becomes 2.
					if (chapter.downloadStatus == 2) {
						chapter.downloadStatus = 1;
					}

					//region >> update downloaded pages
					int dcount = 0;
					for (Manga.Page pg : chapter.images) {
						// Each page is found by its name under downloadFolder; a non-null path
						// counts as downloaded.
						String path = AppConfig.findFile(pg.name,
								AppConfig.downloadFolder);
						if (path != null) {
							dcount++;
						}
					}
					chapter.downloadNumber = dcount;

					if (dcount > 0 &&
							dcount == chapter.images.size()) {
						chapter.downloadStatus = 2;
					}
					//endregion
				}
				//endregion

				//region >> Update download size
				String path = AppConfig.downloadFolder + "/" + id;
				manga.storage = AppConfig.getFolderSize(path);
				//endregion

				//region >> save progress
				MangaStore.saveManga(manga);
				//endregion

				//region >> resume background download
				if (manga.isDownloading) {
					// Restarts only the downloads that were interrupted, from this background
					// thread.
					AppConfig.startDownload(id);
				}
				//endregion

			}
			return null;
		}
	}
}
