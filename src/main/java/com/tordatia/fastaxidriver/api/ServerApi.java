/*
 * Builds one JSON command per server operation, sends it as a single line over a fresh TCP socket,
 * and returns the text the server writes back before it closes the connection. Each public method
 * sets a numeric cmd, usually adds TordaTiaDriver.getSearchQuery() as token and getPageIndex() as
 * driverId, and passes the serialized object to sendRequest (one attempt) or sendRequestWithRetry
 * (up to three). Both paths read the target host and port from TordaTiaDriver on every call, so a
 * changed server index applies to the next request. Both report outcomes through DISCONNECT and
 * PING broadcasts. When a relay thread is supplied, requests go to it instead and an empty string
 * is returned.
 */
package com.tordatia.fastaxidriver.api;

import android.content.Intent;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.tordatia.fastaxidriver.TordaTiaDriver;
import com.tordatia.fastaxidriver.activity.ActivityMain;
import com.tordatia.fastaxidriver.misc.BitmapUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances hold only the optional relay; the address and port are static, so every instance reads
 * and overwrites the same pair.
 */
public class ServerApi {
	/**
	 * Null means direct socket mode; when set, both send methods hand the request to relay.enqueue
	 * and open no socket.
	 */
	private SendThread relay = null;
	/**
	 * Shared by all instances; sendRequest reassigns it before connecting, and when the lookup
	 * fails the previous value stays and is used.
	 */
	private static InetAddress serverAddress;
	/**
	 * Reassigned from TordaTiaDriver.getServerPort1() on every sendRequest call;
	 * sendRequestWithRetry parses the port itself and never reads this field.
	 */
	private static Integer serverPort;

	/**
	 * Resets the shared address and port to fixed starting values; sendRequest overwrites them
	 * before it connects, so these only matter until the first request.
	 */
	public ServerApi() {
		try {
			// A failed lookup is only logged, and serverAddress keeps whatever value it had.
			serverAddress = InetAddress.getByName("");
		} catch (UnknownHostException e) {
			Log.e("SERVER API", e.toString());
		}
		serverPort = Integer.parseInt("0");
	}

	/**
	 * Leaves the static address and port untouched, since with a relay set neither send method
	 * opens a socket.
	 */
	ServerApi(SendThread relay) {
		this.relay = relay;
	}
	
	/**
	 * Stores and announces the round-trip time in seconds; sendRequest calls it after every direct
	 * attempt, sendRequestWithRetry only after a non-empty answer.
	 */
	private void broadcastPing(double ping) {
		// Only positive values are stored, so a failed request (ping 0) keeps the last stored
		// value while the broadcast still carries the 0.
		if (ping > 0)
			TordaTiaDriver.setPing(ping);
		
		Intent ad = new Intent();
		// FLAG_INCLUDE_STOPPED_PACKAGES exists from API 12 onward; it lets receivers in stopped
		// packages get the broadcast as well.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
			ad.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		}
		ad.setAction("PING");
		// Sent as a double under the extra key "ping", so receivers must read it with
		// getDoubleExtra.
		ad.putExtra("ping", ping);
		TordaTiaDriver.getAppContext().sendBroadcast(ad);
	}

	/**
	 * Carries no extras; it is sent once per IOException, so the retry loop can send up to three
	 * in a row.
	 */
	private void broadcastDisconnect() {
		Intent rs = new Intent();
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
			rs.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		}
		rs.setAction("DISCONNECT");
		TordaTiaDriver.getAppContext().sendBroadcast(rs);
	}

	// Отправить команду, отсутствие ответа не подразумевает повторную отправку
	private String sendRequest(String data) {
		String result = "";
		double ping = 0.0;
		StringBuilder answer = new StringBuilder();
		BufferedReader in;
		try {
			// The lookup runs before the relay check, so the shared address is refreshed even when
			// the request is only relayed.
			serverAddress = InetAddress.getByName(TordaTiaDriver.getServers()[TordaTiaDriver.getServerIndex()]);
		} catch (UnknownHostException e) {
			Log.e("SERVER API", e.toString());
		}
		// A port value that is not a decimal number throws NumberFormatException here, which this
		// method does not catch.
		serverPort = Integer.parseInt(TordaTiaDriver.getServerPort1());
		if (relay == null) {
			OutputStreamWriter out = null;
			InputStreamReader isr = null;
			Socket socket = null;
			try {
				// Timing starts before the connect, so the measured ping covers connecting,
				// sending and reading the whole answer.
				long startTime = System.nanoTime();
				socket = new Socket();
				// The 30000 ms limit applies to the connect only; no read timeout is set, so
				// readLine waits until data arrives or the server closes the socket.
				socket.connect(new InetSocketAddress(serverAddress, serverPort), 30000);
				out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
				// The trailing newline ends the request; JSONObject.toString escapes newlines
				// inside values, so the server always receives exactly one line.
				out.write(data + "\n");
				out.flush();
				isr = new InputStreamReader(socket.getInputStream(), "UTF-8");
				in = new BufferedReader(isr);
				String getStr; // String to hold text from server
				// The loop ends only when the server closes its side; each line gets its newline
				// back, so two lines "a" and "b" give "a\nb\n".
				while ((getStr = in.readLine()) != null) {
					answer.append(getStr).append("\n");
				}
				// Assigned only after the whole answer is read, so an IOException partway through
				// leaves result empty and drops the partial lines.
				result = answer.toString();
				long endTime = System.nanoTime();
				long duration = endTime - startTime;
				// Nanoseconds to seconds: a 250,000,000 ns round trip becomes 250000000f / 1e9 =
				// 0.25.
				ping = (float) duration / 1000000000;
			} catch (UnknownHostException e) {
				Log.e("SERVER API", e.toString());
			} catch (IOException e) {
				Log.e("SERVER API", e.toString() + " Changing server");
				broadcastDisconnect();
			} finally {
				// Each close has its own try, so a failing close does not stop the remaining
				// resources from being closed.
				try {
					if (out != null) {
						out.close();
					}
				} catch (IOException e) {
					Log.e("SERVER API", e.toString());
				}
				try {
					if (isr != null) {
						isr.close();
					}
				} catch (IOException e) {
					Log.e("SERVER API", e.toString());
				}
				try {
					if (socket != null) {
						socket.close();
					}
				} catch (IOException e) {
					Log.e("SERVER API", e.toString());
				}
				// Also reported (as zero) when the request failed
				broadcastPing(ping);
			}
		} else {
			// No answer is awaited on this path: result stays empty, ping stays 0 and no broadcast
			// is sent.
			relay.enqueue(data);
		}
		// Logs 0 whenever the request was relayed or failed.
		Log.d("SERVER API", "Execution time = " + ping);
		return result;
	}

	// Отправить команду c повтором в случае отсутствия ответа
	private String sendRequestWithRetry(String data) {
		String result = "";
		boolean executed = false;
		double ping = 0.0;
		StringBuilder answer = new StringBuilder();
		BufferedReader in;
		if (relay == null) {
			OutputStreamWriter out = null;
			InputStreamReader isr = null;
			Socket socket = null;
			// At most three attempts, 5 s apart, so that a server switch after DISCONNECT can land
			int attempts = 0;
			// The post-increment yields 0, 1 and 2 for the three passes; after the third, attempts
			// is 3 and the check fails, so a fourth pass never starts.
			while (!executed && attempts++ < 3) {
				try {
					long startTime = System.nanoTime();
					// Clears lines collected by a failed earlier attempt, so they cannot join the
					// next answer.
					answer.setLength(0);
					socket = new Socket();
					// The host string is read and resolved again on each attempt, so a server
					// index changed after a DISCONNECT is used next time. An unresolvable host
					// makes connect throw UnknownHostException, which is logged without a
					// DISCONNECT and retried.
					socket.connect(new InetSocketAddress(TordaTiaDriver.getServers()[TordaTiaDriver.getServerIndex()], Integer.parseInt(TordaTiaDriver.getServerPort1())), 30000);
					// "UTF8" is an accepted Java alias for the UTF-8 charset.
					out = new OutputStreamWriter(socket.getOutputStream(), "UTF8");
					out.write(data + "\n");
					out.flush();
					isr = new InputStreamReader(socket.getInputStream(), "UTF8");
					in = new BufferedReader(isr);
					String getStr; // String to hold text from server
					while ((getStr = in.readLine()) != null) {
						answer.append(getStr).append("\n");
					}
					result = answer.toString();
					long endTime = System.nanoTime();
					long duration = endTime - startTime;
					ping = (float) duration / 1000000000;
				} catch (UnknownHostException e) {
					Log.e("SERVER API", e.toString());
				} catch (IOException e) {
					Log.e("SERVER API", e.toString() + " Changing server");
					broadcastDisconnect();
				} finally {
					try {
						if (out != null) {
							out.close();
						}
					} catch (IOException e) {
						Log.e("SERVER API", e.toString());
					}
					try {
						if (isr != null) {
							isr.close();
						}
					} catch (IOException e) {
						Log.e("SERVER API", e.toString());
					}
					try {
						if (socket != null) {
							socket.close();
						}
					} catch (IOException e) {
						Log.e("SERVER API", e.toString());
					}
				}
				// Any non-empty text counts as success, including an error reply from the server;
				// only then is the ping broadcast.
				if (result != null && !result.isEmpty()) {
					executed = true;
					broadcastPing(ping);
				} else if (attempts < 3) {
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						// An interrupt ends the loop early and the method returns the empty
						// result.
						break;
					}
				}
			}
		} else {
			// Same as in sendRequest: the relay receives the data and an empty string is returned
			// at once.
			relay.enqueue(data);
		}
		Log.d("SERVER API", "Execution time = " + ping);
		return result;
	}

	/**
	 * Package-private, unlike the other commands. The send sits inside the try, so if building the
	 * JSON fails nothing is sent; the answer is discarded.
	 */
	void sendDriverKeepAlive() {
		JSONObject jParam = new JSONObject();
		try {
			jParam.put("cmd", 61);
			jParam.put("token", TordaTiaDriver.getSearchQuery());
			jParam.put("driverId", TordaTiaDriver.getPageIndex());
			sendRequest(jParam.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends cmd alone, without token or driverId.
	 */
	public String fetchSettings() {
		JSONObject jParam = new JSONObject();
		try {
			jParam.put("cmd", 56);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sendRequest(jParam.toString());
	}
	
	/**
	 * Uses the token passed in, not the stored one, and adds the device maker, model and OS
	 * release read from android.os.Build.
	 */
	public String login(String token, String driverCall, String password) {
		String deviceMake = Build.MANUFACTURER + " " + Build.MODEL;
		String androidVersion = Build.VERSION.RELEASE;
		JSONObject jParam = new JSONObject();
		try {
			jParam.put("cmd", 1);
			jParam.put("token", token);
			jParam.put("driverCall", driverCall);
			jParam.put("password", password);
			// Read from ActivityMain through a static call at the moment the request is built.
			jParam.put("imei", ActivityMain.getImei());
			jParam.put("device", deviceMake);
			jParam.put("os", androidVersion);
			jParam.put("softVersion", "1.0.13");
			jParam.put("softType", "Android");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sendRequest(jParam.toString());
	}

	/**
	 * A single attempt; an unreachable server yields an empty string, which callers must handle.
	 */
	public String getDriverProfile() {
		JSONObject jParam = new JSONObject();
		try {
			jParam.put("cmd", 2);
			jParam.put("token", TordaTiaDriver.getSearchQuery());
			jParam.put("driverId", TordaTiaDriver.getPageIndex());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sendRequest(jParam.toString());
	}

	public String getDriverStatus() {
		JSONObject jParam = new JSONObject();
		try {
			jParam.put("cmd", 53);
			jParam.put("token", TordaTiaDriver.getSearchQuery());
			jParam.put("driverId", TordaTiaDriver.getPageIndex());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sendRequest(jParam.toString());
	}
	
	/**
	 * This command and the ones through getClientInfo send only cmd and token, with no driverId.
	 */
	public String getActiveOrder() {
		JSONObject jParam = new JSONObject();
		try {
			jParam.put("cmd", 7);
			jParam.put("token", TordaTiaDriver.getSearchQuery());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sendRequest(jParam.toString());
	}

	public String getTariffs() {
		JSONObject jParam = new JSONObject();
		try {
			jParam.put("cmd", 8);
			jParam.put("token", TordaTiaDriver.getSearchQuery());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sendRequest(jParam.toString());
	}

	public String getOrderList() {
		JSONObject jParam = new JSONObject();
		try {
			jParam.put("cmd", 9);
			jParam.put("token", TordaTiaDriver.getSearchQuery());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sendRequest(jParam.toString());
	}

	public String getBalance() {
		JSONObject jParam = new JSONObject();
		try {
			jParam.put("cmd", 3);
			jParam.put("token", TordaTiaDriver.getSearchQuery());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sendRequest(jParam.toString());
	}

	public String getCurrentOrder() {
		JSONObject jParam = new JSONObject();
		try {
			jParam.put("cmd", 5);
			jParam.put("token", TordaTiaDriver.getSearchQuery());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sendRequest(jParam.toString());
	}

	public String getMessages() {
		JSONObject jParam = new JSONObject();
		try {
			jParam.put("cmd", 6);
			jParam.put("token", TordaTiaDriver.getSearchQuery());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sendRequest(jParam.toString());
	}

	public String getClientInfo() {
		JSONObject jParam = new JSONObject();
		try {
			jParam.put("cmd", 4);
			jParam.put("token", TordaTiaDriver.getSearchQuery());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sendRequest(jParam.toString());
	}
	
	/**
	 * A single attempt with sectorId absent; getSectorDetailsJson below adds it as a JSON number.
	 */
	public String getSectorsJson() {
		JSONObject jParam = new JSONObject();
		try {
			jParam.put("cmd", 15);
			jParam.put("token", TordaTiaDriver.getSearchQuery());
			jParam.put("driverId", TordaTiaDriver.getPageIndex());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sendRequest(jParam.toString());
	}

	/**
	 * Sent through the retry path, so the call can block for up to three connect timeouts plus two
	 * 5 s pauses; sectorId goes out as a JSON number.
	 */
	public String enterSector(int sectorId) {
		JSONObject jParam = new JSONObject();
		try {
			jParam.put("cmd", 12);
			jParam.put("token", TordaTiaDriver.getSearchQuery());
			jParam.put("driverId", TordaTiaDriver.getPageIndex());
			jParam.put("sectorId", sectorId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sendRequestWithRetry(jParam.toString());
	}

	/**
	 * Same shape and retry behaviour as enterSector, differing only in cmd.
	 */
	public String leaveSector(int sectorId) {
		JSONObject jParam = new JSONObject();
		try {
			jParam.put("cmd", 13);
			jParam.put("token", TordaTiaDriver.getSearchQuery());
			jParam.put("driverId", TordaTiaDriver.getPageIndex());
			jParam.put("sectorId", sectorId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sendRequestWithRetry(jParam.toString());
	}

	public String getSectorDetailsJson(int sectorId) {
		JSONObject jParam = new JSONObject();
		try {
			jParam.put("cmd", 14);
			jParam.put("token", TordaTiaDriver.getSearchQuery());
			jParam.put("driverId", TordaTiaDriver.getPageIndex());
			jParam.put("sectorId", sectorId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sendRequest(jParam.toString());
	}

	/**
	 * The result is never null here, so String.valueOf returns it unchanged; the same holds for
	 * every such wrapper below.
	 */
	public String getRoute() {
		JSONObject jParam = new JSONObject();
		try {
			jParam.put("cmd", 19);
			jParam.put("token", TordaTiaDriver.getSearchQuery());
			jParam.put("driverId", TordaTiaDriver.getPageIndex());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return String.valueOf(sendRequestWithRetry(jParam.toString()));
	}

	/**
	 * JSONObject.put rejects NaN and infinite doubles with JSONException; since the send is inside
	 * the try, a bad coordinate means nothing is sent.
	 */
	public void sendLocation(double latitude, double longitude, double speed, double accuracy, int satCount) {
		JSONObject jParam = new JSONObject();
		try {
			jParam.put("cmd", 42);
			jParam.put("token", TordaTiaDriver.getSearchQuery());
			jParam.put("driverId", TordaTiaDriver.getPageIndex());
			jParam.put("lat", latitude);
			jParam.put("lon", longitude);
			jParam.put("speed", speed);
			jParam.put("accuracy", accuracy);
			jParam.put("satCount", satCount);
			// Fire-and-forget: a single attempt whose answer is discarded.
			sendRequest(jParam.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getIncomingMessages() {
		JSONObject jParam = new JSONObject();
		try {
			jParam.put("cmd", 16);
			jParam.put("token", TordaTiaDriver.getSearchQuery());
			jParam.put("driverId", TordaTiaDriver.getPageIndex());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return String.valueOf(sendRequestWithRetry(jParam.toString()));
	}

	/**
	 * Single attempt, answer discarded; the send is skipped if building the JSON fails.
	 */
	public void acknowledgeMessage(long messageId) {
		JSONObject jParam = new JSONObject();
		try {
			jParam.put("cmd", 10);
			jParam.put("token", TordaTiaDriver.getSearchQuery());
			jParam.put("driverId", TordaTiaDriver.getPageIndex());
			jParam.put("messageId", messageId);
			sendRequest(jParam.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same fields as acknowledgeMessage, but the server's answer is returned to the caller.
	 */
	public String deleteMessage(long messageId) {
		JSONObject jParam = new JSONObject();
		try {
			jParam.put("cmd", 11);
			jParam.put("token", TordaTiaDriver.getSearchQuery());
			jParam.put("driverId", TordaTiaDriver.getPageIndex());
			jParam.put("messageId", messageId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sendRequest(jParam.toString());
	}

	/**
	 * msg carries the text as given; org.json escapes quotes and newlines, so multi-line text
	 * still travels as one request line.
	 */
	public String sendMessageToDispatcher(String text) {
		JSONObject jParam = new JSONObject();
		try {
			jParam.put("cmd", 28);
			jParam.put("token", TordaTiaDriver.getSearchQuery());
			jParam.put("driverId", TordaTiaDriver.getPageIndex());
			jParam.put("msg", text);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return String.valueOf(sendRequestWithRetry(jParam.toString()));
	}

	public String sendMessageToAll(String text) {
		JSONObject jParam = new JSONObject();
		try {
			jParam.put("cmd", 29);
			jParam.put("token", TordaTiaDriver.getSearchQuery());
			jParam.put("driverId", TordaTiaDriver.getPageIndex());
			jParam.put("msg", text);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return String.valueOf(sendRequestWithRetry(jParam.toString()));
	}

	/**
	 * The driverId parameter becomes driverTo, the recipient; the sender's driverId still comes
	 * from getPageIndex().
	 */
	public String sendMessageToDriver(String text, String driverId) {
		JSONObject jParam = new JSONObject();
		try {
			jParam.put("cmd", 27);
			jParam.put("token", TordaTiaDriver.getSearchQuery());
			jParam.put("driverId", TordaTiaDriver.getPageIndex());
			jParam.put("msg", text);
			jParam.put("driverTo", driverId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return String.valueOf(sendRequestWithRetry(jParam.toString()));
	}

	/**
	 * orderId is converted to a string, so order 42 is sent as "42", not 42.
	 */
	public String sendOrderMessage(String text, int orderId) {
		JSONObject jParam = new JSONObject();
		try {
			jParam.put("cmd", 58);
			jParam.put("token", TordaTiaDriver.getSearchQuery());
			jParam.put("driverId", TordaTiaDriver.getPageIndex());
			jParam.put("msg", text);
			jParam.put("orderId", String.valueOf(orderId));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return String.valueOf(sendRequestWithRetry(jParam.toString()));
	}

	/**
	 * period is sent as a string under "time", e.g. 7 becomes "7"; lateForOrder sends its time as
	 * a number instead.
	 */
	public String getPeriodStats(int period) {
		JSONObject jParam = new JSONObject();
		try {
			jParam.put("cmd", 24);
			jParam.put("token", TordaTiaDriver.getSearchQuery());
			jParam.put("driverId", TordaTiaDriver.getPageIndex());
			jParam.put("time", String.valueOf(period));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return String.valueOf(sendRequestWithRetry(jParam.toString()));
	}

	/**
	 * Both values go out as strings, e.g. order 42 in 10 minutes becomes
	 * "orderId":"42","time":"10".
	 */
	public String takeFreeOrder(int orderId, int mins) {
		JSONObject jParam = new JSONObject();
		try {
			jParam.put("cmd", 25);
			jParam.put("token", TordaTiaDriver.getSearchQuery());
			jParam.put("driverId", TordaTiaDriver.getPageIndex());
			jParam.put("orderId", String.valueOf(orderId));
			jParam.put("time", String.valueOf(mins));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return String.valueOf(sendRequestWithRetry(jParam.toString()));
	}

	public String getStatistics() {
		JSONObject jParam = new JSONObject();
		try {
			jParam.put("cmd", 35);
			jParam.put("token", TordaTiaDriver.getSearchQuery());
			jParam.put("driverId", TordaTiaDriver.getPageIndex());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return String.valueOf(sendRequestWithRetry(jParam.toString()));
	}

	/**
	 * clientId and summ are JSON numbers, isPositive a JSON true or false, and orderId a string.
	 */
	public String sendBalanceChange(int clientId, int summ, boolean isPositive, int orderId) {
		JSONObject jParam = new JSONObject();
		try {
			jParam.put("cmd", 32);
			jParam.put("token", TordaTiaDriver.getSearchQuery());
			jParam.put("driverId", TordaTiaDriver.getPageIndex());
			jParam.put("clientNum", clientId);
			jParam.put("balance", summ);
			jParam.put("orderId", String.valueOf(orderId));
			jParam.put("isPositive", isPositive);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return String.valueOf(sendRequestWithRetry(jParam.toString()));
	}

	/**
	 * Commas in the two distances and the price become points, so "12,5" is sent as "12.5";
	 * stayTime and track go out unchanged. A null for any of the three replaced arguments throws
	 * NullPointerException, which the JSONException catch does not handle.
	 */
	public String sendTripReport(String totalKmIn, String totalKmOut, String stayTime, String price, String track) {
		JSONObject jParam = new JSONObject();
		try {
			jParam.put("cmd", 41);
			jParam.put("token", TordaTiaDriver.getSearchQuery());
			jParam.put("driverId", TordaTiaDriver.getPageIndex());
			jParam.put("totalKmIn", totalKmIn.replace(',', '.'));
			jParam.put("totalKmOut", totalKmOut.replace(',', '.'));
			jParam.put("stayTime", stayTime);
			jParam.put("price", price.replace(',', '.'));
			jParam.put("track", track);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return String.valueOf(sendRequestWithRetry(jParam.toString()));
	}

	/**
	 * No token or driverId; lang is the default locale's language code, such as "en".
	 */
	public String searchAddress(String text) {
		JSONObject jParam = new JSONObject();
		try {
			jParam.put("cmd", 155);
			jParam.put("lang", Locale.getDefault().getLanguage());
			jParam.put("pattern", text);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return String.valueOf(sendRequest(jParam.toString()));
	}

	/**
	 * A single attempt, unlike most of the driver-data reads around it, which use the retry path.
	 */
	public String getPaymentInfo() {
		JSONObject jParam = new JSONObject();
		try {
			jParam.put("cmd", 47);
			jParam.put("token", TordaTiaDriver.getSearchQuery());
			jParam.put("driverId", TordaTiaDriver.getPageIndex());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return String.valueOf(sendRequest(jParam.toString()));
	}
	
	public String getTripCount() {
		JSONObject jParam = new JSONObject();
		try {
			jParam.put("cmd", 20);
			jParam.put("token", TordaTiaDriver.getSearchQuery());
			jParam.put("driverId", TordaTiaDriver.getPageIndex());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return String.valueOf(sendRequestWithRetry(jParam.toString()));
	}
	
	/**
	 * The caller's text travels as msg; the retry path means the command can be sent more than
	 * once if earlier attempts got no answer.
	 */
	public String cancelOrder(String text) {
		JSONObject jParam = new JSONObject();
		try {
			jParam.put("cmd", 37);
			jParam.put("token", TordaTiaDriver.getSearchQuery());
			jParam.put("driverId", TordaTiaDriver.getPageIndex());
			jParam.put("msg", text);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return String.valueOf(sendRequestWithRetry(jParam.toString()));
	}
	
	public String transferOrder(String text) {
		JSONObject jParam = new JSONObject();
		try {
			jParam.put("cmd", 38);
			jParam.put("token", TordaTiaDriver.getSearchQuery());
			jParam.put("driverId", TordaTiaDriver.getPageIndex());
			jParam.put("msg", text);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return String.valueOf(sendRequestWithRetry(jParam.toString()));
	}
	
	public String getSupportChat() {
		JSONObject jParam = new JSONObject();
		try {
			jParam.put("cmd", 39);
			jParam.put("token", TordaTiaDriver.getSearchQuery());
			jParam.put("driverId", TordaTiaDriver.getPageIndex());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return String.valueOf(sendRequestWithRetry(jParam.toString()));
	}
	
	public String getSupportStatus() {
		JSONObject jParam = new JSONObject();
		try {
			jParam.put("cmd", 40);
			jParam.put("token", TordaTiaDriver.getSearchQuery());
			jParam.put("driverId", TordaTiaDriver.getPageIndex());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return String.valueOf(sendRequestWithRetry(jParam.toString()));
	}
	
	public String getPenalties() {
		JSONObject jParam = new JSONObject();
		try {
			jParam.put("cmd", 34);
			jParam.put("token", TordaTiaDriver.getSearchQuery());
			jParam.put("driverId", TordaTiaDriver.getPageIndex());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return String.valueOf(sendRequestWithRetry(jParam.toString()));
	}
	
	/**
	 * time is put as a JSON number here, unlike the string form used by getPeriodStats and
	 * takeFreeOrder.
	 */
	public String lateForOrder(int period) {
		JSONObject jParam = new JSONObject();
		try {
			jParam.put("cmd", 36);
			jParam.put("token", TordaTiaDriver.getSearchQuery());
			jParam.put("driverId", TordaTiaDriver.getPageIndex());
			jParam.put("time", period);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return String.valueOf(sendRequestWithRetry(jParam.toString()));
	}
	
	public String getRating() {
		JSONObject jParam = new JSONObject();
		try {
			jParam.put("cmd", 33);
			jParam.put("token", TordaTiaDriver.getSearchQuery());
			jParam.put("driverId", TordaTiaDriver.getPageIndex());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return String.valueOf(sendRequestWithRetry(jParam.toString()));
	}
	
	public String getDispatcherInfo() {
		JSONObject jParam = new JSONObject();
		try {
			jParam.put("cmd", 30);
			jParam.put("token", TordaTiaDriver.getSearchQuery());
			jParam.put("driverId", TordaTiaDriver.getPageIndex());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return String.valueOf(sendRequestWithRetry(jParam.toString()));
	}
	
	public String getOrderDetails(int orderId) {
		JSONObject jParam = new JSONObject();
		try {
			jParam.put("cmd", 57);
			jParam.put("token", TordaTiaDriver.getSearchQuery());
			jParam.put("driverId", TordaTiaDriver.getPageIndex());
			jParam.put("orderId", String.valueOf(orderId));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return String.valueOf(sendRequestWithRetry(jParam.toString()));
	}
	
	public String getWaitingOrders() {
		JSONObject jParam = new JSONObject();
		try {
			jParam.put("cmd", 26);
			jParam.put("token", TordaTiaDriver.getSearchQuery());
			jParam.put("driverId", TordaTiaDriver.getPageIndex());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return String.valueOf(sendRequestWithRetry(jParam.toString()));
	}
	
	public String getAvailableOrders() {
		JSONObject jParam = new JSONObject();
		try {
			jParam.put("cmd", 18);
			jParam.put("token", TordaTiaDriver.getSearchQuery());
			jParam.put("driverId", TordaTiaDriver.getPageIndex());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return String.valueOf(sendRequestWithRetry(jParam.toString()));
	}
	
	public String getSchedule() {
		JSONObject jParam = new JSONObject();
		try {
			jParam.put("cmd", 46);
			jParam.put("token", TordaTiaDriver.getSearchQuery());
			jParam.put("driverId", TordaTiaDriver.getPageIndex());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return String.valueOf(sendRequest(jParam.toString()));
	}
	
	/**
	 * Answer discarded, and the request is sent even when building the JSON failed partway.
	 */
	public void sendReadyStatus() {
		JSONObject jParam = new JSONObject();
		try {
			jParam.put("cmd", 17);
			jParam.put("token", TordaTiaDriver.getSearchQuery());
			jParam.put("driverId", TordaTiaDriver.getPageIndex());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sendRequest(jParam.toString());
	}
	
	public String getMessageById(int messageId) {
		JSONObject jParam = new JSONObject();
		try {
			jParam.put("cmd", 31);
			jParam.put("token", TordaTiaDriver.getSearchQuery());
			jParam.put("driverId", TordaTiaDriver.getPageIndex());
			jParam.put("messageId", messageId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return String.valueOf(sendRequestWithRetry(jParam.toString()));
	}
	
	/**
	 * count and offset are sent unchanged as the JSON numbers limit and offset.
	 */
	public String getTransactions(int count, int offset) {
		JSONObject jParam = new JSONObject();
		try {
			jParam.put("cmd", 55);
			jParam.put("token", TordaTiaDriver.getSearchQuery());
			jParam.put("driverId", TordaTiaDriver.getPageIndex());
			jParam.put("limit", count);
			jParam.put("offset", offset);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return String.valueOf(sendRequest(jParam.toString()));
	}
	
	/**
	 * Sends only cmd and token, without driverId.
	 */
	public String requestDriverSettings() {
		JSONObject jParam = new JSONObject();
		try {
			jParam.put("cmd", 150);
			jParam.put("token", TordaTiaDriver.getSearchQuery());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return String.valueOf(sendRequest(jParam.toString()));
	}
	
	/**
	 * Each feature flag from the current profile is sent as the string "1" when true and "0" when
	 * false.
	 */
	public String updateCarFeatures() {
		JSONObject jParam = new JSONObject();
		try {
			jParam.put("cmd", 49);
			jParam.put("token", TordaTiaDriver.getSearchQuery());
			jParam.put("driverId", TordaTiaDriver.getPageIndex());
			jParam.put("isEmptyTrunk", String.valueOf(TordaTiaDriver.getCurrentProfile().isEmptyTrunk() ? 1 : 0));
			jParam.put("isLowLanding", String.valueOf(TordaTiaDriver.getCurrentProfile().isLowLanding() ? 1 : 0));
			jParam.put("isTinted", String.valueOf(TordaTiaDriver.getCurrentProfile().isTinted() ? 1 : 0));
			jParam.put("isReceipt", String.valueOf(TordaTiaDriver.getCurrentProfile().isReceipt() ? 1 : 0));
			jParam.put("isConditioner", String.valueOf(TordaTiaDriver.getCurrentProfile().isConditioner() ? 1 : 0));
			jParam.put("isTerminal", String.valueOf(TordaTiaDriver.getCurrentProfile().isTerminal() ? 1 : 0));
			jParam.put("isAnimals", String.valueOf(TordaTiaDriver.getCurrentProfile().isAnimals() ? 1 : 0));
			jParam.put("isChildSeat", String.valueOf(TordaTiaDriver.getCurrentProfile().isChildSeat() ? 1 : 0));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return String.valueOf(sendRequestWithRetry(jParam.toString()));
	}
	
	public String updateDriverProfile() {
		// Encoded before the JSON is built. Base64.NO_CLOSE does not disable line wrapping, so the
		// text contains newlines, which JSONObject.toString escapes to keep the request on one
		// line.
		String driverPhoto = Base64.encodeToString(BitmapUtils.toBytes(TordaTiaDriver.getCurrentProfile().getDriverPhoto()), Base64.NO_CLOSE);
		JSONObject jParam = new JSONObject();
		try {
			jParam.put("cmd", 45);
			jParam.put("token", TordaTiaDriver.getSearchQuery());
			jParam.put("driverId", TordaTiaDriver.getPageIndex());
			jParam.put("workPhone", TordaTiaDriver.getCurrentProfile().getWorkPhone());
			jParam.put("mobilePhone", TordaTiaDriver.getCurrentProfile().getMobilePhone());
			jParam.put("driverPhoto", driverPhoto);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return String.valueOf(sendRequestWithRetry(jParam.toString()));
	}
	
	public String updateCarInfo() {
		// Same encoding as the driver photo; the remaining car fields come straight from the
		// current profile.
		String carPhoto = Base64.encodeToString(BitmapUtils.toBytes(TordaTiaDriver.getCurrentProfile().getCarPhoto()), Base64.NO_CLOSE);
		JSONObject jParam = new JSONObject();
		try {
			jParam.put("cmd", 48);
			jParam.put("token", TordaTiaDriver.getSearchQuery());
			jParam.put("driverId", TordaTiaDriver.getPageIndex());
			jParam.put("carId", TordaTiaDriver.getCurrentProfile().getCarId());
			jParam.put("colorId", TordaTiaDriver.getCurrentProfile().getColorId());
			jParam.put("carModel", TordaTiaDriver.getCurrentProfile().getCarModel());
			jParam.put("carNum", TordaTiaDriver.getCurrentProfile().getCarNumber());
			jParam.put("checker", TordaTiaDriver.getCurrentProfile().getChecker());
			jParam.put("carPhoto", carPhoto);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return String.valueOf(sendRequestWithRetry(jParam.toString()));
	}
	
	/**
	 * Both dates are sent exactly as passed, with no parsing or reformatting.
	 */
	public String getOrders(String dateStart, String dateEnd) {
		JSONObject jParam = new JSONObject();
		try {
			jParam.put("cmd", 44);
			jParam.put("token", TordaTiaDriver.getSearchQuery());
			jParam.put("driverId", TordaTiaDriver.getPageIndex());
			jParam.put("dateFrom", dateStart);
			jParam.put("dateTo", dateEnd);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return String.valueOf(sendRequest(jParam.toString()));
	}
	
	public String getWorkLog() {
		JSONObject jParam = new JSONObject();
		try {
			jParam.put("cmd", 54);
			jParam.put("token", TordaTiaDriver.getSearchQuery());
			jParam.put("driverId", TordaTiaDriver.getPageIndex());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return String.valueOf(sendRequest(jParam.toString()));
	}
	
	public String getDailyTotals(String dateStart, String dateEnd) {
		JSONObject jParam = new JSONObject();
		try {
			jParam.put("cmd", 52);
			jParam.put("token", TordaTiaDriver.getSearchQuery());
			jParam.put("driverId", TordaTiaDriver.getPageIndex());
			jParam.put("dateFrom", dateStart);
			jParam.put("dateTo", dateEnd);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return String.valueOf(sendRequest(jParam.toString()));
	}
	
	/**
	 * Carries no driverId, only token and the order number as a string.
	 */
	public String getOrderMessages(int orderId) {
		JSONObject jParam = new JSONObject();
		try {
			jParam.put("cmd", 43);
			jParam.put("token", TordaTiaDriver.getSearchQuery());
			jParam.put("orderId", String.valueOf(orderId));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return String.valueOf(sendRequest(jParam.toString()));
	}
	
	/**
	 * sectorId goes out as a string here, while the sector commands above send it as a number.
	 */
	public String getDriversJson(int sectorId) {
		JSONObject jParam = new JSONObject();
		try {
			jParam.put("cmd", 59);
			jParam.put("token", TordaTiaDriver.getSearchQuery());
			jParam.put("driverId", TordaTiaDriver.getPageIndex());
			jParam.put("sectorId", String.valueOf(sectorId));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return String.valueOf(sendRequest(jParam.toString()));
	}
	
	/**
	 * driverId is the sender from getPageIndex(); the parameter driverId becomes driverTo, and
	 * both numbers are sent as strings.
	 */
	public String sendSectorTransfer(int sectorId, int driverId) {
		JSONObject jParam = new JSONObject();
		try {
			jParam.put("cmd", 60);
			jParam.put("token", TordaTiaDriver.getSearchQuery());
			jParam.put("driverId", TordaTiaDriver.getPageIndex());
			jParam.put("sectorId", String.valueOf(sectorId));
			jParam.put("driverTo", String.valueOf(driverId));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return String.valueOf(sendRequest(jParam.toString()));
	}
	
	public String getDebts() {
		JSONObject jParam = new JSONObject();
		try {
			jParam.put("cmd", 50);
			jParam.put("token", TordaTiaDriver.getSearchQuery());
			jParam.put("driverId", TordaTiaDriver.getPageIndex());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return String.valueOf(sendRequest(jParam.toString()));
	}
	
	public String getBonuses() {
		JSONObject jParam = new JSONObject();
		try {
			jParam.put("cmd", 51);
			jParam.put("token", TordaTiaDriver.getSearchQuery());
			jParam.put("driverId", TordaTiaDriver.getPageIndex());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return String.valueOf(sendRequest(jParam.toString()));
	}
	
	/**
	 * distance is sent as a string, e.g. 500 becomes "500".
	 */
	public String getNearbyOrders(int distance) {
		JSONObject jParam = new JSONObject();
		try {
			jParam.put("cmd", 63);
			jParam.put("token", TordaTiaDriver.getSearchQuery());
			jParam.put("driverId", TordaTiaDriver.getPageIndex());
			jParam.put("distance", String.valueOf(distance));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return String.valueOf(sendRequest(jParam.toString()));
	}

	/**
	 * This command and the ones through sendOrderInterval build their request with driverRequest
	 * and make a single attempt.
	 */
	public String requestSectors() {
		return sendRequest(driverRequest(64).toString());
	}

	public String requestMandatoryOrderIntervals() {
		return sendRequest(driverRequest(65).toString());
	}

	public String requestFreeOrderIntervals() {
		return sendRequest(driverRequest(66).toString());
	}

	public String requestPriceSteps() {
		return sendRequest(driverRequest(67).toString());
	}

	public String fetchAdditionalPrices() {
		return sendRequest(driverRequest(68).toString());
	}

	public String requestHolidayPrices() {
		return sendRequest(driverRequest(69).toString());
	}

	/**
	 * A single attempt: with no connection it returns an empty string after one DISCONNECT
	 * broadcast, and nothing retries it here.
	 */
	public String sendSos() {
		return sendRequest(driverRequest(70).toString());
	}

	public String getDriverLocations() {
		return sendRequest(driverRequest(71).toString());
	}

	public String notComeOut() {
		return sendRequest(driverRequest(72).toString());
	}

	public String conference() {
		return sendRequest(driverRequest(73).toString());
	}

	public String askPhone() {
		return sendRequest(driverRequest(74).toString());
	}

	public String atAddress() {
		return sendRequest(driverRequest(75).toString());
	}

	public String togglePause() {
		return sendRequest(driverRequest(76).toString());
	}

	public String sendCallMe() {
		return sendRequest(driverRequest(77).toString());
	}

	public String fetchCars() {
		return sendRequest(driverRequest(78).toString());
	}

	public String getFinanceMonths() {
		return sendRequest(driverRequest(79).toString());
	}

	public String getFinanceActions() {
		return sendRequest(driverRequest(80).toString());
	}

	public String sendTaximeterStarted() {
		return sendRequest(driverRequest(81).toString());
	}

	/**
	 * Answer discarded; a relayed logout is only queued.
	 */
	public void logout() {
		sendRequest(driverRequest(82).toString());
	}

	/**
	 * Adds time as a string to the common request, e.g. 15 minutes becomes "15".
	 */
	public String sendOrderInterval(int minutes) {
		JSONObject jParam = driverRequest(83);
		try {
			jParam.put("time", String.valueOf(minutes));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sendRequest(jParam.toString());
	}

	/** The request of commands 64-83: the command, the session token and the driver. */
	private JSONObject driverRequest(int cmd) {
		// A JSONException leaves a partly filled object, which callers still serialize and send.
		JSONObject jParam = new JSONObject();
		try {
			jParam.put("cmd", cmd);
			jParam.put("token", TordaTiaDriver.getSearchQuery());
			jParam.put("driverId", TordaTiaDriver.getPageIndex());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jParam;
	}
}
