/*
 * Declares a set of update operations that take no arguments and return nothing. Only updateOn43
 * declares the checked ParseException, so its callers must catch or rethrow it.
 */
package com.evredor.ball.service;

import java.text.ParseException;

public interface IBallVersionUpdateService {

    void updateOn11();

    void updateOn16();

    void updateOn21();

    void updateOn34();

    void updateOn41();

    void updateOn43() throws ParseException;

    void updateOn69();

    void updateOn84();

    void updateOn182();

    void updateOn188();

    void updateOn193();

    void updateOn246();

    void updateOn134();
}
