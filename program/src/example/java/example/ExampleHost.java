package example;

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
import net.draberia.viabedrock.api.model.CameraFadeState;
import net.draberia.viabedrock.api.model.CameraFovState;
import net.draberia.viabedrock.api.model.CameraPositionState;
import net.draberia.viabedrock.api.model.CameraShakeState;
import net.draberia.viabedrock.api.model.MovementEffect;
import net.draberia.viabedrock.api.model.entity.Entity;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.storage.EntityTracker;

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
        MovementEffect.CHANNEL, MovementEffect.TYPE
    );

    private final BedrockProtocol protocol;
    private final UserConnection user = new UserConnection();
    private final Map<String, Step> steps = new LinkedHashMap<>();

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

        // ---- Native container screens (job 6), on the add-on's side: see NativeContainerSteps. ----
        NativeContainerSteps.register((name, step) -> this.steps.put(name, step::run));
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
        final Type<?> codec = CODECS.get(channel);
        System.out.println("  to client payload " + channel + " " + (codec != null ? codec.read(body) : ByteBufUtil.hexDump(body)));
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

    @FunctionalInterface
    private interface Step {
        void run(String[] args) throws Exception;
    }
}
