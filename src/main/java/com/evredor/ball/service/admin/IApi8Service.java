/*
 * Declares two refresh operations with no arguments: one for games and one for finished games.
 */
package com.evredor.ball.service.admin;

public interface IApi8Service {

    void refreshGames();

    void refreshFinishGame();

}
