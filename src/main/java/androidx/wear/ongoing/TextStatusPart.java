package androidx.wear.ongoing;

import java.util.Objects;

class TextStatusPart extends StatusPart {
    String a = "";

    TextStatusPart() {
    }

    TextStatusPart(String a) {
        this.a = a;
    }

    /**
     * Equality and hash both use only a; keep them in step.
     */
    @Override
    public boolean equals(Object obj) {
        return (obj instanceof TextStatusPart) && this.a.equals(((TextStatusPart) obj).a);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.a);
    }
}
