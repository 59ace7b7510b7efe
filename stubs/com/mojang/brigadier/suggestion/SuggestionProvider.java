// Stand-in for Brigadier's SuggestionProvider: completions for the word being typed (remaining).
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.CommandContext;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface SuggestionProvider<S> {

    CompletableFuture<List<String>> getSuggestions(CommandContext<S> context, String remaining);
}
