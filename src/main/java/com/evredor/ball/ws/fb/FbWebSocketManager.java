/*
 * Keeps a registry of live WebSocket endpoints grouped by a string key and relays feedback
 * messages between the two sides of an order. joinServer and leaveServer maintain the shared map
 * that handleMessage reads. handleMessage builds a message record from the sender's order, stores
 * it only when the config allows, and pushes it as JSON to every endpoint under the target key.
 * sendHistory answers one endpoint with a stored page of an order's messages.
 */
package com.evredor.ball.ws.fb;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.evredor.ball.bean.dao.fb.BallFbConfig;
import com.evredor.ball.bean.dao.fb.BallPlayerFbMsg;
import com.evredor.ball.bean.dto.resp.SearchResponse;
import com.evredor.ball.service.fb.IBallFbConfigService;
import com.evredor.ball.service.fb.IBallPlayerFbMsgService;
import com.evredor.ball.service.fb.IBallPlayerFbOrderService;
import com.evredor.ball.utils.JsonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class FbWebSocketManager {
    private static Logger wslog = LoggerFactory.getLogger("WS_LOG");

    /**
     * Keys are "m" plus a merchant id or "p" plus a player id; each key can hold several endpoints
     * at once.
     */
    private Map<String, List<FbWebSocketServer>> clientsMap = new ConcurrentHashMap<>();

    @Resource
    IBallPlayerFbMsgService playerFbMsgService;

    @Resource
    IBallPlayerFbOrderService playerFbOrderService;
    @Resource
    IBallFbConfigService fbConfigService;

    /**
     * Synchronized so two first joins for the same key cannot each create a list and have one
     * overwrite the other.
     */
    public synchronized void joinServer(String sessionId, FbWebSocketServer client) {
        List<FbWebSocketServer> fbWebSocketServers = clientsMap.get(sessionId);
        if (fbWebSocketServers == null) {
            fbWebSocketServers = new CopyOnWriteArrayList<>();
            clientsMap.put(sessionId, fbWebSocketServers);
        }
        fbWebSocketServers.add(client);
    }

    /**
     * An emptied list stays in the map, so later sends to that key simply iterate over nothing.
     */
    public void leaveServer(String session, FbWebSocketServer fbWebSocketServer) {
        List<FbWebSocketServer> fbWebSocketServers = clientsMap.get(session);
        if (fbWebSocketServers != null) {
            fbWebSocketServers.remove(fbWebSocketServer);
        }
    }

    /**
     * Returns null for a key that has never joined.
     */
    public List<FbWebSocketServer> getClient(String sessionId) {
        return clientsMap.get(sessionId);
    }


    public void sendHistory(Long orderId, Integer pageNo, Integer pageSize, FbWebSocketServer client) {
        SearchResponse<BallPlayerFbMsg> search = playerFbMsgService.search(BallPlayerFbMsg.builder()
                .orderId(orderId)
                .build(), pageNo, pageSize);
        // An empty page sends no reply at all, so the client gets no "no history" message.
        if (search.getResults() == null || search.getResults().isEmpty()) {
            return;
        }
        try {
            client.sendMessageToPlugin(JsonUtil.toJson(search));
        } catch (JsonProcessingException e) {
        }
    }

    public void handleMessage(String fbMessage, FbWebSocketServer client) {
        BallPlayerFbMsg insert = BallPlayerFbMsg.builder()
                .content(fbMessage).build();
        insert.setCreatedAt(System.currentTimeMillis());
        List<FbWebSocketServer> toClient = null;
        // a sender without a player record writes to the merchant's clients ("m"), otherwise to the player's ("p")
        if (client.getPlayerMer() == null) {
            // Lookups can return null when the other side has no endpoint connected; the send
            // below is then skipped.
            toClient = clientsMap.get("m" + client.getOrder().getMerId());
            insert.setSender(0);
        } else {
            toClient = clientsMap.get("p" + client.getOrder().getPlayerId());
            insert.setSender(1);
        }
        insert.setPlayerId(client.getOrder().getPlayerId());
        insert.setPlayerName(client.getOrder().getPlayerName());
        insert.setMerId(client.getOrder().getMerId());
        insert.setMerName(client.getOrder().getMerName());
        insert.setOrderId(client.getOrder().getId());
        BallFbConfig one = fbConfigService.findOne();
        // Storage depends on this flag being 1, but the message is relayed to connected endpoints
        // either way.
        if (one.getWsConfig() == 1) {
            playerFbMsgService.insert(insert);
        }
        if (toClient != null) {
            try {
                // The copy-on-write list lets this loop run on a snapshot while other threads join
                // or leave.
                for (FbWebSocketServer item : toClient) {
                    item.sendMessageToPlugin(JsonUtil.toJson(insert));
                }
            } catch (JsonProcessingException e) {
            }
        }
    }


}
