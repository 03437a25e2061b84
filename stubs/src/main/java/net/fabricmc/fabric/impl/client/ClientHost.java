/*
 * Stand-in for the host side of Fabric Loader and Fabric API's client networking: what the game and the loader do
 * around a mod. A host starts the mods that fabric.mod.json names, opens a play connection, hands in clientbound
 * payloads as (channel, bytes), takes serverbound ones through a sink, runs client ticks and disconnects.
 * The README's stand-in section documents this API.
 */
package net.fabricmc.fabric.impl.client;

import com.google.gson.JsonElement;
import com.mojang.authlib.GameProfile;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientHost {
    /**
     * The channel list each side sends: channel names separated by NUL, as the Java edition does.
     */
    public static final Identifier REGISTER = Identifier.parse("minecraft:register");

    private static boolean started;
    private static Play current;
    private static BiConsumer<String, byte[]> serverboundSink = (channel, body) -> {
    };

    private ClientHost() {
    }

    /**
     * Runs the client entrypoint of every fabric.mod.json on the class path, once, as the loader starts the game.
     */
    public static synchronized void startMods() throws IOException, ReflectiveOperationException {
        if (started) return;
        started = true;
        final Enumeration<URL> mods = ClientHost.class.getClassLoader().getResources("fabric.mod.json");
        while (mods.hasMoreElements()) {
            try (Reader reader = new InputStreamReader(mods.nextElement().openStream(), StandardCharsets.UTF_8)) {
                final JsonObject entrypoints = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints");
                if (entrypoints == null || !entrypoints.has("client")) continue;
                for (final JsonElement entrypoint : entrypoints.getAsJsonArray("client")) {
                    ((ClientModInitializer) Class.forName(entrypoint.getAsString()).getConstructor().newInstance()).onInitializeClient();
                }
            }
        }
    }

    /**
     * Opens a play connection, ending any open one: creates the packet listener (INIT), then the login's level and
     * player with the given entity id (JOIN), then sends the channels of this connection's receivers.
     */
    public static ClientPacketListener openPlay(final int playerEntityId) {
        disconnect();
        final Minecraft client = Minecraft.getInstance();
        final ClientPacketListener listener = new ClientPacketListener(new Connection(), new GameProfile(UUID.randomUUID()));
        current = new Play(listener, new ConcurrentHashMap<>(), ConcurrentHashMap.newKeySet());
        ClientPlayConnectionEvents.INIT.invoker().onPlayInit(listener, client);
        client.level = new ClientLevel();
        client.player = new LocalPlayer(client.level, listener);
        client.player.setId(playerEntityId);
        client.player.setUUID(listener.getLocalGameProfile().id());
        client.level.addEntity(client.player);
        listener.setClientLoaded(true);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(listener, ClientPlayNetworking::send, client);
        if (!current.receivers().isEmpty()) {
            final String channels = String.join("\0", current.receivers().keySet().stream().map(Identifier::toString).sorted().toList());
            serverboundSink.accept(REGISTER.toString(), channels.getBytes(StandardCharsets.UTF_8));
        }
        return listener;
    }

    /**
     * Hands in a clientbound payload. A register payload adds the channels the server accepts, an unregister payload
     * removes them. Another payload is decoded with the codec registered for its channel and given to the receiver on
     * the client thread; a channel without codec is discarded, as the game does, and bytes left after decoding fail
     * the payload.
     * True when the channel list or a receiver took it.
     */
    public static boolean receive(final String channel, final byte[] body) {
        final Play play = play();
        final Identifier id = Identifier.parse(channel);
        final boolean register = id.equals(REGISTER);
        if (register || id.equals(Identifier.parse("minecraft:unregister"))) {
            Arrays.stream(new String(body, StandardCharsets.UTF_8).split("\0")).filter(name -> !name.isEmpty()).map(Identifier::parse)
                .forEach(register ? play.serverChannels()::add : play.serverChannels()::remove);
            return true;
        }
        @SuppressWarnings("unchecked") final StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec = (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) PayloadTypeRegistry.clientboundPlay().codec(id);
        if (codec == null) return false;
        final RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(body));
        final CustomPacketPayload payload = codec.decode(buffer);
        if (buffer.isReadable()) {
            throw new IllegalArgumentException("Payload on " + channel + " has " + buffer.readableBytes() + " bytes left");
        }
        @SuppressWarnings("unchecked") final ClientPlayNetworking.PlayPayloadHandler<CustomPacketPayload> handler = (ClientPlayNetworking.PlayPayloadHandler<CustomPacketPayload>) play.receivers().get(id);
        if (handler == null) return false;
        final Minecraft client = Minecraft.getInstance();
        client.execute(() -> handler.receive(payload, () -> client));
        return true;
    }

    /**
     * Where every serverbound payload goes, as (channel, bytes).
     */
    public static void setServerboundSink(final BiConsumer<String, byte[]> sink) {
        serverboundSink = sink;
    }

    /**
     * Encodes a payload with the codec registered for its channel and hands it to the sink.
     */
    public static void send(final CustomPacketPayload payload) {
        play();
        final Identifier id = payload.type().id();
        @SuppressWarnings("unchecked") final StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec = (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) PayloadTypeRegistry.serverboundPlay().codec(id);
        if (codec == null) {
            throw new IllegalArgumentException("Payload type " + id + " is not registered for sending");
        }
        final RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
        codec.encode(buffer, payload);
        serverboundSink.accept(id.toString(), ByteBufUtil.getBytes(buffer));
    }

    /**
     * Runs one client tick: the shown screen's tick, then the tick's end (END_CLIENT_TICK).
     */
    public static void tick() {
        Minecraft.getInstance().tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(Minecraft.getInstance());
    }

    /**
     * Ends the open play connection (DISCONNECT), then drops the level, player and screen; nothing when none is open.
     */
    public static void disconnect() {
        final Play play = current;
        if (play == null) return;
        final Minecraft client = Minecraft.getInstance();
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(play.listener(), client);
        play.listener().getConnection().disconnect();
        current = null;
        client.player = null;
        client.level = null;
        client.setScreen(null);
    }

    /**
     * The open play connection, or null.
     */
    public static Play current() {
        return current;
    }

    /**
     * The open play connection; it fails, as Fabric API does, when none is open.
     */
    public static Play play() {
        if (current == null) {
            throw new IllegalStateException("Not in game");
        }
        return current;
    }

    public record Play(ClientPacketListener listener, Map<Identifier, ClientPlayNetworking.PlayPayloadHandler<?>> receivers, Set<Identifier> serverChannels) {
    }
}
