package com.game;

/** A role's running effects; none are kept yet. */
public final class EffectList {
}
