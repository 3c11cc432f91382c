/*
 * Lets the user pick a light, dark or system appearance and previews it live before saving it. The
 * stored style is read when the activity object is built; each new selection sets this activity's
 * local night mode and recreates it. Across recreations and configuration changes, the pending
 * choice travels through the saved-state bundle. Only a final destroy that is not a recreation
 * persists a changed style and applies it app-wide.
 */
package com.jalrafen.audiobible.activity

import android.os.Bundle
import android.widget.RadioGroup
import androidx.appcompat.app.AppCompatDelegate
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.data.settings.AppearanceStyle
import com.jalrafen.audiobible.data.settings.UserSettings
import com.jalrafen.audiobible.view.BookView

class AppearancePickerActivity : SettingsPreviewActivity(), RadioGroup.OnCheckedChangeListener {
  /**
   * Falls back to SYSTEM when nothing is stored; onDestroy compares against it to decide whether
   * to save.
   */
  private val _originalStyle: AppearanceStyle
  private lateinit var _styleGroup: RadioGroup

  /**
   * Stops a second recreate while one is pending, and tells onSaveInstanceState to keep the
   * previewed style.
   */
  private var _isRecreating = false

  lateinit private var _style: AppearanceStyle
  private var _bookView: BookView? = null

  init {
    _originalStyle = UserSettings.getObject("appearance", AppearanceStyle::class.java) ?: AppearanceStyle.SYSTEM
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(R.layout.activity_appearance_picker)

    setDisplayHomeAsUpEnabled(true)

    _styleGroup = findViewById(R.id.appearance_picker_style_group)

    // A style from saved state wins over the stored one, so an unsaved preview survives
    // recreation.
    _style = savedInstanceState?.getSerializable("style") as? AppearanceStyle ?: _originalStyle

    // The listener is attached before setInitialValues checks a button; that check reports the
    // current style, so onCheckedChanged's equality guard skips recreating.
    _styleGroup.setOnCheckedChangeListener(this)

    setInitialValues()
  }

  override fun customizeBookView(bookView: BookView) {
    super.customizeBookView(bookView)

    _bookView = bookView
  }

  override fun recreate() {
    super.recreate()

    _isRecreating = true
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)

    if (_isRecreating || isChangingConfigurations) {
      outState.putSerializable("style", _style)
    }
  }

  override fun onDestroy() {
    super.onDestroy()

    // For example, stored LIGHT and picked DARK saves DARK, while picking DARK then LIGHT again
    // saves nothing.
    if (!_isRecreating && !isChangingConfigurations) {
      if (_style != _originalStyle) {
        save()
      }
    }
  }

  override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
    val style = when (checkedId) {
      R.id.appearance_picker_dark_button -> AppearanceStyle.DARK
      R.id.appearance_picker_light_button -> AppearanceStyle.LIGHT
      else -> AppearanceStyle.SYSTEM
    }

    if (style != _style) {
      _style = style

      updateAppearance()
    }
  }

  private fun setInitialValues() {
    when (_style) {
      AppearanceStyle.LIGHT -> _styleGroup.check(R.id.appearance_picker_light_button)
      AppearanceStyle.DARK -> _styleGroup.check(R.id.appearance_picker_dark_button)
      else -> _styleGroup.check(R.id.appearance_picker_system_button)
    }
  }

  private fun updateAppearance() {
    when (_style) {
      AppearanceStyle.LIGHT -> delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_NO
      AppearanceStyle.DARK -> delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_YES
      else -> delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
    }

    if (!_isRecreating) recreate()
  }

  private fun save() {
    UserSettings.setObject("appearance", _style)

    // Unlike updateAppearance's local mode, this sets the default night mode for the whole app.
    when (_style) {
      AppearanceStyle.LIGHT -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
      AppearanceStyle.DARK -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
      else -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }
  }
}
