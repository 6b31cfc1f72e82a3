/*
 * Holds a per-account snapshot of farm-run and daily-activity readiness, checks its shape and age,
 * and turns each run into caption text and a colour. validate is the full check, while run and
 * withBirdhouseTimers only rely on fresh, which accepts a generatedAt from 120 seconds before to
 * 30 seconds after now. withBirdhouseTimers returns a new snapshot and never changes this one, so
 * callers must use its result.
 */
package brivevio;

import renroro.MainAccountIdentity;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Account snapshot of run readiness per mode; validated and checked for freshness on read. */
final class RunReadiness {
    int schema;
    String account;
    long generatedAt;
    List<Run> runs;

    static final class Run {
        String mode;
        String status;
        int ready;
        int total;
        long readyAt;
        String detail;
        String strategy;
        Integer approval;
        Integer coffers;
        boolean kingdomEstimated;
    }

    /**
     * Throws on the first broken rule instead of dropping bad entries. Four to eight runs are
     * allowed because the four farm modes are required and no mode may repeat, so a snapshot holds
     * at most four daily activities.
     */
    void validate(String expectedAccount, long now) {
        if (schema != 1 || !MainAccountIdentity.sameAccount(expectedAccount, account) || !fresh(now)
                || runs == null || runs.size() < 4 || runs.size() > 8) throw new IllegalArgumentException("Invalid run timers");
        Set<String> seen = new HashSet<>();
        for (Run r : runs) {
            // seen.add returns false for a mode already met, so duplicates are rejected along with
            // unknown modes and statuses.
            if (r == null || !(Set.of("prayer", "trees", "birdhouse", "contract").contains(r.mode)
                    || DailyActivities.isActivity(r.mode)) || !seen.add(r.mode)
                    || !Set.of("ready", "partial", "waiting", "blocked", "unknown").contains(r.status)
                    || r.ready < 0 || r.total < r.ready || r.total > 40 || r.readyAt < 0
                    || r.detail == null || r.detail.length() > 4000
                    || (r.strategy != null && r.strategy.length() > 8000)
                    || (r.approval != null && (r.approval < 0 || r.approval > 100))
                    || (r.coffers != null && (r.coffers < 0 || r.coffers > 7_500_000))) {
                throw new IllegalArgumentException("Invalid run readiness");
            }
        }
        if (!seen.containsAll(Set.of("prayer", "trees", "birdhouse", "contract"))) throw new IllegalArgumentException("Missing farm readiness");
    }

    boolean fresh(long now) {
        // Example: with now at 1000, a generatedAt from 880 through 1030 is fresh; 879 is too old
        // and 1031 is too far ahead.
        return generatedAt >= now - 120 && generatedAt <= now + 30;
    }

    Run run(String mode, long now) {
        // Returns null both for a stale snapshot and for a mode it does not hold, so a caller
        // cannot tell these apart.
        return fresh(now) ? runs.stream().filter(r -> mode.equals(r.mode)).findFirst().orElse(null) : null;
    }

    /** Overlays the live birdhouse varp timers (1626-1629) onto the snapshot's birdhouse run. */
    RunReadiness withBirdhouseTimers(Map<Integer, String> timers, long now) {
        if (!fresh(now) || runs == null) return this;
        int ready = 0, seen = 0;
        long maxUnservicedReadyAt = 0;
        // Each value should be two numbers joined by a colon. Malformed, out-of-range or future
        // entries are skipped and do not count toward seen. The catch sits inside the loop, so one
        // bad number skips only its own varp.
        for (int varp = 1626; varp <= 1629; varp++) try {
            String value = timers.get(varp);
            String[] parts = value == null ? new String[0] : value.split(":");
            if (parts.length != 2) continue;
            int stage = Integer.parseInt(parts[0]); long placedAt = Long.parseLong(parts[1]);
            if (stage < 0 || stage > 27 || placedAt <= 0 || placedAt > now) continue;
            seen++;
            // Example: at now 5000, "3:1000" is seeded and 4000 has passed, so it counts as
            // ready; "6:4500" has not reached 7500, so readyAt becomes 7500; any stage that is 0 or
            // not a multiple of 3 always counts as ready.
            boolean seeded = stage > 0 && stage % 3 == 0, serviced = seeded && placedAt + 3000 <= now;
            if (seeded && !serviced) maxUnservicedReadyAt = Math.max(maxUnservicedReadyAt, placedAt + 3000);
            else ready++;
        } catch (NumberFormatException ignored) { }
        RunReadiness updated = new RunReadiness();
        updated.schema = schema; updated.account = account; updated.generatedAt = generatedAt; updated.runs = new ArrayList<>();
        for (Run run : runs) {
            if (!"birdhouse".equals(run.mode)) { updated.runs.add(run); continue; }
            Run b = new Run();
            // Taking the smaller count means live data can lower the snapshot's ready count but
            // never raise it.
            b.mode = run.mode; b.status = run.status; b.total = run.total; b.ready = Math.min(run.ready, ready);
            b.readyAt = maxUnservicedReadyAt; b.detail = run.detail; b.strategy = run.strategy;
            if (seen != 4) {
                b.ready = 0; b.status = "unknown"; b.detail = "Waiting for complete native birdhouse observations.";
            } else if (!("blocked".equals(run.status) || "unknown".equals(run.status))) {
                if (ready == 0) b.status = "waiting";
                else if (b.ready > 0 && b.ready < b.total) b.status = "partial";
                // Only the first line of the snapshot detail is replaced; everything from its
                // first line break onward is kept.
                b.detail = ready + "/4 houses ready to service (live Time Tracking)"
                        + (run.detail != null && run.detail.contains("\n") ? run.detail.substring(run.detail.indexOf('\n')) : "");
            }
            updated.runs.add(b);
        }
        return updated;
    }

    static String caption(Run run, long now) {
        if (run == null) return "Timers unavailable";
        String state = DailyActivities.isActivity(run.mode)
                ? ("ready".equals(run.status) ? "Ready"
                : "partial".equals(run.status) ? run.ready + "/" + run.total + " ready"
                : "blocked".equals(run.status) ? "Check requirements" : "unknown".equals(run.status) ? "Unobserved" : "Waiting")
                : ("ready".equals(run.status) ? run.ready + "/" + run.total + " ready"
                : "partial".equals(run.status) ? run.ready + "/" + run.total + " ready"
                : "blocked".equals(run.status) ? "Prepare supplies" : "unknown".equals(run.status) ? "Visit to check timers" : "Growing");
        if (run.readyAt > now) {
            long left = run.readyAt - now;
            // Example: 3725 seconds left shows "1h 02m", and 125 seconds shows "2m 05s".
            return state + " · " + (left >= 3600 ? String.format("%dh %02dm", left / 3600, left / 60 % 60)
                    : String.format("%dm %02ds", left / 60, left % 60));
        }
        // A readyAt that has passed shows as refreshing. With no readyAt, a waiting run shows that
        // it has no ready stops.
        return run.readyAt > 0 ? state + " · refreshing" : ("waiting".equals(run.status) ? "No ready stops" : state);
    }
    static String kingdomSummary(Run run) {
        if (run == null || !"miscellania".equals(run.mode)) return "";
        String approx = run.kingdomEstimated ? "~" : "";
        return (run.approval == null ? "Approval unknown" : approx + run.approval + "% approval") + "<br>"
                + (run.coffers == null ? "Coffers unknown" : approx + compactCoins(run.coffers) + " gp") + "<br>";
    }
    static String compactCoins(int coins) {
        // Locale.ROOT keeps a dot as the decimal mark. Example: 1,234,567 gives "1.23m", and
        // 45,600 gives "45k" because the thousands case truncates by integer division.
        return coins >= 1_000_000 ? String.format(Locale.ROOT, "%.2fm", coins / 1_000_000.0) : coins >= 1_000 ? coins / 1_000 + "k" : Integer.toString(coins);
    }

    static Color color(Run run) {
        if (run == null) return Color.LIGHT_GRAY;
        if ("ready".equals(run.status)) return new Color(112, 218, 129);
        if ("partial".equals(run.status)) return new Color(255, 191, 91);
        if ("blocked".equals(run.status)) return new Color(243, 151, 151);
        return Color.LIGHT_GRAY;
    }
}
