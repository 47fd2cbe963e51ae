/*
 * Formats a storage size as a number with two decimals plus a binary unit label. It starts from
 * the unit of the chosen constant and moves up one unit for each division by 1024.
 */
package ss.cmn.conv;

/**
 * 存储单位 枚举
 */
public enum SizeConvE {
    /**
     * 字节 B
     */
    B() {
        @Override
        public String conv(float B) {
            return converter(0, B);
        }
    },
    /**
     * KiB
     */
    kiB {
        @Override
        public String conv(float KB) {
            return converter(1, KB);
        }
    },
    /**
     * MiB
     */
    MiB {
        @Override
        public String conv(float MB) {
            return converter(2, MB);
        }
    },
    /**
     * GiB
     */
    GiB {
        @Override
        public String conv(float GB) {
            return converter(3, GB);
        }
    },

    /**
     * TiB
     */
    TiB {
        @Override
        public String conv(float TB) {
            return converter(4, TB);
        }
    };

    public static final String[] unitArr = new String[]{B.name(), kiB.name(), MiB.name(), GiB.name(), TiB.name(),
            "PiB", "**"};

    public static final int lastIdx = unitArr.length - 1;

    public abstract String conv(float size);

    /**
     * Left-justifying to width 1 adds no padding; the unit follows with no space, and the default
     * locale picks the decimal separator.
     */
    public static final String strByDec = "%1$-1.2f%2$s";

    /**
     * @param unit 单位
     * @param size 大小
     * @return 按1024进位后保留两位小数并带单位的字符串
     */
    private static String converter(int unit, float size) {
        int unitIdx = unit;
        // The test is strictly greater, so 1024 stays as it is: kiB.conv(1536) divides once to 1.5
        // and gives "1.50MiB", while B.conv(1024) gives "1024.00B".
        while (size > 1024) {
            unitIdx++;
            size /= 1024;
        }
        // Sizes beyond PiB are capped at the last label, "**".
        final int idx = Math.min(unitIdx, lastIdx);
        final Object[] arr = new Object[]{size, unitArr[idx]};
        return String.format(strByDec, arr);
    }

}
