package com.ralroria.guardian

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * App-level language override. The OS locale is left alone; this swaps the
 * app's configuration so every resource renders in the chosen language.
 *
 * Apply by wrapping attachBaseContext. Empty language tag = follow the system.
 */
object L10n {
    /** Language tag to its native display name. */
    val LANGUAGES: List<Pair<String, String>> = listOf(
        Pair("en", "English"), Pair("ar", "العربية"), Pair("bn", "বাংলা"),
        Pair("de", "Deutsch"), Pair("el", "Ελληνικά"), Pair("es", "Español"),
        Pair("fa", "فارسی"), Pair("fil", "Filipino"), Pair("fr", "Français"),
        Pair("hi", "हिन्दी"), Pair("id", "Bahasa Indonesia"), Pair("it", "Italiano"),
        Pair("ja", "日本語"), Pair("km", "ខ្មែរ"), Pair("ko", "한국어"),
        Pair("ms", "Bahasa Melayu"), Pair("my", "မြန်မာ"), Pair("ne", "नेपाली"),
        Pair("pa", "ਪੰਜਾਬੀ"), Pair("pl", "Polski"), Pair("pt", "Português"),
        Pair("ru", "Русский"), Pair("sm", "Gagana Sāmoa"), Pair("so", "Soomaali"),
        Pair("ta", "தமிழ்"), Pair("th", "ไทย"), Pair("tr", "Türkçe"),
        Pair("uk", "Українська"), Pair("ur", "اردو"), Pair("vi", "Tiếng Việt"),
        Pair("zh", "简体中文"), Pair("zh-TW", "繁體中文")
    )

    /** Wrap a base context so resources resolve to the pinned language. */
    fun wrap(base: Context): Context {
        val tag = Prefs(base).languageTag
        // Empty tag means follow the system, so the base context is returned untouched.
        if (tag.isEmpty()) return base
        val locale = Locale.forLanguageTag(tag)
        // Also sets the process-wide JVM default, so Locale-based formatting outside resources
        // follows the pinned language too.
        Locale.setDefault(locale)
        // Works on a copy so the base context's own configuration is not mutated.
        val config = Configuration(base.resources.configuration)
        config.setLocale(locale)
        // Direction follows the locale, so tags such as "ar", "fa" and "ur" lay out right-to-left.
        config.setLayoutDirection(locale)
        return base.createConfigurationContext(config)
    }
}
