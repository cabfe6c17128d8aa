/*
 * Wraps a non-null list of suggestions in a read-only view and turns it into JSON with one shared
 * Jackson ObjectMapper.
 */
package com.valdavio.stereo;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class SuggestionQueryResult {
    private final List<Suggestion> suggestions;

    private final static ObjectMapper objectMapper = new ObjectMapper();

    public SuggestionQueryResult(List<Suggestion> suggestions) {
        // A null list fails at once with NullPointerException; the wrapper is a view, so later
        // changes to the caller's list still show through.
        Objects.requireNonNull(suggestions);
        this.suggestions = Collections.unmodifiableList(suggestions);
    }

    public List<Suggestion> getSuggestions() {
        return suggestions;
    }

    public String toJson() {
        try {
            // Only the list is written, so the JSON is an array of objects built from the
            // Suggestion getters; a serialization error is rethrown unchecked.
            return objectMapper.writeValueAsString(suggestions);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }
}
