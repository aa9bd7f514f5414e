/*
 * An integer setting with a key, display texts, a min/max range and a default; loadValue fills in
 * value from a string table.
 */
package app.core;

import java.util.Hashtable;

public class NumericSetting {
    public final String key;
    public final String section;
    public final String label;
    public final int minValue;
    public final int defaultValue;
    public int maxValue;
    public int value;

    public NumericSetting(String key, String section, String label, int minValue, int maxValue, int defaultValue, int value) {
        this.key = key;
        this.section = section;
        this.label = label;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.defaultValue = defaultValue;
        this.value = value;
    }

    /**
     * Reads the entry under setting.key and passes it to parseIntInRange together with the
     * setting's default and bounds.
     */
    public static void loadValue(Hashtable<String, String> n, NumericSetting setting) {
            setting.value = DeviceDiagnostics.parseIntInRange(n.get(setting.key), setting.defaultValue, setting.minValue, setting.maxValue);
        }

    public String getTitle() {
        return DeviceDiagnostics.chooseStringByLocale(section, label   );
    }

    @Override
    public String toString() {
        // Produces "key=value"; for example, key "gain" with value 3 prints "gain=3".
        return key+"="+value;
    }
}
