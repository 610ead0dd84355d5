// Stand-in for Brigadier's CommandDispatcher (not the real library): parses a line word by word
// down the registered tree, checking each node's requirement, then runs the command it ends on.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Each argument takes exactly one space-separated word; real Brigadier parses with a StringReader,
 * so an argument type may span several words.
 */
public class CommandDispatcher<S> {

    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    /**
     * Returns the builder; real Brigadier returns the built LiteralCommandNode.
     */
    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        root.then(command);
        return command;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        ArgumentBuilder<S, ?> node = root;
        for (String word : input.split(" ", -1)) {
            node = next(node, word, source, arguments);
        }
        if (node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    /** Completions of the last word of {@code input}; none when the words before it do not parse. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        int space = input.lastIndexOf(' ');
        SuggestionsBuilder builder = new SuggestionsBuilder(input.substring(space + 1));
        Map<String, Object> arguments = new HashMap<>();
        ArgumentBuilder<S, ?> node = root;
        try {
            for (String word : space < 0 ? new String[0] : input.substring(0, space).split(" ", -1)) {
                node = next(node, word, source, arguments);
            }
            for (ArgumentBuilder<S, ?> child : node.getArguments()) {
                if (!child.getRequirement().test(source)) continue;
                if (child instanceof LiteralArgumentBuilder<?> literal) {
                    if (literal.getLiteral().startsWith(builder.getRemainingLowerCase())) builder.suggest(literal.getLiteral());
                } else {
                    SuggestionProvider<S> provider = ((RequiredArgumentBuilder<S, ?>) child).getSuggestionsProvider();
                    // The provider's returned future is ignored; real Brigadier merges each node's
                    // future.
                    if (provider != null) provider.getSuggestions(new CommandContext<>(source, arguments), builder);
                }
            }
        } catch (CommandSyntaxException ex) {
            return CompletableFuture.completedFuture(new Suggestions(List.of()));
        }
        return builder.buildFuture();
    }

    private ArgumentBuilder<S, ?> next(ArgumentBuilder<S, ?> node, String word, S source,
                                       Map<String, Object> arguments) throws CommandSyntaxException {
        CommandSyntaxException error = null;
        // The first accepting child in registration order wins; real Brigadier lets a matching
        // literal beat any argument sibling.
        for (ArgumentBuilder<S, ?> child : node.getArguments()) {
            if (!child.getRequirement().test(source)) continue;
            if (child instanceof LiteralArgumentBuilder<?> literal) {
                if (literal.getLiteral().equals(word)) return child;
            } else {
                RequiredArgumentBuilder<S, ?> argument = (RequiredArgumentBuilder<S, ?>) child;
                try {
                    arguments.put(argument.getName(), argument.getType().parse(word));
                    return child;
                } catch (CommandSyntaxException ex) {
                    error = ex;
                }
            }
        }
        throw error != null ? error : new CommandSyntaxException("Unknown or incomplete command at '" + word + "'");
    }
}
