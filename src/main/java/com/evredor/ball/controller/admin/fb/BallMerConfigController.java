/*
 * Reads and saves the merchant configuration. GET returns findOne's result wrapped as success, and
 * POST binds the JSON body and returns edit's own response.
 */
package com.evredor.ball.controller.admin.fb;

import com.evredor.ball.bean.dao.fb.BallFbConfig;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.service.fb.IBallFbConfigService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/ball/mer/conf")
public class BallMerConfigController {

    @Autowired
    IBallFbConfigService ballFbConfigService;

    @GetMapping
    public Object index() {
        BallFbConfig one = ballFbConfigService.findOne();
        return BaseResponse.successWithData(one);
    }

    @PostMapping
    public Object editSave(@RequestBody BallFbConfig bingoConfig) {
        // edit's response is returned unchanged, so any failure it reports reaches the client as
        // is.
        BaseResponse aBoolean = ballFbConfigService.edit(bingoConfig);
        return aBoolean;
    }

}
