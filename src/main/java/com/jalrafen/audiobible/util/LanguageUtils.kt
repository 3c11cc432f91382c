/*
 * Locale helpers for the app. They list the bundled locales and read the current one. They also
 * build configuration contexts bound to a chosen locale, either to fetch a single string or to
 * wrap a whole context. No state is kept between calls.
 */
package com.jalrafen.audiobible.util

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import com.jalrafen.audiobible.BuildConfig
import java.util.Locale

class LanguageUtils {

    companion object {

        /**
         * Return the available app languages (parsed from BCP-47 tags)
         */
        @JvmStatic
        fun getAvailableLanguages(): List<Locale> {
            // Results come in the same order as the tags in BUNDLED_LOCALES.
            return BuildConfig.BUNDLED_LOCALES.map { Locale.forLanguageTag(it) }
        }

        /**
         * Gets the app's current locale
         */
        @JvmStatic
        fun getCurrentLocale(context: Context): Locale {
            // From API 24 the configuration holds a locale list, and index 0 is its top-priority
            // locale.
            return if (Build.VERSION.SDK_INT >= 24) {
                context.resources.configuration.locales[0]
            } else {
                @Suppress("deprecation")
                context.resources.configuration.locale
            }
        }

        @JvmStatic
        fun getLocalizedString(context: Context, resId: Int, locale: Locale): String {
            // The configuration is copied so that the caller's context keeps its own locale. Only
            // the new context sees the change.
            val configuration = Configuration(context.resources.configuration)
            configuration.setLocale(locale)
            val localizedContext: Context = context.createConfigurationContext(configuration)

            return localizedContext.resources.getString(resId)
        }

        @JvmStatic
        fun attachLocale(context: Context, locale: Locale): Context {
            val configuration = Configuration(context.resources.configuration)

            configuration.setLocale(locale)
            configuration.setLayoutDirection(locale)
            // This changes the JVM-wide default as well, so it affects later default-locale
            // formatting anywhere in the process.
            Locale.setDefault(locale)

            return context.createConfigurationContext(configuration)
        }

        @JvmStatic
        fun capitalize(source: String, locale: Locale): String {
            // Only a lowercase first character changes, and it is titlecased for the locale, for
            // example "élan" becomes "Élan". An empty string comes back unchanged.
            return source.replaceFirstChar {
                if (it.isLowerCase()) it.titlecase(locale) else it.toString()
            }
        }
    }
}
