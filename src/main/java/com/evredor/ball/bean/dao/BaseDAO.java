/*
 * Supplies the id, createdAt and updatedAt columns to the entities that extend it. It has no
 * @TableName, so it maps to no table of its own, and Lombok generates equals over these three
 * fields.
 */
package com.evredor.ball.bean.dao;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

import java.io.Serializable;

/**
 * The columns every table shares: an auto-increment id and the creation and update times in
 * milliseconds.
 */
@Data
public class BaseDAO implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
    private Long createdAt;
    private Long updatedAt;
}
