/*
 * Checks BedrockFurnacePreferences against a started host. Received FurnaceOptions are stored for
 * the connection under their first field. change() sends new options only once the server has
 * registered the channel; it then stores them and raises the connection's revision by one. A
 * second play connection replaces the first, which then reads revision -1 and can neither see nor
 * send options.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.impl.client.ClientHost;
import net.minecraft.network.Connection;
import net.draberia.viabedrock.protocol.model.FurnaceOptions;

import example.ClientReset;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Job 12 through the add-on's start: furnace options are kept per connection and sent when changed.
 */
@ExtendWith(ClientReset.class)
class BedrockFurnacePreferencesTest {
    /**
     * The payload's id, used both to deliver options and to pick outgoing ones out in the sink.
     */
    private static final String CHANNEL = NativeFurnaceOptionsPayload.TYPE.id().toString();
    private final List<byte[]> sent = new ArrayList<>();
    private Connection connection;

    @BeforeEach
    void join() throws Exception {
        ClientHost.startMods();
        ClientHost.setServerboundSink((channel, body) -> {
            if (channel.equals(CHANNEL)) this.sent.add(body);
        });
        this.connection = ClientHost.openPlay(7).getConnection();
    }

    /**
     * Used both to deliver options and to compare what the sink caught.
     */
    private static byte[] bytes(final FurnaceOptions options) {
        final ByteBuf buffer = Unpooled.buffer();
        FurnaceOptions.TYPE.write(buffer, options);
        return ByteBufUtil.getBytes(buffer);
    }

    @Test
    void optionsAreKeptPerConnectionAndSentWhenChanged() {
        final FurnaceOptions smoker = new FurnaceOptions(3, true, 2, 1);
        ClientHost.receive(CHANNEL, bytes(smoker));
        // Looked up by 3, the options' first field; nothing is stored under 1.
        assertEquals(smoker, BedrockFurnacePreferences.options(this.connection, 3));
        assertNull(BedrockFurnacePreferences.options(this.connection, 1));
        // Read before the change, to check that it rises by exactly one.
        final long revision = BedrockFurnacePreferences.revision(this.connection);

        // The server has not registered the channel: nothing is sent and nothing changes.
        final FurnaceOptions furnace = new FurnaceOptions(1, false, 4, 2);
        // Refused while the channel is unregistered.
        assertFalse(BedrockFurnacePreferences.change(this.connection, furnace));
        assertTrue(this.sent.isEmpty());
        assertNull(BedrockFurnacePreferences.options(this.connection, 1));

        ClientHost.receive("minecraft:register", CHANNEL.getBytes(StandardCharsets.UTF_8));
        // After registration the same change is accepted, sent as the exact encoded bytes, and
        // stored under 1.
        assertTrue(BedrockFurnacePreferences.change(this.connection, furnace));
        assertArrayEquals(bytes(furnace), this.sent.getFirst());
        assertEquals(furnace, BedrockFurnacePreferences.options(this.connection, 1));
        assertEquals(revision + 1, BedrockFurnacePreferences.revision(this.connection));
    }

    @Test
    void anEarlierConnectionSeesNothingAndSendsNothing() {
        ClientHost.receive(CHANNEL, bytes(new FurnaceOptions(2, true, 1, 0)));
        // Opening another play connection ends the first and clears what it had received.
        final Connection next = ClientHost.openPlay(7).getConnection();
        ClientHost.receive("minecraft:register", CHANNEL.getBytes(StandardCharsets.UTF_8));
        // The disconnect cleared the options; the old connection is no owner any more.
        assertNull(BedrockFurnacePreferences.options(next, 2));
        assertEquals(-1, BedrockFurnacePreferences.revision(this.connection));
        // Even with the channel registered, the old connection cannot send.
        assertFalse(BedrockFurnacePreferences.change(this.connection, new FurnaceOptions(2, false, 1, 0)));
        assertTrue(this.sent.isEmpty());
    }
}
