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

// Jobs 10 and 11, add-on side (the steps' block at the end).
import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.bedrock.input.BedrockPlayerCorrections;
import com.viaversion.viafabricplus.bedrock.input.BedrockVehiclePredictions;
import com.viaversion.viafabricplus.bedrock.input.VehiclePredictionPayload;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorState;

import java.util.UUID;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.impl.client.ClientHost;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.phys.Vec3;
import net.draberia.viabedrock.api.BedrockProtocolVersion;
import net.draberia.viabedrock.api.model.NativeActorMessage;
import net.draberia.viabedrock.api.model.PlayerInput;
import net.draberia.viabedrock.api.model.VehiclePrediction;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorFlags;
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
        this.putCorrectionAndVehicleSteps();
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

    // ---- Jobs 10 and 11 (add-on side): player corrections and vehicle predictions, on the Fabric stand-in's host side.
    private long frame;

    private void putCorrectionAndVehicleSteps() {
        // join <java id>: the game starts the add-on and joins a Bedrock server as that player; payloads it sends print.
        this.steps.put("join", args -> {
            ClientHost.startMods();
            ClientHost.setServerboundSink(ExampleHost::addonSent);
            ViaFabricPlus.api().setTargetVersion(BedrockProtocolVersion.BEDROCK_LATEST);
            ClientHost.openPlay(Integer.parseInt(args[0]));
        });
        // accepts <channel>...: the server's minecraft:register, the channels the add-on may send on.
        this.steps.put("accepts", args -> ClientHost.receive("minecraft:register", ByteBufUtil.getBytes(channels(args))));
        // payload <channel> <hex body>: a clientbound payload whose producer is outside the build, straight to the add-on.
        this.steps.put("payload", args -> System.out.println("  add-on took it: " + ClientHost.receive(args[0], ByteBufUtil.getBytes(hex(args, 1)))));
        // teleport <teleport id>: the game handles the server's teleport, and the ClientPacketListener mixin's hook runs.
        this.steps.put("teleport", args -> {
            final LocalPlayer player = Minecraft.getInstance().player;
            final ClientboundPlayerPositionPacket packet = new ClientboundPlayerPositionPacket(Integer.parseInt(args[0]));
            player.connection.handleMovePlayer(packet);
            BedrockPlayerCorrections.apply(player, packet.id());
            System.out.println("  player onGround " + player.onGround());
        });
        // ride boat|horse <java id>: the vehicle spawns at the origin with UUID 0-...-<java id> and the player boards it.
        this.steps.put("ride", args -> {
            final ClientLevel level = Minecraft.getInstance().level;
            final net.minecraft.world.entity.Entity vehicle = "horse".equals(args[0]) ? new AbstractHorse(level) {
            } : new AbstractBoat(level) {
            };
            vehicle.setId(Integer.parseInt(args[1]));
            vehicle.setUUID(new UUID(0L, vehicle.getId()));
            level.addEntity(vehicle);
            Minecraft.getInstance().player.startRiding(vehicle);
        });
        // actor <runtime id> <unique id|-> <lifetime uuid> [ACTOR_FLAG...]: the ridden vehicle's Bedrock actor state.
        this.steps.put("actor", args -> {
            final LocalPlayer player = Minecraft.getInstance().player;
            BedrockActorState.accept(player.connection.getConnection(), new NativeActorMessage.Snapshot(player.getVehicle().getUUID(), UUID.fromString(args[2]), false,
                player.getVehicle() instanceof AbstractHorse ? "minecraft:horse" : "minecraft:boat", Long.parseLong(args[0]), "-".equals(args[1]) ? null : Long.valueOf(args[1]),
                Arrays.stream(args, 3, args.length).map(ActorFlags::valueOf).collect(Collectors.toSet()), null));
        });
        // frame <vx> <vy> <vz>: the vehicle moves by that velocity, then the LocalPlayer mixin's riding frame hook runs.
        this.steps.put("frame", args -> {
            final LocalPlayer player = Minecraft.getInstance().player;
            final net.minecraft.world.entity.Entity vehicle = player.getVehicle();
            vehicle.setDeltaMovement(new Vec3(Double.parseDouble(args[0]), Double.parseDouble(args[1]), Double.parseDouble(args[2])));
            vehicle.setPos(vehicle.getX() + vehicle.getDeltaMovement().x, vehicle.getY() + vehicle.getDeltaMovement().y, vehicle.getZ() + vehicle.getDeltaMovement().z);
            player.rideTick();
            final VehiclePrediction prediction = BedrockVehiclePredictions.capture(player, this.frame++);
            if (prediction == null) {
                System.out.println("  no prediction");
            } else {
                ClientPlayNetworking.send(new VehiclePredictionPayload(prediction));
            }
        });
    }

    /**
     * A payload the add-on sends, decoded by its model where it has one.
     */
    private static void addonSent(final String channel, final byte[] body) {
        final Type<?> codec = Map.of(VehiclePrediction.CHANNEL, VehiclePrediction.TYPE, PlayerInput.CHANNEL, PlayerInput.TYPE).get(channel);
        System.out.println("  add-on sent " + channel + " " + (codec != null ? codec.read(Unpooled.wrappedBuffer(body)) : new String(body, StandardCharsets.UTF_8).replace('\0', ' ')));
    }
}
