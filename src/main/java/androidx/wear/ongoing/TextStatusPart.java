package androidx.wear.ongoing;

import java.util.Objects;

class TextStatusPart extends StatusPart {
    String text = "";

    TextStatusPart() {
    }

    TextStatusPart(String text) {
        this.text = text;
    }

    /**
     * Equality and hash both use only text; keep them in step.
     */
    @Override
    public boolean equals(Object obj) {
        return (obj instanceof TextStatusPart) && this.text.equals(((TextStatusPart) obj).text);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.text);
    }
}
