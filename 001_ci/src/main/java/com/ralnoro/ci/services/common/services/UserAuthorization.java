package com.ralnoro.ci.services.common.services;

/**
 * The authorization of a user on an object.
 */
public interface UserAuthorization {
}
