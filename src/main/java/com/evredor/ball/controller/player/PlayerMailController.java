/*
 * Serves HTTP endpoints under /player/mail that send email verification codes and bind an email
 * address to the logged-in player. The send endpoints find out who the recipient is, from the
 * request token or from the request fields, and pass the mail service's response back to the
 * client unchanged. Binding checks the code against the address it was sent to and rejects an
 * address that some record already uses. It then writes only the email column, clears the player's
 * cached keys, and records a remark and flag when an existing address was replaced. A bind call
 * therefore depends on an earlier send call to the same destination.
 */
package com.evredor.ball.controller.player;

import com.evredor.ball.auth.PlayerDisabledException;
import com.evredor.ball.auth.TokenInvalidedException;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dto.req.player.PlayerChangePwdMailRequest;
import com.evredor.ball.bean.dto.req.player.PlayerRegistMailRequest;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.interceptor.MainOper;
import com.evredor.ball.interceptor.SubOper;
import com.evredor.ball.service.IBasePlayerService;
import com.evredor.ball.service.admin.IBallPlayerService;
import com.evredor.ball.service.impl.player.PlayerServiceImpl;
import com.evredor.ball.service.mail.IMailService;
import com.evredor.ball.service.player.IPlayerService;
import com.evredor.ball.utils.RedisKeyManager;
import com.evredor.ball.utils.ResponseMessageUtil;
import com.evredor.ball.utils.UUIDUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 玩家邮箱验证
 */
@RestController
@RequestMapping("/player/mail")
@Api(tags = "玩家 - 邮件验证")
@MainOper("H5-邮箱")
public class PlayerMailController {

	/**
	 * Resolves the player from the request token; its TokenInvalidedException and
	 * PlayerDisabledException propagate out of the handlers.
	 */
	@Resource
	IPlayerService playerService;
	// 邮件服务
	@Resource
	IMailService mailService;
	/**
	 * Used for the single-column email update and for setting the edit flag.
	 */
	@Resource
	IBallPlayerService ballPlayerService;
	/**
	 * Passed to deletePlayerKeys so cached entries for the player can be removed after a bind.
	 */
	@Autowired
	private RedisKeyManager redisKeyManager;
	/**
	 * Looks up players by email for the uniqueness check in bindEmail.
	 */
	@Autowired
	private IBasePlayerService basePlayerService;

	/**
	 * 发送邮件验证码 
	 */
	@ApiOperation(value = "发送邮件验证码",notes = "emailNotExists: 未绑定邮箱地址" ,httpMethod = "GET")
	@GetMapping("code")
	public Object getPhoneCode(HttpServletRequest request) throws TokenInvalidedException, PlayerDisabledException {

		// 权限过滤
		BallPlayer currentUser = this.playerService.getCurrentUser(request);
		// 获取验证码
		BaseResponse response = mailService.sendMail(currentUser);
		// The service decides the destination from the player's stored email; the API notes list
		// emailNotExists for a player without one.
		return response;
	}
	
	/**
	 * 发送邮件验证码(注册时) 
	 */
	@ApiOperation(value = "发送邮件验证码-注册时",notes = "emailNotExists: 未绑定邮箱地址" ,httpMethod = "GET")
	@GetMapping("code/reg")
	public Object sendEmailAtReg(@Validated PlayerRegistMailRequest registMailRequest
			, HttpServletRequest request) throws TokenInvalidedException, PlayerDisabledException {
		// 获取验证码
		BaseResponse response = mailService.sendMail(registMailRequest.getEmail(),registMailRequest.getUsername());
		// No token is read here, so the destination and username come only from the validated
		// request fields.
		return response;
	}

	/**
	 * 发送邮件验证码(绑定或换绑) 
	 */
	@ApiOperation(
			value = "发送邮件验证码,用于绑定或者换绑邮箱地址\n" + 
					"换绑发送验证码到原邮件地址\n", 
			httpMethod = "POST")
	@ApiImplicitParams({
			// This address is used only when the player has no email yet; otherwise the code goes
			// to the existing address.
			@ApiImplicitParam(name = "email", value = "邮箱", required = true),
	})
	@PostMapping("code")
	public Object getCodeByMail(String email,HttpServletRequest request) throws TokenInvalidedException, PlayerDisabledException {
		
		// The blank check runs before the token lookup, so a blank email returns 103 even without
		// a valid login.
		if (StringUtils.isBlank(email)) {
			return BaseResponse.failedWithData(103,ResponseMessageUtil.responseMessage("email","emailIsNull"));
		}
		
		// 权限过滤
		BallPlayer currentUser = this.playerService.getCurrentUser(request);
		// 未绑定邮箱时发送到传入的邮箱,否则发送到原邮箱
		if(StringUtils.isBlank(currentUser.getEmail())){
			// This changes only the in-memory object; nothing here saves it.
			currentUser.setEmail(email);
		}
		// 获取验证码
		BaseResponse response = mailService.sendMail(currentUser);
		return response;
	}
	
	/**
	 * 发送邮件验证码(未登录状态) 
	 */
	@ApiOperation(
			value = "获取邮件验证码-未登录状态", 
			notes = "用于忘记密码\n" +
					"usernameNotExist: 账号错误\n"+
					"userNotMatchEmail: 账号和邮箱不匹配\n"+
					"maxDaySms: 验证码已达日上限,",
			httpMethod = "POST")
	@ApiImplicitParams({
			// Open to callers who are not logged in; the whole validated request is handed to
			// sendMailNotLogin.
			@ApiImplicitParam(name = "username", value = "用户名", required = true),
			@ApiImplicitParam(name = "email", value = "邮箱", required = true),
	})
	@PostMapping("change_pwd")
	public Object getPhoneCodeOffline(@Validated PlayerChangePwdMailRequest bindPhoneCodeRequest) {
		// 获取验证码
		BaseResponse response = mailService.sendMailNotLogin(bindPhoneCodeRequest);
		return response;
	}

	/**
	 * Binding requires a code from an earlier send; the steps are the login check, the field
	 * checks, the code check, the uniqueness check, the update and then cleanup.
	 */
	@ApiOperation(
			value = "绑定邮件", 
			notes = "emailExsit: 邮箱已被注册\n" + 
					"emailNotValid:邮箱格式不正确\n"+
					"phoneCodeTimeout: 验证码已过期\n"+
					"emailInvalid: 无效邮箱,请联系管理重新绑定\n"+
					"phoneCodeError: 验证码不正确",
			httpMethod = "POST")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "email", value = "邮箱", required = true),
			@ApiImplicitParam(name = "code", value = "验证码", required = true),
	})
	@PostMapping("bind")
	@SubOper("修改邮箱")
	public Object bindEmail(String email,String code, HttpServletRequest request) throws TokenInvalidedException, PlayerDisabledException {
		
		// The token is resolved first, so a request without a login fails before the field checks.
		BallPlayer currentUser = playerService.getCurrentUser(request);

		if (StringUtils.isBlank(email)) {
			return BaseResponse.failedWithData(103,ResponseMessageUtil.responseMessage("email","emailIsNull"));
		}
		if (StringUtils.isBlank(code)) {
			return BaseResponse.failedWithData(103,ResponseMessageUtil.responseMessage("code","codeIsNull"));
		}
		// 去掉空格
		email = email.trim();
		// 验证邮箱格式
		if (!UUIDUtil.isMail(email)) {
			return BaseResponse.failedWithData(103,ResponseMessageUtil.responseMessage("email","emailNotValid"));
		}
		
		// 检查验证码
		// 未绑定邮箱时验证码发到了传入的邮箱,只能绑定该邮箱
		BallPlayer codeTo = currentUser;
		if (StringUtils.isBlank(currentUser.getEmail())) {
			codeTo = BallPlayer.builder().email(email).build();
			codeTo.setId(currentUser.getId());
		}
		BaseResponse response = mailService.checkCode(codeTo,code);
		// 只有200能够认证成功,否则直接返回
		if(!response.getCode().equals(200)){
			// A wrong or expired code returns the service's response unchanged, and nothing is
			// updated.
			return response;
		}

		// The lookup also matches the player's own record, so binding the current address again
		// returns emailExsit.
		BallPlayer ballPlayer = basePlayerService.findByEmail(email);
		if (ballPlayer != null) {
			// 该邮箱已经注册,请更换其他邮箱
			return BaseResponse.failedWithData(103,ResponseMessageUtil.responseMessage("email","emailExsit"));
		}

		// 直接修改邮箱信息
		BallPlayer edit = BallPlayer.builder().email(email).build();
		// The builder sets only the email, so editOnly changes just that field for this id.
		edit.setId(currentUser.getId());
		// 仅修改邮箱一项
		boolean updated = this.ballPlayerService.editOnly(edit);
		
		// 修改失败
		if(!updated){
			return BaseResponse.failedWithData(103,ResponseMessageUtil.responseMessage("","updateFailed"));
		}
		// 存在相关参数记录的地方都需要清除
		PlayerServiceImpl.deletePlayerKeys(currentUser, updated,redisKeyManager);

		// The success response carries no data.
		BaseResponse success = BaseResponse.successWithData(null);
		// 原账户存在邮箱,并且进行过修改时清除验证码
		if(!StringUtils.isBlank(currentUser.getEmail()) && !currentUser.getEmail().equals(edit.getEmail())){
			// Errors from the remark, the flag or the first clear are ignored; the clearCode after
			// the block runs either way.
			try {
				//修改备注
				success.setRemark("修改前:["+currentUser.getEmail()+"],修改后:["+edit.getEmail()+"]");
				success.setPlayerName(currentUser.getUsername());
				//添加修改邮箱标记
				ballPlayerService.setEditPay(currentUser,2);
				// 清除验证码
				this.mailService.clearCode(currentUser);
			} catch (Exception e) {
			}
			
			// 清除验证码
			this.mailService.clearCode(currentUser);
		}

		return success;
		
	}

}
