/*
 * Lets the user pick a serif or sans-serif font and a text size from 10 to 80, previewing each
 * change in a BookView. onCreate wires the radio group and the size spinner, then setInitialValues
 * loads the stored settings and checks the matching controls. Both listeners write into _font and
 * _fontSize and repaint the preview. The values are written back to UserSettings when the activity
 * is destroyed.
 */
package com.jalrafen.audiobible.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.view.BookView;

import java.util.ArrayList;

public class FontPickerActivity extends SettingsPreviewActivity implements RadioGroup.OnCheckedChangeListener,
      AdapterView.OnItemSelectedListener {

   private BookView _bookView;
   private RadioGroup _fontGroup;
   private Spinner _fontSizeSpinner;

   private String _font;
   private int _fontSize;
   /**
    * Values read at start; save compares against them to tell whether anything changed.
    */
   private String _originalFont;
   private int _originalFontSize;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.activity_font_picker);

      setDisplayHomeAsUpEnabled(true);
      setTitle(R.string.font_title);

      _bookView = (BookView) findViewById(R.id.settings_preview_book_view);

      _fontGroup = (RadioGroup) findViewById(R.id.font_picker_font_group);
      _fontGroup.setOnCheckedChangeListener(this);

      _fontSizeSpinner = (Spinner) findViewById(R.id.font_picker_size_spinner);
      _fontSizeSpinner.setAdapter(createFontSizeAdapter());
      _fontSizeSpinner.setOnItemSelectedListener(this);

      setInitialValues();
   }

   @Override
   public void onDestroy() {
      super.onDestroy();

      // Saving from here means the picks persist when the screen closes, with no confirm button.
      save();
   }

   @Override
   public void onCheckedChanged(RadioGroup group, int checkedId) {
      if (checkedId == R.id.font_picker_serif_button) {
         _font = "serif";
      }
      else {
         _font = "sans-serif";
      }

      updateSample();
   }

   @Override
   public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      position = position + 10; // All of the font sizes start at 10, so add 10 to keep the index correct.

      // Skips the repaint when the reported size already matches the current one.
      if (_fontSize != position) {
         _fontSize = position;

         updateSample();
      }
   }

   @Override
   public void onNothingSelected(AdapterView<?> adapterView) {
   }

   private void setInitialValues() {
      _font = UserSettings.getString("font");
      _fontSize = UserSettings.getInt("fontSize");

      _originalFont = _font;
      _originalFontSize = _fontSize;

      if (_font.equalsIgnoreCase("serif")) {
         _fontGroup.check(R.id.font_picker_serif_button);
      }
      else {
         _fontGroup.check(R.id.font_picker_sans_serif_button);
      }

      // Inverse of the +10 in onItemSelected: a stored size of 14 selects index 4.
      _fontSizeSpinner.setSelection(_fontSize - 10);
   }

   private void updateSample() {
      _bookView.setFont(_font, _fontSize);
   }

   private void save() {
      if (!_font.equals(_originalFont) || _fontSize != _originalFontSize) {
         UserSettings.setString("font", _font);
      }

      UserSettings.setInt("fontSize", _fontSize);
   }

   private SpinnerAdapter createFontSizeAdapter() {
      ArrayList<Integer> items = new ArrayList<>();
      // Index i - 10 holds size i, giving 71 entries from 10 to 80; the offsets in onItemSelected
      // and setInitialValues depend on this starting value.
      for (int i = 10; i <= 80; i++) {
         items.add(i);
      }

      return new ArrayAdapter<>(this, R.layout.spinner_item, items);
   }
}
