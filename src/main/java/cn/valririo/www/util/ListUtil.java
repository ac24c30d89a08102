package cn.valririo.www.util;

import java.util.List;

public class ListUtil {
    /**
     * True for a list that is neither null nor empty.
     */
    public static boolean listIsNotNull(List<?> list) {
        return list != null && !list.isEmpty();
    }
}
