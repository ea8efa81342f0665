package ru.zensanex.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import com.google.gson.Gson;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

import ru.zensanex.ZensaNexMod;

/**
 * Recently joined rooms, kept as JSON in the game directory's config folder beside peerless.json.
 */
@Environment(EnvType.CLIENT)
public final class PeerlessRoomHistory {
    private static final Gson GSON = new Gson();
    /** Most recently joined first; favourites are moved to the front only when read. */
    private static List<RoomEntry> rooms;

    @Environment(EnvType.CLIENT)
    public record RoomEntry(String code, String name, boolean favorite) {
    }

    private PeerlessRoomHistory() {
    }

    /** Favourites first, then the others, each most recently joined first. */
    public static synchronized List<RoomEntry> getRooms() {
        // Sorts a copy, so the stored list keeps pure recency order for the next save.
        List<RoomEntry> sorted = new ArrayList<>(rooms());
        // The sort is stable, so recency order holds within each group.
        sorted.sort(Comparator.comparing(entry -> !entry.favorite()));
        // Read-only, so callers cannot change the history without going through save().
        return List.copyOf(sorted);
    }

    public static synchronized void recordRoom(String code, String name) {
        // Rejoining keeps the favourite flag, but the name is replaced by the new one.
        boolean favorite = rooms().stream().anyMatch(entry -> code.equals(entry.code()) && entry.favorite());
        // Removing first keeps one entry per code, and the new one goes to the front.
        removeEntry(code);
        rooms.add(0, new RoomEntry(code, name, favorite));
        save();
    }

    public static synchronized void toggleFavorite(String code) {
        // An unknown code changes nothing, but the file is still rewritten.
        rooms().replaceAll(entry -> code.equals(entry.code())
                ? new RoomEntry(code, entry.name(), !entry.favorite()) : entry);
        save();
    }

    public static synchronized void removeRoom(String code) {
        removeEntry(code);
        save();
    }

    private static void removeEntry(String code) {
        rooms().removeIf(entry -> code.equals(entry.code()));
    }

    /**
     * Loaded on first use. Every caller runs inside a synchronized public method, so the lazy load
     * is done under the class lock.
     */
    private static List<RoomEntry> rooms() {
        if (rooms == null) {
            rooms = new ArrayList<>();
            try {
                // Any failure is caught, JSON syntax errors included. A malformed file then reads
                // as empty and the next save overwrites it.
                RoomEntry[] stored = GSON.fromJson(Files.readString(file()), RoomEntry[].class);
                if (stored != null) rooms.addAll(Arrays.asList(stored));
            } catch (Exception e) {
                // A missing or unreadable file is an empty history.
            }
        }
        return rooms;
    }

    private static void save() {
        try {
            Path file = file();
            Files.createDirectories(file.getParent());
            // The whole list is rewritten each time. Every save follows a rooms() call, so the
            // list is loaded by then.
            Files.writeString(file, GSON.toJson(rooms));
        } catch (IOException e) {
            // The history then lasts only for this session.
            ZensaNexMod.LOGGER.warn("Could not save the recent rooms", e);
        }
    }

    /** Same place P2PHostSettings keeps peerless.json: the game directory, else the working directory. */
    private static Path file() {
        class_310 client = class_310.method_1551();
        // Without a client or its directory, the path is relative to the working directory.
        Path config = client != null && client.field_1697 != null
                ? client.field_1697.toPath().resolve("config") : Path.of("config");
        return config.resolve("peerless-rooms.json");
    }
}
