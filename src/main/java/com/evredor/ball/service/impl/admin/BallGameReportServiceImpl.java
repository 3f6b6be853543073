package com.evredor.ball.service.impl.admin;

import com.evredor.ball.service.admin.IBallGameReportService;

import org.springframework.stereotype.Service;

@Service
public class BallGameReportServiceImpl implements IBallGameReportService {
}
