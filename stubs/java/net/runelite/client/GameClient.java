/*
 * Stand-in of the host for this project: the game client, played from the world file. Each reload
 * swaps in a new reading of the file and returns the events its differences imply; every read the
 * plug-ins make answers from the current reading. The scene is drawn top-down around the player, so
 * canvas shapes of tiles, objects and NPCs, and the bounds of the bank, inventory and chatbox widgets,
 * come from the fixed layout below.
 */
package net.runelite.client;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import net.runelite.api.ChatMessageType;
import net.runelite.api.Client;
import net.runelite.api.EnumComposition;
import net.runelite.api.GameObject;
import net.runelite.api.GameState;
import net.runelite.api.IndexDataBase;
import net.runelite.api.InventoryID;
import net.runelite.api.Item;
import net.runelite.api.ItemComposition;
import net.runelite.api.ItemContainer;
import net.runelite.api.NPC;
import net.runelite.api.NPCComposition;
import net.runelite.api.ObjectComposition;
import net.runelite.api.Player;
import net.runelite.api.Point;
import net.runelite.api.Quest;
import net.runelite.api.QuestState;
import net.runelite.api.Scene;
import net.runelite.api.Skill;
import net.runelite.api.SpritePixels;
import net.runelite.api.Tile;
import net.runelite.api.VarbitComposition;
import net.runelite.api.WidgetNode;
import net.runelite.api.WorldType;
import net.runelite.api.WorldView;
import net.runelite.api.coords.WorldPoint;
import net.runelite.api.events.ChatMessage;
import net.runelite.api.events.GameStateChanged;
import net.runelite.api.events.ItemContainerChanged;
import net.runelite.api.events.MenuOptionClicked;
import net.runelite.api.events.VarbitChanged;
import net.runelite.api.widgets.Widget;
import net.runelite.api.widgets.WidgetInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class GameClient implements Client
{
	private static final Logger log = LoggerFactory.getLogger(GameClient.class);

	static final int CANVAS_WIDTH = 765;
	static final int CANVAS_HEIGHT = 503;
	/** The part of the canvas showing the scene; the player stands at its centre. */
	static final Rectangle VIEWPORT = new Rectangle(4, 4, 512, 334);
	static final int TILE = 20;
	/** Scenes are 104 tiles square, loaded around the player's 8-tile chunk. */
	static final int SCENE_SIZE = 104;
	/** Bank item container (group 12, child 12), shown while the bank is open; one child per bank slot. */
	static final int BANK_ITEMS = 786444;
	static final Rectangle BANK_FRAME = new Rectangle(12, 12, 496, 318);
	static final Rectangle BANK_ITEMS_BOUNDS = new Rectangle(64, 44, 8 * 48, 278);
	/** Inventory items (group 149, child 0), one child per inventory slot. */
	static final int INVENTORY_ITEMS = 9764864;
	static final Rectangle INVENTORY_BOUNDS = new Rectangle(556, 208, 4 * 42, 7 * 36);
	/** Chatbox (group 162, child 0); typed keys reach its input line while it has a key listener. */
	static final int CHATBOX = 10616832;
	static final Rectangle CHATBOX_BOUNDS = new Rectangle(0, 338, 519, 165);

	private final Path path;
	private volatile WorldFile world = new WorldFile();
	// Text last rejected as unreadable, so a file being edited is reported once.
	private String rejected;
	private boolean loaded;
	private int postedChat;
	private int postedMenu;
	private volatile int tickCount;
	private volatile int gameCycle;
	volatile int bankScroll;

	// Built from each reading
	private volatile Map<Integer, ItemContainer> containers = Map.of();
	private volatile Map<Integer, Widget> widgets = Map.of();
	private volatile List<WidgetNode> componentTable = List.of();
	private volatile View view;
	private final GameWidget chatbox = new GameWidget(CHATBOX, CHATBOX_BOUNDS, null);
	/** Lines the chatbox shows, oldest first: world chat lines and messages the plug-ins queued. */
	final List<String> chatLines = new CopyOnWriteArrayList<>();
	/** What was typed into the chatbox's input line. */
	volatile String chatInput = "";

	private static final IndexDataBase SPRITE_INDEX = new IndexDataBase()
	{
	};

	GameClient(Path path)
	{
		this.path = path;
		chatbox.setOnKeyListener("chatbox input");
		rebuild();
	}

	WorldFile world()
	{
		return world;
	}

	/**
	 * Reads the world file again when its text changed and returns the events that the change
	 * implies, in the order they are to be posted. Chat lines and menu entries present at the first
	 * reading are history: only lines added later are posted.
	 */
	List<Object> reload()
	{
		List<Object> events = new ArrayList<>();
		if (path == null)
		{
			return events;
		}
		String text;
		try
		{
			text = Files.readString(path);
		}
		catch (IOException e)
		{
			if (rejected == null || !rejected.isEmpty())
			{
				log.warn("Can't read the world file {}: {}", path, e.toString());
				rejected = "";
			}
			return events;
		}
		if (text.equals(world.text) || text.equals(rejected))
		{
			return events;
		}
		WorldFile next;
		try
		{
			next = new WorldFile(text);
		}
		catch (RuntimeException e)
		{
			log.warn("The world file {} is not readable: {}", path, e.toString());
			rejected = text;
			return events;
		}
		rejected = null;
		WorldFile previous = world;
		world = next;
		rebuild();

		if (previous.gameState != next.gameState)
		{
			events.add(new GameStateChanged(next.gameState));
		}
		Set<Integer> ids = new LinkedHashSet<>(previous.varps.keySet());
		ids.addAll(next.varps.keySet());
		for (int id : ids)
		{
			int value = next.varps.getOrDefault(id, 0);
			if (previous.varps.getOrDefault(id, 0) != value)
			{
				events.add(new VarbitChanged(id, -1, value));
			}
		}
		ids = new LinkedHashSet<>(previous.varbits.keySet());
		ids.addAll(next.varbits.keySet());
		for (int id : ids)
		{
			int value = next.varbits.getOrDefault(id, 0);
			if (previous.varbits.getOrDefault(id, 0) != value)
			{
				events.add(new VarbitChanged(-1, id, value));
			}
		}
		for (Map.Entry<Integer, Item[]> container : next.containers.entrySet())
		{
			if (!same(previous.containers.get(container.getKey()), container.getValue()))
			{
				events.add(new ItemContainerChanged(container.getKey(), containers.get(container.getKey())));
			}
		}
		postedChat = loaded ? Math.min(postedChat, next.chat.size()) : next.chat.size();
		postedMenu = loaded ? Math.min(postedMenu, next.menu.size()) : next.menu.size();
		if (!loaded)
		{
			chatLines.addAll(next.chat);
		}
		for (; postedChat < next.chat.size(); postedChat++)
		{
			chatLines.add(next.chat.get(postedChat));
			events.add(new ChatMessage(ChatMessageType.GAMEMESSAGE, next.chat.get(postedChat)));
		}
		for (; postedMenu < next.menu.size(); postedMenu++)
		{
			events.add(new MenuOptionClicked(next.menu.get(postedMenu).option, next.menu.get(postedMenu).target));
		}
		loaded = true;
		return events;
	}

	private static boolean same(Item[] before, Item[] after)
	{
		if (before == null || before.length != after.length)
		{
			return false;
		}
		for (int i = 0; i < after.length; i++)
		{
			if (before[i].getId() != after[i].getId() || before[i].getQuantity() != after[i].getQuantity())
			{
				return false;
			}
		}
		return true;
	}

	// Builds the containers, scene and widgets of the current reading.
	private void rebuild()
	{
		WorldFile world = this.world;
		Map<Integer, ItemContainer> containers = new HashMap<>();
		for (Map.Entry<Integer, Item[]> container : world.containers.entrySet())
		{
			containers.put(container.getKey(), new Container(container.getValue()));
		}
		this.containers = containers;
		view = new View(world);

		Map<Integer, Widget> widgets = new HashMap<>();
		List<WidgetNode> nodes = new ArrayList<>();
		Set<Integer> groups = new LinkedHashSet<>();
		for (Map.Entry<Integer, WorldFile.WidgetEntry> entry : world.widgets.entrySet())
		{
			widgets.put(entry.getKey(), listed(entry.getKey(), entry.getValue(), null));
			if (!entry.getValue().hidden)
			{
				groups.add(entry.getKey() >>> 16);
			}
		}
		// Every open interface but the default layout (inventory, chatbox) holds up the game.
		groups.forEach(group -> nodes.add(() -> 0));
		if (world.gameState == GameState.LOGGED_IN)
		{
			widgets.put(CHATBOX, chatbox);
			GameWidget inventory = new GameWidget(INVENTORY_ITEMS, INVENTORY_BOUNDS, null);
			Item[] items = world.containers.getOrDefault(InventoryID.INVENTORY.getId(), new Item[0]);
			Widget[] slots = new Widget[28];
			for (int slot = 0; slot < slots.length; slot++)
			{
				GameWidget child = new GameWidget(INVENTORY_ITEMS, new Rectangle(slot % 4 * 42, slot / 4 * 36, 36, 32), inventory);
				if (slot < items.length && items[slot].getId() >= 0)
				{
					child.itemId = items[slot].getId();
					child.quantity = items[slot].getQuantity();
				}
				slots[slot] = child;
			}
			inventory.children = slots;
			widgets.put(INVENTORY_ITEMS, inventory);
			nodes.add(() -> 1);
			nodes.add(() -> 1);
			if (world.bankOpen)
			{
				GameWidget bank = new GameWidget(BANK_ITEMS, BANK_ITEMS_BOUNDS, null);
				bank.scrolls = true;
				Item[] bankItems = world.containers.getOrDefault(InventoryID.BANK.getId(), new Item[0]);
				Widget[] children = new Widget[bankItems.length];
				for (int slot = 0; slot < children.length; slot++)
				{
					GameWidget child = new GameWidget(BANK_ITEMS, new Rectangle(slot % 8 * 48, slot / 8 * 36, 36, 32), bank);
					child.itemId = bankItems[slot].getId();
					child.quantity = bankItems[slot].getQuantity();
					children[slot] = child;
				}
				bank.children = children;
				widgets.put(BANK_ITEMS, bank);
				nodes.add(() -> 0);
			}
		}
		this.widgets = widgets;
		componentTable = nodes;
	}

	private GameWidget listed(int id, WorldFile.WidgetEntry entry, GameWidget parent)
	{
		GameWidget widget = new GameWidget(id, parent == null ? VIEWPORT : new Rectangle(0, 0, 0, 0), parent);
		widget.hidden = entry.hidden;
		widget.text = entry.text;
		widget.textColor = entry.textColor;
		Widget[] children = new Widget[entry.children.size()];
		for (int i = 0; i < children.length; i++)
		{
			children[i] = listed(id, entry.children.get(i), widget);
		}
		widget.children = children;
		return widget;
	}

	/** Advances the game tick count; one call per game tick. */
	void advanceTick()
	{
		tickCount++;
	}

	/** Advances the client cycle; one call per frame. */
	void advanceCycle()
	{
		gameCycle++;
	}

	// Canvas geometry: tiles are drawn top-down, north up, the player's tile at the viewport's centre.

	/** The canvas rectangle of a world tile, or null when nobody is logged in or the tile is on another plane. */
	Rectangle tile(int x, int y, int plane)
	{
		WorldFile world = this.world;
		if (getLocalPlayer() == null || plane != world.plane)
		{
			return null;
		}
		return new Rectangle(
			VIEWPORT.x + VIEWPORT.width / 2 - TILE / 2 + (x - world.x) * TILE,
			VIEWPORT.y + VIEWPORT.height / 2 - TILE / 2 - (y - world.y) * TILE,
			TILE, TILE);
	}

	private Polygon tilePoly(int x, int y, int plane)
	{
		Rectangle tile = tile(x, y, plane);
		return tile == null ? null : new Polygon(
			new int[] {tile.x, tile.x + tile.width, tile.x + tile.width, tile.x},
			new int[] {tile.y, tile.y, tile.y + tile.height, tile.y + tile.height}, 4);
	}

	// Centred over the tile, raised by zOffset (128 per tile height).
	private Point textLocation(int x, int y, int plane, Graphics2D graphics, String text, int zOffset)
	{
		Rectangle tile = tile(x, y, plane);
		if (tile == null)
		{
			return null;
		}
		int width = graphics.getFontMetrics().stringWidth(text == null ? "" : text);
		return new Point((int) tile.getCenterX() - width / 2, (int) tile.getCenterY() - zOffset * TILE / 128);
	}

	@Override
	public GameState getGameState()
	{
		return world.gameState;
	}

	@Override
	public Player getLocalPlayer()
	{
		WorldFile world = this.world;
		if (world.gameState != GameState.LOGGED_IN || world.playerName == null)
		{
			return null;
		}
		WorldPoint location = new WorldPoint(world.x, world.y, world.plane);
		String name = world.playerName;
		return new Player()
		{
			@Override
			public String getName()
			{
				return name;
			}

			@Override
			public WorldPoint getWorldLocation()
			{
				return location;
			}
		};
	}

	@Override
	public Set<WorldType> getWorldType()
	{
		return world.worldTypes;
	}

	@Override
	public int getTickCount()
	{
		return tickCount;
	}

	@Override
	public int getGameCycle()
	{
		return gameCycle;
	}

	@Override
	public boolean isInInstancedRegion()
	{
		return world.instanced;
	}

	/** Skills the file leaves out are at level 1. */
	@Override
	public int getRealSkillLevel(Skill skill)
	{
		return world.realLevels.getOrDefault(skill, 1);
	}

	@Override
	public int getBoostedSkillLevel(Skill skill)
	{
		return world.boostedLevels.getOrDefault(skill, 1);
	}

	@Override
	public long getOverallExperience()
	{
		return world.experience;
	}

	@Override
	public QuestState getQuestState(Quest quest)
	{
		return world.quests.getOrDefault(quest, QuestState.NOT_STARTED);
	}

	@Override
	public int getVarbitValue(int varbit)
	{
		return world.varbits.getOrDefault(varbit, 0);
	}

	@Override
	public int getVarpValue(int varp)
	{
		return world.varps.getOrDefault(varp, 0);
	}

	/** The file gives varbits their own values, stored in no varp, so there is no definition. */
	@Override
	public VarbitComposition getVarbit(int id)
	{
		return null;
	}

	@Override
	public ItemContainer getItemContainer(int id)
	{
		return containers.get(id);
	}

	@Override
	public ItemContainer getItemContainer(InventoryID inventory)
	{
		return getItemContainer(inventory.getId());
	}

	/** Items the file does not define read as the game's empty definition, named "null". */
	@Override
	public ItemComposition getItemDefinition(int id)
	{
		WorldFile.ItemDefinition definition = world.items.getOrDefault(id, new WorldFile.ItemDefinition());
		return new ItemComposition()
		{
			@Override
			public int getId()
			{
				return id;
			}

			@Override
			public String getName()
			{
				return definition.name;
			}

			@Override
			public boolean isStackable()
			{
				return definition.stackable;
			}

			@Override
			public int getNote()
			{
				return definition.note;
			}

			@Override
			public int getPlaceholderTemplateId()
			{
				return definition.placeholderTemplate;
			}

			@Override
			public int getPlaceholderId()
			{
				return definition.placeholderId;
			}

			@Override
			public String[] getInventoryActions()
			{
				return definition.actions;
			}
		};
	}

	/** The definition of the first scene object with this id, or null when the scene has none. */
	@Override
	public ObjectComposition getObjectDefinition(int id)
	{
		for (WorldFile.SceneObject object : world.objects)
		{
			if (object.id == id)
			{
				return composition(object);
			}
		}
		return null;
	}

	private static ObjectComposition composition(WorldFile.SceneObject object)
	{
		return new ObjectComposition()
		{
			@Override
			public String[] getActions()
			{
				return object.actions == null ? new String[5] : object.actions;
			}

			@Override
			public int getVarbitId()
			{
				return object.varbit;
			}

			@Override
			public int getVarPlayerId()
			{
				return object.varp;
			}

			@Override
			public int[] getImpostorIds()
			{
				return object.impostor == null ? null : new int[] {object.impostor.id};
			}

			@Override
			public ObjectComposition getImpostor()
			{
				return object.impostor == null ? null : composition(object.impostor);
			}
		};
	}

	/** Keys the enum lacks give -1; an enum the file lacks has no keys. */
	@Override
	public EnumComposition getEnum(int id)
	{
		Map<Integer, Integer> values = world.enums.getOrDefault(id, Map.of());
		return key -> values.getOrDefault(key, -1);
	}

	@Override
	public Widget getWidget(int packedId)
	{
		return widgets.get(packedId);
	}

	@Override
	public Widget getWidget(int groupId, int childId)
	{
		return getWidget(groupId << 16 | childId);
	}

	@Override
	public Widget getWidget(WidgetInfo info)
	{
		return getWidget(info.getId());
	}

	@Override
	public Iterable<WidgetNode> getComponentTable()
	{
		return componentTable;
	}

	@Override
	public WorldView getTopLevelWorldView()
	{
		return view;
	}

	/** No resource pack overrides any sprite here. */
	@Override
	public Map<Integer, SpritePixels> getSpriteOverrides()
	{
		return Map.of();
	}

	@Override
	public IndexDataBase getIndexSprites()
	{
		return SPRITE_INDEX;
	}

	/** The file's plain-coloured sprite of that id, or null. */
	@Override
	public SpritePixels[] getSprites(IndexDataBase source, int archiveId, int fileId)
	{
		WorldFile.Sprite sprite = world.sprites.get(archiveId);
		if (source != SPRITE_INDEX || sprite == null || fileId != 0)
		{
			return null;
		}
		return new SpritePixels[] {new SpritePixels()
		{
			@Override
			public int getWidth()
			{
				return sprite.width;
			}

			@Override
			public int getHeight()
			{
				return sprite.height;
			}

			@Override
			public BufferedImage toBufferedImage()
			{
				BufferedImage image = new BufferedImage(sprite.width, sprite.height, BufferedImage.TYPE_INT_ARGB);
				Graphics2D graphics = image.createGraphics();
				graphics.setColor(Color.decode(sprite.color));
				graphics.fillRect(0, 0, sprite.width, sprite.height);
				graphics.dispose();
				return image;
			}
		}};
	}

	private static final class Container implements ItemContainer
	{
		private final Item[] items;

		private Container(Item[] items)
		{
			this.items = items;
		}

		@Override
		public Item[] getItems()
		{
			return items.clone();
		}

		@Override
		public boolean contains(int itemId)
		{
			for (Item item : items)
			{
				if (item.getId() == itemId)
				{
					return true;
				}
			}
			return false;
		}
	}

	/** The loaded scene of one reading: 104 by 104 tiles around the player's chunk, on four planes. */
	private final class View implements WorldView
	{
		private final WorldFile world;
		private final int baseX;
		private final int baseY;
		private final Tile[][][] tiles = new Tile[4][SCENE_SIZE][SCENE_SIZE];
		private final List<NPC> npcs = new ArrayList<>();

		private View(WorldFile world)
		{
			this.world = world;
			baseX = ((world.x >> 3) - 6) << 3;
			baseY = ((world.y >> 3) - 6) << 3;
			// Objects by plane, scene x and scene y packed into one key
			Map<Integer, List<GameObject>> placed = new HashMap<>();
			for (WorldFile.SceneObject object : world.objects)
			{
				int x = object.x - baseX;
				int y = object.y - baseY;
				if (x >= 0 && y >= 0 && x < SCENE_SIZE && y < SCENE_SIZE && object.plane >= 0 && object.plane < 4)
				{
					placed.computeIfAbsent((object.plane * SCENE_SIZE + x) * SCENE_SIZE + y, key -> new ArrayList<>())
						.add(new SceneObject(object));
				}
			}
			for (Map.Entry<Integer, List<GameObject>> entry : placed.entrySet())
			{
				int key = entry.getKey();
				GameObject[] objects = entry.getValue().toArray(new GameObject[0]);
				tiles[key / SCENE_SIZE / SCENE_SIZE][key / SCENE_SIZE % SCENE_SIZE][key % SCENE_SIZE] = () -> objects;
			}
			for (WorldFile.SceneNpc npc : world.npcs)
			{
				npcs.add(new SceneNpc(npc));
			}
		}

		@Override
		public boolean isInstance()
		{
			return world.instanced;
		}

		@Override
		public int getPlane()
		{
			return world.plane;
		}

		@Override
		public int getBaseX()
		{
			return baseX;
		}

		@Override
		public int getBaseY()
		{
			return baseY;
		}

		@Override
		public Scene getScene()
		{
			return () -> tiles;
		}

		@Override
		public Iterable<NPC> npcs()
		{
			return npcs;
		}
	}

	final class SceneObject implements GameObject
	{
		final WorldFile.SceneObject object;

		private SceneObject(WorldFile.SceneObject object)
		{
			this.object = object;
		}

		@Override
		public int getId()
		{
			return object.id;
		}

		@Override
		public int getPlane()
		{
			return object.plane;
		}

		@Override
		public WorldPoint getWorldLocation()
		{
			return new WorldPoint(object.x, object.y, object.plane);
		}

		/** The object fills its tile but for a two-pixel margin. */
		@Override
		public Shape getConvexHull()
		{
			Rectangle tile = tile(object.x, object.y, object.plane);
			return tile == null ? null : new Rectangle(tile.x + 2, tile.y + 2, tile.width - 4, tile.height - 4);
		}

		@Override
		public Polygon getCanvasTilePoly()
		{
			return tilePoly(object.x, object.y, object.plane);
		}

		@Override
		public Point getCanvasTextLocation(Graphics2D graphics, String text, int zOffset)
		{
			return textLocation(object.x, object.y, object.plane, graphics, text, zOffset);
		}
	}

	final class SceneNpc implements NPC
	{
		final WorldFile.SceneNpc npc;

		private SceneNpc(WorldFile.SceneNpc npc)
		{
			this.npc = npc;
		}

		@Override
		public int getId()
		{
			return npc.id;
		}

		@Override
		public String getName()
		{
			return npc.name;
		}

		@Override
		public WorldPoint getWorldLocation()
		{
			return new WorldPoint(npc.x, npc.y, npc.plane);
		}

		/** NPCs here never change form, so the shown definition is their own. */
		@Override
		public NPCComposition getTransformedComposition()
		{
			return () -> npc.id;
		}

		@Override
		public int getLogicalHeight()
		{
			return 128;
		}

		/** A circle within the tile. */
		@Override
		public Shape getConvexHull()
		{
			Rectangle tile = tile(npc.x, npc.y, npc.plane);
			return tile == null ? null : new Ellipse2D.Double(tile.x + 1, tile.y + 1, tile.width - 2, tile.height - 2);
		}

		@Override
		public Polygon getCanvasTilePoly()
		{
			return tilePoly(npc.x, npc.y, npc.plane);
		}

		@Override
		public Point getCanvasTextLocation(Graphics2D graphics, String text, int zOffset)
		{
			return textLocation(npc.x, npc.y, npc.plane, graphics, text, zOffset);
		}
	}

	/** A widget; children place themselves inside their parent, which may be scrolled. */
	final class GameWidget implements Widget
	{
		final int id;
		private final Rectangle relative;
		private final GameWidget parent;
		boolean scrolls;
		boolean hidden;
		String text = "";
		int textColor;
		int itemId = -1;
		int quantity;
		Widget[] children = new Widget[0];
		private volatile Object[] onKeyListener;

		GameWidget(int id, Rectangle relative, GameWidget parent)
		{
			this.id = id;
			this.relative = relative;
			this.parent = parent;
		}

		@Override
		public boolean isHidden()
		{
			return hidden || parent != null && parent.isHidden();
		}

		@Override
		public String getText()
		{
			return text;
		}

		@Override
		public int getTextColor()
		{
			return textColor;
		}

		@Override
		public int getItemId()
		{
			return itemId;
		}

		@Override
		public int getRelativeX()
		{
			return relative.x;
		}

		@Override
		public int getRelativeY()
		{
			return relative.y;
		}

		@Override
		public Rectangle getBounds()
		{
			if (parent == null)
			{
				return new Rectangle(relative);
			}
			Rectangle outer = parent.getBounds();
			return new Rectangle(outer.x + relative.x, outer.y + relative.y - (parent.scrolls ? bankScroll : 0),
				relative.width, relative.height);
		}

		@Override
		public Widget[] getDynamicChildren()
		{
			return children.clone();
		}

		@Override
		public Object[] getOnKeyListener()
		{
			return onKeyListener;
		}

		@Override
		public void setOnKeyListener(Object... args)
		{
			onKeyListener = args;
		}
	}
}
