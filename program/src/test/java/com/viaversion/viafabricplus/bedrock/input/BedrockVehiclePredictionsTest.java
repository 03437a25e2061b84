/*
 * Sets up a player riding boat 20 at (1, 64, 2), moving 0.5 along x, and delivers a
 * VehiclePredictionContext for it. A VehiclePrediction is then captured as each riding frame
 * would. Capture also needs two inputs from the server: the registered prediction channel, and the
 * boat's actor state with a unique id matching the context. The sink keeps the raw bytes sent on
 * the prediction channel so they can be decoded and compared.
 */
package com.viaversion.viafabricplus.bedrock.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorState;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.impl.client.ClientHost;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.phys.Vec3;
import net.draberia.viabedrock.api.BedrockProtocolVersion;
import net.draberia.viabedrock.api.model.NativeActorMessage;
import net.draberia.viabedrock.api.model.VehiclePrediction;
import net.draberia.viabedrock.api.model.VehiclePredictionContext;
import net.draberia.viabedrock.protocol.model.Position3f;

import example.ClientReset;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Job 11 through the add-on's start: a context arrives on its channel, and each riding frame (the
 * LocalPlayer mixin) captures the boat and sends the prediction.
 */
@ExtendWith(ClientReset.class)
class BedrockVehiclePredictionsTest {
    private static final int BOAT = 20;
    /**
     * Shared by the context and the actor snapshot, so both describe the same boat.
     */
    private static final UUID LIFETIME = new UUID(0L, 1L);

    /**
     * Raw bytes sent on the prediction channel, in the order they leave.
     */
    private final List<byte[]> sent = new ArrayList<>();
    private LocalPlayer player;
    private VehiclePredictionContext context;

    @BeforeEach
    void rideABoat() throws Exception {
        ClientHost.startMods();
        ClientHost.setServerboundSink((channel, bytes) -> {
            if (channel.equals(VehiclePrediction.CHANNEL)) this.sent.add(bytes);
        });
        ClientHost.openPlay(7);
        // The Bedrock target is set after the connection opens, so the context arrives and is
        // captured on Bedrock.
        ViaFabricPlus.api().setTargetVersion(BedrockProtocolVersion.BEDROCK_LATEST);
        final Minecraft client = Minecraft.getInstance();
        this.player = client.player;
        final AbstractBoat boat = new AbstractBoat(client.level) {
        };
        boat.setId(BOAT);
        boat.setPos(1.0, 64.0, 2.0);
        boat.setDeltaMovement(new Vec3(0.5, 0.0, 0.0));
        client.level.addEntity(boat);
        this.player.startRiding(boat);
        // The vehicle's values 5 and -9 match those in the actor snapshot that actor(-9L) writes.
        this.context = new VehiclePredictionContext(1L, new VehiclePredictionContext.Vehicle(BOAT, boat.getUUID(), 5L, -9L, LIFETIME));
        final ByteBuf buffer = Unpooled.buffer();
        VehiclePredictionContext.TYPE.write(buffer, this.context);
        ClientHost.receive(VehiclePredictionContext.CHANNEL, ByteBufUtil.getBytes(buffer));
    }

    @Test
    void ridingWithAContextSendsThePrediction() {
        // The server's view of the boat with unique id -9, the value the context carries.
        actor(-9L);
        ClientHost.receive("minecraft:register", VehiclePrediction.CHANNEL.getBytes(StandardCharsets.UTF_8));
        // Frame number 0, which reappears as the prediction's first field.
        final VehiclePrediction prediction = BedrockVehiclePredictions.capture(this.player, 0L);
        assertNotNull(prediction);
        ClientPlayNetworking.send(new VehiclePredictionPayload(prediction));
        assertEquals(1, this.sent.size());
        // Position and motion come from the boat set up before each test, narrowed to floats.
        assertEquals(new VehiclePrediction(0L, this.context, new Position3f(1.0F, 64.0F, 2.0F), new Position3f(0.5F, 0.0F, 0.0F)),
            VehiclePrediction.TYPE.read(Unpooled.wrappedBuffer(this.sent.get(0))));
    }

    @Test
    void noPredictionWithoutTheChannelOrUniqueIds() {
        actor(-9L);
        // The channel is not registered yet, so no prediction is made.
        assertNull(BedrockVehiclePredictions.capture(this.player, 0L));
        ClientHost.receive("minecraft:register", VehiclePrediction.CHANNEL.getBytes(StandardCharsets.UTF_8));
        // The channel is now registered, but the actor state has no unique id, so capture still
        // yields nothing.
        actor(null);
        assertNull(BedrockVehiclePredictions.capture(this.player, 0L));
    }

    /**
     * The boat's Bedrock state as the server describes it, with or without its unique id.
     */
    private void actor(final Long uniqueId) {
        // Keyed by the boat's UUID and passed along with the player's own connection.
        final NativeActorMessage.Snapshot boat = new NativeActorMessage.Snapshot(this.player.getVehicle().getUUID(), LIFETIME, false, "minecraft:boat", 5L, uniqueId, Set.of(), null);
        BedrockActorState.accept(this.player.connection.getConnection(), boat);
    }
}
