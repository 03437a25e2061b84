/*
 * Runs the inventory screen handshake between the client add-on and a BedrockProtocol held in
 * PLAY. join() wires both directions. Output from the protocol goes to a lambda that records plain
 * packets as "NAME hex" strings in toServer, decodes close payloads into closes, and hands every
 * custom payload to the client. Payloads the client sends go through the serverbound sink, which
 * records requests and feeds them into the protocol. An opened screen thus travels from a client
 * tick, as a request payload, through the translator, and out as an INTERACT. Server packets
 * injected with clientbound() come back as close payloads that close the screen.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.draberia.viabedrock.ViaBedrock;
import net.draberia.viabedrock.api.BedrockProtocolVersion;
import net.draberia.viabedrock.api.model.PlayerInventoryScreenClose;
import net.draberia.viabedrock.api.model.PlayerInventoryScreenRequest;
import net.draberia.viabedrock.api.model.entity.Entity;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.storage.PlayerInventoryScreenTracker;
import net.fabricmc.fabric.impl.client.ClientHost;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;

import example.ClientReset;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Jobs 5 and 8 through the joined program: the add-on started by its entrypoint on the Fabric stand-in, the
 * translator's BedrockProtocol in PLAY, payloads passed both ways as the example host passes them.
 */
@ExtendWith(ClientReset.class)
class PlayerInventoryScreenBridgeTest {
    /**
     * Request and close channel ids, matched against the channel names read from payload bodies in
     * both sinks.
     */
    private static final String REQUEST = "viabedrock:player_inventory_screen_request_v1";
    private static final String CLOSE = "viabedrock:player_inventory_screen_close_v1";
    /**
     * OpenInventory, the player's runtime id 1, no position.
     */
    private static final String INTERACT = "INTERACT 060100";

    /**
     * Per-instance state; under JUnit's default per-method lifecycle each test gets a new
     * protocol, connection and empty lists.
     */
    private final BedrockProtocol protocol = new BedrockProtocol();
    private final UserConnection user = new UserConnection();
    private final List<String> toServer = new ArrayList<>();
    private final List<PlayerInventoryScreenRequest> requests = new ArrayList<>();
    private final List<PlayerInventoryScreenClose> closes = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        // Initialised once for the class, before the mods start.
        ViaBedrock.init(() -> Logger.getLogger("test"));
        ClientHost.startMods();
    }

    @BeforeEach
    void join() {
        // The connection is put in PLAY before the protocol's init runs on it, and the
        // EntityTracker is fetched only after init.
        this.user.getProtocolInfo().setState(State.PLAY);
        this.protocol.init(this.user);
        // Runtime id 1 is the one INTERACT names, and 100 matches the openPlay(100) below.
        this.user.get(EntityTracker.class).setClientPlayer(new Entity(1L, 100));
        // ClientReset clears this connection and target version again after each test.
        ViaFabricPlus.api().setUserConnection(this.user);
        ViaFabricPlus.api().setTargetVersion(BedrockProtocolVersion.BEDROCK_LATEST);
        // Besides the Bedrock packets bound for the server, this sink also receives the Java
        // custom payloads bound for the client.
        this.user.setOutbound((type, body) -> {
            if (type != ClientboundPackets26_3.CUSTOM_PAYLOAD) {
                this.toServer.add(type.getName() + " " + ByteBufUtil.hexDump(body));
                return;
            }
            // The body is the channel string followed by the raw payload, the same layout
            // serverbound() writes.
            final String channel = Types.STRING.read(body);
            final byte[] data = ByteBufUtil.getBytes(body);
            // Close payloads are decoded here before they reach the client, so a test can check
            // what the translator sent even after the screen reacts.
            if (channel.equals(CLOSE)) {
                this.closes.add(PlayerInventoryScreenClose.TYPE.read(Unpooled.wrappedBuffer(data)));
            }
            // Every custom payload reaches the client, close or not.
            ClientHost.receive(channel, data);
        });
        ClientHost.setServerboundSink((channel, data) -> {
            if (channel.equals(REQUEST)) {
                this.requests.add(PlayerInventoryScreenRequest.TYPE.read(Unpooled.wrappedBuffer(data)));
            }
            this.serverbound(channel, data);
        });
        // Opened last, once both sinks are in place.
        ClientHost.openPlay(100);
    }

    @Test
    void openingTheInventorySendsTheRequestAndTheInteract() {
        final long opening = this.openScreen();
        // One request with open set to true, followed by exactly one INTERACT.
        assertEquals(List.of(new PlayerInventoryScreenRequest(opening, true)), this.requests);
        assertEquals(List.of(INTERACT), this.toServer);
    }

    @Test
    void theServersCloseClosesTheScreen() throws Exception {
        final long opening = this.openScreen();
        this.serverOpensInventory();
        // The server's close arrives only after its open has been injected, and it yields a close
        // payload for this test's opening.
        this.clientbound(ClientboundBedrockPackets.CONTAINER_CLOSE, "00ff01");
        assertEquals(List.of(new PlayerInventoryScreenClose(opening)), this.closes);
        assertNull(Minecraft.getInstance().gui.screen());
    }

    @Test
    void openingIdsMustRise() throws Exception {
        this.request(5, true);
        this.serverOpensInventory();
        // 4 is below the 5 already accepted, so no second INTERACT follows and the close still
        // names opening 5.
        this.request(4, true);
        assertEquals(List.of(INTERACT), this.toServer);
        this.clientbound(ClientboundBedrockPackets.CONTAINER_CLOSE, "00ff01");
        assertEquals(List.of(new PlayerInventoryScreenClose(5)), this.closes);
    }

    @Test
    void aCloseCountsOnlyForTheCurrentOpening() throws Exception {
        // Translator: a close request for another opening leaves the inventory open.
        this.request(1, true);
        this.serverOpensInventory();
        // A close for opening 7 is ignored; only the close for the current opening 1 produces
        // CONTAINER_CLOSE.
        this.request(7, false);
        assertEquals(List.of(INTERACT), this.toServer);
        this.request(1, false);
        assertEquals(List.of(INTERACT, "CONTAINER_CLOSE 00ff00"), this.toServer);
        // Add-on: a close payload for an older opening leaves the screen.
        final long opening = this.openScreen();
        this.closePayload(opening - 1);
        assertInstanceOf(InventoryScreen.class, Minecraft.getInstance().gui.screen());
        this.closePayload(opening);
        assertNull(Minecraft.getInstance().gui.screen());
    }

    @Test
    void anUnansweredOpenTimesOutAfterFiveSeconds() {
        final long opening = this.openScreen();
        final PlayerInventoryScreenTracker tracker = this.user.get(PlayerInventoryScreenTracker.class);
        // tick takes an absolute nanoTime; 4 seconds past a reading taken after the opening is too
        // early, and 5 seconds is enough.
        tracker.tick(System.nanoTime() + TimeUnit.SECONDS.toNanos(4L));
        assertEquals(List.of(), this.closes);
        tracker.tick(System.nanoTime() + TimeUnit.SECONDS.toNanos(5L));
        assertEquals(List.of(new PlayerInventoryScreenClose(opening)), this.closes);
        assertNull(Minecraft.getInstance().gui.screen());
    }

    @Test
    void withoutTheRequestChannelTheRawInteractIsSent() {
        // Once REQUEST is unregistered the add-on sends no request, yet the INTERACT still reaches
        // the server.
        ClientHost.receive("minecraft:unregister", REQUEST.getBytes(StandardCharsets.UTF_8));
        this.openScreen();
        assertEquals(List.of(), this.requests);
        assertEquals(List.of(INTERACT), this.toServer);
    }

    /**
     * The player opens its inventory screen and the add-on notices on the next client tick; the opening it announced,
     * or 0.
     */
    private long openScreen() {
        final Minecraft client = Minecraft.getInstance();
        client.setScreen(new InventoryScreen(client.player));
        ClientHost.tick();
        // Returns 0 when no request was sent, as when the channel has been unregistered.
        return this.requests.isEmpty() ? 0L : this.requests.getLast().opening();
    }

    private void serverOpensInventory() throws Exception {
        this.clientbound(ClientboundBedrockPackets.CONTAINER_OPEN, "00ff00000001");
    }

    /**
     * Sends the encoded request straight through serverbound(), which skips the sink, so it is
     * never added to requests.
     */
    private void request(final long opening, final boolean open) {
        final ByteBuf data = Unpooled.buffer();
        PlayerInventoryScreenRequest.TYPE.write(data, new PlayerInventoryScreenRequest(opening, open));
        this.serverbound(REQUEST, ByteBufUtil.getBytes(data));
    }

    /**
     * Hands the close payload straight to the client, so it skips both the translator and the
     * closes list.
     */
    private void closePayload(final long opening) {
        final ByteBuf data = Unpooled.buffer();
        PlayerInventoryScreenClose.TYPE.write(data, new PlayerInventoryScreenClose(opening));
        ClientHost.receive(CLOSE, ByteBufUtil.getBytes(data));
    }

    private void clientbound(final ClientboundBedrockPackets type, final String hex) throws Exception {
        // The hex is decoded into the packet body that the protocol reads.
        this.protocol.receiveClientbound(this.user, type, Unpooled.wrappedBuffer(ByteBufUtil.decodeHexDump(hex)));
    }

    /**
     * Checked exceptions are rethrown unchecked so the sink lambda in join() can call this method.
     */
    private void serverbound(final String channel, final byte[] data) {
        final ByteBuf body = Unpooled.buffer();
        Types.STRING.write(body, channel);
        body.writeBytes(data);
        try {
            this.protocol.receiveServerbound(this.user, ServerboundPackets26_3.CUSTOM_PAYLOAD, body);
        } catch (final Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
