/*
 * Builds one HTML page that describes a list of shipments, for display in a web view, where all
 * the work happens in the constructor and getHtml only joins the results. createStyle fills the
 * style head, then createContent walks the shipments and appends to htmlData through addShipment
 * and its helpers, in the order the sections should appear. For each shipment, the page shows a
 * status block, labelled fields, receiver and sender address blocks, and one table of tracking
 * events per package. Values taken from the shipment are HTML-escaped with encode before they are
 * inserted, while localized labels from resources go in as they are.
 */
package com.welsaza.nv.enventa.mobile.shop.modules.orders;

import android.content.Context;
import android.text.TextUtils;

import com.welsaza.nv.enventa.mobile.shop.R;
import com.welsaza.nv.enventa.mobile.shop.modules.orders.model.PackageTrackingStatus;
import com.welsaza.nv.enventa.mobile.shop.modules.orders.model.Shipment;
import com.welsaza.nv.enventa.mobile.shop.modules.orders.model.ShipmentPackage;

import java.util.Arrays;
import java.util.Comparator;

public class ShipmentInfoBuilder {
    /**
     * Body markup, appended to by the add and append helpers in call order; getHtml places it
     * after the style head.
     */
    private final StringBuilder htmlData;
    /**
     * Head and CSS block, written once by createStyle.
     */
    private final StringBuilder style;

    private final Context context;

    /**
     * Colours are hex digits without '#'; every use puts '#' in front.
     */
    private final String textColor = "000000";
    private final String linkColor = "aa0000";
    /**
     * Width in pixels shared by the package tables, each shipment's div and the tracking-URL div.
     */
    private final int maxWidth = 300;


    /**
     * Both builders are filled here and never reset, so getHtml returns the same text each time;
     * an empty array yields a page holding only the style head.
     */
    public ShipmentInfoBuilder(Shipment[] shipments, Context context) {
        this.context = context;
        htmlData = new StringBuilder();
        style = new StringBuilder();

        createStyle();
        createContent(shipments);
    }

    public String getHtml() {
        return "<html>" +
                style +
                htmlData +
                "</html>";
    }

    /**
     * The CSS covers links in linkColor, bold Label headings in textColor, shaded 'area' blocks,
     * and fixed-layout package tables whose three columns take 30, 33 and 37 percent of maxWidth.
     * Cells that are too wide are clipped with an ellipsis.
     */
    private void createStyle() {
        style.append("<head><style type='text/css'>");
        style.append(" A { text-decoration:none; font-weight:normal; color:#").append(linkColor).append("; }");
        style.append(" Label { text-decoration:none; font-weight:bold; color:#").append(textColor).append("; }");

        style.append(" div {  font-family: OpenSans;font-size:16px; }");
        style.append(" div.area {background-color:rgba(0,0,0,0.1);padding: 3px 3px 3px 3px;}");

        style.append(" table.fixed {");
        style.append("background-color:rgba(0,0,0,0.1);");
        style.append(" table-layout:fixed; ");
        style.append("width:").append(maxWidth).append("px;");
        style.append("font-size:12px;/*font-family:helvetica';*/} ");
        style.append(" table.fixed td {overflow:hidden;text-overflow:ellipsis;padding-right:5px} ");
        style.append(" table.fixed td:nth-of-type(1) {width:30%;} table.fixed td:nth-of-type(2) {width:33%;} table.fixed td:nth-of-type(3) {width:37%;}  ");

        style.append("</style></head>");
    }

    private void createContent(Shipment[] shipments) {
        // The counter puts a rule between shipments but not before the first, so three shipments
        // get two rules.
        int cnt = 0;
        for(Shipment shipment: shipments) {
            if (cnt>0)
                htmlData.append(String.format("<hr size='%d' color='#%s'>", 1, textColor));
            cnt++;

            htmlData.append(String.format("<div style='width:%d;'>", maxWidth));
                addShipment(shipment);
            htmlData.append("</div>");
        }
    }

    /**
     * The status block appears only for a non-empty status code, which also names the icon file: a
     * code of delivered becomes img/ic_delivered.png. Each later field is skipped when it is null
     * or empty, and the dates are skipped when their object is null.
     */
    private void addShipment(Shipment shipment) {
        final String code = shipment.shipmentTrackingStatus.statusCode;
        if (isValid(code)) {
            htmlData.append(subTitle("Status"));
            htmlData.append("<div class='area'>");
            htmlData.append(String.format("<img src='img/ic_%s.png' width='45px' height='45px' /><br>", encode(code)));
            htmlData.append(encode(translateShipmentStatus(code, context))).append("<br/>");
            htmlData.append(encode(shipment.shipmentTrackingStatus.statusDate.toDateString())).append("<br/>");
            htmlData.append("</div><br/>");

        }

        if (isValid(shipment.frachtfuehrer)) {
            htmlData.append(titleValue(
                    context.getString(R.string.frachtfuehrer),
                    encode(shipment.frachtfuehrer)));
        }
        if (isValid(shipment.send_referenznr_01)) {
            htmlData.append(titleValue(
                    context.getString(R.string.refeference_number),
                    encode(shipment.send_referenznr_01)));
        }
        if (isValid(shipment.shipment_tracking_id)) {
            htmlData.append(titleValue(
                    context.getString(R.string.shipment_tracking_id),
                    encode(shipment.shipment_tracking_id)));
        }
        if (isValid(shipment.shipment_tracking_url)) {
            // The escaped URL serves as both the link target and its visible text, and word-break
            // lets a long URL wrap inside maxWidth rather than widen the page.
            String val = String.format("<div style='width:%dpx; word-break:break-all'><a href='%s'>%s</a></div>",
                    maxWidth,
                    encode(shipment.shipment_tracking_url),
                    encode(shipment.shipment_tracking_url));
            htmlData.append(titleValue(
                    context.getString(R.string.shipment_tracking_url),
                    val));
        }
        if (shipment.send_versanddatum != null) {
            htmlData.append(titleValue(
                    context.getString(R.string.send_versanddatum),
                    encode(shipment.send_versanddatum.toShortString())));
        }
        if (shipment.send_abholdatum != null) {
            htmlData.append(titleValue(
                    context.getString(R.string.send_abholdatum),
                    encode(shipment.send_abholdatum.toShortString())));
        }
        // The first address line decides whether a block appears at all; the helper then checks
        // each line again on its own.
        if (isValid(shipment.empf_adr_01)) {
            addReceiverData(shipment);
        }
        if (isValid(shipment.abs_adr_01)) {
            addSenderData(shipment);
        }
        // One table for each package, in array order.
        for(ShipmentPackage sp : shipment.packages) {
            addPackageInfo(sp);
        }
    }

    /**
     * The layout puts the name lines first, then street and house number joined by a non-breaking
     * space, then postal code and city. The breaks after those two lines are always written, so
     * missing parts leave a blank line. The land field is not shown.
     */
    private void addReceiverData(Shipment shipment) {
        htmlData.append(subTitle(context.getString(R.string.receiver)));
        htmlData.append("<div class='area'>");
        if (isValid(shipment.empf_adr_01)) {
            htmlData.append(encode(shipment.empf_adr_01)).append("<br/>");
        }
        if (isValid(shipment.empf_adr_02)) {
            htmlData.append(encode(shipment.empf_adr_02)).append("<br/>");
        }
        if (isValid(shipment.empf_strasse)) {
            htmlData.append(encode(shipment.empf_strasse)).append("&nbsp;");
        }
        if (isValid(shipment.empf_hnr)) {
            htmlData.append(encode(shipment.empf_hnr));
        }
        htmlData.append("<br/>");
        if (isValid(shipment.empf_plz)) {
            htmlData.append(encode(shipment.empf_plz)).append("&nbsp;");
        }
        if (isValid(shipment.empf_ort)) {
            htmlData.append(encode(shipment.empf_ort));
        }
        htmlData.append("<br/>");
        htmlData.append("</div><br/>");
    }

    /**
     * Same layout as addReceiverData, built from the abs_ sender fields.
     */
    private void addSenderData(Shipment shipment) {
        htmlData.append(subTitle(context.getString(R.string.sender)));
        htmlData.append("<div class='area'>");
        if (isValid(shipment.abs_adr_01)) {
            htmlData.append(encode(shipment.abs_adr_01)).append("<br/>");
        }
        if (isValid(shipment.abs_adr_02)) {
            htmlData.append(encode(shipment.abs_adr_02)).append("<br/>");
        }
        if (isValid(shipment.abs_strasse)) {
            htmlData.append(encode(shipment.abs_strasse)).append("&nbsp;");
        }
        if (isValid(shipment.abs_hnr)) {
            htmlData.append(encode(shipment.abs_hnr));
        }
        htmlData.append("<br/>");
        if (isValid(shipment.abs_plz)) {
            htmlData.append(encode(shipment.abs_plz)).append("&nbsp;");
        }
        if (isValid(shipment.abs_ort)) {
            htmlData.append(encode(shipment.abs_ort));
        }
        htmlData.append("<br/>");
        htmlData.append("</div><br/>");
    }

    /**
     * The header row is coloured with linkColor and the event rows with textColor. A package with
     * no events, or none that has a status path, still gets a table holding only its header row.
     */
    private void addPackageInfo(ShipmentPackage sp) {
        if (isValid(sp.send_id)) {
            htmlData.append(subTitle(context.getString(R.string.send_id) + ": " + encode(sp.send_id)));
        }
        htmlData.append("<table class='fixed' >");
        appendTR(linkColor);
        appendTD(context.getString(R.string.subtitle_date));
        appendTD(context.getString(R.string.subtitle_status));
        appendTD(context.getString(R.string.subtitle_info));
        htmlData.append("</tr>");
        if (sp.packageTrackingStatus != null && sp.packageTrackingStatus.length > 0) {
            // newest status (highest index) first
            Arrays.sort(sp.packageTrackingStatus, new Comparator<PackageTrackingStatus>() {
                @Override
                public int compare(PackageTrackingStatus o1, PackageTrackingStatus o2) {
                    if (o1.sortIndex() > o2.sortIndex())
                        return -1;
                    else if (o1.sortIndex() < o2.sortIndex())
                        return 1;
                    return 0;
                }
            });
            for(PackageTrackingStatus packageTrackingStatus : sp.packageTrackingStatus) {
                // Events without a status path are left out of the table.
                if (packageTrackingStatus.getStatusInfo()!=null) {
                    appendTR(textColor);
                    // The comma that toDateString writes between date and time becomes a line
                    // break, so both fit in the narrow first column.
                    appendTD(encode(packageTrackingStatus.statusDate.toDateString()).replace(",", "<br/>"));
                    appendTD(encode(translatePacketStatus(packageTrackingStatus.getStatusInfo())));
                    appendTD(encode(packageTrackingStatus.status_details));
                    htmlData.append("</tr>");
                }
            }
        }
        htmlData.append("</table><br/>");
    }

    /**
     * Text made only of whitespace counts as valid.
     */
    private boolean isValid(String str) {
        return str != null && !str.isEmpty();
    }

    /**
     * Null becomes an empty text, so a missing value leaves its cell empty.
     */
    private String encode(String str) {
        return str == null ? "" : TextUtils.htmlEncode(str);
    }

    /**
     * The value goes in without escaping, so callers escape it first; this is what lets the
     * tracking-URL case pass ready-made markup.
     */
    private String titleValue(String title, String value) {
        return String.format("%s%s<br><br>"
                ,subTitle(title)
                ,value
        ) ;
    }

    private String subTitle(String title) {
        // Label is styled bold by the Label rule in createStyle; the title is not escaped here, so
        // callers escape any data they add to it.
        return String.format("<Label>%s</Label><br/>", title);
    }

    /**
     * Writes the value without escaping; callers pass text that has already been escaped.
     */
    private void appendTD(String val) {
        htmlData.append("<td>").append(val).append("</td>");
    }

    /**
     * Opens a row with an inline colour; the caller closes it with </tr> after adding its cells.
     */
    private void appendTR(String color) {
        htmlData.append("<tr style='color:#").append(color).append(";'>");

    }


    /**
     * Maps the fixed package codes to localized text and returns any other code unchanged. A null
     * code would throw, since a switch on a null String does, but the only caller passes a code it
     * has already checked is not null.
     */
    private String translatePacketStatus(String tranStatus) {
        switch (tranStatus) {
            case "data_transmitted": return context.getString(R.string.packet_status_data_transmitted);
            case "pick_up": return context.getString(R.string.packet_status_pick_up);
            case "delivered": return context.getString(R.string.packet_status_delivered);
            case "defect_delivered": return context.getString(R.string.packet_status_defect_delivered);
            case "transit": return context.getString(R.string.packet_status_transit);
            case "information": return context.getString(R.string.packet_status_information);
            case "delay": return context.getString(R.string.packet_status_delay);
            case "out_for_delivery": return context.getString(R.string.packet_status_out_for_delivery);
            case "deny": return context.getString(R.string.packet_status_deny);
            case "fault": return context.getString(R.string.packet_status_fault);
            case "canceled": return context.getString(R.string.packet_status_canceled);
            case "undefined": return context.getString(R.string.packet_status_undefined);
            default: return tranStatus;
        }
    }

    /**
     * Static, so other classes can use it with any Context. The code must not be null, because a
     * switch on a null String throws NullPointerException; addShipment rules that out with
     * isValid, and codes it does not know come back unchanged.
     */
    public static String translateShipmentStatus(String code, Context context) {
        switch (code) {
            case "transit": return context.getString(R.string.shipment_status_transit);
            case "delivered": return context.getString(R.string.shipment_status_delivered);
            case "delay": return context.getString(R.string.shipment_status_delay);
            case "partial_delivered": return context.getString(R.string.shipment_status_partial_delivered);
            case "deny": return context.getString(R.string.shipment_status_deny);
            case "fault": return context.getString(R.string.shipment_status_fault);
            case "data_recorded": return context.getString(R.string.status_data_recorded);
            default: return code;
        }
    }

}
