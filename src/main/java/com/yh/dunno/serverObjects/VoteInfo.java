/*
 * One vote: the voting user, a time value and the chosen option id.
 */
package com.yh.dunno.serverObjects;

import com.yh.dunno.models.User;

public class VoteInfo {

    public User user;
    public long time;
    public String option_id;

}
