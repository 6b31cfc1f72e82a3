/*
 * Polls a per-account JSON request file in a sync directory and applies it as a create, replace or
 * delete of one inventory setup, writing the setup, its order entry, its bank tag layout and its
 * item tags into the renroro and banktags config groups. A scheduled worker thread ticks
 * every two seconds. The client thread reads the logged-in account and profile, the worker reads,
 * validates and claims the request, the client thread applies it, and the worker writes an atomic
 * result file. The pending flag keeps one request in flight across these hops. Each change is
 * gated by SHA-256 fingerprints of stored state, backed up first, verified afterwards and rolled
 * back on failure.
 */
package renroro;

import com.google.gson.Gson;

import renroro.serialization.InventorySetupItemSerializable;
import renroro.serialization.InventorySetupItemSerializableTypeAdapter;
import renroro.serialization.InventorySetupPortable;
import renroro.serialization.InventorySetupSerializable;
import renroro.serialization.LongTypeAdapter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import net.runelite.api.GameState;
import net.runelite.client.RuneLite;
import net.runelite.client.config.ConfigManager;
import net.runelite.http.api.RuneLiteAPI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class InventorySetupLocalSync implements AutoCloseable
{
	private static final Logger log = LoggerFactory.getLogger(renroro.InventorySetupLocalSync.class);
	/**
	 * Upper bound on the request file, 524288 bytes, checked both before and during the read.
	 */
	static final int MAX_BYTES = 512 * 1024;
	/**
	 * Shared by storage writes and fingerprinting, so a setup hashed here serializes exactly as it
	 * is stored; the injected gson is used only for request files and responses.
	 */
	static final Gson STORAGE_GSON = RuneLiteAPI.GSON.newBuilder()
		.registerTypeAdapter(long.class, new LongTypeAdapter())
		.registerTypeAdapter(InventorySetupItemSerializable.class, new InventorySetupItemSerializableTypeAdapter())
		.create();
	/**
	 * Swaps keys and values of INVERTED_WORN_ITEMS; Collectors.toMap throws IllegalStateException
	 * at class initialisation if two keys share a value.
	 */
	private static final Map<Integer, Integer> WORN_TO_BANK = RenroRoVariationMapping.INVERTED_WORN_ITEMS.entrySet().stream().collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));
	private final RenroRoPlugin plugin;
	private final ConfigManager config;
	private final Gson gson;
	/**
	 * One daemon thread, so worker tasks run strictly one after another and never keep the JVM
	 * alive.
	 */
	private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(runnable -> { Thread thread = new Thread(runnable, "inventory-setups-local-sync"); thread.setDaemon(true); return thread; });
	/**
	 * True from a tick's compareAndSet until the request it started finishes or is dropped; every
	 * exit path must reset it or polling stops.
	 */
	private final AtomicBoolean pending = new AtomicBoolean();
	private final Path directory;
	/**
	 * Checked at each hop between threads so nothing new starts after close.
	 */
	private volatile boolean closed;
	/**
	 * account:profileId:requestId of the last request seen, letting a tick skip a file it already
	 * handled without touching the receipts.
	 */
	private String lastHandled;

InventorySetupLocalSync(RenroRoPlugin plugin, ConfigManager config, Gson gson)
{
this(plugin, config, gson, RuneLite.RUNELITE_DIR.toPath().resolve("inventory-setups-sync"));
}

InventorySetupLocalSync(RenroRoPlugin plugin, ConfigManager config, Gson gson, Path directory)
{
this.plugin = plugin;
this.config = config;
this.gson = gson;
this.directory = directory;
}

/**
 * Gson-bound shape of a request file; Gson uses the implicit no-arg constructor, so operation
 * stays "create" when the field is absent, while an explicit null is rejected by validate.
 */
static class Request
{
String id;
String account;
String profile;
InventorySetupPortable portable;
boolean open;
String operation = "create";
String expectedFingerprint;
boolean overwriteManagedRun;
boolean automatic;
}

// Only the main account's default-profile run setups may be overwritten without a matching fingerprint.
static boolean managedOverwrite(renroro.InventorySetupLocalSync.Request request)
{
// Without the flag this never throws, so ordinary requests skip the account, profile and name
// checks.
if (!request.overwriteManagedRun)
{
return false;
}
String name = request.portable.getSetup().getName();
if (!MainAccountIdentity.matches(request.account) || !"default".equals(request.profile) || !Set.of("Birdhouse Run", "Herb Run", "Tree Run").contains(name))
{
throw new IllegalArgumentException("Managed overwrite is restricted to the three authorized account run setups");
}
return true;
}

static String accountKey(String account)
{
// Yields a file-name-safe stem; for example a storage name "Ab.Cd" becomes "ab_cd".
return MainAccountIdentity.storageName(account).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "_");
}

static int canonical(int id)
{
// Ids that are not values of INVERTED_WORN_ITEMS are returned unchanged.
return WORN_TO_BANK.getOrDefault(id, id);
}

static String setupKey(String name)
{
// Drops the first 10 characters, the length of "_invsetup_", giving the same key buildPatch
// writes.
return "renroro.setupsV3_" + InventorySetupLayoutUtilities.getTagNameForLayout(name).substring(10);
}

// Rebuilds the tree with object keys in sorted order so equal content serializes identically.
static com.google.gson.JsonElement sorted(com.google.gson.JsonElement tree)
{
if (tree.isJsonObject())
{
com.google.gson.JsonObject result = new com.google.gson.JsonObject();
// The anonymous TreeMap subclass fills itself in its initializer, so entries are visited in
// ascending key order before recursing into each value.
new java.util.TreeMap<String, com.google.gson.JsonElement>() {{ tree.getAsJsonObject().entrySet().forEach(e -> put(e.getKey(), e.getValue())); }}
	.forEach((property, value) -> result.add(property, sorted(value)));
return result;
}
if (tree.isJsonArray())
{
com.google.gson.JsonArray result = new com.google.gson.JsonArray();
tree.getAsJsonArray().forEach(value -> result.add(sorted(value)));
return result;
}
return tree;
}

// SHA-256 over the normalized stored setup and its bank tag layout; null when the setup is not stored.
static String fingerprint(Map<String, String> snapshot, String name)
{
// Looks up the stored JSON, not the live setup; apply builds a candidate snapshot when it needs
// the live one hashed.
String serialized = snapshot.get(setupKey(name));
if (serialized == null)
{
return null;
}
// A round trip through InventorySetup normalizes the JSON, so stored forms that decode to the same
// setup hash the same.
InventorySetupSerializable normalized = InventorySetupSerializable.convertFromInventorySetup(InventorySetupSerializable.convertToInventorySetup(STORAGE_GSON.fromJson(serialized, InventorySetupSerializable.class)));
// A missing layout contributes an empty string after the newline, so a stored setup always gets a
// hash.
String canonical = sorted(STORAGE_GSON.toJsonTree(normalized)).toString() + "\n" + snapshot.getOrDefault("banktags.layout_" + InventorySetupLayoutUtilities.getTagNameForLayout(name), "");
try
{
byte[] hash = MessageDigest.getInstance("SHA-256").digest(canonical.getBytes(StandardCharsets.UTF_8));
StringBuilder result = new StringBuilder();
for (byte b : hash)
{
// Masking to 0..255 gives two hex digits per byte; 32 bytes make the 64-character string that
// validate demands of delete fingerprints.
result.append(String.format("%02x", b & 0xff));
}
return result.toString();
}
catch (NoSuchAlgorithmException exception)
{
throw new IllegalStateException(exception);
}
}

// Atomically creates a receipt file; false when the request id was already claimed.
static boolean claim(Path receipts, String id) throws IOException
{
// Receipts live under receipts/<accountKey>/<profileId>, so a request id is claimed once per
// account and profile, surviving restarts.
Files.createDirectories(receipts);
try
{
// CREATE_NEW fails if the file exists, which makes the claim atomic between racing claimers.
Files.writeString(receipts.resolve(id + ".json"), "{\"status\":\"claimed\"}", StandardOpenOption.CREATE_NEW);
return true;
}
catch (FileAlreadyExistsException exception)
{
return false;
}
}

static InventorySetup validate(renroro.InventorySetupLocalSync.Request request)
{
// The id regex limits it to 1 to 100 safe characters because it becomes part of receipt and backup
// file names.
if (request == null || request.id == null || !request.id.matches("[a-zA-Z0-9_-]{1,100}") || request.account == null || request.profile == null || request.portable == null || request.portable.getSetup() == null || request.portable.getLayout() == null)
{
throw new IllegalArgumentException("Missing or invalid request fields");
}
renroro.InventorySetup setup = request.portable.getSerializedSetup();
// Called only for its exception: a managed overwrite outside the allowed account, profile and
// names aborts here.
managedOverwrite(request);
if (!java.util.Set.of("create", "replace", "delete").contains(request.operation == null ? "" : request.operation))
{
throw new IllegalArgumentException("Operation must be create, replace or delete");
}
// A delete must carry a 64-hex fingerprint, so it can only follow a read of the current revision.
if ("delete".equals(request.operation) && (request.open || request.overwriteManagedRun || request.expectedFingerprint == null || !request.expectedFingerprint.matches("[a-f0-9]{64}")))
{
throw new IllegalArgumentException("Deletion requires a current fingerprint, open=false and no managed overwrite");
}
// Inventory must have exactly 28 slots and equipment 14, the name 1 to 120 characters and the
// layout at most 512 entries.
if (setup.getName() == null || setup.getName().isBlank() || setup.getName().length() > 120 || setup.getInventory() == null || setup.getInventory().size() != 28 || setup.getEquipment() == null || setup.getEquipment().size() != 14 || setup.getHighlightColor() == null || request.portable.getLayout().length > 512)
{
throw new IllegalArgumentException("Invalid setup dimensions or name");
}
// Collects every id the layout may reference: the raw id, its canonical bank id and, for fuzzy
// items, all variations of that id.
java.util.Set<Integer> valid = new HashSet<>();
InventorySetup.getSetupItems(setup).forEach(item ->
{
if (item.getQuantity() < 0)
{
throw new IllegalArgumentException("Item quantities must be nonnegative");
}
// Ids of zero or below mark empty slots and add nothing.
if (item.getId() > 0)
{
int canon = canonical(item.getId());
valid.add(item.getId());
valid.add(canon);
if (item.isFuzzy())
{
valid.addAll(RenroRoVariationMapping.getVariations(RenroRoVariationMapping.map(canon)));
}
}
});
for (int itemId : request.portable.getLayout())
{
// -1 is accepted as an empty layout cell.
if (itemId != -1 && !valid.contains(itemId))
{
throw new IllegalArgumentException("Layout contains an item outside the setup: " + itemId);
}
}
return setup;
}

static Map<String, String> buildPatch(Map<String, String> before, renroro.InventorySetupLocalSync.Request request)
{
InventorySetup setup = validate(request);
// Null when the setup is not stored, which decides the create, replace and delete conflicts below.
String current = fingerprint(before, setup.getName());
if ("delete".equals(request.operation))
{
if (current == null || !current.equals(request.expectedFingerprint))
{
throw new IllegalStateException("Conflict: setup changed or is missing; read its current revision before deletion");
}
return buildDeletePatch(before, setup.getName());
}
// A create never overwrites; an existing setup of that name is a conflict.
if ("create".equals(request.operation) && current != null)
{
throw new IllegalStateException("Conflict: setup already exists; manual edits were not changed");
}
// A replace needs the stored setup to exist and, unless managed, to match the fingerprint the
// requester read.
if ("replace".equals(request.operation) && (current == null || (!managedOverwrite(request) && !current.equals(request.expectedFingerprint))))
{
throw new IllegalStateException("Conflict: setup changed or is missing; read its current revision before requesting replacement");
}
String layoutKey = InventorySetupLayoutUtilities.getTagNameForLayout(setup.getName());
// The id after "_invsetup_" keys both the setup entry and its place in the order list.
String id = layoutKey.substring("_invsetup_".length());
Map<String, String> changes = new LinkedHashMap<>();
changes.put("renroro.setupsV3_" + id, STORAGE_GSON.toJson(request.portable.getSetup()));
String orderKey = "renroro.setupsOrderV3_";
// An absent order key starts an empty list, and the LinkedHashSet keeps existing order while
// adding the id only once.
com.google.gson.JsonArray order = before.containsKey(orderKey) ? new com.google.gson.JsonParser().parse(before.get(orderKey)).getAsJsonArray() : new com.google.gson.JsonArray();
java.util.Set<String> ordered = new LinkedHashSet<>();
for (com.google.gson.JsonElement value : order)
{
ordered.add(value.getAsString());
}
ordered.add(id);
changes.put(orderKey, STORAGE_GSON.toJson(ordered));
// The layout is stored as comma-joined ids, for example [5, -1, 7] becomes "5,-1,7".
changes.put("banktags.layout_" + layoutKey, Arrays.stream(request.portable.getLayout()).mapToObj(Integer::toString).collect(Collectors.joining(",")));
// Every synced setup's tag is marked hidden.
changes.put("banktags.hidden_" + layoutKey, "true");
// Negative ids tag every variation of a fuzzy item.
java.util.Set<Integer> tracked = new HashSet<>();
InventorySetup.getSetupItems(setup).forEach(item ->
{
if (item.getId() <= 0)
{
return;
}
int canon = canonical(item.getId());
// Example: a fuzzy item whose variation base is 100 is tagged under banktags.item_-100, a plain
// item 100 under banktags.item_100.
tracked.add(item.isFuzzy() ? -net.runelite.client.game.ItemVariationMapping.map(canon) : canon);
// A fuzzy run energy potion also tags the variation base of every id in RunEnergyPotions.IDS.
if (item.isFuzzy() && RunEnergyPotions.tier(canon) >= 0)
{
for (int variant : RunEnergyPotions.IDS)
{
tracked.add(-net.runelite.client.game.ItemVariationMapping.map(variant));
}
}
});
// Every existing item tag is revisited so stale references to this layout are removed as well as
// new ones added.
java.util.Set<String> itemKeys = before.keySet().stream().filter(key -> key.startsWith("banktags.item_")).collect(Collectors.toSet());
for (int item : tracked)
{
itemKeys.add("banktags.item_" + item);
}
for (String entry : itemKeys)
{
java.util.Set<String> values = new LinkedHashSet<>(net.runelite.client.util.Text.fromCSV(before.getOrDefault(entry, "")));
boolean changed = values.remove(layoutKey);
// Each key suffix is parsed as an integer, so a non-numeric banktags.item_ suffix throws and
// aborts the patch.
if (tracked.contains(Integer.parseInt(entry.substring("banktags.item_".length()))))
{
changed |= values.add(layoutKey);
}
if (changed)
{
// A null value means unset; set() and the rollback treat it that way.
changes.put(entry, values.isEmpty() ? null : net.runelite.client.util.Text.toCSV(values));
}
}
return changes;
}

private static Map<String, String> buildDeletePatch(Map<String, String> before, String name)
{
String layoutKey = InventorySetupLayoutUtilities.getTagNameForLayout(name);
String id = layoutKey.substring("_invsetup_".length());
Map<String, String> changes = new LinkedHashMap<>();
// The setup key is always cleared; layout, hidden and icon keys are cleared only when present.
changes.put(setupKey(name), null);
for (String prefix : java.util.List.of("banktags.layout_", "banktags.hidden_", "banktags.icon_"))
{
if (before.containsKey(prefix + layoutKey))
{
changes.put(prefix + layoutKey, null);
}
}
String orderKey = "renroro.setupsOrderV3_";
if (before.containsKey(orderKey))
{
com.google.gson.JsonArray order = new com.google.gson.JsonParser().parse(before.get(orderKey)).getAsJsonArray();
com.google.gson.JsonArray updated = new com.google.gson.JsonArray();
for (com.google.gson.JsonElement value : order)
{
if (!id.equals(value.getAsString()))
{
updated.add(value);
}
}
// The order key is rewritten whenever it exists, even if the id was not in it.
changes.put(orderKey, updated.toString());
}
String sectionsKey = "renroro.sections";
// Sections hold setup names rather than ids, so they are matched by name.
if (before.containsKey(sectionsKey))
{
com.google.gson.JsonArray sections = new com.google.gson.JsonParser().parse(before.get(sectionsKey)).getAsJsonArray();
boolean changed = false;
for (com.google.gson.JsonElement sectionValue : sections)
{
com.google.gson.JsonObject section = sectionValue.getAsJsonObject();
com.google.gson.JsonArray old = section.getAsJsonArray("setups");
com.google.gson.JsonArray updated = new com.google.gson.JsonArray();
for (com.google.gson.JsonElement value : old)
{
if (name.equals(value.getAsString()))
{
changed = true;
}
else
{
updated.add(value);
}
}
// Rebuilt arrays are written back into the parsed tree, which is serialized only if some name was
// removed.
section.add("setups", updated);
}
if (changed)
{
changes.put(sectionsKey, sections.toString());
}
}
for (Map.Entry<String, String> entry : before.entrySet())
{
if (!entry.getKey().startsWith("banktags.item_"))
{
continue;
}
java.util.List<String> values = new java.util.ArrayList<>(net.runelite.client.util.Text.fromCSV(entry.getValue()));
// Removes every occurrence of the layout tag; an emptied tag list is unset.
if (values.removeIf(layoutKey::equals))
{
changes.put(entry.getKey(), values.isEmpty() ? null : net.runelite.client.util.Text.toCSV(values));
}
}
return changes;
}

void start()
{
// Waits one second, then two seconds between runs. Client state is read on the client thread and
// file work returns to the worker, so the ticks never overlap because of pending.
worker.scheduleWithFixedDelay(() -> { if (closed || !pending.compareAndSet(false, true)) { return; } plugin.getClientThread().invokeLater(() -> { if (closed || !plugin.getConfig().localSetupSync() || plugin.getClient().getGameState() != GameState.LOGGED_IN || plugin.getClient().getLocalPlayer() == null) { pending.set(false); return; } String account = plugin.getClient().getLocalPlayer().getName(); String profile = config.getProfile().getName(); long profileId = config.getProfile().getId(); submit(() -> readRequest(account, profile, profileId)); }); }, 1, 2, TimeUnit.SECONDS);
}

private void readRequest(String account, String profile, long profileId)
{
renroro.InventorySetupLocalSync.Request request = null;
try
{
Path file = directory.resolve(accountKey(account) + ".json");
// A missing file is the idle case and ends the tick quietly.
if (!Files.isRegularFile(file) || Files.size(file) > MAX_BYTES)
{
pending.set(false);
return;
}
byte[] bytes;
// Reading one byte past the limit catches a file that grew after the size check, for example
// 524289 bytes read is rejected.
try (java.io.InputStream input = Files.newInputStream(file)) { bytes = input.readNBytes(MAX_BYTES + 1); }
if (bytes.length > MAX_BYTES)
{
throw new IllegalArgumentException("Request exceeds size limit");
}
request = gson.fromJson(new String(bytes, StandardCharsets.UTF_8), renroro.InventorySetupLocalSync.Request.class);
validate(request);
// An invalid file throws before this key is stored, so it is re-read and re-reported on every tick
// until it changes.
String key = account + ":" + profileId + ":" + request.id;
if (key.equals(lastHandled))
{
pending.set(false);
return;
}
// Validation runs first, so a mismatched request still gets a failure result naming its id.
if (!MainAccountIdentity.sameAccount(account, request.account) || !profile.equals(request.profile))
{
throw new IllegalArgumentException("Request account/profile mismatch");
}
Path receiptDirectory = directory.resolve("receipts").resolve(accountKey(account));
// A false claim means this id was already processed, possibly before a restart, and no new result
// is written.
if (!claim(receiptDirectory.resolve(Long.toString(profileId)), request.id))
{
lastHandled = key;
pending.set(false);
return;
}
// From here the request is claimed; if the client-thread checks below fail, it is dropped with no
// result and never retried.
lastHandled = key;
final renroro.InventorySetupLocalSync.Request applied = request;
plugin.getClientThread().invokeLater(() ->
{
try
{
// Rechecked because login, profile or setting may have changed since the tick read them.
if (closed || !plugin.getConfig().localSetupSync() || config.getProfile().getId() != profileId || plugin.getClient().getLocalPlayer() == null || !account.equalsIgnoreCase(plugin.getClient().getLocalPlayer().getName()))
{
return;
}
// Runs on the client thread, where apply reads item compositions and mutates the plugin's live
// setups.
Map<String, Object> result = apply(applied);
lastHandled = key;
result.put("profileId", profileId);
submit(() -> writeResponse(account, result));
}
catch (Exception exception)
{
lastHandled = key;
submit(() -> failure(account, applied, exception));
}
finally
{
// Reset here rather than in the worker, so the next tick waits until apply finishes.
pending.set(false);
}
});
}
catch (Exception exception)
{
// Reached for parse, validation, mismatch or claim errors; request may still be null.
failure(account, request, exception);
pending.set(false);
}
}

private Map<String, String> snapshot()
{
Map<String, String> result = new LinkedHashMap<>();
for (String group : java.util.List.of("renroro.", "banktags."))
{
for (String key : config.getConfigurationKeys(group))
{
int dot = key.indexOf('.');
// Keys are returned with their group prefix, split at the first dot into group and key.
result.put(key, config.getConfiguration(key.substring(0, dot), key.substring(dot + 1)));
}
}
return result;
}

private void set(String key, String value)
{
int dot = key.indexOf('.');
// Null unsets the key so that absent keys are restored as absent.
if (value == null)
{
config.unsetConfiguration(key.substring(0, dot), key.substring(dot + 1));
}
else
{
config.setConfiguration(key.substring(0, dot), key.substring(dot + 1), value);
}
}

/**
 * The cache is rebuilt from scratch from the live setups and sections after each change or
 * rollback.
 */
private void rebuildCache()
{
plugin.getCache().clearAll();
plugin.getRenroRo().forEach(plugin.getCache()::addSetup);
plugin.getSections().forEach(plugin.getCache()::addSection);
}

Map<String, Object> apply(renroro.InventorySetupLocalSync.Request request) throws Exception
{
// Only requests flagged automatic are refused, and only when the farmruncompanion nativeAuthority
// setting is "true".
if (request.automatic && "true".equals(config.getConfiguration("farmruncompanion", "nativeAuthority")))
{
throw new IllegalStateException("Automatic external updates disabled: native plugins own setup maintenance");
}
InventorySetup setup = validate(request);
boolean delete = "delete".equals(request.operation);
if (!delete)
{
// Names come from the item manager, not the request; deletes skip this.
InventorySetup.getSetupItems(setup).forEach(item ->
{
if (item.getId() > 0)
{
item.setName(plugin.getItemManager().getItemComposition(item.getId()).getName());
}
});
}
java.util.List<InventorySetup> liveSetups = new java.util.ArrayList<>(plugin.getRenroRo());
// Duplicate live names would make the name-based index and section matching ambiguous.
if (liveSetups.stream().filter(live -> live.getName().equals(setup.getName())).count() > 1)
{
throw new IllegalStateException("Existing duplicate setup names");
}
// Taken before any change, it feeds the patch, the backup and the rollback.
Map<String, String> before = snapshot();
// Identity keys because rollback must restore the very section objects the plugin holds.
IdentityHashMap<renroro.RenroRoSection, java.util.List<String>> sectionSetups = new IdentityHashMap<>();
if (delete)
{
if (liveSetups.stream().noneMatch(live -> live.getName().equals(setup.getName())))
{
throw new IllegalStateException("Conflict: setup missing from live cache");
}
// Stored sections must equal the live ones, or the rewritten sections key would drop unsaved
// edits.
if (!new com.google.gson.JsonParser().parse(before.getOrDefault("renroro.sections", "[]")).equals(STORAGE_GSON.toJsonTree(plugin.getSections())))
{
throw new IllegalStateException("Conflict: unsaved section changes");
}
for (renroro.RenroRoSection section : plugin.getSections())
{
sectionSetups.put(section, new java.util.ArrayList<>(section.getSetups()));
}
}
// Refuse to touch a setup whose live state differs from what is stored.
for (InventorySetup current : liveSetups)
{
if (current.getName().equals(setup.getName()))
{
Map<String, String> candidate = new LinkedHashMap<>(before);
candidate.put(setupKey(current.getName()), STORAGE_GSON.toJson(InventorySetupSerializable.convertFromInventorySetup(current)));
// Serializing the live setup into a copy of the snapshot and hashing both compares live and stored
// content by the same rule.
if (!managedOverwrite(request) && !Objects.equals(fingerprint(candidate, current.getName()), fingerprint(before, current.getName())))
{
throw new IllegalStateException("Conflict: unsaved manual changes");
}
}
}
Map<String, String> changes = buildPatch(before, request);
Map<String, String> reverse = new LinkedHashMap<>();
for (String key : changes.keySet())
{
// A key absent before maps to null, so restoring it unsets it.
reverse.put(key, before.get(key));
}
Files.createDirectories(directory.resolve("backups"));
// serializeNulls keeps those null entries in the backup, named like the receipts by account, profile
// and request id. CREATE_NEW makes a reused request id fail here, before any setting changes.
Files.writeString(directory.resolve("backups").resolve(accountKey(request.account) + "-" + config.getProfile().getId() + "-" + request.id + ".json"), gson.newBuilder().serializeNulls().create().toJson(reverse), StandardOpenOption.CREATE_NEW);
int index = -1;
try
{
for (Map.Entry<String, String> change : changes.entrySet())
{
set(change.getKey(), change.getValue());
}
java.util.List<InventorySetup> setups = plugin.getRenroRo();
// Duplicates were excluded above, so at most one index matches.
for (int i = 0; i < setups.size(); i++)
{
if (setups.get(i).getName().equals(setup.getName()))
{
index = i;
}
}
if (delete)
{
// The delete checks above proved the setup is live, so index is not -1 here.
setups.remove(index);
for (renroro.RenroRoSection section : plugin.getSections())
{
section.getSetups().removeIf(setup.getName()::equals);
}
}
else if (index < 0)
{
setups.add(setup);
}
else
{
setups.set(index, setup);
}
rebuildCache();
Map<String, String> after = snapshot();
// Every written key must read back as written, nulls as absent.
for (Map.Entry<String, String> change : changes.entrySet())
{
if (!Objects.equals(after.get(change.getKey()), change.getValue()))
{
throw new IllegalStateException("Write verification failed");
}
}
// Only keys present before are compared; keys that appear only afterwards are not examined.
for (Map.Entry<String, String> original : before.entrySet())
{
if (!changes.containsKey(original.getKey()) && !Objects.equals(after.get(original.getKey()), original.getValue()))
{
throw new IllegalStateException("Unrelated setting changed");
}
}
}
catch (Exception failure)
{
// Restores each touched key to its prior value, unsetting keys that did not exist.
for (String key : changes.keySet())
{
set(key, before.get(key));
}
sectionSetups.forEach((section, names) -> section.setSetups(new java.util.ArrayList<>(names)));
// liveSetups is the copy taken before any change, so this restores the list's old contents.
plugin.getRenroRo().clear();
plugin.getRenroRo().addAll(liveSetups);
rebuildCache();
throw failure;
}
plugin.broadcastSetupsChanged();
if (delete)
{
plugin.showLocallyDeletedSetup(setup.getName());
}
else
{
plugin.showLocallySyncedSetup(setup, request.open);
}
// Derived from index: -1 means the setup was added, otherwise it was replaced in place.
String operation = delete ? "deleted" : index < 0 ? "created" : "replaced";
log.info("Local setup sync: {} {}", operation, setup.getName());
Map<String, Object> response = new LinkedHashMap<>();
response.put("id", request.id);
response.put("status", "applied");
response.put("account", request.account);
response.put("setup", setup.getName());
response.put("operation", operation);
response.put("setupsBefore", liveSetups.size());
response.put("setupsAfter", plugin.getRenroRo().size());
response.put("unrelatedSettingsPreserved", true);
// Fresh snapshot, so after a delete this fingerprint is null.
response.put("fingerprint", fingerprint(snapshot(), setup.getName()));
return response;
}

private void failure(String account, renroro.InventorySetupLocalSync.Request request, Exception exception)
{
log.warn("Local setup sync failed: {}", exception.toString());
Map<String, Object> response = new LinkedHashMap<>();
// Null id when the file could not be parsed into a request.
response.put("id", request == null ? null : request.id);
response.put("status", "failed");
response.put("error", exception.toString());
writeResponse(account, response);
}

private void writeResponse(String account, Map<String, Object> response)
{
try
{
Files.createDirectories(directory);
// The temp file is made in the target directory so the move stays on one file system and can be
// atomic; readers see either the old or the complete new result.
Path temporary = Files.createTempFile(directory, ".response-", ".json");
Files.writeString(temporary, gson.toJson(response));
Files.move(temporary, directory.resolve(accountKey(account) + ".result.json"), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
config.sendConfig();
}
catch (Exception exception)
{
log.warn("Unable to write setup sync result", exception);
}
}

private void submit(Runnable task)
{
try
{
// After close nothing is queued; a rejection from the shut-down executor clears pending.
if (!closed)
{
worker.execute(task);
}
}
catch (RejectedExecutionException exception)
{   pending.set(false);
}
}

@Override
public void close()
{
closed = true;
// Queued tasks may still run, but each hop checks closed, and periodic ticks stop after shutdown.
worker.shutdown();
}
}
