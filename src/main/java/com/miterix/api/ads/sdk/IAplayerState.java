package com.miterix.api.ads.sdk;

/**
 * The states of {@link IAMediaPlayer}.
 */
enum IAplayerState {
    /**
     * The state runnable acts only on Prepared, Playing, Paused and Completed.
     */
    Uninitialized, Created, Preparing, Caching, Prepared, Playing, Paused, Seeking, Completed, Error, Resetted
}
