import javax.microedition.lcdui.Image;

/**
 * Minimal contract required to populate an entry in a {@link ScrollableList}.
 */
public interface ListItem {

    /** Display label shown next to the row number. */
    String getTitle();

    /** Background fill color for this row. */
    int getColor(boolean selected);

    /** Icon to render between the row number and the title, or {@code null}. */
    Image getIcon();
}
