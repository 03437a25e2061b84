package example;

import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.bedrock.screen.container.PlayerInventoryScreenClosePayload;
import com.viaversion.viafabricplus.bedrock.screen.container.PlayerInventoryScreenRequestPayload;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.Direction;
import com.viaversion.viaversion.api.protocol.packet.PacketType;
import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.draberia.viabedrock.ViaBedrock;
import net.draberia.viabedrock.api.BedrockProtocolVersion;
import net.draberia.viabedrock.api.model.CameraFadeState;
import net.draberia.viabedrock.api.model.CameraFovState;
import net.draberia.viabedrock.api.model.CameraPositionState;
import net.draberia.viabedrock.api.model.CameraShakeState;
import net.draberia.viabedrock.api.model.MovementEffect;
import net.draberia.viabedrock.api.model.PlayerInventoryScreenClose;
import net.draberia.viabedrock.api.model.PlayerInventoryScreenRequest;
import net.draberia.viabedrock.api.model.entity.Entity;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.fabricmc.fabric.impl.client.ClientHost;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;

/**
 * The example host: it does the protocol host's part for one Bedrock connection in PLAY, run through BedrockProtocol,
 * and plays a script of steps against it, printing what the translator sends after each step.
 * <p>
 * A step is one line, its kind first; '#' starts a comment. Kinds are kept in {@link #steps}, so a new kind is one
 * more entry there.
 */
public final class ExampleHost {
    /**
     * The payload codecs the translator and the add-on share, by channel.
     */
    private static final Map<String, Type<?>> CODECS = Map.of(
        CameraShakeState.CHANNEL, CameraShakeState.TYPE,
        CameraFadeState.CHANNEL, CameraFadeState.TYPE,
        CameraFovState.CHANNEL, CameraFovState.TYPE,
        CameraPositionState.CHANNEL, CameraPositionState.TYPE,
        MovementEffect.CHANNEL, MovementEffect.TYPE,
        PlayerInventoryScreenRequestPayload.TYPE.id().toString(), PlayerInventoryScreenRequest.TYPE,
        PlayerInventoryScreenClosePayload.TYPE.id().toString(), PlayerInventoryScreenClose.TYPE
    );

    private final BedrockProtocol protocol;
    private final UserConnection user = new UserConnection();
    private final Map<String, Step> steps = new LinkedHashMap<>();
    private Screen shown;

    public ExampleHost() {
        final Logger logger = Logger.getLogger("ViaBedrock");
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(final LogRecord record) {
                System.out.println("  log " + record.getLevel() + ": " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        ViaBedrock.init(() -> logger);
        this.protocol = new BedrockProtocol();
        this.user.getProtocolInfo().setState(State.PLAY);
        this.user.setOutbound((type, body) -> {
            if (type.direction() == Direction.CLIENTBOUND) {
                this.toClient(type, body);
            } else {
                this.toServer(type, body);
            }
        });
        this.protocol.init(this.user);

        // clientbound <BEDROCK_PACKET> <hex body>: a packet from the Bedrock server.
        this.steps.put("clientbound", args -> this.protocol.receiveClientbound(this.user, ClientboundBedrockPackets.valueOf(args[0]), hex(args, 1)));
        // serverbound <channel> <hex body>: a payload the Java client sends.
        this.steps.put("serverbound", args -> this.fromClient(args[0], hex(args, 1)));
        // register <channel>...: the client's minecraft:register channel list (unregister likewise).
        this.steps.put("register", args -> this.fromClient("minecraft:register", channels(args)));
        this.steps.put("unregister", args -> this.fromClient("minecraft:unregister", channels(args)));
        // player <runtime id> <java id>: the connection's own player, as the game start gives it.
        this.steps.put("player", args -> this.user.get(EntityTracker.class).setClientPlayer(new Entity(Long.parseLong(args[0]), Integer.parseInt(args[1]))));
        this.joinAddOn();
    }

    public static void main(final String[] args) throws Exception {
        final ExampleHost host = new ExampleHost();
        for (final String line : Files.readAllLines(Path.of(args[0]))) {
            host.run(line);
        }
    }

    public void run(final String line) throws Exception {
        final String text = line.strip();
        if (text.isEmpty() || text.startsWith("#")) {
            return;
        }
        System.out.println("> " + text);
        final String[] words = text.split("\\s+");
        final Step step = this.steps.get(words[0]);
        if (step == null) {
            throw new IllegalArgumentException("Unknown step " + words[0]);
        }
        try {
            step.run(Arrays.copyOfRange(words, 1, words.length));
        } catch (final IllegalArgumentException | IndexOutOfBoundsException e) {
            System.out.println("  packet failed: " + e);
        }
        this.printScreen();
    }

    /**
     * The translator's path to the Java client: every clientbound packet it sends arrives here.
     */
    private void toClient(final PacketType type, final ByteBuf body) {
        if (type != ClientboundPackets26_3.CUSTOM_PAYLOAD) {
            System.out.println("  to client " + type.getName() + " " + ByteBufUtil.hexDump(body));
            return;
        }
        final String channel = Types.STRING.read(body);
        final byte[] data = ByteBufUtil.getBytes(body);
        System.out.println("  to client payload " + channel + " " + describe(channel, data));
        this.toAddOn(channel, data);
    }

    /**
     * The translator's path to the Bedrock server.
     */
    private void toServer(final PacketType type, final ByteBuf body) {
        System.out.println("  to server " + type.getName() + " " + ByteBufUtil.hexDump(body));
    }

    /**
     * A payload from the Java client, handed to the translator.
     */
    private void fromClient(final String channel, final ByteBuf data) throws Exception {
        final ByteBuf body = Unpooled.buffer();
        Types.STRING.write(body, channel);
        body.writeBytes(data);
        this.protocol.receiveServerbound(this.user, ServerboundPackets26_3.CUSTOM_PAYLOAD, body);
    }

    private static ByteBuf hex(final String[] args, final int from) {
        return Unpooled.wrappedBuffer(ByteBufUtil.decodeHexDump(String.join("", List.of(args).subList(from, args.length))));
    }

    private static ByteBuf channels(final String[] names) {
        return Unpooled.wrappedBuffer(String.join("\0", names).getBytes(StandardCharsets.UTF_8));
    }

    // ---- The add-on joined to the translator (jobs 5 and 8) -----------------------------------------------------------
    // The smallest join of the two halves, kept here in one place: the translator's custom payloads reach the add-on
    // through ClientHost.receive once the client has joined, and the payloads the add-on sends reach the translator as
    // serverbound custom payloads.

    private void joinAddOn() {
        ViaFabricPlus.api().setUserConnection(this.user);
        ViaFabricPlus.api().setTargetVersion(BedrockProtocolVersion.BEDROCK_LATEST);
        ClientHost.setServerboundSink((channel, data) -> {
            System.out.println("  from client payload " + channel + " " + describe(channel, data));
            try {
                this.fromClient(channel, Unpooled.wrappedBuffer(data));
            } catch (final Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // join <java id>: the add-on starts as the loader starts it, and the client joins in PLAY with that entity id;
        // it sends the channels it listens on.
        this.steps.put("join", args -> {
            ClientHost.startMods();
            ClientHost.openPlay(Integer.parseInt(args[0]));
        });
        // screen open inventory: the player opens its inventory screen; screen close: the player closes the container
        // screen. Both as the game does; the add-on notices on its next tick.
        this.steps.put("screen", args -> {
            final Minecraft client = Minecraft.getInstance();
            if (args[0].equals("open") && args[1].equals("inventory")) {
                client.setScreen(new InventoryScreen(client.player));
            } else if (args[0].equals("close")) {
                client.player.closeContainer();
            } else {
                throw new IllegalArgumentException("Unknown screen step " + String.join(" ", args));
            }
        });
        // tick: one client tick, then one translator tick.
        this.steps.put("tick", args -> {
            ClientHost.tick();
            this.protocol.tick(this.user);
        });
        // payload <channel> <hex body>: a raw clientbound payload, handed to the add-on.
        this.steps.put("payload", args -> this.toAddOn(args[0], ByteBufUtil.getBytes(hex(args, 1))));
    }

    private void toAddOn(final String channel, final byte[] data) {
        if (ClientHost.current() != null) {
            ClientHost.receive(channel, data);
        }
    }

    /**
     * A payload's fields decoded by the shared codec, a channel list as its names, anything else as hex.
     */
    private static String describe(final String channel, final byte[] data) {
        final Type<?> codec = CODECS.get(channel);
        if (codec != null) {
            return String.valueOf(codec.read(Unpooled.wrappedBuffer(data)));
        }
        final boolean channels = channel.equals("minecraft:register") || channel.equals("minecraft:unregister");
        return channels ? new String(data, StandardCharsets.UTF_8).replace('\0', ' ') : ByteBufUtil.hexDump(data);
    }

    /**
     * Prints the client's screen when a step changed it.
     */
    private void printScreen() {
        final Screen screen = Minecraft.getInstance().gui.screen();
        if (screen != this.shown) {
            this.shown = screen;
            System.out.println("  screen " + (screen == null ? "none" : screen.getClass().getSimpleName()));
        }
    }

    @FunctionalInterface
    private interface Step {
        void run(String[] args) throws Exception;
    }
}
