/*
 * Receives Play Games realtime multiplayer callbacks for room updates, room status and incoming
 * messages, and forwards each one to the shared GameUnityPlugin as an event of the same name. The
 * payload depends on the callback: a bare room or message converted by JsonUtil, a participant id
 * string, or a JSONObject with status plus room or roomID, or with room plus participantIds.
 * Callbacks that create, join, connect to or leave a room also update the plugin through setRoom,
 * and the proxy activity reads getRoom from the same plugin for the waiting room screen.
 */
package com.google.service.game;

import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RTGameListener implements RoomUpdateListener, RealTimeMessageReceivedListener, RoomStatusUpdateListener
{
    @Override
    public void onRealTimeMessageReceived(RealTimeMessage message)
    {
        GameUnityPlugin.getInstance().onGameEvent(GameEvent.onRealTimeMessageReceived, JsonUtil.toJSON(message));
    }

    /**
     * Shared by the three room-update callbacks that report a status together with a full room, so
     * status 0 and a room give {"status":0,"room":{...}}. If a put fails, the stack trace is
     * printed and the event is still sent with the keys added so far.
     */
    private void onRoomUpdateEvent(String event, int statusCode, Room room)
    {
        JSONObject object = new JSONObject();
        try
        {
            object.put("status", statusCode);
            object.put("room", JsonUtil.toJSON(room));
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        GameUnityPlugin.getInstance().onGameEvent(event, object);
    }

    @Override
    public void onRoomCreated(int statusCode, Room room)
    {
        // setRoom runs before the event is sent, so by the time a handler reacts to onRoomCreated
        // the plugin has already been given this room.
        GameUnityPlugin.getInstance().setRoom(room);
        onRoomUpdateEvent(GameEvent.onRoomCreated, statusCode, room);
    }

    @Override
    public void onJoinedRoom(int statusCode, Room room)
    {
        GameUnityPlugin.getInstance().setRoom(room);
        onRoomUpdateEvent(GameEvent.onJoinedRoom, statusCode, room);
    }

    @Override
    public void onLeftRoom(int statusCode, String roomID)
    {
        // Only the room id is known here, so the payload carries roomID in place of a room object.
        JSONObject object = new JSONObject();
        try
        {
            object.put("status", statusCode);
            object.put("roomID", roomID);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        // The event goes out while the plugin still holds the room, and the room is cleared only
        // afterwards.
        GameUnityPlugin.getInstance().onGameEvent(GameEvent.onLeftRoom, object);
        GameUnityPlugin.getInstance().setRoom(null);
    }

    @Override
    public void onRoomConnected(int statusCode, Room room)
    {
        GameUnityPlugin.getInstance().setRoom(room);
        onRoomUpdateEvent(GameEvent.onRoomConnected, statusCode, room);
    }

    /**
     * Callbacks without a status code send just the converted room.
     */
    @Override
    public void onRoomConnecting(Room room)
    {
        GameUnityPlugin.getInstance().onGameEvent(GameEvent.onRoomConnecting, JsonUtil.toJSON(room));
    }

    @Override
    public void onRoomAutoMatching(Room room)
    {
        GameUnityPlugin.getInstance().onGameEvent(GameEvent.onRoomAutoMatching, JsonUtil.toJSON(room));
    }

    @Override
    public void onPeerInvitedToRoom(Room room, List<String> playerIds)
    {
        // Each peer callback below uses the same room plus participantIds shape, so a receiver can
        // parse them alike.
        JSONObject object = new JSONObject();
        try
        {
            object.put("room", JsonUtil.toJSON(room));
            object.put("participantIds", playerIds);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        GameUnityPlugin.getInstance().onGameEvent(GameEvent.onPeerInvitedToRoom, object);
    }

    @Override
    public void onPeerDeclined(Room room, List<String> playerIds)
    {
        JSONObject object = new JSONObject();
        try
        {
            object.put("room", JsonUtil.toJSON(room));
            object.put("participantIds", playerIds);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        GameUnityPlugin.getInstance().onGameEvent(GameEvent.onPeerDeclined, object);
    }

    @Override
    public void onPeerJoined(Room room, List<String> playerIds)
    {
        JSONObject object = new JSONObject();
        try
        {
            object.put("room", JsonUtil.toJSON(room));
            object.put("participantIds", playerIds);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        GameUnityPlugin.getInstance().onGameEvent(GameEvent.onPeerJoined, object);
    }

    @Override
    public void onPeerLeft(Room room, List<String> playerIds)
    {
        JSONObject object = new JSONObject();
        try
        {
            object.put("room", JsonUtil.toJSON(room));
            object.put("participantIds", playerIds);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        GameUnityPlugin.getInstance().onGameEvent(GameEvent.onPeerLeft, object);
    }

    @Override
    public void onConnectedToRoom(Room room)
    {
        GameUnityPlugin.getInstance().onGameEvent(GameEvent.onConnectedToRoom, JsonUtil.toJSON(room));
    }

    @Override
    public void onDisconnectedFromRoom(Room room)
    {
        GameUnityPlugin.getInstance().onGameEvent(GameEvent.onDisconnectedFromRoom, JsonUtil.toJSON(room));
    }

    @Override
    public void onPeersConnected(Room room, List<String> playerIds)
    {
        JSONObject object = new JSONObject();
        try
        {
            object.put("room", JsonUtil.toJSON(room));
            object.put("participantIds", playerIds);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        GameUnityPlugin.getInstance().onGameEvent(GameEvent.onPeersConnected, object);
    }

    @Override
    public void onPeersDisconnected(Room room, List<String> playerIds)
    {
        JSONObject object = new JSONObject();
        try
        {
            object.put("room", JsonUtil.toJSON(room));
            object.put("participantIds", playerIds);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        GameUnityPlugin.getInstance().onGameEvent(GameEvent.onPeersDisconnected, object);
    }

    @Override
    public void onP2PConnected(String participantID)
    {
        // The payload is the participant id string itself, not a JSON object.
        GameUnityPlugin.getInstance().onGameEvent(GameEvent.onP2PConnected, participantID);
    }

    @Override
    public void onP2PDisconnected(String participantID)
    {
        GameUnityPlugin.getInstance().onGameEvent(GameEvent.onP2PDisconnected, participantID);
    }
}
