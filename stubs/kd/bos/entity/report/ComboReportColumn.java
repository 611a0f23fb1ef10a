// Stand-in for the host platform's combo report column: a column whose values have captions.
package kd.bos.entity.report;

import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboReportColumn extends ReportColumn {
    private List<ValueMapItem> comboItems;

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }
}
