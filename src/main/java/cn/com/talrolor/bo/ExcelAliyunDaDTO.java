/*
 * Row model for a detail-sheet export with two-level headers; Lombok supplies accessors and
 * toString is hand-written. No serialVersionUID is declared, so the JVM computes one from the
 * class shape and any field change alters it.
 */
package cn.com.talrolor.bo;

import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.annotation.write.style.ColumnWidth;
import com.alibaba.excel.annotation.write.style.ContentRowHeight;
import com.alibaba.excel.annotation.write.style.ContentStyle;
import com.alibaba.excel.annotation.write.style.HeadRowHeight;
import com.alibaba.excel.enums.BooleanEnum;
import com.alibaba.excel.enums.poi.HorizontalAlignmentEnum;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

/**
 * Every column gets the same row heights, width 20 and centered wrapped text unless a field
 * overrides the width.
 */
@ContentRowHeight(25)
@HeadRowHeight(25)
@ColumnWidth(20)
@ContentStyle(wrapped = BooleanEnum.TRUE, horizontalAlignment = HorizontalAlignmentEnum.CENTER)
@Getter
@Setter
public class ExcelAliyunDaDTO implements Serializable {

    /**
     * Each header's first level is the same string, so the writer merges it across the top of all
     * five columns; index fixes positions 0 to 4 regardless of field order.
     */
    @ExcelProperty(value = {"阿里云计算明细","账号"}, index = 0)
    @ColumnWidth(60)
    private String spid;

    @ExcelProperty(value = {"阿里云计算明细","企业名称"}, index = 1)
    @ColumnWidth(70)
    private String spName;

    @ExcelProperty(value = {"阿里云计算明细","成功量(万条)"}, index = 2)
    private BigDecimal succ;

    /**
     * Unlike the five-column model, price here is BigDecimal, so all three amounts are written as
     * numbers.
     */
    @ExcelProperty(value = {"阿里云计算明细","单价(元/条)"}, index = 3)
    private BigDecimal price;

    @ExcelProperty(value = {"阿里云计算明细","收入(万元)"}, index = 4)
    private BigDecimal income;

    @Override
    public String toString() {
        // BigDecimal values are printed inside single quotes like the strings, so a null succ
        // shows as succ='null'.
        return "ExcelAliyunDaDTO{" +
                "spid='" + spid + '\'' +
                ", spName='" + spName + '\'' +
                ", succ='" + succ + '\'' +
                ", price='" + price + '\'' +
                ", income='" + income + '\'' +
                '}';
    }

}
