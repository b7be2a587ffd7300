package com.yh.dunno.models;

/**
 * The user's profile as the server sends it. logModules is a LogModule bit field. username and
 * email start empty, so a new user can be compared with edited values.
 */
public class User {

    public String username = "";
    public String email = "";
    public int points;
    public long logModules;

    public User() {
    }

    public User(User user) {
        this.username = user.username;
        this.email = user.email;
        this.points = user.points;
        this.logModules = user.logModules;
    }
}
