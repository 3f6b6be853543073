/*
 * Empty Spring bean that stands in for IBallTodoService.
 */
package com.evredor.ball.service.impl.admin;

import com.evredor.ball.service.admin.IBallTodoService;

import org.springframework.stereotype.Service;

@Service
public class BallTodoServiceImpl implements IBallTodoService {
}
