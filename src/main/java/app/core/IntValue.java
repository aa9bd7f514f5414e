package app.core;

/** A mutable int, e.g. the live value a seek bar carries as its tag. */
public class IntValue {
    public int value;

    public IntValue(int value) {
        this.value = value;
    }
}
