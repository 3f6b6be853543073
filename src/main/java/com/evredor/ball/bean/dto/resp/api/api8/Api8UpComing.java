/*
 * Jackson target for the API8 feed JSON. results holds the events; each event holds its league and
 * both teams as League8 and its scores by period. Every class repeats @JsonIgnoreProperties
 * because the annotation applies only to the class it sits on, so unknown feed fields are dropped
 * at each level instead of failing the parse.
 */
package com.evredor.ball.bean.dto.resp.api.api8;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Answer of the API8 odds feed, both for the upcoming events and for one event's view.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class Api8UpComing implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<Game8> results;

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Game8 implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * The event id.
         */
        private String id;
        /**
         * Start time in epoch seconds.
         */
        private String time;
        private League8 league;
        private League8 home;
        private League8 away;
        /**
         * Goals by period: "1" the half time, "2" the full time, each with "home" and "away".
         */
        private Map<String, Map<String, Integer>> scores;
    }

    /**
     * A league or a team.
     */
    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class League8 implements Serializable {
        private static final long serialVersionUID = 1L;
        private String name;
    }
}
