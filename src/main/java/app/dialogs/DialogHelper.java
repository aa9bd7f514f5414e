/*
 * Static UI helpers for dialogs, toasts, snackbars and widget state. Messages routed through
 * showMessageByType share one static snackbarActive flag. While it is set, every further message
 * is dropped; a shown snackbar sets it and clears it when dismissed, and confirming the OK message
 * box clears it through ResetFlagCallback. Input and confirm dialogs report back through
 * DeviceDiagnostics.Callback, onResult for OK and onFinished for cancel, and the don't-show-again
 * choice persists per tag in the "CheckItem" preferences.
 */
package app.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.snackbar.Snackbar;
import com.calvirio.lt_delay.R;

import java.util.Hashtable;

import app.core.DeviceDiagnostics;
import app.core.FileStorage;
import app.core.SpinnerItem;

public class DialogHelper {
  private final static String logTag = "b0";

  /**
   * Shows a modal alert dialog with given title and message.
   */
  public static void showAlert(Context context, String title, String message) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(title);
    builder.setMessage(message);
    builder.setCancelable(false);
    builder.setNeutralButton("OK", null);
    builder.show();
  }

  /**
   * Non-cancelable dialog whose only button calls callback.onResult with null, so the callback
   * learns only that the user confirmed; there is no cancel path.
   */
  public static void showConfirm(Context context, String title, String message, DeviceDiagnostics.Callback callback) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(title);
    builder.setMessage(message);
    builder.setCancelable(false).setPositiveButton("OK", (dialog, id) -> notifyConfirm(callback, dialog, id));
    builder.show();
  }

  public static void showMessageByType(Activity activity, String title, String msg, String msgDetail, MessageType msgType) {
    try {
      // The check applies to every message type, so while a snackbar is on screen, toasts and
      // message boxes are dropped as well, not only other snackbars.
      if (snackbarActive) {
        return; // don't stack snackbar messages
      }
      switch (msgType) {
      // Does nothing here; the message is still logged below.
      case EMT_MB_OK_DONT_SHOW_AGAIN:
        break;

      case EMT_MB_OK:
        // A null title falls back to "Error"; confirming runs ResetFlagCallback, which clears
        // snackbarActive.
        showConfirm(
            activity, title == null ? "Error" : title, msg, new ResetFlagCallback());
        break;

      case EMT_TOAST:
        showLongToast(msg, activity);
        break;

      case EMT_SNACKBAR:
        Snackbar snackBar = Snackbar.make(
            activity.findViewById(android.R.id.content),
            msg,
            Snackbar.LENGTH_LONG).setAction("Action", null);
        // The flag is set only when the snackbar appears and cleared on any dismissal, so it
        // tracks what is on screen rather than what was requested.
        snackBar.addCallback(new Snackbar.Callback() {
              @Override
              public void onDismissed(Snackbar snackbar, int event) {
                snackbarActive = false;
              }

              @Override
              public void onShown(Snackbar snackbar) {
                snackbarActive = true;
              }
            }
        );
        snackBar.show();
        break;
      }
      // Every message not dropped above is written to the error log whatever its type, including
      // the type that shows nothing.
      FileStorage.logError(activity, logTag, "99999 " + msg, null);

    } catch (Exception ex) {
      // A null msgType makes the switch throw, which ends up here.
      FileStorage.logError(activity, logTag, "99991 " + msg, ex);
    }
  }

  /**
   * Static, so one flag is shared by all activities for the life of the process.
   */
  private static boolean snackbarActive = false;

  /**
   * Clears the flag on both callback paths, so either outcome of the message box lets later
   * messages through again.
   */
  static class ResetFlagCallback implements DeviceDiagnostics.Callback {

    @Override
    public void onFinished() {
      snackbarActive = false;
    }

    @Override
    public void onResult(Hashtable<String, String> result) {
      snackbarActive = false;
    }
  }

  public static void showHtmlDialog(Context context, String html) {
    LayoutInflater li = LayoutInflater.from(context);
    View promptsView = li.inflate(R.layout.dialog_html_using_textview, null);

    androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder =
        new androidx.appcompat.app.AlertDialog.Builder(context);
    alertDialogBuilder.setView(promptsView);
    TextView textView = (TextView) promptsView.findViewById(R.id.textViewDlgHUT);
    // Makes links in the parsed HTML text respond to taps.
    textView.setMovementMethod(LinkMovementMethod.getInstance());
    textView.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
    // Back and outside taps can't close the dialog; the OK handler does nothing beyond the
    // dismissal the button click already causes.
    alertDialogBuilder.setCancelable(false).setPositiveButton("OK", (dialog, id) -> ignoreClick(dialog, id));
    androidx.appcompat.app.AlertDialog alertDialog = alertDialogBuilder.create();
    alertDialog.show();
  }

  private static void ignoreClick(DialogInterface dialog, int id) {
  }

  /**
   * Shows an alert dialog with given title and message and a "don't show again" check box,
   * unless the check box was checked before for the given tag.
   */
  public static void showDontShowAgainDialog(Activity activity, String title, String message, String itemTag) {

    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    LayoutInflater li = activity.getLayoutInflater();
    View promptsView = li.inflate(R.layout.dialog_dont_show_again, null);
    CheckBox checkBoxDlgDSA = (CheckBox) promptsView.findViewById(R.id.checkBoxDlgDSA);
    builder.setTitle(title);
    builder.setMessage(message);
    builder.setView(promptsView);
    builder.setPositiveButton(
        "OK", (dialog, which) -> dismissDialog(dialog, which));
    AlertDialog alert = builder.create();

    // Each toggle of the box is saved immediately, so the choice persists even if the dialog is
    // left without pressing OK.
    checkBoxDlgDSA.setOnCheckedChangeListener((v, isChecked) -> saveDontShowAgain(activity, itemTag, v, isChecked));
    SharedPreferences prefs = activity.getSharedPreferences("CheckItem", Context.MODE_PRIVATE);
    boolean check = prefs.getBoolean(itemTag, false);
    // When the tag was saved as true, the created dialog is hidden instead of shown, so it never
    // appears.
    if(check) {
      alert.hide();
    } else {
      alert.show();
    }
  }

  /**
   * For a MaterialButtonToggleGroup, checks the child buttons whose tag matches the given value.
   */
  public static void checkButtonByTag(MaterialButtonToggleGroup grp, String compValue) {
    for (View v : grp.getTouchables()) {
      // Only views whose class is exactly MaterialButton are considered, so subclasses are
      // skipped; every matching button is checked, not just the first.
      if (v.getClass().equals(MaterialButton.class) && DeviceDiagnostics.nullToEmpty(compValue).equals(v.getTag())) {
        grp.check(v.getId());
      }
    }
  }

  /**
   * Changes the selection item of a spinner by matching the code value.
   */
  public static void selectSpinnerByCode(Spinner spinner, int code) {

    if (spinner == null) {
      return;
    }
    int index = 0;
    ArrayAdapter codeAdapter = (ArrayAdapter) spinner.getAdapter();
    // Every adapter item must be a SpinnerItem or the cast throws; the first item whose value
    // equals code is selected, and with no match the selection is left unchanged.
    for (int i = 0; i < codeAdapter.getCount(); i++) {
      if (((SpinnerItem) codeAdapter.getItem(i)).value == code) {
        index = i;
        spinner.setSelection(index);
        break;
      }
    }
  }

  public static void selectSpinnerByName(Spinner spinner, String name) {

    if (spinner == null) {
      return;
    }
    int index = 0;
    ArrayAdapter codeAdapter = (ArrayAdapter) spinner.getAdapter();
    // A null name skips the loop, leaving the selection as it was; null items and items with null
    // labels are passed over.
    for (int i = 0; name != null && i < codeAdapter.getCount(); i++) {
      if (codeAdapter.getItem(i) != null
          && ((SpinnerItem) codeAdapter.getItem(i)).label != null
          && (((SpinnerItem) codeAdapter.getItem(i)).label).equals(name)) {
        index = i;
        spinner.setSelection(index);
        break;
      }
    }
  }

  /**
   * Sets the visibility attribute for all the given child components.
   */
  public static void setVisibilityForIds(
      View activityView, int visibility, int ...resIds) {

    for (int resId : resIds) {
      // Each id must exist under activityView, or findViewById returns null and setVisibility
      // throws.
      activityView.findViewById(resId).setVisibility(visibility);
    }
  }

  public static void showInputDialog(
      Activity activity, String title, String hint, String prefilled, String entryMode,
      DeviceDiagnostics.Callback callback) {

    LayoutInflater li = LayoutInflater.from(activity);
    View promptsView = li.inflate(R.layout.dialog_input, null);

    androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder =
        new androidx.appcompat.app.AlertDialog.Builder(activity);
    alertDialogBuilder.setView(promptsView);
    TextView tv = promptsView.findViewById(R.id.textViewInpDlgTitle);
    // A null title hides the title view rather than showing empty text.
    if (title == null) {
      tv.setVisibility(View.GONE);
    } else {
      tv.setVisibility(View.VISIBLE);
      tv.setText(title);
    }
    EditText et1 = (EditText) promptsView.findViewById(R.id.editTextInpDlg1);
    // Only the measurement-name mode restricts input; any other entryMode, including the memo mode
    // and null, leaves the field unfiltered.
    if ("MD_MEASUREMENT_NAME".equals(entryMode)) {
      et1.setMaxLines(1);
      // -- replace everything but letters, digits, '_', '.', ',' and '-' with '_'
      et1.setFilters(new InputFilter[]{
          (source, start, end, spanned, dstart, dend) -> filterName(source, start, end, spanned, dstart, dend)
      });
    } else if ("MD_USER_MEMO".equals(entryMode)) {
    }

    TextView tv1 = promptsView.findViewById(R.id.textViewInpDlg1);
    tv1.setVisibility(hint != null ? View.VISIBLE : View.GONE);
    tv1.setText(DeviceDiagnostics.nullToEmpty(hint));

    if (prefilled != null) {
      et1.setText(prefilled);
    }

    // Not cancelable, so back and outside taps can't close it; OK delivers the text and Cancel
    // calls onFinished.
    alertDialogBuilder
        .setCancelable(false)
        .setPositiveButton("OK", (dialog, item) -> onInputConfirmed(et1, callback, dialog, item))
        .setNegativeButton("Cancel", (dialog, id) -> onInputCancelled(callback, dialog, id));

    androidx.appcompat.app.AlertDialog alertDialog = alertDialogBuilder.create();
    alertDialog.show();
  }

  private static void onInputConfirmed(EditText textField, DeviceDiagnostics.Callback callback, DialogInterface dialog, int item) {
    Hashtable<String, String> ht = new Hashtable<>();
    // The entered text is delivered under the key "TEXT_1"; the dialog is closed by the button
    // click itself.
    ht.put("TEXT_1", textField.getText().toString());
    callback.onResult(ht);
  }

  private static void onInputCancelled(DeviceDiagnostics.Callback callback, DialogInterface dialog, int id) {
    dialog.cancel();
    callback.onFinished();
  }

  private static CharSequence filterName(CharSequence source, int start, int end, Spanned spanned, int dstart, int dend) {
    String ans = "";
    // Traced on pasted "a b/c": 'a', 'b' and 'c' pass, while the space and '/' become '_', giving
    // "a_b_c". Because a String, never null, is returned, the result always replaces the inserted
    // range, even when nothing changed.
    for (int i = start; i < end; i++) {
      if (!Character.isLetterOrDigit(source.charAt(i)) &&
          !Character.toString(source.charAt(i)).equals("_") &&
          !Character.toString(source.charAt(i)).equals(".") &&
          !Character.toString(source.charAt(i)).equals(",") &&
          !Character.toString(source.charAt(i)).equals("-")) {
        ans += "_";
      } else {
        ans += source.charAt(i);
      }
    }
    return ans;
  }

  /**
   * Sets the text of the given view and briefly flashes its background red.
   * The text is read from a string resource.
   */
  public static void setTextFromResource(TextView tv, int resId) {
    // The view's context must be an Activity, or the cast throws ClassCastException.
    final Activity activity = (Activity) tv.getContext();
    String text = activity.getString(resId);
    setTextAndFlash(tv, text);
  }

  /**
   * Sets the text of the given view and briefly flashes its background red.
   */
  public static void setTextAndFlash(TextView tv, String text) {

    tv.setText(text);

    final Activity activity = (Activity) tv.getContext();
    // The flash runs on its own thread so the 200 ms sleep between the two UI posts doesn't block
    // the UI thread.
    Thread t = new Thread(() -> flashBackground(activity, tv));

    t.start();
  }

  private static void flashBackground(Activity activity, TextView tv) {
    activity.runOnUiThread(() -> setRedBackground(tv));
    DeviceDiagnostics.sleepQuietly(200L);
    // The background ends as white, not whatever it was before the flash.
    activity.runOnUiThread(() -> clearBackground(tv));
  }

  private static void setRedBackground(TextView tv) {
    tv.setBackgroundColor(Color.RED);
  }

  private static void clearBackground(TextView tv) {
    tv.setBackgroundColor(Color.WHITE);
  }

  /**
   * Show a toast in the given context.
   */
  public static void postToast(Context context, String message) {

    // Posting to the main looper lets this be called from any thread.
    Handler handler = new Handler(Looper.getMainLooper());
    handler.post(() -> showToastInContext(context, message));
  }

  public static void showLongToast(
      final String message, final Activity activity) {

    FileStorage.logDebug(activity, logTag, "Toast: toastLong(\"" + message + "\")");

    // Toast must be run on UI-thread.
    activity.runOnUiThread(() -> showToast(activity, message));
  }

  private static void showToast(Activity activity, String message) {
    Toast toast =
        Toast.makeText(activity.getApplicationContext(),
            message,
            Toast.LENGTH_LONG);
    toast.show();
  }

  private static void showToastInContext(Context context, String message) {
    Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
    toast.show();
  }

  /**
   * Sets the checked state of child components with a given id.
   */
  public static void setButtonChecked(MaterialButtonToggleGroup grp, int id, boolean state) {
    if (state) {
      grp.check(id);
    } else {
      grp.uncheck(id);
    }
  }

  private static void notifyConfirm(DeviceDiagnostics.Callback callback, DialogInterface dialog, int id) {
    callback.onResult(null);
  }

  private static void dismissDialog(DialogInterface dialog, int which) {
    dialog.dismiss();
  }

  private static void saveDontShowAgain(Activity activity, String itemTag, CompoundButton v, boolean isChecked) {
    SharedPreferences pref = activity.getSharedPreferences("CheckItem",
        Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = pref.edit();
    // Writes the box's current state, so unchecking it again clears the saved flag and the dialog
    // shows next time.
    editor.putBoolean(itemTag, v.isChecked());
    editor.apply();
  }

  public interface SimpleCallback {
    void onAction();
  }

  /**
   * Selects how showMessageByType presents a message; EMT_MB_OK_DONT_SHOW_AGAIN is only logged
   * there, with no dialog.
   */
  public enum MessageType {
    EMT_MB_OK_DONT_SHOW_AGAIN,
    // Message box with an OK button.
    EMT_MB_OK,
    // Snackbar message.
    EMT_SNACKBAR,
    // Long toast.
    EMT_TOAST
  }
}
