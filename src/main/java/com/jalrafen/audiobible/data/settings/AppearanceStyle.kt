package com.jalrafen.audiobible.data.settings

/**
 * How the reading text is coloured: the light or dark scheme, or SYSTEM, which uses the colours
 * the user chose. Stored by name (Gson) under the "appearance" setting, so names must not change.
 */
enum class AppearanceStyle {
    LIGHT,
    DARK,
    SYSTEM
}
