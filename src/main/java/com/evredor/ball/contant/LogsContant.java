/*
 * Fixed string tags for separate log categories, where each value equals its constant's name;
 * being final, they cannot be reassigned, unlike the other constants.
 */
package com.evredor.ball.contant;

public class LogsContant {
    public static final String TG_LOG = "TG_LOG";
    public static final String WS_LOG = "WS_LOG";
    public static final String API_LOG = "API_LOG";
    public static final String TASK_LOG = "TASK_LOG";
    public static final String ADMIN_LOG = "ADMIN_LOG";
    public static final String REG_LOG = "REG_LOG";
    public static final String ADOP_LOG = "ADOP_LOG";
    public static final String WI_LOG = "WI_LOG";
    public static final String PLAYER_LOG = "PLAYER_LOG";
}
