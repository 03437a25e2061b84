/*
 * Tracks server-sent follow-camera presets and turns them into a rendered camera pose each frame.
 * accept() merges a new CameraFollowState into per-preset Instances, each pairing an orbit with
 * collision avoidance. input() steers the active preset's orbit, advance() moves every instance
 * toward its actor, and active() reads the active pose. input and active only answer when their
 * position sequence matches the latest accepted state. Instances, the latest state and the latched
 * actor lifetime are shared across these calls, and clear() drops all three.
 */
package net.draberia.viabedrock.api.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.function.LongFunction;

public final class CameraFollowRuntime {
	private final Map<Long, Instance> instances = new HashMap<>();
	private CameraFollowState state;
	/**
	 * Lifetime id of the attached actor, latched on the first advance after attachment; it is
	 * reset on a new epoch or attachment sequence.
	 */
	private UUID attachmentLifetime;

	public void accept(final CameraFollowState next) {
		// States are applied strictly in increasing sequence; equal or older ones are ignored.
		if (this.state != null && next.sequence() <= this.state.sequence()) {
			return;
		}
		if (this.state == null || next.epoch() != this.state.epoch()) {
			this.instances.clear();
			this.attachmentLifetime = null;
		}
		if (this.state == null || next.attachmentSequence() != this.state.attachmentSequence()) {
			this.attachmentLifetime = null;
		}
		final HashSet<Long> retained = new HashSet<>();
		for (final CameraFollowState.Preset preset : next.presets()) {
			retained.add(preset.id());
			final Instance instance = this.instances.computeIfAbsent(preset.id(), ignored -> new Instance(preset));
			if (!instance.preset.equals(preset)) {
				// With an unchanged rotation sequence the orbit keeps its current yaw and polar
				// targets and only adopts the new radius; otherwise it is re-aimed from the
				// preset's pitch and yaw. In both cases the moving orbit state carries over.
				final CameraOrbit.Target target = instance.preset.rotationSequence() == preset.rotationSequence()
					? new CameraOrbit.Target(preset.radius(), instance.orbit.target().yaw(), instance.orbit.target().polar())
					: target(preset);
				instance.orbit = new CameraOrbit(settings(preset), instance.orbit.state(), target);
				instance.preset = preset;
			}
		}
		// Instances for presets absent from the new state are discarded.
		this.instances.keySet().retainAll(retained);
		this.state = next;
	}

	public boolean input(final long positionSequence, final float pitchDelta, final float yawDelta) {
		// An activePreset of -1 finds no instance, so input is refused just like a mismatched
		// position sequence.
		if (this.state == null || this.state.positionSequence() != positionSequence) {
			return false;
		}
		final Instance instance = this.instances.get(this.state.activePreset());
		if (instance == null) {
			return false;
		}
		instance.orbit.input(pitchDelta, yawDelta);
		return true;
	}

	public void advance(final float deltaSeconds, final Actor player, final LongFunction<Actor> actors, final World world) {
		if (this.state == null) {
			return;
		}
		final boolean attached = this.state.actorUniqueId() != null;
		final Actor look = attached ? actors.apply(this.state.actorUniqueId()) : player;
		if (look == null) {
			return;
		}
		if (attached) {
			// If the actor resolved under the same unique id later reports another lifetime,
			// advancing stops until a new attachment sequence or epoch resets the latch.
			if (this.attachmentLifetime == null) {
				this.attachmentLifetime = look.lifetime();
			}
			if (!this.attachmentLifetime.equals(look.lifetime())) {
				return;
			}
		}
		for (final Instance instance : this.instances.values()) {
			final CameraFollowState.Preset preset = instance.preset;
			final CameraPose.Vector origin = attached ? look.origin()
				: look.origin().add(new CameraPose.Vector(0, this.state.playerOriginOffset(), 0));
			final CameraPose.Vector center = attached ? look.center().subtract(origin) : CameraPose.Vector.ZERO;
			final CameraPose.Vector pivot = origin.add(attachment(center, preset.entityOffset(), look.yaw()));
			instance.orbit.input(0, 0);
			final CameraPose.Vector desired = instance.orbit.advance(
				deltaSeconds, pivot, instance.renderedPosition != null ? instance.renderedPosition : pivot, Float.MAX_VALUE
			);
			final CameraPose.Vector boom = desired.subtract(pivot);
			// A boom shorter than about one float step would leave viewOffset with no direction to
			// normalise, so the instance is skipped for this frame.
			if (boom.x() * boom.x() + boom.y() * boom.y() + boom.z() * boom.z() < Math.ulp(1)) {
				continue;
			}
			final CameraPose.Vector viewOffset = viewOffset(pivot, desired, preset.viewX(), preset.viewY());
			final CameraPose.Vector position = desired.add(viewOffset);
			final CameraPose.Vector target = pivot.add(viewOffset).subtract(position);
			instance.orientation = CameraTargetTracker.lookAt(target, instance.orientation);
			// The camera radius is limited against the world with 0.025 clearance, and it
			// collapses onto the shifted pivot while the origin is inside a solid block.
			instance.renderedPosition = instance.avoidance.advance(
				deltaSeconds, pivot.add(viewOffset), position, preset.radius(), 0.025F, world.insideSolidBlock(origin), null, world
			);
		}
	}

	public CameraPose active(final long positionSequence, final float fieldOfViewDegrees, final int renderingMode) {
		if (this.state == null || this.state.positionSequence() != positionSequence) {
			return null;
		}
		final Instance instance = this.instances.get(this.state.activePreset());
		return instance == null ? null : instance.pose(fieldOfViewDegrees, renderingMode);
	}

	public void clear() {
		this.instances.clear();
		this.state = null;
		this.attachmentLifetime = null;
	}

	/**
	 * Rotates center plus offset around the vertical axis by the negated yaw. Example at yaw 90:
	 * cosine 0 and sine -1 give x' = -z and z' = x, so (1, 0, 0) becomes (0, 0, 1).
	 */
	static CameraPose.Vector attachment(final CameraPose.Vector center, final CameraPose.Vector offset, final float yawDegrees) {
		final CameraPose.Vector local = center.add(offset);
		final float radians = yawDegrees * (float) (-Math.PI / 180);
		final float cosine = (float) Math.cos(radians);
		final float sine = (float) Math.sin(radians);
		return new CameraPose.Vector(
			local.x() * cosine + local.z() * sine,
			local.y() * (1 - cosine + cosine),
			local.z() * cosine - local.x() * sine
		);
	}

	/**
	 * Returns x units along the camera's right vector plus y units straight up. Example: eye (0,
	 * 0, -4) and pivot at origin give forward (0, 0, 1), right (-1, 0, 0), so x 1 and y 0.5 yield
	 * (-1, 0.5, 0). Eye and pivot must differ or the division by length is by zero.
	 */
	static CameraPose.Vector viewOffset(final CameraPose.Vector pivot, final CameraPose.Vector eye, final float x, final float y) {
		final CameraPose.Vector direction = pivot.subtract(eye);
		final float length = (float) Math.sqrt(direction.x() * direction.x() + direction.y() * direction.y() + direction.z() * direction.z());
		final float forwardX = direction.x() / length;
		final float forwardY = direction.y() / length;
		final float forwardZ = direction.z() / length;
		// Right vector; uses a different axis when looking straight up or down
		final boolean vertical = Math.abs(Math.abs(forwardY) - 1) < Math.ulp(1);
		final float rightXRaw = vertical ? 0 : -forwardZ;
		final float rightYRaw = vertical ? forwardZ : 0;
		final float rightZRaw = vertical ? -forwardY : forwardX;
		final float rightLength = (float) Math.sqrt(rightXRaw * rightXRaw + rightYRaw * rightYRaw + rightZRaw * rightZRaw);
		final float rightX = rightXRaw / rightLength;
		final float rightY = rightYRaw / rightLength;
		final float rightZ = rightZRaw / rightLength;
		return new CameraPose.Vector(rightX * x, rightY * x + y, rightZ * x);
	}

	private static CameraOrbit.Settings settings(final CameraFollowState.Preset preset) {
		return CameraOrbit.Settings.followOrbit(preset.minYaw(), preset.maxYaw());
	}

	/**
	 * Yaw degrees become radians, and pitch becomes a polar angle from straight up: pitch 0 gives
	 * π/2, pitch 90 gives 0.
	 */
	private static CameraOrbit.Target target(final CameraFollowState.Preset preset) {
		return new CameraOrbit.Target(
			preset.radius(), preset.yaw() * (float) (Math.PI / 180), -(preset.pitch() * (float) (Math.PI / 180) - (float) (Math.PI / 2))
		);
	}

	private static final class Instance {
		private CameraFollowState.Preset preset;
		private CameraOrbit orbit;
		private final CameraAvoidance avoidance;
		private CameraPose.Vector renderedPosition;
		private CameraPose.Quaternion orientation;

		/**
		 * The orbit state and avoidance radius start exactly at the preset's target with zero
		 * velocities, so a new preset does not swing in from elsewhere.
		 */
		private Instance(final CameraFollowState.Preset preset) {
			this.preset = preset;
			final CameraOrbit.Target target = target(preset);
			this.orbit = new CameraOrbit(settings(preset), new CameraOrbit.State(target.radius(), target.yaw(), target.polar(), 0, 0, 0), target);
			this.avoidance = new CameraAvoidance(CameraAvoidance.Settings.followOrbit(), new CameraAvoidance.State(target.radius(), 0));
			this.orientation = CameraPose.fromDegrees(CameraPose.Vector.ZERO, preset.pitch(), preset.yaw() + 90, 0, 0).orientation();
		}

		/**
		 * Returns null until the first advance has produced a rendered position.
		 */
		private CameraPose pose(final float fieldOfViewDegrees, final int renderingMode) {
			return this.renderedPosition == null ? null : new CameraPose(this.renderedPosition, this.orientation, fieldOfViewDegrees, renderingMode);
		}
	}

	/**
	 * The lifetime id tells apart actors that reuse the same unique id; all positions must be
	 * present and the yaw finite.
	 */
	public record Actor(UUID lifetime, CameraPose.Vector origin, CameraPose.Vector center, float yaw) {
		public Actor {
			if (lifetime == null || origin == null || center == null || !Float.isFinite(yaw)) {
				throw new IllegalArgumentException("Invalid follow actor");
			}
		}
	}

	public interface World extends CameraAvoidance.Raycast {
		boolean insideSolidBlock(CameraPose.Vector point);
	}
}
