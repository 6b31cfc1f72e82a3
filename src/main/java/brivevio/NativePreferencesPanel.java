/*
 * Swing editor for a NativePreferences object, laid out as tabs for patches, herbs, trees,
 * flowers, allotments and contracts. Each checkbox and the XP spinner write straight into the
 * shared value as they change. The herb order lives in a list model and is copied into
 * herbPriority only when copying or saving. Save hands the value to the supplied consumer and
 * Cancel runs the cancel callback. Paste validates clipboard JSON, decodes it and swaps in a new
 * panel built around the pasted value.
 */
package brivevio;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;

final class NativePreferencesPanel extends JPanel {
    /**
     * Edited in place by every control, so it already holds changes before any save.
     */
    private final NativePreferences value;
    /**
     * Working herb order shown in the list. It is the only source for herbPriority when copying or
     * saving.
     */
    private final DefaultListModel<NativeRules.Seed> herbOrder = new DefaultListModel<>();

    NativePreferencesPanel(NativePreferences value, int farmingLevel,
            Consumer<NativePreferences> save, Runnable cancel) {
        super(new BorderLayout(8, 8));
        this.value = value;
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        add(new JLabel("<html>Checked means wanted. Levels, unlocks, stock and growth still apply.<br>"
                + "Settings belong to this account.</html>"), BorderLayout.NORTH);
        JTabbedPane tabs = new JTabbedPane();
        JPanel patchTab = column();
        patchTab.add(check("Use owned graceful / lightness running gear", this.value.automaticRunningGear,
                item -> this.value.automaticRunningGear = item));
        patchTab.add(check("Reserve Guild patches for contracts", this.value.reserveGuildForContracts,
                item -> this.value.reserveGuildForContracts = item));
        // Patches sharing a location and type get numbered labels
        Map<String, Integer> patchCounts = new HashMap<>();
        for (NativeRules.Patch patch : NativeRules.DATA.patches) patchCounts.merge(patch.location + " " + patch.type, 1, Integer::sum);
        Map<String, Integer> patchOrdinals = new HashMap<>();
        for (NativeRules.Patch patch : NativeRules.DATA.patches) {
            String baseName = patch.location + " " + patch.type;
            // merge returns the running count, so the first repeat of a pair is numbered 1 and the
            // second 2. A pair seen once gets no suffix because its total is 1.
            int ordinal = patchOrdinals.merge(baseName, 1, Integer::sum);
            // The type is shown in lower case with underscores as spaces. Toggling stores an
            // explicit entry under the patch key, which overrides the location default.
            patchTab.add(check(patch.location + " — " + patch.type.toLowerCase(Locale.ROOT)
                    .replace('_', ' ') + (patchCounts.get(baseName) > 1 ? " " + ordinal : ""),
                    this.value.patchEnabled(patch), item -> this.value.patches.put(patch.key(), item)));
        }
        patchTab.add(check("Harvest Monastery whiteberries", this.value.monasteryBerries,
                item -> this.value.monasteryBerries = item));
        tabs.addTab("Patches", scroll(patchTab));

        JPanel herbTab = column();
        for (NativeRules.Seed seed : NativeRules.DATA.herbs)
            herbTab.add(crop(seed.name, seed.item_id, seed.level, farmingLevel));
        herbTab.add(check("Automatic potion-supply priority", this.value.automaticHerbPriority,
                item -> this.value.automaticHerbPriority = item));
        herbTab.add(new JLabel("Custom order (top first; used when automatic is off):"));
        // The list is seeded from orderedHerbs, so it holds every herb once; ids without a
        // matching seed are skipped.
        for (int itemId : this.value.orderedHerbs()) NativeRules.DATA.herbs.stream()
                .filter(seed -> seed.item_id == itemId).findFirst().ifPresent(herbOrder::addElement);
        JList<NativeRules.Seed> herbs = new JList<>(herbOrder);
        herbs.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        herbs.setVisibleRowCount(6);
        // Each entry is drawn by its seed name instead of the Seed object's string form.
        herbs.setCellRenderer(new DefaultListCellRenderer() {
            @Override public Component getListCellRendererComponent(JList<?> list, Object item,
                    int index, boolean selected, boolean focus) {
                return super.getListCellRendererComponent(list, ((NativeRules.Seed) item).name,
                        index, selected, focus);
            }
        });
        herbTab.add(new JScrollPane(herbs));
        JPanel herbButtons = new JPanel(new GridLayout(1, 2, 5, 0));
        JButton up = new JButton("Move up"), down = new JButton("Move down");
        up.addActionListener(event -> move(herbs, -1));
        down.addActionListener(event -> move(herbs, 1));
        herbButtons.add(up); herbButtons.add(down); herbTab.add(herbButtons);
        tabs.addTab("Herbs", scroll(herbTab));

        JPanel treeTab = column();
        for (NativeRules.Tree tree : NativeRules.DATA.trees)
            treeTab.add(crop(tree.sapling, tree.item_id, tree.level, farmingLevel));
        treeTab.add(new JLabel("Minimum planting + check-health XP:"));
        // The range is 0 to 100000 in steps of 500, and each change writes straight into
        // minimumTreeXp.
        JSpinner xp = new JSpinner(new SpinnerNumberModel(this.value.minimumTreeXp, 0, 100000, 500));
        xp.addChangeListener(event -> this.value.minimumTreeXp = (int) xp.getValue());
        treeTab.add(xp);
        tabs.addTab("Trees", scroll(treeTab));

        // Flowers and allotments share one tab builder. Each crop's level comes from the rule data
        // through its crop key.
        for (String category : List.of("FLOWER", "ALLOTMENT")) {
            JPanel cropTab = column();
            cropTab.add(new JLabel("Enabled crops: highest usable level first."));
            for (NativeRules.Crop crop : NativeRules.DATA.cropsFor(category))
                cropTab.add(crop(crop.name, crop.id,
                        NativeRules.DATA.levels.get(NativeRules.DATA.cropKey(crop)), farmingLevel));
            tabs.addTab(category.equals("FLOWER") ? "Flowers" : "Allotments", scroll(cropTab));
        }

        JPanel contracts = column();
        contracts.add(new JLabel("<html>Contract requests and preplants use their own Guild policy.<br>"
                + "Ordinary crop filters do not prevent assigned contracts.</html>"));
        contracts.add(check("Use garden pies for higher contracts", this.value.boostContracts,
                item -> this.value.boostContracts = item));
        tabs.addTab("Contracts", scroll(contracts));
        add(tabs, BorderLayout.CENTER);

        JPanel bottom = new JPanel(new GridLayout(2, 2, 8, 5));
        JButton copy = new JButton("Copy settings"), paste = new JButton("Paste settings");
        copy.addActionListener(event -> {
            // The on-screen order is written into herbPriority before serializing, so the copied
            // JSON carries it.
            this.value.herbPriority.clear();
            for (int index = 0; index < herbOrder.size(); index++) this.value.herbPriority.add(herbOrder.get(index).item_id);
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
                    new StringSelection(new Gson().toJson(this.value)), null);
        });
        paste.addActionListener(event -> {
            try {
                String text = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
                JsonObject preview = new JsonParser().parse(text).getAsJsonObject();
                // Only objects with schema 2 and both herbPriority and patches fields pass.
                // Anything else, including text that is not JSON, reaches the catch and shows the
                // message dialog.
                if (!preview.has("schema") || preview.get("schema").getAsInt() != 2
                        || !preview.has("herbPriority") || !preview.has("patches"))
                    throw new IllegalArgumentException();
                // The main-account flag matters only if decoding falls back to defaults. The
                // pasted value is still normalized by decode.
                NativePreferences pasted = NativePreferences.decode(new Gson(), text, false);
                // The panel's content is replaced by a fresh panel around the pasted value that
                // reuses the same save and cancel callbacks, so this panel's value is left as it
                // was.
                removeAll(); add(new NativePreferencesPanel(pasted, farmingLevel, save, cancel), BorderLayout.CENTER);
                revalidate(); repaint();
            } catch (Exception ignored) {
                JOptionPane.showMessageDialog(this, "Clipboard does not contain Farm Run Companion settings.");
            }
        });
        bottom.add(copy); bottom.add(paste);
        JButton savePrefs = new JButton("Save for this account"), cancelPrefs = new JButton("Cancel");
        // The list order is copied into herbPriority as for the clipboard, then the callback
        // receives this same value object.
        savePrefs.addActionListener(event -> {
            this.value.herbPriority.clear();
            for (int index = 0; index < herbOrder.size(); index++) this.value.herbPriority.add(herbOrder.get(index).item_id);
            save.accept(this.value);
        });
        cancelPrefs.addActionListener(event -> cancel.run());
        bottom.add(savePrefs); bottom.add(cancelPrefs);
        add(bottom, BorderLayout.SOUTH);
    }

    private void move(JList<NativeRules.Seed> list, int direction) {
        // With no selection, or a move past either end such as moving down from the last row,
        // nothing happens.
        int index = list.getSelectedIndex(), target = index + direction;
        if (index < 0 || target < 0 || target >= herbOrder.size()) return;
        // The selection follows the moved item, so repeated clicks keep moving the same herb.
        NativeRules.Seed item = herbOrder.remove(index); herbOrder.add(target, item); list.setSelectedIndex(target);
    }

    private JCheckBox crop(String name, int itemId, int level, int farmingLevel) {
        // A level above the account's farming level only adds "locked" to the label. The box stays
        // editable and still writes its choice into crops.
        JCheckBox output = check(name + " (" + level + " Farming" + (level > farmingLevel
                ? "; locked" : "") + ")", value.cropEnabled(itemId), item -> value.crops.put(itemId, item));
        output.setToolTipText(level > farmingLevel ? "Can be enabled now; will only be selected when this account meets the level."
                : "Requires owned supplies and an enabled, accessible patch.");
        return output;
    }

    /**
     * The callback receives the new selection on each action event; the initial state is never
     * reported.
     */
    private static JCheckBox check(String label, boolean enabled, Consumer<Boolean> change) {
        JCheckBox output = new JCheckBox(label, enabled);
        output.addActionListener(event -> change.accept(output.isSelected()));
        return output;
    }

    private static JPanel column() {
        JPanel output = new JPanel();
        output.setLayout(new BoxLayout(output, BoxLayout.Y_AXIS));
        return output;
    }

    private static JScrollPane scroll(JPanel panel) {
        JScrollPane output = new JScrollPane(panel);
        output.getVerticalScrollBar().setUnitIncrement(16);
        return output;
    }
}
