package example;

import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.bedrock.camera.BedrockCameraPosition;
import com.viaversion.viafabricplus.bedrock.camera.BedrockCameraShake;
import com.viaversion.viafabricplus.bedrock.input.BedrockMovementEffects;
import com.viaversion.viafabricplus.bedrock.screen.container.PlayerInventoryScreenClosePayload;
import com.viaversion.viafabricplus.bedrock.screen.container.PlayerInventoryScreenRequestPayload;
import com.viaversion.viafabricplus.bedrock.screen.container.BedrockFurnacePreferences;
import com.viaversion.viafabricplus.bedrock.screen.container.ExampleCooking;
import com.viaversion.viafabricplus.bedrock.screen.container.NativeFurnaceOptionsPayload;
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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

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
import net.draberia.viabedrock.api.model.NativeCookingMessage;
import net.draberia.viabedrock.api.resourcepack.ui.CookingUi;
import net.draberia.viabedrock.api.model.PlayerInput;
import net.draberia.viabedrock.api.model.VehiclePrediction;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorFlags;
import net.draberia.viabedrock.ViaBedrock;
import net.draberia.viabedrock.protocol.model.FurnaceOptions;
import net.fabricmc.fabric.impl.client.ClientHost;
import net.minecraft.client.Minecraft;
import net.draberia.viabedrock.api.model.CameraFadeState;
import net.draberia.viabedrock.api.model.CameraFovState;
import net.draberia.viabedrock.api.model.CameraPose;
import net.draberia.viabedrock.api.model.CameraPositionState;
import net.draberia.viabedrock.api.model.CameraShakeState;
import net.draberia.viabedrock.api.model.MovementEffect;
import net.draberia.viabedrock.api.model.NativeContainerAction;
import net.draberia.viabedrock.api.model.PlayerInventoryScreenClose;
import net.draberia.viabedrock.api.model.PlayerInventoryScreenRequest;
import net.draberia.viabedrock.api.model.entity.Entity;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;

/**
 * The example host: it does the protocol host's part for one Bedrock connection in PLAY, run through BedrockProtocol,
 * and the game's and the loader's part for the client add-on joined to it (through the Fabric stand-in's ClientHost),
 * and plays a script of steps against them, printing after each step what was sent each way and the add-on's state.
 * <p>
 * A step is one line, its kind first; '#' starts a comment. Kinds are kept in {@link #steps}, so a new kind is one
 * more entry there; the add-on's state is printed from {@link #states}, one entry a job, whenever its text changes.
 */
public final class ExampleHost {
    /**
     * The payload codecs the translator and the add-on share, by channel.
     */
    private static final Map<String, Type<?>> CODECS = Map.ofEntries(
        Map.entry(CameraShakeState.CHANNEL, CameraShakeState.TYPE),
        Map.entry("viabedrock:camera_fade", CameraFadeState.TYPE),
        Map.entry("viabedrock:camera_fov", CameraFovState.TYPE),
        Map.entry(CameraPositionState.CHANNEL, CameraPositionState.TYPE),
        Map.entry(MovementEffect.CHANNEL, MovementEffect.TYPE),
        Map.entry(VehiclePrediction.CHANNEL, VehiclePrediction.TYPE),
        Map.entry(PlayerInput.CHANNEL, PlayerInput.TYPE),
        Map.entry(PlayerInventoryScreenRequestPayload.TYPE.id().toString(), PlayerInventoryScreenRequest.TYPE),
        Map.entry(PlayerInventoryScreenClosePayload.TYPE.id().toString(), PlayerInventoryScreenClose.TYPE),
        Map.entry(NativeFurnaceOptionsPayload.TYPE.id().toString(), FurnaceOptions.TYPE),
        Map.entry(NativeContainerAction.CHANNEL, NativeContainerAction.TYPE)
    );

    private final BedrockProtocol protocol;
    private final UserConnection user = new UserConnection();
    private final Map<String, Step> steps = new LinkedHashMap<>();
    private final Map<String, Supplier<String>> states = new LinkedHashMap<>();
    private final Map<String, String> shown = new HashMap<>();

    public ExampleHost() throws Exception {
        final Logger logger = Logger.getLogger("ViaBedrock");
        logger.setUseParentHandlers(false);
        // One host prints the log once, however many hosts a run has made.
        for (final Handler handler : logger.getHandlers()) {
            logger.removeHandler(handler);
        }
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
        // The translator's own player, as the game start gives it: the one play opens for below (until a player step).
        this.user.get(EntityTracker.class).setClientPlayer(new Entity(1L, 1));
        // The client: the parent mod hands the add-on this connection, the add-on's payloads go to the translator, the
        // loader starts the add-on, and the login opens play for the player (entity id 1 until a player step).
        System.out.println("> start");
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
        ClientHost.startMods();
        ClientHost.openPlay(1);

        // clientbound <BEDROCK_PACKET> <hex body>: a packet from the Bedrock server.
        this.steps.put("clientbound", args -> this.protocol.receiveClientbound(this.user, ClientboundBedrockPackets.valueOf(args[0]), hex(args, 1)));
        // serverbound <channel> <hex body>: a payload the Java client sends.
        this.steps.put("serverbound", args -> this.fromClient(args[0], hex(args, 1)));
        // register <channel>...: the client's minecraft:register channel list (unregister likewise).
        this.steps.put("register", args -> this.fromClient("minecraft:register", channels(args)));
        this.steps.put("unregister", args -> this.fromClient("minecraft:unregister", channels(args)));
        // player <runtime id> <java id>: the connection's own player, as the game start gives it, on both sides.
        this.steps.put("player", args -> {
            this.user.get(EntityTracker.class).setClientPlayer(new Entity(Long.parseLong(args[0]), Integer.parseInt(args[1])));
            final LocalPlayer player = Minecraft.getInstance().player;
            Minecraft.getInstance().level.removeEntity(player.getId());
            player.setId(Integer.parseInt(args[1]));
            Minecraft.getInstance().level.addEntity(player);
        });
        // tick: the end of a client tick, then one translator tick.
        this.steps.put("tick", args -> {
            ClientHost.tick();
            this.protocol.tick(this.user);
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
        // payload <channel> <hex body>: a clientbound payload whose producer is outside the build, to the add-on.
        this.steps.put("payload", args -> {
            if (!ClientHost.receive(args[0], ByteBufUtil.getBytes(hex(args, 1)))) {
                System.out.println("  no receiver took it");
            }
        });

        // Job 9: the add-on's movement effects for the player.
        this.states.put("movement effects", () -> {
            final int id = Minecraft.getInstance().player.getId();
            return "player " + id + ": glide boost " + BedrockMovementEffects.hasGlideBoost(id) + ", dolphin boost " + BedrockMovementEffects.hasDolphinBoost(id)
                + ", geyser boost " + BedrockMovementEffects.hasGeyserBoost(id) + ", underwater speed " + BedrockMovementEffects.underwaterSpeed(id)
                + ", flight context " + (BedrockMovementEffects.flightContext(id) != null);
        });
        // Job 13: one rendered frame, as the Camera mixin runs it, from a client camera at the origin.
        this.states.put("camera", ExampleHost::cameraFrame);
        // Jobs 6 to 8: the client's screen.
        this.states.put("screen", () -> {
            final Screen screen = Minecraft.getInstance().gui.screen();
            return screen == null ? "none" : (screen.getClass().isAnonymousClass() ? screen.getClass().getSuperclass() : screen.getClass()).getSimpleName();
        });
        // Jobs 7 and 12: the cooking presentation kept for the open furnace, and the furnace options.
        this.states.put("cooking", ExampleCooking::describe);
        this.putCorrectionAndVehicleSteps();
        this.putCookingSteps();
        // Job 6: native container screens, on the add-on's side: see NativeContainerSteps.
        NativeContainerSteps.register((name, step) -> this.steps.put(name, step::run));
        this.printStates();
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
        } catch (final Exception e) {
            System.out.println("  packet failed: " + e);
        }
        this.printStates();
    }

    /**
     * Prints each state of the add-on whose text changed since it was last printed.
     */
    private void printStates() {
        this.states.forEach((name, state) -> {
            final String text = state.get();
            if (!text.equals(this.shown.put(name, text))) {
                System.out.println("  add-on " + name + ": " + text);
            }
        });
    }

    private static String cameraFrame() {
        BedrockCameraPosition.beginFrame(1.0F);
        final CameraPose pose = BedrockCameraPosition.frame(CameraPose.fromDegrees(CameraPose.Vector.ZERO, 0.0F, 0.0F, 70.0F, CameraPositionState.Mode.FIRST_PERSON.ordinal()));
        final CameraShakeState.Snapshot shake = BedrockCameraShake.advance().snapshot();
        // The angles as the Camera mixin hands them to the game, in degrees.
        final CameraPose.Vector angles = pose == null ? null : pose.orientation().angles();
        final String shown = pose == null ? "the client's own" : CameraPositionState.Mode.values()[pose.renderingMode()] + " at " + pose.position()
            + " pitch " + rounded(-Math.toDegrees(angles.x())) + " yaw " + rounded(Math.IEEEremainder(180.0 - Math.toDegrees(angles.y()), 360.0));
        return shown + ", shake positional " + rounded(shake.positional()) + " rotational " + rounded(shake.rotational())
            + (BedrockCameraShake.enabled() ? "" : " (off: no player effects)");
    }

    private static double rounded(final double value) {
        return Math.round(value * 10.0) / 10.0;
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
        ClientHost.receive(channel, data);
    }

    /**
     * A payload's fields decoded by the shared codec, a channel list as its names, anything else as hex.
     */
    private static String describe(final String channel, final byte[] data) {
        final Type<?> codec = CODECS.get(channel);
        if (codec != null) {
            return String.valueOf(codec.read(Unpooled.wrappedBuffer(data)));
        }
        return channel.startsWith("minecraft:") ? new String(data, StandardCharsets.UTF_8).replace('\0', ' ') : ByteBufUtil.hexDump(data);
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

    // ---- Jobs 7 and 12 (add-on side): cooking menus and furnace options.
    private void putCookingSteps() {
        // furnace <menu id> [furnace|blast_furnace|smoker]: the server opens a cooking menu; furnace-close closes it.
        // After either, and after native_cooking, the screen shown is printed as the container steps print it.
        this.steps.put("furnace", args -> {
            ExampleCooking.open(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "furnace");
            NativeContainerSteps.printScreen();
        });
        this.steps.put("furnace-close", args -> {
            ExampleCooking.close();
            NativeContainerSteps.printScreen();
        });
        // native_cooking <menu id> <sequence> <update> <FAMILY> <cooking progress> <pack dir|program>: a native_cooking
        // message whose program is exported from the pack for the family, or is the program given.
        this.steps.put("native_cooking", args -> {
            NativeContainerSteps.deliver(NativeCookingMessage.CHANNEL, NativeCookingMessage.TYPE, ExampleCooking.message(Integer.parseInt(args[0]),
                CookingUi.Family.valueOf(args[3]), Long.parseLong(args[1]), Long.parseLong(args[2]), Integer.parseInt(args[4]), args[5]));
            NativeContainerSteps.printScreen();
        });
        // furnace-options <family 1-3> <filtering> <left tab> <layout>: the player changes a cooking family's options.
        this.steps.put("furnace-options", args -> {
            final FurnaceOptions options = new FurnaceOptions(Integer.parseInt(args[0]), Boolean.parseBoolean(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]));
            System.out.println("  " + (BedrockFurnacePreferences.change(Minecraft.getInstance().getConnection().getConnection(), options) ? "sent" : "not sent"));
        });
    }

    @FunctionalInterface
    private interface Step {
        void run(String[] args) throws Exception;
    }

    // ---- Jobs 10 and 11 (add-on side): player corrections and vehicle predictions, on the Fabric stand-in's host side.
    private long frame;

    private void putCorrectionAndVehicleSteps() {
        // accepts <channel>...: the server's minecraft:register, the channels the add-on may send on.
        this.steps.put("accepts", args -> ClientHost.receive("minecraft:register", ByteBufUtil.getBytes(channels(args))));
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

}
