package com.yh.dunno.services;

import com.yh.dunno.models.User;

/**
 * Profile name, email and expected points are reported as plain values; getUser returns a User.
 */
public interface IUserService {
    void reportUserProfile(String username, String email);
    void reportExpectedPoints(int points);
    User getUser();
}
