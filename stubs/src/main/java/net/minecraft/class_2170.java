// Stand-in for Minecraft 1.20.1's CommandManager (net.minecraft.class_2170), not the real game code:
// its dispatcher is filled through Fabric's CommandRegistrationCallback when it is built.
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;

public class class_2170 {
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();

    public class_2170(class_5364 environment, class_7157 registryAccess) {
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, registryAccess, environment);
    }

    public static LiteralArgumentBuilder<class_2168> method_9247(String literal) {
        return LiteralArgumentBuilder.literal(literal);
    }

    /** The stand-in client has no command suggestions, so there is no tree to send. */
    public void method_9241(class_3222 player) {
    }

    /** Runs a typed command (with or without its slash); a syntax error comes back as feedback. */
    public int run(class_2168 source, String command) {
        try {
            return dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.method_9226(() -> class_2561.method_43470(e.getMessage()), false);
            return 0;
        }
    }

    public enum class_5364 {
        ALL,
        DEDICATED,
        INTEGRATED
    }
}
