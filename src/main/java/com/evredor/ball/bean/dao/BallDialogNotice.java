package com.evredor.ball.bean.dao;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * <p>
 * 弹窗通知
 * </p>
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = true)
@TableName("ball_dialog_notice")
public class BallDialogNotice extends BaseDAO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 1 启用 0 停用
     */
    private Integer status;
}
