/*
 * Builds spreadsheet exports of two admin lists. Each export fetches every matching row through
 * that list's search service and writes a header plus one row per record into a streaming
 * workbook. save then writes the workbook to a uniquely named file and returns its web path. The
 * cell helpers skip null values, and on IOException the export logs and answers with a failure
 * response.
 */
package com.evredor.ball.utils;

import com.evredor.ball.bean.dao.BallLoggerSafeRecharge;
import com.evredor.ball.bean.dao.BallWithdrawalRisk;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.service.admin.IBallWithdrawalRiskService;
import com.evredor.ball.service.safe.IBallLoggerSafeRechargeService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Admin exports: writes the rows matching a list filter to an .xlsx file under the static file
 * root (static.file, after its "file:" prefix) in export/, and answers with the file's web path
 * relative to that root, as the uploaded images are.
 */
@Component
public class PoiUtil {
    private static final Logger log = LoggerFactory.getLogger(PoiUtil.class);
    private static final String WEB_PATH = "export/";
    /** MyBatis-Plus reads a negative page size as "no limit". */
    private static final int ALL_ROWS = -1;

    /**
     * Everything after the first colon is used as the directory, or the whole value when there is
     * no colon. export/ is appended directly, so the value must end with a separator.
     */
    @Value("${static.file}")
    private String staticFile;

    @Resource
    private IBallWithdrawalRiskService withdrawalRiskService;

    @Resource
    private IBallLoggerSafeRechargeService loggerSafeRechargeService;

    /**
     * The risk players matching the same filter as the paged risk list (topId, playerName,
     * faceId).
     */
    public BaseResponse exportRisk(BallWithdrawalRisk query) {
        // Page 1 with ALL_ROWS fetches every match in one query, so the whole result is held as a
        // list before writing.
        List<BallWithdrawalRisk> rows = withdrawalRiskService.search(query, 1, ALL_ROWS).getResults();
        // The header order must match the put calls below column by column; adding a column means
        // changing both.
        String[] head = {"ID", "Player ID", "Player", "Top ID", "Not own operation", "Same IP count",
                "Withdraw/recharge ratio", "Withdraw/recharge ratio max", "Profit", "Big recharge",
                "Big withdrawal", "Others", "Score", "Secure 1", "Secure 2", "Secure 3", "Secure 4",
                "Secure 5", "Secure 6", "Face ID"};
        // The streaming workbook keeps 200 rows in memory and flushes older ones to temporary
        // files.
        try (SXSSFWorkbook wb = new SXSSFWorkbook(200)) {
            Sheet sheet = wb.createSheet("risk");
            header(sheet, head);
            int r = 1;
            for (BallWithdrawalRisk item : rows) {
                Row row = sheet.createRow(r++);
                // c advances even when put skips a null, so a missing value leaves a blank cell
                // instead of shifting the row left.
                int c = 0;
                put(row, c++, item.getId());
                put(row, c++, item.getPlayerId());
                put(row, c++, item.getPlayerName());
                put(row, c++, item.getTopId());
                put(row, c++, item.getNotMy());
                put(row, c++, item.getNotMyCount());
                put(row, c++, item.getWiRe());
                put(row, c++, item.getWiMax());
                put(row, c++, item.getWin());
                put(row, c++, item.getReBig());
                put(row, c++, item.getWiBig());
                put(row, c++, item.getOthers());
                // Score sums the eight risk values before it, with nulls counted as 0. Values 1,
                // 2, null, 0, 3, 0, 0, 1 give 7.
                put(row, c++, sum(item.getNotMy(), item.getNotMyCount(), item.getWiRe(), item.getWiMax(),
                        item.getWin(), item.getReBig(), item.getWiBig(), item.getOthers()));
                put(row, c++, item.getSecure1());
                put(row, c++, item.getSecure2());
                put(row, c++, item.getSecure3());
                put(row, c++, item.getSecure4());
                put(row, c++, item.getSecure5());
                put(row, c++, item.getSecure6());
                put(row, c++, item.getFaceId());
            }
            return save(wb, "risk");
        } catch (IOException e) {
            log.error("risk export failed", e);
            return BaseResponse.failedWithMsg("export failed");
        }
    }

    /**
     * The safe recharge orders matching the same filter as the admin list; amounts are shown in
     * whole money units, times as yyyy-MM-dd HH:mm:ss.
     */
    public BaseResponse exportSafeRecharge(BallLoggerSafeRecharge query) {
        List<BallLoggerSafeRecharge> rows = loggerSafeRechargeService.search(query, 1, ALL_ROWS).getResults();
        String[] head = {"ID", "Order No", "Player", "Amount", "Real amount", "System amount", "Discount",
                "Status", "Pay ID", "Created", "Updated"};
        try (SXSSFWorkbook wb = new SXSSFWorkbook(200)) {
            Sheet sheet = wb.createSheet("safe recharge");
            header(sheet, head);
            int r = 1;
            for (BallLoggerSafeRecharge item : rows) {
                Row row = sheet.createRow(r++);
                int c = 0;
                put(row, c++, item.getId());
                put(row, c++, item.getOrderNo());
                put(row, c++, item.getPlayerName());
                // Stored amounts are in hundredths, so a stored 1250 shows as 12.5.
                money(row, c++, item.getMoney());
                money(row, c++, item.getMoneyReal());
                money(row, c++, item.getMoneySys());
                money(row, c++, item.getDiscount());
                put(row, c++, item.getStatus());
                put(row, c++, item.getPayId());
                // Times are epoch milliseconds; null or 0 leaves the cell blank.
                time(row, c++, item.getCreatedAt());
                time(row, c++, item.getUpdatedAt());
            }
            return save(wb, "safe_recharge");
        } catch (IOException e) {
            log.error("safe recharge export failed", e);
            return BaseResponse.failedWithMsg("export failed");
        }
    }

    private BaseResponse save(SXSSFWorkbook wb, String prefix) throws IOException {
        // With "file:/data/static/" the root is "/data/static/export/".
        String root = staticFile.substring(staticFile.indexOf(":") + 1) + WEB_PATH;
        File dir = new File(root);
        // If the directory cannot be made, opening the stream below throws IOException, which the
        // exports turn into a failure response.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The timestamp sorts files by time, and the UUID keeps two exports in the same second
        // from overwriting each other.
        String name = prefix + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())
                + "_" + UUIDUtil.getUUID() + ".xlsx";
        try (OutputStream out = new FileOutputStream(new File(dir, name))) {
            wb.write(out);
        } finally {
            // dispose deletes the streaming temporary files, in finally so they go even when
            // writing fails.
            wb.dispose();
        }
        // The path is relative to the static root, with no leading slash.
        return BaseResponse.successWithData(WEB_PATH + name);
    }

    private static void header(Sheet sheet, String[] head) {
        Row row = sheet.createRow(0);
        for (int i = 0; i < head.length; i++) {
            row.createCell(i).setCellValue(head[i]);
        }
    }

    private static void put(Row row, int col, Object value) {
        if (value == null) {
            return;
        }
        Cell cell = row.createCell(col);
        if (value instanceof Number) {
            // Numbers become numeric cells that a spreadsheet can sort and sum; any other value is
            // written as its string form.
            cell.setCellValue(((Number) value).doubleValue());
        } else {
            cell.setCellValue(String.valueOf(value));
        }
    }

    private static void money(Row row, int col, Number value) {
        if (value != null) {
            row.createCell(col).setCellValue(value.doubleValue() / BigDecimalUtil.PLAYER_MONEY_UNIT.longValue());
        }
    }

    private static void time(Row row, int col, Long millis) {
        if (millis != null && millis > 0) {
            // The formatter is made per call and uses the server's default time zone.
            row.createCell(col).setCellValue(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis)));
        }
    }

    private static int sum(Integer... values) {
        int total = 0;
        for (Integer v : values) {
            total += v == null ? 0 : v;
        }
        return total;
    }
}
