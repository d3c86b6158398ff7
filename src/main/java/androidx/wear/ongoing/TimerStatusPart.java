/*
 * Holds timer status state in fields a, b, c and d (b false, c and d -1 by default), and defines
 * equality and hashing over those four fields.
 */
package androidx.wear.ongoing;

import java.util.Objects;

class TimerStatusPart extends StatusPart {
    boolean b = false;
    long c = -1;
    long d = -1;
    long a;
    private final StringBuilder e = new StringBuilder(8);

    TimerStatusPart() {
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TimerStatusPart)) {
            return false;
        }
        TimerStatusPart timerStatusPart = (TimerStatusPart) obj;
        // The StringBuilder e is left out, so two parts with the same four values are equal
        // whatever e holds.
        return timerStatusPart.a == this.a && timerStatusPart.b == this.b && timerStatusPart.c == this.c && timerStatusPart.d == this.d;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal parts always hash alike.
        return Objects.hash(Long.valueOf(this.a), Boolean.valueOf(this.b), Long.valueOf(this.c), Long.valueOf(this.d));
    }
}
