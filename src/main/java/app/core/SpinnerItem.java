package app.core;

/** An entry of a spinner's ArrayAdapter: the text shown, an int code and an optional payload. */
public class SpinnerItem<T> {
    public final String label;
    public final int value;
    public final T data;

    public SpinnerItem(String label, int value) {
        this(label, value, null);
    }

    public SpinnerItem(String label, int value, T data) {
        this.label = label;
        this.value = value;
        this.data = data;
    }

    @Override
    public String toString() {
        return label;
    }
}
