/*
 * Lets the user pick one colour setting from a palette and previews it live. onCreate reads the
 * setting named by the intent extra, falling back to textColor, and does this before calling
 * super.onCreate. It builds the palette, puts the current colour at the front if the palette lacks
 * it, and makes one round swatch per colour in a single-choice group. Each check change maps the
 * swatch id back to its colour and repaints the preview. onDestroy writes the colour back only if
 * it differs from the starting one.
 */
package com.jalrafen.audiobible.activity;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.view.BookView;
import com.jalrafen.audiobible.view.SingleCheckedGroup;
import com.jalrafen.audiobible.widget.CircleView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Picks one of the text colours (extra "colorProperty": textColor, textBackgroundColor,
 * currentVerseTextColor or currentVerseIndicatorColor) from a palette, previewing it in the book
 * view. Like the font picker, the choice is saved when the activity is destroyed.
 */
public class ColorPickerActivity extends SettingsPreviewActivity implements SingleCheckedGroup.OnCheckedChangeListener
{
    public static final String COLOR_PROPERTY = "colorProperty";

    private String _property;
    /**
     * Parallel to _swatchIds: index i here is the colour of the swatch whose id is at index i
     * there.
     */
    private final List<Integer> _colors = new ArrayList<>();
    private final List<Integer> _swatchIds = new ArrayList<>();
    private int _color;
    private int _originalColor;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        _property = getIntent().getStringExtra(COLOR_PROPERTY);
        if (_property == null) {
            _property = "textColor";
        }
        _originalColor = UserSettings.getInt(_property);
        _color = _originalColor;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_color_picker);
        setDisplayHomeAsUpEnabled(true);
        setTitle(titleForProperty(_property));

        TypedArray palette = getResources().obtainTypedArray(R.array.color_picker_colors);
        for (int i = 0; i < palette.length(); i++) {
            _colors.add(palette.getColor(i, 0));
        }
        palette.recycle();
        // A saved colour missing from the palette is inserted at index 0, so it still gets a
        // swatch and the indexOf lookup when the group is first checked finds it instead of
        // returning -1.
        if (!_colors.contains(_originalColor)) {
            _colors.add(0, _originalColor);
        }

        SingleCheckedGroup group = findViewById(R.id.color_picker_color_group);
        int size = getResources().getDimensionPixelSize(R.dimen.color_picker_swatch_size);
        int margin = getResources().getDimensionPixelSize(R.dimen.color_picker_swatch_margin);
        for (int i = 0; i < _colors.size(); i++) {
            CircleView swatch = new CircleView(this);
            swatch.setId(View.generateViewId());
            _swatchIds.add(swatch.getId());
            swatch.setBackgroundColor(_colors.get(i));
            // Masks off the alpha byte so the description is six hex digits, e.g. 0xFF336699
            // becomes "#336699".
            swatch.setContentDescription(String.format(Locale.US, "#%06X", _colors.get(i) & 0xFFFFFF));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            group.addView(swatch, params);
        }

        group.setOnCheckedChangeListener(this);
        // The original colour is always in _colors because of the insert above, so this index is
        // never -1.
        group.check(_swatchIds.get(_colors.indexOf(_originalColor)));
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Writes the setting only when it changed, so opening the picker and leaving without a new
        // choice stores nothing.
        if (_color != _originalColor) {
            UserSettings.setInt(_property, _color);
        }
    }

    @Override
    public void onCheckedChanged(SingleCheckedGroup group, int childId)
    {
        // An id that is not one of the swatches gives -1 and is ignored.
        int index = _swatchIds.indexOf(childId);
        if (index >= 0) {
            _color = _colors.get(index);
            updateSample();
        }
    }

    private void updateSample()
    {
        BookView bookView = getPreviewBookView();
        // Without a preview view the choice is still kept in _color and saved on destroy.
        if (bookView == null) {
            return;
        }

        // Any property name not listed falls through to the text colour, the same default that
        // titleForProperty uses.
        switch (_property) {
            case "textBackgroundColor": bookView.setBackgroundColor(_color); break;
            case "currentVerseTextColor": bookView.setSelectedVerseTextColor(_color); break;
            case "currentVerseIndicatorColor": bookView.setSelectedVerseIndicatorColor(_color); break;
            default: bookView.setTextColor(_color); break;
        }
    }

    private static int titleForProperty(String property)
    {
        switch (property) {
            case "textBackgroundColor": return R.string.color_picker_background_color_title;
            case "currentVerseTextColor": return R.string.color_picker_current_verse_text_color_title;
            case "currentVerseIndicatorColor": return R.string.color_picker_current_verse_indicator_color_title;
            default: return R.string.color_picker_text_color_title;
        }
    }
}
