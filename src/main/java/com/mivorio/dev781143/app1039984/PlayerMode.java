package com.mivorio.dev781143.app1039984;

/**
 * How the screens hand tracks to the player.
 */
public enum PlayerMode {
    STREAM
}
