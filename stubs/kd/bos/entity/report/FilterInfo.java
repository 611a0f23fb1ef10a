// Stand-in for the host platform's report filter: the items of the filter panel.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

public class FilterInfo {
    private final List<FilterItemInfo> filterItems = new ArrayList<>();

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    public void addFilterItem(String propName, Object value) {
        filterItems.add(new FilterItemInfo(propName, value));
    }
}
