package androidx.wear.ongoing;

/**
 * The package-private constructor keeps subclasses inside this package.
 */
abstract class StatusPart implements p1.b_2 {
    StatusPart() {
    }
}
