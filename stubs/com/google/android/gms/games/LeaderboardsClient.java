/*
 * Stand-in for Play Games' leaderboards client (play-services-games), whose service is not here:
 * the process keeps each player's best score (higher is better) per leaderboard id, with its tag
 * and time, and the loads rank them. Every player kept here counts as a friend and the time span
 * is all time, as this stand-in keeps no social graph nor history. A load fails with a network
 * error while the device has no active network. The leaderboard screens are not here: their
 * intents only name the leaderboard.
 */
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LeaderboardsClient {
    /**
     * Best score per player id, per leaderboard id.
     */
    private static HashMap<String, HashMap<String, LeaderboardScore>> bestScores = null;

    private final Context context;
    private final Player player;

    LeaderboardsClient(Context context, GoogleSignInAccount account) {
        this.context = context;
        player = new Player(account.getId(), account.getDisplayName());
    }

    /** The result, or a network error while the device is offline. */
    private <T> Task<T> answer(T result) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network != null && network.isConnectedOrConnecting())
            return Tasks.forResult(result);
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.NETWORK_ERROR)));
    }

    public static class LeaderboardScores {
        private final Leaderboard leaderboard;
        private final LeaderboardScoreBuffer scores;

        LeaderboardScores(Leaderboard leaderboard, LeaderboardScoreBuffer scores) {
            this.leaderboard = leaderboard;
            this.scores = scores;
        }

        public Leaderboard getLeaderboard() {
            return leaderboard;
        }

        public LeaderboardScoreBuffer getScores() {
            return scores;
        }
    }

    private static HashMap<String, LeaderboardScore> board(String leaderboardId) {
        if (bestScores == null)
            bestScores = new HashMap<>();
        return bestScores.computeIfAbsent(leaderboardId, id -> new HashMap<>());
    }

    /**
     * The leaderboard's scores, best first, ranked (equal scores share a rank).
     */
    private static List<LeaderboardScore> ranked(String leaderboardId) {
        List<LeaderboardScore> sorted = new ArrayList<>(board(leaderboardId).values());
        sorted.sort((a, b) -> Long.compare(b.getRawScore(), a.getRawScore()));
        List<LeaderboardScore> ranked = new ArrayList<>();
        long rank = 0;
        for (int i = 0; i < sorted.size(); i++) {
            LeaderboardScore score = sorted.get(i);
            if (i == 0 || score.getRawScore() != sorted.get(i - 1).getRawScore())
                rank = i + 1;
            ranked.add(new LeaderboardScore(score.getScoreHolder(), score.getRawScore(), score.getScoreTag(), score.getTimestampMillis(), rank));
        }
        return ranked;
    }

    public void submitScore(String leaderboardId, long score, String scoreTag) {
        LeaderboardScore best = board(leaderboardId).get(player.getPlayerId());
        if (best == null || score > best.getRawScore())
            board(leaderboardId).put(player.getPlayerId(), new LeaderboardScore(player, score, scoreTag, System.currentTimeMillis(), 0));
    }

    public Task<AnnotatedData<LeaderboardScore>> loadCurrentPlayerLeaderboardScore(String leaderboardId, int span, int leaderboardCollection) {
        LeaderboardScore mine = null;
        for (LeaderboardScore score : ranked(leaderboardId))
            if (score.getScoreHolder().getPlayerId().equals(player.getPlayerId()))
                mine = score;
        return answer(new AnnotatedData<>(mine));
    }

    public Task<AnnotatedData<LeaderboardScores>> loadTopScores(String leaderboardId, int span, int leaderboardCollection, int maxResults) {
        List<LeaderboardScore> ranked = ranked(leaderboardId);
        LeaderboardScoreBuffer buffer = new LeaderboardScoreBuffer(ranked.subList(0, Math.min(maxResults, ranked.size())));
        return answer(new AnnotatedData<>(new LeaderboardScores(new Leaderboard(leaderboardId), buffer)));
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS"));
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES")
                .putExtra("com.google.android.gms.games.LEADERBOARD_ID", leaderboardId));
    }
}
