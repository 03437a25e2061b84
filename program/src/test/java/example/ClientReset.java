package example;

import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorState;

import net.fabricmc.fabric.impl.client.ClientHost;

import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Ends what a test that joins the client set up, so no state outlives it into the next test class: the open play
 * connection (its DISCONNECT clears the add-on's per-connection state, the input permissions among it), the
 * serverbound sink, the parent mod's connection and target version, and the actor states, which nothing in the build
 * clears.
 */
public final class ClientReset implements AfterEachCallback {
    @Override
    public void afterEach(final ExtensionContext context) {
        ClientHost.disconnect();
        ClientHost.setServerboundSink((channel, data) -> {
        });
        ViaFabricPlus.api().setUserConnection(null);
        ViaFabricPlus.api().setTargetVersion(null);
        BedrockActorState.clear();
    }
}
