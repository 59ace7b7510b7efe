// Stand-in for Brigadier's CommandDispatcher: parses, runs and completes commands.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.ArrayList;
import java.util.List;

public class CommandDispatcher<S> {

    private final CommandNode<S> root = new CommandNode<>("", null);

    public LiteralCommandNode<S> register(ArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = (LiteralCommandNode<S>) command.build();
        root.children.put(node.name, node);
        return node;
    }

    public int execute(String input, S source) {
        CommandContext<S> context = new CommandContext<>(source);
        List<String> words = words(input);
        CommandNode<S> node = walk(words, context);
        // Brigadier reports this as a checked CommandSyntaxException; here it is an
        // IllegalArgumentException.
        if (node.command == null) throw new IllegalArgumentException("Unknown or incomplete command: " + input);
        return node.command.applyAsInt(context);
    }

    /** Suggestions for the last, partial word of input. */
    public List<String> complete(String input, S source) {
        CommandContext<S> context = new CommandContext<>(source);
        List<String> words = words(input);
        String partial = words.remove(words.size() - 1);
        CommandNode<S> node = walk(words, context).target();
        List<String> out = new ArrayList<>();
        for (CommandNode<S> child : node.children.values()) {
            if (!child.requirement.test(source)) continue;
            if (child.type == null && child.name.startsWith(partial)) out.add(child.name);
            if (child.suggestions != null) out.addAll(child.suggestions.getSuggestions(context, partial).join());
        }
        return out;
    }

    private CommandNode<S> walk(List<String> words, CommandContext<S> context) {
        CommandNode<S> node = root;
        for (String word : words) {
            IllegalArgumentException error = new IllegalArgumentException("Unknown or incomplete command at '" + word + "'");
            CommandNode<S> parent = node.target();
            node = null;
            for (CommandNode<S> child : parent.children.values()) {
                // The first child in insertion order that takes the word wins, while Brigadier
                // tries a matching literal before any argument.
                if (node != null || !child.requirement.test(context.getSource())) continue;
                if (child.type == null) {
                    if (child.name.equals(word)) node = child;
                    continue;
                }
                try {
                    context.arguments.put(child.name, child.type.parse(word));
                    node = child;
                } catch (IllegalArgumentException e) {
                    error = e;
                }
            }
            if (node == null) throw error;
        }
        return node;
    }

    /** Splits on the spaces outside quotes; a quoted string stays one word, quotes included. */
    private static List<String> words(String input) {
        // Backslash escapes and single quotes are not handled here, unlike Brigadier's
        // StringReader.
        return new ArrayList<>(List.of(input.split(" (?=([^\"]*\"[^\"]*\")*[^\"]*$)", -1)));
    }
}
