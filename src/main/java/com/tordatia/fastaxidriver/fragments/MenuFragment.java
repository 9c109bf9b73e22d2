/*
 * Builds the driver's side menu. It inflates a day- or night-themed layout, fills in the name,
 * photo, pause state, balance and rating, and sends each menu entry to a dialog, a background
 * request or a replacement fragment. onActivityCreated wires up the views and starts the balance
 * and rating tasks. Each inner task fetches a JSON string through the profile, updates the views
 * when it finishes, and does nothing once the fragment is no longer added. A receiver registered
 * in onStart refreshes the photo, and a theme change is saved at once but announced by a THEME
 * broadcast only when the fragment is destroyed.
 */
package com.tordatia.fastaxidriver.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.tordatia.fastaxidriver.TordaTiaDriver;
import com.tordatia.fastaxidriver.R;
import com.tordatia.fastaxidriver.activity.ActivityApplication;
import com.tordatia.fastaxidriver.misc.BackgroundTask;
import com.tordatia.fastaxidriver.misc.DialogHelper;
import com.tordatia.fastaxidriver.storage.PreferencesStore;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class MenuFragment extends Fragment
{
  /**
   * Views looked up in initViews and kept so that toggleTheme and the inner tasks can update them
   * later; they stay null until onActivityCreated has run.
   */
  private ImageButton themeToggle;
  private ToggleButton pauseToggle;
  private TextView ratingText;
  private TextView amountText;
  private RatingBar ratingBar;
  private CircleImageView driverPhoto;

  /**
   * Set only by toggleTheme and read only in onDestroy, so any number of toggles produces a single
   * THEME broadcast.
   */
  private boolean themeChanged = false;
  /**
   * Null while no receiver is registered. onStart checks it so that a repeated start does not
   * register a second receiver, and onDestroy clears it after unregistering.
   */
  private PhotoChangedReceiver photoReceiver = null;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // The layout is inflated through a themed wrapper around the activity, so theme attributes
    // resolve to the day or night style chosen in city info, whatever theme the activity has;
    // toggleTheme depends on this when it re-attaches the fragment.
    Context context;
    if (TordaTiaDriver.getCityInfo().isDayTheme())
      context = new ContextThemeWrapper(getActivity(), R.style.AppThemeDay);
    else
      context = new ContextThemeWrapper(getActivity(), R.style.AppThemeNight);

    // attachToRoot is false because the fragment manager adds the returned view to the container
    // itself.
    return LayoutInflater.from(context).inflate(R.layout.fragment_menu, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);

    // initViews finds its views through the activity, which works only once the fragment's view is
    // part of the activity's hierarchy, so it runs here rather than in onCreateView. The two loads
    // start after it because their results are written into ratingText, amountText and ratingBar.
    initViews();
    loadBalance();
    loadRating();
  }

  @Override
  public void onStart()
  {
    super.onStart();

    if (photoReceiver == null)
    {
      photoReceiver = new PhotoChangedReceiver();
      // Only senders holding the app's broadcast permission can deliver to this receiver. It is
      // registered in onStart but removed only in onDestroy, so photo updates keep arriving while
      // the fragment is stopped.
      getActivity().registerReceiver(photoReceiver, new IntentFilter("PHOTO_CHANGED"), TordaTiaDriver.BROADCAST_PERMISSION, null);
    }
  }

  @Override
  public void onDestroy()
  {
    if (themeChanged)
    {
      Intent intent = new Intent();
      // FLAG_INCLUDE_STOPPED_PACKAGES exists only from API 12, hence the version check; the flag
      // lets the broadcast reach packages that are in the stopped state.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
      intent.setAction("THEME");
      // Sent before the receiver is unregistered and before super.onDestroy, while getActivity()
      // still returns the host activity.
      getActivity().sendBroadcast(intent);
    }

    if (photoReceiver != null)
    {
      getActivity().unregisterReceiver(photoReceiver);
      photoReceiver = null;
    }

    super.onDestroy();
  }

  /**
   * Being an inner class, it writes straight into the fragment's driverPhoto and ignores the
   * intent's contents.
   */
  private class PhotoChangedReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // The photo is re-read from the current profile on every PHOTO_CHANGED broadcast, so it
      // shows the latest bitmap.
      driverPhoto.setImageBitmap(TordaTiaDriver.getCurrentProfile().getPhoto());
    }
  }

  private void initViews()
  {
    // The icon reflects the current theme, day icon for day and night icon otherwise; toggleTheme
    // swaps it the same way.
    themeToggle = (ImageButton) getActivity().findViewById(R.id.dayNightToggleButton);
    if (TordaTiaDriver.getCityInfo().isDayTheme())
      themeToggle.setImageDrawable(getResources().getDrawable(R.drawable.icon_menu_day));
    else
      themeToggle.setImageDrawable(getResources().getDrawable(R.drawable.icon_menu_night));

    pauseToggle = (ToggleButton) getActivity().findViewById(R.id.pauseToggleButton);
    int statusId = TordaTiaDriver.getStatusId();
    // The pause toggle is disabled unless pause is enabled in the driver settings and the status is
    // exactly 2 or 3; any other status, including 0, disables it.
    if (!TordaTiaDriver.getRouteInfo().isPauseEnabled() || (statusId != 3 && statusId != 2))
      pauseToggle.setEnabled(false);
    boolean isBusy = ActivityApplication.isBusy();
    // The checked state mirrors whether the application reports the driver as busy, and is set
    // whether or not the toggle was just disabled.
    pauseToggle.setChecked(isBusy);

    TextView driverTv = (TextView) getActivity().findViewById(R.id.driverTv);
    // The driver line is the call sign, a space, and the current profile's name.
    String driver = TordaTiaDriver.getCallSign() + " " + TordaTiaDriver.getCurrentProfile().getName();
    driverTv.setText(driver);

    ratingText = (TextView) getActivity().findViewById(R.id.ratingTv);
    amountText = (TextView) getActivity().findViewById(R.id.amountTv);

    ratingBar = (RatingBar) getActivity().findViewById(R.id.driverRating);

    driverPhoto = (CircleImageView) getActivity().findViewById(R.id.driverPhotoIV);
    driverPhoto.setImageBitmap(TordaTiaDriver.getCurrentProfile().getPhoto());

    // Each menu row only forwards its click to one private method below; the listeners themselves
    // change no state.
    LinearLayout callMeButton = (LinearLayout) getActivity().findViewById(R.id.callMeButton);
    callMeButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        showCallMeDialog();
      }
    });

    LinearLayout messagesButton = (LinearLayout) getActivity().findViewById(R.id.messagesButton);
    messagesButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        openMessages();
      }
    });

    LinearLayout financesButton = (LinearLayout) getActivity().findViewById(R.id.financesButton);
    financesButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        openFinances();
      }
    });

    LinearLayout settingsButton = (LinearLayout) getActivity().findViewById(R.id.settingsButton);
    settingsButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        openSettings();
      }
    });

    LinearLayout aboutButton = (LinearLayout) getActivity().findViewById(R.id.aboutButton);
    aboutButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        openAbout();
      }
    });

    LinearLayout exitButton = (LinearLayout) getActivity().findViewById(R.id.exitButton);
    exitButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        showExitDialog();
      }
    });

    ImageButton profileButton = (ImageButton) getActivity().findViewById(R.id.profileButton);
    profileButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        openProfile();
      }
    });

    LinearLayout themeButton = (LinearLayout) getActivity().findViewById(R.id.themeButton);
    themeButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        toggleTheme();
      }
    });

    LinearLayout pauseButton = (LinearLayout) getActivity().findViewById(R.id.pauseButton);
    // The pause row, not pauseToggle, starts the request; the toggle's checked state is then set
    // from the server reply in PauseTask.
    pauseButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        requestPause();
      }
    });
  }

  private void toggleTheme()
  {
    // Setting this flag makes the THEME broadcast go out later, in onDestroy().
    themeChanged = true;
    // Flips the day flag, applies the matching style to the activity and swaps the icon. For
    // example, starting from day it calls setDayTheme(false), applies AppThemeNight and shows the
    // night icon.
    if (TordaTiaDriver.getCityInfo().isDayTheme())
    {
      TordaTiaDriver.getCityInfo().setDayTheme(false);
      getActivity().setTheme(R.style.AppThemeNight);
      themeToggle.setImageDrawable(getResources().getDrawable(R.drawable.icon_menu_night));
    }
    else
    {
      TordaTiaDriver.getCityInfo().setDayTheme(true);
      getActivity().setTheme(R.style.AppThemeDay);
      themeToggle.setImageDrawable(getResources().getDrawable(R.drawable.icon_menu_day));
    }

    // Saved before the re-attach so that the choice survives a restart.
    PreferencesStore.savePreferences(TordaTiaDriver.getCityInfo());

    // Detach and re-attach to redraw the menu in the new theme
    getFragmentManager().beginTransaction().detach(this).attach(this).commit();
  }

  /**
   * Asks the server to toggle pause for the profile and reports the outcome in a toast. The reply
   * is a JSON object whose "packet" string holds a JSON array; its first element carries the
   * result code in f1 and a minute count in f2.
   */
  private class PauseTask extends BackgroundTask<String, Void, String>
  {
    @Override
    protected String doInBackground(String... params)
    {
      return TordaTiaDriver.getProfile().togglePause();
    }

    @Override
    protected void onPostExecute(String returnData)
    {
      // A null or empty reply, or a fragment that is no longer added, ends here, because
      // getActivity() and getString() below need an attached fragment.
      if (returnData == null || returnData.isEmpty() || !MenuFragment.this.isAdded())
        return;

      try
      {
        JSONObject packetObject = new JSONObject(returnData);
        String packet = packetObject.getString("packet");
        // A packet holding the literal text "null" carries no result, so the toggle and toast are
        // left untouched.
        if (packet.equals("null"))
          return;

        JSONArray packetArray = new JSONArray(packet);
        JSONObject resultObject = packetArray.getJSONObject(0);
        int result = resultObject.getInt("f1");
        String timeout = resultObject.getString("f2");
        // f2 arrives as a string, and null, empty or the text "null" leave time at 0. For example,
        // {"packet":"[{\"f1\":0,\"f2\":\"15\"}]"} gives result 0 and time 15, which selects the
        // minutes variant of the paused message.
        int time = 0;
        if (timeout != null && !timeout.isEmpty() && !timeout.equals("null"))
          time = Integer.parseInt(resultObject.getString("f2"));

        // Codes handled: 0 means paused, -1 means pause not yet available, 1 means unpaused; any
        // other code reaches default and changes nothing.
        switch (result)
        {
          case 0: //Paused
            // Both branches check the toggle. A positive time puts the minutes into the message,
            // while 0 uses the plain paused message.
            if (time > 0)
            {
              try
              {
                pauseToggle.setChecked(true);
              }
              catch (Exception e)
              {
                e.printStackTrace();
              }

              Toast toast = Toast.makeText(MenuFragment.this.getActivity(), MenuFragment.this.getString(R.string.pausedSuccessfullyMinutes, String.valueOf(time)), Toast.LENGTH_LONG);
              // The message is enlarged to size 22 by treating the first child of the toast's view
              // as its TextView; every toast in this class repeats this step.
              LinearLayout group = (LinearLayout)toast.getView();
              TextView messageTextView = (TextView)group.getChildAt(0);
              messageTextView.setTextSize(22);
              toast.show();
            }
            else
            {
              try
              {
                pauseToggle.setChecked(true);
              }
              catch (Exception e)
              {
                Log.e("FragmentMenu", e.toString());
              }

              Toast toast = Toast.makeText(MenuFragment.this.getActivity(), MenuFragment.this.getString(R.string.pausedSuccessfully), Toast.LENGTH_LONG);
              LinearLayout group = (LinearLayout)toast.getView();
              TextView messageTextView = (TextView)group.getChildAt(0);
              messageTextView.setTextSize(22);
              toast.show();
            }
            break;
          case -1: //Pause not available
            try
            {
              pauseToggle.setChecked(false);
            }
            catch (Exception e)
            {
              Log.e("FragmentMenu", e.toString());
            }

            // For -1 the toggle is unchecked and time is shown as the minutes until pause is
            // allowed, which reads 0 when f2 was absent or "null".
            Toast toast = Toast.makeText(MenuFragment.this.getActivity(), MenuFragment.this.getString(R.string.pausedAvailInMinutes, String.valueOf(time)), Toast.LENGTH_LONG);
            LinearLayout group = (LinearLayout)toast.getView();
            TextView messageTextView = (TextView)group.getChildAt(0);
            messageTextView.setTextSize(22);
            toast.show();
            break;
          case 1: //Unpaused
            try
            {
              pauseToggle.setChecked(false);
            }
            catch (Exception e)
            {
              Log.e("FragmentMenu", e.toString());
            }

            // Reuses the toast, group and messageTextView variables declared under case -1, since
            // all cases of a switch share one scope.
            toast = Toast.makeText(MenuFragment.this.getActivity(), MenuFragment.this.getString(R.string.unpausedSuccessfully), Toast.LENGTH_LONG);
            group = (LinearLayout)toast.getView();
            messageTextView = (TextView)group.getChildAt(0);
            messageTextView.setTextSize(22);
            toast.show();
            break;
          default:
            break;
        }
      }
      catch (JSONException e)
      {
        Log.e("FragmentMenu", e.toString());
      }
    }
  }

  private void requestPause()
  {
    // Pause is re-checked here because the pause row stays clickable even when initViews disabled
    // the toggle. The status check from initViews is not repeated, so only the route's pause
    // setting blocks the request.
    if (!TordaTiaDriver.getRouteInfo().isPauseEnabled())
      return;

    try
    {
      // Above Honeycomb the task is submitted explicitly to BackgroundTask's thread pool executor,
      // while older levels use plain execute(). A rejected submission is only logged, and the UI
      // stays as it was; the other load and request methods follow the same pattern.
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
        new PauseTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR);
      else
        new PauseTask().execute();
    }
    catch (RejectedExecutionException e)
    {
      Log.e("FragmentMenu", e.toString());
    }
  }

  /**
   * Sends the call-me request through the profile. The reply's packet is expected to be a plain
   * integer string rather than an array.
   */
  private class CallMeTask extends BackgroundTask<String, Void, String>
  {
    @Override
    protected String doInBackground(String... params)
    {
      if (!TordaTiaDriver.isNetworkAvailable())
        return null;

      return TordaTiaDriver.getProfile().sendCallMe();
    }

    @Override
    protected void onPostExecute(String returnData)
    {
      // A null or empty result, which also covers the no-network case, leaves the UI unchanged, as
      // does a false isAdded().
      if (returnData == null || returnData.isEmpty() || !MenuFragment.this.isAdded())
        return;

      try
      {
        JSONObject packetObject = new JSONObject(returnData);
        String packet = packetObject.getString("packet");
        // Only a packet of "0" counts as success. Any other number, such as "1" or "-1", shows the
        // failure message under the error title.
        int result = Integer.parseInt(packet);
        if (result == 0)
        {
          DialogHelper dialogHelper = new DialogHelper();
          dialogHelper.showCustomDialog(MenuFragment.this.getContext(), MenuFragment.this.getString(R.string.message), MenuFragment.this.getString(R.string.callmeSendSuccessfully));
        }
        else
        {
          DialogHelper dialogHelper = new DialogHelper();
          dialogHelper.showCustomDialog(MenuFragment.this.getContext(), MenuFragment.this.getString(R.string.error), MenuFragment.this.getString(R.string.callmeFailed));
        }
      }
      catch (JSONException e)
      {
        Log.e("FragmentMenu", e.toString());
      }
    }
  }

  private void showCallMeDialog()
  {
    // Builds a confirmation dialog with a bold, centered custom title; only the positive button
    // goes on to send the request.
    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

    TextView title = new TextView(getContext());
    title.setPadding(10, 10, 10, 10);
    title.setGravity(Gravity.CENTER);
    CalligraphyTypefaceSpan span = new CalligraphyTypefaceSpan(TypefaceUtils.load(getContext().getAssets(), "fonts/Roboto-Bold.ttf"));
    SpannableStringBuilder titleText = new SpannableStringBuilder();
    titleText.append(getString(R.string.callMe));
    // The span runs from 0 to the full length of the title string, so every character gets the
    // bold font.
    titleText.setSpan(span, 0, getString(R.string.callMe).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

    title.setText(titleText, TextView.BufferType.SPANNABLE);
    title.setTextSize(22);
    builder.setCustomTitle(title);

    builder.setMessage(getString(R.string.callmeConfirmation));
    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int whichButton)
      {
        dialog.dismiss();
      }
    });
    builder.setPositiveButton(R.string.callMe, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int whichButton)
      {
        dialog.dismiss();
        // The dialog is dismissed first, then CallMeTask is started; its result is shown later in
        // a separate dialog.
        requestCallMe();
      }
    });
    AlertDialog alert = builder.create();
    alert.show();

    // These lookups come after show(), because the dialog's content views exist only once it has
    // been shown. button1, button2 and button3 are the positive, negative and neutral button ids,
    // and a null transformation method drops any transformation, such as all-caps, that the theme
    // applies, so labels show as written.
    TextView messageText = (TextView) alert.findViewById(android.R.id.message);
    messageText.setTextSize(22);
    Button positiveButton = (Button) alert.findViewById(android.R.id.button1);
    positiveButton.setTextSize(18);
    positiveButton.setTransformationMethod(null);
    positiveButton.setTextColor(getResources().getColor(R.color.colorRed));
    Button negativeButton = (Button) alert.findViewById(android.R.id.button2);
    negativeButton.setTextSize(18);
    negativeButton.setTransformationMethod(null);
    Button neutralButton = (Button) alert.findViewById(android.R.id.button3);
    neutralButton.setTextSize(18);
  }

  private void openMessages()
  {
    // All five open methods share one pattern. Each replaces the content of fragment_menu with a
    // new fragment carrying an empty argument bundle and adds the transaction to the back stack,
    // so Back returns to the menu; executePendingTransactions then applies the change at once
    // instead of later.
    FragmentMessages frag2 = new FragmentMessages();
    Bundle bundle = new Bundle();
    frag2.setArguments(bundle);
    FragmentTransaction transaction = getFragmentManager().beginTransaction();
    transaction.replace(R.id.fragment_menu, frag2);
    transaction.addToBackStack(null);
    transaction.commit();
    getFragmentManager().executePendingTransactions();
  }

  private void openFinances()
  {
    FinancesFragment frag = new FinancesFragment();
    Bundle bundle = new Bundle();
    frag.setArguments(bundle);
    FragmentTransaction transaction = getFragmentManager().beginTransaction();
    transaction.replace(R.id.fragment_menu, frag);
    transaction.addToBackStack(null);
    transaction.commit();
    getFragmentManager().executePendingTransactions();
  }

  private void openProfile()
  {
    ProfileFragment frag = new ProfileFragment();
    Bundle bundle = new Bundle();
    frag.setArguments(bundle);
    FragmentTransaction transaction = getFragmentManager().beginTransaction();
    transaction.replace(R.id.fragment_menu, frag);
    transaction.addToBackStack(null);
    transaction.commit();
    getFragmentManager().executePendingTransactions();
  }

  private void openSettings()
  {
    SettingsFragment frag = new SettingsFragment();
    Bundle bundle = new Bundle();
    frag.setArguments(bundle);
    FragmentTransaction transaction = getFragmentManager().beginTransaction();
    transaction.replace(R.id.fragment_menu, frag);
    transaction.addToBackStack(null);
    transaction.commit();
    getFragmentManager().executePendingTransactions();
  }

  private void openAbout()
  {
    AboutFragment frag = new AboutFragment();
    Bundle bundle = new Bundle();
    frag.setArguments(bundle);
    FragmentTransaction transaction = getFragmentManager().beginTransaction();
    transaction.replace(R.id.fragment_menu, frag);
    transaction.addToBackStack(null);
    transaction.commit();
    getFragmentManager().executePendingTransactions();
  }

  /**
   * Logs the profile out and then broadcasts EXIT. The background step always returns null, so
   * onPostExecute never reads its argument.
   */
  private class ExitTask extends BackgroundTask<String, Void, String>
  {
    @Override
    protected String doInBackground(String... params)
    {
      TordaTiaDriver.getProfile().logout();
      return null;
    }

    @Override
    protected void onPostExecute(String returnData)
    {
      // Built like the THEME broadcast in onDestroy, with the stopped-packages flag set on API 12
      // and above.
      Intent intent = new Intent();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
      intent.setAction("EXIT");
      MenuFragment.this.getActivity().sendBroadcast(intent);
    }
  }

  private void showExitDialog()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

    TextView title = new TextView(getContext());
    title.setPadding(10, 10, 10, 10);
    title.setGravity(Gravity.CENTER);
    CalligraphyTypefaceSpan span = new CalligraphyTypefaceSpan(TypefaceUtils.load(getContext().getAssets(), "fonts/Roboto-Bold.ttf"));
    SpannableStringBuilder titleText = new SpannableStringBuilder();
    titleText.append(getString(R.string.exit));
    titleText.setSpan(span, 0, getString(R.string.exit).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

    title.setText(titleText, TextView.BufferType.SPANNABLE);
    title.setTextSize(22);
    builder.setCustomTitle(title);

    builder.setMessage(getString(R.string.exitConfirmation));
    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int whichButton)
      {
        dialog.dismiss();
      }
    });
    // Unlike the call-me dialog, this positive button starts the exit task without dismissing the
    // dialog first.
    builder.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int whichButton)
      {
        exitApplication();
      }
    });
    AlertDialog alert = builder.create();
    alert.show();

    // Styled the same way as in showCallMeDialog, after show() so that the views exist.
    TextView messageText = (TextView) alert.findViewById(android.R.id.message);
    messageText.setTextSize(22);
    Button positiveButton = (Button) alert.findViewById(android.R.id.button1);
    positiveButton.setTextSize(18);
    positiveButton.setTransformationMethod(null);
    positiveButton.setTextColor(getResources().getColor(R.color.colorRed));
    Button negativeButton = (Button) alert.findViewById(android.R.id.button2);
    negativeButton.setTextSize(18);
    negativeButton.setTransformationMethod(null);
    Button neutralButton = (Button) alert.findViewById(android.R.id.button3);
    neutralButton.setTextSize(18);
  }

  /**
   * Fetches the balance and shows it with two decimals followed by the route's currency, colored
   * by sign. With no network the background step returns null and the text is left unchanged.
   */
  private class AmountTask extends BackgroundTask<String, Void, String>
  {

    @Override
    protected String doInBackground(String... params)
    {
      if (!TordaTiaDriver.isNetworkAvailable())
        return null;

      return TordaTiaDriver.getProfile().getBalance();
    }

    @Override
    protected void onPostExecute(String returnData)
    {
      if (returnData == null || returnData.isEmpty() || !MenuFragment.this.isAdded())
        return;

      try
      {
        JSONObject mainObject = new JSONObject(returnData);
        String collection = mainObject.getString("packet");
        // The packet is a JSON array whose first element is the balance; optDouble falls back to 0
        // when that element is missing or not a number. For example, "[-12.5]" shows "-12.50", a
        // space and the currency in red, while "[]" shows "0.00" in the accent color, since zero
        // counts as non-negative.
        JSONArray collectionObject = new JSONArray(collection);
        double value = collectionObject.optDouble(0, 0);
        // Formatting follows the resources' locale, so 3.456 becomes "3.46" or "3,46" depending on
        // that locale's decimal separator.
        String text = String.format(MenuFragment.this.getResources().getConfiguration().locale, "%.2f", value) + " " + TordaTiaDriver.getRouteInfo().getCurrency();
        amountText.setText(text);
        if (value >= 0)
          amountText.setTextColor(MenuFragment.this.getResources().getColor(R.color.colorAccent));
        else
          amountText.setTextColor(MenuFragment.this.getResources().getColor(R.color.colorRed));
      }
      catch (JSONException e)
      {
        Log.e("FragmentMenu", e.toString());
      }
    }
  }

  /**
   * Fetches the driver's average rating and rating count and writes them into both the rating text
   * and the rating bar.
   */
  private class RatingTask extends BackgroundTask<String, Void, String>
  {
    /**
     * Each loadRating call creates a new task, so these start at 0. A "null" packet or a parse
     * failure therefore shows "0.00 (0)" and an empty bar rather than an earlier value.
     */
    private double rating = 0;
    private int ratingCount = 0;

    @Override
    protected String doInBackground(String... params)
    {
      if (!TordaTiaDriver.isNetworkAvailable())
        return null;

      return TordaTiaDriver.getProfile().getRating();
    }

    @Override
    protected void onPostExecute(String returnData)
    {
      if (returnData == null || returnData.isEmpty() || !MenuFragment.this.isAdded())
        return;

      try
      {
        JSONObject packetObject = new JSONObject(returnData);
        String packet = packetObject.getString("packet");

        // For any other packet, the first array element holds the average in f1 and the count in
        // f2, with optDouble and optInt falling back to 0 when a value is missing. For example,
        // {"f1":4.567,"f2":12} shows "4.57 (12)" and sets the bar to 4.567.
        if (!packet.equals("null"))
        {
          JSONArray packetArray = new JSONArray(packet);
          JSONObject resultObject = packetArray.getJSONObject(0);
          rating = resultObject.optDouble("f1", 0);
          ratingCount = resultObject.optInt("f2", 0);
        }
      }
      catch (JSONException e)
      {
        Log.e("FragmentMenu", e.toString());
      }

      // Runs after the try block, so the display is updated even when parsing failed, using
      // whatever values were set before the failure.
      String text = String.format(MenuFragment.this.getResources().getConfiguration().locale, "%.2f", rating) + " (" + String.valueOf(ratingCount) + ")";
      ratingText.setText(text);

      ratingBar.setRating((float)rating);
    }
  }

  /**
   * Same executor choice as requestPause; if the task is rejected, the balance text keeps its
   * laid-out content.
   */
  private void loadBalance()
  {
    try
    {
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
        new AmountTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR);
      else
        new AmountTask().execute();
    }
    catch (RejectedExecutionException e)
    {
      Log.e("FragmentMenu", e.toString());
    }
  }

  /**
   * Same executor choice as requestPause; if the task is rejected, the rating text and bar keep
   * their laid-out state.
   */
  private void loadRating()
  {
    try
    {
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
        new RatingTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR);
      else
        new RatingTask().execute();
    }
    catch (RejectedExecutionException e)
    {
      Log.e("FragmentMenu", e.toString());
    }
  }

  /**
   * Called only from the call-me dialog's positive button, after the dialog has been dismissed.
   */
  private void requestCallMe()
  {
    try
    {
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
        new CallMeTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR);
      else
        new CallMeTask().execute();
    }
    catch (RejectedExecutionException e)
    {
      Log.e("FragmentMenu", e.toString());
    }
  }

  /**
   * Called only from the exit dialog's positive button; if the task is rejected, no logout or EXIT
   * broadcast happens.
   */
  private void exitApplication()
  {
    try
    {
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
        new ExitTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR);
      else
        new ExitTask().execute();
    }
    catch (RejectedExecutionException e)
    {
      Log.e("FragmentMenu", e.toString());
    }
  }
}
