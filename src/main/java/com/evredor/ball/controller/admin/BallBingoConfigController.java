/*
 * Reads and saves the single bingo configuration. GET config returns whatever findOne yields,
 * wrapped as success, and POST config binds the JSON body and returns the service's own response
 * from edit.
 */
package com.evredor.ball.controller.admin;

import com.evredor.ball.bean.dao.BallBingoConfig;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.service.admin.IBallBingoConfigService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/ball/bingo")
public class BallBingoConfigController {

    @Autowired
    IBallBingoConfigService bingoConfigService;

    @GetMapping(value = "config")
    public Object index() {
        BallBingoConfig one = bingoConfigService.findOne();
        return BaseResponse.successWithData(one);
    }

    @PostMapping(value = "config")
    public Object editSave(@RequestBody BallBingoConfig bingoConfig) {
        // The edit result is passed straight back, so the service decides whether the save is
        // reported as success or failure.
        BaseResponse aBoolean = bingoConfigService.edit(bingoConfig);
        return aBoolean;
    }

}
