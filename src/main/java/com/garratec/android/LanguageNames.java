/*
 * Turns a track's language code and label into a Portuguese display name. A static table that maps
 * three-letter to two-letter codes is filled once, from the JDK locale list plus fixed aliases.
 * describeLanguage normalizes its input through that table and first applies the Portuguese and
 * Spanish variant rules. For an unknown language it falls back to the label, and for any other
 * code it asks Locale for a pt-BR name.
 */
package com.garratec.android;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;

public abstract class LanguageNames {
    public static final Locale PT_BR = Locale.forLanguageTag("pt-BR");
    /**
     * Keys are three-letter codes and values are two-letter codes. It is written only in the
     * static initializer.
     */
    public static final HashMap iso3ToIso2 = new HashMap<>();

    static {
        for (String lang : Locale.getISOLanguages()) {
            try {
                final Locale locale = Locale.forLanguageTag(lang);
                // Languages whose three-letter code can't be resolved throw here and are skipped.
                iso3ToIso2.put(locale.getISO3Language(), lang);
            } catch (MissingResourceException ignored) {}
        }
        // Bibliographic ISO 639-2 codes that the locale table does not cover
        Map.Entry[] aliases = {
                new AbstractMap.SimpleEntry<>("cze", "cs"), new AbstractMap.SimpleEntry<>("ger", "de"),
                new AbstractMap.SimpleEntry<>("fre", "fr"), new AbstractMap.SimpleEntry<>("gre", "el"),
                new AbstractMap.SimpleEntry<>("dut", "nl"), new AbstractMap.SimpleEntry<>("rum", "ro"),
                new AbstractMap.SimpleEntry<>("chi", "zh"), new AbstractMap.SimpleEntry<>("baq", "eu"),
                new AbstractMap.SimpleEntry<>("may", "ms")
        };
        HashMap aliasMap = new HashMap<>(9);
        for (Map.Entry alias : aliases) {
            Object key = Objects.requireNonNull(alias.getKey());
            Object value = Objects.requireNonNull(alias.getValue());
            // A repeated alias key stops class initialization with an exception.
            if (aliasMap.put(key, value) != null) {
                throw new IllegalArgumentException("duplicate key: " + key);
            }
        }
        // The aliases are added after the locale entries, so they win on any shared key.
        iso3ToIso2.putAll(Collections.unmodifiableMap(aliasMap));
    }

    public static String describeLanguage(String language, String label) {
        // Example: " POR" becomes "por" and then maps to "pt". "pt_BR" becomes "pt-br", which
        // isn't a key, so it passes through unchanged.
        final String lang = language == null ? "" : language.trim().toLowerCase(Locale.ROOT).replace('_', '-');
        final String normalized = (String) iso3ToIso2.getOrDefault(lang, lang);
        final String text = label == null ? "" : label.toLowerCase(Locale.ROOT);

        if (normalized.equals("pt") || normalized.equals("pt-br")) {
            return (text.contains("europe") || text.contains("portugal")) ? "Portugues (Portugal)" : "Portugues (Brasil)";
        }
        // The region tag "es-419" alone counts as Latin American, as does plain "es" with a label
        // that mentions latin.
        if (normalized.equals("es-419") || (normalized.equals("es") && text.contains("latin"))) {
            return "Espanhol (America Latina)";
        }
        if (normalized.equals("es") && text.contains("europe")) {
            return "Espanhol (Espanha)";
        }
        if (normalized.isEmpty() || normalized.equals("und")) {
            if (label != null) {
                // The loop steps by code point so surrogate pairs stay whole. Finding any
                // non-whitespace character means the label isn't blank.
                for (int i = 0; i < label.length(); i += Character.charCount(label.codePointAt(i))) {
                    if (!Character.isWhitespace(label.codePointAt(i))) {
                        // Generic labels such as "Audio 2" or "faixa" (case-insensitive) give the
                        // unknown-language text. Any other label is returned as given, untrimmed.
                        return label.matches("(?i)(audio|subtitle|legenda|track|faixa)\\s*\\d*")
                                ? "Idioma nao informado" : label;
                    }
                }
            }
            return "Idioma nao informado";
        }
        final String name = Locale.forLanguageTag(normalized).getDisplayName(PT_BR);
        // If Locale can't name the tag, the normalized code itself is shown.
        if (name.isEmpty()) {
            return normalized;
        }
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }
}
