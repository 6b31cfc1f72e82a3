/*
 * Runs a guided farming run on the RuneLite client thread. NativeRunEngine builds a RoutePlan, and
 * a RunProgress tracks the player's place in it and is saved per RuneScape profile. On each game
 * tick the plugin reads patch states, advances the step, and asks the Shortest Path plugin to walk
 * to the current target through PluginMessage events in the "shortestpath" namespace. Panel
 * callbacks are moved onto the client thread with clientThread.invokeLater, and render copies
 * state there before handing it to the Swing thread. Daily activities use a separate ActivityRoute
 * target, and any path the user sets by hand makes the plugin give up its own route.
 */
package brivevio;

import com.google.gson.Gson;
import com.google.inject.Provides;

import renroro.MainAccountIdentity;

import java.awt.Dialog;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.inject.Inject;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import net.runelite.api.ChatMessageType;
import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.Skill;
import net.runelite.api.WidgetNode;
import net.runelite.api.coords.WorldPoint;
import net.runelite.api.events.ChatMessage;
import net.runelite.api.events.GameStateChanged;
import net.runelite.api.events.GameTick;
import net.runelite.api.events.ItemContainerChanged;
import net.runelite.api.events.MenuOptionClicked;
import net.runelite.api.events.VarbitChanged;
import net.runelite.client.RuneLite;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.config.RuneScapeProfileType;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.events.ConfigChanged;
import net.runelite.client.events.PluginMessage;
import net.runelite.client.game.SkillIconManager;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;
import net.runelite.client.plugins.PluginManager;
import net.runelite.client.plugins.timetracking.TimeTrackingPlugin;
import net.runelite.client.ui.ClientToolbar;
import net.runelite.client.ui.NavigationButton;
import net.runelite.client.ui.overlay.OverlayManager;
import net.runelite.client.util.ImageUtil;
import net.runelite.client.util.Text;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@PluginDescriptor(
	name = "Farm Run Companion",
	description = "Account-specific farm plans, supplies, timers and Shortest Path guidance",
	tags = {"farming", "herb", "tree", "birdhouse", "timer", "route"},
	enabledByDefault = true
)
public final class BriveVioPlugin extends Plugin
{
	private static final Logger log = LoggerFactory.getLogger(BriveVioPlugin.class);
	// Config group used both for global keys ("nativeAuthority", "waitForCompost") and for
	// per-profile keys ("progress", "tearsObservation").
	private static final String GROUP = "farmruncompanion";

	@Inject private Client client;
	@Inject private NativeAccountStore nativeStock;
	// Created in startUp rather than injected, so it is null until the first start and handlers
	// check it before use.
	private NativeRunEngine nativeEngine;
	@Inject private ClientThread clientThread;
	@Inject private EventBus eventBus;
	@Inject private ConfigManager configManager;
	@Inject private BriveVioConfig config;
	@Inject private CompanionPatchReader patches;
	@Inject private ClientToolbar toolbar;
	@Inject private SkillIconManager icons;
	@Inject private PluginManager plugins;
	@Inject private Gson gson;
	@Inject private PatchGuidance guidance;
	@Inject private BriveVioOverlay overlay;
	@Inject private OverlayManager overlays;

	// Filled on each tick by guidance.read and cleared at the start of every tick and on game
	// state changes; highlight() filters it further before anyone sees it.
	private PatchGuidance.Highlight highlight;
	private BriveVioPanel panel;
	private NavigationButton navigation;
	// The current run. save() stores it as JSON under the per-profile "progress" key, and
	// onGameTick reloads it whenever the RuneScape profile changes.
	private RunProgress progress;
	// Only created when MainAccountIdentity matches the logged-in player, so it is null for other
	// accounts and every use checks for null.
	private RouteProgressExport progressExport;
	private final ZaffTracker zaffTracker = new ZaffTracker();
	private final TearsJournal tearsJournal = new TearsJournal();
	// RuneScape profile key that progress belongs to; save() writes only while it still equals the
	// current key, so a run is never stored under another account.
	private String profile;
	// The pending fields hold a setup selection that could not open yet, together with the profile
	// key and the Inventory Setups selection at that moment; finishPendingSelection retries only
	// while both are unchanged.
	private String pendingSetupMode;
	private String pendingSetupProfile;
	private String pendingSetupBaseline;
	// Mode whose Tree Run preparation is still running; each tick copies its preparation status
	// into message until a new load or logout clears it.
	private String preparingMode;
	private String message = "No active run";
	// True only while post() is sending, so onPluginMessage can tell this plugin's own path and
	// clear messages from other plugins' messages.
	private boolean active, loading, posting;
	// Volatile because the Swing callback in startUp reads it while startUp and shutDown write it
	// from another thread.
	private volatile boolean enabled;
	// generation goes up whenever a load or route is abandoned and is part of each target query
	// id. readyAfterTick is the tick before which patch reading and direction updates wait.
	// contractChangedTicks counts consecutive ticks with a changed contract. lastRegion starts at
	// -1 so the first tick always counts as a region change.
	private int generation, readyAfterTick, contractChangedTicks, lastRegion = -1;
	// Patch most recently sent as a path target; routeTarget compares by identity so the same
	// patch is not sent twice.
	private RoutePlan.Patch lastTarget;
	// When non-null, onGameTick handles only this daily-activity destination and returns before
	// any run logic.
	private ActivityRoute activityTarget;
	private String activityProfile;
	private String targetQuery;
	private RunReadiness readiness;
	// Changes the Shortest Path pathfinder config by reflection; restored on logout, on shutdown
	// and whenever the account stops matching.
	private final ArdougnePathGate ardougnePathGate = new ArdougnePathGate();
	// Once set, updateArdougneGate stops trying until the next startUp resets it.
	private boolean ardougneGateFailed;

	@Provides
	BriveVioConfig provideConfig(ConfigManager configManager)
	{
		return configManager.getConfig(BriveVioConfig.class);
	}

	// Order matters: trackers and state are reset and enabled is set before the engine is created
	// and the overlay added. On a restart invalidatePlan reaches the previous engine just before
	// it is replaced. The panel and toolbar button are built later on the Swing thread.
	@Override
	protected void startUp()
	{
		ardougneGateFailed = false;
		zaffTracker.reset();
		tearsJournal.reset();
		enabled = true;
		readiness = null;
		invalidatePlan();
		nativeStock.reset();
		configManager.setConfiguration(GROUP, "nativeAuthority", true);
		nativeEngine = new NativeRunEngine(
			client,
			configManager,
			plugins,
			gson,
			eventBus::post);
		overlays.add(overlay);

		SwingUtilities.invokeLater(() ->
		{
			// shutDown may run before this queued task does; without this check a panel would be
			// added after the plugin stopped.
			if (!enabled)
			{
				return;
			}
			// Each panel callback queues its action onto the client thread, because the actions
			// read client state and change run fields that the tick handler also uses.
			panel = new BriveVioPanel(
				mode -> clientThread.invokeLater(() -> startRun(mode)),
				mode -> clientThread.invokeLater(() -> selectRun(mode)),
				() -> clientThread.invokeLater(this::togglePause),
				() -> clientThread.invokeLater(this::previous),
				() -> clientThread.invokeLater(this::skip),
				() -> clientThread.invokeLater(this::endRun),
				wait -> configManager.setConfiguration(GROUP, "waitForCompost", wait));
			navigation = NavigationButton.builder()
				.tooltip("Farm Run Companion")
				.icon(ImageUtil.resizeImage(icons.getSkillImage(Skill.FARMING), 24, 24))
				.panel(panel)
				.priority(7)
				.build();
			toolbar.addNavigation(navigation);
			panel.configure(() -> clientThread.invokeLater(this::openPreferences));
			// The first render is queued back onto the client thread because it reads config and
			// progress there.
			clientThread.invokeLater(this::render);
		});
	}

	@Override
	protected void shutDown()
	{
		// Restoring the gate touches Shortest Path state, so it is queued on the client thread
		// like the field resets below.
		clientThread.invokeLater(this::restoreArdougneGate);
		enabled = false;
		if (nativeEngine != null)
		{
			nativeEngine.reset();
		}
		nativeStock.reset();
		if (progressExport != null)
		{
			progressExport.close();
			progressExport = null;
		}
		highlight = null;
		overlays.remove(overlay);
		// Raising generation makes any target query already sent stale.
		generation++;
		readiness = null;
		clientThread.invokeLater(() ->
		{
			active = false;
			clearPath();
			progress = null;
			profile = null;
		});
		SwingUtilities.invokeLater(() ->
		{
			if (navigation != null)
			{
				toolbar.removeNavigation(navigation);
			}
			panel = null;
		});
	}

	// Only logged-in standard-profile worlds with a local player count. Every action tied to the
	// account checks this first, because progress and config are stored per profile.
	private boolean accountMatches()
	{
		return client.getGameState() == GameState.LOGGED_IN
			&& client.getLocalPlayer() != null
			&& RuneScapeProfileType.getCurrent(client) == RuneScapeProfileType.STANDARD;
	}

	private boolean pathPluginEnabled()
	{
		// Matched by class name, so there is no compile-time dependency on Shortest Path. It
		// checks isPluginEnabled, while timeTrackingEnabled checks isPluginActive.
		return plugins.getPlugins().stream().anyMatch(plugin -> plugin.getClass().getName()
			.equals("shortestpath.ShortestPathPlugin") && plugins.isPluginEnabled(plugin));
	}

	private boolean timeTrackingEnabled()
	{
		return plugins.getPlugins().stream().anyMatch(plugin -> plugin instanceof TimeTrackingPlugin
			&& plugins.isPluginActive(plugin));
	}

	static String setupName(String mode)
	{
		// Maps panel mode keys to setup names; "prayer" is the herb run. Any other key, including
		// the plan mode "herbs", throws IllegalArgumentException.
		return switch (mode)
		{
			case "prayer" -> "Herb Run";
			case "trees" -> "Tree Run";
			case "birdhouse" -> "Birdhouse Run";
			case "contract" -> "Farming Contract";
			case "miscellania" -> "Miscellania";
			case "tears" -> "Tears of Guthix";
			case "zaff" -> "Zaff Battlestaves";
			case "hespori" -> "Hespori";
			default -> throw new IllegalArgumentException("Unknown run");
		};
	}

	private String activeSetupName()
	{
		// EventBus.post calls subscribers synchronously, so the map can be read right after the
		// call; if no subscriber fills "activeSetup", an empty string is returned.
		Map<String, Object> data = new HashMap<>();
		eventBus.post(new PluginMessage("inventory-setups", "get-active-setup", data));
		return Objects.toString(data.get("activeSetup"), "");
	}

	private boolean activateSetup(String mode)
	{
		// Cleared first so that a success, or a failure of another kind, drops any older pending
		// selection.
		pendingSetupMode = null;
		try
		{
			String name = nativeEngine.applySetup(mode);
			eventBus.post(new PluginMessage("inventory-setups", "view", Map.of("setup", name)));
			return true;
		}
		catch (RuntimeException ex)
		{
			message = Objects.toString(ex.getMessage(), "Setup unavailable");
			// Only these two "still working" failures are retried; the profile key and current
			// setup name are recorded so finishPendingSelection can tell whether the user moved
			// on.
			if (message.startsWith("Comparing account routes") || message.startsWith("Preparing account travel supplies"))
			{
				pendingSetupMode = mode;
				pendingSetupProfile = configManager.getRSProfileKey();
				pendingSetupBaseline = activeSetupName();
				message += "; the selected setup will open when ready";
			}
			return false;
		}
	}

	// Called every fifth tick. It gives up if the profile changed or the user opened another setup
	// in the meantime; otherwise activateSetup retries and may arm the pending selection again.
	private void finishPendingSelection()
	{
		if (pendingSetupMode == null)
		{
			return;
		}
		if (!Objects.equals(pendingSetupProfile, configManager.getRSProfileKey())
			|| !Objects.equals(pendingSetupBaseline, activeSetupName()))
		{
			pendingSetupMode = null;
			return;
		}
		String mode = pendingSetupMode;
		if (activateSetup(mode))
		{
			if (DailyActivities.isActivity(mode))
			{
				selectActivity(mode);
			}
			else
			{
				message = setupName(mode) + " selected; press Start new run";
			}
		}
	}

	// Current preferences and farming level are read on the client thread before the modeless
	// dialog is built on the Swing thread. profileKey is captured now, so a later save always
	// targets the profile that was open when the dialog appeared.
	private void openPreferences()
	{
		if (!accountMatches() || configManager.getRSProfileKey() == null)
		{
			message = "Log in to configure this account";
			render();
			return;
		}
		String profileKey = configManager.getRSProfileKey();
		var current = NativePreferences.read(
			configManager,
			gson,
			client.getLocalPlayer().getName());
		int farmingLevel = client.getRealSkillLevel(Skill.FARMING);
		SwingUtilities.invokeLater(() ->
		{
			if (panel == null)
			{
				return;
			}
			var dialog = new JDialog(
				SwingUtilities.getWindowAncestor(panel),
				"Farming preferences",
				Dialog.ModalityType.MODELESS);
			dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			dialog.setContentPane(new NativePreferencesPanel(
				current,
				farmingLevel,
				choice -> clientThread.invokeLater(() ->
				{
					// A false return from save is reported the same way as a logout, and the
					// dialog stays open.
					if (!accountMatches()
						|| !NativePreferences.save(configManager, gson, profileKey, choice))
					{
						message = "Account changed; settings were not saved";
						render();
						return;
					}
					nativeEngine.invalidate();
					invalidatePlan();
					// A running route was planned with the old preferences, so it is stopped
					// instead of being kept.
					if (active)
					{
						active = false;
						clearPath();
						message = "Preferences saved; start a new run to use them";
					}
					else
					{
						message = "Farming preferences saved";
					}
					SwingUtilities.invokeLater(dialog::dispose);
					render();
				}),
				dialog::dispose));
			dialog.setSize(570, 680);
			dialog.setLocationRelativeTo(panel);
			dialog.setVisible(true);
		});
	}

	// Picks a mode without starting a route. An unfinished load is cancelled and activity
	// directions are dropped. A running route of another plan mode is interrupted, with "prayer"
	// compared as "herbs"; selecting the running mode again keeps it going.
	private void selectRun(String mode)
	{
		preparingMode = null;
		if (!accountMatches() || configManager.getRSProfileKey() == null)
		{
			message = "Log in to load this account’s farming plans";
			render();
			return;
		}
		if (loading)
		{
			generation++;
			loading = false;
			active = false;
			clearPath();
		}
		if (activityTarget != null)
		{
			clearPath();
		}
		if (active && progress != null && !routeMode(mode).equals(progress.plan.mode))
		{
			active = false;
			clearPath();
			progress.interrupt();
		}
		if (activateSetup(mode))
		{
			if (DailyActivities.isActivity(mode))
			{
				selectActivity(mode);
			}
			else
			{
				message = setupName(mode) + " selected" + (active ? "; route running" : "; press Start new run");
			}
		}
		render();
	}

	private void selectActivity(String mode)
	{
		if (!pathPluginEnabled())
		{
			message = setupName(mode) + " selected; enable Shortest Path for directions";
			return;
		}
		// This local shadows the profile field; it only tags the activity target so onGameTick can
		// drop it after a profile switch.
		String profile = configManager.getRSProfileKey();
		if (profile == null)
		{
			message = "Waiting for account profile; select the activity again";
			return;
		}
		activityTarget = new ActivityRoute(mode);
		nativeEngine.configureActivity(activityTarget);
		activityTarget.prepareHespori(
			client.getRealSkillLevel(Skill.FARMING),
			ContractSupplies.carried(client));
		activityProfile = profile;
		targetQuery = null;
		// Clear is sent first so that a path left from an earlier target does not remain next to
		// the new destination.
		post("clear", Map.of());
		post("path", Map.of("target", activityTarget.destination.targets));
		message = "Directions to " + activityTarget.destination.label;
	}

	private static String routeMode(String selection)
	{
		// The panel calls the herb run "prayer" while plans use "herbs"; togglePause maps the
		// other way.
		return "prayer".equals(selection) ? "herbs" : selection;
	}

	@Subscribe
	public void onChatMessage(ChatMessage event)
	{
		if (!accountMatches() || event.getType() != ChatMessageType.GAMEMESSAGE)
		{
			return;
		}
		// A true return means a recorded Ardougne teleport observation changed, so both the plan
		// and the pathfinder gate are refreshed.
		if (ArdougneTeleports.chat(
			event.getMessage(),
			configManager,
			gson,
			client.getLocalPlayer().getName()))
		{
			invalidatePlan();
			updateArdougneGate();
		}
		DailyActivities.chat(event.getMessage(), configManager, gson);
		if (DailyActivities.eligibleMessage(event.getMessage()))
		{
			invalidatePlan();
		}
	}

	private void invalidatePlan()
	{
		if (nativeEngine != null)
		{
			nativeEngine.invalidate();
		}
	}

	private void pollReadiness()
	{
		// Readiness depends on Time Tracking data, so it is null whenever that plugin is inactive
		// or the engine does not exist yet.
		readiness = timeTrackingEnabled() && nativeEngine != null
			? nativeEngine.readiness()
			: null;
	}

	private void startRun(String mode)
	{
		loadRun(mode, false);
	}

	// automatic is true only for contract loop reloads. Those keep progress.contractSkipped, so
	// work skipped with skip() stays out of every rebuilt plan; for example a skipped work key "A"
	// is copied into the new RunProgress. Activity modes go through selectRun instead.
	private void loadRun(String mode, boolean automatic)
	{
		preparingMode = null;
		if (DailyActivities.isActivity(mode))
		{
			selectRun(mode);
			invalidatePlan();
			pollReadiness();
			return;
		}
		if (!accountMatches())
		{
			message = "Log in to load this account’s farming plans";
			render();
			return;
		}
		if (!pathPluginEnabled())
		{
			message = "Enable Shortest Path";
			render();
			return;
		}
		if (!timeTrackingEnabled())
		{
			message = "Enable Time Tracking";
			render();
			return;
		}
		if (configManager.getRSProfileKey() == null)
		{
			message = "Waiting for account profile";
			render();
			return;
		}
		Set<String> contractSkipped = automatic && progress != null
			? new HashSet<>(progress.contractSkipped)
			: new HashSet<>();
		// During an automatic reload active stays true, so the panel still shows a running route
		// while the new plan loads.
		active = automatic;
		clearPath();
		loading = true;
		message = automatic ? "Checking next contract and guild work" : "Loading " + setupName(mode);
		render();
		// Raising generation before planning makes target queries from the old route stale.
		++generation;
		String profile = configManager.getRSProfileKey();
		boolean waitForCompost = config.waitForCompost();
		try
		{
			if (!activateSetup(mode))
			{
				active = false;
				loading = false;
				render();
				return;
			}
			RoutePlan plan = nativeEngine.route(mode, contractSkipped, waitForCompost);
			plan.validate(client.getLocalPlayer().getName(), true);
			CompanionPatchReader.validate(plan);
			this.profile = profile;
			progress = new RunProgress(plan);
			progress.contractSkipped.addAll(contractSkipped);
			contractChangedTicks = 0;
			loading = false;
			// A plan with nothing left to do is loaded but not started; contract plans show the
			// engine's session message instead.
			active = !progress.finished();
			message = active
				? "Running"
				: "contract".equals(mode)
					? Objects.toString(plan.sessionMessage, "Guild work complete")
					: "No plantable stops in this route";
			// Patch reading waits two ticks so the new route does not act on a stale client view.
			readyAfterTick = client.getTickCount() + 2;
			save();
			if (active)
			{
				post("clear", Map.of());
			}
			routeTarget();
			render();
		}
		catch (RuntimeException ex)
		{
			loading = false;
			active = false;
			// Tree Run preparation failures are not final: preparingMode makes each tick show the
			// engine's progress until the user starts again.
			if (Objects.toString(ex.getMessage(), "").startsWith("Tree Run preparation:"))
			{
				preparingMode = mode;
				message = nativeEngine.preparationStatus(mode);
			}
			else
			{
				message = "Route unavailable: " + ex.getMessage();
			}
			render();
		}
	}

	private void togglePause()
	{
		// Pausing during a contract loop reload cancels it by raising generation; otherwise
		// nothing happens while loading or when no unfinished run exists.
		if (loading && progress != null && progress.plan.contractLoop)
		{
			generation++;
			loading = false;
			active = false;
			clearPath();
			message = "Paused";
			render();
			return;
		}
		if (progress == null || progress.finished() || loading)
		{
			return;
		}
		if (!active)
		{
			if (!accountMatches())
			{
				message = "Log in to load this account’s farming plans";
			}
			else if (!pathPluginEnabled())
			{
				message = "Enable Shortest Path";
			}
			else if (!timeTrackingEnabled())
			{
				message = "Enable Time Tracking";
			}
			else
			{
				// Resuming reopens the run's setup using the panel key ("herbs" back to "prayer")
				// and selects that mode in the panel. Patch reading waits two ticks and any
				// foreign path is cleared before the target is re-sent.
				String resumedMode = "herbs".equals(progress.plan.mode)
					? "prayer"
					: progress.plan.mode;
				if (!activateSetup(resumedMode))
				{
					render();
					return;
				}
				SwingUtilities.invokeLater(() ->
				{
					if (panel != null)
					{
						panel.selectMode(resumedMode);
					}
				});
				active = true;
				message = "Running";
				readyAfterTick = client.getTickCount() + 2;
				post("clear", Map.of());
				routeTarget();
			}
		}
		else
		{
			active = false;
			clearPath();
			message = "Paused";
		}
		// Both pausing and resuming interrupt progress, so partial observations of the current
		// step are not carried across the pause.
		progress.interrupt();
		render();
	}

	private void previous()
	{
		if (progress == null || !accountMatches())
		{
			return;
		}
		active = false;
		clearPath();
		// Stepping back always pauses, so the player is not routed away before choosing to resume.
		progress.previous();
		save();
		message = "Paused at previous stop";
		render();
	}

	private void skip()
	{
		if (progress == null || !accountMatches())
		{
			return;
		}
		// In a contract loop the skipped work is recorded by workKey, or by key when workKey is
		// null, so the automatic reload in afterProgress leaves it out.
		if (progress.plan.contractLoop && progress.target() != null)
		{
			RoutePlan.Patch current = progress.target();
			progress.contractSkipped.add(current.workKey == null
				? current.key
				: current.workKey);
		}
		progress.skip();
		save();
		afterProgress();
	}

	private void endRun()
	{
		preparingMode = null;
		generation++;
		loading = false;
		active = false;
		clearPath();
		progress = null;
		if (accountMatches())
		{
			// Saved progress is stored per profile, so it is removed only while a matching account
			// is logged in; otherwise the stored run is kept.
			configManager.unsetRSProfileConfiguration(GROUP, "progress");
		}
		if (accountMatches() && progressExport != null)
		{
			progressExport.capture(null);
		}
		message = "No active run";
		render();
	}

	private void save()
	{
		// Writes only while the run's profile is still current, which keeps a run from being
		// copied into another account's config after a switch.
		if (progress != null && accountMatches()
			&& Objects.equals(profile, configManager.getRSProfileKey()))
		{
			configManager.setRSProfileConfiguration(GROUP, "progress", gson.toJson(progress));
			if (progressExport != null)
			{
				progressExport.capture(progress);
			}
		}
	}

	@Subscribe
	public void onGameStateChanged(GameStateChanged event)
	{
		// Every state change clears the highlight, delays reading by three ticks, forgets the
		// region and interrupts progress. Leaving the world resets stock, engine and loads. Only
		// the login screen also restores the gate, clears every export and forgets the target.
		if (event.getGameState() == GameState.LOGIN_SCREEN)
		{
			restoreArdougneGate();
		}
		if (event.getGameState() != GameState.LOGGED_IN)
		{
			tearsJournal.reset();
		}
		if (activityTarget != null && (event.getGameState() == GameState.LOGIN_SCREEN
			|| event.getGameState() == GameState.LOGGING_IN
			|| event.getGameState() == GameState.HOPPING))
		{
			clearPath();
		}
		if (event.getGameState() == GameState.LOGIN_SCREEN
			|| event.getGameState() == GameState.LOGGING_IN
			|| event.getGameState() == GameState.HOPPING)
		{
			if (nativeEngine != null)
			{
				nativeEngine.reset();
			}
			if (nativeStock != null)
			{
				nativeStock.reset();
			}
			zaffTracker.reset();
			// Raising generation here cancels any load or target query that was started in the
			// previous world or session.
			generation++;
			loading = false;
			active = false;
			contractChangedTicks = 0;
		}
		highlight = null;
		readyAfterTick = client.getTickCount() + 3;
		lastRegion = -1;
		if (event.getGameState() != GameState.LOGGED_IN && progressExport != null)
		{
			progressExport.travel(null);
			progressExport.activities(null);
		}
		if (progress != null)
		{
			progress.interrupt();
		}
		if (event.getGameState() == GameState.LOGIN_SCREEN)
		{
			preparingMode = null;
			if (progressExport != null)
			{
				progressExport.nativeOwner(false, "");
			}
			readiness = null;
			invalidatePlan();
			if (progressExport != null)
			{
				progressExport.contract(null);
				progressExport.travel(null);
				progressExport.activities(null);
			}
			active = false;
			generation++;
			loading = false;
			lastTarget = null;
			targetQuery = null;
			message = "Paused: logged out";
			render();
		}
	}

	@Subscribe
	public void onGameTick(GameTick event)
	{
		highlight = null;
		if (!enabled)
		{
			return;
		}
		// While the account does not match, the run is paused but progress is kept in memory, so
		// it can resume after logging back in to the same profile.
		if (!accountMatches())
		{
			restoreArdougneGate();
			tearsJournal.reset();
			if (activityTarget != null)
			{
				clearPath();
			}
			readiness = null;
			if (progressExport != null)
			{
				progressExport.travel(null);
				progressExport.activities(null);
			}
			if (active)
			{
				active = false;
				lastTarget = null;
				targetQuery = null;
				message = "Paused: account unavailable";
			}
			render();
			return;
		}
		String profile = configManager.getRSProfileKey();
		if (activityTarget != null && !Objects.equals(activityProfile, profile))
		{
			clearPath();
		}
		// Nothing below can run without a profile key, because progress, observations and exports
		// are all stored per profile.
		if (profile == null)
		{
			return;
		}
		updateArdougneGate();
		// On a profile switch all state for the old account is dropped and the new profile's saved
		// run is loaded paused; any failure during validation or restore discards it.
		if (!Objects.equals(this.profile, profile))
		{
			tearsJournal.reset();
			if (progressExport != null)
			{
				progressExport.close();
				progressExport = null;
			}
			if (MainAccountIdentity.matches(client.getLocalPlayer().getName()))
			{
				progressExport = new RouteProgressExport(
					gson,
					RuneLite.RUNELITE_DIR.toPath().resolve("farm-run-companion"));
				progressExport.nativeOwner(true, configManager.getProfile().getName());
			}
			readiness = null;
			invalidatePlan();
			generation++;
			loading = false;
			this.profile = profile;
			active = false;
			progress = null;
			lastTarget = null;
			String saved = configManager.getRSProfileConfiguration(GROUP, "progress");
			if (saved != null)
			{
				try
				{
					progress = gson.fromJson(saved, RunProgress.class);
					progress.plan.validate(client.getLocalPlayer().getName(), false);
					CompanionPatchReader.validate(progress.plan);
					progress.restore();
					message = progress.finished() ? "Run complete" : "Saved run paused";
				}
				catch (Exception ex)
				{
					progress = null;
					message = "Saved route unavailable; start a new run";
				}
			}
		}
		// The engine is refreshed only when the stock tracker reports a tick. A changed storage
		// snapshot first invalidates the cached plan, and any failure resets the engine instead of
		// stopping the tick.
		if (client.getTickCount() >= readyAfterTick && nativeStock.tick())
		{
			if (nativeStock.takeStorageChanged())
			{
				nativeEngine.invalidate();
			}
			try
			{
				nativeEngine.tick(
					nativeStock.snapshot(),
					DailyActivities.read(client, configManager, gson, zaffTracker),
					config.waitForCompost());
			}
			catch (RuntimeException ex)
			{
				nativeEngine.reset();
				readiness = null;
				message = "Native planner: " + ex.getMessage();
				log.debug("Native planning refresh failed", ex);
			}
		}
		// Pending setup retries run on every fifth tick; each retry posts an Inventory Setups
		// message.
		if (client.getTickCount() % 5 == 0)
		{
			finishPendingSelection();
		}
		if (preparingMode != null)
		{
			String status = nativeEngine.preparationStatus(preparingMode);
			if (status != null)
			{
				message = status;
			}
		}
		pollReadiness();
		if (client.getTickCount() >= readyAfterTick)
		{
			// A non-null observation is saved per profile and invalidates the plan, because daily
			// activity planning reads it.
			DailyActivities.Tears observation = tearsJournal.read(
				client,
				System.currentTimeMillis() / 1000L);
			if (observation != null)
			{
				configManager.setRSProfileConfiguration(
					GROUP,
					"tearsObservation",
					gson.toJson(observation));
				if (progressExport != null)
				{
					progressExport.activities(DailyActivities.read(
						client,
						configManager,
						gson,
						zaffTracker));
				}
				invalidatePlan();
			}
		}
		// Export refreshes run every tenth tick. Travel and contract reads that fail clear the
		// matching export instead of leaving old data in place.
		if (progressExport != null && client.getTickCount() % 10 == 0)
		{
			progressExport.nativeOwner(true, configManager.getProfile().getName());
			progressExport.nativePlan(nativeEngine.dashboard());
			progressExport.capture(progress);
			if (client.getTickCount() >= readyAfterTick)
			{
				try
				{
					var travel = DailyTravelState.read(client);
					travel.ardougneFarm = ArdougneTeleports.read(configManager, gson);
					travel.ardougneStatus = travel.ardougneFarm == null
						? "partial"
						: "observed";
					progressExport.travel(travel);
					progressExport.activities(DailyActivities.read(
						client,
						configManager,
						gson,
						zaffTracker));
				}
				catch (RuntimeException ignored)
				{
					progressExport.travel(null);
					progressExport.activities(null);
				}
			}
			if (client.getTickCount() >= readyAfterTick && timeTrackingEnabled())
			{
				try
				{
					progressExport.contract(ContractState.read(client, plugins));
				}
				catch (RuntimeException ignored)
				{
					progressExport.contract(null);
				}
			}
		}
		if (activityTarget != null)
		{
			// Losing Shortest Path drops the activity target entirely, so the user has to select
			// the activity again.
			if (!pathPluginEnabled())
			{
				activityTarget = null;
				activityProfile = null;
				targetQuery = null;
				message = "Directions paused: enable Shortest Path and select the activity again";
			}
			else
			{
				var position = client.getLocalPlayer().getWorldLocation();
				// Region and plane together identify the current area
				int region = position.getRegionID() * 4 + position.getPlane();
				// Planes are 0 to 3, so 4 × region + plane is unique for each region and plane; a
				// change restarts the two-tick wait before directions update.
				if (region != lastRegion)
				{
					lastRegion = region;
					readyAfterTick = client.getTickCount() + 2;
				}
				boolean directionsReady = client.getTickCount() >= readyAfterTick
					&& !client.isInInstancedRegion();
				// When prepareHespori returns true, the destination is posted again and the
				// pending target query is reset.
				if (directionsReady && activityTarget.prepareHespori(
					client.getRealSkillLevel(Skill.FARMING),
					ContractSupplies.carried(client)))
				{
					targetQuery = null;
					post("path", Map.of("target", activityTarget.destination.targets));
					message = "Directions to " + activityTarget.destination.label;
				}
				// A true return from observeAnima invalidates the plan; a completed visit clears
				// the path and ends this tick's handling.
				if ("hespori".equals(activityTarget.mode) && activityTarget.observeAnima(
					directionsReady,
					client.getRealSkillLevel(Skill.FARMING),
					AnimaState.read(client),
					AnimaState.hesporiGrowing(
						configManager,
						System.currentTimeMillis() / 1000L),
					ContractSupplies.carried(client)))
				{
					invalidatePlan();
					if (activityTarget.completed)
					{
						clearPath();
						message = "Hespori replanted; living anima confirmed. Visit complete.";
						render();
						return;
					}
					targetQuery = null;
					post("path", Map.of("target", activityTarget.destination.targets));
					message = "Directions to " + activityTarget.destination.label;
				}
				if (activityTarget.animaSuppliesUnavailable)
				{
					message = "Anima needs replanting, but no Iasor seed is recorded. "
						+ "Open the bank or seed vault, then refresh Hespori.";
				}
				// The Miscellania destination is checked with the player's position and varbit 72;
				// a true return posts the new destination and invalidates the plan.
				if (activityTarget.observeKingdom(
					position,
					directionsReady,
					client.getVarbitValue(72)))
				{
					targetQuery = null;
					post("path", Map.of("target", activityTarget.destination.targets));
					message = "Directions to " + activityTarget.destination.label;
					invalidatePlan();
				}
				queryTarget();
			}
			render();
			return;
		}
		// Everything below applies only to an active, loaded and unfinished run with no activity
		// target.
		if (loading || !active || progress == null || progress.finished())
		{
			render();
			return;
		}
		// When Shortest Path is disabled only lastTarget is forgotten and no clear is sent,
		// because no plugin is listening for it.
		if (!pathPluginEnabled())
		{
			active = false;
			lastTarget = null;
			message = "Paused: Shortest Path disabled";
			render();
			return;
		}
		if (!timeTrackingEnabled())
		{
			active = false;
			clearPath();
			progress.interrupt();
			message = "Paused: Time Tracking disabled";
			render();
			return;
		}
		// A single-step contract route stops if varbit 7961 is zero and varbit 7963 no longer
		// equals the plan's contractId, unless the target is the one ContractState.jane accepts.
		if (!progress.plan.contractLoop
			&& "contract".equals(progress.plan.mode)
			&& !ContractState.jane(progress.target())
			&& client.getVarbitValue(7961) == 0
			&& client.getVarbitValue(7963) != progress.plan.contractId)
		{
			active = false;
			clearPath();
			message = "Contract changed; start a fresh contract route";
			render();
			return;
		}
		var position = client.getLocalPlayer().getWorldLocation();
		// Region and plane together identify the current area
		int region = position.getRegionID() * 4 + position.getPlane();
		// A region change interrupts progress and waits two ticks before patches are read again.
		if (region != lastRegion)
		{
			lastRegion = region;
			readyAfterTick = client.getTickCount() + 2;
			progress.interrupt();
		}
		// Hold off while any non-default interface is open
		for (WidgetNode modal : client.getComponentTable())
		{
			// Each tick this condition holds pushes readyAfterTick forward, so reading resumes two
			// ticks after the last such interface closes.
			if (modal.getModalMode() != 1)
			{
				readyAfterTick = client.getTickCount() + 2;
				progress.interrupt();
				render();
				return;
			}
		}
		if (client.isInInstancedRegion() || client.getTickCount() < readyAfterTick)
		{
			return;
		}
		if (progress.plan.contractLoop)
		{
			// A changed assignment must be seen on two ticks in a row before the loop reloads; for
			// example true then true reaches 2 and reloads, while true then false resets to 0.
			contractChangedTicks = ContractWorkflow.assignmentChanged(
				progress.plan,
				client.getVarbitValue(7963),
				client.getVarbitValue(7964),
				client.getVarbitValue(7961))
					? contractChangedTicks + 1
					: 0;
			if (contractChangedTicks >= 2)
			{
				loadRun("contract", true);
				return;
			}
			RoutePlan.Patch target = progress.target();
			// Checked every tenth tick. A target that needs a higher farming level than the
			// boosted one, when neither item 7178 nor 7180 is carried, makes the loop reload its
			// plan.
			if (target != null
				&& target.farmingLevelRequired > client.getBoostedSkillLevel(Skill.FARMING)
				&& client.getTickCount() % 10 == 0
				&& !"CONTRACT_SUPPLIES".equals(target.type))
			{
				Map<Integer, Integer> levelSupplies = ContractSupplies.carried(client);
				int gardenPies = levelSupplies.getOrDefault(7178, 0)
					+ levelSupplies.getOrDefault(7180, 0);
				if (gardenPies == 0)
				{
					loadRun("contract", true);
					return;
				}
			}
		}
		try
		{
			Map<String, RunProgress.Observation> observations =
				patches.read(client, progress.current().patches);
			// Supply changes and patch observations are combined, and either one counts as
			// progress that must be saved.
			boolean changed = progress.optionalSupplies(
				ContractSupplies.carried(client),
				observations);
			changed |= progress.observe(
				observations,
				config.waitForCompost());
			RoutePlan.Patch target = progress.target();
			if (target != null)
			{
				highlight = guidance.read(
					target,
					observations.get(target.key),
					config.waitForCompost());
				// The leprechaun adjustment uses the stock snapshot and applies only to herb and
				// tree routes.
				if (highlight != null
					&& ("prayer".equals(progress.plan.mode)
					|| "herbs".equals(progress.plan.mode)
					|| "trees".equals(progress.plan.mode)))
				{
					highlight = guidance.leprechaun(highlight, nativeStock.snapshot());
				}
			}
			if (changed)
			{
				save();
				afterProgress();
			}
			else
			{
				render();
			}
		}
		catch (RuntimeException ex)
		{
			// If patch state cannot be read, the run pauses instead of advancing on partial data.
			active = false;
			clearPath();
			progress.interrupt();
			message = "Paused: patch state unavailable";
			render();
			return;
		}
		// Target checks run only once a run target has been posted; the activity branch makes its
		// own checks.
		if (active && lastTarget != null)
		{
			queryTarget();
		}
	}

	private void queryTarget()
	{
		// Every tenth tick, a getTarget request is sent with an id built from generation and tick,
		// such as "farm-run-3-1200". onPluginMessage accepts only the reply with the latest id.
		if (client.getTickCount() % 10 == 0)
		{
			targetQuery = "farm-run-" + generation + "-" + client.getTickCount();
			post("getTarget", Map.of("id", targetQuery));
		}
	}

	// Called after any step change. Active contract loops always rebuild their plan; other runs
	// either finish, or mark a completed contract hand-in when varbit 7961 is above zero and then
	// route to the next target.
	private void afterProgress()
	{
		invalidatePlan();
		if (active && progress.plan.contractLoop)
		{
			loadRun("contract", true);
			return;
		}
		if (progress.finished())
		{
			active = false;
			clearPath();
			message = "contract".equals(progress.plan.mode)
				? "Contract step complete; check the contract timer or start the next step"
				: Objects.toString(progress.plan.sessionMessage, "Run complete");
		}
		else if (active)
		{
			RoutePlan.Patch target = progress.target();
			if (ContractState.jane(target)
				&& client.getVarbitValue(7961) > 0)
			{
				target.contractComplete = 1;
				save();
			}
			routeTarget();
		}
		render();
	}

	private void routeTarget()
	{
		if (!active || progress == null)
		{
			return;
		}
		// Carried supplies are applied with no patch observations, so the target chosen below
		// already reflects what the player holds.
		progress.optionalSupplies(ContractSupplies.carried(client), Map.of());
		RoutePlan.Patch patch = progress.target();
		if (patch == null)
		{
			clearPath();
			return;
		}
		// Sending the same patch object again would restart the path, so it is skipped by
		// identity.
		if (patch == lastTarget)
		{
			return;
		}
		lastTarget = patch;
		targetQuery = null;
		post("path", Map.of("target", patch.targets()));
	}

	private void clearPath()
	{
		// A clear is sent only when this plugin set a path, so a path the user set alone is left
		// in place.
		if (lastTarget != null || activityTarget != null)
		{
			post("clear", Map.of());
		}
		lastTarget = null;
		activityTarget = null;
		activityProfile = null;
		targetQuery = null;
	}

	private void restoreArdougneGate()
	{
		try
		{
			ardougnePathGate.restore();
		}
		catch (ReflectiveOperationException ex)
		{
			log.warn("Unable to restore Ardougne transport compatibility gate", ex);
		}
	}

	// Runs only after the settle delay while the account matches. It fetches Shortest Path's
	// pathfinder config by reflection and applies an upper bound built from the recorded teleport
	// observation and daily travel state. When update reports a change, a path message with an
	// empty target set is posted.
	private void updateArdougneGate()
	{
		if (ardougneGateFailed || !accountMatches() || client.getTickCount() < readyAfterTick)
		{
			return;
		}
		try
		{
			var shortestPath = plugins.getPlugins().stream()
				.filter(plugin -> plugin.getClass().getName()
					.equals("shortestpath.ShortestPathPlugin")
					&& plugins.isPluginEnabled(plugin))
				.findFirst()
				.orElse(null);
			if (shortestPath == null)
			{
				restoreArdougneGate();
				return;
			}
			Object pathfinderConfig = shortestPath.getClass()
				.getMethod("getPathfinderConfig")
				.invoke(shortestPath);
			var observation = ArdougneTeleports.read(configManager, gson);
			var travel = DailyTravelState.read(client);
			if (ardougnePathGate.update(
				pathfinderConfig,
				ArdougneTeleports.upperBound(
					observation,
					travel.ardougneLowBit,
					travel.ardougneDailyLimit)))
			{
				post("path", Map.of("target", Set.of()));
			}
		}
		catch (ReflectiveOperationException | RuntimeException ex)
		{
			// Any reflection or runtime failure disables the gate until the next startUp and
			// restores whatever was already changed.
			ardougneGateFailed = true;
			log.warn("Unsupported Shortest Path Ardougne transport API; compatibility gate not active", ex);
			restoreArdougneGate();
		}
	}

	private void post(String name, Map<String, Object> data)
	{
		posting = true;
		try
		{
			eventBus.post(new PluginMessage("shortestpath", name, data));
		}
		finally
		{
			// Reset in finally, so an exception from a subscriber cannot leave later foreign
			// messages ignored.
			posting = false;
		}
	}

	@Subscribe
	public void onConfigChanged(ConfigChanged event)
	{
		// Any Shortest Path config change is passed to the engine, because travel options feed
		// route planning.
		if (nativeEngine != null && "shortestpath".equals(event.getGroup()))
		{
			nativeEngine.travelChanged();
		}
	}

	@Subscribe
	public void onVarbitChanged(VarbitChanged event)
	{
		nativeStock.varChanged(event);
	}

	@Subscribe
	public void onItemContainerChanged(ItemContainerChanged event)
	{
		// Container contents feed the stock snapshot, so every change also invalidates the cached
		// plan.
		nativeStock.changed(event.getContainerId(), event.getItemContainer());
		if (nativeEngine != null)
		{
			nativeEngine.invalidate();
		}
	}

	@Subscribe
	public void onPluginMessage(PluginMessage event)
	{
		if (nativeEngine != null)
		{
			// The engine sees every plugin message before the checks below, including messages
			// that are not about paths.
			nativeEngine.message(event);
		}
		if (!active && activityTarget == null || !"shortestpath".equals(event.getNamespace()))
		{
			return;
		}
		// Messages this plugin posts itself are not treated as foreign paths
		if (posting && !"currentTarget".equals(event.getName()))
		{
			return;
		}
		boolean foreign = "path".equals(event.getName()) || "clear".equals(event.getName());
		// A reply counts only when its id equals the latest query. If it reports a set, non-empty
		// target that is not within the expected set, the route was replaced: with expected {A,
		// B}, {A} is ours, {C} is foreign, and an empty set is never foreign.
		if ("currentTarget".equals(event.getName()) && targetQuery != null
			&& event.getData() != null && targetQuery.equals(event.getData().get("id"))
			&& (lastTarget != null || activityTarget != null))
		{
			Object reported = event.getData().get("target");
			if (Boolean.TRUE.equals(event.getData().get("set")) && reported instanceof Collection)
			{
				Collection<WorldPoint> expected = activityTarget != null
					? activityTarget.destination.targets
					: lastTarget.targets();
				foreign = !((Collection<?>) reported).isEmpty() && !expected.containsAll((Collection<?>) reported);
			}
		}
		if (foreign)
		{
			yieldPath();
		}
	}

	@Subscribe
	public void onMenuOptionClicked(MenuOptionClicked event)
	{
		if (!active && activityTarget == null)
		{
			return;
		}
		String option = event.getMenuOption();
		String target = Text.removeTags(event.getMenuTarget());
		// These Shortest Path menu options mean the user picked or cleared a path by hand, so the
		// plugin stops routing.
		if (("Set".equals(option)
			&& (target.equals("Target") || target.startsWith("Target ") || target.equals("Start")))
			|| ("Clear".equals(option) && target.equals("Path"))
			|| "Find closest".equals(option))
		{
			yieldPath();
		}
	}

	// Unlike clearPath, no clear is posted, so the user's chosen path stays; raising generation
	// makes any reply to an earlier target query stale.
	private void yieldPath()
	{
		generation++;
		loading = false;
		active = false;
		lastTarget = null;
		activityTarget = null;
		activityProfile = null;
		targetQuery = null;
		if (progress != null)
		{
			progress.interrupt();
		}
		message = "Paused: another path was selected";
		render();
	}

	PatchGuidance.Highlight highlight()
	{
		// Returned only for an active run of the logged-in account and only while the current
		// target is the same patch object the highlight was built for.
		return enabled && active && accountMatches() && progress != null
			&& highlight != null
			&& MainAccountIdentity.sameAccount(progress.plan.account, client.getLocalPlayer().getName())
			&& progress.target() == highlight.patch
			? highlight
			: null;
	}

	private void render()
	{
		// All state is copied here on the client thread and only final locals reach the Swing
		// task. Stop numbers are 1-based, so index 2 of a five-stop plan shows "3 / 5".
		StringBuilder current = new StringBuilder();
		StringBuilder upcoming = new StringBuilder();
		if (progress != null)
		{
			if (!progress.finished())
			{
				RoutePlan.Stop stop = progress.current();
				current.append(progress.index + 1).append(" / ")
					.append(progress.plan.stops.size()).append("  ")
					.append(stop.location).append("\n\n");
				PatchGuidance.Highlight guide = highlight();
				if (guide != null)
				{
					current.append("Next: ").append(guide.instruction).append("\n\n");
				}
				for (RoutePlan.Patch patch : stop.patches)
				{
					current.append(patch.crop).append(": ")
						.append(progress.status(patch)).append("\n");
				}
				current.append("\n").append(stop.travel == null ? "" : stop.travel);
			}
			for (int i = progress.index + 1; i < progress.plan.stops.size(); i++)
			{
				upcoming.append(i + 1).append(". ")
					.append(progress.plan.stops.get(i).location).append("\n");
			}
		}
		String text = message, steps = current.toString(), next = upcoming.toString();
		boolean running = active, canSkip = progress != null && !progress.finished();
		boolean calculating = loading;
		boolean wait = config.waitForCompost();
		long displayedAt = System.currentTimeMillis() / 1000L;
		RunReadiness displayed = localReadiness(displayedAt);
		SwingUtilities.invokeLater(() ->
		{
			if (panel != null)
			{
				panel.render(text, steps, next, running, canSkip, calculating, wait);
				panel.readiness(displayed, displayedAt);
			}
		});
	}

	private RunReadiness localReadiness(long now)
	{
		// Adds the Time Tracking plugin's stored birdhouse entries for ids 1626 to 1629 to the
		// engine readiness, taken at the time the panel will show.
		if (readiness == null || !accountMatches() || !timeTrackingEnabled())
		{
			return null;
		}
		Map<Integer, String> birdhouses = new HashMap<>();
		for (int id = 1626; id <= 1629; id++)
		{
			birdhouses.put(id, configManager.getRSProfileConfiguration("timetracking", "birdhouse." + id));
		}
		return readiness.withBirdhouseTimers(birdhouses, now);
	}
}
