/*
 * Maps one row of an EasyExcel-written financial report per company, with three header rows: one
 * shared title, then either a blank cell, the daily-summary group or the monthly-summary group,
 * then each column's own label. The order attributes, not the order of field declarations, set the
 * left-to-right column sequence. Counts and margins are held as String, so they reach the sheet as
 * whatever text the caller formatted. Money amounts are BigDecimal, so they stay numeric. The
 * static dateStr is shared by every instance and is kept out of the columns.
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
import java.math.BigDecimal;
import java.util.Date;

@HeadRowHeight(25)
@ContentRowHeight(25)
@ColumnWidth(20)
@ContentStyle(horizontalAlignment = HorizontalAlignmentEnum.CENTER, wrapped = BooleanEnum.TRUE)
public class ExcelBillDTO implements Serializable {

    @ExcelIgnore
    public static String dateStr = StringUtil.date2Str(new Date(), "MM月dd日");
    private static final long serialVersionUID = -5809782578272943999L;

    /**
     * The blank middle label lets EasyExcel merge equal adjacent header cells. The shared title
     * then spans the whole top row, and this column's label can fill its blank middle cell. The
     * width of 60 overrides the class default of 20.
     */
    @ExcelProperty(value = {"行业平台财务报表统计", "", "所属公司"}, order = 1)
    @ColumnWidth(60)
    private String fullName;

    /**
     * Width 70 overrides the class default so that long enterprise names need fewer wrapped lines.
     */
    @ExcelProperty(value = {"行业平台财务报表统计", "", "企业名称"}, order = 2)
    @ColumnWidth(70)
    private String spName;

    @ExcelProperty(value = {"行业平台财务报表统计", "", "销售"}, order = 3)
    private String sale;

    /**
     * Orders 4 to 10 share the middle label "当日汇总", so their middle header cells merge into one
     * daily group spanning seven columns.
     */
    @ExcelProperty(value = {"行业平台财务报表统计", "当日汇总", "日总计发送量"}, order = 4)
    private String dayNumSum;

    /**
     * The daily total is stored as given by the caller; nothing in this class sums the per-row
     * profit amounts into it.
     */
    @ExcelProperty(value = {"行业平台财务报表统计", "当日汇总", "当日毛利总和"}, order = 5)
    private BigDecimal dayGrossProfitAmountSum;

    @ExcelProperty(value = {"行业平台财务报表统计", "当日汇总", "计费条数"}, order = 6)
    private String dayNum;

    @ExcelProperty(value = {"行业平台财务报表统计", "当日汇总", "收入金额"}, order = 7)
    private BigDecimal dayIncomeAmount;

    @ExcelProperty(value = {"行业平台财务报表统计", "当日汇总", "成本金额"}, order = 8)
    private BigDecimal dayCostAmount;

    @ExcelProperty(value = {"行业平台财务报表统计", "当日汇总", "毛利金额"}, order = 9)
    private BigDecimal dayGrossProfitAmount;

    /**
     * The margin is free text set by the caller and is never computed here from the daily income
     * and profit fields, so the two can disagree if the caller computes them inconsistently.
     */
    @ExcelProperty(value = {"行业平台财务报表统计", "当日汇总", "毛利率"}, order = 10)
    private String dayGrossProfitMargin;

    /**
     * The monthly group repeats the daily layout at orders 11 to 17, so a new daily column usually
     * needs a matching monthly column and the later orders shifted.
     */
    @ExcelProperty(value = {"行业平台财务报表统计", "当月汇总", "月总计发送量"}, order = 11)
    private String monthNumSum;

    @ExcelProperty(value = {"行业平台财务报表统计", "当月汇总", "当月毛利总和"}, order = 12)
    private BigDecimal monthGrossProfitAmountSum;

    @ExcelProperty(value = {"行业平台财务报表统计", "当月汇总", "计费条数"}, order = 13)
    private String monthNum;

    @ExcelProperty(value = {"行业平台财务报表统计", "当月汇总", "收入金额"}, order = 14)
    private BigDecimal monthIncomeAmount;

    @ExcelProperty(value = {"行业平台财务报表统计", "当月汇总", "成本金额"}, order = 15)
    private BigDecimal monthCostAmount;

    @ExcelProperty(value = {"行业平台财务报表统计", "当月汇总", "毛利金额"}, order = 16)
    private BigDecimal monthGrossProfitAmount;

    @ExcelProperty(value = {"行业平台财务报表统计", "当月汇总", "毛利率"}, order = 17)
    private String monthGrossProfitMargin;

    /**
     * Order 0 sorts ahead of fullName's order 1, so this column is written first, and it uses the
     * same three-level header path as fullName. Because the type is Integer, a row with no value
     * set leaves the cell empty rather than writing 0.
     */
    @ExcelProperty(value = {"行业平台财务报表统计", "", "所属公司"}, order = 0)
    private Integer order;

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getDayNumSum() {
        return dayNumSum;
    }

    public void setDayNumSum(String dayNumSum) {
        this.dayNumSum = dayNumSum;
    }

    public BigDecimal getDayGrossProfitAmountSum() {
        return dayGrossProfitAmountSum;
    }

    public void setDayGrossProfitAmountSum(BigDecimal dayGrossProfitAmountSum) {
        this.dayGrossProfitAmountSum = dayGrossProfitAmountSum;
    }

    public String getMonthNumSum() {
        return monthNumSum;
    }

    public void setMonthNumSum(String monthNumSum) {
        this.monthNumSum = monthNumSum;
    }

    public BigDecimal getMonthGrossProfitAmountSum() {
        return monthGrossProfitAmountSum;
    }

    public void setMonthGrossProfitAmountSum(BigDecimal monthGrossProfitAmountSum) {
        this.monthGrossProfitAmountSum = monthGrossProfitAmountSum;
    }

    public String getSpName() {
        return spName;
    }

    public void setSpName(String spName) {
        this.spName = spName;
    }

    public String getSale() {
        return sale;
    }

    public void setSale(String sale) {
        this.sale = sale;
    }

    public String getDayNum() {
        return dayNum;
    }

    public void setDayNum(String dayNum) {
        this.dayNum = dayNum;
    }

    public BigDecimal getDayIncomeAmount() {
        return dayIncomeAmount;
    }

    public void setDayIncomeAmount(BigDecimal dayIncomeAmount) {
        this.dayIncomeAmount = dayIncomeAmount;
    }

    public BigDecimal getDayCostAmount() {
        return dayCostAmount;
    }

    public void setDayCostAmount(BigDecimal dayCostAmount) {
        this.dayCostAmount = dayCostAmount;
    }

    public BigDecimal getDayGrossProfitAmount() {
        return dayGrossProfitAmount;
    }

    public void setDayGrossProfitAmount(BigDecimal dayGrossProfitAmount) {
        this.dayGrossProfitAmount = dayGrossProfitAmount;
    }

    public String getDayGrossProfitMargin() {
        return dayGrossProfitMargin;
    }

    public void setDayGrossProfitMargin(String dayGrossProfitMargin) {
        this.dayGrossProfitMargin = dayGrossProfitMargin;
    }

    public String getMonthNum() {
        return monthNum;
    }

    public void setMonthNum(String monthNum) {
        this.monthNum = monthNum;
    }

    public BigDecimal getMonthIncomeAmount() {
        return monthIncomeAmount;
    }

    public void setMonthIncomeAmount(BigDecimal monthIncomeAmount) {
        this.monthIncomeAmount = monthIncomeAmount;
    }

    public BigDecimal getMonthCostAmount() {
        return monthCostAmount;
    }

    public void setMonthCostAmount(BigDecimal monthCostAmount) {
        this.monthCostAmount = monthCostAmount;
    }

    public BigDecimal getMonthGrossProfitAmount() {
        return monthGrossProfitAmount;
    }

    public void setMonthGrossProfitAmount(BigDecimal monthGrossProfitAmount) {
        this.monthGrossProfitAmount = monthGrossProfitAmount;
    }

    public String getMonthGrossProfitMargin() {
        return monthGrossProfitMargin;
    }

    public void setMonthGrossProfitMargin(String monthGrossProfitMargin) {
        this.monthGrossProfitMargin = monthGrossProfitMargin;
    }

    /**
     * Lists each exported field except order; the static dateStr is also left out.
     */
    @Override
    public String toString() {
        return "ExcelBillDTO{" +
                "fullName='" + fullName + '\'' +
                ", spName='" + spName + '\'' +
                ", sale='" + sale + '\'' +
                ", dayNumSum='" + dayNumSum + '\'' +
                ", dayGrossProfitAmountSum=" + dayGrossProfitAmountSum +
                ", dayNum='" + dayNum + '\'' +
                ", dayIncomeAmount=" + dayIncomeAmount +
                ", dayCostAmount=" + dayCostAmount +
                ", dayGrossProfitAmount=" + dayGrossProfitAmount +
                ", dayGrossProfitMargin='" + dayGrossProfitMargin + '\'' +
                ", monthNumSum='" + monthNumSum + '\'' +
                ", monthGrossProfitAmountSum=" + monthGrossProfitAmountSum +
                ", monthNum='" + monthNum + '\'' +
                ", monthIncomeAmount=" + monthIncomeAmount +
                ", monthCostAmount=" + monthCostAmount +
                ", monthGrossProfitAmount=" + monthGrossProfitAmount +
                ", monthGrossProfitMargin='" + monthGrossProfitMargin + '\'' +
                '}';
    }
}
