/*
 * Shows an about screen whose layout is inflated under the day or night theme taken from the city
 * info, then wires its rows once the activity exists. The back button pops the fragment back
 * stack. Each library row opens a DialogHelper dialog that pairs a library name with its license
 * text, and the two policy rows open a dialog holding a web page. showEula and showPrivacyPolicy
 * follow one sequence: check the network, build a bold centred title, create and show the dialog,
 * and only then look inside it for the WebView and the positive button.
 */
package com.tordatia.fastaxidriver.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.tordatia.fastaxidriver.TordaTiaDriver;
import com.tordatia.fastaxidriver.R;
import com.tordatia.fastaxidriver.activity.ActivityApplication;
import com.tordatia.fastaxidriver.misc.DialogHelper;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class AboutFragment extends Fragment {
	
	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
		
		// The cast requires the host to be an ActivityApplication; any other host activity throws
		// ClassCastException here.
		final ActivityApplication activityApplication = (ActivityApplication) getActivity();
		activityApplication.setBackListener(new ActivityApplication.BackStackHandler(getActivity()));
		
		// A true isDayTheme() selects AppThemeDay and false selects AppThemeNight. The layout is
		// inflated through this themed context, so it takes that theme rather than the host's.
		boolean mode = TordaTiaDriver.getCityInfo().isDayTheme();
		final Context themedContext = mode ? new ContextThemeWrapper(getActivity(), R.style.AppThemeDay) : new ContextThemeWrapper(getActivity(), R.style.AppThemeNight);
		final LayoutInflater inflater = LayoutInflater.from(themedContext);
		
		return inflater.inflate(R.layout.fragment_about, viewGroup, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Listeners are wired here rather than in onCreateView because every view is looked up
		// through getActivity().findViewById, which finds them only after the inflated layout is
		// attached to the activity's hierarchy.
		setupListeners();
	}
	
	private void setupListeners() {
		
		ImageButton backButton = (ImageButton) getActivity().findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Popping reverses the most recent back-stack transaction, which returns to the
				// screen shown before this one.
				FragmentManager fm = getFragmentManager();
				int count = fm.getBackStackEntryCount();
				// Acts only when fm.getBackStackEntryCount() is above zero; a zero count does nothing.
				if (count > 0) {
					fm.popBackStack();
				}
			}
		});
		
		TextView versionTextView = (TextView) getActivity().findViewById(R.id.versionTv);
		// The given version text fills the format placeholder in R.string.version.
		versionTextView.setText(getResources().getString(R.string.version, "1.0.13"));
		
		TextView eulaTextView = (TextView) getActivity().findViewById(R.id.eulaTv);
		eulaTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showEula();
			}
		});
		
		TextView policyTextView = (TextView) getActivity().findViewById(R.id.policyTv);
		policyTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPrivacyPolicy();
			}
		});
		
		// The rows from here on share one pattern: each click creates a fresh DialogHelper and
		// shows a dialog whose title is the library's string resource and whose body is a license
		// string resource. Several rows use the same license string.
		TextView junitTextView = (TextView) getActivity().findViewById(R.id.junitTv);
		junitTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new DialogHelper().showCustomDialog(getContext(), getString(R.string.junit), getString(R.string.apache20License));
			}
		});
		
		TextView osmdroidTextView = (TextView) getActivity().findViewById(R.id.osmdroidTv);
		osmdroidTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new DialogHelper().showCustomDialog(getContext(), getString(R.string.osmdroid), getString(R.string.apache20License));
			}
		});
		
		TextView osmBonusPackTextView = (TextView) getActivity().findViewById(R.id.osmBonusPackTv);
		osmBonusPackTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new DialogHelper().showCustomDialog(getContext(), getString(R.string.osmbonuspack), getString(R.string.gnuLGPL3License));
			}
		});
		
		TextView acraTextView = (TextView) getActivity().findViewById(R.id.acraTv);
		acraTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new DialogHelper().showCustomDialog(getContext(), getString(R.string.acra), getString(R.string.apache20License));
			}
		});
		
		TextView calligraphyTextView = (TextView) getActivity().findViewById(R.id.calligraphyTv);
		calligraphyTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new DialogHelper().showCustomDialog(getContext(), getString(R.string.calligraphy), getString(R.string.apache20License));
			}
		});
		
		TextView circleImageViewTv = (TextView) getActivity().findViewById(R.id.circleImageViewTv);
		circleImageViewTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new DialogHelper().showCustomDialog(getContext(), getString(R.string.circleImageView), getString(R.string.apache20License));
			}
		});
		
		TextView mpAndroidChartTv = (TextView) getActivity().findViewById(R.id.mpAndroidChartTv);
		mpAndroidChartTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new DialogHelper().showCustomDialog(getContext(), getString(R.string.mpAndroidChart), getString(R.string.apache20License));
			}
		});
		
	}
	
	/**
	 * With no network the method returns at once and no dialog appears, so tapping the row does
	 * nothing while offline.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void showEula() {
		
		if (!TordaTiaDriver.isNetworkAvailable()) {
			return;
		}
		
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
		
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_webview, null);
		
		TextView title = new TextView(getContext());
		title.setPadding(10, 10, 10, 10);
		title.setGravity(Gravity.CENTER);
		
		// The span covers index 0 to the full length of the title string, so the whole title is
		// drawn in the bold font loaded from the app's assets.
		CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(TypefaceUtils.load(getContext().getAssets(),"fonts/Roboto-Bold.ttf"));
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		ssb.append(getString(R.string.eula));
		ssb.setSpan(typefaceSpan, 0, getString(R.string.eula).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		title.setText(ssb, TextView.BufferType.SPANNABLE);
		title.setTextSize(22);
		alertDialogBuilder.setCustomTitle(title);
		
		alertDialogBuilder.setView(view);
		// Cancelable set to true lets the back key or a tap outside dismiss the dialog, as well as
		// the Close button.
		alertDialogBuilder.setCancelable(true);
		
		alertDialogBuilder.setPositiveButton(R.string.close,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		
		// show() must come before the findViewById calls below. The dialog's content, including
		// the inflated WebView and the positive button, is installed in its window only once the
		// dialog is created and shown, so an earlier lookup may return null.
		final AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
		
		WebView myWebView = (WebView) alertDialog.findViewById(R.id.webView);
		myWebView.setWebViewClient(new UrlWebViewClient());
		// JavaScript is enabled for the loaded page, and UrlWebViewClient keeps any link the page
		// follows inside this same WebView.
		myWebView.getSettings().setJavaScriptEnabled(true);
		myWebView.loadUrl("https://driver-app.example/eula/");
		
		// android.R.id.button1 is the positive (Close) button. Clearing its transformation method
		// shows the label as written, instead of transformed by the theme (for example into
		// capitals).
		Button nbutton = (Button) alertDialog.findViewById(android.R.id.button1);
		nbutton.setTextSize(18);
		nbutton.setTransformationMethod(null);
	}
	
	/**
	 * Same sequence as showEula; only the title string and the page loaded into the WebView
	 * differ.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void showPrivacyPolicy() {
		
		if (!TordaTiaDriver.isNetworkAvailable()) {
			return;
		}
		
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
		
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_webview, null);
		
		TextView title = new TextView(getContext());
		title.setPadding(10, 10, 10, 10);
		title.setGravity(Gravity.CENTER);
		
		CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(TypefaceUtils.load(getContext().getAssets(),"fonts/Roboto-Bold.ttf"));
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		ssb.append(getString(R.string.confidentialityPolicy));
		ssb.setSpan(typefaceSpan, 0, getString(R.string.confidentialityPolicy).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		title.setText(ssb, TextView.BufferType.SPANNABLE);
		title.setTextSize(22);
		alertDialogBuilder.setCustomTitle(title);
		
		alertDialogBuilder.setView(view);
		alertDialogBuilder.setCancelable(true);
		
		alertDialogBuilder.setPositiveButton(R.string.close,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		
		final AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
		
		WebView myWebView = (WebView) alertDialog.findViewById(R.id.webView);
		myWebView.setWebViewClient(new UrlWebViewClient());
		myWebView.getSettings().setJavaScriptEnabled(true);
		myWebView.loadUrl("https://driver-app.example/privacy/");
		
		Button nbutton = (Button) alertDialog.findViewById(android.R.id.button1);
		nbutton.setTextSize(18);
		nbutton.setTransformationMethod(null);
	}
	
	// Keeps link navigation inside the dialog's WebView
	private class UrlWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}
	
}
