/*
 * Generic native container presentation: it keeps a ContainerUi program, a kind and a list of
 * integer data values, and it resolves them with the live menu state into a scene. The revision
 * rises only when the data really changes, so a screen redrawing on revision skips equal updates.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;

final class NativeContainerPresentation implements NativeInventoryPresentation {

    private final ContainerUi program;
    private final ContainerUi.Kind kind;
    private List<Integer> data;
    private long revision;

    NativeContainerPresentation(final ContainerUi program, final ContainerUi.Kind kind, final List<Integer> data) {
        this.program = program;
        this.kind = kind;
        data(data);
    }

    ContainerUi.Kind kind() {
        return kind;
    }

    /**
     * Data is validated by the kind first, so invalid values throw before any state changes. Equal
     * values keep the revision. For example, the constructor takes data from null to [1, 2] and
     * the revision to 1, and a later [1, 2] leaves it at 1.
     */
    void data(final List<Integer> values) {
        kind.validateData(values);
        if (!values.equals(data)) {
            data = List.copyOf(values);
            revision++;
        }
    }

    @Override
    public long revision() {
        return revision;
    }

    @Override
    public Frame resolve(
            final int menuId,
            final String title,
            final List<ContainerUi.Slot> slots,
            final Map<String, JsonElement> cursor,
            final Boolean showTags
    ) {
        final JsonObject scene = program.resolve(new ContainerUi.MenuView(menuId, kind, title, slots, cursor, data));
        // A null scene becomes an exception; this presentation has no recipe previews, so the
        // frame carries an empty map.
        if (scene == null) throw new IllegalArgumentException("Unresolved native inventory presentation");
        return new Frame(scene, kind.containerSlots(), Map.of());
    }
}
