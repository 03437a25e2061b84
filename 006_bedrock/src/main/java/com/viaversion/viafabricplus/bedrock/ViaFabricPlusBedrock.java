package com.viaversion.viafabricplus.bedrock;

import com.viaversion.viafabricplus.bedrock.input.BedrockMovementEffects;
import com.viaversion.viafabricplus.bedrock.screen.container.BedrockNativeContainers;

import net.fabricmc.api.ClientModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The add-on's client entrypoint, named in fabric.mod.json. Its start registers every payload
 * type, receiver and event of the add-on.
 */
public final class ViaFabricPlusBedrock implements ClientModInitializer {
    private static ViaFabricPlusBedrock instance;
    private final Logger logger = LoggerFactory.getLogger("ViaBedrockAddon");

    public static ViaFabricPlusBedrock impl() {
        return instance;
    }

    public Logger logger() {
        return this.logger;
    }

    @Override
    public void onInitializeClient() {
        instance = this;
        BedrockMovementEffects.register();
        BedrockNativeContainers.register();
    }
}
