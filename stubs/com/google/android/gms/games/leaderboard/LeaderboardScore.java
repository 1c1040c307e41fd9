/*
 * Stand-in for a Play Games leaderboard score (play-services-games), whose service is not here:
 * who holds it, the raw score shown with digit grouping, its tag, time and rank.
 */
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.Player;

import java.text.NumberFormat;

public class LeaderboardScore {
    private final Player holder;
    private final long rawScore;
    private final String scoreTag;
    private final long timestampMillis;
    private final long rank;

    public LeaderboardScore(Player holder, long rawScore, String scoreTag, long timestampMillis, long rank) {
        this.holder = holder;
        this.rawScore = rawScore;
        this.scoreTag = scoreTag;
        this.timestampMillis = timestampMillis;
        this.rank = rank;
    }

    public String getDisplayRank() {
        return String.valueOf(rank);
    }

    public String getDisplayScore() {
        return NumberFormat.getIntegerInstance().format(rawScore);
    }

    public long getRawScore() {
        return rawScore;
    }

    public Player getScoreHolder() {
        return holder;
    }

    public String getScoreHolderDisplayName() {
        return holder.getDisplayName();
    }

    public long getTimestampMillis() {
        return timestampMillis;
    }

    public String getScoreTag() {
        return scoreTag;
    }
}
