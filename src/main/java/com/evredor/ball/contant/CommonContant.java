/*
 * Shared, reassignable settings: a player query step, payment method labels looked up by index,
 * and a server address that stays null until assigned.
 */
package com.evredor.ball.contant;

public class CommonContant {
    public static int PLAYER_QUERY_STEP = 4;
    public static String[] EDIT_PAY_STRING = {"", "phone", "email", "USDT", "bank card", "wallet"};
    public static String SERVER_IP;

    /**
     * Valid indexes run from 0 to 5; any other index throws ArrayIndexOutOfBoundsException.
     */
    public static String getEditPayString(int index) {
        return EDIT_PAY_STRING[index];
    }
}
