/*
 * Merchant order endpoints. A POST at the base path pages through orders using the bound filter,
 * and POST edit settles one order as paid or failed on behalf of the admin resolved from the token
 * header. The body's type field chooses the settlement path, and the chosen service call supplies
 * the response.
 */
package com.evredor.ball.controller.admin.fb;

import com.evredor.ball.bean.dao.BallAdmin;
import com.evredor.ball.bean.dao.fb.BallPlayerFbOrder;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.bean.dto.resp.SearchResponse;
import com.evredor.ball.interceptor.MainOper;
import com.evredor.ball.service.admin.BallAdminService;
import com.evredor.ball.service.fb.IBallPlayerFbOrderService;
import com.evredor.ball.service.fb.IBallPlayerMerService;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/ball/mer/order")
@MainOper(value = "商户订单")
public class BallLoggerFbOrderController {

    @Autowired
    IBallPlayerMerService ballPlayerMerService;

    @Autowired
    IBallPlayerFbOrderService playerFbOrderService;

    @Resource
    private BallAdminService adminService;

    @PostMapping(value = "")
    public Object index(BallPlayerFbOrder query,
                        @RequestParam(defaultValue = "1") Integer pageNo,
                        @RequestParam(defaultValue = "20") Integer pageSize) {

        SearchResponse<BallPlayerFbOrder> search = playerFbOrderService.search(query, pageNo, pageSize);
        return BaseResponse.successWithData(search);
    }

    @PostMapping(value = "edit")
    public Object indexEdit(@RequestBody BallPlayerFbOrder query, HttpServletRequest request) {

        BallAdmin admin = adminService.getCurrentUser(request.getHeader("token"));
        // The response starts as SUCCESS, so a type other than 1 or 2 returns success without
        // touching the order.
        BaseResponse response = BaseResponse.SUCCESS;

        // Type 1 marks the order paid through paySucc and type 2 marks it failed through payFail;
        // each call gets the order id and the acting admin.
        if (query.getType() == 1) {
            response = playerFbOrderService.paySucc(query.getId(), admin);
        } else if (query.getType() == 2) {
            response = playerFbOrderService.payFail(query.getId(), admin);
        }
        return response;
    }
}
