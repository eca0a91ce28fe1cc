/*
 * Keeps a durable state machine per reward id in an append-only file. The constructor replays
 * every line through the same transition check that record uses, so the map ends at the last state
 * of each id. record writes and forces the line to disk before updating the map, so after a crash
 * the file is never behind memory. Any bad line stops loading with an IOException.
 */
package ru.gartevan.rewards;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

// Append-only log of "<id>\t<state>" lines; replayed on load to rebuild the latest state per reward.
final class RewardJournal {
    private final Path path;

    /**
     * Allowed moves: none to STARTED, STARTED to DONE or DEFERRED, DEFERRED back to STARTED, DONE
     * to ACKED; ACKED is final.
     */
    enum State { STARTED, DONE, ACKED, DEFERRED }

    private final Map<String, State> states = new HashMap<>();

    RewardJournal(Path path) throws IOException {
        this.path = path;
        byte[] previous = Files.readAllBytes(path);
        // A file not ending in a newline has a cut-off last write, and loading refuses it rather
        // than guess.
        if (previous.length > 0 && previous[previous.length - 1] != '\n') throw new IOException("Incomplete last record in journal.tsv");
        for (var line : new String(previous, StandardCharsets.US_ASCII).lines().collect(Collectors.toList())) {
            var fields = line.split("\t", -1);
            if (fields.length != 2 || !RewardApi.validId(fields[0])) throw new IOException("Invalid record in journal.tsv");
            State state;
            try {
                state = State.valueOf(fields[1]);
            } catch (IllegalArgumentException error) {
                throw new IOException("Invalid state in journal.tsv", error);
            }
            // Replay enforces order, so a DONE line for an id with no earlier STARTED fails the
            // load.
            validateTransition(fields[0], state);
            states.put(fields[0], state);
        }
    }

    State state(String id) { return states.get(id); }

    /**
     * Returns an immutable copy, so later records do not change it.
     */
    Map<String, State> snapshot() { return Map.copyOf(states); }

    void record(String id, State state) throws IOException {
        validateTransition(id, state);
        var bytes = StandardCharsets.US_ASCII.encode(id + "\t" + state + "\n");
        try (var channel = FileChannel.open(path, StandardOpenOption.WRITE, StandardOpenOption.APPEND)) {
            while (bytes.hasRemaining()) channel.write(bytes);
            // The map is updated only after this sync, so a failed write leaves memory at the old
            // state.
            channel.force(true);
        }
        states.put(id, state);
    }

    private void validateTransition(String id, State state) throws IOException {
        var current = states.get(id);
        var valid = switch (state) {
            case STARTED -> current == null || current == State.DEFERRED;
            case DONE, DEFERRED -> current == State.STARTED;
            case ACKED -> current == State.DONE;
        };
        // Both the id format and the move are checked, for replayed and new records alike.
        if (!RewardApi.validId(id) || !valid) throw new IOException("Invalid transition in journal.tsv");
    }
}
