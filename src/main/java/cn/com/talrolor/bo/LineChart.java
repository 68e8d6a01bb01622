/*
 * Mutable holder for one chart's data with no logic; each list is stored and returned by
 * reference, so editing a list after setting it also changes what the chart holds.
 */
package cn.com.talrolor.bo;

import java.util.List;

/**
 * Data of one line chart: title, series names, x-axis values and one value list per series.
 */
public class LineChart {
    private String chartTitle;
    private List<String> titleList;
    private List<List<Long>> dataList;
    /**
     * Typed as Object, so the x-axis values may be of any kind, such as strings or numbers.
     */
    private List<Object> xAxisList;

    public String getChartTitle() {
        return chartTitle;
    }

    public void setChartTitle(String chartTitle) {
        this.chartTitle = chartTitle;
    }

    public List<String> getTitleList() {
        return titleList;
    }

    public void setTitleList(List<String> titleList) {
        this.titleList = titleList;
    }

    public List<List<Long>> getDataList() {
        return dataList;
    }

    public void setDataList(List<List<Long>> dataList) {
        this.dataList = dataList;
    }

    public List<Object> getxAxisList() {
        return xAxisList;
    }

    public void setxAxisList(List<Object> xAxisList) {
        this.xAxisList = xAxisList;
    }

}
