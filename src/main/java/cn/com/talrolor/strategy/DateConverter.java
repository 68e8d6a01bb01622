/*
 * Formats java.util.Date values as yyyy-MM-dd text cells for EasyExcel writes, registered for the
 * Date type through supportJavaTypeKey.
 */
package cn.com.talrolor.strategy;

import com.alibaba.excel.converters.Converter;
import com.alibaba.excel.converters.WriteConverterContext;
import com.alibaba.excel.metadata.data.WriteCellData;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateConverter implements Converter<Date> {

    private static final String PATTERN_YYYY_MM_DD = "yyyy-MM-dd";

    @Override
    public Class<Date> supportJavaTypeKey() {
        return Date.class;
    }

    /**
     * 重写此方法，传入日期使其返回yyyy-MM-dd格式
     */
    @Override
    public WriteCellData<String> convertToExcelData(WriteConverterContext<Date> context) throws Exception {
        Date date = context.getValue();
        // A null date returns null instead of formatted text.
        if (date == null){
            return null;
        }
        // A new formatter per call means no formatter state is shared across threads; it uses the
        // JVM default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat(PATTERN_YYYY_MM_DD);
        return new WriteCellData<>(sdf.format(date));
    }
}
