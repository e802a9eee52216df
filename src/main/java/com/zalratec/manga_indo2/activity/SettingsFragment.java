/*
 * Builds the settings page and writes each change back through AppConfig as soon as the control
 * changes; there is no separate save step. Choosing a storage also points the download and cover
 * folders at it right away, creating them under the storage root. Remove-ads asks the in-app
 * billing service, API version 3, for a buy intent and launches it from the host activity. When
 * the result arrives, the owned purchases are queried again before the ads flag is set. onAttach
 * tells MainActivity which section is showing.
 */
package com.zalratec.manga_indo2.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.zalratec.manga_indo2.R;
import com.zalratec.manga_indo2.common.AppConfig;
import com.zalratec.manga_indo2.common.StorageHelper;

/**
 * Settings: download storage, start section, reader zoom controls, auto-delete of read chapters
 * and the "remove ads" purchase, whose result MainActivity forwards to onActivityResult.
 */
public class SettingsFragment extends Fragment {

	/**
	 * Links startIntentSenderForResult to onActivityResult; any other request code is ignored
	 * there.
	 */
	private static final int PURCHASE_REQUEST = 1001;

	public static SettingsFragment newInstance() {
		return new SettingsFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

		Spinner storage = (Spinner) rootView.findViewById(R.id.spnStorage);
		storage.setAdapter(new ArrayAdapter<StorageHelper.StorageInfo>(getContext(),
				android.R.layout.simple_spinner_item, AppConfig.storageList));
		String[] current = AppConfig.getStorageSetting(getContext());
		// With no saved storage the spinner stays on its first entry. Entries are matched by path
		// because names such as SD card 1 depend on the order of the folders.
		for (int i = 0; current != null && i < AppConfig.storageList.size(); i++) {
			if (AppConfig.storageList.get(i).path.equals(current[1])) {
				storage.setSelection(i);
			}
		}
		storage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// position indexes storageList directly because the adapter is built on that same
				// list.
				StorageHelper.StorageInfo info = AppConfig.storageList.get(position);
				AppConfig.saveStorageSetting(getContext(), info);
				// Both folders follow root, app name, sub, e.g. /storage/emulated/0 plus the app
				// name plus /MangaDownload; buildFolderPath also creates them.
				AppConfig.downloadFolder = AppConfig.buildFolderPath(info.path, getString(R.string.app_name), "MangaDownload");
				AppConfig.coverFolder = AppConfig.buildFolderPath(info.path, getString(R.string.app_name), "MangaCover");
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		Spinner startSection = (Spinner) rootView.findViewById(R.id.spnStartSection);
		// The four entries follow the order of the sections, so the stored value is the index of
		// the section opened first; the default 0 is the first.
		startSection.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item,
				new String[] {getString(R.string.title_section1), getString(R.string.title_section2),
						getString(R.string.title_section3), getString(R.string.title_section4)}));
		startSection.setSelection(AppConfig.getStartSection(getContext()));
		startSection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				AppConfig.setStartSection(getContext(), position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		CheckBox zoomControls = (CheckBox) rootView.findViewById(R.id.cbxZoomControls);
		// Both checkboxes are off when they have never been set.
		zoomControls.setChecked(AppConfig.isZoomControlsEnabled(getContext()));
		zoomControls.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppConfig.setZoomControlsEnabled(getContext(), isChecked);
			}
		});

		CheckBox autoDelete = (CheckBox) rootView.findViewById(R.id.cbxAutoDelete);
		autoDelete.setChecked(AppConfig.isAutoDeleteEnabled(getContext()));
		autoDelete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppConfig.setAutoDeleteEnabled(getContext(), isChecked);
			}
		});

		rootView.findViewById(R.id.btnRemoveAds).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buyRemoveAds();
			}
		});
		return rootView;
	}

	/**
	 * A missing billing service, a nonzero response code and an exception all fall through to the
	 * same toast; only a launched purchase returns early.
	 */
	private void buyRemoveAds() {
		try {
			Bundle buyIntent = AppConfig.billingService.getBuyIntent(3, getActivity().getPackageName(),
					"removeads", "inapp", "");
			if (buyIntent.getInt("RESPONSE_CODE") == 0) {
				PendingIntent pendingIntent = buyIntent.getParcelable("BUY_INTENT");
				// The three zeros are the fill-in mask, the flag values and the extra flags, none
				// of them set.
				getActivity().startIntentSenderForResult(pendingIntent.getIntentSender(), PURCHASE_REQUEST,
						new Intent(), 0, 0, 0);
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Toast.makeText(getActivity(), "The purchase is not available. Please try again later.", Toast.LENGTH_LONG).show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled purchase or another request code leaves the ads as they are.
		if (requestCode != PURCHASE_REQUEST || resultCode != Activity.RESULT_OK) {
			return;
		}
		// The store decides, as at start: the ads go only when it holds "removeads" as owned.
		try {
			Bundle ownedItems = AppConfig.billingService.getPurchases(3, getActivity().getPackageName(), "inapp", null);
			// Only response code 0 with the product in the owned list sets the flag; any exception
			// is logged and the flag stays as it was.
			if (ownedItems.getInt("RESPONSE_CODE") == 0
					&& ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").contains("removeads")) {
				// The flag is kept only in memory; this method does not store it anywhere.
				AppConfig.adsRemoved = true;
				Toast.makeText(getActivity(), "Thank you! The ads are removed.", Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		// 5 is the section number sent to MainActivity; the cast requires the host to be
		// MainActivity.
		super.onAttach(activity);
		((MainActivity) activity).onSectionAttached(5);
	}
}
