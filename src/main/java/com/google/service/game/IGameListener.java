package com.google.service.game;

/**
 * Receives every plugin event. Firebase config events use result code 0.
 */
public interface IGameListener
{
    /**
     * Receives a game event.
     * 
     * @param resultCode result code of the event
     * @param eventName name of the event
     * @param obj event payload
     */
    void onGameEvent(final int resultCode, final String eventName, final String obj);
}
