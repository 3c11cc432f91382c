/*
 * Shows one study note: the HTML file named in the arguments, in a StyleableWebView. The font and
 * its size come from the user settings "font" and "fontSize" before the HTML is set. The note is
 * passed with its file's parent folder.
 */
package com.jalrafen.audiobible.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.view.StyleableWebView;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A study note: the file's HTML in the reading font and colours.
 */
public class RelatedMaterialNoteFragment extends RelatedMaterialFragment
{
    private final Logger _logger = LoggerFactory.getLogger(RelatedMaterialNoteFragment.class);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_related_material_note, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        StyleableWebView webView = view.findViewById(R.id.related_material_note_web_view);
        webView.setFont(UserSettings.getString("font"), UserSettings.getInt("fontSize"));

        String file = getContentFile();
        try {
            // The folder of the note file is given along with its HTML, alongside a null second
            // argument.
            webView.setHTML(FileUtils.read(file), null, new File(file).getParent());
        }
        catch (IOException e) {
            // A read failure is only logged, and the web view is left without the note.
            _logger.error("Failed to read '" + file + "'.", e);
        }
    }
}
