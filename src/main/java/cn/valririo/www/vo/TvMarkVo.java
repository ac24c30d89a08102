/*
 * Holds one number's name, its times and its stay times, filled by Gson from a POS message.
 * Because equals and hashCode use numberName alone, list and set lookups treat two entries with
 * the same name as the same number even when their times differ. Two entries whose names are both
 * null are also equal.
 */
package cn.valririo.www.vo;

import java.util.Objects;

/**
 * One pick-up number on the board. Times are "yyyy-MM-dd HH:mm:ss"; stay times are minutes. One
 * number is one entry: equality and hash follow numberName alone.
 */
public class TvMarkVo {
    private String numberName;
    private String dateTime;
    private String callTime;
    private int waitGetTvMarkNoStayTime;
    private int prepareTvMarkNoStayTime;

    public String getNumberName() {
        return numberName;
    }

    public void setNumberName(String numberName) {
        this.numberName = numberName;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public String getCallTime() {
        return callTime;
    }

    public void setCallTime(String callTime) {
        this.callTime = callTime;
    }

    public int getWaitGetTvMarkNoStayTime() {
        return waitGetTvMarkNoStayTime;
    }

    public void setWaitGetTvMarkNoStayTime(int waitGetTvMarkNoStayTime) {
        this.waitGetTvMarkNoStayTime = waitGetTvMarkNoStayTime;
    }

    public int getPrepareTvMarkNoStayTime() {
        return prepareTvMarkNoStayTime;
    }

    public void setPrepareTvMarkNoStayTime(int prepareTvMarkNoStayTime) {
        this.prepareTvMarkNoStayTime = prepareTvMarkNoStayTime;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof lets an instance of a subclass with the same name count as equal too.
        return o instanceof TvMarkVo && Objects.equals(numberName, ((TvMarkVo) o).numberName);
    }

    @Override
    public int hashCode() {
        // Follows the same single field as equals, so hash sets keep one entry per name; a null
        // name hashes to 0.
        return Objects.hashCode(numberName);
    }
}
