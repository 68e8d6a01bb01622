/*
 * Row model for a five-column spreadsheet export: the com.alibaba.excel annotations give each
 * field its header and column order, and Lombok generates the accessors.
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
 * Height, width and centered wrapped style apply to every column; spName overrides the width to
 * 70.
 */
@ContentRowHeight(25)
@HeadRowHeight(25)
@ColumnWidth(20)
@ContentStyle(wrapped = BooleanEnum.TRUE, horizontalAlignment = HorizontalAlignmentEnum.CENTER)
@Getter
@Setter
public class ExcelAliyunDTO implements Serializable {

    private static final long serialVersionUID = -5809782578272943999L;

    @ExcelProperty(value = "企业名称", order = 1)
    @ColumnWidth(70)
    private String spName;

    /**
     * Headers give success counts and income in units of ten thousand, so values must already be
     * scaled before export; price stays a String and is written as text.
     */
    @ExcelProperty(value = "成功量(万条)", order = 2)
    private BigDecimal succ;

    @ExcelProperty(value = "累计成功量(万条)", order = 3)
    private BigDecimal succSum;

    @ExcelProperty(value = "单价(元/条)", order = 4)
    private String price;

    @ExcelProperty(value = "累计收入(万元)", order = 5)
    private BigDecimal incomeSum;

}
