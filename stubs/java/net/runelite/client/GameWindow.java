/*
 * Stand-in of the host's window for this project. On the left the game view: a plain top-down
 * picture around the player (tiles, objects, NPCs, the path plug-in's target), the inventory, the
 * open bank and the chatbox, with every overlay painted over it each frame. Frames are drawn on the
 * client thread and shown by the Swing thread. Keys and mouse in the game view go first to the
 * plug-ins' listeners; what they leave reaches the game: typed text into the chatbox while it has a
 * key listener, the wheel to the bank. On the right a side bar with one button per navigation
 * button, showing its panel.
 */
package net.runelite.client;

import com.google.inject.Injector;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import net.runelite.api.GameObject;
import net.runelite.api.GameState;
import net.runelite.api.NPC;
import net.runelite.api.Player;
import net.runelite.api.Tile;
import net.runelite.api.WorldView;
import net.runelite.api.coords.WorldPoint;
import net.runelite.api.widgets.Widget;
import net.runelite.api.widgets.WidgetItem;
import net.runelite.client.input.KeyManager;
import net.runelite.client.input.MouseManager;
import net.runelite.client.plugins.PluginManager;
import net.runelite.client.ui.ClientToolbar;
import net.runelite.client.ui.NavigationButton;
import net.runelite.client.ui.PluginPanel;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayLayer;
import net.runelite.client.ui.overlay.OverlayManager;
import net.runelite.client.ui.overlay.WidgetItemOverlay;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import shortestpath.ShortestPathPlugin;

/**
 * Draws a flat top-down picture of the world file's scene, inventory, bank and chatbox rather than
 * the game's own 3D rendering, and paints the plug-ins' overlays over it on each frame; keys and
 * the mouse wheel reach the game here only after the plug-in key and mouse managers decline them.
 */
final class GameWindow
{
	private static final Logger log = LoggerFactory.getLogger(GameWindow.class);
	private static final Color GROUND = new Color(0x4a6b32);
	private static final Color GRID = new Color(0x557a3a);
	private static final Color OBJECT = new Color(0x8a6a3c);
	private static final Color STONE = new Color(0x3e3529);
	private static final Color SLOT = new Color(0x2e2920);
	private static final Color TARGET = new Color(255, 0, 255, 90);
	private static final Font SMALL = new Font(Font.SANS_SERIF, Font.PLAIN, 9);
	private static final Font TEXT = new Font(Font.SANS_SERIF, Font.PLAIN, 12);

	private final GameClient client;
	private final OverlayManager overlayManager;
	private final ClientToolbar clientToolbar;
	private final KeyManager keyManager;
	private final MouseManager mouseManager;
	private final PluginManager pluginManager;
	private final Path world;
	private JComponent view;
	private JPanel side;
	private JPanel buttons;
	private NavigationButton shown;
	private volatile BufferedImage frame;

	GameWindow(GameClient client, Injector injector, Path world)
	{
		this.client = client;
		this.world = world;
		overlayManager = injector.getInstance(OverlayManager.class);
		clientToolbar = injector.getInstance(ClientToolbar.class);
		keyManager = injector.getInstance(KeyManager.class);
		mouseManager = injector.getInstance(MouseManager.class);
		pluginManager = injector.getInstance(PluginManager.class);
	}

	/** Opens the window on the Swing thread; closing it runs onClose. */
	void open(Runnable onClose)
	{
		view = new JComponent()
		{
			@Override
			protected void paintComponent(Graphics graphics)
			{
				graphics.drawImage(frame, 0, 0, null);
			}
		};
		view.setPreferredSize(new Dimension(GameClient.CANVAS_WIDTH, GameClient.CANVAS_HEIGHT));
		view.setFocusable(true);
		view.addKeyListener(new KeyListener()
		{
			@Override
			public void keyTyped(KeyEvent event)
			{
				if (!keyManager.dispatch(event))
				{
					type(event.getKeyChar());
				}
			}

			@Override
			public void keyPressed(KeyEvent event)
			{
				keyManager.dispatch(event);
			}

			@Override
			public void keyReleased(KeyEvent event)
			{
				keyManager.dispatch(event);
			}
		});
		MouseAdapter mouse = new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent event)
			{
				view.requestFocusInWindow();
				mouseManager.dispatch(event);
			}

			@Override
			public void mouseReleased(MouseEvent event)
			{
				mouseManager.dispatch(event);
			}

			@Override
			public void mouseClicked(MouseEvent event)
			{
				mouseManager.dispatch(event);
			}

			@Override
			public void mouseWheelMoved(MouseWheelEvent event)
			{
				if (!mouseManager.dispatch(event))
				{
					scrollBank(event);
				}
			}
		};
		view.addMouseListener(mouse);
		view.addMouseWheelListener(mouse);

		side = new JPanel(new CardLayout());
		side.setVisible(false);
		buttons = new JPanel();
		buttons.setLayout(new BoxLayout(buttons, BoxLayout.Y_AXIS));
		clientToolbar.addListener(() -> SwingUtilities.invokeLater(this::updateButtons));
		updateButtons();

		JPanel bar = new JPanel(new BorderLayout());
		bar.add(side, BorderLayout.CENTER);
		bar.add(buttons, BorderLayout.EAST);
		JFrame window = new JFrame("Game" + (world == null ? "" : " - " + world.getFileName()));
		window.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		window.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent event)
			{
				window.dispose();
				onClose.run();
			}
		});
		window.getContentPane().add(view, BorderLayout.CENTER);
		window.getContentPane().add(bar, BorderLayout.EAST);
		window.pack();
		window.setLocationRelativeTo(null);
		window.setVisible(true);
		view.requestFocusInWindow();
	}

	// One toggle button per navigation button, lowest priority on top; the selected one shows its panel.
	private void updateButtons()
	{
		buttons.removeAll();
		side.removeAll();
		List<NavigationButton> navigation = clientToolbar.getNavigationButtons();
		if (!navigation.contains(shown))
		{
			shown = null;
		}
		for (NavigationButton button : navigation)
		{
			JToggleButton toggle = new JToggleButton(button.getIcon() == null ? null : new ImageIcon(button.getIcon()));
			toggle.setToolTipText(button.getTooltip());
			toggle.setSelected(button == shown);
			toggle.addActionListener(event ->
			{
				shown = shown == button ? null : button;
				updateButtons();
			});
			buttons.add(toggle);
			if (button.getPanel() != null)
			{
				JScrollPane scroll = new JScrollPane(button.getPanel(), JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
					JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
				scroll.setPreferredSize(new Dimension(PluginPanel.PANEL_WIDTH + 20, GameClient.CANVAS_HEIGHT));
				side.add(scroll, Integer.toString(System.identityHashCode(button)));
			}
		}
		if (shown != null && shown.getPanel() != null)
		{
			((CardLayout) side.getLayout()).show(side, Integer.toString(System.identityHashCode(shown)));
		}
		side.setVisible(shown != null && shown.getPanel() != null);
		buttons.revalidate();
		buttons.repaint();
		if (SwingUtilities.getWindowAncestor(buttons) != null)
		{
			SwingUtilities.getWindowAncestor(buttons).pack();
		}
	}

	// Typed text goes into the chatbox's input line while the chatbox has a key listener; Enter says it.
	private void type(char key)
	{
		Widget chatbox = client.getWidget(GameClient.CHATBOX);
		if (chatbox == null || chatbox.getOnKeyListener() == null)
		{
			return;
		}
		String input = client.chatInput;
		if (key == '\n' && !input.isEmpty())
		{
			Player player = client.getLocalPlayer();
			client.chatLines.add((player == null ? "" : player.getName() + ": ") + input);
			client.chatInput = "";
		}
		else if (key == '\b' && !input.isEmpty())
		{
			client.chatInput = input.substring(0, input.length() - 1);
		}
		else if (!Character.isISOControl(key))
		{
			client.chatInput = input + key;
		}
	}

	private void scrollBank(MouseWheelEvent event)
	{
		Widget bank = client.getWidget(GameClient.BANK_ITEMS);
		if (bank == null || !bank.getBounds().contains(event.getPoint()))
		{
			return;
		}
		int rows = (bank.getDynamicChildren().length + 7) / 8;
		int most = Math.max(0, rows * 36 - GameClient.BANK_ITEMS_BOUNDS.height);
		client.bankScroll = Math.max(0, Math.min(most, client.bankScroll + event.getWheelRotation() * 36));
	}

	/** Draws the next frame on the calling (client) thread and has the window show it. */
	void frame()
	{
		if (view == null)
		{
			return;
		}
		BufferedImage image = new BufferedImage(GameClient.CANVAS_WIDTH, GameClient.CANVAS_HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		paint(graphics);
		graphics.dispose();
		frame = image;
		view.repaint();
	}

	/** The scene, the overlays above the scene, the interfaces, then the overlays above them. */
	void paint(Graphics2D graphics)
	{
		graphics.setColor(Color.BLACK);
		graphics.fillRect(0, 0, GameClient.CANVAS_WIDTH, GameClient.CANVAS_HEIGHT);
		graphics.setFont(TEXT);
		Player player = client.getLocalPlayer();
		if (client.getGameState() != GameState.LOGGED_IN || player == null)
		{
			graphics.setColor(Color.YELLOW);
			graphics.drawString(client.getGameState() == GameState.LOGGED_IN ? "No player" : "Login screen: " + client.getGameState(), 300, 250);
			return;
		}
		scene(graphics, player);
		// Only the ABOVE_SCENE and ABOVE_WIDGETS layers are painted in this stub, while RuneLite's
		// overlay renderer also draws the UNDER_WIDGETS and ALWAYS_ON_TOP layers, so an overlay on
		// one of those layers never shows in this window.
		overlays(graphics, OverlayLayer.ABOVE_SCENE);
		inventory(graphics);
		bank(graphics);
		chatbox(graphics);
		itemOverlays(graphics);
		overlays(graphics, OverlayLayer.ABOVE_WIDGETS);
	}

	private void scene(Graphics2D graphics, Player player)
	{
		Graphics2D scene = (Graphics2D) graphics.create();
		scene.clip(GameClient.VIEWPORT);
		WorldPoint at = player.getWorldLocation();
		int across = GameClient.VIEWPORT.width / GameClient.TILE / 2 + 1;
		int down = GameClient.VIEWPORT.height / GameClient.TILE / 2 + 1;
		for (int x = at.getX() - across; x <= at.getX() + across; x++)
		{
			for (int y = at.getY() - down; y <= at.getY() + down; y++)
			{
				Rectangle tile = client.tile(x, y, at.getPlane());
				scene.setColor(GROUND);
				scene.fill(tile);
				scene.setColor(GRID);
				scene.draw(tile);
			}
		}
		WorldView view = client.getTopLevelWorldView();
		scene.setFont(SMALL);
		for (Tile[] column : view.getScene().getTiles()[at.getPlane()])
		{
			for (Tile tile : column)
			{
				if (tile == null)
				{
					continue;
				}
				for (GameObject object : tile.getGameObjects())
				{
					WorldFile.SceneObject entry = ((GameClient.SceneObject) object).object;
					scene.setColor(OBJECT);
					scene.fill(object.getConvexHull());
					label(scene, object.getCanvasTilePoly().getBounds(), entry.name != null ? entry.name : "#" + entry.id, Color.WHITE);
				}
			}
		}
		for (NPC npc : view.npcs())
		{
			if (npc.getWorldLocation().getPlane() == at.getPlane())
			{
				scene.setColor(Color.YELLOW);
				scene.fill(npc.getConvexHull());
				label(scene, npc.getCanvasTilePoly().getBounds(), npc.getName(), Color.YELLOW);
			}
		}
		Rectangle self = client.tile(at.getX(), at.getY(), at.getPlane());
		for (Object plugin : pluginManager.getPlugins())
		{
			if (plugin instanceof ShortestPathPlugin)
			{
				for (WorldPoint target : ((ShortestPathPlugin) plugin).getTarget())
				{
					Rectangle tile = client.tile(target.getX(), target.getY(), target.getPlane());
					if (tile != null)
					{
						scene.setColor(TARGET);
						scene.fill(tile);
						scene.setColor(Color.MAGENTA);
						scene.drawLine((int) self.getCenterX(), (int) self.getCenterY(), (int) tile.getCenterX(), (int) tile.getCenterY());
					}
				}
			}
		}
		scene.setColor(Color.WHITE);
		scene.fillOval(self.x + 3, self.y + 3, self.width - 6, self.height - 6);
		scene.setFont(TEXT);
		scene.drawString(player.getName() + "  " + at.getX() + ", " + at.getY() + ", " + at.getPlane()
			+ "  tick " + client.getTickCount(), GameClient.VIEWPORT.x + 4, GameClient.VIEWPORT.y + 14);
		scene.dispose();
	}

	private static void label(Graphics2D graphics, Rectangle tile, String text, Color color)
	{
		if (text == null)
		{
			return;
		}
		int width = graphics.getFontMetrics().stringWidth(text);
		graphics.setColor(Color.BLACK);
		graphics.drawString(text, (int) tile.getCenterX() - width / 2 + 1, tile.y);
		graphics.setColor(color);
		graphics.drawString(text, (int) tile.getCenterX() - width / 2, tile.y - 1);
	}

	private void inventory(Graphics2D graphics)
	{
		graphics.setColor(STONE);
		graphics.fillRect(GameClient.CHATBOX_BOUNDS.width, 0, GameClient.CANVAS_WIDTH - GameClient.CHATBOX_BOUNDS.width, GameClient.CANVAS_HEIGHT);
		Widget inventory = client.getWidget(GameClient.INVENTORY_ITEMS);
		if (inventory == null)
		{
			return;
		}
		for (Widget slot : inventory.getDynamicChildren())
		{
			item(graphics, slot);
		}
	}

	private void bank(Graphics2D graphics)
	{
		Widget bank = client.getWidget(GameClient.BANK_ITEMS);
		if (bank == null || bank.isHidden())
		{
			return;
		}
		graphics.setColor(STONE);
		graphics.fill(GameClient.BANK_FRAME);
		graphics.setColor(Color.BLACK);
		graphics.draw(GameClient.BANK_FRAME);
		graphics.setColor(Color.ORANGE);
		graphics.setFont(TEXT);
		graphics.drawString("Bank", GameClient.BANK_FRAME.x + GameClient.BANK_FRAME.width / 2 - 14, GameClient.BANK_FRAME.y + 20);
		Graphics2D items = (Graphics2D) graphics.create();
		items.clip(bank.getBounds());
		for (Widget slot : bank.getDynamicChildren())
		{
			item(items, slot);
		}
		items.dispose();
	}

	// An item as a box with its name and, past one, its quantity.
	private void item(Graphics2D graphics, Widget slot)
	{
		Rectangle bounds = slot.getBounds();
		graphics.setColor(SLOT);
		graphics.fill(bounds);
		if (slot.getItemId() < 0)
		{
			return;
		}
		graphics.setFont(SMALL);
		String name = client.getItemDefinition(slot.getItemId()).getName();
		graphics.setColor(Color.LIGHT_GRAY);
		graphics.drawString(name.length() > 8 ? name.substring(0, 8) : name, bounds.x + 1, bounds.y + 20);
		if (name.length() > 8)
		{
			graphics.drawString(name.substring(8, Math.min(16, name.length())), bounds.x + 1, bounds.y + 29);
		}
		int quantity = ((GameClient.GameWidget) slot).quantity;
		if (quantity != 1)
		{
			graphics.setColor(Color.YELLOW);
			graphics.drawString(Integer.toString(quantity), bounds.x + 1, bounds.y + 9);
		}
	}

	private void chatbox(Graphics2D graphics)
	{
		Rectangle bounds = GameClient.CHATBOX_BOUNDS;
		graphics.setColor(new Color(0xc8b88a));
		graphics.fill(bounds);
		graphics.setColor(Color.BLACK);
		graphics.draw(bounds);
		graphics.setFont(TEXT);
		List<String> lines = client.chatLines;
		int first = Math.max(0, lines.size() - 8);
		for (int line = first; line < lines.size(); line++)
		{
			graphics.drawString(lines.get(line), bounds.x + 6, bounds.y + 16 + (line - first) * 16);
		}
		Player player = client.getLocalPlayer();
		graphics.setColor(Color.BLUE);
		graphics.drawString((player == null ? "" : player.getName() + ": ") + client.chatInput + "*", bounds.x + 6, bounds.y + bounds.height - 8);
	}

	// Each item overlay shown on the inventory, once per inventory item.
	private void itemOverlays(Graphics2D graphics)
	{
		Widget inventory = client.getWidget(GameClient.INVENTORY_ITEMS);
		if (inventory == null)
		{
			return;
		}
		for (Overlay overlay : overlayManager.getOverlays())
		{
			// This stub draws item overlays only on inventory items, while RuneLite also draws
			// them on the bank and the other item interfaces that an overlay turns on through its
			// showOn settings.
			if (!(overlay instanceof WidgetItemOverlay) || !((WidgetItemOverlay) overlay).isShownOnInventory())
			{
				continue;
			}
			for (Widget slot : inventory.getDynamicChildren())
			{
				if (slot.getItemId() < 0)
				{
					continue;
				}
				Rectangle bounds = slot.getBounds();
				WidgetItem item = () -> new Rectangle(bounds);
				Graphics2D copy = (Graphics2D) graphics.create();
				try
				{
					((WidgetItemOverlay) overlay).renderItemOverlay(copy, slot.getItemId(), item);
				}
				catch (RuntimeException e)
				{
					log.warn("Overlay {} failed", overlay.getClass().getName(), e);
				}
				copy.dispose();
			}
		}
	}

	private void overlays(Graphics2D graphics, OverlayLayer layer)
	{
		for (Overlay overlay : overlayManager.getOverlays())
		{
			if (overlay instanceof WidgetItemOverlay || overlay.getLayer() != layer)
			{
				continue;
			}
			// Each overlay draws from the canvas origin in this stub, while RuneLite's overlay
			// renderer first translates the graphics to the overlay's place on screen for overlays
			// that are not dynamic.
			Graphics2D copy = (Graphics2D) graphics.create();
			copy.setFont(TEXT);
			try
			{
				overlay.render(copy);
			}
			catch (RuntimeException e)
			{
				log.warn("Overlay {} failed", overlay.getClass().getName(), e);
			}
			copy.dispose();
		}
	}
}
