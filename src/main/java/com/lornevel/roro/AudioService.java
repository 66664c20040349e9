package com.lornevel.roro;

/**
 * Stand-in for the audio player service, which is not part of this code: it only keeps the
 * playlist it is handed as the one to play. There is no player.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
