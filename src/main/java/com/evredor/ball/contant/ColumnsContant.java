/*
 * Public static column name strings for creation and update timestamps; reassignable since not
 * final.
 */
package com.evredor.ball.contant;

public class ColumnsContant {
    public static String CREATED_AT = "created_at";
    public static String UPDATED_AT = "updated_at";
    public static String A = "";
}
