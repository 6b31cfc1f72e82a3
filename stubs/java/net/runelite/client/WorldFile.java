/*
 * Stand-in of the host for this project: one reading of the world file, the JSON file that plays the
 * game. Every key may be left out; an absent file or key reads as the login screen with nothing loaded.
 */
package net.runelite.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.runelite.api.GameState;
import net.runelite.api.Item;
import net.runelite.api.Quest;
import net.runelite.api.QuestState;
import net.runelite.api.Skill;
import net.runelite.api.WorldType;

final class WorldFile
{
	/** A scene object: its tile, and the definition it answers with. */
	static final class SceneObject
	{
		int id;
		String name;
		int x;
		int y;
		int plane;
		int varbit = -1;
		int varp = -1;
		String[] actions;
		SceneObject impostor;
	}

	static final class SceneNpc
	{
		int id;
		String name;
		int x;
		int y;
		int plane;
	}

	static final class ItemDefinition
	{
		String name = "null";
		boolean stackable;
		int note = -1;
		int placeholderTemplate = -1;
		int placeholderId = -1;
		String[] actions;
	}

	/** A widget the file lists; children are the widget's dynamic children. */
	static final class WidgetEntry
	{
		boolean hidden;
		String text;
		int textColor;
		List<WidgetEntry> children = List.of();
	}

	static final class MenuEntry
	{
		String option;
		String target;
	}

	static final class Sprite
	{
		int width;
		int height;
		String color;
	}

	final String text;
	GameState gameState = GameState.LOGIN_SCREEN;
	Set<WorldType> worldTypes = EnumSet.noneOf(WorldType.class);
	String playerName;
	int x;
	int y;
	int plane;
	boolean instanced;
	final Map<Skill, Integer> realLevels = new EnumMap<>(Skill.class);
	final Map<Skill, Integer> boostedLevels = new EnumMap<>(Skill.class);
	long experience;
	final Map<Quest, QuestState> quests = new EnumMap<>(Quest.class);
	final Map<Integer, Integer> varbits = new HashMap<>();
	final Map<Integer, Integer> varps = new HashMap<>();
	final Map<Integer, Item[]> containers = new HashMap<>();
	final Map<Integer, ItemDefinition> items = new HashMap<>();
	final Map<Integer, Map<Integer, Integer>> enums = new HashMap<>();
	final List<SceneObject> objects = new ArrayList<>();
	final List<SceneNpc> npcs = new ArrayList<>();
	boolean bankOpen;
	final Map<Integer, WidgetEntry> widgets = new HashMap<>();
	final Map<Integer, Sprite> sprites = new HashMap<>();
	List<String> chat = List.of();
	List<MenuEntry> menu = List.of();

	/** The empty world: the login screen. */
	WorldFile()
	{
		text = "";
	}

	/** Reads the file's text; throws on text that is no JSON object or holds an unknown name. */
	WorldFile(String text)
	{
		this.text = text;
		JsonObject root = JsonParser.parseString(text).getAsJsonObject();
		if (root.has("gameState"))
		{
			gameState = GameState.valueOf(root.get("gameState").getAsString());
		}
		String profileType = root.has("profileType") ? root.get("profileType").getAsString() : "STANDARD";
		// Each kind of profile but the standard one is a kind of world; beta worlds are BETA_WORLD.
		if (!profileType.equals("STANDARD"))
		{
			worldTypes = EnumSet.of(WorldType.valueOf(profileType.equals("BETA") ? "BETA_WORLD" : profileType));
		}
		if (root.has("player"))
		{
			JsonObject player = root.getAsJsonObject("player");
			playerName = player.has("name") ? player.get("name").getAsString() : null;
			x = integer(player, "x", 0);
			y = integer(player, "y", 0);
			plane = integer(player, "plane", 0);
		}
		instanced = root.has("instanced") && root.get("instanced").getAsBoolean();
		// A level is one number, or [real, boosted].
		for (Map.Entry<String, JsonElement> skill : entries(root, "skills"))
		{
			JsonElement value = skill.getValue();
			int real = value.isJsonArray() ? value.getAsJsonArray().get(0).getAsInt() : value.getAsInt();
			int boosted = value.isJsonArray() ? value.getAsJsonArray().get(1).getAsInt() : real;
			realLevels.put(Skill.valueOf(skill.getKey()), real);
			boostedLevels.put(Skill.valueOf(skill.getKey()), boosted);
		}
		experience = root.has("experience") ? root.get("experience").getAsLong() : 0;
		for (Map.Entry<String, JsonElement> quest : entries(root, "quests"))
		{
			quests.put(Quest.valueOf(quest.getKey()), QuestState.valueOf(quest.getValue().getAsString()));
		}
		for (Map.Entry<String, JsonElement> varbit : entries(root, "varbits"))
		{
			varbits.put(Integer.parseInt(varbit.getKey()), varbit.getValue().getAsInt());
		}
		for (Map.Entry<String, JsonElement> varp : entries(root, "varps"))
		{
			varps.put(Integer.parseInt(varp.getKey()), varp.getValue().getAsInt());
		}
		// Each slot is [id, quantity]; [-1, 0] is an empty slot.
		for (Map.Entry<String, JsonElement> container : entries(root, "containers"))
		{
			JsonArray slots = container.getValue().getAsJsonArray();
			Item[] contents = new Item[slots.size()];
			for (int slot = 0; slot < contents.length; slot++)
			{
				JsonArray item = slots.get(slot).getAsJsonArray();
				contents[slot] = new Item(item.get(0).getAsInt(), item.get(1).getAsInt());
			}
			containers.put(Integer.parseInt(container.getKey()), contents);
		}
		for (Map.Entry<String, JsonElement> item : entries(root, "items"))
		{
			JsonObject entry = item.getValue().getAsJsonObject();
			ItemDefinition definition = new ItemDefinition();
			definition.name = entry.has("name") ? entry.get("name").getAsString() : definition.name;
			definition.stackable = entry.has("stackable") && entry.get("stackable").getAsBoolean();
			definition.note = integer(entry, "note", -1);
			definition.placeholderTemplate = integer(entry, "placeholderTemplate", -1);
			definition.placeholderId = integer(entry, "placeholderId", -1);
			definition.actions = strings(entry, "actions");
			items.put(Integer.parseInt(item.getKey()), definition);
		}
		for (Map.Entry<String, JsonElement> enumeration : entries(root, "enums"))
		{
			Map<Integer, Integer> values = new HashMap<>();
			for (Map.Entry<String, JsonElement> value : enumeration.getValue().getAsJsonObject().entrySet())
			{
				values.put(Integer.parseInt(value.getKey()), value.getValue().getAsInt());
			}
			enums.put(Integer.parseInt(enumeration.getKey()), values);
		}
		for (JsonElement object : array(root, "objects"))
		{
			objects.add(sceneObject(object.getAsJsonObject()));
		}
		for (JsonElement npc : array(root, "npcs"))
		{
			JsonObject entry = npc.getAsJsonObject();
			SceneNpc scene = new SceneNpc();
			scene.id = integer(entry, "id", -1);
			scene.name = entry.has("name") ? entry.get("name").getAsString() : null;
			scene.x = integer(entry, "x", 0);
			scene.y = integer(entry, "y", 0);
			scene.plane = integer(entry, "plane", 0);
			npcs.add(scene);
		}
		bankOpen = root.has("bankOpen") && root.get("bankOpen").getAsBoolean();
		for (Map.Entry<String, JsonElement> widget : entries(root, "widgets"))
		{
			widgets.put(Integer.parseInt(widget.getKey()), widget(widget.getValue().getAsJsonObject()));
		}
		for (Map.Entry<String, JsonElement> sprite : entries(root, "sprites"))
		{
			JsonObject entry = sprite.getValue().getAsJsonObject();
			Sprite plain = new Sprite();
			plain.width = integer(entry, "width", 0);
			plain.height = integer(entry, "height", 0);
			plain.color = entry.has("color") ? entry.get("color").getAsString() : "#000000";
			sprites.put(Integer.parseInt(sprite.getKey()), plain);
		}
		List<String> lines = new ArrayList<>();
		for (JsonElement line : array(root, "chat"))
		{
			lines.add(line.getAsString());
		}
		chat = lines;
		List<MenuEntry> entries = new ArrayList<>();
		for (JsonElement click : array(root, "menu"))
		{
			JsonObject entry = click.getAsJsonObject();
			MenuEntry menuEntry = new MenuEntry();
			menuEntry.option = entry.has("option") ? entry.get("option").getAsString() : "";
			menuEntry.target = entry.has("target") ? entry.get("target").getAsString() : "";
			entries.add(menuEntry);
		}
		menu = entries;
	}

	private static SceneObject sceneObject(JsonObject entry)
	{
		SceneObject object = new SceneObject();
		object.id = integer(entry, "id", -1);
		object.name = entry.has("name") ? entry.get("name").getAsString() : null;
		object.x = integer(entry, "x", 0);
		object.y = integer(entry, "y", 0);
		object.plane = integer(entry, "plane", 0);
		object.varbit = integer(entry, "varbit", -1);
		object.varp = integer(entry, "varp", -1);
		object.actions = strings(entry, "actions");
		object.impostor = entry.has("impostor") ? sceneObject(entry.getAsJsonObject("impostor")) : null;
		return object;
	}

	private static WidgetEntry widget(JsonObject entry)
	{
		WidgetEntry widget = new WidgetEntry();
		widget.hidden = entry.has("hidden") && entry.get("hidden").getAsBoolean();
		widget.text = entry.has("text") ? entry.get("text").getAsString() : "";
		// "#rrggbb" or a number
		if (entry.has("textColor"))
		{
			String color = entry.get("textColor").getAsString();
			widget.textColor = color.startsWith("#") ? Integer.parseInt(color.substring(1), 16) : Integer.parseInt(color);
		}
		List<WidgetEntry> children = new ArrayList<>();
		for (JsonElement child : array(entry, "children"))
		{
			children.add(widget(child.getAsJsonObject()));
		}
		widget.children = children;
		return widget;
	}

	private static int integer(JsonObject entry, String key, int absent)
	{
		return entry.has(key) ? entry.get(key).getAsInt() : absent;
	}

	private static String[] strings(JsonObject entry, String key)
	{
		if (!entry.has(key))
		{
			return null;
		}
		JsonArray values = entry.getAsJsonArray(key);
		String[] strings = new String[values.size()];
		for (int i = 0; i < strings.length; i++)
		{
			strings[i] = values.get(i).isJsonNull() ? null : values.get(i).getAsString();
		}
		return strings;
	}

	private static Set<Map.Entry<String, JsonElement>> entries(JsonObject root, String key)
	{
		return root.has(key) ? root.getAsJsonObject(key).entrySet() : Collections.emptySet();
	}

	private static JsonArray array(JsonObject root, String key)
	{
		return root.has(key) ? root.getAsJsonArray(key) : new JsonArray();
	}
}
