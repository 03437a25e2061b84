package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

/**
 * Scripted camera position using a version-1 layout. read and write must keep the same field
 * order.
 */
public record CameraPositionState(
	long sequence,
	float elapsed,
	boolean live,
	Mode mode,
	CameraPose.Vector position,
	float pitch,
	float yaw,
	float duration,
	CameraEase ease,
	boolean playerEffects,
	boolean playerAudio
) {
	public static final String CHANNEL = "viabedrock:camera_position";
	/**
	 * Default state: sequence 0, LOCAL mode at the origin and linear ease, with player effects on
	 * and audio off.
	 */
	public static final CameraPositionState EMPTY = new CameraPositionState(
		0, 0, false, Mode.LOCAL, CameraPose.Vector.ZERO, 0, 0, 0, CameraEase.LINEAR, true, false
	);

	public static final Type<CameraPositionState> TYPE = new Type<>(CameraPositionState.class) {
		public CameraPositionState read(final ByteBuf buffer) {
			if (Types.VAR_INT.readPrimitive(buffer) != 1) {
				throw new IllegalArgumentException("Unsupported camera position version");
			}
			final long sequence = buffer.readLong();
			final float elapsed = buffer.readFloat();
			final boolean live = buffer.readBoolean();
			// Mode and ease travel as enum ordinals in one unsigned byte, so reordering or
			// inserting constants changes the wire format. Ordinals past the last constant are
			// refused.
			final int modeOrdinal = buffer.readUnsignedByte();
			if (modeOrdinal >= Mode.values().length) {
				throw new IllegalArgumentException("Invalid camera mode");
			}
			final CameraPose.Vector position = new CameraPose.Vector(
				buffer.readFloat(), buffer.readFloat(), buffer.readFloat()
			);
			final float pitch = buffer.readFloat();
			final float yaw = buffer.readFloat();
			final float duration = buffer.readFloat();
			final int easeOrdinal = buffer.readUnsignedByte();
			if (easeOrdinal >= CameraEase.values().length) {
				throw new IllegalArgumentException("Invalid camera ease");
			}
			// Java evaluates arguments left to right, so playerEffects is read before playerAudio,
			// matching write.
			final CameraPositionState state = new CameraPositionState(
				sequence, elapsed, live, Mode.values()[modeOrdinal], position, pitch, yaw, duration,
				CameraEase.values()[easeOrdinal], buffer.readBoolean(), buffer.readBoolean()
			);
			if (buffer.isReadable()) {
				throw new IllegalArgumentException("Unexpected camera position fields");
			}
			return state;
		}

		public void write(final ByteBuf buffer, final CameraPositionState value) {
			Types.VAR_INT.writePrimitive(buffer, 1);
			buffer.writeLong(value.sequence).writeFloat(value.elapsed).writeBoolean(value.live)
				.writeByte(value.mode.ordinal());
			buffer.writeFloat(value.position.x()).writeFloat(value.position.y()).writeFloat(value.position.z());
			buffer.writeFloat(value.pitch).writeFloat(value.yaw).writeFloat(value.duration)
				.writeByte(value.ease.ordinal()).writeBoolean(value.playerEffects).writeBoolean(value.playerAudio);
		}
	};

	public CameraPositionState {
		// elapsed must be finite and nonnegative. The other floats only need to be finite.
		if (sequence < 0 || !Float.isFinite(elapsed) || elapsed < 0
			|| mode == null || position == null || !Float.isFinite(pitch) || !Float.isFinite(yaw)
			|| !Float.isFinite(duration) || ease == null) {
			throw new IllegalArgumentException("Invalid camera position state");
		}
	}

	public enum Mode {LOCAL, FIRST_PERSON, THIRD_PERSON, THIRD_PERSON_FRONT, FREE, FOLLOW_ORBIT}
}
