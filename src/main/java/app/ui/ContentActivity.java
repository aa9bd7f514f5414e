package app.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.calvirio.hifiapps.ApplicationHifiApps;

import androidx.appcompat.app.AppCompatActivity;

/**
 * ContentActivity
 *
 *  Activity whose layouts are inflated into a vertical content layout.
 *
 */
public class ContentActivity extends AppCompatActivity {

    /**
     * Stays null until onCreate runs, so setContentView(int) must not be called before onCreate,
     * because it inflates into this layout.
     */
    private LinearLayout contentLayout = null;

    public LinearLayout getContentLayout() {
        return contentLayout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //// Create "empty" layout for setContentView
        contentLayout = new LinearLayout(this);
        contentLayout.setBackgroundColor(Color.WHITE);
        contentLayout.setOrientation(LinearLayout.VERTICAL);

        // Calls super.setContentView directly so that the root is this empty vertical layout. The
        // setContentView(int) override below only adds inflated layouts into it.
        super.setContentView(contentLayout);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     *
     * Inflate the layout into the content layout and stretch its root view
     * @param layoutResID layout resource to inflate
     */
    @Override
    public void setContentView(int layoutResID) {

        // When inflating with contentLayout as root, the layout is attached and contentLayout is
        // returned. Child 0 is the first layout ever inflated into it, and it must be a ViewGroup
        // or the cast fails.
        ViewGroup aRoot = (ViewGroup) ((LinearLayout) (getLayoutInflater().inflate(layoutResID, contentLayout))).getChildAt(0);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT
                                                                              , LinearLayout.LayoutParams.WRAP_CONTENT);
        // Weight 1 with WRAP_CONTENT height lets the inflated root take the remaining vertical
        // space.
        layoutParams.weight = 1.0f;
        aRoot.setLayoutParams(layoutParams);

        ApplicationHifiApps.appState.attachAdView(this);
    }
}
