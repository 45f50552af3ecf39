/*
 * Parses a scanned Wi-Fi list out of a device HTML page into WifiItem objects. convert replaces
 * the stored list, walks the rows of the site table and returns this same instance, so
 * getWifiItemModels reflects the most recent conversion.
 */
package com.sankuai.rigger.library.config.model;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.meituan.hotel.lisper.detail.DetailViewModel;
import com.sankuai.rigger.library.common.retrofit.HtmlConvertible;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class HiLinkWifiListModel extends DetailViewModel implements HtmlConvertible<HiLinkWifiListModel> {

    public List<WifiItem> getWifiItemModels() {
        return wifiItemModels;
    }

    public void setWifiItemModels(List<WifiItem> wifiItemModels) {
        this.wifiItemModels = wifiItemModels;
    }

    private List<WifiItem> wifiItemModels;

    @Override
    public HiLinkWifiListModel convert(Document document) throws IOException {
        // A new list is created per conversion, so rows never accumulate across calls.
        wifiItemModels = new ArrayList<WifiItem>();
        try {
            // If the page has no #site_table element or that table has no tbody, first() returns
            // null and the next call throws NullPointerException.
            Element table = document.select("#site_table").first().select("tbody").first();
            // Only centered rows carrying an onclick attribute are taken, which skips rows without
            // both.
            for (Element item : table.select("tr[align='center'][onclick]")) {
                WifiItem wifiItemModel = new WifiItem();
                // Cells are read by position: 2 is the ssid, 3 the channel, 4 the security, 5 the
                // signal and 6 the MAC. A row with fewer than seven td cells throws
                // IndexOutOfBoundsException.
                wifiItemModel.ssid = item.select("td").get(2).text();
                wifiItemModel.channel = item.select("td").get(3).text();
                wifiItemModel.security = item.select("td").get(4).text();
                // A non-numeric signal cell becomes an IOException, so one bad row fails the whole
                // conversion rather than being skipped.
                wifiItemModel.signalStrength = Integer.parseInt(item.select("td").get(5).text());
                wifiItemModel.mac = item.select("td").get(6).text();
                wifiItemModels.add(wifiItemModel);
            }
        } catch (NumberFormatException exception) {
            throw new IOException(exception);
        }
        return this;
    }
}
