package com.viaversion.viafabricplus.bedrock;

import com.viaversion.viafabricplus.bedrock.camera.BedrockCameraPosition;
import com.viaversion.viafabricplus.bedrock.camera.BedrockCameraShake;
import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;
import com.viaversion.viafabricplus.bedrock.input.BedrockMovementEffects;
import com.viaversion.viafabricplus.bedrock.input.BedrockPlayerCorrections;
import com.viaversion.viafabricplus.bedrock.input.BedrockVehiclePredictions;
import com.viaversion.viafabricplus.bedrock.screen.container.BedrockFurnacePreferences;
import com.viaversion.viafabricplus.bedrock.screen.container.BedrockNativeContainers;

import java.util.concurrent.atomic.AtomicReference;

import net.draberia.minecraftauth.bedrock.BedrockAuthManager;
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
        BedrockCameraPosition.register();
        BedrockCameraShake.register();
        BedrockPlayerCorrections.register();
        BedrockVehiclePredictions.register();
        BedrockInputPermissions.register();
        BedrockNativeContainers.register();
        BedrockFurnacePreferences.register();
    }

    private final AtomicReference<BedrockAuthManager> account = new AtomicReference<>();

    /**
     * The signed-in Bedrock account; the holder gives null while none is. No sign-in is done here:
     * whoever signs in sets it.
     */
    public AtomicReference<BedrockAuthManager> account() {
        return this.account;
    }
}
