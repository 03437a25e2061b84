package net.draberia.viabedrock.api.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The animation commands in force on one actor, one per controller: a later command for the same
 * controller replaces the earlier one.
 */
public final class NativeAnimationControllers {

    private final Map<String, NativeAnimationMessage.Command> commands = new HashMap<>();

    public void apply(final NativeAnimationMessage.Command command) {
        this.commands.put(command.controller(), command);
    }
}
