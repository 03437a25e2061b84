package com.viaversion.viafabricplus.bedrock.screen.ui;

/**
 * The animations of one screen over its lifetime: a refresh swaps the scene's root but keeps the
 * state of the controls that are still there.
 */
public final class NativeUiAnimationLifecycle {
    private final NativeUiAnimations animations = new NativeUiAnimations();

    public NativeUiAnimationLifecycle(final NativeUiScene.Node root) {
        this.animations.root(root, 0L);
    }

    public NativeUiAnimations animations() {
        return this.animations;
    }

    public void advance(final long now) {
        this.animations.advance(now);
    }

    public void replaceRoot(final NativeUiScene.Node root, final long now) {
        this.animations.root(root, now);
    }
}
