package com.evredor.ball.service.admin;

/**
 * 赛事报表. The operations controller holds it; no member is called yet.
 */
public interface IBallGameReportService {
}
