package com.viaversion.viafabricplus.bedrock.screen.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

/**
 * What a frame draws: every visible box in tree order, with its opacity, whether it is enabled
 * and whether the pointer is on it.
 */
public final class NativeUiPresentation {
    private NativeUiPresentation() {
    }

    /**
     * A hidden node hides its subtree. A node's opacity is its alpha times its animated opacity,
     * times its parent's when the parent propagates alpha; enabled is inherited the same way.
     */
    public static List<Draw> draws(final NativeUiLayout.Box root, final Predicate<NativeUiLayout.Box> hovered, final ToDoubleFunction<NativeUiScene.Node> opacity) {
        final List<Draw> draws = new ArrayList<>();
        collect(root, 1, true, hovered, opacity, draws);
        return List.copyOf(draws);
    }

    private static void collect(final NativeUiLayout.Box box, final float inherited, final boolean parentEnabled, final Predicate<NativeUiLayout.Box> hovered, final ToDoubleFunction<NativeUiScene.Node> opacity, final List<Draw> draws) {
        final NativeUiScene.Node node = box.node();
        if (!node.flag("visible", true)) {
            return;
        }
        final float alpha = inherited * node.number("alpha", 1) * (float) opacity.applyAsDouble(node);
        final boolean enabled = parentEnabled && node.flag("enabled", true);
        draws.add(new Draw(box, alpha, enabled, hovered.test(box)));
        for (final NativeUiLayout.Box child : box.children()) {
            collect(child, node.flag("propagate_alpha", false) ? alpha : 1, enabled, hovered, opacity, draws);
        }
    }

    public record Draw(NativeUiLayout.Box box, float alpha, boolean enabled, boolean hovered) {
    }
}
