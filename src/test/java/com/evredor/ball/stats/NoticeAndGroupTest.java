/*
 * Checks two admin services: which dialog notice players get from oneForH5, as notices are added,
 * disabled, deleted and the global switch in the system config is toggled, and the group day marks
 * with the group config. The shown helper reads the notice id, or null, from oneForH5's response.
 * Notices from earlier runs may still exist, so the assertions use only the ids this test creates
 * and inequality where other notices may appear.
 */
package com.evredor.ball.stats;

import static org.assertj.core.api.Assertions.assertThat;

import com.evredor.ball.bean.dao.BallDialogNotice;
import com.evredor.ball.bean.dao.BallGroupConf;
import com.evredor.ball.bean.dao.BallGroupYmd;
import com.evredor.ball.service.admin.BallGroupYmdService;
import com.evredor.ball.service.admin.IBallDialogNoticeService;
import com.evredor.ball.service.admin.IBallSystemConfigService;

import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * The dialog notice shown to players and the group day marks.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class NoticeAndGroupTest {
    @Autowired
    IBallDialogNoticeService noticeService;
    @Autowired
    IBallSystemConfigService systemConfigService;
    @Autowired
    BallGroupYmdService groupYmdService;

    /**
     * oneForH5 returns its notice in the response data, and an empty answer gives null.
     */
    private Long shown() {
        BallDialogNotice notice = (BallDialogNotice) noticeService.oneForH5().getData();
        return notice == null ? null : notice.getId();
    }

    @Test
    void playersSeeTheNewestEnabledNoticeWhileTheSwitchIsOn() {
        // globalSwitch toggles the switch, so it is called only when the switch is off. This keeps
        // the test from depending on the state a previous run left.
        if (systemConfigService.getSystemConfig().getDialogNotice() == 0) {
            noticeService.globalSwitch();
        }
        BallDialogNotice first = noticeService.insert(new BallDialogNotice());
        // Asking twice gives the same, newest enabled notice.
        assertThat(Arrays.asList(shown(), shown())).containsOnly(first.getId());
        BallDialogNotice second = noticeService.insert(new BallDialogNotice());
        assertThat(shown()).isEqualTo(second.getId());

        BallDialogNotice off = BallDialogNotice.builder().status(0).build();
        off.setId(second.getId());
        assertThat(noticeService.status(off).getCode()).isEqualTo(200);
        // Disabling the newer notice makes players see the older one again.
        assertThat(shown()).isEqualTo(first.getId());
        assertThat(noticeService.search(BallDialogNotice.builder().status(0).build(), 1, 1000).getResults())
                .extracting(BallDialogNotice::getId).contains(second.getId()).doesNotContain(first.getId());

        noticeService.globalSwitch();
        // With the switch off, no notice is shown, whatever is enabled. The next toggle turns it
        // back on.
        assertThat(shown()).isNull();
        noticeService.globalSwitch();
        assertThat(noticeService.delete(first.getId()).getCode()).isEqualTo(200);
        // Other enabled notices may still be shown, so the check is only that the deleted one is
        // gone.
        assertThat(shown()).isNotEqualTo(first.getId());
    }

    @Test
    void groupDayMarksAreFoundByDayAndPlayerAndDeletedByDay() {
        // The ymd value is a unique string, not a date. findByYmd gives true while no mark exists
        // for it.
        String ymd = "g" + System.nanoTime();
        assertThat(groupYmdService.findByYmd(ymd)).isTrue();
        groupYmdService.insert(BallGroupYmd.builder().playerName("p1").ymd(ymd).type(1).build());
        groupYmdService.insert(BallGroupYmd.builder().playerName("p2").ymd(ymd).type(1).build());
        assertThat(groupYmdService.findByYmd(ymd)).isFalse();
        assertThat(groupYmdService.findByYmdAndPlayer("p1", ymd, 1)).isNotNull();
        // The lookup also matches type, so the same player and day under type 2 is not found.
        assertThat(groupYmdService.findByYmdAndPlayer("p1", ymd, 2)).isNull();
        groupYmdService.delete(ymd);
        assertThat(groupYmdService.findByYmd(ymd)).isTrue();

        // The config edit is read back through getConf to show it was stored.
        BallGroupConf conf = (BallGroupConf) groupYmdService.getConf().getData();
        conf.setConfig1("c" + ymd);
        groupYmdService.editConf(conf);
        assertThat(((BallGroupConf) groupYmdService.getConf().getData()).getConfig1()).isEqualTo("c" + ymd);
    }
}
