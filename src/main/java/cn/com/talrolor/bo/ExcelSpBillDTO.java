/*
 * Maps one row of a daily sending-statistics sheet written with EasyExcel. The two-level header
 * puts the shared title over six columns, ordered 1 to 6: send date, account ID, and four counts.
 * Counts are Long wrappers, so an unset count writes an empty cell rather than 0. The static
 * dateStr works as in the bill report: it is fixed at class load and kept out of the columns. Here
 * it can also be read or replaced through static accessors that affect every user of the class.
 */
package cn.com.talrolor.bo;

import cn.com.talrolor.util.StringUtil;

import com.alibaba.excel.annotation.ExcelIgnore;
import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.annotation.write.style.ColumnWidth;
import com.alibaba.excel.annotation.write.style.ContentRowHeight;
import com.alibaba.excel.annotation.write.style.ContentStyle;
import com.alibaba.excel.annotation.write.style.HeadRowHeight;
import com.alibaba.excel.enums.BooleanEnum;
import com.alibaba.excel.enums.poi.HorizontalAlignmentEnum;

import java.io.Serializable;
import java.util.Date;

/**
 * Header and content rows are 25 points high; columns are 20 wide unless a field overrides the
 * width. Content cells are centered and wrapped.
 */
@HeadRowHeight(25)
@ContentRowHeight(25)
@ColumnWidth(20)
@ContentStyle(horizontalAlignment = HorizontalAlignmentEnum.CENTER, wrapped = BooleanEnum.TRUE)
public class ExcelSpBillDTO implements Serializable {

    /**
     * The value is taken once at class initialization in "MM月dd日" form. It stays until setDateStr
     * or a direct assignment replaces it.
     */
    @ExcelIgnore
    public static String dateStr = StringUtil.date2Str(new Date(), "MM月dd日");
    private static final long serialVersionUID = -5809782578272943999L;

    /**
     * The date is kept as text, so the sheet shows exactly the string the caller built; no date
     * formatting or sorting happens here.
     */
    @ExcelProperty(value = {"每日发送数据统计", "发送日期"}, order = 1)
    @ColumnWidth(40)
    private String datetime;

    @ExcelProperty(value = {"每日发送数据统计", "账号ID"}, order = 2)
    @ColumnWidth(40)
    private String spId;

    @ExcelProperty(value = {"每日发送数据统计", "提交量"}, order = 3)
    private Long submitSucc;

    @ExcelProperty(value = {"每日发送数据统计", "到达成功"}, order = 4)
    private Long arriveSucc;

    @ExcelProperty(value = {"每日发送数据统计", "到达失败"}, order = 5)
    private Long arriveFail;

    @ExcelProperty(value = {"每日发送数据统计", "未知量"}, order = 6)
    private Long unknown;

    public static String getDateStr() {
        return dateStr;
    }

    /**
     * Writes the shared static field, so the new value is seen by every later reader of the class,
     * not only by one report.
     */
    public static void setDateStr(String dateStr) {
        ExcelSpBillDTO.dateStr = dateStr;
    }

    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public String getSpId() {
        return spId;
    }

    public void setSpId(String spId) {
        this.spId = spId;
    }

    public Long getSubmitSucc() {
        return submitSucc;
    }

    public void setSubmitSucc(Long submitSucc) {
        this.submitSucc = submitSucc;
    }

    public Long getArriveSucc() {
        return arriveSucc;
    }

    public void setArriveSucc(Long arriveSucc) {
        this.arriveSucc = arriveSucc;
    }

    public Long getArriveFail() {
        return arriveFail;
    }

    public void setArriveFail(Long arriveFail) {
        this.arriveFail = arriveFail;
    }

    public Long getUnknown() {
        return unknown;
    }

    public void setUnknown(Long unknown) {
        this.unknown = unknown;
    }

    /**
     * Quotes some numeric counts and not others, so the output is meant for logs, not for parsing.
     */
    @Override
    public String toString() {
        return "ExcelSpBillDTO{" +
                "datetime='" + datetime + '\'' +
                ", spId='" + spId + '\'' +
                ", submitSucc='" + submitSucc + '\'' +
                ", arriveSucc='" + arriveSucc + '\'' +
                ", arriveFail=" + arriveFail +
                ", unknown='" + unknown + '\'' +
                '}';
    }
}
