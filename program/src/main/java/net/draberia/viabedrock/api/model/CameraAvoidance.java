/*
 * Keeps a camera from sinking into geometry by shortening its distance from a pivot, driven once
 * per frame through advance. Each call probes from a small cube of corners around the pivot toward
 * the desired offset and fans optional feeler rays around the view direction. It then eases the
 * stored radius toward the resulting limit and returns the desired point pulled in along the same
 * direction. Callers own the Raycast, and the radius/velocity State is carried from one call to
 * the next, so frames must be fed in order.
 */
package net.draberia.viabedrock.api.model;

import java.util.List;
import java.util.Objects;

/**
 * Holds immutable tuning in settings and replaces state with a fresh State after every advance;
 * state() exposes the latest one for inspection or hand-off.
 */
public final class CameraAvoidance {
	private final Settings settings;
	private State state;

	public CameraAvoidance(final Settings settings, final State state) {
		this.settings = Objects.requireNonNull(settings);
		this.state = Objects.requireNonNull(state);
	}

	public State state() {
		return this.state;
	}

	/**
	 * A null radius means the orbit radius is the current pivot-to-desired length, and a null
	 * springOverride falls back to settings.spring. When collapsePivot is set the pivot is
	 * returned at once and state is left untouched.
	 */
	public CameraPose.Vector advance(final float delta, final CameraPose.Vector pivot, final CameraPose.Vector desired, final Float radius, final float clearance, final boolean collapsePivot, final Float springOverride, final Raycast raycast) {
		finite(delta, clearance);
		if (delta < 0 || clearance < 0 || radius != null && (!Float.isFinite(radius) || radius < 0) || springOverride != null && (!Float.isFinite(springOverride) || springOverride < 0)) {
			throw new IllegalArgumentException("Invalid camera avoidance frame");
		}
		if (collapsePivot) {
			return pivot;
		}

		final CameraPose.Vector offset = desired.subtract(pivot);
		final float requested = length(offset);
		final float orbitRadius = radius != null ? radius : requested;
		// Probe from the eight corners of a small cube around the pivot
		float limit = Float.MAX_VALUE;
		for (int i = 0; i < 8; i++) {
			// Bit 0 of i picks ±0.1 on x, bit 1 on y and bit 2 on z, so the eight iterations cover
			// every corner of a 0.2-wide cube. Each corner casts along the full desired offset.
			final CameraPose.Vector start = new CameraPose.Vector(((i & 1) * 2 - 1) * 0.1F + pivot.x(), ((i & 2) - 1) * 0.1F + pivot.y(), ((i >> 1 & 2) - 1) * 0.1F + pivot.z());
			final CameraPose.Vector hit = raycast.cast(start, start.add(offset));
			if (hit != null) {
				final float distance = length(hit.subtract(pivot)) - clearance;
				// A hit closer than the clearance still yields at least the clearance, so limit
				// never drops below it; with no hits limit stays at Float.MAX_VALUE and the orbit
				// radius passes through.
				limit = Math.min(limit, Math.max(clearance, distance));
			}
		}
		final float target = constrain(orbitRadius, limit);
		float value = this.state.radius;
		float current = this.state.velocity;
		// Pulling in is instant, with velocity zeroed, while growing back out is left to the
		// spring below. This stops the camera from easing through a wall.
		if (target < value) {
			value = target;
			current = 0;
		}
		float feeler = target;
		if (!this.settings.horizontal.isEmpty() || !this.settings.vertical.isEmpty()) {
			// The direction is needed for yaw and polar angles, so a zero offset is only rejected
			// when feelers are configured.
			if (requested == 0) {
				throw new IllegalArgumentException("Camera feelers require a nonzero direction");
			}
			final float yaw = (float) Math.atan2(offset.z(), offset.x());
			final float polar = (float) Math.acos(offset.y() / requested);
			// The horizontal rays are swept to both sides of the yaw and the vertical rays to both
			// sides of the polar angle, and the tightest result of the four sweeps wins.
			feeler = Math.min(feeler, this.feelers(this.settings.horizontal, yaw, polar, target, pivot, raycast, true, 1));
			feeler = Math.min(feeler, this.feelers(this.settings.horizontal, yaw, polar, target, pivot, raycast, true, -1));
			feeler = Math.min(feeler, this.feelers(this.settings.vertical, yaw, polar, target, pivot, raycast, false, -1));
			feeler = Math.min(feeler, this.feelers(this.settings.vertical, yaw, polar, target, pivot, raycast, false, 1));
		}
		feeler = this.constrain(target, feeler);
		final float spring = springOverride != null ? springOverride : this.settings.spring;
		final float next;
		final float nextVelocity;
		// Zero stiffness means no smoothing: the radius snaps to the feeler limit with zero
		// velocity.
		if (spring == 0) {
			next = feeler;
			nextVelocity = 0;
		} else {
			// Critically damped spring toward the requested radius
			final float offsetFromTarget = value - feeler;
			final float force = spring * offsetFromTarget;
			final float velocity = current + force;
			final float decay = (float) Math.exp(-spring * delta);
			final float exponent = -spring * delta;
			// Example: value 3, feeler 2, velocity 0, spring 10, delta 0.1 gives force 10,
			// velocity 10, decay e^-1 ≈ 0.368, so next ≈ 0.368 × (1 + 1) + 2 ≈ 2.74.
			next = decay * (offsetFromTarget + delta * velocity) + feeler;
			nextVelocity = decay * (velocity + exponent * velocity - force);
		}
		this.state = new State(next, nextVelocity);

		// The desired offset is rescaled to length next along its own direction; a zero-length
		// request, or one already within one float step of next, returns desired as given.
		if (requested > 0 && Math.abs(requested - next) > Math.ulp(1)) {
			return new CameraPose.Vector(offset.x() * next / requested + pivot.x(), offset.y() * next / requested + pivot.y(), offset.z() * next / requested + pivot.z());
		}
		return desired;
	}

	/**
	 * Example with minimum 0.25: a requested 4 against limit 2.5 gives 2.5, and against limit 0.1
	 * gives 0.25, so an obstruction can push the result back past it up to the minimum.
	 */
	private float constrain(final float requested, final float limit) {
		return requested < limit ? requested : Math.max(limit, this.settings.minimum);
	}

	/**
	 * Each ray casts from the pivot to a point at radius, rotated by ray.angle in azimuth
	 * (horizontal) or polar angle (vertical). Every hit closer than the nearest so far subtracts
	 * that shortfall times ray.weight. Example with radius 4: a hit at 3 with weight 0.5 gives
	 * 3.5, then a hit at 2 with weight 1 gives 2.5.
	 */
	private float feelers(final List<Ray> rays, final float yaw, final float polar, final float radius, final CameraPose.Vector pivot, final Raycast raycast, final boolean horizontal, final int side) {
		float result = radius;
		float nearest = radius;
		for (final Ray ray : rays) {
			final float azimuth = horizontal ? yaw + side * ray.angle : yaw;
			final float angle = horizontal ? polar : polar + side * ray.angle;
			final float sine = (float) Math.sin(angle);
			final CameraPose.Vector end = new CameraPose.Vector((float) Math.cos(azimuth) * radius * sine + pivot.x(), (float) Math.cos(angle) * radius + pivot.y(), (float) Math.sin(azimuth) * radius * sine + pivot.z());
			final CameraPose.Vector hit = raycast.cast(pivot, end);
			final float distance = hit != null ? length(hit.subtract(pivot)) : Float.MAX_VALUE;
			if (distance < Float.MAX_VALUE && distance < nearest) {
				result -= (nearest - distance) * ray.weight;
				nearest = distance;
			}
		}
		return result;
	}

	private static float length(final CameraPose.Vector value) {
		return (float) Math.sqrt(value.x() * value.x() + value.y() * value.y() + value.z() * value.z());
	}

	private static void finite(final float... values) {
		for (final float value : values) {
			if (!Float.isFinite(value)) {
				throw new IllegalArgumentException("Non-finite camera avoidance value");
			}
		}
	}

	public record Settings(float spring, float minimum, List<Ray> horizontal, List<Ray> vertical) {
		/**
		 * No feelers, no spring smoothing and a 0.25 floor: the configuration used for follow
		 * cameras.
		 */
		public static Settings followOrbit() {
			return new Settings(0, 0.25F, List.of(), List.of());
		}

		public Settings {
			finite(spring, minimum);
			if (spring < 0 || minimum < 0) {
				throw new IllegalArgumentException("Invalid camera avoidance settings");
			}
			// The lists are copied so later changes by the caller cannot alter the feeler rays
			// mid-frame.
			horizontal = List.copyOf(horizontal);
			vertical = List.copyOf(vertical);
		}
	}

	public record Ray(float angle, float weight) {
		public Ray {
			finite(angle, weight);
		}
	}

	public record State(float radius, float velocity) {
		public State {
			finite(radius, velocity);
			if (radius < 0) {
				throw new IllegalArgumentException("Invalid camera avoidance radius");
			}
		}
	}

	/**
	 * Returns the first hit point on the segment from start to end, or null when nothing is hit.
	 */
	@FunctionalInterface
	public interface Raycast {
		CameraPose.Vector cast(CameraPose.Vector start, CameraPose.Vector end);
	}
}
