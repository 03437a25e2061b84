package net.draberia.viabedrock.api.resourcepack.definition;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.api.resourcepack.ResourcePack;

/**
 * The packs' translations from texts/en_US.lang, one "key=value" a line. Upper packs win.
 */
public final class TextDefinitions {

    private static final String LANGUAGE_FILE = "texts/en_US.lang";

    private final Map<String, String> translations = new HashMap<>();

    public TextDefinitions(final List<ResourcePack> packsBottomToTop) {
        for (final ResourcePack pack : packsBottomToTop) {
            final byte[] bytes = pack.content().get(LANGUAGE_FILE);
            if (bytes == null) continue;
            for (final String line : new String(bytes, StandardCharsets.UTF_8).split("\r?\n")) {
                final int separator = line.indexOf('=');
                // "##" starts a comment line; a tab followed by "#" starts a comment after a value.
                if (line.startsWith("##") || separator <= 0) continue;
                final String value = line.substring(separator + 1);
                final int comment = value.indexOf("\t#");
                this.translations.put(line.substring(0, separator).trim(), (comment < 0 ? value : value.substring(0, comment)).trim());
            }
        }
    }

    /**
     * An unknown key is its own translation.
     */
    public String translate(final String key) {
        return this.translations.getOrDefault(key, key);
    }
}
