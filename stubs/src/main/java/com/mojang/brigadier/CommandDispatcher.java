// Stand-in for Brigadier's CommandDispatcher (not the real library): dispatches a typed command
// to the literal registered under its first word.
package com.mojang.brigadier;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class CommandDispatcher<S> {
    private final Map<String, Command<S>> literals = new LinkedHashMap<>();

    public void register(LiteralArgumentBuilder<S> command) {
        literals.put(command.getLiteral(), command.getCommand());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        String name = input.startsWith("/") ? input.substring(1) : input;
        Command<S> command = literals.get(name.trim().split("\\s+")[0]);
        if (command == null) {
            throw new CommandSyntaxException("Unknown command: " + input);
        }
        return command.run(new CommandContext<>(source));
    }
}
