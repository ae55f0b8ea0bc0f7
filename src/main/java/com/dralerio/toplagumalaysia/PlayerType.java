/*
 * An enum with a single constant, STREAM.
 */
package com.dralerio.toplagumalaysia;

/**
 * How tracks are played; the app streams them from their source.
 */
public enum PlayerType {
    STREAM
}
