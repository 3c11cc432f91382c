/*
 * Picks a highlight color for one or more verse positions passed in the intent. setup fills the
 * header from the first position: the book color, a two-line title, the verse text and a count of
 * the extra verses. loadHighlight then fetches that verse's highlight, or creates an empty one
 * with color 0. Checking a color button updates _highlight.color and repaints the sample verse.
 * saveContentChanges applies the chosen color to every position, reusing the first highlight
 * object and creating new ones for the rest.
 */
package com.jalrafen.audiobible.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.bible.Verse;
import com.jalrafen.audiobible.data.usercontent.Highlight;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.view.SingleCheckedGroup;
import com.jalrafen.audiobible.widget.CircleView;

import java.util.ArrayList;

public class HighlightPickerActivity extends UserContentEditorActivity implements
      SingleCheckedGroup.OnCheckedChangeListener {
   /**
    * Intent extra key for the parcelable ArrayList of BiblePosition to edit; its first entry
    * drives the preview and the loaded highlight.
    */
   public final static String POSITIONS = "positions";

   private ArrayList<BiblePosition> _positions;

   private SingleCheckedGroup _highlightGroup;

   private Highlight _highlight;

   /**
    * Color code as loaded or last saved; hasContentChanges compares against it.
    */
   private int _originalColor;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // The base onCreate can leave the activity finishing; stop before inflating the layout.
      if (isFinishing()) {
         return;
      }

      setContentView(R.layout.activity_highlight_picker);

      setTitle(R.string.highlight);

      setup(getIntent());
   }

   @Override
   protected boolean hasContentChanges() {
      return _highlight.color != _originalColor;
   }

   @Override
   protected boolean saveContentChanges() {
      for (BiblePosition position : _positions) {
         Highlight highlight;
         // Reference comparison: only the first list element reuses the loaded or created
         // _highlight, while each other position gets a fresh Highlight with a copied position.
         if (position == _positions.get(0)) {
            highlight = _highlight;
         }
         else {
            highlight = new Highlight();
            highlight.position = position.copy();
            highlight.color = _highlight.color;
         }
         // Stops at the first failed write and returns false. Positions written before it keep the
         // new color, and _originalColor is not updated, so the change still counts as unsaved.
         if (!Managers.get(UserContentManager.class).setHighlight(highlight, false)) {
            return false;
         }
      }

      _originalColor = _highlight.color;

      return true;
   }

   @Override
   public void onCheckedChanged(SingleCheckedGroup singleCheckedGroup, int childId) {
      _highlight.color = highlightForButtonID(childId);

      updateVerseHighlight();
   }

   private void updateVerseHighlight() {
      TextView textView = (TextView) findViewById(R.id.highlight_picker_verse_text_view);
      if (textView != null) {
         // Rebuilding from the plain string drops any earlier span, so only the current color
         // shows; code 3, for example, paints the whole verse with the color resource Highlight
         // maps 3 to.
         SpannableString text = new SpannableString(textView.getText().toString());

         int color = getResources().getColor(Highlight.getHighlightColorResID(_highlight.color));

         text.setSpan(new BackgroundColorSpan(color), 0, text.length(), 0);
         textView.setText(text);
      }

      // Tags are offered only when editing a single verse that has a color; with several positions
      // or color 0 they are disabled.
      setTagsEnabled(_positions.size() == 1 && _highlight.color != 0);
   }

   private void loadHighlight(ArrayList<BiblePosition> positions) {
      BiblePosition firstPosition = positions.get(0);
      _positions = positions;

      _highlight = Managers.get(UserContentManager.class).getHighlight(firstPosition);
      if (_highlight == null) {
         _highlight = new Highlight();
         // Color 0 is the no-highlight code, matching the none button.
         _highlight.color = 0;
         _highlight.position = firstPosition.copy();
      }

      _originalColor = _highlight.color;
      setUserContent(_highlight);

      setInitialColor();

      updateVerseHighlight();
   }

   private void setInitialColor() {
      int buttonID = buttonIDForHighlight(_highlight.color);
      _highlightGroup.check(buttonID);
   }

   private void setup(Intent intent) {
      ArrayList<BiblePosition> positions = intent.getParcelableArrayListExtra(POSITIONS);
      if (positions == null) {
         return;
      }

      Bible bible = Managers.get(Library.class).getCurrentBible();

      BiblePosition firstPosition = positions.get(0);

      CircleView positionIndicator = (CircleView) findViewById(R.id.highlight_picker_verse_position_indicator);
      if (positionIndicator != null) {
         positionIndicator.setBackgroundColor(bible.getBook(firstPosition).getColor());
      }

      TextView textView = (TextView) findViewById(R.id.highlight_picker_verse_position_text_view);
      if (textView != null) {
         // Book name in upper case on the first line, chapter and verse on the second
         String title = bible.getPositionTitle(firstPosition, Bible.PositionTitleFormat.SHORT);
         // Splits at the last space: a title "John 3:16" gives part2 " 3:16", which keeps its
         // leading space, and part1 "JOHN", shown on two lines.
         int index = title.lastIndexOf(' ');
         String part2 = title.substring(index);
         String part1 = title.replace(part2, "").toUpperCase();

         title = part1 + "\n" + part2;
         textView.setText(title);
      }

      textView = (TextView) findViewById(R.id.highlight_picker_verse_text_view);
      if (textView != null) {
         Verse verse = bible.getVerse(firstPosition);
         if (verse != null) {
            textView.setText(verse.getPlainText());
         }
      }

      textView = (TextView) findViewById(R.id.highlight_picker_additional_count_text_view);
      if (textView != null) {
         if (positions.size() > 1) {
            textView.setVisibility(View.VISIBLE);
            // Counts the positions beyond the first; three positions show "+2 more".
            textView.setText("+" + (positions.size() - 1) + " more");
         }
         else {
            textView.setVisibility(View.GONE);
         }
      }

      _highlightGroup = (SingleCheckedGroup) findViewById(R.id.highlight_picker_button_group);
      if (_highlightGroup != null) {
         _highlightGroup.setOnCheckedChangeListener(this);
      }

      loadHighlight(positions);
   }

   /**
    * Codes 1 to 7 map to the seven color buttons; 0 and any other value select the none button.
    * This is the inverse of highlightForButtonID.
    */
   private int buttonIDForHighlight(int color) {
      switch (color) {
         case 1:
            return R.id.highlight_color_button_yellow;

         case 2:
            return R.id.highlight_color_button_orange;

         case 3:
            return R.id.highlight_color_button_blue;

         case 4:
            return R.id.highlight_color_button_green;

         case 5:
            return R.id.highlight_color_button_red;

         case 6:
            return R.id.highlight_color_button_purple;

         case 7:
            return R.id.highlight_color_button_pink;

         default:
            return R.id.highlight_color_button_none;
      }
   }

   /**
    * Unknown ids, including the none button, give 0.
    */
   private int highlightForButtonID(int buttonID) {
      if (buttonID == R.id.highlight_color_button_yellow) {
         return 1;
      }
      else if (buttonID == R.id.highlight_color_button_orange) {
         return 2;
      }
      else if (buttonID == R.id.highlight_color_button_blue) {
         return 3;
      }
      else if (buttonID == R.id.highlight_color_button_green) {
         return 4;
      }
      else if (buttonID == R.id.highlight_color_button_red) {
         return 5;
      }
      else if (buttonID == R.id.highlight_color_button_purple) {
         return 6;
      }
      else if (buttonID == R.id.highlight_color_button_pink) {
         return 7;
      }
      else {
         return 0;
      }
   }
}
