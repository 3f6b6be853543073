/*
 * Tries each ordering of a set of field names until the JSON signature matches a fixed HMAC-SHA512
 * digest. permute enumerates orderings by swapping, and signto builds an insertion-ordered map in
 * that order. signto serializes it, signs it through WowiSignUtil, and prints the map on a match.
 * createsign and randomLessMax are separate signing and random-value helpers.
 */
package com.evredor.ball.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.evredor.ball.utils.pay.WowiSignUtil;

import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.HmacUtils;

public class TestUtils {

    /**
     * Base64 of HMAC-SHA256 over the map's JSON; returns an empty string if serialization fails.
     */
    private static String createsign(String secretKey, Map<String, Object> payMap) {
        try {
            byte[] hmac = HmacUtils.hmacSha256(secretKey, JsonUtil.toJson(payMap));
            return Base64.getEncoder().encodeToString(hmac);
        } catch (JsonProcessingException e) {
        }
        return "";
    }

    public static void main(String[] args) throws  Exception{
    }

    private static void randomLessMax(String j, String max) {
        Double oddsMax = Double.valueOf(max);
        Double aDouble = Double.valueOf(j);

        // When j exceeds max, prints max minus 1 plus a random fraction in [0,1); max 3 gives a
        // value from 2 up to below 3, formatted by BigDecimalUtil.format2.
        double b = (0 + (oddsMax - 1 - 0));
        if (aDouble>oddsMax) {
            double a = Math.random();
            System.out.println(BigDecimalUtil.format2(b + a));
        }
    }

    /**
     * Names absent from data map to null values in the signed JSON. Any exception counts as no
     * match.
     */
    public static boolean signto(List<String> list,Map<String, String> data){
        Map<String,String> temp = new LinkedHashMap<>();
        for (String item:list){
            temp.put(item,data.get(item));
        }

        String sign = null;
        try {
            sign = WowiSignUtil.simHmacSHA512(JsonUtil.toJson(temp), "YOUR_SECRET_KEY");
            if (sign.equals("240a5e48ce52cd47471145fa69312be40476fb64a93149780bef01ec8ff0f70aeb8abda67b5fd51b881c63dff91e7827731a42a694c2c292c05d2b6e1dc5c935")){
                System.out.println(temp);
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    public static void permute(String[] nums,Map<String, String> data)throws  InterruptedException{
        permuteFrom(0,nums,data);
    }

    // Tries every ordering of nums, checking each against signto
    private static void permuteFrom(int i, String[] nums,Map<String, String> data)throws  InterruptedException {
        if (i == nums.length) {
            List<String> one = new ArrayList<>();
            for (String num:nums){
                one.add(num);
            }
            // Both branches return, so a match only prints and the other orderings are still
            // tried.
            boolean signto = signto(one, data);
            // One millisecond per ordering adds up: 8 names give 40320 orderings, at least about
            // 40 seconds of sleep.
            Thread.sleep(1L);
            if (signto){
                return;
            }
            return;
        }
        // Each position takes every remaining name in turn, and the swap back restores the array
        // before the next choice.
        for (int j = i; j < nums.length; ++j) {
            if (i != j) {
                swap(nums, i, j);
            }
            permuteFrom(i + 1, nums,data);
            if (i != j) {
                swap(nums, i, j);
            }
        }
    }

    private static void swap(String[] list, int i, int j) {
        String temp = list[i];
        list[i] = list[j];
        list[j] = temp;
    }
}
