/*
 * Tests the plans screens: ordering, sorting and tag filtering of the on-device list, resuming and
 * restarting a plan, delete with undo, sharing, copying, the editor buttons, the sections view and
 * importing a plan file sent from another app. Plans are built with a helper that stores them
 * through the shared manager, and each screen is laid out at a phone size so its list cards exist
 * as views. onDevice finds the on-device list whether it sits in the plans screen or in the main
 * screen's Plans tab.
 */
package com.jalrafen.audiobible.activity;

import static com.jalrafen.audiobible.activity.UserContentScreens.choose;
import static com.jalrafen.audiobible.activity.UserContentScreens.click;
import static com.jalrafen.audiobible.activity.UserContentScreens.items;
import static com.jalrafen.audiobible.activity.UserContentScreens.list;
import static com.jalrafen.audiobible.activity.UserContentScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.MainLooper;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.Screens;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.data.usercontent.Playlist;
import com.jalrafen.audiobible.data.usercontent.PlaylistSectionEntry;
import com.jalrafen.audiobible.data.usercontent.Tag;
import com.jalrafen.audiobible.fragment.OnDevicePlaylistsFragment;
import com.jalrafen.audiobible.fragment.PlaylistsFragment;
import com.jalrafen.audiobible.fragment.PlaylistsSectionsFragment;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.widget.PercentageIndicatorView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistsActivityTest extends UserContentScreens {
    /**
     * Builds a plan whose sections each hold one entry, marks the first completed sections as done
     * and stores it; with 4 sections and 1 completed its progress is 0.25.
     */
    private Playlist playlist(String name, long created, int sections, int completed) {
        Playlist playlist = new Playlist();
        playlist.setName(name);
        playlist.setDateCreated(new Date(created));
        for (int i = 0; i < sections; i++) {
            PlaylistSectionEntry entry = new PlaylistSectionEntry();
            entry.setText("0.0." + i);
            playlist.addSection("Day " + (i + 1)).addEntry(entry);
            playlist.getSection(i).setCompleted(i < completed);
        }
        _manager.addPlaylist(playlist);
        return playlist;
    }

    /**
     * The decor view is measured and laid out at 1080 by 1920 so the lists create their card views
     * before the test reads them.
     */
    private static PlaylistsActivity start(Intent intent) {
        PlaylistsActivity activity = UserContentScreens.start(PlaylistsActivity.class, intent);
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        MainLooper.idle();
        return activity;
    }

    /** The on-device plans of the screen's plans (the plans screen's, or the main screen's Plans tab). */
    private static OnDevicePlaylistsFragment onDevice(FragmentActivity activity) {
        for (Fragment playlists : activity.getSupportFragmentManager().getFragments()) {
            // Only PlaylistsFragment instances are searched for child tabs; any other fragment
            // gives an empty list and is skipped.
            for (Fragment tab : playlists instanceof PlaylistsFragment ? playlists.getChildFragmentManager().getFragments() : Collections.<Fragment>emptyList()) {
                if (tab instanceof OnDevicePlaylistsFragment) {
                    return (OnDevicePlaylistsFragment) tab;
                }
            }
        }
        throw new AssertionError("no on-device tab");
    }

    @Test
    public void playlistsListNewestFirstWithProgressThenByTitleAndFilteredByTag() {
        // Creation times make the default order Apple (3000), Mango (2000), Zebra (1000).
        playlist("Zebra", 1000, 4, 1);
        Playlist apple = playlist("Apple", 3000, 2, 2);
        playlist("Mango", 2000, 1, 0);
        _manager.setUserContentTags(Collections.singletonList(new Tag("Fruit")), apple, false);
        PlaylistsActivity activity = start(new Intent());
        Screens.assertTabsReadOnTheBar(activity.findViewById(R.id.tabs));
        RecyclerView list = list(onDevice(activity).requireView());

        List<Playlist> newest = items(list);
        assertEquals("Apple", newest.get(0).getName());
        assertEquals("Zebra", newest.get(2).getName());
        // Zebra has one of four sections completed, so its card shows 0.25.
        assertEquals(0.25f, ((PercentageIndicatorView) UserContentScreens.card(list, 2).findViewById(R.id.playlist_card_percentage_view)).getPercentage(), 0.001f);

        shadowOf(activity).clickMenuItem(R.id.action_sort);
        // The sort option chosen at index 2 orders by title, putting Apple before Mango, and is
        // stored as sortOption 2.
        choose(2, 0);
        assertEquals("Apple", text(list, 0, R.id.playlist_card_title_text_view));
        assertEquals("Mango", text(list, 1, R.id.playlist_card_title_text_view));
        assertEquals(2, UserSettings.getInt("sortOption", -1));

        shadowOf(activity).clickMenuItem(R.id.action_filter);
        // Choosing the first tag, Fruit, and confirming leaves only Apple in the list.
        choose(0, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Collections.singletonList(apple), items(list));
    }

    @Test
    public void tagExtraShowsOnlyThePlansWithThatTag() {
        Playlist tagged = playlist("Tagged", 1000, 1, 0);
        playlist("Other", 2000, 1, 0);
        _manager.setUserContentTags(Collections.singletonList(new Tag("Lent")), tagged, false);

        // The tag extra filters the list when the screen opens, with no dialog.
        PlaylistsActivity activity = start(new Intent().putExtra(PlaylistsActivity.TAG, "Lent"));

        assertEquals(Collections.singletonList(tagged), items(list(onDevice(activity).requireView())));
    }

    @Test
    public void openingAPlanResumesWhereItWasLeftAndRestartClearsProgress() throws Exception {
        Playlist plan = playlist("Plan", 1000, 3, 2);
        // The saved section and item positions are kept in settings under keys built from the
        // plan's UUID.
        UserSettings.setInt(plan.getUUID() + "_section", 2);
        UserSettings.setInt(plan.getUUID() + "_item", 4);
        PlaylistsActivity activity = start(new Intent());
        RecyclerView list = list(onDevice(activity).requireView());

        // Opening the plan sends the stored positions 2 and 4 along with the newPlaylist action.
        click(list, 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("newPlaylist", started.getAction());
        assertEquals(plan.getUUID(), started.getStringExtra("playlistUUID"));
        assertEquals(2, started.getIntExtra("playlistSection", -1));
        assertEquals(4, started.getIntExtra("playlistSectionItem", -1));

        // The restart button is only shown once the card is expanded.
        click(list, 0, R.id.playlist_card_expand_button);
        assertEquals(View.VISIBLE, UserContentScreens.card(list, 0).findViewById(R.id.playlist_card_restart_button).getVisibility());
        click(list, 0, R.id.playlist_card_restart_button);
        // Restart asks for confirmation; the positive button clears progress.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainLooper.idle();

        // The restart clears the in-memory progress and the stored section, and the file on disk,
        // read back below, shows zero progress too.
        assertEquals(0f, _manager.getPlaylist(plan.getUUID()).getProgress(), 0f);
        assertEquals(0, UserSettings.getInt(plan.getUUID() + "_section", -1));
        String saved = FileUtils.read(FileUtils.combine(_manager.getPlaylistsPath(), plan.getFilename()));
        assertEquals(0f, new Playlist(saved).getProgress(), 0f);
    }

    @Test
    public void aPlanOpenedFromThePlansTabOffersRestartWhenTheTabShowsAgain() {
        // Two verses on its first day, so opening it completes nothing (which would reload the list).
        Playlist plan = playlist("Plan", 1000, 2, 0);
        // An extra verse is added to the first day, and the plan is stored again so the manager
        // holds the changed plan.
        PlaylistSectionEntry verse = new PlaylistSectionEntry();
        verse.setText("0.0.5");
        plan.getSection(0).addEntry(verse);
        _manager.addPlaylist(plan);
        ActivityController<MainActivity> controller = AppStart.open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        MainActivity main = controller.get();
        // Switching to the Plans tab of the main screen loads the list there.
        main.findViewById(R.id.main_tab_playlists).performClick();
        MainLooper.idle();
        RecyclerView list = list(onDevice(main).requireView());
        // A plan that has not been opened yet offers no restart.
        assertEquals(View.GONE, UserContentScreens.card(list, 0).findViewById(R.id.playlist_card_restart_button).getVisibility());

        click(list, 0, 0);
        // The intent the card started is delivered back to the main screen, which switches to the
        // Bible tab.
        controller.newIntent(shadowOf(main).getNextStartedActivity());
        MainLooper.idle();
        assertTrue(main.findViewById(R.id.main_tab_bible).isActivated());
        main.findViewById(R.id.main_tab_playlists).performClick();
        MainLooper.idle();

        // Back on the Plans tab, the opened plan now offers restart.
        assertEquals(View.VISIBLE, UserContentScreens.card(list, 0).findViewById(R.id.playlist_card_restart_button).getVisibility());
    }

    @Test
    public void deletedPlanComesBackWithUndoAndGoesWithoutIt() {
        Playlist plan = playlist("Plan", 1000, 1, 0);
        PlaylistsActivity activity = start(new Intent());
        RecyclerView list = list(onDevice(activity).requireView());

        click(list, 0, R.id.playlist_card_delete_button);
        // Undo in the snackbar puts the plan back in both the list and the manager.
        UserContentScreens.snackbarUndo(activity);
        assertEquals(1, list.getAdapter().getItemCount());
        assertNotNull(_manager.getPlaylist(plan.getUUID()));

        click(list, 0, R.id.playlist_card_delete_button);
        // When the snackbar times out without undo, the plan is removed for good.
        UserContentScreens.snackbarTimesOut();
        assertNull(_manager.getPlaylist(plan.getUUID()));
    }

    @Test
    public void sharingSendsThePlanFileThroughTheFileProvider() {
        Playlist plan = playlist("Plan", 1000, 1, 0);
        PlaylistsActivity activity = start(new Intent());

        click(list(onDevice(activity).requireView()), 0, R.id.playlist_card_share_button);

        // The share goes through a chooser, which wraps the send intent carrying the plan file.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("application/vnd.fs-playlist2", send.getType());
        // The file is sent through the app's FileProvider authority, not as a plain file link.
        assertEquals("com.jalrafen.audiobible.fileprovider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("/" + plan.getFilename()));
        assertEquals("Audio Bible Reading : Plan", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void copiedPlanIsAddedUnderANewNameWithoutProgress() {
        // Both sections are completed, yet the copy must start with no progress.
        playlist("Plan", 1000, 2, 2);
        PlaylistsActivity activity = start(new Intent());

        // The copy is found by its new name, since its UUID is not known ahead of time.
        click(list(onDevice(activity).requireView()), 0, R.id.playlist_card_copy_button);

        Playlist copy = null;
        for (Playlist playlist : _manager.getPlaylists()) {
            if (playlist.getName().equals("Plan (copy)")) {
                copy = playlist;
            }
        }
        assertNotNull(copy);
        assertEquals(0f, copy.getProgress(), 0f);
        assertEquals(2, copy.getSectionCount());
    }

    @Test
    public void newAndEditButtonsOpenTheEditor() {
        Playlist plan = playlist("Plan", 1000, 1, 0);
        PlaylistsActivity activity = start(new Intent());
        OnDevicePlaylistsFragment onDevice = onDevice(activity);

        // The add button opens the editor with no plan UUID, meaning a new plan.
        onDevice.requireView().findViewById(R.id.fab).performClick();
        Intent created = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlaylistEditorActivity.class.getName(), created.getComponent().getClassName());
        assertNull(created.getStringExtra("playlistUUID"));

        click(list(onDevice.requireView()), 0, R.id.playlist_card_edit_button);
        assertEquals(plan.getUUID(), shadowOf(activity).getNextStartedActivity().getStringExtra("playlistUUID"));
    }

    @Test
    public void sectionsOfAPlanAreShownAndPlayFromTheOneTapped() {
        playlist("Plan", 1000, 3, 1);
        PlaylistsActivity plans = start(new Intent());
        // The list button starts a PlaylistsActivity for the plan's sections, and that intent is
        // then opened as its own screen.
        click(list(onDevice(plans).requireView()), 0, R.id.playlist_card_list_button);
        Intent sectionsIntent = shadowOf(plans).getNextStartedActivity();

        PlaylistsActivity activity = start(sectionsIntent);

        assertEquals("Plan", activity.getTitle().toString());
        PlaylistsSectionsFragment sections = (PlaylistsSectionsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        RecyclerView sectionList = list(sections.requireView());
        assertEquals("Day 2", text(sectionList, 1, R.id.playlist_section_name_text_view));
        // One of three sections is completed, so only the first card shows the completed mark.
        assertEquals(View.VISIBLE, UserContentScreens.card(sectionList, 0).findViewById(R.id.playlist_section_completed_view).getVisibility());
        // Tapping the third section starts playback from section 2.
        click(sectionList, 2, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("newPlaylist", started.getAction());
        assertEquals(2, started.getIntExtra("playlistSection", -1));
    }

    @Test
    public void playlistFileFromAnotherAppIsImported() throws Exception {
        Playlist sent = new Playlist();
        sent.setName("Sent to me");
        sent.addSection("Day 1");
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "plan.pl2");
        // The plan is written to a cache file in its serialized form, as another app would send
        // it.
        Files.write(file.toPath(), sent.serialize().getBytes(StandardCharsets.UTF_8));
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(Uri.fromFile(file), "application/vnd.fs-playlist2");

        PlaylistsActivity activity = start(view);

        // Opening the file imports the plan under its own UUID before any dialog is answered.
        assertEquals("Sent to me", _manager.getPlaylist(sent.getUUID()).getName());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the import dialog finishes the screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainLooper.idle();
        assertTrue(activity.isFinishing());
    }
}
