/*
 * Declares three refresh operations, for sport, odds and score data.
 */
package com.evredor.ball.service.admin;

public interface IBallApiService {
    public void refreshSport();
    public void refreshOdds();
    public void refreshScore();
}
