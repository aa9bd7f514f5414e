package app.core;

/**
 * One entry of FileStorage's flat XML form: a leaf element (key = tag name, "CDATA_" prefix for a
 * CDATA section), an attribute ("@name") for the next leaf, or a "START_TAG"/"END_TAG" pair whose
 * value is the element name. As an out-parameter of the WAV readers it carries an error text, ""
 * when all went well.
 */
public class XmlEntry {
    public String key;
    public String value;
    public String error = "";

    public XmlEntry(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
