// Stand-in for Brigadier's SuggestionsBuilder (not the real library): collects completions of the
// word being typed.
package com.mojang.brigadier.suggestion;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {

    private final String remaining;
    private final Set<String> result = new TreeSet<>();

    public SuggestionsBuilder(String remaining) {
        this.remaining = remaining;
    }

    public String getRemainingLowerCase() {
        return remaining.toLowerCase(Locale.ROOT);
    }

    /**
     * A text equal to the word already typed is still added, unlike Brigadier, which skips it.
     */
    public SuggestionsBuilder suggest(String text) {
        result.add(text);
        return this;
    }

    public CompletableFuture<Suggestions> buildFuture() {
        return CompletableFuture.completedFuture(new Suggestions(List.copyOf(result)));
    }
}
