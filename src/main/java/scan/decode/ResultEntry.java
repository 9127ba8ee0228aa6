package scan.decode;

import java.util.Objects;

/**
 * One read in ResultHandler's vote; reads of the same text and format count as one result.
 */
public final class ResultEntry {
    /**
     * Fields can change: one changed while the entry is a hash key loses that entry.
     */
    public String text;
    public int format;

    @Override
    public boolean equals(Object other) {
        // Texts compare with Objects.equals, so two null texts match; hashCode uses the same two
        // fields.
        return other instanceof ResultEntry && ((ResultEntry) other).format == format
                && Objects.equals(((ResultEntry) other).text, text);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, format);
    }
}
