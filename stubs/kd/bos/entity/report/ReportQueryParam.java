// Stand-in for the host platform's report query: the filter panel's values and customParam.
package kd.bos.entity.report;

import java.util.HashMap;
import java.util.Map;

public class ReportQueryParam {
    private FilterInfo filter = new FilterInfo();
    private Map<String, Object> customParam = new HashMap<>();

    public FilterInfo getFilter() {
        return filter;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }
}
