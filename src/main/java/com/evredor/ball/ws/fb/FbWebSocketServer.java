/*
 * Runs one order's chat connection. onOpen checks the token, loads the order and decides whether
 * the caller is its buyer or its merchant's owner. Only then is clientKey set, and onMessage and
 * onClose do nothing while it is null. Once accepted, the connection registers with
 * FbWebSocketManager, receives the order's history through it and marks messages read. Later text
 * frames go to the manager, and sendMessageToPlugin is the single path that writes back to the
 * client. The static service fields are shared by every connection instance.
 */
package com.evredor.ball.ws.fb;

import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.fb.BallPlayerFbOrder;
import com.evredor.ball.bean.dao.fb.BallPlayerMer;
import com.evredor.ball.service.fb.IBallPlayerFbMsgService;
import com.evredor.ball.service.fb.IBallPlayerFbOrderService;
import com.evredor.ball.service.fb.IBallPlayerMerService;
import com.evredor.ball.service.player.AuthPlayerService;

import java.io.IOException;

import javax.websocket.CloseReason;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.PathParam;
import javax.websocket.server.ServerEndpoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The chat of one order between its buyer and its merchant: /player/ws/{token}/{orderId}.
 * The container makes one instance per connection, so the Spring beans sit in static fields that
 * the singleton bean of this class sets at start.
 * The buyer joins the manager under "p" + playerId and the merchant owner under "m" + merId; any
 * other caller is closed. On open the order's latest messages are sent and the other side's
 * messages are marked read; each text received is handed to the manager.
 */
@Component
@ServerEndpoint("/player/ws/{token}/{orderId}")
public class FbWebSocketServer {
    private static final Logger wslog = LoggerFactory.getLogger("WS_LOG");

    /**
     * History is sent as one page: page 1, with up to 100 messages.
     */
    private static final int HISTORY_PAGE_NO = 1;
    private static final int HISTORY_PAGE_SIZE = 100;

    /**
     * These are static because the container, not Spring, creates the per-connection instances,
     * and those instances reach the services only through these fields.
     */
    private static FbWebSocketManager fbWebSocketManager;
    private static AuthPlayerService authPlayerService;
    private static IBallPlayerFbOrderService playerFbOrderService;
    private static IBallPlayerMerService playerMerService;
    private static IBallPlayerFbMsgService playerFbMsgService;

    private Session session;
    /**
     * clientKey stays null until onOpen accepts the caller; it is the key this connection is filed
     * under in the manager.
     */
    private String clientKey;
    private BallPlayerFbOrder order;
    /**
     * The merchant record when the connected player is the order's merchant, null for the buyer.
     */
    private BallPlayerMer playerMer;

    /**
     * Spring calls these setters on its own singleton; writing the static fields makes the
     * services visible to the container's per-connection instances.
     */
    @Autowired
    public void setFbWebSocketManager(FbWebSocketManager manager) {
        FbWebSocketServer.fbWebSocketManager = manager;
    }

    @Autowired
    public void setAuthPlayerService(AuthPlayerService service) {
        FbWebSocketServer.authPlayerService = service;
    }

    @Autowired
    public void setPlayerFbOrderService(IBallPlayerFbOrderService service) {
        FbWebSocketServer.playerFbOrderService = service;
    }

    @Autowired
    public void setPlayerMerService(IBallPlayerMerService service) {
        FbWebSocketServer.playerMerService = service;
    }

    @Autowired
    public void setPlayerFbMsgService(IBallPlayerFbMsgService service) {
        FbWebSocketServer.playerFbMsgService = service;
    }

    public BallPlayerFbOrder getOrder() {
        return order;
    }

    public BallPlayerMer getPlayerMer() {
        return playerMer;
    }

    @OnOpen
    public void onOpen(Session session, @PathParam("token") String token, @PathParam("orderId") String orderId) {
        this.session = session;
        BallPlayer player = authPlayerService.getUserFromToken(token);
        // An unknown token or a player with status 2 is refused, while a null status passes.
        if (player == null || (player.getStatus() != null && player.getStatus() == 2)) {
            close("tokenInvalid");
            return;
        }
        BallPlayerFbOrder found = null;
        try {
            // A non-numeric orderId throws NumberFormatException here and leaves found null, so it
            // is closed like an unknown order.
            found = playerFbOrderService.findById(Long.valueOf(orderId));
        } catch (NumberFormatException e) {
        }
        if (found == null) {
            close("error");
            return;
        }
        this.order = found;
        String read;
        // The buyer check comes first, so a player who is both buyer and merchant owner joins as
        // the buyer.
        if (player.getId().equals(found.getPlayerId())) {
            clientKey = "p" + found.getPlayerId();
            read = "buy";
        } else {
            // Anyone else must own the order's merchant; a missing merchant or a different owner
            // is closed.
            BallPlayerMer mer = playerMerService.findById(found.getMerId());
            if (mer == null || !player.getId().equals(mer.getPlayerId())) {
                close("error");
                return;
            }
            playerMer = mer;
            // The prefixes keep a buyer and a merchant with the same number apart: p7 and m7 are
            // different keys.
            clientKey = "m" + mer.getId();
            read = "sale";
        }
        // The connection is registered before history and read marks are sent. Every refusal above
        // returned before clientKey was set, which leaves it null for onMessage and onClose.
        fbWebSocketManager.joinServer(clientKey, this);
        wslog.info("fb ws open {} order {}", clientKey, found.getId());
        fbWebSocketManager.sendHistory(found.getId(), HISTORY_PAGE_NO, HISTORY_PAGE_SIZE, this);
        // read is buy for the buyer and sale for the merchant; setRead decides which messages that
        // marks.
        playerFbMsgService.setRead(found, read);
    }

    @OnMessage
    public void onMessage(String message) {
        // Frames from a refused connection are dropped.
        if (clientKey == null) {
            return;
        }
        fbWebSocketManager.handleMessage(message, this);
    }

    @OnClose
    public void onClose() {
        // Refused connections never joined, so there is nothing to remove.
        if (clientKey != null) {
            fbWebSocketManager.leaveServer(clientKey, this);
            wslog.info("fb ws close {}", clientKey);
        }
    }

    @OnError
    public void onError(Session session, Throwable error) {
        // This only logs; clientKey is null here when the error comes before the caller is
        // accepted.
        wslog.error("fb ws error {}: {}", clientKey, error.getMessage());
    }

    /**
     * Sends one text frame; a closed session or a failed send is logged and skipped. Synchronized
     * because the services send from other threads too.
     */
    public void sendMessageToPlugin(String message) {
        synchronized (this) {
            // session is null only if onOpen never ran, and a closed session is skipped without an
            // error.
            if (session == null || !session.isOpen()) {
                return;
            }
            try {
                session.getBasicRemote().sendText(message);
            } catch (IOException | IllegalStateException e) {
                wslog.error("fb ws send {}: {}", clientKey, e.getMessage());
            }
        }
    }

    private void close(String reason) {
        try {
            // VIOLATED_POLICY carries the reason text to the client. A failure to close is ignored
            // because the connection is being dropped anyway.
            session.close(new CloseReason(CloseReason.CloseCodes.VIOLATED_POLICY, reason));
        } catch (IOException e) {
        }
    }
}
