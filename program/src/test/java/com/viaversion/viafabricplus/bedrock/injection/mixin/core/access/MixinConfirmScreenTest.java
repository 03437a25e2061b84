package com.viaversion.viafabricplus.bedrock.injection.mixin.core.access;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.viaversion.viafabricplus.bedrock.injection.access.IConfirmScreen;

import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

/**
 * Job 17: the confirm screen's text widget shows the new message, and the screen is laid out again.
 */
class MixinConfirmScreenTest {

    @Test
    void theTextWidgetShowsTheNewMessage() {
        final MultiLineTextWidget text = new MultiLineTextWidget(Component.literal("Waiting"));
        final int[] layouts = new int[1];
        final IConfirmScreen screen = new MixinConfirmScreen(Component.literal("Sign in")) {
            {
                this.addRenderableWidget(new GuiEventListener() {
                });
                this.addRenderableWidget(text);
            }

            @Override
            protected void repositionElements() {
                layouts[0]++;
            }
        };

        screen.viaFabricPlusBedrock$updateMessage(Component.literal("Enter the code"));

        assertEquals("Enter the code", text.getMessage().getString());
        assertEquals(1, layouts[0]);
    }
}
