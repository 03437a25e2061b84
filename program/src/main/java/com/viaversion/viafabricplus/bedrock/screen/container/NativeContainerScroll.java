/*
 * Keeps the vertical scroll offset of each scroll view on a native screen, keyed by the node's
 * path from NativeUiScene.paths, so a rebuilt tree finds its old offsets. Call offsets(scene)
 * first for each scene, because it refreshes the node-to-path map that wheel, press and drag read.
 * Wheel and press pick the innermost scrollable box under the pointer. Press remembers that box's
 * path, and drag looks the box up again by path in the current layout until release. Every change
 * is clamped to the view's range and makes that view the animation target.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiLayout;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScene;

import java.util.HashMap;
import java.util.Map;

/**
 * The vertical scroll offset of each scroll view of a native screen, kept by the view's path so it
 * survives refreshes. The wheel scrolls the innermost scrollable view under the pointer; pressing
 * its scrollbar (the rightmost BAR units) jumps there and drags until release.
 */
final class NativeContainerScroll {
    /**
     * Layout units per wheel notch: a vertical of 1 lowers the offset by 20, toward the top.
     */
    static final float STEP = 20;
    /**
     * Width of the strip at the viewport's right edge that press accepts as the scrollbar.
     */
    static final float BAR = 6;
    private final Map<String, Float> offsets = new HashMap<>();
    private Map<NativeUiScene.Node, String> paths = Map.of();
    /**
     * Path of the view being dragged, or null when no drag is active.
     */
    private String dragging;
    /**
     * Node scrolled most recently.
     */
    private NativeUiScene.Node target;

    /**
     * The offsets for this scene's scroll views, for its layout.
     */
    Map<NativeUiScene.Node, Float> offsets(final NativeUiScene.Node scene) {
        this.paths = NativeUiScene.paths(scene);
        final Map<NativeUiScene.Node, Float> result = new HashMap<>();
        this.paths.forEach((node, path) -> {
            if (this.offsets.containsKey(path)) result.put(node, this.offsets.get(path));
        });
        return result;
    }

    boolean wheel(final NativeUiLayout.Box root, final double x, final double y, final double horizontal, final double vertical) {
        // A wheel event with no vertical part scrolls nothing.
        final NativeUiLayout.Box view = root == null || vertical == 0 ? null : view(root, x, y, false);
        if (view == null) {
            return false;
        }
        this.scroll(view, this.offsets.getOrDefault(this.paths.get(view.node()), 0F) - (float) vertical * STEP);
        return true;
    }

    boolean press(final NativeUiLayout.Box root, final double x, final double y) {
        final NativeUiLayout.Box view = root == null ? null : view(root, x, y, true);
        if (view == null) {
            return false;
        }
        this.dragging = this.paths.get(view.node());
        this.drag(view, y);
        return true;
    }

    boolean drag(final NativeUiLayout.Box root, final double x, final double y) {
        final NativeUiLayout.Box view = this.dragging == null || root == null ? null : this.find(root, this.dragging);
        if (view == null) {
            return false;
        }
        this.drag(view, y);
        return true;
    }

    boolean release() {
        final boolean released = this.dragging != null;
        this.dragging = null;
        return released;
    }

    NativeUiScene.Node animationTarget() {
        return this.target;
    }

    private void drag(final NativeUiLayout.Box view, final double y) {
        final NativeUiLayout.Rect viewport = view.scrollViewport();
        // Maps the pointer's place in the viewport onto the range: viewport y 100, height 50,
        // range 200, pointer y 125 gives 0.5 × 200 = 100.
        this.scroll(view, (float) (y - viewport.y()) / viewport.height() * range(view));
    }

    private void scroll(final NativeUiLayout.Box view, final float offset) {
        // Content that fits has range 0, so the offset is pinned at 0.
        this.offsets.put(this.paths.get(view.node()), Math.clamp(offset, 0F, range(view)));
        this.target = view.node();
    }

    private static float range(final NativeUiLayout.Box view) {
        return Math.max(0, view.content().height() - view.scrollViewport().height());
    }

    /**
     * The innermost scroll view with content to scroll whose visible part (or scrollbar) holds the
     * point.
     */
    private static NativeUiLayout.Box view(final NativeUiLayout.Box box, final double x, final double y, final boolean bar) {
        // Children are tried before the box itself, so the innermost match wins, and the
        // last-listed child is tried first.
        for (final NativeUiLayout.Box child : box.children().reversed()) {
            final NativeUiLayout.Box inner = view(child, x, y, bar);
            if (inner != null) return inner;
        }
        final NativeUiLayout.Rect viewport = box.scrollViewport();
        // In bar mode, a point left of the rightmost BAR units does not count.
        if (viewport == null || range(box) <= 0 || !box.visibleBounds().contains(x, y) || bar && x < viewport.x() + viewport.width() - BAR) {
            return null;
        }
        return box;
    }

    private NativeUiLayout.Box find(final NativeUiLayout.Box box, final String path) {
        // Depth-first search for the box whose node currently has the dragged path.
        if (path.equals(this.paths.get(box.node()))) return box;
        for (final NativeUiLayout.Box child : box.children()) {
            final NativeUiLayout.Box found = this.find(child, path);
            if (found != null) return found;
        }
        return null;
    }
}
