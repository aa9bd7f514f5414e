/*
 * Writes a list of key–value entries with FileStorage.writeXmlFile, reads them back with
 * readXmlFile, and checks that the keys and values come back in the same order.
 */
package app.core;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The flat XML protocol: nested blocks, attributes and CDATA come back as they were written. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileStorageXmlTest {

    @Test
    public void roundTripKeepsNestingAttributesAndCdata() {
        Application ctx = RuntimeEnvironment.getApplication();
        Vector<XmlEntry> out = new Vector<>();
        // START_TAG and END_TAG open and close a nested block, a leading "@" marks an attribute,
        // and a "CDATA_" prefix marks a value written as CDATA; the value also carries characters
        // that XML escapes, and non-ASCII text.
        String[][] written = {{"START_TAG", "speaker"}, {"@unit", "mm"}, {"x_mm", "1200"}, {"channel", "L"},
                {"END_TAG", "speaker"}, {"CDATA_note", "a < b & \u00e4\u00f6\u00fc"}, {"name", "Wohnzimmer \u00df"}};
        for (String[] e : written)
            out.add(new XmlEntry(e[0], e[1]));
        // A null return means the write succeeded.
        assertEquals(null, FileStorage.writeXmlFile(ctx, "rooms", "t.xml", "room", out));

        Vector<XmlEntry> in = new Vector<>();
        FileStorage.readXmlFile(ctx, "rooms", "t.xml", in, false);
        // Reading drops the CDATA_ prefix, so the note comes back under the plain key "note".
        String[][] read = {{"START_TAG", "speaker"}, {"@unit", "mm"}, {"x_mm", "1200"}, {"channel", "L"},
                {"END_TAG", "speaker"}, {"note", "a < b & \u00e4\u00f6\u00fc"}, {"name", "Wohnzimmer \u00df"}};
        assertEquals(read.length, in.size());
        for (int i = 0; i < read.length; i++) {
            assertEquals(read[i][0], in.get(i).key);
            assertEquals(read[i][1], in.get(i).value);
        }
    }
}
