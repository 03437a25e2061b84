/*
 * Tests that updating a shown confirm screen's message changes the text in the widget the screen
 * already built, without adding or replacing children. The test builds its own ConfirmScreen
 * class: it parses the mixin's and the screen's class files, appends the mixin's interfaces and
 * non-constructor methods to the screen, and rewrites the mixin's calls on itself so they target
 * ConfirmScreen. A child class loader defines the merged bytes under ConfirmScreen's name, and the
 * test makes and initializes a screen from that class.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.core.access;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.viaversion.viafabricplus.bedrock.injection.access.IConfirmScreen;

import java.io.InputStream;
import java.lang.classfile.ClassFile;
import java.lang.classfile.ClassModel;
import java.lang.classfile.ClassTransform;
import java.lang.classfile.MethodModel;
import java.lang.classfile.MethodTransform;
import java.lang.classfile.instruction.InvokeInstruction;
import java.lang.constant.ClassDesc;
import java.util.List;

import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

/**
 * Job 17: on a shown confirm screen, the text widget it built shows the new message and stays its child. The mixin is
 * applied as the game applies it: its interface and methods merged into ConfirmScreen, its calls on itself made on
 * ConfirmScreen.
 */
class MixinConfirmScreenTest {

    @Test
    void theTextWidgetShowsTheNewMessage() throws Exception {
        // The merged class is made through its two-Component constructor; the cast to Screen works
        // because the loader hands every other name, Screen included, to the parent loader, so
        // both sides see the same Screen class.
        final Screen screen = (Screen) applied().getConstructor(Component.class, Component.class).newInstance(Component.literal("Sign in"), Component.literal("Waiting"));
        // init builds the children; the test takes the first child as the message widget.
        screen.init(320, 240);
        final MultiLineTextWidget text = (MultiLineTextWidget) screen.children().getFirst();

        ((IConfirmScreen) screen).viaFabricPlusBedrock$updateMessage(Component.literal("Enter the code"));

        // Both checks must hold: the same widget now shows the new text, and it is still the only
        // child.
        assertEquals("Enter the code", text.getMessage().getString());
        assertEquals(List.of(text), screen.children());
    }

    private static Class<?> applied() throws Exception {
        final ClassFile files = ClassFile.of();
        final ClassModel mixin = files.parse(bytes(MixinConfirmScreen.class));
        final ClassDesc target = ClassDesc.of(ConfirmScreen.class.getName());
        // Keeps each instruction but rebuilds every invoke whose owner is the mixin class, with
        // the same opcode, name and descriptor and ConfirmScreen as the owner; without this, a
        // merged method calling its sibling would look for it on the mixin class, which the
        // instance is not.
        final MethodTransform onTarget = MethodTransform.transformingCode((code, element) -> code.with(
            element instanceof final InvokeInstruction invoke && invoke.owner().asSymbol().equals(mixin.thisClass().asSymbol())
                ? InvokeInstruction.of(invoke.opcode(), code.constantPool().methodRefEntry(target, invoke.name().stringValue(), invoke.typeSymbol()))
                : element));
        // endHandler runs after all of ConfirmScreen's own elements, so the mixin's parts are
        // added to the class rather than put in place of it.
        final byte[] merged = files.transformClass(files.parse(bytes(ConfirmScreen.class)), ClassTransform.endHandler(builder -> {
            // Gives the merged class the mixin's interfaces, so the screen can be cast to
            // IConfirmScreen.
            builder.withInterfaces(mixin.interfaces());
            for (final MethodModel method : mixin.methods()) {
                // Constructors are left out, so the screen is still built only by its own
                // constructors.
                if (!method.methodName().equalsString("<init>")) builder.transformMethod(method, onTarget);
            }
        }));
        // loadClass is overridden rather than findClass, so ConfirmScreen's name is defined from
        // the merged bytes here before the parent loader can return the unmerged class.
        return new ClassLoader(MixinConfirmScreenTest.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(final String name, final boolean resolve) throws ClassNotFoundException {
                return name.equals(ConfirmScreen.class.getName()) ? this.defineClass(name, merged, 0, merged.length) : super.loadClass(name, resolve);
            }
        }.loadClass(ConfirmScreen.class.getName());
    }

    private static byte[] bytes(final Class<?> type) throws Exception {
        // A relative resource name is looked up in the class's own package, so the simple name
        // finds the class file next to it.
        try (InputStream in = type.getResourceAsStream(type.getSimpleName() + ".class")) {
            return in.readAllBytes();
        }
    }
}
