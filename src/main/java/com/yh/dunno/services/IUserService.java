package com.yh.dunno.services;

import com.yh.dunno.models.User;

/**
 * Profile name, photo and expected points are reported as plain values; getUser returns a User.
 */
public interface IUserService {
    void reportUserProfile(String name, String photo);
    void reportExpectedPoints(int points);
    User getUser();
}
