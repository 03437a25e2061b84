/*
 * Turns a scene tree into a tree of Box records. layout starts with the whole screen as both the
 * area and the clip, then place and box recurse. place resolves a node's size, offset and anchors
 * inside a parent area. box adds the layer and clip, then lays the children out through stack,
 * grid or the plain case. Labels are measured by the renderer, and offsets come from the
 * animations first, so layout has to run again after an animation advance before moved nodes show
 * in their new place.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lays a scene out in screen units the way JSON UI places controls: a size and an offset in units
 * or percent of the parent ("%c" of the children, "fill" for the rest of a stack panel), the
 * control's anchor_to point put on the parent's anchor_from point, stack panels one child after
 * another, grids one child a cell, and scroll views shifting their content by the scroll offset.
 * Anything else throws, so an unsupported scene keeps the ordinary screen.
 */
public final class NativeUiLayout {
    /**
     * Group 1 is the number, group 2 the optional "%" or "%c", and groups 3 and 4 an optional plus
     * or minus constant, which may carry a "px" suffix that is ignored.
     */
    private static final Pattern UNIT = Pattern.compile("\\s*(-?[0-9.]+)\\s*(%c|%)?\\s*(?:([+-])\\s*([0-9.]+)\\s*(?:px)?)?\\s*");
    private final NativeUiRenderer renderer;
    private final NativeUiAnimations animations;

    public NativeUiLayout(final NativeUiRenderer renderer, final NativeUiAnimations animations) {
        this.renderer = renderer;
        this.animations = animations;
    }

    /**
     * scroll holds the vertical scroll offset of each scroll view node.
     */
    public Box layout(final NativeUiScene.Node root, final int width, final int height, final Map<NativeUiScene.Node, Float> scroll) {
        // The same screen rect serves as the first area and the first clip, so the root is clipped
        // to the window.
        final Rect screen = new Rect(0, 0, width, height);
        return this.place(root, screen, screen, 0, scroll);
    }

    private Box place(final NativeUiScene.Node node, final Rect area, final Rect clip, final float layer, final Map<NativeUiScene.Node, Float> scroll) {
        // Area width and height also go in as the fill share, so a "fill" size outside a stack
        // panel takes the parent's full extent.
        final float[] size = this.size(node, area.width(), area.height(), area.width(), area.height());
        final float[] offset = this.offset(node, area);
        final float[] from = anchor(node.string("anchor_from", "center"));
        final float[] to = anchor(node.string("anchor_to", "center"));
        // A worked case: area x 0, width 100, center anchors on both sides and size 20 give x = 0
        // + 0.5 × 100 − 0.5 × 20 = 40, before the offset is added.
        final Rect bounds = new Rect(
            area.x() + from[0] * area.width() - to[0] * size[0] + offset[0],
            area.y() + from[1] * area.height() - to[1] * size[1] + offset[1],
            size[0],
            size[1]
        );
        return this.box(node, bounds, clip, layer, scroll);
    }

    private Box box(final NativeUiScene.Node node, final Rect bounds, final Rect clip, final float parentLayer, final Map<NativeUiScene.Node, Float> scroll) {
        // Layers add up down the tree: a parent at layer 2 with a child "layer" of 1 puts the
        // child at 3.
        final float layer = parentLayer + node.number("layer", 0);
        final boolean scrolling = node.type().equals("scroll_view");
        // A scroll view always narrows its children's clip to its own bounds; other nodes do so
        // only with clips_children. The node's own clip stays the one its parent passed.
        final Rect inner = scrolling || node.flag("clips_children", false) ? clip.intersect(bounds) : clip;
        final List<Box> children = new ArrayList<>();
        switch (node.type()) {
            case "stack_panel" -> this.stack(node, bounds, inner, layer, scroll, children);
            case "grid" -> this.grid(node, bounds, inner, layer, scroll, children);
            default -> {
                // The children's area moves up by the scroll offset, so a scroll of 30 draws the
                // content 30 units higher while the viewport stays put.
                final Rect area = scrolling ? new Rect(bounds.x(), bounds.y() - scroll.getOrDefault(node, 0F), bounds.width(), bounds.height()) : bounds;
                for (final NativeUiScene.Node child : node.children()) {
                    children.add(this.place(child, area, inner, layer, scroll));
                }
            }
        }
        Rect content = bounds;
        if (scrolling) {
            // Content starts at the scrolled top with zero height and grows to the lowest child
            // bottom. For example, with top 10 and a child ending at 90, the height is 80.
            content = new Rect(bounds.x(), bounds.y() - scroll.getOrDefault(node, 0F), bounds.width(), 0);
            for (final Box child : children) {
                content = new Rect(content.x(), content.y(), content.width(), Math.max(content.height(), child.bounds().y() + child.bounds().height() - content.y()));
            }
        }
        // The box keeps the incoming clip rather than inner; only scroll views get a viewport,
        // which equals their bounds.
        return new Box(node, bounds, clip, content, scrolling ? bounds : null, layer, List.copyOf(children));
    }

    private void stack(final NativeUiScene.Node node, final Rect bounds, final Rect clip, final float layer, final Map<NativeUiScene.Node, Float> scroll, final List<Box> children) {
        final boolean horizontal = node.string("orientation", "vertical").equals("horizontal");
        final int axis = horizontal ? 0 : 1;
        float used = 0;
        int fills = 0;
        for (final NativeUiScene.Node child : node.children()) {
            if (fill(child, axis)) {
                fills++;
            } else {
                // The first pass sums the main-axis size of non-fill children, measured with a
                // zero fill share.
                used += this.size(child, bounds.width(), bounds.height(), 0, 0)[axis];
            }
        }
        // For example, a height of 100 with 60 used and two fill children gives each 20. If the
        // children overflow, the share clamps to 0 instead of going negative.
        final float share = fills == 0 ? 0 : Math.max(0, (horizontal ? bounds.width() : bounds.height()) - used) / fills;
        float cursor = horizontal ? bounds.x() : bounds.y();
        for (final NativeUiScene.Node child : node.children()) {
            // In the second pass every child is sized again, now with the share, so fill children
            // get their part.
            final float[] size = this.size(child, bounds.width(), bounds.height(), share, share);
            final float[] offset = this.offset(child, bounds);
            final float[] from = anchor(child.string("anchor_from", "center"));
            final float[] to = anchor(child.string("anchor_to", "center"));
            // Along the stacking axis the position is only cursor plus offset, and anchors act
            // only across it.
            final Rect placed = horizontal
                ? new Rect(cursor + offset[0], bounds.y() + from[1] * bounds.height() - to[1] * size[1] + offset[1], size[0], size[1])
                : new Rect(bounds.x() + from[0] * bounds.width() - to[0] * size[0] + offset[0], cursor + offset[1], size[0], size[1]);
            // Stack children go straight to box, since their bounds are already placed here.
            children.add(this.box(child, placed, clip, layer, scroll));
            // The cursor moves by the size alone, so a child's offset shifts only that child, not
            // the siblings after it.
            cursor += size[axis];
        }
    }

    /**
     * Cells are the grid's size divided by its dimensions; a child takes the cell of its
     * grid_position, or the next one in reading order.
     */
    private void grid(final NativeUiScene.Node node, final Rect bounds, final Rect clip, final float layer, final Map<NativeUiScene.Node, Float> scroll, final List<Box> children) {
        // Without a valid grid_dimensions the grid is one column with one row per child, and at
        // least one row.
        final int[] dimensions = pair(node.properties().get("grid_dimensions"), new int[]{1, Math.max(1, node.children().size())});
        if (dimensions[0] <= 0 || dimensions[1] <= 0) {
            throw new IllegalArgumentException("Unsupported native UI grid dimensions");
        }
        // For example, a grid 90 wide with 3 columns gives cells 30 wide. Integer dimensions are
        // divided as floats.
        final float width = bounds.width() / dimensions[0];
        final float height = bounds.height() / dimensions[1];
        for (int index = 0; index < node.children().size(); index++) {
            final NativeUiScene.Node child = node.children().get(index);
            // In reading order, child index 4 in 3 columns takes cell (1, 1). The child is then
            // placed inside its cell through place, so anchors and offsets work within the cell.
            final int[] cell = pair(child.properties().get("grid_position"), new int[]{index % dimensions[0], index / dimensions[0]});
            children.add(this.place(child, new Rect(bounds.x() + cell[0] * width, bounds.y() + cell[1] * height, width, height), clip, layer, scroll));
        }
    }

    /**
     * The node's width and height for a parent of the given size; "fill" takes the given share.
     */
    private float[] size(final NativeUiScene.Node node, final float parentWidth, final float parentHeight, final float fillWidth, final float fillHeight) {
        final JsonElement size = node.properties().get("size");
        // A label falls back to its text width and line height instead of the parent's size.
        final float[] text = node.type().equals("label") ? new float[]{this.renderer.textWidth(node), this.renderer.lineHeight()} : null;
        final float[] result = new float[]{text == null ? parentWidth : text[0], text == null ? parentHeight : text[1]};
        if (size == null || size.isJsonNull()) {
            return result;
        }
        if (!(size instanceof final JsonArray array) || array.size() != 2) {
            throw new IllegalArgumentException("Unsupported native UI size");
        }
        for (int axis = 0; axis < 2; axis++) {
            final String value = array.get(axis).getAsString();
            // "default" keeps the fallback for that axis only.
            if (value.equals("default")) {
                continue;
            }
            if (value.equals("fill")) {
                result[axis] = axis == 0 ? fillWidth : fillHeight;
                continue;
            }
            // "%c" percentages are measured against the children's extent, and plain ones against
            // the parent's size on that axis.
            final float reference = value.contains("%c") ? this.childExtent(node, parentWidth, parentHeight)[axis] : axis == 0 ? parentWidth : parentHeight;
            result[axis] = unit(value, reference);
        }
        return result;
    }

    /**
     * The children's extent: their sum along a stack panel's axis, their largest size otherwise.
     */
    private float[] childExtent(final NativeUiScene.Node node, final float parentWidth, final float parentHeight) {
        // For anything but a stack panel the axis is -1, so both dimensions take the largest
        // child.
        final int axis = node.type().equals("stack_panel") ? node.string("orientation", "vertical").equals("horizontal") ? 0 : 1 : -1;
        final float[] extent = new float[2];
        for (final NativeUiScene.Node child : node.children()) {
            // Children are measured with a zero fill share, so fill children count as 0 in the
            // extent.
            final float[] size = this.size(child, parentWidth, parentHeight, 0, 0);
            for (int index = 0; index < 2; index++) {
                extent[index] = index == axis ? extent[index] + size[index] : Math.max(extent[index], size[index]);
            }
        }
        return extent;
    }

    private float[] offset(final NativeUiScene.Node node, final Rect area) {
        // An animated offset replaces the "offset" property entirely; the two are not added.
        final float[] animated = this.animations.offset(node);
        if (animated != null) {
            return animated;
        }
        final JsonElement offset = node.properties().get("offset");
        if (offset == null || offset.isJsonNull()) {
            return new float[2];
        }
        if (!(offset instanceof final JsonArray array) || array.size() != 2) {
            throw new IllegalArgumentException("Unsupported native UI offset");
        }
        // Offset percentages refer to the area's width for x and its height for y.
        return new float[]{unit(array.get(0).getAsString(), area.width()), unit(array.get(1).getAsString(), area.height())};
    }

    /**
     * "12" is 12 units, "50%" half the reference, "100% - 4" four units less.
     */
    private static float unit(final String value, final float reference) {
        final Matcher matcher = UNIT.matcher(value);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Unsupported native UI unit " + value);
        }
        final float number = Float.parseFloat(matcher.group(1));
        // Worked values: "50%" of 200 is 100, and "100% - 4" of 200 is 196. "%c" is also divided
        // by 100, then scaled by the children's extent.
        float result = matcher.group(2) == null ? number : number / 100 * reference;
        if (matcher.group(3) != null) {
            result += (matcher.group(3).equals("-") ? -1 : 1) * Float.parseFloat(matcher.group(4));
        }
        return result;
    }

    private static boolean fill(final NativeUiScene.Node node, final int axis) {
        // This is true only for a two-element size array whose entry on that axis is exactly
        // "fill".
        return node.properties().get("size") instanceof final JsonArray array && array.size() == 2 && array.get(axis).getAsString().equals("fill");
    }

    private static int[] pair(final JsonElement value, final int[] fallback) {
        if (!(value instanceof final JsonArray array) || array.size() != 2) {
            // A missing value or an array of any other length gives the fallback; the elements are
            // read as ints.
            return fallback;
        }
        return new int[]{array.get(0).getAsInt(), array.get(1).getAsInt()};
    }

    /**
     * The values are fractions of width and height, x then y; both sides of a placement use the
     * same table.
     */
    private static float[] anchor(final String name) {
        return switch (name) {
            case "top_left" -> new float[]{0, 0};
            case "top_middle" -> new float[]{0.5F, 0};
            case "top_right" -> new float[]{1, 0};
            case "left_middle" -> new float[]{0, 0.5F};
            case "center" -> new float[]{0.5F, 0.5F};
            case "right_middle" -> new float[]{1, 0.5F};
            case "bottom_left" -> new float[]{0, 1};
            case "bottom_middle" -> new float[]{0.5F, 1};
            case "bottom_right" -> new float[]{1, 1};
            default -> throw new IllegalArgumentException("Unsupported native UI anchor " + name);
        };
    }

    public record Rect(float x, float y, float width, float height) {
        public boolean contains(final double pointX, final double pointY) {
            // The test is half-open: points on the right or bottom edge fall outside.
            return pointX >= this.x && pointY >= this.y && pointX < this.x + this.width && pointY < this.y + this.height;
        }

        /**
         * The overlap of the two, empty (zero-sized) when they do not meet.
         */
        public Rect intersect(final Rect other) {
            final float left = Math.max(this.x, other.x);
            final float top = Math.max(this.y, other.y);
            final float right = Math.min(this.x + this.width, other.x + other.width);
            final float bottom = Math.min(this.y + this.height, other.y + other.height);
            // For example, x ranges 0–10 and 20–30 give left 20 and right 10, clamped to width 0
            // at x 20.
            return new Rect(left, top, Math.max(0, right - left), Math.max(0, bottom - top));
        }
    }

    /**
     * A laid out node: its bounds, the clip its parents put on it, its content (the scrolled
     * children's extent for a scroll view, else its bounds), its scroll viewport (null unless it is
     * a scroll view) and its layer.
     */
    public record Box(NativeUiScene.Node node, Rect bounds, Rect clip, Rect content, Rect scrollViewport, float layer, List<Box> children) {
        /**
         * This can be zero-sized when the parent clip does not reach the box, as when it is
         * scrolled out of view.
         */
        public Rect visibleBounds() {
            return this.bounds.intersect(this.clip);
        }
    }
}
