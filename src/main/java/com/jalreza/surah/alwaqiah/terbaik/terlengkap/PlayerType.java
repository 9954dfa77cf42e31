/*
 * Enum of playback modes with a single constant, STREAM.
 */
package com.jalreza.surah.alwaqiah.terbaik.terlengkap;

/** How the audio screen plays tracks: streamed as they are fetched. */
public enum PlayerType {
    STREAM
}
