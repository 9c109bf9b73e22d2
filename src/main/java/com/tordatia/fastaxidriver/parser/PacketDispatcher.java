/*
 * Reads the numeric cmd from a raw packet and passes the same unchanged string to the matching
 * listener handler, logging each known type by name.
 */
package com.tordatia.fastaxidriver.parser;

import android.util.Log;

import com.tordatia.fastaxidriver.callbacks.NoticeListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes a raw packet by its numeric cmd: known types call onRawData before any payload
 * callback, the rest go to onError with the raw data.
 */
public class PacketDispatcher {
    public static void dispatch(String data, NoticeListener listener){
        // cmd stays 0 when the text is not a JSON object or has no cmd that converts to int, so
        // such input reaches onError through the default branch.
        int cmd = 0;
        try {
            JSONObject jsonObject = new JSONObject(data);
            cmd = jsonObject.getInt("cmd");
        } catch (JSONException e) {
            Log.e("PacketsParser", e.toString());
        }

        switch (cmd) {
            case 1001:
                Log.d("PacketsParser", "PACKET_MESSAGES");
                listener.onRawData("PACKET_MESSAGES");
                listener.onNotices(data);
                break;
            case 1002:
                Log.d("PacketsParser", "PACKET_DRIVER_SERVICE_MESSAGES");
                listener.onRawData("PACKET_DRIVER_SERVICE_MESSAGES");
                listener.onEntries(data);
                break;
            case 1003:
                Log.d("PacketsParser", "PACKET_DRIVER_ORDERS");
                listener.onRawData("PACKET_DRIVER_ORDERS");
                listener.onOrderChanges(data);
                break;
            // Auth and ping responses only report their type; no payload handler is called for
            // them.
            case 1004:
                Log.d("PacketsParser", "PACKET_AUTH_RESPONSE");
                listener.onRawData("PACKET_AUTH_RESPONSE");
                break;
            case 1005:
                Log.d("PacketsParser", "PACKET_PING_RESPONSE");
                listener.onRawData("PACKET_PING_RESPONSE");
                break;
            case 1010:
                Log.d("PacketsParser", "PACKET_QUEUES");
                listener.onRawData("PACKET_QUEUES");
                // onSectorsChanged takes no argument, so the queue payload itself is not passed
                // on.
                listener.onSectorsChanged();
                break;
            default:
                // The message carries the cmd value, which is 0 when it could not be read,
                // followed by the whole raw data.
                String s = "Unknown cmd "+String.valueOf(cmd)+", Data "+data;
                listener.onError(s);
        }

    }
}
