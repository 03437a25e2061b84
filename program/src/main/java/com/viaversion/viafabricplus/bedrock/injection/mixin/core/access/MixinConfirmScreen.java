/*
 * Lets code replace the body text of an open confirm screen without rebuilding it. Each multi-line
 * text widget among the screen's children gets the new message.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.core.access;

import com.viaversion.viafabricplus.bedrock.injection.access.IConfirmScreen;

import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ConfirmScreen.class)
public abstract class MixinConfirmScreen extends Screen implements IConfirmScreen {

    public MixinConfirmScreen(final Component component) {
        super(component);
    }

    @Override
    public void viaFabricPlusBedrock$updateMessage(final Component message) {
        for (final GuiEventListener element : this.children()) {
            if (element instanceof MultiLineTextWidget textWidget) {
                textWidget.setMessage(message);
                // Runs after each text change so the layout fits the new text, whose size may
                // differ from the old one.
                this.repositionElements();
            }
        }
    }
}
