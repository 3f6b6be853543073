package com.evredor.ball.service.admin;

/**
 * Day reports sent to the admin Telegram chat.
 */
public interface IBallReportService {

    /**
     * Today's new players, deposits and withdrawals of the real accounts, in system money.
     */
    void tgReport();

    /**
     * Today's USDT deposits and the amounts paid out for withdrawals, in the channels' money.
     */
    void tgReportu();
}
