/*
 * Defines the follow-camera state exchanged on the viabedrock:camera_follow channel: a versioned
 * header, an optional attached actor id and a list of presets. TYPE reads and writes the binary
 * form in one fixed field order, and both record constructors reject out-of-range values, so every
 * decoded or built instance passes the same checks. Reading is strict: the payload size is capped,
 * the version must be 1, the preset count is bounded and trailing bytes are refused.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public record CameraFollowState(
	long sequence,
	long epoch,
	long positionSequence,
	long activePreset,
	long attachmentSequence,
	Long actorUniqueId,
	float playerOriginOffset,
	List<Preset> presets
) {
	/**
	 * Plugin-message channel name under which this state is sent.
	 */
	public static final String CHANNEL = "viabedrock:camera_follow";
	/**
	 * Upper bound on presets, checked both when decoding and in the constructor.
	 */
	public static final int MAX_PRESETS = 4_096;

	public static final Type<CameraFollowState> TYPE = new Type<>(CameraFollowState.class) {
		public CameraFollowState read(final ByteBuf buffer) {
			// The payload is capped at 1 MiB before anything is parsed, and the leading VarInt is
			// the format version, currently only 1.
			if (buffer.readableBytes() > 1 << 20 || Types.VAR_INT.readPrimitive(buffer) != 1) {
				throw new IllegalArgumentException("Unsupported camera follow state");
			}
			final long sequence = buffer.readLong();
			final long epoch = buffer.readLong();
			final long position = buffer.readLong();
			final long active = buffer.readLong();
			final long attachment = buffer.readLong();
			// The actor id is preceded by a boolean presence flag; false leaves actorUniqueId
			// null, meaning the player is followed.
			final Long actor = buffer.readBoolean() ? buffer.readLong() : null;
			final float offset = buffer.readFloat();
			final int count = Types.VAR_INT.readPrimitive(buffer);
			// The count is checked before it sizes the list, so a hostile count cannot force a
			// huge allocation.
			if (count < 0 || count > MAX_PRESETS) {
				throw new IllegalArgumentException("Invalid follow preset count");
			}
			final ArrayList<Preset> presets = new ArrayList<>(count);
			for (int i = 0; i < count; i++) {
				// Each preset is two longs then ten floats, 56 bytes, in the same order write
				// emits them: radius, pitch, yaw, viewX, viewY, entity offset x/y/z, minYaw and
				// maxYaw.
				presets.add(new Preset(
					buffer.readLong(), buffer.readLong(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(),
					buffer.readFloat(), buffer.readFloat(),
					new CameraPose.Vector(buffer.readFloat(), buffer.readFloat(), buffer.readFloat()),
					buffer.readFloat(), buffer.readFloat()
				));
			}
			// Any bytes left after the last preset fail the whole read instead of being ignored.
			if (buffer.isReadable()) throw new IllegalArgumentException("Trailing camera follow fields");
			return new CameraFollowState(sequence, epoch, position, active, attachment, actor, offset, presets);
		}

		public void write(final ByteBuf buffer, final CameraFollowState value) {
			Types.VAR_INT.writePrimitive(buffer, 1);
			buffer.writeLong(value.sequence).writeLong(value.epoch).writeLong(value.positionSequence)
				.writeLong(value.activePreset).writeLong(value.attachmentSequence);
			buffer.writeBoolean(value.actorUniqueId != null);
			if (value.actorUniqueId != null) buffer.writeLong(value.actorUniqueId);
			buffer.writeFloat(value.playerOriginOffset);
			Types.VAR_INT.writePrimitive(buffer, value.presets.size());
			for (final Preset preset : value.presets) {
				buffer.writeLong(preset.id).writeLong(preset.rotationSequence).writeFloat(preset.radius)
					.writeFloat(preset.pitch).writeFloat(preset.yaw).writeFloat(preset.viewX).writeFloat(preset.viewY)
					.writeFloat(preset.entityOffset.x()).writeFloat(preset.entityOffset.y()).writeFloat(preset.entityOffset.z())
					.writeFloat(preset.minYaw).writeFloat(preset.maxYaw);
			}
		}
	};

	public CameraFollowState {
		// activePreset may be -1 for no active preset; any other value must be non-negative and,
		// below, name one of the presets.
		if (sequence < 0 || epoch < 0 || positionSequence < 0 || activePreset < -1 || attachmentSequence < 0
			|| !Float.isFinite(playerOriginOffset) || presets.size() > MAX_PRESETS) {
			throw new IllegalArgumentException("Invalid camera follow state");
		}
		// Presets are copied to an immutable list before duplicate ids are rejected.
		presets = List.copyOf(presets);
		final HashSet<Long> ids = new HashSet<>();
		for (final Preset preset : presets) {
			if (!ids.add(preset.id)) throw new IllegalArgumentException("Duplicate follow preset");
		}
		if (activePreset >= 0 && !ids.contains(activePreset)) {
			throw new IllegalArgumentException("Missing active follow preset");
		}
	}

	public record Preset(
		long id,
		long rotationSequence,
		float radius,
		float pitch,
		float yaw,
		float viewX,
		float viewY,
		CameraPose.Vector entityOffset,
		float minYaw,
		float maxYaw
	) {
		/**
		 * Ids and rotation sequences must be non-negative, every float finite, radius
		 * non-negative, and the yaw range ordered with minYaw no greater than maxYaw.
		 */
		public Preset {
			if (id < 0 || rotationSequence < 0 || !Float.isFinite(radius) || radius < 0 || !Float.isFinite(pitch)
				|| !Float.isFinite(yaw) || !Float.isFinite(viewX) || !Float.isFinite(viewY) || entityOffset == null
				|| !Float.isFinite(minYaw) || !Float.isFinite(maxYaw) || minYaw > maxYaw) {
				throw new IllegalArgumentException("Invalid camera follow preset");
			}
		}
	}
}
