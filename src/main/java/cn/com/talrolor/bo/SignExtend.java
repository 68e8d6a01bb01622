/*
 * Maps one row of a single-header-row EasyExcel sheet that links a sign to the port actually used.
 * The row also carries the using organization's name and unified social credit code, the
 * responsible person's name and identity document details, and an app name. No field sets an order
 * or index, so column sequence falls to the library's default. The snake_case field names produce
 * matching getter and setter names such as getPort_sp_name, which any code binding by property
 * name must use as they stand.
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

/**
 * The header row is 22 points high and content rows are 15. The class-wide column width is 50
 * because most headers are long Chinese labels. Content is centered with wrapping on, so long
 * values break across lines.
 */
@HeadRowHeight(22)
@ContentRowHeight(15)
@ColumnWidth(50)
@ContentStyle(horizontalAlignment = HorizontalAlignmentEnum.CENTER, wrapped = BooleanEnum.TRUE)
public class SignExtend implements Serializable {
    /**
     * This fixed value sets the serialized form's version; changing the fields without changing it
     * can let older serialized data load into the new layout.
     */
    private static final long serialVersionUID = -5809782578272943998L;

    /**
     * A plain string header gives this column a single header cell. Width 20 overrides the class
     * default of 50 because sign values are short.
     */
    @ExcelProperty(value = "签名")
    @ColumnWidth(20)
    private String sign;

    @ExcelProperty(value = "实际使用端口")
    private String callmdn;

    @ExcelProperty(value = "端口实际使用单位名称")
    private String port_sp_name;

    @ExcelProperty(value = "端口实际使用单位统一社会信用代码")
    private String port_sp_code;

    @ExcelProperty(value = "责任人（含法人）姓名")
    private String legal_person;

    /**
     * The document type is stored as free text, not as an enum or code table, so any string the
     * caller supplies is written as is.
     */
    @ExcelProperty(value = "责任人（含法人）证件类型")
    private String card_type;

    @ExcelProperty(value = "责任人（含法人）证件号码")
    private String card;

    @ExcelProperty(value = "app名称")
    private String app_name;

    public String getCallmdn() {
        return callmdn;
    }

    public void setCallmdn(String callmdn) {
        this.callmdn = callmdn;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getPort_sp_name() {
        return port_sp_name;
    }

    public void setPort_sp_name(String port_sp_name) {
        this.port_sp_name = port_sp_name;
    }

    public String getPort_sp_code() {
        return port_sp_code;
    }

    public void setPort_sp_code(String port_sp_code) {
        this.port_sp_code = port_sp_code;
    }

    public String getLegal_person() {
        return legal_person;
    }

    public void setLegal_person(String legal_person) {
        this.legal_person = legal_person;
    }

    public String getCard_type() {
        return card_type;
    }

    public void setCard_type(String card_type) {
        this.card_type = card_type;
    }

    public String getCard() {
        return card;
    }

    public void setCard(String card) {
        this.card = card;
    }

    public String getApp_name() {
        return app_name;
    }

    public void setApp_name(String app_name) {
        this.app_name = app_name;
    }
}
