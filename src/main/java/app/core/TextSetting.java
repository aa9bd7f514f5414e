/*
 * A string setting holding its key, display texts, a default and a mutable current value; getTitle
 * picks between section and label through chooseStringByLocale, and toString prints "key=value".
 */
package app.core;

public class TextSetting {
    public final String key;
    public final String section;
    public final String label;
    public final String defaultValue;
    public String value;

    public TextSetting(String key, String section, String label, String defaultValue, String value) {
        this.key = key;
        this.section = section;
        this.label = label;
        this.defaultValue = defaultValue;
        this.value = value;
    }

    public String getTitle() {
        return DeviceDiagnostics.chooseStringByLocale(section, label);
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
