package oracle.dbtools.common.utils;

/**
 * Small checks on model values.
 */
public class ModelUtil {
    private ModelUtil() {
    }

    public static boolean hasLength(String s) {
        return s != null && s.length() > 0;
    }
}
