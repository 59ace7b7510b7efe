// Stand-in for Minecraft's SharedSuggestionProvider: keeps the candidates that start with what is typed.
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public interface SharedSuggestionProvider {

    static CompletableFuture<List<String>> suggest(Iterable<String> candidates, String remaining) {
        List<String> out = new ArrayList<>();
        for (String candidate : candidates) {
            if (candidate.toLowerCase(Locale.ROOT).startsWith(remaining.toLowerCase(Locale.ROOT))) out.add(candidate);
        }
        return CompletableFuture.completedFuture(out);
    }
}
