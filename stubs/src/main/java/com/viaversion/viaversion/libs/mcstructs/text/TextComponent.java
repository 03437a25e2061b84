/*
 * Stand-in for the text component of the text library the protocol host ships (relocated under
 * com.viaversion.viaversion.libs.mcstructs): a text with its color, format flags and following parts.
 * Written from its callers in this project; the served library lacks its own dependencies.
 */
package com.viaversion.viaversion.libs.mcstructs.text;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class TextComponent {
    private final String text;
    private final List<TextComponent> siblings = new ArrayList<>();
    private final Set<String> formats = new LinkedHashSet<>();
    private Integer color;

    public TextComponent(final String text) {
        this.text = text;
    }

    public String getText() {
        return this.text;
    }

    public List<TextComponent> getSiblings() {
        return this.siblings;
    }

    public TextComponent append(final TextComponent sibling) {
        this.siblings.add(sibling);
        return this;
    }

    /**
     * RGB, or null for the inherited color.
     */
    public Integer getColor() {
        return this.color;
    }

    public void setColor(final Integer color) {
        this.color = color;
    }

    /**
     * The set flags by their Java text names: bold, italic, underlined, strikethrough, obfuscated.
     */
    public Set<String> getFormats() {
        return this.formats;
    }
}
