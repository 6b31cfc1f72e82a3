/*
 * Watches the Tears of Guthix journal widget and, once the same text is read on two calls in a
 * row, parses the days until the next collection and whether the stories condition is met.
 * previous and recorded let each distinct settled text yield one result. Hiding the journal or
 * showing another title clears both.
 */
package brivevio;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.runelite.api.Client;
import net.runelite.api.widgets.Widget;

/** Reads the visible Tears of Guthix quest journal once its text has settled. */
final class TearsJournal {
    private static final Pattern DAYS =
            Pattern.compile("I will be able to collect the Tears of Guthix in ([1-7]) days?\\.");
    private String previous;
    private String recorded;

    void reset() { previous = null; recorded = null; }

    DailyActivities.Tears read(Client client, long observedAt) {
        Widget root = client.getWidget(7798789);
        if (root == null || root.isHidden() || !clean(root.getText()).equals("Tears of Guthix")) {
            reset(); return null;
        }
        StringBuilder text = new StringBuilder();
        append(client.getWidget(7798790), text, 0);
        // The children in this fixed id range are appended in id order, each followed by up to
        // three levels of its dynamic children.
        for (int child = 7798795; child <= 7799004; child++) append(client.getWidget(child), text, 0);
        String currentText = clean(text.toString());
        boolean stable = currentText.equals(previous);
        previous = currentText;
        // recorded is set only after a successful parse, so settled text that does not parse is
        // tried again on every call.
        if (!stable || currentText.equals(recorded)) return null;
        DailyActivities.Tears tears = parse(currentText, observedAt);
        if (tears != null) recorded = currentText;
        return tears;
    }

    static DailyActivities.Tears parse(String journalText, long observedAt) {
        String text = clean(journalText);
        Matcher matcher = DAYS.matcher(text);
        if (!text.contains("QUEST COMPLETE!") || !matcher.find()) return null;
        DailyActivities.Tears tears = new DailyActivities.Tears();
        tears.journalObservedAt = observedAt;
        tears.journalDays = Integer.parseInt(matcher.group(1));
        tears.journalEarned = text.contains("I have had enough adventures to tell Juna more stories.");
        return tears;
    }

    private static String clean(String value) {
        // Line breaks become spaces before the other tags are stripped, so words from separate
        // lines stay apart.
        return value == null ? "" : value.replaceAll("(?i)<br\\s*/?>", " ").replaceAll("<[^>]*>", "")
                .replace('\u00a0', ' ').replaceAll("\\s+", " ").trim();
    }

    private static void append(Widget widget, StringBuilder target, int depth) {
        if (widget == null || widget.isHidden() || depth > 3) return;
        target.append(' ').append(clean(widget.getText()));
        Widget[] children = widget.getDynamicChildren();
        if (children != null) for (Widget child : children) append(child, target, depth + 1);
    }
}
