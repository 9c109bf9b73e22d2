/*
 * Builds a monthly finance screen from two separate network loads. setupViews must run first. It
 * sets dateFormat, which both date helpers need, binds the summary views, attaches an
 * ActionAdapter over the transactions list, and then starts both loads. The summary task fetches
 * orders from the first of the month up to now and passes the reply to FinanceOrdersParser, which
 * drives summaryCallback through onBegin, then onOrder for each order, then onEnd, to refill rides
 * and write the totals. The transactions task does the same through FinanceActionsParser and
 * transactionsCallback, refilling the list the adapter already shows.
 */
package com.tordatia.fastaxidriver.fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.tordatia.fastaxidriver.TordaTiaDriver;
import com.tordatia.fastaxidriver.R;
import com.tordatia.fastaxidriver.activity.ActivityApplication;
import com.tordatia.fastaxidriver.adapter.ActionAdapter;
import com.tordatia.fastaxidriver.callbacks.GpsDataListener;
import com.tordatia.fastaxidriver.callbacks.OrderListener;
import com.tordatia.fastaxidriver.misc.BackgroundTask;
import com.tordatia.fastaxidriver.models.ActionItem;
import com.tordatia.fastaxidriver.models.ActiveOrder;
import com.tordatia.fastaxidriver.parser.FinanceOrdersParser;
import com.tordatia.fastaxidriver.parser.FinanceActionsParser;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.RejectedExecutionException;

/**
 * Shows this month's order totals and a list of ActionItem entries. Both are fetched on background
 * tasks each time onActivityCreated(...) runs.
 */
public class FinancesFragment extends ListFragment {
	
	/**
	 * Created in setupViews with the configuration locale. getTodayDate and getMonthStartDate both
	 * format with it, so neither may run before setupViews.
	 */
	private DateFormat dateFormat;
	
	/**
	 * Refilled by summaryCallback on each summary load; it is read only in onEnd to compute the
	 * totals.
	 */
	private ArrayList<ActiveOrder> rides = new ArrayList<>();
	/**
	 * This same list object is handed to ActionAdapter, so clearing and refilling it in
	 * transactionsCallback changes what the adapter shows once it is notified.
	 */
	private ArrayList<ActionItem> transactions = new ArrayList<>();
	private ActionAdapter transactionsAdapter = null;
	
	private TextView totalAmountView;
	private TextView totalOrdersCountView;
	private TextView completedOrdersCountView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		final ActivityApplication activityApplication = (ActivityApplication) getActivity();
		activityApplication.setBackListener(new ActivityApplication.BackStackHandler(getActivity()));
		
		boolean mode = TordaTiaDriver.getCityInfo().isDayTheme();
		final Context themedContext = mode ? new ContextThemeWrapper(getActivity(), R.style.AppThemeDay) : new ContextThemeWrapper(getActivity(), R.style.AppThemeNight);
		final LayoutInflater themedInflate = LayoutInflater.from(themedContext);
		
		return themedInflate.inflate(R.layout.fragment_finances, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setupViews();
	}
	
	private void setupViews() {
		
		ImageButton backButton = (ImageButton) getActivity().findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentManager fm = getFragmentManager();
				int count = fm.getBackStackEntryCount();
				if (count > 0) {
					fm.popBackStack();
				}
			}
		});
		
		dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm", getResources().getConfiguration().locale);
		
		final Button financesDetailsButton = (Button) getActivity().findViewById(R.id.financesDetailsButton);
		financesDetailsButton.setTransformationMethod(null);
		financesDetailsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openFinancesDetails();
			}
		});
		
		final Button transactionsButton = (Button) getActivity().findViewById(R.id.transactionsButton);
		transactionsButton.setTransformationMethod(null);
		transactionsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openTransactions();
			}
		});
		
		totalAmountView = (TextView) getActivity().findViewById(R.id.totalAmountTv);
		totalOrdersCountView = (TextView) getActivity().findViewById(R.id.totalOrdersCountTv);
		completedOrdersCountView = (TextView) getActivity().findViewById(R.id.completedOrdersCountTv);
		
		final ListView listView = getListView();
		if (listView != null) {
			
			// Remember the scroll position so it can be restored after setting the adapter
			int index = getListView().getFirstVisiblePosition();
			View v = getListView().getChildAt(0);
			// top is the first visible row's offset below the list's top padding. For example, a
			// row at 40 px with 16 px of padding gives 24. An empty list has no child, which gives
			// 0.
			int top = (v == null) ? 0 : v.getTop() - getListView().getPaddingTop();
			
			if (transactions != null) {
				transactionsAdapter = new ActionAdapter(getContext(), transactions);
				setListAdapter(transactionsAdapter);
			}
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				
				}
			});
			
			listView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return false;
				}
			});
			
			// Restores the captured position after setListAdapter, which would otherwise reset the
			// scroll.
			listView.setSelectionFromTop(index, top);
			listView.clearChoices();
			listView.requestLayout();
		}
		
		loadSummary(getMonthStartDate(), getTodayDate());
		loadTransactions();
	}

	private void openFinancesDetails() {
		FragmentFinancesDetails fragmentFinancesDetails = new FragmentFinancesDetails();
		fragmentFinancesDetails.setArguments(new Bundle());
		FragmentTransaction t = getFragmentManager().beginTransaction();
		// The replacement goes into the fragment_finances container and is added to the back
		// stack, so popBackStack brings this fragment back. executePendingTransactions then runs
		// the commit immediately instead of leaving it queued.
		t.replace(R.id.fragment_finances, fragmentFinancesDetails);
		t.addToBackStack(null);
		t.commit();
		getFragmentManager().executePendingTransactions();
	}
	
	private void openTransactions() {
		TransactionsFragment transactionsFragment = new TransactionsFragment();
		transactionsFragment.setArguments(new Bundle());
		FragmentTransaction t = getFragmentManager().beginTransaction();
		// Same transaction as openFinancesDetails, with TransactionsFragment as the replacement.
		t.replace(R.id.fragment_finances, transactionsFragment);
		t.addToBackStack(null);
		t.commit();
		getFragmentManager().executePendingTransactions();
	}
	
	private String getTodayDate() {
		Calendar currentDate = Calendar.getInstance(); //Get the current date
		return dateFormat.format(currentDate.getTime());
	}

	private String getMonthStartDate() {
		Calendar currentDate = Calendar.getInstance();
		// Moves the current time to day 1 at 00:00. Seconds are left unchanged, but the pattern
		// drops them, so the result always reads "01-<month>-<year> 00:00".
		currentDate.set(Calendar.DAY_OF_MONTH, 1);
		currentDate.set(Calendar.HOUR_OF_DAY, 0);
		currentDate.set(Calendar.MINUTE, 0);
		return dateFormat.format(currentDate.getTime());
	}
	
	private void loadSummary(String from, String to) {
		try {
			// Above Honeycomb the task runs on BackgroundTask's thread pool, so the summary and
			// transactions loads can run side by side. A rejected task is only logged, and the
			// screen goes without that load's data.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
				// from and to reach doInBackground as arg[0] and arg[1].
				new LoadSummaryTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, from, to);
			} else {
				new LoadSummaryTask().execute(from, to);
			}
		} catch (RejectedExecutionException e) {
			Log.e("FragmentFinances", e.toString());
		}
	}
	
	private void loadTransactions() {
		try {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
				new LoadTransactionsTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR);
			} else {
				new LoadTransactionsTask().execute();
			}
		} catch (RejectedExecutionException e) {
			Log.e("FragmentFinances", e.toString());
		}
	}
	
	private class LoadSummaryTask extends BackgroundTask<String, Void, String> {
		
		@Override
		protected String doInBackground(String... arg) {
			
			// Returning null while offline makes onPostExecute treat the result like an empty
			// reply and skip parsing.
			if (!TordaTiaDriver.isNetworkAvailable()) {
				return null;
			}
			
			return TordaTiaDriver.getProfile().getOrders(arg[0], arg[1]); //from, to
		}
		
		@Override
		protected void onPostExecute(String result) {
			
			// Parsing is skipped for a null or empty reply, or when isAdded() is false. The previous
			// totals stay on screen.
			if ((result == null) || result.isEmpty() || !FinancesFragment.this.isAdded()) {
				return;
			}
			
			FinanceOrdersParser.parse(result, summaryCallback);
		}
	}
	
	private class LoadTransactionsTask extends BackgroundTask<String, Void, String> {
		
		@Override
		protected String doInBackground(String... arg) {
			
			if (!TordaTiaDriver.isNetworkAvailable()) {
				return null;
			}
			
			return TordaTiaDriver.getProfile().getFinanceActions();
		}
		
		@Override
		protected void onPostExecute(String result) {
			
			// Same guard as LoadSummaryTask: a null or empty reply, or a detached fragment, leaves
			// the list as it was.
			if ((result == null) || result.isEmpty() || !FinancesFragment.this.isAdded()) {
				return;
			}
			
			FinanceActionsParser.parse(result, transactionsCallback);
		}
	}
	
	private final OrderListener summaryCallback = new OrderListener() {
		@Override
		public void onBegin() {
			// Clearing at onBegin makes each parse replace the earlier orders instead of appending
			// to them.
			rides.clear();
		}
		
		@Override
		public void onOrder(int id, String startTime, double totalPrice, int orderState) {
			rides.add(new ActiveOrder(id, startTime, totalPrice, orderState));
		}
		
		@Override
		public void onEnd() {
			
			try {
				int totalOrders = rides.size();
				double totalAmount = 0.0;
				int completedOrders = 0;
				// Every order's price adds to the total, whatever its state. Only orders whose
				// getOrderState() equals 6 add to completedOrders. For example, prices 10.0, 5.5
				// and 4.5 with states 6, 2 and 6 give a total of 20.0, 3 orders and 2 completed.
				for (int i = 0; i < rides.size(); i++) {
					totalAmount += rides.get(i).getTotalPrice();
					if (rides.get(i).getOrderState() == 6) {
						completedOrders++;
					}
				}
				
				// Two decimals in the configuration locale, e.g. 1234.5 becomes "1234.50", or
				// "1234,50" where the locale uses a decimal comma. getCurrency() follows after
				// a space.
				String totalAmountText = String.format(getResources().getConfiguration().locale,"%.2f", totalAmount) + " " + TordaTiaDriver.getRouteInfo().getCurrency();
				Log.d("FragmentFinances", "totalAmountText = " + totalAmountText);
				
				totalAmountView.setText(totalAmountText);
				totalOrdersCountView.setText(String.valueOf(totalOrders));
				completedOrdersCountView.setText(String.valueOf(completedOrders));
				
			} catch (Exception e) {
				Log.e("FragmentFinances", e.toString());
			}
		}
	};
	
	private final GpsDataListener transactionsCallback = new GpsDataListener() {
		@Override
		public void onActionsStart() {
			// Clearing here changes the adapter's backing list at once; the adapter is notified
			// only in onActionsEnd.
			transactions.clear();
		}
		
		@Override
		public void onAction(String localTime, String message, String shortMessage, int type, String address, String cost, boolean kind, int timeStamp, double odometer, int orderId, int orderState, int status) {
			// One ActionItem is appended for each parsed action, with the callback arguments
			// passed through in the same order.
			transactions.add(new ActionItem(localTime, message, shortMessage, type, address, cost, kind, timeStamp, odometer, orderId, orderState, status));
		}
		
		@Override
		public void onActionsEnd() {
			
			// The adapter is refreshed only when isAdded() is true; the list has already been refilled
			// either way.
			if (isAdded()) {
				transactionsAdapter.notifyDataSetChanged();
			}
		}
	};
	
}
