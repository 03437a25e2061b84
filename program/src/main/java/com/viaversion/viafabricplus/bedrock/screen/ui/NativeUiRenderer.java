package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.google.gson.JsonArray;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Draws scene boxes with the game's GUI drawing: labels as text aligned in their box, images as
 * their color (texture art stays a blank placeholder, see NativeUiImages). It also measures label
 * text for the layout.
 */
public final class NativeUiRenderer {
    private final Font font;
    private final NativeUiImages images;
    private boolean closed;

    public NativeUiRenderer(final Font font, final NativeUiImages images) {
        this.font = font;
        this.images = images;
    }

    /**
     * Requests the textures the scene names before it is laid out.
     */
    public void prepare(final NativeUiScene.Node scene) {
        this.requireOpen();
        if (!scene.string("texture", "").isEmpty()) {
            this.images.request(scene.string("texture", ""));
        }
        for (final NativeUiScene.Node child : scene.children()) {
            this.prepare(child);
        }
    }

    /**
     * Called before a refresh: a closed renderer must not be drawn with again.
     */
    public void reset() {
        this.requireOpen();
    }

    public void close() {
        this.closed = true;
    }

    public int textWidth(final NativeUiScene.Node label) {
        return this.font.width(label.string("text", ""));
    }

    public int lineHeight() {
        return this.font.lineHeight;
    }

    /**
     * The text as the node shows it; the game's text styles are not modelled on the stand-in
     * Component, so its color is applied when it is drawn.
     */
    public Component styled(final NativeUiScene.Node node, final Component text) {
        return text;
    }

    public void label(final GuiGraphicsExtractor graphics, final NativeUiLayout.Box box, final float alpha, final Component text) {
        this.requireOpen();
        final NativeUiLayout.Rect bounds = box.bounds();
        final int width = this.font.width(text.getString());
        final float x = switch (box.node().string("text_alignment", "left")) {
            case "center" -> bounds.x() + (bounds.width() - width) / 2;
            case "right" -> bounds.x() + bounds.width() - width;
            default -> bounds.x();
        };
        graphics.text(this.font, text, Math.round(x), Math.round(bounds.y()), color(box.node(), alpha));
    }

    public void draw(final GuiGraphicsExtractor graphics, final NativeUiPresentation.Draw draw, final NativeUiAnimations animations) {
        this.requireOpen();
        final NativeUiLayout.Box box = draw.box();
        switch (box.node().type()) {
            case "label" -> this.label(graphics, box, draw.alpha(), this.styled(box.node(), Component.literal(box.node().string("text", ""))));
            case "image" -> {
                if (box.node().properties().has("color")) {
                    final NativeUiLayout.Rect bounds = box.bounds();
                    graphics.fill(Math.round(bounds.x()), Math.round(bounds.y()), Math.round(bounds.x() + bounds.width()), Math.round(bounds.y() + bounds.height()), color(box.node(), draw.alpha()));
                }
            }
            default -> {
                // Panels, buttons, grids and stack panels draw nothing themselves.
            }
        }
    }

    /**
     * A living portrait is the game's entity drawing; no container kind in the build shows one, so
     * nothing is drawn.
     */
    public void portrait(final GuiGraphicsExtractor graphics, final NativeUiLayout.Box box, final int mouseX, final int mouseY, final float deltaTickProgress, final float alpha) {
        this.requireOpen();
    }

    /**
     * The node's color ([r, g, b] from 0 to 1, white by default) with the given opacity, as ARGB.
     */
    static int color(final NativeUiScene.Node node, final float alpha) {
        final float[] rgb = {1, 1, 1};
        if (node.properties().get("color") instanceof final JsonArray array && array.size() >= 3) {
            for (int index = 0; index < 3; index++) rgb[index] = array.get(index).getAsFloat();
        }
        int argb = Math.round(Math.clamp(alpha, 0F, 1F) * 255) << 24;
        for (int index = 0; index < 3; index++) argb |= Math.round(Math.clamp(rgb[index], 0F, 1F) * 255) << (16 - 8 * index);
        return argb;
    }

    private void requireOpen() {
        if (this.closed) {
            throw new IllegalStateException("Native UI renderer is closed");
        }
    }
}
