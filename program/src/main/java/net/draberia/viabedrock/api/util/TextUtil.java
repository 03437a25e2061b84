package net.draberia.viabedrock.api.util;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.mcstructs.text.TextComponent;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Turns Bedrock's "§"-formatted text into Java text components.
 */
public final class TextUtil {

    private static final Map<Character, String> FORMATS = Map.of('k', "obfuscated", 'l', "bold", 'm', "strikethrough", 'n', "underlined", 'o', "italic");

    private TextUtil() {
    }

    /**
     * One part per run of equal style under an empty root. A color code resets the format flags,
     * as "§r" resets everything; a code with no color in the table and no format is dropped, and
     * so is a "§" at the very end.
     */
    public static TextComponent stringToTextComponent(final String text, final Map<Character, Integer> colors) {
        final TextComponent root = new TextComponent("");
        final StringBuilder run = new StringBuilder();
        Integer color = null;
        final Set<String> formats = new HashSet<>();
        for (int index = 0; index < text.length(); index++) {
            final char character = text.charAt(index);
            if (character != '§') {
                run.append(character);
                continue;
            }
            if (index + 1 >= text.length()) break;
            final char code = Character.toLowerCase(text.charAt(++index));
            // Bedrock's 'm' and 'n' are colors, so the color table is asked first.
            if (code != 'r' && !colors.containsKey(code) && !FORMATS.containsKey(code)) continue;
            append(root, run, color, formats);
            if (code == 'r') {
                color = null;
                formats.clear();
            } else if (colors.containsKey(code)) {
                color = colors.get(code);
                formats.clear();
            } else formats.add(FORMATS.get(code));
        }
        append(root, run, color, formats);
        return root;
    }

    public static JsonElement textComponentToGson(final TextComponent component) {
        final JsonObject json = new JsonObject();
        json.addProperty("text", component.getText());
        if (component.getColor() != null) json.addProperty("color", String.format("#%06X", component.getColor()));
        component.getFormats().forEach(format -> json.addProperty(format, true));
        if (!component.getSiblings().isEmpty()) {
            final JsonArray extra = new JsonArray();
            component.getSiblings().forEach(sibling -> extra.add(textComponentToGson(sibling)));
            json.add("extra", extra);
        }
        return json;
    }

    private static void append(final TextComponent root, final StringBuilder run, final Integer color, final Set<String> formats) {
        if (run.isEmpty()) return;
        final TextComponent part = new TextComponent(run.toString());
        part.setColor(color);
        part.getFormats().addAll(formats);
        root.append(part);
        run.setLength(0);
    }
}
