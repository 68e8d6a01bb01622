package cn.com.talrolor.bo;

/**
 * Where a chart is placed on a sheet. No caller reads or sets a member yet.
 */
public class ChartPosition {
}
