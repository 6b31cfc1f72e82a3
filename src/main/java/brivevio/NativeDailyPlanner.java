/*
 * Builds the plan for one daily activity chosen by mode: a readiness record (status, ready flag,
 * ready time, detail text) plus a map of item ids to the quantities to bring. Each mode branch
 * sets the status from the activity observations, the current time in epoch seconds and the stock.
 * A mode that matches no branch keeps the default unknown status. Afterwards every supplied id is
 * marked as managed. Any supply that available stock cannot cover adds a warning, and if the run
 * was ready it is downgraded to blocked with that warning added to its detail.
 */
package brivevio;

import java.util.List;

final class NativeDailyPlanner
{
	/**
	 * time is in epoch seconds, and days are counted as time / 86,400, so each day boundary falls
	 * at 00:00 UTC. cycle may be null and is read only in hespori mode.
	 */
	static NativeFarmPlanner.Plan plan(
		String mode, DailyActivities activities, NativeFarmPlanner.Facts facts,
		NativePatchStates.State cycle)
	{
		NativeFarmPlanner.Plan plan = new NativeFarmPlanner.Plan();
		RunReadiness.Run run = new RunReadiness.Run();
		plan.readiness = run;
		run.mode = mode;
		// These defaults stand whenever a branch finds no usable observation: the status is
		// unknown with one total and a prompt to visit.
		run.total = 1;
		run.status = "unknown";
		run.detail = "Visit to record this activity";
		long time = facts.now;
		NativeStock stock = facts.stock;

		if (mode.equals("miscellania"))
		{
			// Item 5341 is listed for every miscellania run, including a blocked one.
			plan.supplies.put(5341, 1);
			if (!activities.throneComplete)
			{
				blocked(run, "Complete Throne of Miscellania");
			}
			else if (activities.kingdom == null || activities.kingdom.observedAt <= 0 || activities.kingdom.observedAt > time + 30
				|| activities.kingdom.approval < 0 || activities.kingdom.approval > 127
				|| activities.kingdom.coffers < 0 || activities.kingdom.coffers > 7_500_000)
			{
				// No usable kingdom observation; keep the default status.
			}
			else
			{
				// The count is of UTC day boundaries crossed, not of 24-hour spans: an observation
				// at 23:59 and a time of 00:01 give one day. An observation up to 30 seconds in
				// the future is accepted, and max clamps that case to zero.
				long offlineDays = Math.max(0, time / 86_400 - activities.kingdom.observedAt / 86_400);
				int dailyMaintenance = activities.royalComplete ? 75_000 : 50_000;
				double approvalDrainPerDay = activities.royalComplete ? 0.01 : 0.025; // fraction of 127 per day
				// The drain is subtracted in 0–127 units, and the result is then scaled to a
				// percentage. Example: approval 127, four days, royal incomplete: (int)(4 × 0.025
				// × 127) = 12, so 115 × 100 / 127 = 90.
				int approval = Math.max(0, activities.kingdom.approval - (int) (offlineDays * approvalDrainPerDay * 127.0)) * 100 / 127;
				int coffers = activities.kingdom.coffers;
				// Each simulated day removes the smaller of the maintenance and a tenth of the
				// coffers, so the coffers never go negative. Example: 1,000,000 with 50,000
				// maintenance falls to 950,000 after day one. The loop is capped at 10,000 days.
				for (int day = 0; day < Math.min(offlineDays, 10_000); day++)
				{
					coffers -= Math.min(dailyMaintenance, coffers / 10);
				}
				run.approval = approval;
				run.coffers = coffers;
				run.kingdomEstimated = offlineDays > 0;
				// Ready to visit while approval or coffers still need topping up.
				boolean ready = approval < 100 || coffers < dailyMaintenance * 11;
				run.status = ready ? "ready" : "waiting";
				run.ready = ready ? 1 : 0;
				// When waiting, the run becomes ready at the next UTC midnight.
				run.readyAt = ready ? 0 : (time / 86_400 + 1) * 86_400;
				// Raking aims for 17 days of maintenance and funding for 11. Example: maintenance
				// 75,000 and coffers 500,000 give raking 775,000 and funding 325,000.
				int raking = Math.max(0, dailyMaintenance * 17 - coffers);
				int funding = Math.max(0, dailyMaintenance * 11 - coffers);
				// Item 995 is listed only when some is accessible, and either funding is short or
				// the full raking amount is on hand. The quantity is capped at what is accessible.
				if (raking > 0 && stock.accessible(995) > 0 && (funding > 0 || stock.accessible(995) >= raking))
				{
					plan.supplies.put(995, Math.min(raking, stock.accessible(995)));
				}
				if (funding > stock.accessible(995))
				{
					// If accessible item 995 cannot cover funding, the run stays worth a visit
					// (partial) only while approval is under 100.
					run.status = approval < 100 ? "partial" : "blocked";
					run.ready = approval < 100 ? 1 : 0;
				}
				run.detail = (run.kingdomEstimated ? "Estimated: " : "Observed: ") + approval + "% approval; "
					+ String.format("%,d", coffers) + " gp. Rake to 100%, then visit Ghrim upstairs to collect and fund the kingdom.";
			}
		}
		else if (mode.equals("zaff"))
		{
			if (activities.zaffTier <= 0)
			{
				blocked(run, "Complete and claim Varrock Easy diary");
			}
			else
			{
				// zaffTier indexes the count: tier 3 gives 60 staves and 420,000 of item 995.
				int count = new int[] {0, 15, 30, 60, 120}[activities.zaffTier];
				plan.supplies.put(995, count * 7_000);
				// A claim counts only if it happened on today's UTC day number.
				boolean claimed = activities.zaffClaimedDay == time / 86_400;
				run.status = claimed ? "waiting" : "ready";
				run.ready = claimed ? 0 : 1;
				run.readyAt = claimed ? (time / 86_400 + 1) * 86_400 : 0;
				run.detail = count + " noted battlestaves; " + String.format("%,d", count * 7_000)
					+ " gp. Use Zaff's discounted barrel. Resets at 00:00 UTC.";
			}
		}
		else if (mode.equals("tears"))
		{
			if (!activities.tearsComplete)
			{
				blocked(run, "Complete Tears of Guthix");
			}
			else if (activities.tears != null && activities.tears.journalObservedAt > 0 && activities.tears.journalObservedAt <= time
				&& activities.tears.journalDays >= 1 && activities.tears.journalDays <= 7
				&& activities.tears.journalObservedAt >= Math.max(activities.tears.eligibleAt, activities.tears.lastPlayed))
			{
				// The journal estimate is its observation time plus journalDays whole days. The
				// reading is accepted only if taken no earlier than the latest eligibility or
				// play.
				long availableAt = activities.tears.journalObservedAt + activities.tears.journalDays * 86_400L;
				// After the estimated time passes, the status goes back to unknown rather than
				// ready, because the journal alone does not confirm eligibility.
				run.status = time < availableAt ? "waiting" : "unknown";
				run.readyAt = time < availableAt ? availableAt : 0;
				run.detail = "Quest-journal estimate; reopen it or use Juna's reminder to confirm eligibility.";
			}
			else if (activities.tears != null && activities.tears.eligibleAt > 0 && activities.tears.eligibleAt <= time
				&& time - activities.tears.eligibleAt < 86_400)
			{
				// Juna's confirmation counts as ready for 24 hours from eligibleAt.
				run.status = "ready";
				run.ready = 1;
				run.detail = "Juna confirmed eligibility.";
			}
			else if (activities.tears != null && activities.tears.lastPlayed > 0 && activities.tears.lastPlayed <= time)
			{
				// The fallback waits seven days plus 120 seconds after the last observed play, and
				// then needs 100,000 XP or one quest point gained since then. Example: 60,000 XP
				// gained and no new quest point gives blocked.
				long availableAt = activities.tears.lastPlayed + 7 * 86_400L + 120;
				boolean thresholdMet = activities.totalXp - activities.tears.xp >= 100_000
					|| activities.questPoints - activities.tears.qp >= 1;
				run.status = time < availableAt ? "waiting" : thresholdMet ? "ready" : "blocked";
				run.ready = run.status.equals("ready") ? 1 : 0;
				run.readyAt = time < availableAt ? availableAt : 0;
				run.detail = "Since the observed visit: " + Math.max(0, activities.totalXp - activities.tears.xp)
					+ "/100,000 XP or " + Math.max(0, activities.questPoints - activities.tears.qp) + "/1 quest point. Mobile visits are not observed.";
			}
			// Picks the first accessible id in this preference order, or 4550 when none is
			// accessible.
			int bowl = List.of(13140, 13139, 13138, 13137, 20720, 29777, 4702, 4550, 9065).stream()
				.filter(item -> stock.accessible(item) > 0).findFirst().orElse(4550);
			plan.supplies.put(bowl, 1);
			// Appended after every branch, so it also follows a blocked message or the default
			// prompt.
			run.detail += " Empty weapon and shield slots for the bowl. Bring a safe light source when walking through the swamp caves.";
		}
		else if (mode.equals("hespori"))
		{
			// Item 952 is listed even when the farming level blocks the run.
			plan.supplies.put(952, 1);
			if (facts.farming < 65)
			{
				blocked(run, "65 Farming required");
			}
			else
			{
				// Without a known cycle, the status stays unknown.
				if (cycle != null && cycle.known)
				{
					boolean growing = cycle.growing(time);
					run.status = growing ? "waiting" : "ready";
					run.ready = growing ? 0 : 1;
					run.readyAt = growing ? cycle.readyAt : 0;
					run.detail = growing ? "Hespori growing" : "Check the cave: fight if mature, then clear and replant. Keep your saved combat gear, food and poison protection.";
				}
				if (stock.available(22875) > 0)
				{
					plan.supplies.put(22875, 1);
				}
				// 22883 and a second item 5341 are added only at farming 76 or higher, with 22883
				// in stock, when the anima patch is unobserved or not alive.
				if (facts.farming >= 76 && stock.available(22883) > 0
					&& (activities.anima == null || !AnimaState.alive(activities.anima.value)))
				{
					plan.supplies.put(22883, 1);
					plan.supplies.put(5341, 1);
					run.detail += " Bring one Iasor seed before the fight; replace only dead/empty anima, preserving living or withering plants.";
				}
				// A due anima patch overrides a growing wait. The run becomes ready if 22883 is
				// available, otherwise blocked, and the detail is replaced.
				if (activities.anima != null && AnimaState.due(activities.anima.value) && run.status.equals("waiting"))
				{
					run.status = stock.available(22883) > 0 ? "ready" : "blocked";
					run.ready = run.status.equals("ready") ? 1 : 0;
					run.detail = "Hespori is growing; the anima patch needs replanting.";
				}
			}
		}

		if (mode.equals("hespori"))
		{
			// Hespori manages these four ids whether or not they were supplied.
			plan.managedIds.addAll(List.of(22883, 22875, 5341, 952));
		}
		plan.managedIds.addAll(plan.supplies.keySet());
		for (var need : plan.supplies.entrySet())
		{
			if (stock.available(need.getKey()) < need.getValue())
			{
				plan.warnings.add("Need " + need.getValue() + " " + facts.itemName.apply(need.getKey()));
				// Only a ready run is downgraded. Waiting or partial runs keep their status but
				// still carry the warning, which is the one just added.
				if (run.status.equals("ready"))
				{
					blocked(run, run.detail + " " + plan.warnings.get(plan.warnings.size() - 1));
				}
			}
		}
		return plan;
	}

	/**
	 * Sets blocked status with no ready flag and replaces the detail text.
	 */
	private static void blocked(RunReadiness.Run run, String detail)
	{
		run.status = "blocked";
		run.ready = 0;
		run.detail = detail;
	}
}
