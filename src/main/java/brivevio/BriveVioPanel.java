/*
 * Builds the Swing side panel for choosing a farm or daily route, starting it, and stepping
 * through it. The four route buttons and the four daily-activity buttons share one ButtonGroup, so
 * exactly one mode is selected, and selectedMode maps that selection to a mode string. The plugin
 * drives the panel from outside: render pushes route text and run state into the buttons,
 * readiness rebuilds captions, tooltips and checklist text from a RunReadiness report, and
 * selectMode sets the selection. After any text change, showStrategy and fitText must run so the
 * wrapped text areas get their new heights.
 */
package brivevio;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;

import net.runelite.client.ui.ColorScheme;
import net.runelite.client.ui.FontManager;
import net.runelite.client.ui.PluginPanel;
import net.runelite.client.util.ImageUtil;

final class BriveVioPanel extends PluginPanel
{
    /**
     * Herbs starts selected, so selectedMode returns "prayer" before the user clicks anything.
     */
    private final JToggleButton herbs = new JToggleButton("Herbs", true), trees = new JToggleButton("Trees"),
            birds = new JToggleButton("Birdhouses"), contract = new JToggleButton("Farming Contract");
    /**
     * Keyed by activity id in insertion order, so selectedMode and readiness always walk
     * miscellania, tears, zaff, hespori in that order.
     */
    private final Map<String, JToggleButton> daily = new LinkedHashMap<>();
    /**
     * Filled by readiness for each daily and route mode, and read by showStrategy; a mode with no
     * entry falls back to a waiting text or an empty string.
     */
    private final Map<String, String> checklists = new HashMap<>();
    /**
     * The four control buttons stay unassigned here because the constructor needs the loaded icons
     * before it can create them.
     */
    private final JButton preferences = new JButton("Configure runs"), start = new JButton("Start new run"),
            pause, back, skip, stop;
    private final JPanel controls = new JPanel(new GridLayout(1, 4, 4, 0));
    private final JCheckBox compost = new JCheckBox("Wait for compost");
    private final JTextArea status = text(), current = text(), remaining = text(), strategy = text();
    /**
     * Rebuilt by readiness and shown in the strategy area only while the contract button is
     * selected.
     */
    private String contractStrategy = "";
    private final ImageIcon pauseIcon, playIcon;

    BriveVioPanel(Consumer<String> onStart, Consumer<String> onMode, Runnable onPause, Runnable onBack,
                 Runnable onSkip, Runnable onStop, Consumer<Boolean> onCompost)
    {
        setLayout(new BorderLayout(0, 10));
        setBorder(BorderFactory.createEmptyBorder(10, 8, 10, 8));
        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setOpaque(false);
        JLabel title = new JLabel("Farm Run Companion");
        title.setForeground(Color.WHITE);
        line(content, title, 24);
        // Hidden until configure supplies a listener.
        preferences.setVisible(false);
        line(content, preferences, 28);
        JPanel roster = new JPanel(new GridLayout(4, 1, 0, 4));
        ButtonGroup modeGroup = new ButtonGroup();
        modeGroup.add(herbs);
        modeGroup.add(trees);
        modeGroup.add(birds);
        modeGroup.add(contract);
        // The display order (birds, herbs, trees, contract) differs from the order the buttons
        // were added to the group; the group only enforces single selection, so that order has no
        // effect.
        roster.add(birds);
        roster.add(herbs);
        roster.add(trees);
        roster.add(contract);
        line(content, roster, 192);
        // The herbs button reports mode "prayer"; selectedMode and selectMode use the same
        // mapping.
        herbs.addActionListener(e -> onMode.accept("prayer"));
        trees.addActionListener(e -> onMode.accept("trees"));
        birds.addActionListener(e -> onMode.accept("birdhouse"));
        // The contract and daily buttons refresh the strategy text and control visibility before
        // the callback runs; the herbs, trees and birds buttons only send the callback.
        contract.addActionListener(e ->
                        {
                            showStrategy();
                            fitText();
                            onMode.accept("contract");
                        });
        JPanel activities = new JPanel(new GridLayout(2, 2, 4, 4));
        // This local array hides the field of the same name, so the field is reached through
        // this.daily inside the loop.
        String[] daily = {"miscellania", "tears", "zaff", "hespori"};
        String[] labels = {"Miscellania", "Tears of Guthix", "Zaff", "Hespori"};
        for (int i = 0; i < daily.length; i++)
        {
            String activity = daily[i];
            JToggleButton button = new JToggleButton(labels[i]);
            if ("miscellania".equals(activity)) button.setMargin(new Insets(2, 3, 2, 3));
            this.daily.put(activity, button);
            // The daily buttons join the same group as the route buttons, so choosing an activity
            // deselects the current route.
            modeGroup.add(button);
            activities.add(button);
            button.addActionListener(e ->
                                           {
                                               showStrategy();
                                               fitText();
                                               onMode.accept(activity);
                                           });
        }
        line(content, activities, 160);
        // Start passes whichever mode is selected when it is clicked, not the mode from the last
        // onMode call.
        start.addActionListener(e -> onStart.accept(selectedMode()));
        line(content, start, 28);
        // One arrow image serves three purposes: the play icon, the skip button, and, mirrored
        // horizontally, the back button.
        BufferedImage rightArrow = icon("arrow_right.png");
        pauseIcon = new ImageIcon(icon("pause_icon.png"));
        playIcon = new ImageIcon(rightArrow);
        back = button(ImageUtil.flipImage(rightArrow, true, false), "Previous stop", onBack);
        // The pause button starts with the pause image; render swaps it for the play arrow
        // whenever the run is not active.
        pause = button(icon("pause_icon.png"), "Pause / resume route", onPause);
        skip = button(rightArrow, "Skip current stop", onSkip);
        stop = button(icon("reset_icon.png"), "End run", onStop);
        controls.add(back);
        controls.add(pause);
        controls.add(skip);
        controls.add(stop);
        line(content, controls, 30);
        compost.setOpaque(false);
        compost.setForeground(Color.WHITE);
        compost.setToolTipText("Require planting and verified supercompost/ultracompost before advancing");
        compost.addActionListener(e -> onCompost.accept(compost.isSelected()));
        line(content, compost, 24);
        // Height 0 tells line to leave these text areas unsized; fitText sets their height from
        // the wrapped text.
        line(content, status, 0);
        line(content, current, 0);
        line(content, remaining, 0);
        line(content, strategy, 0);
        add(content, BorderLayout.NORTH);
        // Each resize reflows the text areas, because their wrapped height depends on the panel
        // width.
        addComponentListener(new ComponentAdapter()
        {
            @Override public void componentResized(ComponentEvent event) { fitText(); }
        });
    }

    /**
     * Shows the configure button and attaches the listener; every call adds one more listener.
     */
    void configure(Runnable listener)
    {
        preferences.setVisible(true);
        preferences.addActionListener(e -> listener.run());
    }

    /**
     * A positive height fixes the row's preferred and maximum height but lets it stretch to full
     * width in the BoxLayout. Height 0 keeps the component's own sizing. Every row is followed by
     * an 8-pixel gap.
     */
    private static void line(JPanel panel, JComponent component, int height)
    {
        component.setAlignmentX(Component.LEFT_ALIGNMENT);
        if (height > 0)
        {
            component.setPreferredSize(new Dimension(200, height));
            component.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
        }
        panel.add(component);
        panel.add(Box.createVerticalStrut(8));
    }

    private void fitText()
    {
        // The 16 subtracted matches the 8-pixel left and right border. Before layout the width is
        // 0, so 225 is assumed: 225 - 16 = 209. A 150-pixel panel gives 134, which is raised to
        // the 160 floor.
        int width = Math.max(160, (getWidth() > 0 ? getWidth() : PANEL_WIDTH) - 16);
        for (JTextArea field : new JTextArea[]{status, current, remaining, strategy})
        {
            // Clearing the old preferred size and setting the width first makes getPreferredSize
            // return the height of the text wrapped at that width. The tall 10000 only provides
            // room and is then replaced by the measured height.
            field.setPreferredSize(null);
            field.setSize(width, 10000);
            int height = field.getPreferredSize().height;
            field.setPreferredSize(new Dimension(width, height));
            field.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
        }
        // The new preferred sizes only take effect after revalidate runs a new layout.
        revalidate();
    }

    private static JTextArea text()
    {
        JTextArea field = new JTextArea();
        field.setEditable(false);
        field.setLineWrap(true);
        field.setWrapStyleWord(true);
        field.setOpaque(false);
        field.setForeground(Color.WHITE);
        // Eighteen columns give the area a starting preferred width before fitText has measured
        // anything.
        field.setColumns(18);
        field.setFont(FontManager.getRunescapeSmallFont());
        return field;
    }

    private static BufferedImage icon(String file)
    {
        // Icons are loaded from the resource folder of RuneLite's time-tracking plugin.
        return ImageUtil.loadImageResource(BriveVioPanel.class, "/net/runelite/client/plugins/timetracking/" + file);
    }

    private static JButton button(BufferedImage icon, String tooltip, Runnable action)
    {
        JButton button = new JButton(new ImageIcon(icon));
        button.setToolTipText(tooltip);
        button.setPreferredSize(new Dimension(36, 30));
        button.addActionListener(e -> action.run());
        return button;
    }

    /**
     * Text is set only when it differs, so an unchanged refresh leaves the areas alone. With
     * active=true, unfinished=false and disabled=true, pause and stop are enabled while back and skip
     * are disabled. With unfinished=true and disabled=false, all four controls are enabled.
     */
    void render(String route, String next, String rest, boolean active, boolean unfinished,
                boolean disabled, boolean waitingForCompost)
    {
        if (!status.getText().equals(route)) status.setText(route);
        if (!current.getText().equals(next)) current.setText(next);
        if (!remaining.getText().equals(rest)) remaining.setText(rest);
        // The route line is orange while the run is active and light gray otherwise.
        status.setForeground(active ? ColorScheme.BRAND_ORANGE : Color.LIGHT_GRAY);
        pause.setIcon(active ? pauseIcon : playIcon);
        pause.setToolTipText(active ? "Pause route" : "Resume route");
        pause.setEnabled(unfinished && !disabled || active && disabled);
        back.setEnabled(unfinished && !disabled);
        skip.setEnabled(unfinished && !disabled);
        stop.setEnabled(unfinished || disabled);
        start.setEnabled(!disabled);
        herbs.setEnabled(!disabled);
        trees.setEnabled(!disabled);
        birds.setEnabled(!disabled);
        contract.setEnabled(!disabled);
        daily.values().forEach(button -> button.setEnabled(!disabled));
        // setSelected does not fire the checkbox's ActionListener, so mirroring the state here
        // never calls onCompost back.
        compost.setSelected(waitingForCompost);
        showStrategy();
        fitText();
    }

    /**
     * Daily buttons are checked first. If no route button reports selected, the result falls back
     * to "prayer".
     */
    private String selectedMode()
    {
        for (Map.Entry<String, JToggleButton> entry : daily.entrySet()) if (entry.getValue().isSelected()) return entry.getKey();
        return contract.isSelected() ? "contract" : birds.isSelected() ? "birdhouse" : trees.isSelected() ? "trees" : "prayer";
    }

    /**
     * A daily mode shows its checklist, relabels the start button, and hides the compost box, the
     * route text and every run control. Contract shows contractStrategy; any other route shows its
     * cached checklist or nothing.
     */
    private void showStrategy()
    {
        String mode = selectedMode();
        // This local flag hides the daily field; the decision comes from
        // DailyActivities.isActivity, not from the map's keys.
        boolean daily = DailyActivities.isActivity(mode);
        strategy.setVisible(true);
        String text = daily ? checklists.getOrDefault(mode, "Waiting for activity observations.")
                : contract.isSelected() ? contractStrategy : checklists.getOrDefault(mode, "");
        if (!strategy.getText().equals(text)) strategy.setText(text);
        start.setText(daily ? "Show route / refresh" : "Start new run");
        compost.setVisible(!daily);
        current.setVisible(!daily);
        remaining.setVisible(!daily);
        controls.setVisible(!daily);
        pause.setVisible(!daily);
        back.setVisible(!daily);
        skip.setVisible(!daily);
        stop.setVisible(!daily);
    }

    /**
     * Every lookup passes the same now. A null report turns every button and checklist into its
     * waiting text.
     */
    void readiness(RunReadiness report, long now)
    {
        RunReadiness.Run contractRun = report == null ? null : report.run("contract", now);
        // The contract text is the detail, a blank line, and then the strategy, or nothing after
        // the blank line when the strategy is null.
        contractStrategy = contractRun == null ? "Waiting for contract observations."
                : contractRun.detail + "\n\n" + (contractRun.strategy == null ? "" : contractRun.strategy);
        for (Map.Entry<String, JToggleButton> entry : daily.entrySet())
        {
            RunReadiness.Run run = report == null ? null : report.run(entry.getKey(), now);
            checklists.put(entry.getKey(), run == null ? "Waiting for fresh activity observations." : run.detail);
            // Zaff is labeled literally; every other activity takes its name from
            // BriveVioPlugin.setupName.
            String name = "zaff".equals(entry.getKey()) ? "Zaff" : BriveVioPlugin.setupName(entry.getKey());
            // The HTML label puts the name on one line and the kingdom summary and caption in
            // small text beneath it.
            entry.getValue().setText("<html><center>" + name + "<br><small>"
                    + RunReadiness.kingdomSummary(run) + RunReadiness.caption(run, now)
                    + "</small></center></html>");
            entry.getValue().setForeground(RunReadiness.color(run));
            String readyDetail = run == null ? "Waiting for fresh activity observations." : run.detail;
            // Miscellania puts a kingdom line ahead of its detail when approval and coffers are
            // both present. For example, approval 85 and coffers 1234567 give "Observed: 85%
            // approval; 1,234,567 gp in coffers.", with Locale.ROOT supplying the comma grouping.
            if (run != null && "miscellania".equals(run.mode) && run.approval != null && run.coffers != null)
            {
                String provenance = run.kingdomEstimated ? "Estimated: " : "Observed: ";
                readyDetail = provenance + run.approval + "% approval; " + String.format(Locale.ROOT, "%,d gp in coffers.", run.coffers) + "\n" + readyDetail;
            }
            // The ampersand is escaped first so the entities added afterwards are not escaped a
            // second time. Newlines become <br>, and the 200px div wraps the tooltip.
            entry.getValue().setToolTipText("<html><div style='width:200px'>"
                    + readyDetail.replace("&", "&amp;").replace("<", "&lt;")
                    .replace(">", "&gt;").replace("\n", "<br>") + "</div></html>");
        }
        // Route checklists take the run's strategy, with a missing run or a null strategy stored
        // as an empty string.
        for (String mode : List.of("prayer", "trees", "birdhouse"))
        {
            RunReadiness.Run run = report == null ? null : report.run(mode, now);
            checklists.put(mode, run == null ? "" : Objects.toString(run.strategy, ""));
        }
        // The checklists have just changed, so the visible strategy text and its height are
        // refreshed.
        showStrategy();
        fitText();
        // These three arrays line up by index: button, mode id and display name.
        JToggleButton[] patches = {birds, herbs, trees, contract};
        String[] modes = {"birdhouse", "prayer", "trees", "contract"};
        String[] names = {"Birdhouses", "Herbs", "Trees", "Farming Contract"};
        for (int i = 0; i < patches.length; i++)
        {
            RunReadiness.Run run = report == null ? null : report.run(modes[i], now);
            String caption = "<html><center>" + names[i] + "<br><small>"
                    + RunReadiness.caption(run, now) + "</small></center></html>";
            // The caption is replaced only when it differs, so a periodic refresh with unchanged
            // text does not disturb the button.
            if (!caption.equals(patches[i].getText())) patches[i].setText(caption);
            patches[i].setForeground(RunReadiness.color(run));
            // A positive readyAt adds a countdown note. Birdhouses count down to every growing
            // house maturing; other patches count down to the next patch being ready.
            String readyDetail = run == null ? "Log in with Time Tracking enabled. Waiting for account observations."
                    : run.detail + (run.readyAt > 0 ? "\nCountdown: "
                    + ("birdhouse".equals(run.mode) ? "all growing houses mature" : "next patch ready") : "");
            patches[i].setToolTipText("<html><div style='width:200px'>"
                    + readyDetail.replace("&", "&amp;").replace("<", "&lt;")
                    .replace(">", "&gt;").replace("\n", "<br>") + "</div></html>");
        }
    }

    /**
     * Selecting a button in the group clears the others. setSelected fires no ActionListener, so
     * onMode is not called. An unknown mode selects herbs.
     */
    void selectMode(String mode)
    {
        if (daily.containsKey(mode)) daily.get(mode).setSelected(true);
        else if ("contract".equals(mode)) contract.setSelected(true);
        else if ("birdhouse".equals(mode)) birds.setSelected(true);
        else if ("trees".equals(mode)) trees.setSelected(true);
        else herbs.setSelected(true);
        showStrategy();
        fitText();
    }
}
