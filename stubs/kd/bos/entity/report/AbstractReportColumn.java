// Stand-in for the host platform's report column: a column or a group of columns, with a caption.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

public abstract class AbstractReportColumn {
    private LocaleString caption;

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}
