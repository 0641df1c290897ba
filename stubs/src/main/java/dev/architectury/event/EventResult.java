// Stand-in for Architectury's EventResult, written for Jeremi's Tensura's calls; not the real library.
package dev.architectury.event;

/** The answer of an Architectury/ManasCore event listener: pass on, or stop with true or false. */
public final class EventResult {
    /**
     * No interruptDefault() or value(), which Architectury's EventResult also offers.
     */
    private static final EventResult PASS = new EventResult(false, false);
    private static final EventResult TRUE = new EventResult(true, false);
    private static final EventResult FALSE = new EventResult(true, true);

    private final boolean interrupts;
    private final boolean isFalse;

    private EventResult(boolean interrupts, boolean isFalse) {
        this.interrupts = interrupts;
        this.isFalse = isFalse;
    }

    public static EventResult pass() {
        return PASS;
    }

    public static EventResult interruptTrue() {
        return TRUE;
    }

    public static EventResult interruptFalse() {
        return FALSE;
    }

    public boolean interruptsFurtherEvaluation() {
        return interrupts;
    }

    public boolean isFalse() {
        return isFalse;
    }
}
