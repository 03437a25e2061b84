/*
 * Lays out small scenes parsed from JSON in a 400 by 200 area and checks the resulting rectangles,
 * which slot a point hits and how scrolling moves content. Each test builds a scene with scene(),
 * lays it out with layout(), then asserts on the boxes that come back. NativeContainerGeometry is
 * built from the laid-out draws to answer hit tests. NativeContainerScroll keeps the scroll state,
 * and its offsets(root) feed every new layout, so the tests lay out again after each wheel, press
 * or drag to see its effect.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiAnimationLifecycle;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiImages;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiLayout;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiPresentation;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiRenderer;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScene;

import java.util.Map;

import net.minecraft.client.gui.Font;

import org.junit.jupiter.api.Test;

/**
 * The native screen's own layout, hit testing and scrolling on small scenes.
 */
class NativeContainerLayoutTest {
    /**
     * Spliced in for each $A placeholder, so every slot node in the scene carries this same
     * inventory_actions entry.
     */
    private static final String ACTIONS = "\"inventory_actions\": [{\"to_button_id\": \"button.container_take_all_place_all\"}]";

    /**
     * Builds a fresh renderer, animation set and NativeUiLayout on each call, so the only scroll
     * input is the map passed in.
     */
    private static NativeUiLayout.Box layout(final NativeUiScene.Node root, final Map<NativeUiScene.Node, Float> scroll) {
        return new NativeUiLayout(new NativeUiRenderer(new Font(), new NativeUiImages()), new NativeUiAnimationLifecycle(root).animations()).layout(root, 400, 200, scroll);
    }

    /**
     * Wraps the node JSON as the document's root and parses it with the screen's RENDERERS table.
     */
    private static NativeUiScene.Node scene(final String root) {
        return NativeUiScene.parse("{\"root\": " + root + "}", BedrockNativeContainerScreen.RENDERERS).root();
    }

    @Test
    void boxesFollowSizesAnchorsStacksAndGridsAndTheTopmostSlotIsHit() {
        // A 200 by 100 root with four children: a stack panel, a 2 by 2 grid of 40 by 40 at the
        // bottom right, a lone slot on layer 1, and a 10 by 10 clipping box whose only slot is
        // offset outside it.
        final NativeUiLayout.Box root = layout(scene("""
            {"size": [200, 100], "children": [
              {"type": "stack_panel", "orientation": "horizontal", "size": [100, 20], "anchor_from": "top_left", "anchor_to": "top_left", "offset": [10, "10%"],
               "children": [{"size": [30, "100%"], "children": []}, {"size": ["fill", 10], "children": []}]},
              {"type": "grid", "size": [40, 40], "anchor_from": "bottom_right", "anchor_to": "bottom_right", "grid_dimensions": [2, 2], "children": [
                {"grid_position": [1, 0], "inventory_slot": 0, $A, "children": []},
                {"grid_position": [0, 1], "inventory_slot": 2, "visible": false, $A, "children": []}]},
              {"size": [10, 10], "offset": [85, 25], "layer": 1, "inventory_slot": 1, $A, "children": []},
              {"size": [10, 10], "anchor_from": "top_left", "anchor_to": "bottom_right", "clips_children": true, "children": [
                {"size": [10, 10], "offset": [20, 0], "inventory_slot": 2, $A, "children": []}]}]}""".replace("$A", ACTIONS)), Map.of());
        // The root is centred; the stack panel puts its children side by side, the fill child taking the rest.
        assertEquals(new NativeUiLayout.Rect(100, 50, 200, 100), root.bounds());
        final NativeUiLayout.Box stack = root.children().get(0);
        // Offset [10, "10%"] from the root's top left (100, 50) gives x 110 and y 50 + 10% of 100
        // = 60.
        assertEquals(new NativeUiLayout.Rect(110, 60, 100, 20), stack.bounds());
        assertEquals(new NativeUiLayout.Rect(110, 60, 30, 20), stack.children().get(0).bounds());
        // The fill child gets 100 - 30 = 70 of width, starting at 110 + 30 = 140; y 65 is the 10
        // high child centred in the 20 high row.
        assertEquals(new NativeUiLayout.Rect(140, 65, 70, 10), stack.children().get(1).bounds());
        // The grid spans 260..300 by 110..150, with 20 by 20 cells; grid_position [1, 0] is column
        // 1, row 0, so the slot starts at (280, 110).
        assertEquals(new NativeUiLayout.Rect(280, 110, 20, 20), root.children().get(1).children().get(0).bounds());

        final NativeContainerGeometry geometry = new NativeContainerGeometry(NativeUiPresentation.draws(root, box -> false, node -> 1), 3);
        // (281, 111) lies in slot 0's cell at (280, 110, 20, 20), and no other slot covers it.
        assertEquals(0, geometry.hovered(281, 111));
        // Slot 1 on layer 1 covers part of slot 0's cell.
        assertEquals(1, geometry.hovered(281, 121));
        // contains checks a slot's own area, so it is true here even though hovered reports slot 1
        // on top.
        assertTrue(geometry.contains(0, 281, 121));
        // A hidden slot and a slot clipped away by its parent are never hit, though both count as covered.
        assertEquals(-1, geometry.hovered(270, 140));
        // anchor_from picks the parent's point and anchor_to the child's, so the clip box spans
        // 90..100 by 40..50, while its centred child, moved 20 to the right, spans 110..120 by
        // 40..50.
        assertEquals(-1, geometry.hovered(115, 45));
        // The scene has slots 0 to 2, so requiring 3 passes and requiring 4 throws.
        geometry.requireComplete(3);
        assertThrows(IllegalArgumentException.class, () -> geometry.requireComplete(4));
        // Layout rejects the anchor value middle with an IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> layout(scene("{\"anchor_from\": \"middle\", \"children\": []}"), Map.of()));
    }

    @Test
    void theWheelAndTheScrollbarMoveAScrollViewWithinItsContent() {
        // The stack panel's "100%c" height works out to its children's total, 5 × 20 = 100, as the
        // content assertion below shows.
        final NativeUiScene.Node root = scene("""
            {"type": "scroll_view", "size": [50, 40], "children": [{"type": "stack_panel", "size": [50, "100%c"], "anchor_from": "top_middle", "anchor_to": "top_middle",
              "children": [{"size": [50, 20], "children": []}, {"size": [50, 20], "children": []}, {"size": [50, 20], "children": []},
                           {"size": [50, 20], "children": []}, {"size": [50, 20], "children": []}]}]}""");
        final NativeContainerScroll scroll = new NativeContainerScroll();
        // The offsets come from the scroll object's current state for this root and are read again
        // after each change.
        NativeUiLayout.Box box = layout(root, scroll.offsets(root));
        // The 50 by 40 view is centred at (175, 80), and its content starts at the view's top, 100
        // high.
        assertEquals(new NativeUiLayout.Rect(175, 80, 50, 100), box.content());
        // (10, 10) lies outside the view's 175..225 by 80..120, so the wheel is not taken.
        assertFalse(scroll.wheel(box, 10, 10, 0, -1));
        for (int step = 0; step < 4; step++) assertTrue(scroll.wheel(box, 180, 90, 0, -1));
        // 100 units of content in a 40 unit view scroll by 60 at most.
        box = layout(root, scroll.offsets(root));
        // Scrolled to the end, the stack panel starts at 80 - 60 = 20.
        assertEquals(80 - 60, box.children().getFirst().bounds().y());
        assertEquals(root, scroll.animationTarget());
        // The scrollbar is the view's rightmost strip: pressing its middle jumps half way, dragging follows.
        assertFalse(scroll.press(box, 180, 100));
        // x 222 lies in the rightmost strip of a view that ends at 225; y 100 is the middle of
        // 80..120, so the offset becomes half of 60, which is 30.
        assertTrue(scroll.press(box, 222, 100));
        box = layout(root, scroll.offsets(root));
        assertEquals(80 - 30, box.children().getFirst().bounds().y());
        // Dragging the thumb to the view's top, y 80, brings the offset back to 0, as checked
        // below.
        assertTrue(scroll.drag(box, 222, 80));
        // The first release ends the drag that began with the press; the second finds no drag in
        // progress and returns false.
        assertTrue(scroll.release());
        assertFalse(scroll.release());
        assertEquals(80, layout(root, scroll.offsets(root)).children().getFirst().bounds().y());
    }
}
