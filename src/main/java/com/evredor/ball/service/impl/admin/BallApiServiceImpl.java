/*
 * Fetches the sports list from the odds API's v4 endpoint, using the API key from the injected
 * configuration as a query parameter, and prints the raw response.
 */
package com.evredor.ball.service.impl.admin;

import com.evredor.ball.config.SomeConfig;
import com.evredor.ball.service.admin.IBallApiService;
import com.evredor.ball.utils.HttpUtil;

import org.springframework.beans.factory.annotation.Autowired;

public class BallApiServiceImpl implements IBallApiService {
    /**
     * Base host only; each endpoint path is appended directly, so it carries no trailing slash.
     */
    private String apiUrl = "https://api.the-odds-api.com";

    @Autowired
    SomeConfig someConfig;

    @Override
    public void refreshSport(){
        //List sports https://api.the-odds-api.com/v4/sports/?apiKey={apiKey}
        String res =  HttpUtil.doGet(apiUrl + "/v4/sports/?apiKey=" + someConfig.getApiKey(), null);
        // The response text is printed as is; nothing is parsed or stored.
        System.out.println(res);
    }

    @Override
    public void refreshOdds(){
    }

    @Override
    public void refreshScore(){

    }
}
