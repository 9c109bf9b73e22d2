package com.tordatia.fastaxidriver.parser;

import com.tordatia.fastaxidriver.TordaTiaDriver;
import com.tordatia.fastaxidriver.R;
import com.tordatia.fastaxidriver.callbacks.ChatListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the chat message list, replacing numeric role and profile codes with localized names.
 */
public class MessagesParser {
    public static void parse(String data, ChatListener listener) {
        // onParseStarted fires first; empty data or a "null" packet then ends with onParseFailed,
        // not onParseFinished.
        listener.onParseStarted();
        if (data == null || data.isEmpty()) {
            listener.onParseFailed();
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(data);
            String packet = jsonObject.getString("packet");

            if (packet.equals("null")) {
                listener.onParseFailed();
                return;
            }

            JSONArray array = new JSONArray(packet);

            // A missing id reads as 0 and a missing date as empty; a JSON null date arrives as the
            // text "null".
            for (int i = 0; i<array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                int id = object.optInt("f1");
                String date = object.optString("f2");
                // Negative ids stand for service roles; other values are kept as they are
                String role = object.optString("f3").equals("null") ? "" : object.optString("f3");
                switch (role) {
                    case "null":
                        role = "";
                        break;
                    case "-1":
                        role = TordaTiaDriver.getAppContext().getString(R.string.operator);
                        break;
                    case "-2":
                        role = TordaTiaDriver.getAppContext().getString(R.string.administrator);
                        break;
                    case "-3":
                        role = TordaTiaDriver.getAppContext().getString(R.string.client);
                        break;
                }
                String profile = object.optString("f4").equals("null") ? "" : object.optString("f4");
                // Unlike role, a profile of "0" is shown as the toAll text; other codes stay as
                // received.
                switch (profile) {
                    case "null":
                        profile = "";
                        break;
                    case "0":
                        profile = TordaTiaDriver.getAppContext().getString(R.string.toAll);
                        break;
                    case "-1":
                        profile = TordaTiaDriver.getAppContext().getString(R.string.operator);
                        break;
                    case "-2":
                        profile = TordaTiaDriver.getAppContext().getString(R.string.administrator);
                        break;
                    case "-3":
                        profile = TordaTiaDriver.getAppContext().getString(R.string.client);
                        break;
                }
                String text = object.optString("f5").equals("null") ? "" : object.optString("f5");

                listener.onMessageParsed(id, date, role, profile, text);
            }

        }catch (JSONException e){
            e.printStackTrace();
        }
        // onParseFinished sits after the try, so a malformed entry still closes the batch, keeping the
        // messages added before it.
        listener.onParseFinished();
    }
}
