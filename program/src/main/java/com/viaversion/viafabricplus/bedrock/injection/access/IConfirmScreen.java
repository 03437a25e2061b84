package com.viaversion.viafabricplus.bedrock.injection.access;

import net.minecraft.network.chat.Component;

/**
 * Lets an open confirm screen show a new message without being built again.
 */
public interface IConfirmScreen {
    void viaFabricPlusBedrock$updateMessage(Component message);
}
