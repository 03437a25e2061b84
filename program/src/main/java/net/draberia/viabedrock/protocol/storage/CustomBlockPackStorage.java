/*
 * Holds clientbound world packets while a custom block pack loads, storing each payload as a copy,
 * then replays them in the order they arrived. expect records the pack id, and complete runs the
 * completion callback once, only for a matching id. drain empties the queue, either into a
 * receiver or by rebuilding each packet on the connection and replaying it. A running byte total
 * and the packet count limit the buffer, and queue throws if either limit would be exceeded.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayDeque;
import java.util.Objects;
import java.util.Queue;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.draberia.viabedrock.api.util.PacketFactory;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;

public final class CustomBlockPackStorage implements StorableObject {

    private static final int MAX_BYTES = 64 * 1024 * 1024;
    private static final int MAX_PACKETS = 10_000;

    private final Queue<Packet> packets = new ArrayDeque<>();
    private final Consumer<Boolean> completion;

    private UUID packId;
    private int bytes;
    private boolean completed;

    public CustomBlockPackStorage(final Consumer<Boolean> completion) {
        this.completion = completion;
    }

    public void expect(final UUID packId) {
        this.packId = packId;
    }

    public void queue(final ClientboundBedrockPackets type, final byte[] payload) {
        // Subtracting from MAX_BYTES instead of adding to bytes keeps the sum from overflowing;
        // with 60 MiB stored, a 5 MiB payload fails because only 4 MiB remain.
        if (this.packets.size() == MAX_PACKETS || payload.length > MAX_BYTES - this.bytes) {
            throw new IllegalStateException("World packets exceeded the custom block pack loading buffer");
        }
        this.packets.add(new Packet(Objects.requireNonNull(type), payload.clone()));
        this.bytes += payload.length;
    }

    public boolean complete(final UUID packId, final boolean success) {
        // Calls with no expected id or a different id are ignored, and after the first match every
        // later call returns false.
        if (this.completed || this.packId == null || !this.packId.equals(packId)) {
            return false;
        }

        this.completed = true;
        this.completion.accept(success);
        return true;
    }

    public void drain(final UserConnection user) {
        this.drain((type, payload) -> {
            final ByteBuf input = Unpooled.wrappedBuffer(payload);
            try {
                PacketFactory.replayClientbound(PacketWrapper.create(type, input, user));
            } finally {
                // The wrapped buffer is released even when replay throws.
                input.release();
            }
        });
    }

    public void drain(final BiConsumer<ClientboundBedrockPackets, byte[]> receiver) {
        Packet packet;
        while ((packet = this.packets.poll()) != null) {
            this.bytes -= packet.payload.length;
            receiver.accept(packet.type, packet.payload);
        }
    }

    public int packetCount() {
        return this.packets.size();
    }

    private record Packet(ClientboundBedrockPackets type, byte[] payload) {
    }

}
