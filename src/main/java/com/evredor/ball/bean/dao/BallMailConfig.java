/*
 * Mapped by MyBatis-Plus to the ball_mail_config table, each row holds mail template text,
 * credentials for two mail providers, an integer mailbox type, sending limits and confirmation
 * settings, while Lombok generates the accessors, builder and both constructors.
 */
package com.evredor.ball.bean.dao;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

/**
 * <p>Description: [邮件配置]</p>
 */
@lombok.Data
@TableName("ball_mail_config")
@lombok.Builder
@lombok.NoArgsConstructor
@lombok.AllArgsConstructor
public class BallMailConfig implements Serializable{

	private static final long serialVersionUID = 1L;
	
	/**主键(ID自动生成)*/
	@TableId(value="id", type= IdType.AUTO)
	private Long id;
	
	//邮箱类型
	private Integer apiType;
	
	/**邮件模板*/
	private String subject;
	private String text;
	
	//阿里云邮箱参数
	private String appid;
	private String secret;
	private String regionId;
	private String endPoint;
	private String accountName;
	
	//腾讯企业邮箱参数
	private String txHost;
	/**
	 * The port is kept as text, so callers must convert it to a number before opening a
	 * connection.
	 */
	private String txPort;
	private String txSender;
	private String txSendPwd;
	private String txSenderName;
	private String txSubject;
	
	/**发送配置*/
	private Integer unhold;
	private String unholdMessage;
	/**
	 * These limits are boxed Integers, so a column with no value reads as null rather than zero.
	 */
	private Integer dayMax;
	private Integer minInterval;
	private Integer useOnce;
	
	//邮件配置
	private Integer validEmail;
	private String secretKey;		//秘钥
	private String validUrl;		//确认接口
}
