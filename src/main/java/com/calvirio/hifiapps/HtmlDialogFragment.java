/*
 * Shows an HTML page in a WebView and returns a string to the host through OnHtmlDialogListener.
 * newInstance stores the mode and a resource id as arguments, onAttach requires the host to
 * implement the listener, onCreate reads the arguments back, onCreateView inflates the WebView,
 * and onResume loads the page. The page comes from the resource id when that id is not "0";
 * otherwise a welcome page is chosen by mode and its language blocks are stripped. The close
 * button sends "", while a page script calling Android.recognizeIt(s) sends s, and both close the
 * dialog.
 */
package com.calvirio.hifiapps;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import app.core.DeviceDiagnostics;
import app.core.FileStorage;

public class HtmlDialogFragment extends DialogFragment {

  private static final String TAG =  HtmlDialogFragment.class.getSimpleName();
  private String resId, measurementMode;
  private OnHtmlDialogListener listener;
  Activity activity;
  WebView webView;
  String html = null;

  //region methods
  private void onButtonClicked(View view) {
    // close dialog
    dismiss();
    // message main
    if (listener != null) listener.onTextResult("");
  }

  //endregion

  //region overrides
  /**
   * Creates a new instance of the fragment with the given arguments.
   *
   * @return A new instance.
   */
  public static HtmlDialogFragment newInstance(String measurementMode, int resId, Activity a) {
    HtmlDialogFragment fragment = new HtmlDialogFragment();
    // Create the Bundle to store the arguments.
    Bundle b = new Bundle();
    b.putString("measurementMode", measurementMode);
    // The int id is kept as a string; onResume parses it back with 0 as the default, and "0" means
    // the page is chosen by measurementMode instead.
    b.putString("resID", resId+"");
    // Make the Bundle the arguments of the fragment.
    fragment.setArguments(b);
    // parent activity
    fragment.activity = a;
    return fragment;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    this.listener = null;
  }

  @Override
  public void onResume() {
    super.onResume();

    // Reset on every resume, so the page is read again and a stale page cannot mask a failed read.
    html = null;
    if (this.activity==null) this.activity = getActivity();
    if (this.activity==null) FileStorage.logError(getActivity(), TAG, "43385 a==null", null);
    if (!resId.equals("0"))
      html = FileStorage.readRawResource(DeviceDiagnostics.parseIntOrDefault(resId, 0), this.activity);
    else if (MainActivity.MODE_SPEAKER_WITH_INTRO.equals(measurementMode))
      html=FileStorage.stripLanguageBlocks( html = FileStorage.readRawResource(com.calvirio.lt_delay.R.raw.htmlposspeakerwelcome, this.activity));
    else if (MainActivity.MODE_SUBWOOFER.equals(measurementMode))
      html=FileStorage.stripLanguageBlocks (html = FileStorage.readRawResource(com.calvirio.lt_delay.R.raw.htmlpossubwooferwelcome, this.activity));
    else
      FileStorage.logError(getActivity(), TAG, "34582 unknown measurementMode. measurementMode="+measurementMode, null);

    // Also covers an unknown mode, which leaves html null, so the WebView always gets a page to
    // show.
    if (html == null) {
      // File or resource is unreadable
      FileStorage.logError(getActivity(), TAG, "34123 "+ measurementMode + (this.activity==null?"a==null":"a!=null"), null);
      html = "<html><body>Error - Text ressource not readable</body></html>";
    }

    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setLoadWithOverviewMode(true);

    webView.loadData(html, "text/html", "UTF-8");
    // A Handler made on the current thread runs a second load 10 ms later; the runnable reads the
    // html field when it runs.
    new Handler().postDelayed(new Runnable() { @Override public void run() { webView.loadData(html, "text/html", "UTF-8"); } }, 10);

    // interface for calls from JavaScript
    Object jsInterface = new Object() {
      @JavascriptInterface
      public void recognizeIt(String s) {
        HtmlDialogFragment.this.dismiss();
        listener.onTextResult(s);
      }
    };
    webView.addJavascriptInterface(jsInterface,"Android");

    Button buttonHtmlDlg = (Button)getView().findViewById(com.calvirio.lt_delay.R.id.buttonHtmlDlg);
    HtmlDialogFragment self = this;
    buttonHtmlDlg.setOnClickListener(v -> self.onButtonClicked(v));
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if (context instanceof OnHtmlDialogListener)
    {
      this.listener = (OnHtmlDialogListener)context;
    }
    else
    {
      // A host that does not implement the listener fails when the fragment attaches, not when a
      // result is sent.
      throw new RuntimeException(context.toString() + " must implement OnHtmlDialogListener");
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // read the fragment arguments
    if (getArguments() != null)
    {
      measurementMode = getArguments().getString("measurementMode");
      resId = getArguments().getString("resID");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // View created by layout inflater
    View v = inflater.inflate(com.calvirio.lt_delay.R.layout.fragment_html_dialog, container, false);
    webView =  (WebView) v.findViewById(com.calvirio.lt_delay.R.id.webViewHtmlDlg);
    return v;
  }

  public interface OnHtmlDialogListener {  void onTextResult(String s);  }
  //endregion
}
