package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StoredObject;
import com.viaversion.viaversion.api.connection.UserConnection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.definition.TextDefinitions;

/**
 * The connection's resource pack stack: the client's own packs and those the server sent, bottom
 * to top.
 */
public class ResourcePackStorage extends StoredObject {

    /**
     * The formatting codes' colors: Java's sixteen and Bedrock's material colors.
     */
    private static final TextFormatting TEXT_FORMATTING = new TextFormatting(Map.ofEntries(
        Map.entry('0', 0x000000), Map.entry('1', 0x0000AA), Map.entry('2', 0x00AA00), Map.entry('3', 0x00AAAA),
        Map.entry('4', 0xAA0000), Map.entry('5', 0xAA00AA), Map.entry('6', 0xFFAA00), Map.entry('7', 0xAAAAAA),
        Map.entry('8', 0x555555), Map.entry('9', 0x5555FF), Map.entry('a', 0x55FF55), Map.entry('b', 0x55FFFF),
        Map.entry('c', 0xFF5555), Map.entry('d', 0xFF55FF), Map.entry('e', 0xFFFF55), Map.entry('f', 0xFFFFFF),
        Map.entry('g', 0xDDD605), Map.entry('h', 0xE3D4D1), Map.entry('i', 0xCECACA), Map.entry('j', 0x443A3B),
        Map.entry('m', 0x971607), Map.entry('n', 0xB4684D), Map.entry('p', 0xDEB12D), Map.entry('q', 0x47A036),
        Map.entry('s', 0x2CBAA8), Map.entry('t', 0x21497B), Map.entry('u', 0x9A5CC6), Map.entry('v', 0xEB7114)));

    private final List<ResourcePack> packs = new ArrayList<>();
    private final Set<ResourcePack> serverPacks = Collections.newSetFromMap(new IdentityHashMap<>());
    private TextDefinitions texts;

    public ResourcePackStorage(final UserConnection user) {
        super(user);
    }

    /**
     * Puts the pack on top of the stack.
     */
    public void addPack(final ResourcePack pack, final boolean server) {
        this.packs.add(pack);
        if (server) this.serverPacks.add(pack);
        this.texts = null;
    }

    public List<ResourcePack> getPackStackBottomToTop() {
        return Collections.unmodifiableList(this.packs);
    }

    public boolean isServerPack(final ResourcePack pack) {
        return this.serverPacks.contains(pack);
    }

    /**
     * Read from the packs on first use after the stack changed.
     */
    public TextDefinitions getTexts() {
        if (this.texts == null) this.texts = new TextDefinitions(this.packs);
        return this.texts;
    }

    public TextFormatting getTextFormatting() {
        return TEXT_FORMATTING;
    }

    /**
     * RGB colors by formatting code character.
     */
    public record TextFormatting(Map<Character, Integer> colors) {
    }
}
