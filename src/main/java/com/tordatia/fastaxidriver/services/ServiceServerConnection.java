/*
 * Runs as a started, unbound Android service that keeps one server connection alive on a
 * background thread and turns what the server sends into app-local broadcasts and dialog screens.
 * The worker thread creates a ServerConnection with connectionListener, sends keep-alives, and
 * rebuilds the connection after idle periods until onDestroy sets stopped. Each incoming packet
 * goes through PacketDispatcher to serverListener, which hands it to a parser. The parsers call
 * back into messageListener, replyListener or a TripDataListener, and these end in handleMessage,
 * handleReply or ORDERS_DATA broadcasts. The connection and stopped fields are shared between the
 * worker thread and the main thread, which is why both are volatile.
 */
package com.tordatia.fastaxidriver.services;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.tordatia.fastaxidriver.TordaTiaDriver;
import com.tordatia.fastaxidriver.R;
import com.tordatia.fastaxidriver.api.ServerConnection;
import com.tordatia.fastaxidriver.callbacks.LocationListener;
import com.tordatia.fastaxidriver.callbacks.MessageListener;
import com.tordatia.fastaxidriver.callbacks.NoticeListener;
import com.tordatia.fastaxidriver.callbacks.ServiceListener;
import com.tordatia.fastaxidriver.callbacks.TripDataListener;
import com.tordatia.fastaxidriver.dialogs.DialogMessage;
import com.tordatia.fastaxidriver.models.FreeOrder;
import com.tordatia.fastaxidriver.parser.ChangesParser;
import com.tordatia.fastaxidriver.parser.EntriesParser;
import com.tordatia.fastaxidriver.parser.PacketDispatcher;
import com.tordatia.fastaxidriver.parser.NoticesParser;
import com.tordatia.fastaxidriver.storage.DriverUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceServerConnection extends Service
{
	/**
	 * The live connection, or null between connections. The worker thread creates and clears it,
	 * and onDestroy can also shut it down and clear it from the main thread.
	 */
	private volatile ServerConnection connection = null;
	/**
	 * Set to true only by onDestroy and never reset, so once the service is destroyed the worker
	 * thread leaves both of its loops for good.
	 */
	private volatile boolean stopped = false;
	/**
	 * Only touched in onStartCommand, which Android calls on the main thread, so no volatile is
	 * needed for it to stop a second worker thread from starting.
	 */
	private boolean started = false;
	/**
	 * Receives packets already classified by PacketDispatcher. Each callback passes the packet on
	 * to a parser or sends a broadcast itself.
	 */
	private NoticeListener serverListener = new NoticeListener() {
		
		@Override
		public void onRawData(String packet) {
		}
		
		@Override
		public void onNotices(String packet) {
			// NoticesParser reports notices through messageListener, which sends them to
			// handleMessage.
			NoticesParser.parse(packet, messageListener);
		}
		
		@Override
		public void onEntries(String packet) {
			// EntriesParser reports entries through replyListener, which sends them to
			// handleReply.
			EntriesParser.parse(packet, replyListener);
		}

		@Override
		public void onSectorsChanged() {
            // The action and the extra key are both "POSITIONS_DATA", and receivers read the value
            // "sectors" to tell this event apart. The SDK check guards
            // FLAG_INCLUDE_STOPPED_PACKAGES, which exists only from API 12 on, and setPackage
            // keeps the broadcast inside this app.
            Intent intent = new Intent();
            if (Build.VERSION.SDK_INT >= 12) {
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            }
            intent.setAction("POSITIONS_DATA");
            intent.putExtra("POSITIONS_DATA", "sectors");
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
		}
		
		
		@Override
		public void onOrderChanges(String packet) {
			Log.d("Connection Service", packet);
			// Each change packet gets its own TripDataListener. Every event becomes an ORDERS_DATA
			// broadcast whose extra of the same name says what happened: lock, add, remove, unlock
			// or clear.
			ChangesParser.parse(packet, new TripDataListener() {
				
				@Override
				public void onUpdateStarted() {
					Log.d("Connection Service", "Start updating orders");
			        Intent intent = new Intent();
			        if (Build.VERSION.SDK_INT >= 12) {
			        	intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			        }
		            intent.setAction("ORDERS_DATA");
		            intent.putExtra("ORDERS_DATA", "lock");
		            intent.setPackage(getPackageName());
		            sendBroadcast(intent);
				}
				
				@Override
				public void onOrderAdded(int id, String carTypeName, boolean advanceOrder, boolean priority,
						String advanceOrderText, int carType, int payType, String taxiName,
						boolean emptyTrunk, boolean lowLanding, boolean tinted,
						boolean receipt, boolean conditioner, boolean terminal,
						boolean animals, boolean childSeat, String addressFrom,
						String addressTo, String addressTo2, String addressTo3,
						String addressTo4, String addressLabel, String entrance,
						String addressComment, int startSectorId, String addressNote,
						double distance, String clientNumber, float clientRating,
						double price, double priceAdd, int endSectorId,
						double discountAmount, double discountPercent, double priceInCity,
						double distanceInCity, int unusedNumber, double latitude,
						double longitude, boolean unusedFlag, double pricePerKmInCity,
						double pricePerKmOutOfCity, String taxiColor) {
					Log.d("Connection Service", "New order " +id + "; sectorId " + startSectorId);
					// The arguments must follow the FreeOrder constructor's parameter order. Many
					// neighbouring parameters share a type, so two of them swapped would still
					// compile. Because the order is passed as an Intent extra, FreeOrder has to be
					// Parcelable or Serializable.
					FreeOrder order = new FreeOrder(id, carTypeName, advanceOrder, priority, advanceOrderText, carType,
							payType, taxiName, emptyTrunk, lowLanding, tinted, receipt, conditioner,
							terminal, animals, childSeat, addressFrom, addressTo, addressTo2,
							addressTo3, addressTo4, addressLabel, entrance,
							addressComment, startSectorId, addressNote, distance, clientNumber, clientRating,
							price, priceAdd, endSectorId, discountAmount, discountPercent, priceInCity, distanceInCity,
							unusedNumber, latitude, longitude, unusedFlag, pricePerKmInCity, pricePerKmOutOfCity, taxiColor);
			        Intent intent = new Intent();
			        if (Build.VERSION.SDK_INT >= 12) {
			        	intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			        }
		            intent.setAction("ORDERS_DATA");
		            intent.putExtra("ORDERS_DATA", "add");
		            // The id goes out as a String rather than an int, so receivers must read it
		            // with getStringExtra. The remove broadcast below does the same.
		            intent.putExtra("id", String.valueOf(id));
					intent.putExtra("data", order);
		            intent.setPackage(getPackageName());
		            sendBroadcast(intent);
				}
				
				@Override
				public void onOrderRemoved(int id) {
					Log.d("Connection Service", "Removing order " + id);
			        Intent intent = new Intent();
			        if (Build.VERSION.SDK_INT >= 12) {
			        	intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			        }
		            intent.setAction("ORDERS_DATA");
		            intent.putExtra("ORDERS_DATA", "remove");
		            intent.putExtra("id", String.valueOf(id));
		            intent.setPackage(getPackageName());
		            sendBroadcast(intent);
				}
				
				@Override
				public void onUpdateFinished() {
					Log.d("Connection Service", "Stop updating orders");
			        Intent intent = new Intent();
			        if (Build.VERSION.SDK_INT >= 12) {
			        	intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			        }
		            intent.setAction("ORDERS_DATA");
		            intent.putExtra("ORDERS_DATA", "unlock");
		            intent.setPackage(getPackageName());
		            sendBroadcast(intent);
				}
				
				@Override
				public void onOrdersCleared() {
					Log.d("Connection Service", "Clearing orders");
			        Intent intent = new Intent();
			        if (Build.VERSION.SDK_INT >= 12) {
			        	intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			        }
		            intent.setAction("ORDERS_DATA");
		            intent.putExtra("ORDERS_DATA", "clear");
		            intent.setPackage(getPackageName());
		            sendBroadcast(intent);
				}
			});
		}

		@Override
		public void onError(String packet) {
			Log.d("Connection Service", "Error: " + packet);
		}
	};
	/**
	 * Gets each parsed notice as id, type and params and hands all three to handleMessage
	 * unchanged.
	 */
	private LocationListener messageListener = new LocationListener() {
		
		@Override
		public void onNotice(long id, int type, String params) {
			handleMessage(id, type, params);
		}
	};
	/**
	 * Gets each parsed entry as id, sender, text and order id and hands them to handleReply.
	 */
	private MessageListener replyListener = new MessageListener() {
		
		@Override
		public void onMessage(long id, int sender, String message,
				int orderId) {
			handleReply(id, sender, message, orderId);
		}
	};
	/**
	 * One final instance is given to every ServerConnection the worker creates, so the callbacks
	 * work the same across reconnects. Only onPacket does real work; the others only log.
	 */
	private final ServiceListener connectionListener = new ServiceListener() {
		
		@Override
		public void onDisconnected() {
			Log.d("Connection Service", "Disconnected.");
		}

		@Override
		public void onConnected() {
			Log.d("Connection Service", "Connected.");
		}

		@Override
		public void onPingResponse() {
			Log.d("Connection Service", "Ping response received");
		}

		@Override
		public void onPacket(String packet) {
			// A null packet is ignored rather than passed to the dispatcher.
			if (packet != null) {
				if (serverListener != null) {
					PacketDispatcher.dispatch(packet, serverListener);
				}
			}
		}

		@Override
		public void onConnecting() {
			Log.d("Connection Service", "Connecting.....");
		}
	};

	@Override
	public void onCreate() {
		Log.d("Connection Service", "Started");
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means no client can bind. The service runs only through start requests.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The worker thread owns the reconnect cycle. It runs until onDestroy sets stopped, and
		// onDestroy also shuts down whatever connection is current at that moment. A repeated
		// start (the main screen made again) keeps the one thread already running.
		if (started)
			return START_STICKY;
		// Set before the thread is created, so a later start request finds it true and returns
		// early.
		started = true;
		new Thread(new Runnable () 
		{
			@Override
			public void run() {
				while (!stopped) {
					long time = 0;
					long lastPkt = 0;
					while (!stopped) {
						// Keep the connection until no activity for 40 seconds, then reconnect
						try {
							if (connection == null) {
								// A failure while building the connection is caught by the outer
								// catch. That sends control to the shutdown-and-pause step, and a
								// new attempt follows.
								connection = new ServerConnection(connectionListener);
							}
							lastPkt = 0;
							// Stays on this connection until 40 seconds pass with no activity on
							// it, or the service stops. lastPkt is milliseconds since
							// getLastActivity(), so activity seen 41 s ago ends the wait and the
							// connection is rebuilt. A stop that came while this connection was
							// being made is seen after the pause and shuts it down below.
							while (lastPkt < 40000) {
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									Log.e("Connection Service", e.toString());
								}
								if (stopped)
									break;
								lastPkt = System.currentTimeMillis() - connection.getLastActivity();
								// time starts at 0 and is not reset when a connection is replaced.
								// So sendKeepAlive() runs on the first one-second tick, then at most
								// once every 30 seconds across reconnects.
								if (System.currentTimeMillis() - time > 30000) {
									time = System.currentTimeMillis();
									// This keeps the server-side session active on a quiet
									// connection, separate from the 40-second idle check that
									// decides when to reconnect.
									connection.sendKeepAlive();
								}
							}
						} catch (Exception e) {
							Log.e("Connection Service", e.toString());
						}
						// Reached after an idle timeout, a stop, or any exception from creating or
						// polling the connection. The old connection is shut down here (read once,
						// as onDestroy may clear the field meanwhile), and unless stopped a new
						// ServerConnection is made on the next pass after a one-second pause.
						ServerConnection current = connection;
						if (current != null) {
							current.shutdown();
							connection = null;
						}
						try {
							// Because of this pause, a connection that fails at once is retried
							// about once a second instead of in a tight loop.
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							Log.e("Connection Service", e.toString());
						}
					}
				}
			}
		}).start();
		// START_STICKY asks the system to restart the service after it is killed, possibly with a
		// null intent. The intent is never read here, so that case needs no handling.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// stopped is set before the shutdown so the worker, checking it after each one-second
		// sleep, leaves without building a new connection. The worker is not interrupted, so it
		// can take up to about a second to notice.
		stopped = true;
		if (connection != null) {
			connection.shutdown();
			connection = null;
		}
		Log.d("Connection Service", "Stopped");
		super.onDestroy();
	}
	
	/**
	 * Asks a receiver in this app to play a sound chosen by the type extra. The types used here
	 * are orderFromSector, orderYours, orderCanceled, freeOrderTaken, orderTransferred and
	 * newMessage.
	 */
	private void playSound(String type) {
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= 12) {
        	intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }
		intent.setAction("SOUND");
		intent.putExtra("type", type);
		intent.putExtra("sound", "");
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	/**
	 * Sends a notice to its handler by numeric type, 0 to 15. Any other type falls through to
	 * default and does nothing. In every case the notice is acknowledged after the switch.
	 */
	private void handleMessage(long id, int type, String params) {
		Log.d("Connection Service", "Got new message: id = " + id + "; type = " + type + "; data = " + params);
        switch (type) {
			case 0:
				// Type 0 updates the driver's status line.
				broadcastStatus(params);
				break;
			case 1:
				// A sector order is announced only when notifications are enabled and sectors are
				// not loaded. It also needs one of these: no route info, an active route, or
				// GPS on.
				if (((TordaTiaDriver.getRouteInfo() == null || TordaTiaDriver.getRouteInfo().isActive() || TordaTiaDriver.isGpsEnabled()) && !TordaTiaDriver.isSectorsLoaded()) && TordaTiaDriver.isNotificationsEnabled()) {
					playSound("orderFromSector");
					// The params string is broadcast as it came, without parsing, so the receiver
					// has to decode it.
					Intent intent = new Intent();
					if (Build.VERSION.SDK_INT >= 12) {
						intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
					}
					intent.setAction("ORDER");
					intent.putExtra("data", params);
					intent.setPackage(getPackageName());
					sendBroadcast(intent);
				}
				break;
			case 2:
				// Type 2 plays its sound first, then sends the two broadcasts in a fixed order,
				// clear and then TAKEN_ORDER.
				playSound("orderYours");
				Intent intent = new Intent();
				if (Build.VERSION.SDK_INT >= 12) {
					intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
				}
				// Receivers are told to clear their order list before TAKEN_ORDER carries the notice data.
				intent.setAction("ORDERS_DATA");
				intent.putExtra("ORDERS_DATA", "clear");
				intent.setPackage(getPackageName());
				sendBroadcast(intent);

				intent = new Intent();
				if (Build.VERSION.SDK_INT >= 12) {
					intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
				}
				intent.setAction("TAKEN_ORDER");
				intent.putExtra("data", params);
				intent.setPackage(getPackageName());
				sendBroadcast(intent);
				break;
			case 3:
				// The current filter is cleared before showOrderCanceled, which may then set it
				// back to the saved filter. If the saved filter is null, the current filter stays
				// null.
				TordaTiaDriver.setCurrentFilter(null);
				showOrderCanceled(params);
				break;
			case 4:
				playFreeOrderTakenSound();
				break;
			case 5:
				showMessage(params);
				break;
			case 6:
				// Unlike case 3, a transfer clears the current filter and does not restore the
				// saved one.
				TordaTiaDriver.setCurrentFilter(null);
				showOrderTransferred();
				break;
			case 7:
				showGiveWay(params);
				break;
			case 8:
				showAccountRefilled(params);
				break;
			case 9:
				showPaymentSuccessful(params);
				break;
			case 10:
				showClientGoOut();
				break;
			case 11:
				showClientLinger();
				break;
			case 12:
				showActionReward(params);
				break;
			case 13:
				showActionRewardPriority(params);
				break;
			case 14:
				showRemovedFromQueueOrders(params);
				break;
			case 15:
				showRemovedFromQueueInactive(params);
				break;

		default:
			break;
		}
        
		// The acknowledgement is sent even for unknown types, and for type 1 when nothing was
		// announced, so the server can count every notice id as handled.
		TordaTiaDriver.getProfile().acknowledgeMessage(id);
	}
	
	/**
	 * Picks the kind of message. A non-zero orderId is checked first, so a client message tied to
	 * an order wins whatever the sender. Otherwise sender -1 means the operator, -2 means the
	 * administrator, and any other value is a driver number. For example, sender 17 with orderId 0
	 * gives the messageFromDriver title filled with "17" and from "17".
	 */
	private void handleReply(long id, int sender, String message, int orderId) {
		Intent intent;
		Log.d("Connection Service", "Got new message: id = " + id + "; from = " + sender + "; text = " + message);
		// The sound plays for every reply, before the branch is chosen.
		playSound("newMessage");
		if (orderId != 0) {
			intent = new Intent();
			if (Build.VERSION.SDK_INT >= 12) {
				intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			}
			intent.setAction("MESSAGE");
			// isReply is sent as the String "true" or "false", not as a boolean, so receivers must
			// compare strings.
			intent.putExtra("isReply", "true");
			intent.putExtra("title", getString(R.string.messageFromClient));
			intent.putExtra("from", "");
			intent.putExtra("message", message);
			intent.putExtra("orderId", orderId);
			intent.setPackage(getPackageName());
			sendBroadcast(intent);
		} else if (sender != -2) {
			String title = "";
			if (sender == -1) {
				title = getString(R.string.messageFromOperator);
			} else {
				title = getString(R.string.messageFromDriver, String.valueOf((sender)));
			}
			intent = new Intent();
			if (Build.VERSION.SDK_INT >= 12) {
				intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			}
			intent.setAction("MESSAGE");
			intent.putExtra("isReply", "true");
			intent.putExtra("title", title);
			intent.putExtra("from", String.valueOf(sender));
			intent.putExtra("message", message);
			intent.putExtra("orderId", 0);
			intent.setPackage(getPackageName());
			sendBroadcast(intent);
		} else {
			// Only administrator messages are sent with isReply "false" and an empty from.
			intent = new Intent();
			if (Build.VERSION.SDK_INT >= 12) {
				intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			}
			intent.setAction("MESSAGE");
			intent.putExtra("isReply", "false");
			intent.putExtra("title", getString(R.string.messageFromAdministrator));
			intent.putExtra("from", "");
			intent.putExtra("message", message);
			intent.putExtra("orderId", 0);
			intent.setPackage(getPackageName());
			sendBroadcast(intent);
		}
		// Every reply is acknowledged by id after its broadcast, whichever branch ran.
		TordaTiaDriver.getProfile().acknowledgeMessage(id);
	}
	
	/**
	 * Reads the text from f1 of the first object in the params JSON array. The sound plays before
	 * parsing, so malformed params still play it but send no broadcast.
	 */
	private void showMessage(String params) {
		playSound("newMessage");
		try {
			JSONArray array = new JSONArray(params);
			JSONObject obj = array.getJSONObject(0);
			String text = obj.getString("f1");
			Intent intent = new Intent();
			if (Build.VERSION.SDK_INT >= 12) {
				intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			}
			intent.setAction("MESSAGE");
			intent.putExtra("isReply", "false");
			// Unlike the other MESSAGE broadcasts, this one has no orderId extra.
			intent.putExtra("title", getString(R.string.message));
			intent.putExtra("from", "");
			intent.putExtra("message", text);
			intent.setPackage(getPackageName());
			sendBroadcast(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the status line from the first object of the params array. A JSON null, or the
	 * literal text "null", in f2, f3 or f4 becomes "". For example, f1 2, f2 "5 min", f3 null
	 * gives statusText(2) + " 5 min " with a trailing space. f4 goes out as the separate queue
	 * extra. A missing key throws, and then nothing is broadcast.
	 */
	private void broadcastStatus(String params) {
		try {
			JSONArray array = new JSONArray(params);
			JSONObject obj = array.getJSONObject(0);
			int statusId = obj.getInt("f1");
			String status = DriverUtils.statusText(statusId);
			String time = (obj.getString("f2").equals("null")) ? "" : obj.getString("f2");
			String distance = (obj.getString("f3").equals("null")) ? "" : obj.getString("f3");
			String queue = (obj.getString("f4").equals("null")) ? "" : obj.getString("f4");
			String text = status + " " + time + " " + distance;
			Intent intent = new Intent();
			if (Build.VERSION.SDK_INT >= 12) {
				intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			}
			intent.setAction("STATUS");
			intent.putExtra("statusId", statusId);
			intent.putExtra("status", text);
			intent.putExtra("queue", queue);
			intent.setPackage(getPackageName());
			sendBroadcast(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void playFreeOrderTakenSound() {
		playSound("freeOrderTaken");
	}
	
	/**
	 * f2 picks the reason and f1 picks the message template, which is filled with that reason. For
	 * example, f1 1 with f2 0 gives orderCanceledReturnSectors filled with the canceledByClient
	 * text. An unknown f2 leaves the reason empty, and an unknown f1 leaves the message empty, but
	 * the dialog is still started.
	 */
	private void showOrderCanceled(String params) {
		String text = "";
		String reason = "";
		playSound("orderCanceled");
		try {
			JSONArray array = new JSONArray(params);
			JSONObject obj = array.getJSONObject(0);
			int type = obj.getInt("f1");
			int canceledBy = obj.getInt("f2");
			switch (canceledBy) {
			case 0:
				reason = getString(R.string.canceledByClient);
				break;
			case 1:
				reason = getString(R.string.clientFault);
				break;
			case 2:
				reason = getString(R.string.operatorFault);
				break;
			case 3:
				reason = getString(R.string.driverFault);
				break;
			default:
				break;
			}
			switch (type) {
			case 0:
				text = getString(R.string.orderCanceledNothing, reason);
				break;
			case 1:
				text = getString(R.string.orderCanceledReturnSectors, reason);
				break;
			case 2:
				text = getString(R.string.orderCanceledReturnSectorsAndFirst, reason);
				break;
			case 3:
				text = getString(R.string.orderCanceledSelectSectors, reason);
				break;
			default:
				break;
			}
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setClass(getApplicationContext(), DialogMessage.class);
			// A service context has no task of its own, so FLAG_ACTIVITY_NEW_TASK is needed to
			// start the dialog activity from here.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("title", getString(R.string.orderCanceled));
			intent.putExtra("message", text);
			startActivity(intent);
			// This runs only after the JSON parsed, so on a parse error the filter stays as
			// handleMessage left it, which is null.
			if (TordaTiaDriver.getSavedFilter() != null) {
				TordaTiaDriver.setCurrentFilter(TordaTiaDriver.getSavedFilter());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The same string resource is used for both the title and the message.
	 */
	private void showOrderTransferred() {
		playSound("orderTransferred");
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setClass(this, DialogMessage.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("title", getString(R.string.orderTransferred));
		intent.putExtra("message", getString(R.string.orderTransferred));
		startActivity(intent);
	}

	/**
	 * Shows a give-way dialog only when f1 and f2 are both non-empty. A parse error leaves both
	 * empty, so no dialog appears. Unlike most handlers, this one plays no sound.
	 */
	private void showGiveWay(String params) {
		if (params != null && !params.isEmpty()) {
			String state = "";
			String message = "";
			try {
				JSONArray array = new JSONArray(params);
				JSONObject obj = array.getJSONObject(0);
				state = obj.getString("f1");
				message = obj.getString("f2");
			} catch (JSONException e) {
				Log.e("Connection Service", e.toString());
			}
			if (!state.isEmpty() && !message.isEmpty()) {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setClass(this, DialogMessage.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("title", getString(R.string.giveWayQueue));
				intent.putExtra("message", getString(R.string.giveWayDriverText, state, message));
				startActivity(intent);
			}
		} else {
			return;
		}
	}

	// The currency of the sums shown, none while the driver settings are not loaded.
	private String currency() {
		return TordaTiaDriver.getRouteInfo() != null ? TordaTiaDriver.getRouteInfo().getCurrency() : "";
	}

	private void showAccountRefilled(String params) {
		if (params != null && !params.isEmpty()) {
			String sum = "";
			try {
				JSONArray array = new JSONArray(params);
				JSONObject obj = array.getJSONObject(0);
				// optDouble turns a missing f1 into "0.00". The number is formatted in the
				// configured locale, so 12.5 becomes "12.50" or "12,50", and then the currency is
				// appended, none while the driver settings are not loaded (as case 1 allows). sum
				// stays empty only when the array itself fails to parse.
				sum = String.format(getResources().getConfiguration().locale, "%.2f", obj.optDouble("f1", 0.0)) + " " + currency();
			} catch (JSONException e) {
				Log.e("Connection Service", e.toString());
			}
			if (!sum.isEmpty()) {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setClass(this, DialogMessage.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("title", getString(R.string.replenishment));
				intent.putExtra("message", getString(R.string.accountRefilledText, sum));
				startActivity(intent);
			}
		} else {
			return;
		}
	}

	/**
	 * Formats the sum in the same way as showAccountRefilled, including the "0.00" default for a
	 * missing f1. Only the message template differs; the title is the same replenishment string.
	 */
	private void showPaymentSuccessful(String params) {
		if (params != null && !params.isEmpty()) {
			String sum = "";
			try {
				JSONArray array = new JSONArray(params);
				JSONObject obj = array.getJSONObject(0);
				sum = String.format(getResources().getConfiguration().locale, "%.2f", obj.optDouble("f1", 0.0)) + " " + currency();
			} catch (JSONException e) {
				Log.e("Connection Service", e.toString());
			}
			if (!sum.isEmpty()) {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setClass(this, DialogMessage.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("title", getString(R.string.replenishment));
				intent.putExtra("message", getString(R.string.paymentForOrderSuccessful, sum));
				startActivity(intent);
			}
		} else {
			return;
		}
	}

	private void showClientGoOut() {
		playSound("newMessage");
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setClass(this, DialogMessage.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("title", getString(R.string.messageFromClient));
		intent.putExtra("message", getString(R.string.clientGoOut));
		startActivity(intent);
	}

	private void showClientLinger() {
		playSound("newMessage");
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setClass(this, DialogMessage.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("title", getString(R.string.messageFromClient));
		intent.putExtra("message", getString(R.string.clientLinger));
		startActivity(intent);
	}

	/**
	 * Formats the reward sum in the same way as the refill and payment handlers and shows it under
	 * the actionReward title.
	 */
	private void showActionReward(String params) {
		if (params != null && !params.isEmpty()) {
			String sum = "";
			try {
				JSONArray array = new JSONArray(params);
				JSONObject obj = array.getJSONObject(0);
				sum = String.format(getResources().getConfiguration().locale, "%.2f", obj.optDouble("f1", 0.0)) + " " + currency();
			} catch (JSONException e) {
				Log.e("Connection Service", e.toString());
			}
			if (!sum.isEmpty()) {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setClass(this, DialogMessage.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("title", getString(R.string.actionReward));
				intent.putExtra("message", getString(R.string.actionRewardBonus, sum));
				startActivity(intent);
			}
		} else {
			return;
		}
	}

	/**
	 * optInt turns a missing f1 or f2 into 0, so after a successful parse both strings are
	 * non-empty; only a parse failure stops the dialog. For example, f1 2 and f2 10 fill the
	 * template with "2" and "10".
	 */
	private void showActionRewardPriority(String params) {
		if (params != null && !params.isEmpty()) {
			String position = "";
			String queue = "";
			try {
				JSONArray array = new JSONArray(params);
				JSONObject obj = array.getJSONObject(0);
				position = String.valueOf(obj.optInt("f1", 0));
				queue = String.valueOf(obj.optInt("f2", 0));
			} catch (JSONException e) {
				Log.e("Connection Service", e.toString());
			}
			if (!position.isEmpty() && !queue.isEmpty()) {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setClass(this, DialogMessage.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("title", getString(R.string.actionReward));
				intent.putExtra("message", getString(R.string.actionRewardPriority, position, queue));
				startActivity(intent);
			}
		} else {
			return;
		}
	}

	/**
	 * f1 is shown as text. The dialog is skipped when f1 is missing or empty, or when parsing
	 * fails.
	 */
	private void showRemovedFromQueueOrders(String params) {
		if (params != null && !params.isEmpty()) {
			String orders = "";
			try {
				JSONArray array = new JSONArray(params);
				JSONObject obj = array.getJSONObject(0);
				orders = obj.optString("f1", "");
			} catch (JSONException e) {
				Log.e("Connection Service", e.toString());
			}
			if (!orders.isEmpty()) {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setClass(this, DialogMessage.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("title", getString(R.string.replenishment));
				intent.putExtra("message", getString(R.string.removedFromQueueOrders, orders));
				startActivity(intent);
			}
		} else {
			return;
		}
	}

	/**
	 * A dialog is shown only when f1 is a positive number. A missing key, 0, a negative value or a
	 * parse failure all leave value at or below 0, so no dialog appears.
	 */
	private void showRemovedFromQueueInactive(String params) {
		if (params != null && !params.isEmpty()) {
			int value = 0;
			try {
				JSONArray array = new JSONArray(params);
				JSONObject obj = array.getJSONObject(0);
				value = obj.optInt("f1", 0);
			} catch (JSONException e) {
				Log.e("Connection Service", e.toString());
			}
			if (value > 0) {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setClass(this, DialogMessage.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("title", getString(R.string.replenishment));
				intent.putExtra("message", getString(R.string.removedFromQueueInactive, String.valueOf(value)));
				startActivity(intent);
			}
		} else {
			return;
		}
	}

}
