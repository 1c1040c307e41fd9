/*
 * Stand-in for a Play Games leaderboard (play-services-games), whose service is not here: its
 * name is its id, as no games console names it here.
 */
package com.google.android.gms.games.leaderboard;

public class Leaderboard {
    private final String leaderboardId;

    public Leaderboard(String leaderboardId) {
        this.leaderboardId = leaderboardId;
    }

    public String getLeaderboardId() {
        return leaderboardId;
    }

    public String getDisplayName() {
        return leaderboardId;
    }
}
