package unnamed;

import kotlin.Unit;

/**
 * What a scanner button does when clicked.
 */
public interface ClickAction {
    Unit invoke();
}
