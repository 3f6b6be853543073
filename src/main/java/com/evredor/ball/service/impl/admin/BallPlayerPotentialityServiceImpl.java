/*
 * Counts, for each upline player, how many distinct downline players have been credited to them.
 * setPotentiality walks up to three nearest ancestors from the player's super tree. For each one,
 * added loads or creates that ancestor's row and checks whether the player id is already in its
 * players list. The private setPotentiality then appends the id and raises the ancestor's
 * potentiality count by one.
 */
package com.evredor.ball.service.impl.admin;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallPlayerPotentiality;
import com.evredor.ball.mapper.BallPlayerPotentialityMapper;
import com.evredor.ball.service.IBasePlayerService;
import com.evredor.ball.service.admin.IBallPlayerPotentialityService;
import com.evredor.ball.service.admin.IBallPlayerService;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class BallPlayerPotentialityServiceImpl extends ServiceImpl<BallPlayerPotentialityMapper, BallPlayerPotentiality> implements IBallPlayerPotentialityService {

    private Logger apiLog = LoggerFactory.getLogger("API_LOG");

    @Resource
    IBasePlayerService basePlayerService;
    @Resource
    IBallPlayerService ballPlayerService;

    @Override
    public void setPotentiality(BallPlayer ballPlayer) {

        String[] split = ballPlayer.getSuperTree().split("_");
        BallPlayerPotentiality one = null;
        // e.g. _5_12_30_ splits to "", 5, 12, 30, so j 0..2 visits 30, 12 and 5; for _5_ only 5 is
        // visited because j then reaches split.length - 1; a tree of "_" splits to an empty array
        // and stops at once.
        for(int j=0; j<3; j++){

            if(j == split.length -1){
                break;
            }
            if(split.length == 0){
                break;
            }
            try {
                String pid = split[split.length - 1 - j];
                if(StringUtils.isBlank(pid)){
                    break;
                }
                one = this.added(Long.parseLong(pid), ballPlayer.getId());
                if(!one.isAdded()){
                    this.setPotentiality(one, ballPlayer.getId());
                }
            } catch (Exception e) {
                // A failure for one ancestor is printed and the walk goes on to the next.
                e.printStackTrace();
            }
        }


    }

    /**
     * Returns the ancestor's row with the added flag set, first creating and saving an empty row
     * whose players list is "_".
     */
    private BallPlayerPotentiality added(Long pid, Long id) {

        QueryWrapper queryWrapper = new QueryWrapper();
        queryWrapper.eq("player_id",pid);
        BallPlayerPotentiality one = (BallPlayerPotentiality) this.getOne(queryWrapper);
        if(one == null){

            one = BallPlayerPotentiality.builder().playerId(pid).players("_").build();
            one.setCreatedAt(System.currentTimeMillis());
            this.save(one);
        }
        // 如果当前玩家id在里面
        if(one.getPlayers().equals("_")){
            // 没被添加说明为第一次，是空的
            one.setAdded(false);
        }else if(one.getPlayers().contains("_"+id+"_")){
            // Ids are matched with underscores on both sides, so id 1 does not match inside _12_.
            one.setAdded(true);
        }else{
            // 有人但没被添加过
            one.setAdded(false);
        }
        return one;
    }

    private void setPotentiality(BallPlayerPotentiality one, Long id) {

        // Appending id + "_" keeps the list in _id_id_ form, e.g. "_" becomes "_7_".
        BallPlayerPotentiality build = BallPlayerPotentiality.builder().players(one.getPlayers() + id + "_").build();
        build.setId(one.getId());
        build.setUpdatedAt(System.currentTimeMillis());
        this.updateById(build);

        // 新人数量
        BallPlayer parentPlayer = basePlayerService.findByIdNoCache(one.getPlayerId());
        BallPlayer edit = BallPlayer.builder().potentiality(parentPlayer.getPotentiality() + 1).build();
        edit.setId(parentPlayer.getId());
        ballPlayerService.editOnly(edit);

    }
}
