package kd.tmc.tda.common.enums;

/**
 * Institution types of the banks accounts are held at. Types 0 and 3 have fixed columns on the
 * bank-account reports; other types get columns when configured.
 */
public enum TdaFinOrgTypeEnum {
    BANK("0", "银行"),
    FINANCE_COMPANY("1", "财务公司"),
    SETTLE_CENTER("2", "结算中心"),
    OTHER("3", "其他金融机构");

    private final String value;
    private final String name;

    TdaFinOrgTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public static String getName(String value) {
        for (TdaFinOrgTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type.name;
            }
        }
        return value;
    }
}
