package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The running animations of a scene, from each node's animation_program (tracks linked by
 * next_index). A chain starts at once when its first track names no play_event, or when an event
 * of that name reaches the node. Alpha tracks scale opacity; offset tracks move the node and bump
 * the layout revision. A finished chain keeps its last value. Times are in nanoseconds, durations
 * in seconds.
 */
public final class NativeUiAnimations {
    private Map<NativeUiScene.Node, String> paths = Map.of();
    private final Map<String, List<Running>> running = new HashMap<>();
    private final Map<String, float[]> offsets = new HashMap<>();
    private long layoutRevision;

    /**
     * Takes a (new) root: state of paths that are gone is dropped, and nodes seen for the first
     * time start their chains without play_event at now.
     */
    void root(final NativeUiScene.Node root, final long now) {
        final Set<String> previous = new HashSet<>(this.paths.values());
        this.paths = NativeUiScene.paths(root);
        this.running.keySet().retainAll(this.paths.values());
        this.offsets.keySet().retainAll(this.paths.values());
        for (final Map.Entry<NativeUiScene.Node, String> entry : this.paths.entrySet()) {
            if (!previous.contains(entry.getValue())) {
                this.start(entry.getKey(), entry.getValue(), null, now);
            }
        }
    }

    /**
     * Sends an event to the node and its subtree.
     */
    public void event(final NativeUiScene.Node target, final String name, final long now) {
        final String path = this.paths.get(target);
        if (path != null) {
            this.start(target, path, name, now);
        }
        for (final NativeUiScene.Node child : target.children()) {
            this.event(child, name, now);
        }
    }

    private void start(final NativeUiScene.Node node, final String path, final String event, final long now) {
        if (!(node.properties().get("animation_program") instanceof final JsonObject program)) {
            return;
        }
        final JsonArray tracks = program.getAsJsonArray("tracks");
        for (final JsonElement root : program.getAsJsonArray("roots")) {
            final JsonObject track = tracks.get(root.getAsInt()).getAsJsonObject();
            final String playEvent = track.has("play_event") ? track.get("play_event").getAsString() : null;
            if (event == null ? playEvent == null : event.equals(playEvent)) {
                final List<Running> chains = this.running.computeIfAbsent(path, key -> new ArrayList<>());
                chains.removeIf(chain -> chain.root == root.getAsInt());
                chains.add(new Running(root.getAsInt(), tracks, root.getAsInt(), now));
            }
        }
    }

    public void advance(final long now) {
        for (final Map.Entry<String, List<Running>> entry : this.running.entrySet()) {
            for (final Running chain : entry.getValue()) {
                chain.advance(now);
                final JsonObject track = chain.track();
                if (track.has("anim_type") && track.get("anim_type").getAsString().equals("offset")) {
                    final float[] from = pair(track.get("from"));
                    final float[] to = pair(track.get("to"));
                    final float progress = chain.progress(now);
                    final float[] offset = {from[0] + (to[0] - from[0]) * progress, from[1] + (to[1] - from[1]) * progress};
                    final float[] old = this.offsets.put(entry.getKey(), offset);
                    if (old == null || old[0] != offset[0] || old[1] != offset[1]) {
                        this.layoutRevision++;
                    }
                }
            }
        }
    }

    /**
     * The product of the node's alpha tracks at now, 1 without any.
     */
    public float opacityAt(final NativeUiScene.Node node, final long now) {
        float opacity = 1;
        for (final Running chain : this.running.getOrDefault(this.paths.get(node), List.of())) {
            final JsonObject track = chain.track();
            if (track.has("anim_type") && track.get("anim_type").getAsString().equals("alpha")) {
                final float from = track.get("from").getAsFloat();
                opacity *= Math.clamp(from + (track.get("to").getAsFloat() - from) * chain.progress(now), 0F, 1F);
            }
        }
        return opacity;
    }

    /**
     * The node's animated offset at the last advance, or null when no offset track moved it.
     */
    public float[] offset(final NativeUiScene.Node node) {
        final float[] offset = this.offsets.get(this.paths.get(node));
        return offset == null ? null : offset.clone();
    }

    public long layoutRevision() {
        return this.layoutRevision;
    }

    private static float[] pair(final JsonElement value) {
        if (!(value instanceof final JsonArray array) || array.size() != 2 || !array.get(0).getAsJsonPrimitive().isNumber() || !array.get(1).getAsJsonPrimitive().isNumber()) {
            throw new IllegalArgumentException("Unsupported native UI offset animation");
        }
        return new float[]{array.get(0).getAsFloat(), array.get(1).getAsFloat()};
    }

    /**
     * One chain: the track it is on and when that track started.
     */
    private static final class Running {
        private final int root;
        private final JsonArray tracks;
        private int index;
        private long start;

        private Running(final int root, final JsonArray tracks, final int index, final long start) {
            this.root = root;
            this.tracks = tracks;
            this.index = index;
            this.start = start;
        }

        private JsonObject track() {
            return this.tracks.get(this.index).getAsJsonObject();
        }

        private long duration() {
            final JsonObject track = this.track();
            return track.has("duration") ? (long) (track.get("duration").getAsDouble() * 1_000_000_000L) : 0L;
        }

        /**
         * Moves on along next_index while tracks have run out; the last track stays.
         */
        private void advance(final long now) {
            for (int steps = 0; steps < this.tracks.size() && now - this.start >= this.duration() && this.track().has("next_index"); steps++) {
                this.start += this.duration();
                this.index = this.track().get("next_index").getAsInt();
            }
        }

        /**
         * Eased progress through the current track, 0 to 1.
         */
        private float progress(final long now) {
            final long duration = this.duration();
            final float linear = duration <= 0 ? 1 : Math.clamp((float) (now - this.start) / duration, 0F, 1F);
            return switch (this.track().has("easing") ? this.track().get("easing").getAsString() : "linear") {
                case "in_quad" -> linear * linear;
                case "out_quad" -> 1 - (1 - linear) * (1 - linear);
                case "in_out_quad" -> linear < 0.5F ? 2 * linear * linear : 1 - 2 * (1 - linear) * (1 - linear);
                default -> linear;
            };
        }
    }
}
