/*
 * Admin endpoints at /ball/safe/edit for the safe configuration record. GET returns the result of
 * findOne wrapped as success data. POST passes the JSON body to the config service's edit and
 * returns its BaseResponse unchanged, so validation and failure reporting rest with the service.
 */
package com.evredor.ball.controller.admin.safe;

import com.evredor.ball.bean.dao.BallSafeConfig;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.service.safe.IBallSafeConfigService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/ball/safe")
public class BallSafeConfigController {

    @Autowired
    IBallSafeConfigService safeConfigService;

    @GetMapping("edit")
    public Object index() {
        BallSafeConfig one = safeConfigService.findOne();
        return BaseResponse.successWithData(one);
    }

    @PostMapping("edit")
    public Object editSave(@RequestBody BallSafeConfig bingoConfig) {
        BaseResponse aBoolean = safeConfigService.edit(bingoConfig);
        return aBoolean;
    }
}
