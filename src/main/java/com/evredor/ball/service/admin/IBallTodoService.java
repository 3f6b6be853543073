package com.evredor.ball.service.admin;

/**
 * 待办事项. MessageQueue3ServiceImpl injects it but calls nothing on it.
 */
public interface IBallTodoService {
}
