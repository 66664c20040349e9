package com.lornevel.roro;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * A playlist and its tracks. PlaylistLoader reads and writes it as a JSON file in the app's private
 * files; PlaylistExpander builds one from four parallel string arrays.
 */
public class Playlist {
    public String id = "";
    public String name = "";
    public String description = "";
    public String imageUrl = "";
    public String author = "";
    public String category = "";
    public final List<Track> tracks = new ArrayList<>();

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    private Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /** The playlist that the loader read. */
    Playlist(PlaylistLoader loader, Context context) {
        JSONObject json = loader.json;
        id = json.optString("id");
        name = json.optString("name");
        description = json.optString("description");
        imageUrl = json.optString("imageUrl");
        author = json.optString("author");
        category = json.optString("category");
        JSONArray array = json.optJSONArray("tracks");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject track = array.optJSONObject(i);
            tracks.add(new Track(track.optString("file"), track.optString("title"),
                    track.optString("description"), track.optString("type")));
        }
    }

    public static class PlaylistLoader {
        public enum LoadState {PENDING, RUNNING, CANCELLED, FAILED, LOADED}

        volatile LoadState state = LoadState.PENDING;
        /** When the playlist was saved, in ms. */
        long timestamp;
        JSONObject json;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /** FileNotFoundException when there is no such file, another IOException when it is unreadable. */
        void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoadState.RUNNING;
            try {
                FileInputStream in = context.openFileInput(filename);
                try {
                    json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                    timestamp = json.getLong("timestamp");
                } finally {
                    in.close();
                }
            } catch (IOException | JSONException | RuntimeException e) {
                state = LoadState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            // A cancel that arrived while loading stands.
            if (state != LoadState.CANCELLED) {
                state = LoadState.LOADED;
            }
        }

        void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            timestamp = System.currentTimeMillis();
            JSONArray tracks = new JSONArray();
            try {
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("name", playlist.name).put("description", playlist.description)
                        .put("imageUrl", playlist.imageUrl).put("author", playlist.author)
                        .put("category", playlist.category).put("tracks", tracks);
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
            FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            state = LoadState.LOADED;
        }
    }

    public static class PlaylistExpander {
        public enum ExpandState {PENDING, RUNNING, CANCELLED, FAILED, EXPANDED}

        volatile ExpandState state = ExpandState.PENDING;
        String description = "";
        String imageUrl = "";
        String author = "";
        String category = "";
        private final Playlist playlist;

        PlaylistExpander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        void cancel() {
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /** One track per row of the four arrays; arrays of different lengths make no rows. */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (isCancelled()) {
                return this;
            }
            state = ExpandState.RUNNING;
            if (files.length != titles.length || files.length != descriptions.length
                    || files.length != trackTypes.length) {
                state = ExpandState.FAILED;
                return this;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            if (!isCancelled()) {
                state = ExpandState.EXPANDED;
            }
            return this;
        }

        /** The expanded playlist, with the id, name and metadata taken over; null unless expanded. */
        Playlist build() {
            if (state != ExpandState.EXPANDED) {
                return null;
            }
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.category = category;
            return playlist;
        }
    }
}
