/*
 * Carries everything TxSampleMail.sendMail needs in one object: the server, the login, the display
 * name and the message. Lombok supplies the accessors, the builder and both constructors.
 */
package com.evredor.ball.utils.mail;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One mail to send over SMTP (the Tencent enterprise mail settings of the mail config): the SMTP
 * host and port, the sending account and its password, and the message.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TxSendMailReq {
    private String host;
    private String port;
    private String sender;
    private String senderName;
    private String sendPwd;
    private String toMail;
    private String subject;
    private String content;
}
