/*
 * Keeps in-memory lists of games that have not started and serves paged, searchable views of them.
 * The lists are all games, today's games (start at or before the end of today) and tomorrow's
 * games (start after today ends and before tomorrow ends). On the main server, init loads games
 * from playerGameService and every change is sorted by start time and copied into Redis lists,
 * with a version counter incremented on each write. Other servers never load from the service:
 * each search compares that counter with the last one they saw and reloads all three lists from
 * Redis when it differs. Searches remove duplicates, filter by name, then page either single games
 * or groups of games sharing an alliance name.
 */
package com.evredor.ball.utils;

import com.evredor.ball.bean.dao.BallGame;
import com.evredor.ball.bean.dto.req.player.GameRequest;
import com.evredor.ball.bean.dto.resp.SearchResponse;
import com.evredor.ball.config.SomeConfig;
import com.evredor.ball.service.player.IPlayerGameService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HomeGameManager {

    /**
     * Copy-on-write lists let searches iterate while other threads add or remove games; the fields
     * are also replaced wholesale by init and by Redis reloads.
     */
    private List<BallGame> all = new CopyOnWriteArrayList<>();
    private List<BallGame> today = new CopyOnWriteArrayList<>();
    private List<BallGame> torrm = new CopyOnWriteArrayList<>();

    private static String ALL = "game_home_games:all";
    private static String TODAY = "game_home_games:today";
    private static String TORRM = "game_home_games:torrm";
    private static String VERSION = "game_home_games:version";
    /**
     * Last version read from Redis on non-main servers; compared with equals, so it only matches
     * when both the value and its boxed type agree with what Redis returns.
     */
    private Object version = 0L;

    @Autowired
    IPlayerGameService playerGameService;
    @Autowired
    RedisUtil redisUtil;

    @Autowired
    SomeConfig someConfig;

    /**
     * Returns the live list, so a caller sees later changes.
     */
    public List<BallGame> getToday() {
        return today;
    }

    public Map<String, Integer> getGameCount() {
        Map<String, Integer> data = new HashMap<>();
        data.put("today", today.size());
        data.put("torrm", torrm.size());
        return data;
    }

    /**
     * Does nothing unless this server is configured as the main one. New lists are built and then
     * swapped in, so readers holding the old lists keep a consistent snapshot. A game starting
     * exactly at the end of tomorrow falls into neither today nor tomorrow here.
     */
    public void init(boolean resetVersion) {
        if (someConfig.getMainServer() == null || someConfig.getMainServer() == 0) {
            return;
        }
        all = new CopyOnWriteArrayList<>();
        today = new CopyOnWriteArrayList<>();
        torrm = new CopyOnWriteArrayList<>();
        List<BallGame> unStart = playerGameService.findUnStart();
        all.addAll(unStart);
        long endToday = TimeUtil.getDayEnd().getTime();
        long endTorrm = TimeUtil.getEndDayOfTomorrow().getTime();
        for (BallGame item : unStart) {
            if (item.getStartTime() <= endToday) {
                today.add(item);
            }
            if (item.getStartTime() > endToday && item.getStartTime() < endTorrm) {
                torrm.add(item);
            }
        }
        // The counter is zeroed before sort() publishes; if any list is non-empty, the single
        // increment there leaves it at 1.
        if (resetVersion) {
            redisUtil.set(VERSION, 0);
        }
        sort();
    }

    /**
     * Sorts all three lists and republishes all three to Redis, bumping the version once.
     */
    public void sort() {
        sortMethod(all);
        sortMethod(today);
        sortMethod(torrm);
        refreshRedis(true, true, true);
    }

    /**
     * Each flag selects one list to publish, and null or empty lists are skipped and do not count
     * as a change. LTRIM with -1,-1 shrinks the Redis list to its last element before listSet
     * writes the current contents. The version rises by exactly one per call that wrote anything,
     * which is what non-main servers poll for.
     */
    private void refreshRedis(boolean ball, boolean btoday, boolean btorrm) {
        boolean change = false;
        if (ball && all != null && !all.isEmpty()) {
            redisUtil.ltrim(ALL, -1, -1);
            redisUtil.listSet(ALL, all);
            change = true;
        }
        if (btoday && today != null && !today.isEmpty()) {
            redisUtil.ltrim(TODAY, -1, -1);
            redisUtil.listSet(TODAY, today);
            change = true;
        }
        if (btorrm && torrm != null && !torrm.isEmpty()) {
            redisUtil.ltrim(TORRM, -1, -1);
            redisUtil.listSet(TORRM, torrm);
            change = true;
        }
        if (change) {
            redisUtil.incr(VERSION, 1L);
        }
    }

    /**
     * Sorts in place, ascending by start time with nulls first; for example, start times 300,
     * null, 100 become null, 100, 300.
     */
    private void sortMethod(List<BallGame> all) {
        Collections.sort(all, new Comparator<BallGame>() {
            @Override
            public int compare(BallGame o1, BallGame o2) {
                if (o1 == null && o2 == null) {
                    return 0;
                }
                if (o1 == null) {
                    return -1;
                }
                if (o2 == null) {
                    return 1;
                }
                if (o1.getStartTime() > o2.getStartTime()) {
                    return 1;
                } else if (o1.getStartTime() < o2.getStartTime()) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });
    }

    /**
     * Relies on the lists being sorted ascending, so scanning stops at the first game whose start
     * time is not yet past. Removing during the loop works because the copy-on-write iterator
     * walks a snapshot. Every removal republishes its list and bumps the version; three started
     * games in all means three Redis writes. The tomorrow list is not pruned here.
     */
    public void removeStart() {
        for (BallGame item : all) {
            if (item.getStartTime() >= System.currentTimeMillis()) {
                break;
            }
            all.remove(item);
            refreshRedis(true, false, false);
        }
        for (BallGame item : today) {
            if (item.getStartTime() >= System.currentTimeMillis()) {
                break;
            }
            today.remove(item);
            refreshRedis(false, true, false);
        }
    }

    /**
     * Non-main servers refresh from Redis only when the version changed, and adopt the three lists
     * only if all three reads returned non-null. Any exception is swallowed and the previous lists
     * stay in use. The main server instead drops started games first. The request's start-time
     * code picks the list: 0 for all, 1 for today, 2 for tomorrow, anything else an empty
     * response.
     */
    public SearchResponse<BallGame> searchGames(GameRequest query, long pageNo, long pageSize) {
        if (someConfig.getMainServer() == null || someConfig.getMainServer() == 0) {
            try {
                Object o = redisUtil.get(VERSION);
                if (o != null) {
                    if (!o.equals(version)) {
                        List<BallGame> all = redisUtil.lGet(ALL, 0, -1);
                        List<BallGame> today = redisUtil.lGet(TODAY, 0, -1);
                        List<BallGame> torrm = redisUtil.lGet(TORRM, 0, -1);
                        if (all != null && today != null && torrm != null) {
                            version = o;
                            this.all = all;
                            this.today = today;
                            this.torrm = torrm;
                        }
                    }
                }
            } catch (Exception e) {
            }
        } else {
            removeStart();
        }
        int statTime = query.getStartTime();
        switch (statTime) {
            case 0:
                return all(query.getTeamName(), pageNo, pageSize);
            case 1:
                return today(query.getTeamName(), pageNo, pageSize);
            case 2:
                return torrm(query.getTeamName(), pageNo, pageSize);
            default:
                return new SearchResponse();
        }
    }

    public SearchResponse<BallGame> all(String name, long pageNo, long pageSize) {
        SearchResponse<BallGame> searchResponse = new SearchResponse<>();
        return getBallGameSearchResponse(name, pageNo, pageSize, searchResponse, all);
    }

    /**
     * Duplicates are collapsed through a HashSet, so BallGame equality decides what counts as one
     * game. The copy is re-sorted because the set loses order. With no name, the list is paged
     * directly. Otherwise, games whose alliance name (when not blank), guest name, main name or id
     * text contains the name are kept, and that filtered list is paged by calling this method
     * again with an empty name.
     */
    private SearchResponse<BallGame> getBallGameSearchResponse(String name, long pageNo, long pageSize,
                                                               SearchResponse<BallGame> searchResponse, List<BallGame> games) {
        if (games != null&&!games.isEmpty()) {
            Set<BallGame> mustSigle = new HashSet<>(games);
            games = new ArrayList<>(mustSigle);
            sortMethod(games);
        }
        if (StringUtils.isEmpty(name)) {
            searchResponse.setTotalCount(Integer.valueOf(games.size()).longValue());
            // Rounds up: 25 games with page size 10 gives 3 pages.
            searchResponse.setTotalPage(games.size() % pageSize == 0 ? games.size() / pageSize : games.size() / pageSize + 1);
            searchResponse.setPageSize(pageSize);
            searchResponse.setPageNo(pageNo);
            // A first page large enough for everything returns the whole deduplicated list.
            if (pageNo == 1L && pageNo * pageSize >= games.size()) {
                searchResponse.setResults(games);
            } else {
                // Page 3 of size 10 over 25 games gives begin 20 and end 30, clamped to 25; a
                // begin past the end yields an empty page.
                int begin = Long.valueOf((pageNo - 1) * pageSize).intValue();
                int end = Long.valueOf(pageNo * pageSize).intValue();
                if (pageNo * pageSize >= games.size()) {
                    end = games.size();
                }
                if (begin >= games.size()) {
                    searchResponse.setResults(new ArrayList<>());
                } else {
                    searchResponse.setResults(games.subList(begin, end));
                }
            }
        } else {
            List<BallGame> gameFromName = new ArrayList<>();
            for (BallGame item : games) {
                if (!StringUtils.isBlank(item.getAllianceName()) && item.getAllianceName().contains(name)
                        || item.getGuestName().contains(name) || item.getMainName().contains(name) ||
                        item.getId().toString().contains(name)) {
                    gameFromName.add(item);
                }
            }
            return getBallGameSearchResponse("", pageNo, pageSize, searchResponse, gameFromName);
        }
        return searchResponse;
    }

    public SearchResponse<BallGame> today(String name, long pageNo, long pageSize) {
        SearchResponse<BallGame> searchResponse = new SearchResponse<>();
        return getBallGameSearchResponse(name, pageNo, pageSize, searchResponse, today);
    }

    public SearchResponse<BallGame> torrm(String name, long pageNo, long pageSize) {
        SearchResponse<BallGame> searchResponse = new SearchResponse<>();
        return getBallGameSearchResponse(name, pageNo, pageSize, searchResponse, torrm);
    }

    /**
     * Uses the same boundaries as init, except that a start exactly at the end of tomorrow is
     * included in tomorrow's list; then re-sorts and republishes everything.
     */
    public void addGame(BallGame ballGame) {
        all.add(ballGame);
        long endToday = TimeUtil.getDayEnd().getTime();
        long endTorrm = TimeUtil.getEndDayOfTomorrow().getTime();
        if (ballGame.getStartTime() <= endToday) {
            today.add(ballGame);
        }
        if (ballGame.getStartTime() > endToday && ballGame.getStartTime() <= endTorrm) {
            torrm.add(ballGame);
        }
        sort();
    }

    /**
     * Re-sorts and republishes only the all and today lists, leaving tomorrow's Redis copy
     * untouched.
     */
    public void refreshToday() {
        sortMethod(all);
        sortMethod(today);
        refreshRedis(true, true, false);
    }

    /**
     * Changes the first game with this id in each list and republishes that list, without
     * re-sorting. A game is not moved between today and tomorrow when its new time crosses a
     * boundary.
     */
    public void refreshAll(long id, long startTime) {
        for (BallGame item : all) {
            if (item.getId() == id) {
                item.setStartTime(startTime);
                refreshRedis(true, false, false);
                break;
            }
        }
        for (BallGame item : today) {
            if (item.getId() == id) {
                item.setStartTime(startTime);
                refreshRedis(false, true, false);
                break;
            }
        }
        for (BallGame item : torrm) {
            if (item.getId() == id) {
                item.setStartTime(startTime);
                refreshRedis(false, false, true);
                break;
            }
        }
    }

    /**
     * Removes by equality from the in-memory lists only; Redis and the version are untouched, so
     * other servers keep the game until the next publish.
     */
    public void removeById(BallGame game) {
        today.remove(game);
        torrm.remove(game);
        all.remove(game);
    }

    /**
     * Updates every matching entry's start time in all three lists, then sort() restores the order
     * and republishes.
     */
    public void resetStartTime(BallGame edit) {
        for (BallGame item : today) {
            if (item.equals(edit)) {
                item.setStartTime(edit.getStartTime());
            }
        }
        for (BallGame item : torrm) {
            if (item.equals(edit)) {
                item.setStartTime(edit.getStartTime());
            }
        }
        for (BallGame item : all) {
            if (item.equals(edit)) {
                item.setStartTime(edit.getStartTime());
            }
        }
        sort();
    }

    /**
     * Same Redis refresh and list selection as searchGames. The Integer page arguments are unboxed
     * to long when passed on, so a null throws NullPointerException.
     */
    public SearchResponse<GameGroupList> searchGamesGroup(GameRequest query, Integer pageNo, Integer pageSize) {
        if (someConfig.getMainServer() == null || someConfig.getMainServer() == 0) {
            try {
                Object o = redisUtil.get(VERSION);
                if (o != null) {
                    if (!o.equals(version)) {
                        List<BallGame> all = redisUtil.lGet(ALL, 0, -1);
                        List<BallGame> today = redisUtil.lGet(TODAY, 0, -1);
                        List<BallGame> torrm = redisUtil.lGet(TORRM, 0, -1);
                        if (all != null && today != null && torrm != null) {
                            version = o;
                            this.all = all;
                            this.today = today;
                            this.torrm = torrm;
                        }
                    }
                }
            } catch (Exception e) {
            }
        } else {
            removeStart();
        }
        int statTime = query.getStartTime();
        switch (statTime) {
            case 0:
                return allGroup(query.getTeamName(), pageNo, pageSize);
            case 1:
                return todayGroup(query.getTeamName(), pageNo, pageSize);
            case 2:
                return torrmGroup(query.getTeamName(), pageNo, pageSize);
            default:
                return new SearchResponse();
        }
    }

    private SearchResponse<GameGroupList> torrmGroup(String teamName, Integer pageNo, Integer pageSize) {
        SearchResponse<GameGroupList> searchResponse = new SearchResponse<>();
        return getBallGameSearchResponseGroup(teamName, pageNo, pageSize, searchResponse, torrm);
    }

    private SearchResponse<GameGroupList> todayGroup(String teamName, Integer pageNo, Integer pageSize) {
        SearchResponse<GameGroupList> searchResponse = new SearchResponse<>();
        return getBallGameSearchResponseGroup(teamName, pageNo, pageSize, searchResponse, today);
    }

    private SearchResponse<GameGroupList> allGroup(String teamName, Integer pageNo, Integer pageSize) {
        SearchResponse<GameGroupList> searchResponse = new SearchResponse<>();
        return getBallGameSearchResponseGroup(teamName, pageNo, pageSize, searchResponse, all);
    }


    /**
     * An empty list returns the response with no counts or results set.
     */
    private SearchResponse<GameGroupList> getBallGameSearchResponseGroup(String name, long pageNo, long pageSize, SearchResponse<GameGroupList> searchResponse, List<BallGame> games) {
        if (games != null&&!games.isEmpty()) {
            Set<BallGame> mustSigle = new HashSet<>(games);
            games = new ArrayList<>(mustSigle);
            sortMethod(games);
        }
        if (games.isEmpty()){
            return searchResponse;
        }
        // LinkedHashMap keeps groups in order of their earliest game, since games arrive sorted;
        // games with a null alliance name share one group under the null key.
        Map<String, GameGroupList> groupMap = new LinkedHashMap<>();
        for (BallGame item : games) {
            if (StringUtils.isEmpty(name) ||
                    (!StringUtils.isBlank(item.getAllianceName()) && item.getAllianceName().contains(name)
                            || item.getGuestName().contains(name) || item.getMainName().contains(name) ||
                            item.getId().toString().contains(name))) {
                GameGroupList gameGroupLists = groupMap.get(item.getAllianceName());
                if (gameGroupLists == null) {
                    gameGroupLists = new GameGroupList();
                    gameGroupLists.setAllianceName(item.getAllianceName());
                    gameGroupLists.setGames(new ArrayList<>());
                    groupMap.put(item.getAllianceName(), gameGroupLists);
                }
                gameGroupLists.getGames().add(item);
            }
        }
        List<GameGroupList> values = new ArrayList<>(groupMap.values());
        // Total count is the number of deduplicated games before name filtering, while pages are
        // counted in groups. For example, 30 games in 4 alliances with page size 2 gives total 30
        // and 2 pages.
        searchResponse.setTotalCount(0L + games.size());
        searchResponse.setTotalPage(values.size() % pageSize == 0 ? values.size() / pageSize : values.size() / pageSize + 1);
        searchResponse.setPageSize(pageSize);
        searchResponse.setPageNo(pageNo);
        // Pages over groups with the same begin/end clamping as the single-game search.
        if (pageNo == 1L && pageNo * pageSize >= values.size()) {
            searchResponse.setResults(values);
        } else {
            int begin = Long.valueOf((pageNo - 1) * pageSize).intValue();
            int end = Long.valueOf(pageNo * pageSize).intValue();
            if (pageNo * pageSize >= values.size()) {
                end = values.size();
            }
            if (begin >= values.size()) {
                searchResponse.setResults(new ArrayList<>());
            } else {
                searchResponse.setResults(values.subList(begin, end));
            }
        }
        return searchResponse;
    }

    /**
     * Equality and hash depend only on the alliance name, replacing the Lombok-generated versions,
     * so two groups with different game lists but the same alliance compare equal.
     */
    @Data
    public static class GameGroupList {
        private String allianceName;
        private List<BallGame> games;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            GameGroupList that = (GameGroupList) o;
            return Objects.equals(allianceName, that.allianceName);
        }

        @Override
        public int hashCode() {

            return Objects.hash(allianceName);
        }
    }
}
