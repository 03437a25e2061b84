/*
 * Sends one cooking presentation of a furnace menu as five varlongs, the serialized view, the
 * program as a JSON string and a map from recipe id to preview item. read checks the whole buffer
 * against the container payload limit, then decodes fields in the exact order that write and
 * writeView emit them, and rejects trailing bytes. The compact constructor validates every decoded
 * or built message. It requires the menu id to match the view's and the preview keys to equal the
 * catalog's recipe ids. Nested bound values travel as JSON object strings through readValues and
 * writeValues. Each list length passes through count.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.minecraft.item.Item;
import com.viaversion.viaversion.api.minecraft.item.StructuredItem;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;
import net.draberia.viabedrock.api.resourcepack.ui.CookingUi;

/**
 * One cooking presentation of an open furnace menu: the view, the program that draws it and the Java item each
 * recipe makes. sequence names the opening, updateSequence the update within it; the revisions are those of the
 * menu, the player inventory and the cursor the view was built from.
 */
public record NativeCookingMessage(int menuId, long sequence, long updateSequence, long menuRevision, long inventoryRevision, long cursorRevision,
                                   CookingUi.MenuView view, String program, Map<Integer, Item> recipeItems) {

    public static final String CHANNEL = "viabedrock:native_cooking";

    public static final Type<NativeCookingMessage> TYPE = new Type<>(NativeCookingMessage.class) {
        @Override
        public NativeCookingMessage read(final ByteBuf buffer) {
            // The size check comes before any field is read, so an oversized buffer fails without
            // being parsed.
            if (buffer.readableBytes() > NativeContainerMessage.MAX_PAYLOAD_BYTES) throw new IllegalArgumentException("Native cooking message exceeds the payload limit");
            // No version varint comes first here, so the five varlongs in write must keep this
            // order.
            final long sequence = Types.VAR_LONG.readPrimitive(buffer);
            final long updateSequence = Types.VAR_LONG.readPrimitive(buffer);
            final long menuRevision = Types.VAR_LONG.readPrimitive(buffer);
            final long inventoryRevision = Types.VAR_LONG.readPrimitive(buffer);
            final long cursorRevision = Types.VAR_LONG.readPrimitive(buffer);
            // The menu id travels only inside the view. The record takes it from the view, which
            // satisfies the constructor's equality check.
            final CookingUi.MenuView view = readView(buffer);
            final String program = Types.STRING.read(buffer);
            final Map<Integer, Item> items = new HashMap<>();
            final int count = count(buffer);
            for (int index = 0; index < count; index++) {
                // Java evaluates arguments left to right: key, then item identifier, then amount,
                // as write emits them. A repeated recipe id overwrites the earlier entry, and the
                // constructor still requires the key set to equal the catalog's.
                items.put(Types.VAR_INT.readPrimitive(buffer), new StructuredItem(Types.VAR_INT.readPrimitive(buffer), Types.VAR_INT.readPrimitive(buffer)));
            }
            // Bytes left after the last preview mean a layout mismatch, so the message is
            // rejected.
            if (buffer.isReadable()) throw new IllegalArgumentException("Trailing native cooking data");
            return new NativeCookingMessage(view.menuId(), sequence, updateSequence, menuRevision, inventoryRevision, cursorRevision, view, program, items);
        }

        @Override
        public void write(final ByteBuf buffer, final NativeCookingMessage value) {
            Types.VAR_LONG.writePrimitive(buffer, value.sequence);
            Types.VAR_LONG.writePrimitive(buffer, value.updateSequence);
            Types.VAR_LONG.writePrimitive(buffer, value.menuRevision);
            Types.VAR_LONG.writePrimitive(buffer, value.inventoryRevision);
            Types.VAR_LONG.writePrimitive(buffer, value.cursorRevision);
            writeView(buffer, value.view);
            Types.STRING.write(buffer, value.program);
            Types.VAR_INT.writePrimitive(buffer, value.recipeItems.size());
            // Map iteration order does not matter, because each entry carries its own recipe id as
            // the key.
            value.recipeItems.forEach((id, item) -> {
                Types.VAR_INT.writePrimitive(buffer, id);
                // Only the identifier and amount are written, so any other data the item carries
                // does not survive a round trip.
                Types.VAR_INT.writePrimitive(buffer, item.identifier());
                Types.VAR_INT.writePrimitive(buffer, item.amount());
            });
        }
    };

    public NativeCookingMessage {
        // Both sequences must be positive, while the three revisions may be zero.
        if (view == null || menuId != view.menuId() || sequence <= 0 || updateSequence <= 0 || menuRevision < 0 || inventoryRevision < 0 || cursorRevision < 0 || program == null) {
            throw new IllegalArgumentException("Invalid native cooking identity");
        }
        // The program's UTF-8 byte length, not its character count, is measured against the same
        // limit that read applies to the whole payload.
        if (program.getBytes(StandardCharsets.UTF_8).length > NativeContainerMessage.MAX_PAYLOAD_BYTES) {
            throw new IllegalArgumentException("Native cooking program exceeds the payload limit");
        }
        // One preview for each recipe of the catalog, the item the recipe makes.
        final Set<Integer> catalog = new HashSet<>();
        view.book().catalog().forEach(recipe -> catalog.add(recipe.id()));
        // Set equality is used. With catalog ids {3, 5}, previews keyed {3} or {3, 5, 7} both
        // throw; only {3, 5} passes.
        if (!catalog.equals(recipeItems.keySet())) throw new IllegalArgumentException("Native cooking previews differ from the catalog");
        // Map.copyOf rejects null keys or values and leaves the record holding an unmodifiable
        // map.
        recipeItems = Map.copyOf(recipeItems);
    }

    /**
     * The program is the UI's export for the view's family and title; a UI that can't export it fails the message.
     */
    public static NativeCookingMessage create(final CookingUi ui, final CookingUi.MenuView view, final long sequence, final long updateSequence,
                                              final long menuRevision, final long inventoryRevision, final long cursorRevision, final Map<Integer, Item> previews) {
        // A null ui yields a null program, so it fails with the same exception as a UI that
        // exports nothing. toString gives the compact JSON text.
        final JsonObject program = ui == null ? null : ui.exportProgram(view.family(), view.title());
        if (program == null) throw new IllegalArgumentException("Unsupported native cooking program");
        return new NativeCookingMessage(view.menuId(), sequence, updateSequence, menuRevision, inventoryRevision, cursorRevision, view, program.toString(), previews);
    }

    /**
     * readProgress consumes exactly four varints in constructor order. writeProgress emits
     * whatever progress.data() lists, so the two stay in step only while that list holds those
     * four values in that order.
     */
    static CookingUi.Progress readProgress(final ByteBuf buffer) {
        return new CookingUi.Progress(Types.VAR_INT.readPrimitive(buffer), Types.VAR_INT.readPrimitive(buffer), Types.VAR_INT.readPrimitive(buffer), Types.VAR_INT.readPrimitive(buffer));
    }

    static void writeProgress(final ByteBuf buffer, final CookingUi.Progress progress) {
        progress.data().forEach(value -> Types.VAR_INT.writePrimitive(buffer, value));
    }

    /**
     * Mirrors writeView field for field. Moving a read here without moving its write there shifts
     * every later field.
     */
    private static CookingUi.MenuView readView(final ByteBuf buffer) {
        final int menuId = Types.VAR_INT.readPrimitive(buffer);
        final CookingUi.Family family = CookingUi.Family.fromWireId(buffer.readUnsignedByte());
        final ContainerUi.Title title = new ContainerUi.Title(Types.STRING.read(buffer), buffer.readBoolean());
        final List<ContainerUi.Slot> slots = new ArrayList<>();
        final int slotCount = count(buffer);
        // Each slot is its Java slot index followed by one JSON object of bound values.
        for (int index = 0; index < slotCount; index++) slots.add(new ContainerUi.Slot(Types.VAR_INT.readPrimitive(buffer), readValues(buffer)));
        final Map<String, JsonElement> cursor = readValues(buffer);
        final CookingUi.Progress progress = readProgress(buffer);
        // The book's scalar fields come in this order: layout, forced flag, tab, filtering, then
        // the food, item and block counts.
        final int layout = Types.VAR_INT.readPrimitive(buffer);
        final boolean forced = buffer.readBoolean();
        final int tab = Types.VAR_INT.readPrimitive(buffer);
        final boolean filtering = buffer.readBoolean();
        final int food = Types.VAR_INT.readPrimitive(buffer);
        final int items = Types.VAR_INT.readPrimitive(buffer);
        final int blocks = Types.VAR_INT.readPrimitive(buffer);
        final String tabLabel = Types.STRING.read(buffer);
        final String searchText = Types.STRING.read(buffer);
        final CookingUi.Selection selection = new CookingUi.Selection(Types.STRING.read(buffer), Types.VAR_INT.readPrimitive(buffer));
        final List<CookingUi.Recipe> catalog = new ArrayList<>();
        final int recipes = count(buffer);
        for (int index = 0; index < recipes; index++) {
            // The arguments are read left to right as id, unique id, priority, unlocked, output
            // name, evaluation and presentation, the order the catalog loop in writeView uses.
            catalog.add(new CookingUi.Recipe(Types.VAR_INT.readPrimitive(buffer), Types.STRING.read(buffer), Types.VAR_INT.readPrimitive(buffer), buffer.readBoolean(),
                    Types.STRING.read(buffer), Types.VAR_INT.readPrimitive(buffer), readValues(buffer)));
        }
        // Visible ids go into a set, so a repeated id collapses to one entry.
        final Set<Integer> visible = new HashSet<>();
        final int visibleCount = count(buffer);
        for (int index = 0; index < visibleCount; index++) visible.add(Types.VAR_INT.readPrimitive(buffer));
        final CookingUi.Book book = new CookingUi.Book(layout, forced, tab, filtering, food, items, blocks, tabLabel, searchText, selection, catalog, visible);
        return new CookingUi.MenuView(menuId, family, title, slots, cursor, progress, book);
    }

    private static void writeView(final ByteBuf buffer, final CookingUi.MenuView view) {
        Types.VAR_INT.writePrimitive(buffer, view.menuId());
        buffer.writeByte(view.family().wireId());
        Types.STRING.write(buffer, view.title().raw());
        buffer.writeBoolean(view.title().localize());
        Types.VAR_INT.writePrimitive(buffer, view.slots().size());
        for (final ContainerUi.Slot slot : view.slots()) {
            Types.VAR_INT.writePrimitive(buffer, slot.javaSlot());
            writeValues(buffer, slot.presentation());
        }
        writeValues(buffer, view.cursor());
        writeProgress(buffer, view.progress());
        final CookingUi.Book book = view.book();
        Types.VAR_INT.writePrimitive(buffer, book.layout());
        buffer.writeBoolean(book.forcedRecipeBookLayout());
        Types.VAR_INT.writePrimitive(buffer, book.tab());
        buffer.writeBoolean(book.filtering());
        Types.VAR_INT.writePrimitive(buffer, book.foodCount());
        Types.VAR_INT.writePrimitive(buffer, book.itemCount());
        Types.VAR_INT.writePrimitive(buffer, book.blockCount());
        Types.STRING.write(buffer, book.tabLabel());
        Types.STRING.write(buffer, book.searchText());
        Types.STRING.write(buffer, book.selection().outputName());
        Types.VAR_INT.writePrimitive(buffer, book.selection().recipeId());
        Types.VAR_INT.writePrimitive(buffer, book.catalog().size());
        for (final CookingUi.Recipe recipe : book.catalog()) {
            Types.VAR_INT.writePrimitive(buffer, recipe.id());
            Types.STRING.write(buffer, recipe.uniqueId());
            Types.VAR_INT.writePrimitive(buffer, recipe.priority());
            buffer.writeBoolean(recipe.unlocked());
            Types.STRING.write(buffer, recipe.outputName());
            Types.VAR_INT.writePrimitive(buffer, recipe.evaluation());
            writeValues(buffer, recipe.presentation());
        }
        Types.VAR_INT.writePrimitive(buffer, book.visibleRecipes().size());
        book.visibleRecipes().forEach(id -> Types.VAR_INT.writePrimitive(buffer, id));
    }

    /**
     * Bound values travel as one JSON object.
     */
    private static Map<String, JsonElement> readValues(final ByteBuf buffer) {
        final Map<String, JsonElement> values = new HashMap<>();
        // parseString throws on malformed text, and getAsJsonObject throws when the text is valid
        // JSON but not an object, so either case fails the read.
        JsonParser.parseString(Types.STRING.read(buffer)).getAsJsonObject().entrySet().forEach(entry -> values.put(entry.getKey(), entry.getValue()));
        return values;
    }

    private static void writeValues(final ByteBuf buffer, final Map<String, JsonElement> values) {
        final JsonObject object = new JsonObject();
        // Key order follows the map's iteration order. readValues rebuilds a map, so that order
        // carries no meaning.
        values.forEach(object::add);
        Types.STRING.write(buffer, object.toString());
    }

    /**
     * A count can't exceed the bytes left, so a bad prefix can't make the reader loop.
     */
    private static int count(final ByteBuf buffer) {
        final int count = Types.VAR_INT.readPrimitive(buffer);
        // Every counted entry takes at least one byte. For example, a count of 10 with 4 bytes
        // left throws at once instead of looping through failing reads.
        if (count < 0 || count > buffer.readableBytes()) throw new IllegalArgumentException("Invalid native cooking count");
        return count;
    }
}
