package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The settings screens' AppCompat bridge: content view and title go through the AppCompatDelegate. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // plain Application: this test needs no app state
public class DelegateActivityTest {

    public static class Screen extends DelegateActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
            super.onCreate(savedInstanceState);
        }
    }

    @Test
    public void contentViewAndTitleReachTheDelegate() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        ListView list = new ListView(screen); // PreferenceActivity wants its list in the content
        list.setId(android.R.id.list);
        screen.setContentView(list);
        assertSame(list, ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0));
        screen.setTitle("Setup");
        assertEquals("Setup", screen.getActionBarCompat().getTitle());
    }
}
