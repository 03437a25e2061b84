package com.viaversion.viafabricplus.bedrock.screen.container;

import com.google.gson.JsonArray;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiLayout;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScene;

import java.util.List;

/**
 * The quads of a progress bar box: a black track over the whole box and the filled part, both
 * snapped to the window's pixels. A durability bar (property_bag is_durability) goes from red to
 * green as the item is whole; another bar takes the node's color.
 */
final class NativeInventoryProgress {
    private NativeInventoryProgress() {
    }

    /**
     * A hidden bar has none; amounts that are missing, or a current amount outside 0 to total,
     * throw.
     */
    static List<Quad> quads(final NativeUiLayout.Box box, final float alpha, final int guiScale) {
        final NativeUiScene.Node node = box.node();
        if (!node.flag("progress_bar_visible", true) || !node.flag("touch_progress_bar_visible", true)) {
            return List.of();
        }
        final float total = node.number("progress_bar_total_amount", -1);
        final float current = node.number("progress_bar_current_amount", -1);
        if (total <= 0 || current < 0 || current > total || guiScale <= 0) {
            throw new IllegalArgumentException("Unsupported native progress bar");
        }
        final float fraction = current / total;
        final NativeUiLayout.Rect bounds = box.bounds();
        final NativeUiLayout.Rect track = new NativeUiLayout.Rect(snap(bounds.x(), guiScale), snap(bounds.y(), guiScale), snap(bounds.width(), guiScale), snap(bounds.height(), guiScale));
        final NativeUiLayout.Rect filled = new NativeUiLayout.Rect(track.x(), track.y(), snap(bounds.width() * fraction, guiScale), track.height());
        final int opacity = Math.round(Math.clamp(alpha, 0F, 1F) * 255) << 24;
        final boolean durability = node.properties().getAsJsonObject("property_bag") != null
            && node.properties().getAsJsonObject("property_bag").has("is_durability")
            && node.properties().getAsJsonObject("property_bag").get("is_durability").getAsBoolean();
        final int rgb = durability ? java.awt.Color.HSBtoRGB(fraction / 3, 1, 1) & 0xFFFFFF : color(node);
        return List.of(new Quad(track, new Color(opacity)), new Quad(filled, new Color(opacity | rgb)));
    }

    private static int color(final NativeUiScene.Node node) {
        if (node.properties().get("color") instanceof final JsonArray array && array.size() >= 3) {
            int rgb = 0;
            for (int index = 0; index < 3; index++) rgb |= Math.round(Math.clamp(array.get(index).getAsFloat(), 0F, 1F) * 255) << (16 - 8 * index);
            return rgb;
        }
        return 0xFFFFFF;
    }

    private static float snap(final float value, final int guiScale) {
        return (float) Math.round(value * guiScale) / guiScale;
    }

    record Quad(NativeUiLayout.Rect bounds, Color color) {
    }

    record Color(int argb) {
    }
}
