package fenvarix;

public class VersionUtil {

    /**
     * Compares dotted versions part by part as numbers; a missing version sorts below any.
     *
     * @return a negative number, zero or a positive number as first is lower, equal or higher
     */
    public static int compare(String first, String second) {
        if (first == null) {
            return second == null ? 0 : -1;
        }
        if (second == null) {
            return 1;
        }
        // split takes a regex, so the dot is escaped.
        String[] firstParts = first.split("\\.");
        String[] secondParts = second.split("\\.");
        for (int i = 0; i < Math.max(firstParts.length, secondParts.length); i++) {
            long firstPart = i < firstParts.length ? LongParser.parseLong(firstParts[i]) : 0;
            long secondPart = i < secondParts.length ? LongParser.parseLong(secondParts[i]) : 0;
            if (firstPart != secondPart) {
                return Long.compare(firstPart, secondPart);
            }
        }
        return 0;
    }
}
