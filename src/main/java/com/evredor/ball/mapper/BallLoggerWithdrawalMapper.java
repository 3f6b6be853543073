/*
 * Queries BallLoggerWithdrawal rows with filter maps: paged lists, lists without paging, and
 * single summary rows. listOpen joins each withdrawal to ball_player on player_id and keeps status
 * 1 or 2, group_size of at least 30 and game_finish_on 2. Because those player filters sit in
 * WHERE, withdrawals with no matching player drop out, so the LEFT JOIN acts as an inner join.
 * Only the listed columns are selected.
 */
package com.evredor.ball.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.evredor.ball.bean.dao.BallLoggerWithdrawal;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface BallLoggerWithdrawalMapper extends BaseMapper<BallLoggerWithdrawal> {

    /**
     * MyBatis keys statements by method name, so this overload and the list form below both run
     * the one listPage statement; this form is paged through the Page argument.
     */
    IPage<BallLoggerWithdrawal> listPage(@Param("page") Page<BallLoggerWithdrawal> page, @Param("query") Map<String, Object> query);

    /**
     * Returns a single summary row for the filter map; playerStatisFirstId below gives null when
     * nothing matches.
     */
    BallLoggerWithdrawal playerStatis(@Param("query")Map<String, Object> query);

    Long playerStatisFirstId(@Param("query")Map<String, Object> query);

    List<BallLoggerWithdrawal> listPage(@Param("query") Map<String, Object> query);

    /**
     * Is paged like listPage but runs its own statement id, so its SQL can differ.
     */
    IPage<BallLoggerWithdrawal> listPage2(@Param("page") Page<BallLoggerWithdrawal> pageParam, @Param("query")Map<String, Object> query);

    /**
     * Returns one BallLoggerWithdrawal that holds summary values for the same kind of filter map.
     */
    BallLoggerWithdrawal listPageStatis(@Param("query") Map<String, Object> query);



    /**
     * 状态为1或2、团队人数不少于30且game_finish_on为2的玩家的提现记录
     */
    @Select("SELECT bw.player_id, bw.order_no,bw.player_name  ,bw.ip_addr , bw.top_username,bp.group_size,bw.super_tree  FROM   ball_logger_withdrawal  as  bw   LEFT JOIN  ball_player  as  bp   on bp.id=bw.player_id   WHERE ( bw.status =1   or  bw.status =2 ) AND  bp.group_size >=30   AND bp.game_finish_on=2")
    List<BallLoggerWithdrawal> listOpen();
}
