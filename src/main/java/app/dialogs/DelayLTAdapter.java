/*
 * Lists every SoundtrackDelay.SoundtrackInfo value as a row with its title, description and a
 * radio button, for the hosting DelayLTActivity. The track list is built lazily by whichever
 * adapter call runs first. The single selection is kept as an index into that list, which
 * getSelectedItem resolves back to a TrackHolder.
 */
package app.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calvirio.hifiapps.DelayLTActivity;
import com.calvirio.lt_delay.R;

import java.util.ArrayList;

import app.audio2.SoundtrackDelay;
import app.core.FileStorage;

/**
 * An adapter listing the available tracks, one selectable by radio button.
 */
public class DelayLTAdapter extends BaseAdapter {

  private static final String logTag = DelayLTAdapter.class.getSimpleName();

  private DelayLTActivity activity;
  /**
   * One per adapter, so a destroyed activity is not kept in memory.
   */
  private LayoutInflater inflater = null;
  private ArrayList<DelayLTActivity.TrackHolder> items = new ArrayList<DelayLTActivity.TrackHolder>();
  /**
   * Index into items of the checked track; public so the activity can read or preset it, and it
   * starts at the first track.
   */
  public int selectedIndex = 0;

  public DelayLTAdapter(DelayLTActivity activity) {
    super();

    this.activity = activity;
    inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  /**
   * Records the clicked row's position and asks the activity's trackAdapter to refresh, so redrawn
   * rows are checked against the new index.
   */
  private void selectItem(int index, View v) {

    selectedIndex = index;
    activity.trackAdapter.notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    try {
      // Any failure while building the list is logged and reported as zero rows.
      populateItems();

      return items.size();

    } catch (Exception ex) {
      FileStorage.logError(activity, logTag, "36494 ", ex);
    }

    return 0;
  }

  private void populateItems() {
    // Fills only while the list is empty, so repeated calls from every adapter method reuse the
    // same holders and keep selectedIndex pointing at the same track.
    if (items == null || items.size() == 0) {
      items.clear();

      for (SoundtrackDelay.SoundtrackInfo sti : SoundtrackDelay.SoundtrackInfo.values()) {
        DelayLTActivity.TrackHolder th = new DelayLTActivity.TrackHolder();
        th.track = sti;
        items.add(th);
      }
    }
  }

  public DelayLTActivity.TrackHolder getSelectedItem() {
    populateItems();

    return items.get(selectedIndex);
  }

  @Override
  public Object getItem(int position) {
    populateItems();

    // Returns the position itself, boxed, rather than the TrackHolder.
    return position;
  }

  @Override
  public long getItemId(int position) {
    populateItems();

    return position;
  }

  @Override
  public View getView(int position, View vw, ViewGroup parent) {
    View view = vw;
    try {
      populateItems();

      // A new row is inflated on every call instead of reusing vw; vw is returned only if
      // something here throws before the assignment.
      view = inflater.inflate(R.layout.list_row_delay_lt, null);

      final DelayLTActivity.TrackHolder ti = items.get(position);

      TextView textViewDetail = (TextView) view.findViewById(R.id.textViewListRowDelayLTDetail);
      TextView textViewTitle = (TextView) view.findViewById(R.id.textViewListRowDelayLTTitle);

      textViewDetail.setText(ti.track.description);
      textViewTitle.setText(ti.track.title);

      RadioButton radioButton = (RadioButton) view.findViewById(R.id.radioButtonListRowDelayLT);
      radioButton.setChecked(position == selectedIndex);

      radioButton.setOnClickListener(v -> selectItem(position, v));
    } catch (Exception ex) {
      FileStorage.logError(activity, logTag, "47865 ", ex);
    }
    return view;
  }
}
