/*
 * Drives ContainerUi end to end. A resource pack's JSON UI chest screen is exported as a
 * self-contained program and carried inside a NativeContainerMessage. The program is rebuilt with
 * fromProgram and resolved against a menu into a scene tree, whose label and slot-bound nodes the
 * tests inspect. Other tests cover title localization and formatting codes, the refusals
 * fromProgram and actionScope make on malformed input, per-kind container data and its wire
 * formats, and the UiExpression evaluator.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.draberia.viabedrock.api.model.NativeContainerMessage;
import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.content.Content;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;
import org.junit.jupiter.api.Test;

class ContainerUiTest {

    /**
     * A server pack with a chest screen: a title label and a hand-laid 9x3 grid of slot buttons that
     * place one item each.
     */
    private static ContainerUi serverChestUi() {
        // One child per chest slot, each placed by grid_position as column index % 9 and row index
        // / 9; for index 13 that is [4, 1].
        final JsonArray slots = new JsonArray();
        for (int index = 0; index < 27; index++) {
            final JsonObject position = new JsonObject();
            position.add("grid_position", JsonParser.parseString("[" + index % 9 + ", " + index / 9 + "]"));
            final JsonObject child = new JsonObject();
            // The key uses the name@template form, naming the slot control of the chest namespace,
            // which the test later expects to resolve with no missing templates.
            child.add("slot" + index + "@chest.slot", position);
            slots.add(child);
        }
        // The title label reads $container_title and $localize_title, and the panel sets
        // $place_action, so each slot button's menu_select press maps to placing one item.
        final JsonObject screen = JsonParser.parseString("""
            {"namespace": "chest",
             "small_chest_screen": {"$screen_content": "chest.small_chest_panel"},
             "title_label": {"type": "label", "text": "$container_title", "localize": "$localize_title"},
             "slot": {"type": "button", "button_mappings": [{"from_button_id": "button.menu_select",
                      "to_button_id": "$place_action", "mapping_type": "pressed"}]},
             "small_chest_panel": {"$place_action": "button.container_auto_place_one", "controls": [{"title@title_label": {}},
                      {"grid": {"type": "grid", "collection_name": "container_items", "grid_dimensions": [9, 3]}}]}}""").getAsJsonObject();
        screen.getAsJsonObject("small_chest_panel").getAsJsonArray("controls").get(1).getAsJsonObject()
            .getAsJsonObject("grid").add("controls", slots);
        final ResourcePackStorage storage = new ResourcePackStorage(new UserConnection());
        // The lang file has a header comment line and a tab-separated trailing comment on the
        // entry; the test expects the title to come out as plain Chest, so both must be dropped
        // when it is read.
        storage.addPack(new ResourcePack(new Content(Map.of(
            "ui/chest_screen.json", screen.toString().getBytes(StandardCharsets.UTF_8),
            "texts/en_US.lang", "## titles\ncontainer.chest=Chest\t# the small chest\n".getBytes(StandardCharsets.UTF_8)))), true);
        return new ContainerUi(new JsonUiProgram(storage));
    }

    /**
     * Builds a menu with the kind's container slots plus 36 more, all empty, under the fixed title
     * Menu title, which the tests see when a program carries no title variables. Invalid data for
     * the kind makes this throw, as the data test relies on.
     */
    private static ContainerUi.MenuView menu(final ContainerUi.Kind kind, final List<Integer> data) {
        final List<ContainerUi.Slot> slots = new ArrayList<>();
        for (int slot = 0; slot < kind.containerSlots() + 36; slot++) slots.add(new ContainerUi.Slot(slot, Map.of()));
        return new ContainerUi.MenuView(3, kind, "Menu title", slots, Map.of(), data);
    }

    /**
     * Collects a node and its descendants depth-first in document order; it relies on every node
     * carrying a children array, as the resolved scenes here do.
     */
    private static List<JsonObject> nodes(final JsonObject node, final List<JsonObject> into) {
        into.add(node);
        node.getAsJsonArray("children").forEach(child -> nodes(child.getAsJsonObject(), into));
        return into;
    }

    private static JsonObject labelNode(final JsonObject scene) {
        return nodes(scene.getAsJsonObject("root"), new ArrayList<>()).stream()
            .filter(node -> "label".equals(JsonUiProgram.string(node, "type"))).findFirst().orElseThrow();
    }

    private static String label(final JsonObject scene) {
        return labelNode(scene).get("text").getAsString();
    }

    @Test
    void serverChestScreenTravelsAsAProgramAndBindsTheMenuSlots() {
        final JsonObject exported = serverChestUi().exportProgram(ContainerUi.Kind.CHEST_3_ROWS, new ContainerUi.Title("container.chest", true), true);
        final ByteBuf buffer = Unpooled.buffer();
        // Round-tripping through CURRENT_TYPE checks that the exported program survives being
        // carried as a string; the two numbers before the kind are not examined.
        NativeContainerMessage.CURRENT_TYPE.write(buffer, new NativeContainerMessage(3, 7, ContainerUi.Kind.CHEST_3_ROWS, "container.chest", exported.toString()));
        final NativeContainerMessage message = NativeContainerMessage.CURRENT_TYPE.read(buffer);

        final ContainerUi ui = ContainerUi.fromProgram(JsonParser.parseString(message.program()).getAsJsonObject());
        final JsonObject scene = ui.resolve(menu(message.kind(), message.data()));

        assertEquals(0, scene.getAsJsonArray("missing_templates").size());
        // Chest comes from the pack's en_US lang entry for container.chest, so the label was
        // localized.
        assertEquals("Chest", label(scene));
        final List<Integer> bound = nodes(scene.getAsJsonObject("root"), new ArrayList<>()).stream()
            .filter(node -> node.has("inventory_slot")).map(node -> node.get("inventory_slot").getAsInt()).toList();
        // Bound slots appear in scene order, which follows the grid children's order, so they must
        // read 0 to 26 exactly.
        assertEquals(IntStream.range(0, 27).boxed().toList(), bound);
        final ContainerUi.ActionScope scope = ContainerUi.actionScope(scene, 27);
        assertTrue(scope.subset());
        assertEquals(IntStream.range(0, 27).boxed().collect(Collectors.toSet()), scope.slots());
    }

    @Test
    void titlesLocalizeOnlyWhenTheProgramSaysSo() {
        final ContainerUi server = serverChestUi();
        final JsonObject raw = server.exportProgram(ContainerUi.Kind.CHEST_3_ROWS, new ContainerUi.Title("container.chest", false));
        assertEquals("container.chest", label(ContainerUi.fromProgram(raw).resolve(menu(ContainerUi.Kind.CHEST_3_ROWS, List.of()))));
        // Without the title variables the menu's own title is shown, never translated.
        final JsonObject untitled = server.exportProgram(ContainerUi.Kind.CHEST_3_ROWS, new ContainerUi.Title("container.chest", true));
        untitled.getAsJsonObject("globals").remove("$localize_title");
        assertEquals("Menu title", label(ContainerUi.fromProgram(untitled).resolve(menu(ContainerUi.Kind.CHEST_3_ROWS, List.of()))));
        // Formatting codes become styled parts, colored from the server's formatting table.
        final JsonObject colored = server.exportProgram(ContainerUi.Kind.CHEST_3_ROWS, new ContainerUi.Title("§cBig §lchest§r!", false));
        // §c gives the color FF5555 from the program's formatting table, and §l adds bold while
        // that color carries on. §r resets both, so the trailing ! has no style. The outer text is
        // empty and the parts go in extra.
        assertEquals(JsonParser.parseString("{\"text\": \"\", \"extra\": [{\"text\": \"Big \", \"color\": \"#FF5555\"},"
                + " {\"text\": \"chest\", \"color\": \"#FF5555\", \"bold\": true}, {\"text\": \"!\"}]}"),
            labelNode(ContainerUi.fromProgram(colored).resolve(menu(ContainerUi.Kind.CHEST_3_ROWS, List.of()))).get("text_component"));
        // A kind whose screen the packs lack exports nothing.
        assertNull(server.exportProgram(ContainerUi.Kind.HOPPER, new ContainerUi.Title("container.hopper", true)));
    }

    @Test
    void invalidProgramsAreRefused() {
        assertThrows(IllegalArgumentException.class, () -> ContainerUi.fromProgram(new JsonObject()));
        // A numeric $container_title is refused; the title must be a string.
        final JsonObject program = JsonParser.parseString("{\"definitions\": {}, \"globals\": {\"$container_title\": 1, \"$localize_title\": true}}").getAsJsonObject();
        assertThrows(IllegalArgumentException.class, () -> ContainerUi.fromProgram(program));
        program.getAsJsonObject("globals").addProperty("$container_title", "x");
        // With the title now a string, a formatting_colors table mapping ab to a number is refused
        // on its own.
        program.add("formatting_colors", JsonParser.parseString("{\"ab\": 1}"));
        assertThrows(IllegalArgumentException.class, () -> ContainerUi.fromProgram(program));
        // A definition key without a namespace is accepted, and a screen that names it exports again.
        program.remove("formatting_colors");
        program.add("definitions", JsonParser.parseString("{\"panel\": {\"value\": {}}, \"chest.small_chest_panel\": {\"value\": {}},"
            + " \"chest.small_chest_screen\": {\"value\": {\"$screen_content\": \"panel\"}}}"));
        assertNotNull(ContainerUi.fromProgram(program).exportProgram(ContainerUi.Kind.CHEST_3_ROWS, new ContainerUi.Title("x", false)));
        // A scene that missed a template grants no actions.
        final JsonObject scene = JsonParser.parseString("{\"root\": {\"children\": []}, \"missing_templates\": [\"chest.slot\"]}").getAsJsonObject();
        // Any entry in missing_templates makes actionScope throw rather than return a partial
        // scope.
        assertThrows(IllegalArgumentException.class, () -> ContainerUi.actionScope(scene, 27));
    }

    @Test
    void containerDataIsValidatedPerKindAndTravelsInFormatFour() {
        // Brewing stand data is two values; 400 is accepted in the first place and 401 is refused,
        // so 400 is the upper bound there.
        ContainerUi.Kind.BREWING_STAND.validateData(List.of(400, 20));
        assertThrows(IllegalArgumentException.class, () -> ContainerUi.Kind.BREWING_STAND.validateData(List.of(401, 0)));
        assertThrows(IllegalArgumentException.class, () -> ContainerUi.Kind.BREWING_STAND.validateData(List.of(0)));
        assertThrows(IllegalArgumentException.class, () -> ContainerUi.Kind.HOPPER.validateData(List.of(0)));
        // Negative data is refused while menu builds the view, so building a MenuView validates
        // the data too.
        assertThrows(IllegalArgumentException.class, () -> menu(ContainerUi.Kind.BREWING_STAND, List.of(-1, 0)));

        final NativeContainerMessage brewing = new NativeContainerMessage(1, 2, ContainerUi.Kind.BREWING_STAND, "t", "{}", List.of(120, 7));
        final ByteBuf buffer = Unpooled.buffer();
        NativeContainerMessage.WORKSTATIONS_TYPE.write(buffer, brewing);
        assertEquals(brewing, NativeContainerMessage.WORKSTATIONS_TYPE.read(buffer));
        // Older formats carry no data, so they can't carry a kind that has some.
        assertThrows(IllegalArgumentException.class, () -> NativeContainerMessage.FAMILIES_TYPE.write(Unpooled.buffer(), brewing));
        final ByteBuf chest = Unpooled.buffer();
        NativeContainerMessage.FAMILIES_TYPE.write(chest, new NativeContainerMessage(1, 2, ContainerUi.Kind.BARREL, "t", "{}"));
        // A single trailing byte after a valid FAMILIES_TYPE body makes the read fail, so the
        // reader insists on consuming the whole buffer.
        chest.writeByte(0);
        assertThrows(IllegalArgumentException.class, () -> NativeContainerMessage.FAMILIES_TYPE.read(chest));
    }

    @Test
    void expressionsFollowTheJsonUiRules() {
        final Map<String, JsonElement> values = new HashMap<>(Map.of("$name", new JsonPrimitive("chest"), "#count", new JsonPrimitive(3)));
        final java.util.function.Function<String, JsonElement> lookup = key -> values.getOrDefault(key, com.viaversion.viaversion.libs.gson.JsonNull.INSTANCE);
        // $name is chest, so the comparison is false and not makes it true; #count is 3, above 2,
        // so the whole expression is true.
        assertEquals(new JsonPrimitive(true), UiExpression.evaluate("(not ($name = 'hopper') and #count > 2)", lookup));
        // Multiplication binds tighter: 3 * 2 = 6, plus 1 gives 7.
        assertEquals(new JsonPrimitive(7), UiExpression.evaluate("(#count * 2 + 1)", lookup));
        // A format string times a value formats it: %.3s keeps the first three characters of
        // chest.
        assertEquals("che", UiExpression.text(UiExpression.evaluate("('%.3s' * $name)", lookup)));
        // String + appends, giving chests, and string - removes the substring hes, leaving cts.
        assertEquals("cts", UiExpression.text(UiExpression.evaluate("(($name + 's') - 'hes')", lookup)));
        assertThrows(IllegalArgumentException.class, () -> UiExpression.evaluate("(#count +", lookup));
        // The string false and null both count as false, while a number such as 0.5 counts as
        // true.
        assertTrue(!UiExpression.truth(new JsonPrimitive("false")) && !UiExpression.truth(null) && UiExpression.truth(new JsonPrimitive(0.5)));
    }
}
