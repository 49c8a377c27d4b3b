package com.valmerix.rfdcontroller.seriesList;

/**
 * One saved series: its name and its times as one comma-joined string, such as "8,6,2.5".
 */
public class list_series_item {
    private final String seriesName;
    private final String seriesNumber;

    public list_series_item(String seriesName, String seriesNumber) {
        this.seriesName = seriesName;
        this.seriesNumber = seriesNumber;
    }

    public String getSeriesName() {
        return seriesName;
    }

    public String getSeriesNumber() {
        return seriesNumber;
    }
}
