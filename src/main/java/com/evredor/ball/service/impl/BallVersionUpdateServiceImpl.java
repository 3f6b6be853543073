/*
 * Implements the release-numbered data conversion hooks. Every hook funnels into upToDate, which
 * writes one info line naming its release and touches no data. The hooks share no state, so they
 * can run in any order, or more than once, with the same effect.
 */
package com.evredor.ball.service.impl;

import com.evredor.ball.service.IBallVersionUpdateService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Data conversions of earlier releases, one per release number. A database made by db/schema.sql
 * already has the current layout and holds no rows in an older form, so each step only logs that
 * there is nothing to convert.
 */
@Service
public class BallVersionUpdateServiceImpl implements IBallVersionUpdateService {
    /**
     * Output goes to the logger named API_LOG, not to a logger named after this class.
     */
    private Logger apiLog = LoggerFactory.getLogger("API_LOG");

    /**
     * Shared by every hook, so a change to the message or to the log level applies to all releases
     * at once.
     */
    private void upToDate(int version) {
        apiLog.info("版本{}数据更新: 无需更新", version);
    }

    @Override
    public void updateOn11() {
        upToDate(11);
    }

    @Override
    public void updateOn16() {
        upToDate(16);
    }

    @Override
    public void updateOn21() {
        upToDate(21);
    }

    @Override
    public void updateOn34() {
        upToDate(34);
    }

    @Override
    public void updateOn41() {
        upToDate(41);
    }

    @Override
    public void updateOn43() {
        upToDate(43);
    }

    @Override
    public void updateOn69() {
        upToDate(69);
    }

    @Override
    public void updateOn84() {
        upToDate(84);
    }

    @Override
    public void updateOn182() {
        upToDate(182);
    }

    @Override
    public void updateOn188() {
        upToDate(188);
    }

    @Override
    public void updateOn193() {
        upToDate(193);
    }

    @Override
    public void updateOn246() {
        upToDate(246);
    }

    /**
     * Its place after updateOn246 has no effect on the code; each hook stands alone.
     */
    @Override
    public void updateOn134() {
        upToDate(134);
    }
}
