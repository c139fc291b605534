/*
 * Exposes a title, an item list and a summary through getters that return the public fields
 * directly. Values are null until assigned, and callers receive the same list object rather than a
 * copy.
 */
package app.rtc.internal;

import androidx.annotation.Keep;
import java.util.List;

public class ItemGroup {
    @Keep
    public String getTitle() {
        return this.title;
    }

    @Keep
    public List<String> getItems() {
        return this.items;
    }

    @Keep
    public String getSummary() {
        return this.summary;
    }

    public String title;
    public List<String> items;
    public String summary;
}
