/*
 * Mutable holder of purchase settings. Every field stays null until set, and playerId is boxed so
 * that it can also be absent. toString wraps string fields in quotes, so an unset game name prints
 * as gameName='null'.
 */
package com.soldelin.androidpayment.controller;

import com.soldelin.androidpayment.Api;

/**
 * Configuration for certain purchases
 */
@Api
public class IGPurchaseConfig {
    private String gameName;
    private String world;
    private String market;
    private Integer playerId;

    @Api
    public String getGameName() {
        return gameName;
    }

    @Api
    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    @Api
    public String getWorld() {
        return world;
    }

    @Api
    public void setWorld(String world) {
        this.world = world;
    }

    @Api
    public String getMarket() {
        return market;
    }

    @Api
    public void setMarket(String market) {
        this.market = market;
    }

    @Api
    public Integer getPlayerId() {
        return playerId;
    }

    @Api
    public void setPlayerId(Integer playerId) {
        this.playerId = playerId;
    }

    @Override
    public String toString() {
        return "IGPurchaseConfig{" +
                "gameName='" + gameName + '\'' +
                ", world='" + world + '\'' +
                ", market='" + market + '\'' +
                ", playerId=" + playerId +
                '}';
    }
}
