/*
 * Sends one plain-text email through the Alibaba Cloud DirectMail async SDK and waits for the
 * result. Each call builds a fresh HTTP client and AsyncClient, configured only from the
 * credentials and data map passed in. It blocks on the returned future and closes the AsyncClient
 * afterwards. Every outcome is returned as a BaseResponse, not thrown.
 */
package com.evredor.ball.utils;

import com.aliyun.auth.credentials.Credential;
import com.aliyun.auth.credentials.provider.StaticCredentialProvider;
import com.aliyun.core.http.HttpClient;
import com.aliyun.httpcomponent.httpclient.ApacheAsyncHttpClientBuilder;
import com.aliyun.sdk.service.dm20151123.AsyncClient;
import com.aliyun.sdk.service.dm20151123.DefaultAsyncClientBuilder;
import com.aliyun.sdk.service.dm20151123.models.SingleSendMailRequest;
import com.aliyun.sdk.service.dm20151123.models.SingleSendMailResponse;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.evredor.ball.bean.dto.resp.BaseResponse;

import darabonba.core.client.ClientOverrideConfiguration;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509TrustManager;

public class AliMailUtil {

    /**
     * Builds the pooled Apache async client with 3-second connect and response timeouts, up to 128
     * connections and a 50-second idle timeout; the trust and key manager arrays passed are empty.
     */
    static HttpClient getHttpClient() {
        HttpClient httpClient = new ApacheAsyncHttpClientBuilder()
                .connectionTimeout(Duration.ofSeconds(3)) // Set the connection timeout time
                .responseTimeout(Duration.ofSeconds(3)) // Set the response timeout time
                .maxConnections(128) // Set the connection pool size
                .maxIdleTimeOut(Duration.ofSeconds(50)) // Set the connection pool timeout
                .x509TrustManagers(new X509TrustManager[]{}) // Set the SSL CA certificate
                .keyManagers(new KeyManager[]{}) // Set the SSL client certificate
                .ignoreSSL(false) // Keep SSL verification
                .build();
        return httpClient;
    }

    /**
     * Reads regionId, endPoint, accountName, toAddr, subject and text from data; a missing key
     * yields null for that setting.
     */
    public static BaseResponse sendMail(String appid, String secret,Map<String,String> data){

        HttpClient httpClient =getHttpClient();
        StaticCredentialProvider provider =StaticCredentialProvider.create(Credential.builder()
                .accessKeyId(appid)
                .accessKeySecret(secret)
                .build());
        AsyncClient asyncClient =AsyncClient.builder()
                .httpClient(httpClient)
                .region(data.get("regionId"))
                .credentialsProvider(provider)
                .overrideConfiguration(
                        ClientOverrideConfiguration.create()
                                .setEndpointOverride(data.get("endPoint"))
                ).build();

        // Sends as addressType 1 with replyToAddress on and clickTrace "0", using only a text
        // body.
        SingleSendMailRequest singleSendMailRequest =SingleSendMailRequest.builder()
                .accountName(data.get("accountName")).addressType(1)
                .replyToAddress(true)
                .toAddress(data.get("toAddr"))
                .subject(data.get("subject"))
                .textBody(data.get("text"))
                .clickTrace("0")
                .build();

        //执行请求
        SingleSendMailResponse resp = null;
        // get blocks the calling thread until the send completes; interruption, execution failure
        // and any other exception each return failedWithMsg carrying the exception message.
        try {
            CompletableFuture<SingleSendMailResponse> response =asyncClient.singleSendMail(singleSendMailRequest);
            resp =response.get();
        }  catch (InterruptedException e) {
            return BaseResponse.failedWithMsg(e.getMessage());
        } catch (ExecutionException e) {
            return BaseResponse.failedWithMsg(e.getMessage());
        } catch (Exception e){
            return BaseResponse.failedWithMsg(e.getMessage());
        } finally {
            // Runs on success and on every failure branch, so the AsyncClient is closed even when
            // a catch returns early.
            asyncClient.close();
        }
        // On success the whole SDK response is serialized to a JSON string as the data; if
        // serialization fails the caller gets a plain fail message.
        try {
            return BaseResponse.successWithData(JsonUtil.toJson(resp));
        } catch (JsonProcessingException e) {
            return BaseResponse.failedWithMsg("fail");
        }
    }
}
