// Stand-in for the host platform's report column: the field it shows and how.
package kd.bos.entity.report;

public class ReportColumn extends AbstractReportColumn {
    private String fieldKey;
    /**
     * Here fieldType and zeroShow go unread; the host formats by them.
     */
    private String fieldType;
    private boolean zeroShow;
    private boolean hide;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }
}
