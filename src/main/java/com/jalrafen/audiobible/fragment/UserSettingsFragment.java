/*
 * Shows the app's user settings screen from the "user_settings" shared preferences. It drops
 * entries the device or the current Bible cannot use, and routes the remaining ones to picker
 * activities or confirmation dialogs. refreshSettings builds the screen when the fragment is
 * created and rebuilds it when the appearance setting changes. A local broadcast receiver,
 * registered from attach to detach, refreshes single summaries when other screens change a
 * setting. Audio quality and format switches delete downloaded audio on an IO thread before saving
 * the new value, and storage moves copy user data and then restart the app.
 */
package com.jalrafen.audiobible.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.AppearancePickerActivity;
import com.jalrafen.audiobible.activity.ColorPickerActivity;
import com.jalrafen.audiobible.activity.FontPickerActivity;
import com.jalrafen.audiobible.activity.IndicatorStylePickerActivity;
import com.jalrafen.audiobible.activity.LanguageSelectorActivity;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.cast.CastManager;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.Book;
import com.jalrafen.audiobible.data.bible.Chapter;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.bible.Testament;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.data.settings.AppearanceStyle;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.preference.ColorPreference;
import com.jalrafen.audiobible.storage.StorageLocation;
import com.jalrafen.audiobible.storage.StorageManager;
import com.jalrafen.audiobible.util.DeviceUtils;
import com.jalrafen.audiobible.util.FileUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.Locale;

public class UserSettingsFragment extends PreferenceFragment
{
	/**
	 * Created and registered in onAttach and unregistered in onDetach, so it only receives
	 * broadcasts while the fragment is attached.
	 */
	private LocalBroadcastReceiver _settingsReceiver;
	/**
	 * Holds the audio deletion and storage copy subscriptions; disposing it in onDestroy keeps
	 * their main-thread callbacks from running on a destroyed fragment.
	 */
	private final CompositeDisposable _compositeDisposable = new CompositeDisposable();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must come before addPreferencesFromResource so the inflated preferences read and write
		// the "user_settings" file rather than the default one.
		getPreferenceManager().setSharedPreferencesName("user_settings");
		addPreferencesFromResource(R.xml.general_settings);
		refreshSettings();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 123 is the one openLanguageSelector passes to startActivityForResult; any
		// other code or a cancelled result changes nothing.
		if (requestCode == 123 && resultCode == Activity.RESULT_OK)
		{
			UserSettings.setPreferredLocale((Locale) data.getSerializableExtra("selectedLanguage"));
			BibleApplication.restart();
		}
	}

	private void refreshSettings()
	{
		// The language entry is taken out of the general category whenever it exists, so it never
		// shows on this screen.
		Preference prefLanguage = findPreference("preferredLanguage");
		if (prefLanguage != null)
		{
			PreferenceCategory generalCategory = (PreferenceCategory) findPreference("generalCategory");
			if (generalCategory != null)
				generalCategory.removePreference(prefLanguage);
		}

		//noinspection deprecation
		Preference prefStorageLocation = findPreference("storageLocation");
		if (prefStorageLocation != null)
		{
			StorageManager storageManager = Managers.get(StorageManager.class);
			List<StorageLocation> locations = storageManager.getAvailableLocations();
			// A chooser only makes sense with two or more locations; with a null or one-item list
			// the entry is removed. The path for an empty relative name serves as the current
			// value, matched against each location's path when the list is prepared.
			if (locations != null && locations.size() > 1)
			{
				String currentLocation = storageManager.getAbsolutePath("");
				//noinspection deprecation
				prepareStoragePreference((ListPreference) prefStorageLocation, locations, currentLocation);
			}
			else
			{
				PreferenceCategory generalCategory = (PreferenceCategory) findPreference("generalCategory");
				if (generalCategory != null)
					generalCategory.removePreference(prefStorageLocation);
			}
		}

		Preference prefHighQuality = findPreference("useHighQualityAudio");
		if (prefHighQuality != null)
		{
			if (AppSettings.getBoolean("hasHighQualityAudio"))
			{
				// Returning false stops the framework from saving the checkbox; the handler saves
				// the value itself once the user answers the dialog.
				prefHighQuality.setOnPreferenceChangeListener((p, newVal) -> {
					handleAudioQualityChangeRequest(p, (Boolean) newVal);
					return false;
				});
			}
			else
			{
				PreferenceCategory generalCategory = (PreferenceCategory) findPreference("generalCategory");
				if (generalCategory != null)
					generalCategory.removePreference(prefHighQuality);
			}
		}

		Preference prefCellularDownload = findPreference("autoDownload");
		if (prefCellularDownload != null)
		{
			// Only devices with telephony route this toggle through the cellular data warning;
			// elsewhere the checkbox saves directly with no prompt.
			if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
			{
				prefCellularDownload.setOnPreferenceChangeListener((p, newVal) -> {
					handleAutoDownloadChangeRequest(p, (Boolean) newVal);
					return false;
				});
			}
		}

		Preference prefAudioFormat = findPreference("audioFormat");
		if (prefAudioFormat != null)
		{
			// Returning false below means the summary only changes when the handler's dialog ends
			// with a stored value.
			prefAudioFormat.setSummary(UserSettings.getString("audioFormat"));
			prefAudioFormat.setOnPreferenceChangeListener((p, newVal) -> {
				handleAudioFormatChangeRequest(p, (String) newVal);
				return false;
			});
		}

		Preference prefMulticolumn = findPreference("multicolumn");
		// Removed when the current Bible does not allow multicolumn layout; when it does, the
		// checkbox works as declared in XML.
		if (prefMulticolumn != null && !Library.manager().getCurrentBible().getAllowMulticolumn())
		{
			PreferenceCategory generalCategory = (PreferenceCategory) findPreference("generalCategory");
			if (generalCategory != null)
				generalCategory.removePreference(prefMulticolumn);
		}

		Preference prefAppearance = findPreference("appearance");
		if (prefAppearance != null)
		{
			if (DeviceUtils.supportsDarkMode())
			{
				AppearanceStyle style = UserSettings.getObject("appearance", AppearanceStyle.class);
				// The summary labels the stored style, and tapping opens the appearance picker,
				// whose change comes back as an "appearance" broadcast.
				switch (style)
				{
					case LIGHT: prefAppearance.setSummary(R.string.appearance_light); break;
					case DARK: prefAppearance.setSummary(R.string.appearance_dark); break;
					case SYSTEM: prefAppearance.setSummary(R.string.appearance_system); break;
				}

				prefAppearance.setOnPreferenceClickListener(p -> {
					Intent intent = new Intent(getActivity(), AppearancePickerActivity.class);
					startActivity(intent);
					return true;
				});
			}
			else
			{
				PreferenceCategory generalCategory = (PreferenceCategory) findPreference("generalCategory");
				if (generalCategory != null)
					generalCategory.removePreference(prefAppearance);
			}
		}

		Preference prefFont = findPreference("font");
		if (prefFont != null)
		{
			prefFont.setOnPreferenceClickListener(preference -> {
				Intent intent = new Intent(getActivity(), FontPickerActivity.class);
				startActivity(intent);
				return true;
			});

			updateFontSummary();
		}

		Preference prefTextColor = findPreference("textColor");
		if (prefTextColor != null)
		{
			// Each of the colour and indicator entries below is enabled only while appearance is
			// SYSTEM; because an appearance change reruns this method, their enabled state follows
			// the setting.
			prefTextColor.setEnabled(canCustomizeColorSettings());
			prefTextColor.setOnPreferenceClickListener(preference -> {
				Intent intent = new Intent(getActivity(), ColorPickerActivity.class);
				intent.putExtra("colorProperty", "textColor");
				startActivity(intent);
				return true;
			});

			updateColorIndicator("textColor");
		}

		Preference prefBackgroundColor = findPreference("textBackgroundColor");
		if (prefBackgroundColor != null)
		{
			prefBackgroundColor.setEnabled(canCustomizeColorSettings());
			prefBackgroundColor.setOnPreferenceClickListener(preference -> {
				Intent intent = new Intent(getActivity(), ColorPickerActivity.class);
				intent.putExtra("colorProperty", "textBackgroundColor");
				startActivity(intent);
				return true;
			});

			updateColorIndicator("textBackgroundColor");
		}

		Preference currentVerseTextColor = findPreference("currentVerseTextColor");
		if (currentVerseTextColor != null)
		{
			currentVerseTextColor.setEnabled(canCustomizeColorSettings());
			currentVerseTextColor.setOnPreferenceClickListener(preference -> {
				Intent intent = new Intent(getActivity(), ColorPickerActivity.class);
				intent.putExtra("colorProperty", "currentVerseTextColor");
				startActivity(intent);
				return true;
			});

			updateColorIndicator("currentVerseTextColor");
		}

		Preference prefCurrentVerseIndicatorColor = findPreference("currentVerseIndicatorColor");
		if (prefCurrentVerseIndicatorColor != null)
		{
			prefCurrentVerseIndicatorColor.setEnabled(canCustomizeColorSettings());
			prefCurrentVerseIndicatorColor.setOnPreferenceClickListener(preference -> {
				Intent intent = new Intent(getActivity(), ColorPickerActivity.class);
				intent.putExtra("colorProperty", "currentVerseIndicatorColor");
				startActivity(intent);
				return true;
			});

			updateColorIndicator("currentVerseIndicatorColor");
		}

		Preference prefCurrentVerseIndicatorStyle = findPreference("currentVerseIndicatorStyle");
		if (prefCurrentVerseIndicatorStyle != null)
		{
			prefCurrentVerseIndicatorStyle.setEnabled(canCustomizeColorSettings());
			prefCurrentVerseIndicatorStyle.setOnPreferenceClickListener(preference -> {
				Intent intent = new Intent(getActivity(), IndicatorStylePickerActivity.class);
				startActivity(intent);
				return true;
			});

			updateIndicatorStyleSummary();
		}

		// Only the reset call happens here; the summaries change only if broadcasts for the
		// affected settings arrive afterwards.
		Preference prefResetTextSettings = findPreference("resetTextSettings");
		if (prefResetTextSettings != null)
		{
			prefResetTextSettings.setOnPreferenceClickListener(preference -> {
				UserSettings.resetTextSettings();
				return true;
			});
		}

		// With casting supported the cast category stays and gets its text position summary;
		// without it the whole category is removed from the screen.
		if (Managers.get(CastManager.class).isCastingSupported())
			updateSecondScreenTextPositionSummary();
		else
		{
			Preference castCategory = findPreference("castCategory");
			if (castCategory != null)
				getPreferenceScreen().removePreference(castCategory);
		}

		if (!DeviceUtils.supportsExoPlayer())
		{
			Preference videoCategory = findPreference("videoCategory");
			if (videoCategory != null)
				getPreferenceScreen().removePreference(videoCategory);
		}
	}

	/**
	 * Starts the language picker for result with request code 123, which onActivityResult matches
	 * before storing the chosen locale and restarting.
	 */
	private boolean openLanguageSelector(Preference preference)
	{
		Intent intent = new Intent(getActivity(), LanguageSelectorActivity.class);
		startActivityForResult(intent, 123);
		return true;
	}

	/**
	 * Turning the option on asks first: Yes checks the box and No leaves it unchecked. Turning it
	 * off is applied at once. Because the listener returned false, setChecked is what stores the
	 * value.
	 */
	private void handleAutoDownloadChangeRequest(final Preference preference, Boolean value)
	{
		if (value)
			new AlertDialog.Builder(getActivity())
					.setTitle(getActivity().getString(R.string.data_warning_msg_title))
					.setMessage(getActivity().getString(R.string.cellular_data_download_warning))
					.setPositiveButton(getActivity().getString(R.string.yes), (dialogInterface, i) -> ((CheckBoxPreference)preference).setChecked(true))
					.setNegativeButton(getActivity().getString(R.string.no), (dialogInterface, i) -> ((CheckBoxPreference)preference).setChecked(false))
					.show();
		else
			((CheckBoxPreference)preference).setChecked(false);
	}

	/**
	 * With no stored format nothing happens and the choice is dropped. An equal format, compared
	 * without case so "MP3" matches "mp3", also shows no dialog. Otherwise Yes deletes all
	 * downloaded audio and then stores the new format, while No writes the old format back.
	 */
	private void handleAudioFormatChangeRequest(final Preference preference, final String format)
	{
		String currentAudioFormat = UserSettings.getString("audioFormat");
		if (currentAudioFormat != null)
		{
			if (format.compareToIgnoreCase(currentAudioFormat) != 0)
			{
				String prompt = getActivity().getString(R.string.audio_format_change_prompt);

				new AlertDialog.Builder(getActivity())
						.setMessage(prompt)
						.setPositiveButton(getActivity().getString(R.string.yes), (dialogInterface, i) -> deleteAudio(() -> {
							UserSettings.setString("audioFormat", format);
							preference.setSummary(format);
						}))
						.setNegativeButton(getActivity().getString(R.string.no), (dialogInterface, i) -> {
							UserSettings.setString("audioFormat", currentAudioFormat);
							preference.setSummary(currentAudioFormat);
						}).show();
			}
		}
	}

	/**
	 * Walks every Bible in the library on an IO thread, deleting the audio file of each chapter in
	 * testaments that have audio. Each book is emitted so the progress message can name it. The
	 * callback runs on the main thread after completion, and then the dialog is dismissed.
	 */
	private void deleteAudio(Callback callback)
	{
		// Built here on the main thread; doOnSubscribe shows it on the subscribing thread, before
		// the IO work starts.
		ProgressDialog dialog = new ProgressDialog(getActivity());

		_compositeDisposable.add(Observable.<Book>create(emitter -> {
			for (Bible bible : Library.manager().getBibles())
			{
				boolean bibleLoaded = false;
				// Testaments are null when a Bible is not loaded, so it is loaded just for this
				// pass and unloaded again afterwards to restore its previous state.
				if (bible.getTestaments() == null)
				{
					bible.loadBible();
					bibleLoaded = true;
				}

				for (Testament testament : bible.getTestaments())
				{
					if (testament.hasAudio())
					{
						for (Book book : testament.getBooks())
						{
							// Emitted before its chapters are deleted, so the message shows the
							// book currently being processed.
							emitter.onNext(book);

							for (Chapter chapter : book.getChapters())
							{
								try
								{
									// A file that fails to delete is skipped and the loop
									// continues with the next chapter.
									FileUtils.delete(chapter.getAudioFile());
								}
								catch (Exception ignore) {}
							}
						}
					}
				}

				if (bibleLoaded)
					bible.unloadBible();
			}

			emitter.onComplete();
		}).subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.doOnSubscribe(disposable -> {
					dialog.setTitle(getActivity().getString(R.string.please_wait));
					dialog.setMessage(getActivity().getString(R.string.deleting_audio_general_msg));
					dialog.setIndeterminate(true);
					dialog.setCancelable(false);
					dialog.show();
				}).doOnComplete(() -> {
					callback.onFinished();
					dialog.dismiss();
				})
				.subscribe(book -> dialog.setMessage(getActivity().getString(R.string.deleting_audio_with_book_name_format, book.getName()))));
	}

	/**
	 * Lets deleteAudio's callers store the new setting only after every deletion has finished.
	 */
	public interface Callback
	{
		void onFinished();
	}

	/**
	 * Works like the format handler. The unboxed new value is compared with the stored flag, so a
	 * request that matches the current state does nothing and shows no dialog.
	 */
	private void handleAudioQualityChangeRequest(final Preference preference, final Boolean newValue)
	{
		boolean currentlyHighQuality = UserSettings.getBoolean("useHighQualityAudio");
		if (newValue != currentlyHighQuality)
		{
			// If the app is currently on high quality, the user is asked about switching to
			// standard quality; otherwise about switching to high quality.
			String message = currentlyHighQuality ? getActivity().getString(R.string.standard_quality_prompt) : getActivity().getString(R.string.high_quality_audio_prompt);

			new AlertDialog.Builder(getActivity())
					.setMessage(message)
					.setPositiveButton(getActivity().getString(R.string.yes), (dialogInterface, i) -> deleteAudio(() -> {
						UserSettings.setBoolean("useHighQualityAudio", newValue);
						((CheckBoxPreference) preference).setChecked(newValue);
					}))
					.setNegativeButton(getActivity().getString(R.string.no), (dialogInterface, i) -> {
						UserSettings.setBoolean("useHighQualityAudio", currentlyHighQuality);
						((CheckBoxPreference)preference).setChecked(currentlyHighQuality);
					}).show();
		}
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		_settingsReceiver = new LocalBroadcastReceiver();
		// Listens only for the "userSettingsChanged" action, which LocalBroadcastReceiver reads
		// for the name of the changed setting.
		LocalBroadcastManager.getInstance(activity).registerReceiver(_settingsReceiver, new IntentFilter("userSettingsChanged"));
	}

	@Override
	public void onDetach()
	{
		// Unregistered before super.onDetach so the receiver stops calling into a fragment with no
		// activity.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(_settingsReceiver);
		super.onDetach();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Stops any running deletion or copy from delivering results after destruction; the work
		// itself may still be on the IO thread.
		_compositeDisposable.dispose();
	}

	/**
	 * Builds parallel label and path arrays for the list preference. Internal storage is labelled
	 * internal and each other location external, with its list index appended when there are more
	 * than two. For example, internal, sdA and sdB give the internal label, then "External 1" and
	 * "External 2".
	 */
	@SuppressWarnings("deprecation")
	private void prepareStoragePreference(final ListPreference pref, final List<StorageLocation> locations, final String current)
	{
		String internalLabel = getString(R.string.storage_type_internal);
		String externalLabel = getString(R.string.storage_type_external);

		String[] entries = new String[locations.size()];
		String[] entryValues = new String[locations.size()];

		int i = 0;
		for (StorageLocation location : locations)
		{
			if (location.getType() == StorageLocation.Type.INTERNAL)
				entries[i] = internalLabel;
			else
			{
				entries[i] = externalLabel;

				// Add number suffix for multiple external if more than one.
				if (locations.size() > 2)
					entries[i] += " " + i;
			}

			entryValues[i] = location.getPath();

			// The summary is set only for a path equal to the current one; if none matches, the
			// summary keeps its XML value.
			if (entryValues[i].equals(current))
				pref.setSummary(entries[i]);

			i++;
		}

		pref.setEntries(entries);
		pref.setEntryValues(entryValues);
		pref.setValue(current);

		// Returning false keeps the value unchanged until a dialog button sets it. Yes copies data
		// from the old location, No switches without copying, and Cancel leaves everything as is.
		// Choosing the location already in use shows no dialog.
		pref.setOnPreferenceChangeListener((p, newValue) -> {
			if (!((String)newValue).equals(current))
			{
				new AlertDialog.Builder(getActivity())
						.setTitle(R.string.storage_change_prompt_title)
						.setMessage(R.string.storage_change_prompt_message)
						.setNegativeButton(R.string.no, (dialogInterface, i1) -> {
							pref.setValue((String) newValue);
							handleStorageLocationChange(null);
						})
						.setPositiveButton(R.string.yes, (dialogInterface, i1) -> {
							pref.setValue((String)newValue);
							handleStorageLocationChange(current);
						})
						.setNeutralButton(R.string.cancel, null)
						.show();
			}

			return false;
		});
	}

	/**
	 * A non-empty old location means data is copied on an IO thread behind a non-cancellable
	 * progress dialog, and the app restarts on success. If the copy fails, the preference value is
	 * set back to the old path. A null or empty location restarts at once.
	 */
	private void handleStorageLocationChange(final String oldLocation)
	{
		StorageManager storageManager = Managers.get(StorageManager.class);
		if (!TextUtils.isEmpty(oldLocation))
		{
			ProgressDialog progressDialog = ProgressDialog.show(getActivity(),
					getString(R.string.storage_copying_prompt_title),
					getString(R.string.storage_copying_prompt_message),
					true);
			progressDialog.setCancelable(false);

			_compositeDisposable.add(Observable.fromCallable(() -> {
						storageManager.copyUserData(oldLocation);
						return true;
					})
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(result -> {
						progressDialog.dismiss();
						BibleApplication.restart();
					}, error -> {
						progressDialog.dismiss();
						// The copy failed, so the previous location is kept.
						ListPreference prefStorage = (ListPreference) findPreference("storageLocation");
						if (prefStorage != null)
							prefStorage.setValue(oldLocation);
					}));
		}
		else
			BibleApplication.restart();
	}

	/**
	 * Shows size and family, for example fontSize 14 with font "sans-serif" gives "14pt,
	 * Sans-Serif". Any other font value, or null, is shown as "Serif".
	 */
	private void updateFontSummary()
	{
		Preference pref = findPreference("font");
		if (pref != null)
		{
			String font = UserSettings.getString("font");
			if (font != null && font.equalsIgnoreCase("sans-serif"))
				font = "Sans-Serif";
			else
				font = "Serif";

			pref.setSummary(UserSettings.getInt("fontSize") + "pt, " + font);
		}
	}

	private void updateColorIndicator(String property)
	{
		Preference preference = findPreference(property);
		// Only ColorPreference entries know how to redraw their swatch; other preference types are
		// left alone.
		if (preference instanceof ColorPreference)
			((ColorPreference)preference).refreshValue();
	}

	private void updateIndicatorStyleSummary()
	{
		Preference prefStyle = findPreference("currentVerseIndicatorStyle");
		if (prefStyle != null)
		{
			// Style 1 maps to highlight and 2 to underline; 0 and any other value show none.
			int style = UserSettings.getInt("currentVerseIndicatorStyle");

			String summary;
			switch (style)
			{
				case 1: summary = getString(R.string.highlight); break;
				case 2: summary = getString(R.string.underline); break;
				case 0:
				default: summary = getString(R.string.none); break;
			}

			prefStyle.setSummary(summary);
		}
	}

	private void updateScreenTimeout()
	{
		// Changes the host activity's window, so the keep-screen-on flag takes effect on this
		// screen as soon as the setting changes.
		if (UserSettings.getBoolean("disableAutoScreenLock"))
			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private void handleSecondScreenTextPositionChangeRequest(Preference preference, String value)
	{
		// The summary shows the raw stored value read back after saving, not the matching label.
		UserSettings.setString("secondScreenTextPosition", value);
		preference.setSummary(UserSettings.getString("secondScreenTextPosition"));
	}

	private void updateSecondScreenTextPositionSummary()
	{
		Preference pref = findPreference("secondScreenTextPosition");
		String currentPref = UserSettings.getString("secondScreenTextPosition");
		// The values and labels arrays are parallel. The label at the index of the first stored
		// value that matches without regard to case becomes the summary, and with no match the
		// summary is unchanged.
		String[] values = getResources().getStringArray(R.array.secondScreenTextPositionsValues);
		String[] labels = getResources().getStringArray(R.array.secondScreenTextPositions);

		int i = 0;
		for (String value : values)
		{
			if (value.equalsIgnoreCase(currentPref))
				pref.setSummary(labels[i]);

			i++;
		}
	}

	private boolean canCustomizeColorSettings()
	{
		// Colour customisation is allowed only when appearance is SYSTEM; LIGHT and DARK both
		// disable the colour entries.
		return UserSettings.getObject("appearance", AppearanceStyle.class)
				== AppearanceStyle.SYSTEM;
	}

	private class LocalBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The extra names the changed setting, and each case refreshes only what depends on
			// it; names not listed are ignored.
			String settingName = intent.getStringExtra("userSettingsChangedSettings");
			switch (settingName)
			{
				case "font":
				case "fontSize":
					updateFontSummary();
					break;

				case "currentVerseIndicatorColor":
				case "textColor":
				case "textBackgroundColor":
				case "currentVerseTextColor":
					updateColorIndicator(settingName); break;

				case "disableAutoScreenLock":
					updateScreenTimeout(); break;

				case "secondScreenTextPosition":
					updateSecondScreenTextPositionSummary(); break;

				case "currentVerseIndicatorStyle":
					updateIndicatorStyleSummary(); break;

				case "appearance":
					// Appearance decides whether colour entries are enabled and what the
					// appearance summary says, so the whole screen setup is run again.
					refreshSettings(); break;
			}
		}
	}
}
