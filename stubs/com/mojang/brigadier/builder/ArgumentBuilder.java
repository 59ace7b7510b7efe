// Stand-in for Brigadier's literal and argument builders: each call shapes the node being built.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.tree.CommandNode;

import java.util.function.Predicate;
import java.util.function.ToIntFunction;

public class ArgumentBuilder<S> {

    private final CommandNode<S> node;

    public ArgumentBuilder(CommandNode<S> node) {
        this.node = node;
    }

    public ArgumentBuilder<S> then(ArgumentBuilder<S> child) {
        // A child with the same name replaces the old one; Brigadier merges them and refuses
        // children on redirected nodes.
        node.children.put(child.node.name, child.node);
        return this;
    }

    public ArgumentBuilder<S> requires(Predicate<S> requirement) {
        node.requirement = requirement;
        return this;
    }

    public ArgumentBuilder<S> executes(ToIntFunction<CommandContext<S>> command) {
        node.command = command;
        return this;
    }

    public ArgumentBuilder<S> redirect(CommandNode<S> target) {
        node.redirect = target;
        return this;
    }

    public ArgumentBuilder<S> suggests(SuggestionProvider<S> provider) {
        node.suggestions = provider;
        return this;
    }

    public CommandNode<S> build() {
        return node;
    }
}
