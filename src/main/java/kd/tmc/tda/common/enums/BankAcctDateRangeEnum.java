package kd.tmc.tda.common.enums;

import java.time.LocalDate;
import java.util.function.UnaryOperator;

/**
 * The date ranges a user can choose on the bank-account reports; each starts on the first day of
 * the period that holds the query date.
 */
public enum BankAcctDateRangeEnum {
    CURRENT_MONTH("month", day -> day.withDayOfMonth(1)),
    CURRENT_QUARTER("quarter", day -> day.withMonth((day.getMonthValue() - 1) / 3 * 3 + 1).withDayOfMonth(1)),
    CURRENT_YEAR("year", day -> day.withDayOfYear(1));

    private final String value;
    private final UnaryOperator<LocalDate> start;

    BankAcctDateRangeEnum(String value, UnaryOperator<LocalDate> start) {
        this.value = value;
        this.start = start;
    }

    public String getValue() {
        return value;
    }

    public LocalDate getStart(LocalDate queryDate) {
        return start.apply(queryDate);
    }
}
